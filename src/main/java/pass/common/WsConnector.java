/*
 * Runs one JSON request per instance against a webservice on a new background thread and hands the
 * raw reply plus a ResultCode to the subclass's onResult. sendPost and sendGet build the URL from
 * the system property "ws.url" (or a default base) plus the service name, and attach the auth
 * token that all instances share. They return before the exchange finishes. A subclass can pass
 * the reply to parseResponse, which sorts it into ok, logout or error and fills errorMessage, read
 * back through getErrorMessage.
 */
package pass.common;

import android.app.Activity;
import android.content.Context;

import com.avd.galmenia.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import galmenia.avd.com.galmenia.utils.Logger;

/**
 * Base-class for webservice-connectors. Use this class to communicate with the webservice. Specific webservice-connectors have to derive from this class.
 */
public abstract class WsConnector {

	/**
	 * Transport outcome passed to onResult: the send methods set OK on HTTP 200,
	 * FAIL_URLCONNECTION on any other status and FAIL on an IOException or any other escaping
	 * exception.
	 */
	public enum ResultCode {
		/** success */
		WS_RESPONSE_RESULT_CODE_OK,
		
		/** request failed on instantiation */
		WS_RESPONSE_RESULT_CODE_FAIL_INIT,
		
		/** connection-error */
		WS_RESPONSE_RESULT_CODE_FAIL_URLCONNECTION,
		
		/** data could not be extracted */
		WS_RESPONSE_RESULT_CODE_FAIL_JSON_PARSE,
		
		/** required data element is missing */
		WS_RESPONSE_RESULT_CODE_FAIL_DATA_ELEMENT,
		
		/** request failed */
		WS_RESPONSE_RESULT_CODE_FAIL
	}
	
	/**
	 * Produced by parseResponse from the body text alone, independent of the HTTP status.
	 */
	public enum ResponseStatus {
		/** request succeeded */
		WS_RESPONSE_OK ,
		
		/** request failed because authentication is needed */
		WS_RESPONSE_LOGOUT ,
		
		/** request failed with an error */
		WS_RESPONSE_ERROR
	}
	
	/**
	 * Read on the worker thread to fetch the ws_language string for the Accept-Language header.
	 */
	protected Context context = null;
	
	/**
	 * Set by the first send call; a non-null value means this instance has already been used.
	 */
	protected String serviceName = null;
	
	/**
	 * Stored and returned here only; no shown method in this class invokes it.
	 */
	private ResponseCallback callback = null;

	/**
	 * Static, so a token set through any instance is sent by every later request of every
	 * connector.
	 */
	private static String authToken = null;
	
	/**
	 * Written by the worker thread and by parseResponse, and never cleared, so it holds the latest
	 * failure text.
	 */
	private String errorMessage = "";

	public WsConnector(Context context) {
		this.context = context;
	}

	public static void bindActivity(Activity activity) {
	}
	
	protected String getServiceName() {
		return this.serviceName;
	}
	
	/**
	 * Called exactly once per send, on the worker thread. content is the body on OK and
	 * FAIL_URLCONNECTION, the exception message on FAIL, and null if a non-IO exception escaped.
	 */
	public abstract void onResult(String content, ResultCode result);
	
