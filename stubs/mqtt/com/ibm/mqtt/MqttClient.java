/*
 * Stand-in for IBM's MQTT client library (com.ibm.mqtt), which no package registry serves: only the
 * members that the push service calls, handing the protocol on to Eclipse Paho.
 */
package com.ibm.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttClient implements IMqttClient, MqttCallback {

    /** Bounds each of Paho's synchronous waits: a connect whose link is lost before it completes returns. */
    private static final long TIME_TO_WAIT = 10000;

    private final String serverUri;

    private volatile org.eclipse.paho.client.mqttv3.MqttClient paho;

    private MqttSimpleCallback handler;

    private MqttClient(String serverUri) {
        this.serverUri = serverUri;
    }

    /**
     * @param connection "tcp://host@port"
     * @param persistence unused: messages in flight are kept in memory
     */
    public static IMqttClient createMqttClient(String connection, Object persistence)
            throws MqttException {
        int at = connection.lastIndexOf('@');
        if (!connection.startsWith("tcp://") || at < 0) {
            throw new MqttException("connection is not tcp://host@port: " + connection, null);
        }
        return new MqttClient("tcp://" + connection.substring(6, at) + ":"
                + connection.substring(at + 1));
    }

    public synchronized void connect(String clientId, boolean cleanStart, short keepAlive,
            String willTopic, int willQos, String willMessage, boolean willRetain)
            throws MqttException {
        try {
            if (paho == null || !paho.getClientId().equals(clientId)) {
                paho = new org.eclipse.paho.client.mqttv3.MqttClient(serverUri, clientId,
                        new MemoryPersistence());
                paho.setCallback(this);
                paho.setTimeToWait(TIME_TO_WAIT);
            }
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(cleanStart);
            options.setKeepAliveInterval(keepAlive);
            options.setWill(willTopic, willMessage.getBytes(), willQos, willRetain);
            paho.connect(options);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw convert(e);
        }
    }

    public void publish(String topic, byte[] payload, int qos, boolean retained)
            throws MqttException {
        if (paho == null) {
            throw new MqttNotConnectedException("not connected", null);
        }
        try {
            paho.publish(topic, payload, qos, retained);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw convert(e);
        }
    }

    /** Not synchronized with connect: a connect in progress is not connected, so there is nothing to wait for. */
    public void disconnect() throws MqttPersistenceException {
        if (!isConnected()) {
            return;
        }
        try {
            paho.disconnect();
        } catch (org.eclipse.paho.client.mqttv3.MqttPersistenceException e) {
            throw new MqttPersistenceException(e.getMessage(), e);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            // the link is closing already: nothing is left to disconnect
        }
    }

    public boolean isConnected() {
        return paho != null && paho.isConnected();
    }

    public void registerSimpleHandler(MqttSimpleCallback callback) {
        this.handler = callback;
    }

    public void connectionLost(Throwable cause) {
        if (handler != null) {
            try {
                handler.connectionLost();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void messageArrived(String topic, MqttMessage message) throws Exception {
        if (handler != null) {
            handler.publishArrived(topic, message.getPayload(), message.getQos(),
                    message.isRetained());
        }
    }

    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    private static MqttException convert(org.eclipse.paho.client.mqttv3.MqttException e) {
        if (e.getReasonCode() == org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_CLIENT_NOT_CONNECTED) {
            return new MqttNotConnectedException(e.getMessage(), e);
        }
        if (e instanceof org.eclipse.paho.client.mqttv3.MqttPersistenceException) {
            return new MqttPersistenceException(e.getMessage(), e);
        }
        return new MqttException(e.getMessage(), e);
    }
}
