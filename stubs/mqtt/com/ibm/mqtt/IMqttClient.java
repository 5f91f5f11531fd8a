/*
 * Stand-in for IBM's MQTT client library (com.ibm.mqtt), which no package registry serves: only the
 * members that the push service calls, handing the protocol on to Eclipse Paho.
 */
package com.ibm.mqtt;

public interface IMqttClient {

    void connect(String clientId, boolean cleanStart, short keepAlive, String willTopic,
            int willQos, String willMessage, boolean willRetain) throws MqttException;

    void publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException;

    void disconnect() throws MqttPersistenceException;

    boolean isConnected();

    void registerSimpleHandler(MqttSimpleCallback callback);
}