	protected synchronized boolean sendPost(String service, JSONObject requestData) {
		// Only enforced when assertions are enabled; otherwise a second call silently overwrites
		// serviceName.
		assert(this.serviceName == null) : "service must be nil. The request-object can only be used once!";
		this.serviceName = service;
		
	    final String url = System.getProperty("ws.url", "https://onlineservice.example/prod/api/") + service;
		Logger.logInfo("WSCONNECTOR", "makeCall: " + url);
		// A null request is sent as an empty body.
		String rqData = requestData == null ? "" : requestData.toString();
		
		try {
	    	Runnable r = new Runnable() {

				@Override
				public void run() {
					// Starts as FAIL so that the finally block still reports a failure if an
					// unchecked exception skips both branches.
					ResultCode status = ResultCode.WS_RESPONSE_RESULT_CODE_FAIL;
					String result = null;
					try {
						HttpURLConnection con = (HttpURLConnection) (new URL(url)).openConnection();
						con.setRequestMethod("POST");
						con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
						con.setRequestProperty("Accept-Language", context.getString(R.string.ws_language));
						// The placeholder "None" stays unless a non-empty token replaces it below.
						con.setRequestProperty("Authorization", "None");
						if (authToken != null && !authToken.equals("")) {
							con.setRequestProperty("Authorization", authToken);
						}
						con.setDoInput(true);
						con.setDoOutput(true);
						// Only a read timeout is set; a stalled read fails after 30 seconds as an
						// IOException.
						con.setReadTimeout(30000);
						Logger.logDebug("WSCONNECTOR", "sending content: " + rqData.length() + " characters");
						DataOutputStream dos = new DataOutputStream(con.getOutputStream());
						// The body must be fully written and closed before getResponseCode, which
						// completes the request.
						dos.write(rqData.getBytes("UTF-8"));
						dos.flush();
						dos.close();
						Logger.logInfo("WSCONNECTOR", "sent!");

						int responseCode = con.getResponseCode();
						
						if (responseCode == HttpURLConnection.HTTP_OK) {
							BufferedReader br = new BufferedReader(new InputStreamReader((con.getInputStream()), "UTF-8"));
							StringBuilder sb = new StringBuilder();
							String output = null;
							// readLine drops line terminators, so each line gets "\n" back; a
							// one-line body {"a":1} becomes {"a":1} plus a trailing newline.
							while ((output = br.readLine()) != null) {
								sb.append(output).append("\n");
							}

							Logger.logInfo("WSCONNECTOR", "Received data: " + sb.toString());
							result = sb.toString();
							status = ResultCode.WS_RESPONSE_RESULT_CODE_OK;
							con.disconnect();
						}
						else {
							Logger.logError("WSCONNECTOR", "sending failed. HTTP-Status: " + responseCode);
							// A non-200 status still reads the error body (empty when there is none) and
							// hands it to onResult with FAIL_URLCONNECTION. errorMessage gets the status code.
							BufferedReader br = new BufferedReader(new InputStreamReader((con.getErrorStream() != null ? con.getErrorStream() : new ByteArrayInputStream(new byte[0])), "UTF-8"));
							StringBuilder sb = new StringBuilder();
							String output = null;
							while ((output = br.readLine()) != null) {
								sb.append(output).append("\n");
							}
							result = sb.toString();
							Logger.logInfo("WSCONNECTOR", "Received data: " + result);
							status = ResultCode.WS_RESPONSE_RESULT_CODE_FAIL_URLCONNECTION;
							con.disconnect();
							errorMessage = "Request failed. HTTP-Status: " + responseCode;
						}
					}
					catch (IOException ex) {
						Logger.logError("WSCONNECTOR", "sending failed IOException: " + ex.getLocalizedMessage());
						status = ResultCode.WS_RESPONSE_RESULT_CODE_FAIL;
						// Both errorMessage and the content handed to onResult carry the exception
						// message, which may be null.
						errorMessage = ex.getLocalizedMessage();
						result = ex.getLocalizedMessage();
					}
					finally {
						Logger.logInfo("WSCONNECTOR", "exiting send/receive thread!");
	    				// Runs for every outcome, so onResult is always reached; anything it
	    				// touches runs off the calling thread.
	    				WsConnector.this.onResult(result, status);
					}
				}

			};
	
	    	// One unjoined thread per request; the caller gets the result only through onResult.
	    	Thread t = new Thread(r);
	    	t.start();
		}
		finally {
			Logger.logInfo("WSCONNECTOR", "exiting WSConnector send");
		}
		
		// Always true, reporting that the thread started, not that the request succeeded.
		return true;
	}

	protected ResponseCallback getCallback() {
		return this.callback;
	}
	
	/**
	 * Assigns the static field, so the new token applies to all instances.
	 */
	protected synchronized void setAuthToken(String token) {
		authToken = token;
	}
	
