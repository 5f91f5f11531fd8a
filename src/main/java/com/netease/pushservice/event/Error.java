/*
 * Holds a numeric error code and a text description for the push service. Named integer constants
 * group the codes by range: 200 for success, the 400s for verification, the 500s for the service
 * connection and sending, and 600 for server errors. Instances are plain mutable holders filled
 * through the setters.
 */
package com.netease.pushservice.event;

public class Error {
	
	public static final int SUCCESS = 200;
	//verification related
	public static final int VERIFICATION_SERVER_ERROR = 400;
	public static final int VERIFICATION_ILLEAGAL_ARGUMENTS = 401;
	public static final int VERIFICATION_PRODUCTKEY_DOMAIN_NOT_MATCH = 420;
	public static final int VERIFICATION_SIGNATURE_FAIL = 450;
	public static final int VERIFICATION_SIGNATURE_FAIL_SERVER_ERROR = 460;
	public static final int VERIFICATION_SIGNATURE_NOT_EXIST = 470;
	public static final int VERIFICATION_SIGNATURE_OUT_OF_DATE = 480;
	
	//service related
	public static final int SERVICE_LOST_NETWORK_UNAVAILABLE = 500;
	public static final int SERVICE_LOST_SERVER_UNAVAILABLE = 510;
	public static final int SERVICE_CONNECT_SERVER_UNAVAILABLE = 520;
	public static final int SERVICE_SEND_UNCONNECTED = 530;
	public static final int SERVICE_SEND_INNER = 540;	
	public static final int SERVICE_SEND_ILLEAGAL_ARGUMENTS = 550;
	public static final int SERVICE_SEND_COMMUNICATION = 560;
	public static final int SERVICE_HEARTBEAT_EXCEPTION = 570;
	
	//server related
	public static final int SERVER_ERROR = 600;
	
	/**
	 * The setter accepts any int, so nothing ties this value to the constants above.
	 */
	private int errorType;
	
	private String errorDes;

	public int getErrorType() {
		return errorType;
	}

	public void setErrorType(int errorType) {
		this.errorType = errorType;
	}

	public String getErrorDes() {
		return errorDes;
	}

	public void setErrorDes(String errorDes) {
		this.errorDes = errorDes;
	}

}
