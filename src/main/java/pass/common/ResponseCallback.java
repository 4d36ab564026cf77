package pass.common;

/**
 * Receives the result of a webservice-call.
 */
public interface ResponseCallback {
	
	/**
	 * Reports a webservice call: its service name, success flag, and response payload.
	 */
	void onResponse(String serviceName, boolean result, Object response);
	
}