	/**
	 * Same flow and result reporting as sendPost, but with GET; no body is written, and the
	 * connection is opened by getResponseCode.
	 */
	protected synchronized boolean sendGet(String service, JSONObject requestData) {
		assert(this.serviceName == null) : "service must be nil. The request-object can only be used once!";
		this.serviceName = service;
		
	    final String url = System.getProperty("ws.url", "https://onlineservice.example/prod/api/") + service;
		Logger.logInfo("WSCONNECTOR", "makeCall: " + url);
		String rqData = requestData == null ? "" : requestData.toString();
		
		try {
	    	Runnable r = new Runnable() {

				@Override
				public void run() {
					ResultCode status = ResultCode.WS_RESPONSE_RESULT_CODE_FAIL;
					String result = null;
					try {
						HttpURLConnection con = (HttpURLConnection) (new URL(url)).openConnection();
						con.setRequestMethod("GET");
						con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
						con.setRequestProperty("Accept-Language", context.getString(R.string.ws_language));
						con.setRequestProperty("Authorization", "None");
						if (authToken != null && !authToken.equals("")) {
							con.setRequestProperty("Authorization", authToken);
						}
						con.setDoInput(true);
						// Leaving output off keeps HttpURLConnection from switching the request to
						// POST.
						con.setDoOutput(false);
						con.setReadTimeout(30000);
						Logger.logInfo("WSCONNECTOR", "sent!");

						// The request actually goes out here, after the "sent!" log above.
						int responseCode = con.getResponseCode();
						
						if (responseCode == HttpURLConnection.HTTP_OK) {
							BufferedReader br = new BufferedReader(new InputStreamReader((con.getInputStream()), "UTF-8"));
							StringBuilder sb = new StringBuilder();
							String output = null;
							while ((output = br.readLine()) != null) {
								sb.append(output).append("\n");
							}

							Logger.logInfo("WSCONNECTOR", "Received data: " + sb.toString());
							result = sb.toString();
							status = ResultCode.WS_RESPONSE_RESULT_CODE_OK;
							con.disconnect();
						}
						else {
							Logger.logError("WSCONNECTOR", "sending failed. HTTP-Status: " + responseCode);
							BufferedReader br = new BufferedReader(new InputStreamReader((con.getErrorStream() != null ? con.getErrorStream() : new ByteArrayInputStream(new byte[0])), "UTF-8"));
							StringBuilder sb = new StringBuilder();
							String output = null;
							while ((output = br.readLine()) != null) {
								sb.append(output).append("\n");
							}
							result = sb.toString();
							Logger.logInfo("WSCONNECTOR", "Received data: " + result);
							status = ResultCode.WS_RESPONSE_RESULT_CODE_FAIL_URLCONNECTION;
							con.disconnect();
							errorMessage = "Request failed. HTTP-Status: " + responseCode;
						}
					}
					catch (IOException ex) {
						Logger.logError("WSCONNECTOR", "sending failed IOException: " + ex.getLocalizedMessage());
						status = ResultCode.WS_RESPONSE_RESULT_CODE_FAIL;
						errorMessage = ex.getLocalizedMessage();
						result = ex.getLocalizedMessage();
					}
					finally {
						Logger.logInfo("WSCONNECTOR", "exiting send/receive thread!");
	    				WsConnector.this.onResult(result, status);
					}
				}

			};
	
	    	Thread t = new Thread(r);
	    	t.start();
		}
		finally {
			Logger.logInfo("WSCONNECTOR", "exiting WSConnector send");
		}
		
		return true;
	}

	protected String buildToken() {
		return "SERVICE_TOKEN_PLACEHOLDER";
	}
	
	/**
	 * Maps a raw response to a status and sets errorMessage for failures. Null is an error. Two
	 * fixed texts, compared ignoring case and surrounding white space, mean logout.
	 */
	protected ResponseStatus parseResponse(String response) {
        if(response==null) {
        	errorMessage = "no response-data from server available";
            return ResponseStatus.WS_RESPONSE_ERROR;
        }

        if(response.trim().equalsIgnoreCase("An error occured Authentication needed")
                || response.trim().equalsIgnoreCase("No authentication challenges found")) {
            return ResponseStatus.WS_RESPONSE_LOGOUT;
        }

        // Tries an object first; parseJsonObject returns null instead of throwing when the text is
        // not one.
        Object json = (response!=null)?parseJsonObject(response):null;
        if(json==null) {
            json = parseJsonArray(response);
        }
        // response is neither a json-object nor a json-array
        if(json == null) return ResponseStatus.WS_RESPONSE_OK;
        // response is a json-object
        if(json instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject)json;
            // This local shadows the field; a non-null value under isCallbackError, whatever its
            // content, marks the reply as an error.
            String errorMessage = jsonObject.optString("isCallbackError", null);
            if (errorMessage != null) {

                this.errorMessage = "unknown error";
                JSONArray errors = jsonObject.optJSONArray("errors");
                if(errors != null) {
                    // optString returns "" rather than null for a missing index, so an empty
                    // errors array leaves an empty message; {"isCallbackError":"x","errors":["Bad
                    // input"]} yields ERROR with "Bad input".
                    String msg = errors.optString(0);
                    if(msg != null) {
                        this.errorMessage = errors.optString(0);

                    }
                }

                return ResponseStatus.WS_RESPONSE_ERROR;
            }
        }
        // Any JSON array, and any object without isCallbackError, counts as success.
        return ResponseStatus.WS_RESPONSE_OK;
    }
	
	/**
	 * Holds the HTTP status text, exception message or parsed error from the latest failure, or ""
	 * if none has happened.
	 */
	protected String getErrorMessage() {
		return this.errorMessage;
	}
	
	/**
	 * Returns null for any text that is not a JSON object, swallowing the parse error.
	 */
	protected JSONObject parseJsonObject(String responseText) {
        JSONObject result = null;
        try {
            result =  new JSONObject(responseText);
        } catch (JSONException e) {
        }
        return result;
    }
	
	/**
	 * Static counterpart for arrays; returns null when the text does not parse as a JSON array.
	 */
	public static JSONArray parseJsonArray(String responseText) {
        JSONArray result = null;
        try {
            JSONTokener jsonTokener = new JSONTokener(responseText);
            result = new JSONArray(jsonTokener);
        } catch (JSONException e) {
        }

        return result;
    }
	
	/**
	 * Only stores the callback; a subclass retrieves it with getCallback and decides when to call
	 * it.
	 */
	protected void setCallback(ResponseCallback callback) {
		this.callback = callback;
	}
}
