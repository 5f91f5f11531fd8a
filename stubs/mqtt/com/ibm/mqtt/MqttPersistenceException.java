/*
 * Stand-in for IBM's MQTT client library (com.ibm.mqtt), which no package registry serves: only the
 * members that the push service calls, handing the protocol on to Eclipse Paho.
 */
package com.ibm.mqtt;

public class MqttPersistenceException extends MqttException {

    public MqttPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
