/*
 * Drives login, registration and logoff against the web service by building JSON request bodies,
 * posting them through the inherited sendPost, and interpreting each reply in onResult according
 * to the current service name. A successful login stores the returned token so later requests are
 * authenticated, and logoff always clears it. For users in the AVDMEMBER state, a login is
 * chained: the token reply triggers a user/vertrag request, and a nonzero MGNR in that reply
 * promotes the user to MEMBER, saves it and logs in again. Only the last step of such a chain
 * reaches the caller's callback, since the intermediate steps return early.
 */
package galmenia.avd.com.galmenia.webservice;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.utils.Logger;

import pass.common.ResponseCallback;
import pass.common.WsConnector;

/**
 * Service for authentication, response is checked for security token to enable further authenticated communication
 */
public class AuthWebService extends WsConnector {

    /**
     * Tag passed to Logger for every error logged by this service.
     */
    private String logTag = "ServiceLogin";

    public AuthWebService(Context ctx) {
        super(ctx);
    }

    /**
     * Handles every reply by switching on the service name of the request just sent, and may
     * replace the raw result with a parsed JSONObject or an error string before handing it to the
     * callback; the success flag comes only from the status, not from the branch-specific parsing.
     */
    @Override
    public void onResult(String result, ResultCode resultCode) {

        Object responseObj = result;

        // Defaults to error so that any non-OK result code is reported as failure without parsing
        // the body.
        ResponseStatus status = ResponseStatus.WS_RESPONSE_ERROR;

        if(resultCode == ResultCode.WS_RESPONSE_RESULT_CODE_OK) {

            status = parseResponse(result);
        }

        // A login reply is parsed even when the status is error, so the server's error list can
        // still be turned into readable text.
        if("auth/LogOn".equals(getServiceName())){
            //checking result of login request
            if(result != null) {
                responseObj = parseJsonObject(result);

                if(responseObj != null) {

                    JSONObject json = (JSONObject)responseObj;

                    // The token is stored only when the reply actually contains a Token key; a
                    // reply without one falls through to error handling.
                    if(json.optString("Token", null) != null) {

                        setAuthToken(json.optString("Token"));
                        // An AVDMEMBER continues with the contract request instead of notifying
                        // the callback, so the caller only hears about the final login.
                        if(AppData.getInstance().getUserState() == AppData.UserState.USERSTATE_AVDMEMBER){
                            // Clears the inherited service name before the next request is posted
                            // from inside this handler.
                            serviceName = null;
                            sendPost("user/vertrag",null);
                            return;
                        }

                    }

                    JSONArray errorArray = json.optJSONArray("errors");
                    if(errorArray != null) {
                        // Each error message is followed by a newline, so errors a and b become a,
                        // newline, b, newline.
                        String errorText = "";
                        try {
                            for(int i = 0; i < errorArray.length(); i++) {
                                errorText += errorArray.getString(i) + "\n";
                            }
                        } catch (JSONException ex) {
                            Logger.logErrorWithException(logTag, "Error reading json", ex);
                        }

                        responseObj = errorText;
                    }
                }
            }

        } else if("auth/LogOff".equals(getServiceName())){
            //checking result of logoff request
            if (status == ResponseStatus.WS_RESPONSE_ERROR) {
                // On logoff failure the callback receives the connector's error message instead of
                // the raw body.
                responseObj = this.getErrorMessage();
            }

            //clear auth token no matter server response
            setAuthToken(null);
        }
        else if("user/vertrag".equals(getServiceName())){
            //checking result of contract request
            if(result != null) {
                responseObj = parseJsonObject(result);

                if(responseObj != null) {
                    JSONObject json = (JSONObject)responseObj;
                    int mgnr = json.optInt("MGNR");
                    // A missing or zero MGNR means there is no contract, and the parsed JSON is
                    // passed on to the callback unchanged.
                    if(mgnr != 0){
                        //save vertrag data to user
                        try {
                            AppData.getInstance().getUser().memberNumber = String.valueOf(json.getInt("MGNR"));
                            // Promoting the state to MEMBER makes the repeated sendLogin use
                            // section MG with the member number, so the chain stops after this
                            // second login.
                            AppData.getInstance().setUserState(AppData.UserState.USERSTATE_MEMBER);
                            AppData.getInstance().saveUser(context);
                            serviceName = null;
                            // Reuses the original callback, so the caller is notified once the
                            // second login reply arrives.
                            sendLogin(getCallback());
                            return;
                        } catch (JSONException e) {
                            Logger.logErrorWithException(logTag, "Error reading json", e);
                        }
                    }
                }
            }
        }else if("auth/Register".equals(getServiceName())){
            //checking result of register request
            if(result != null) {
                responseObj = parseJsonObject(result);

                if(responseObj != null) {

                    JSONObject json = (JSONObject)responseObj;

                    JSONArray errorArray = json.optJSONArray("errors");
                    if(errorArray != null) {
                        String errorText = "";
                        try {
                            for(int i = 0; i < errorArray.length(); i++) {
                                // Unlike the login branch, register errors are joined with no
                                // separator, so a and b become ab.
                                errorText += errorArray.getString(i);
                            }
                        } catch (JSONException e) {

                            e.printStackTrace();
                        }

                        responseObj = errorText;
                    }

                }
            }

        }



        //send status callback
        if(getCallback() != null)
            getCallback().onResponse(getServiceName(), status == ResponseStatus.WS_RESPONSE_OK, responseObj);

    }

    /**
     * login, pass user data if present
     */
    public void sendLogin(ResponseCallback callback) {
        // The callback is stored on the connector and is read later by onResult when the reply
        // arrives.
        setCallback(callback);

        // Maps the user state to a section code: FREEUSE and UNDEFINED give NM, MEMBER gives MG,
        // AVDMEMBER gives AVDUSER, MANDANT gives AS; with assertions disabled, any other state
        // keeps the default NM.
        String section = "NM";
        AppData appDataInstance = AppData.getInstance();
        String memberid = "";

        if (appDataInstance.getUserState() == AppData.UserState.USERSTATE_FREEUSE ||
                appDataInstance.getUserState() == AppData.UserState.USERSTATE_UNDEFINED) {
            //non member
            section = "NM";

        } else if (appDataInstance.getUserState() == AppData.UserState.USERSTATE_MEMBER) {
            //member
            section = "MG";

        }else if (appDataInstance.getUserState() == AppData.UserState.USERSTATE_AVDMEMBER) {
            //avd member
            section = "AVDUSER";

        }else if (appDataInstance.getUserState() == AppData.UserState.USERSTATE_MANDANT) {
            //mandant
            section = "AS";
        } else {
            assert(false) : "Userstate has unknown value! Login will fail!";
        }

        // The member number stays an empty string unless a user with a member number exists.
        if (appDataInstance.getUser() != null && appDataInstance.getUser().memberNumber != null) {
            memberid = appDataInstance.getUser().memberNumber ;
        }

        JSONObject params = new JSONObject();

        if ("NM".equals(section)) {
            //non-member
            try {

                // Non-members log in with only the generated secret and empty credentials.
                params.put("Secret",buildToken());
                params.put("Section",section);
                params.put("Username","");
                params.put("Password","");
            } catch (JSONException e) {

                // The request is still posted with whatever keys were added before the exception.
                Logger.logError(logTag, "JSON Exception. Login will fail: " + e.getLocalizedMessage());
            }
        }else if ("MG".equals(section)) {
            //member

            assert (appDataInstance.getUser() != null) : "Case MG: User must be set!";

            assert((appDataInstance.getUser().password != null) && (appDataInstance.getUser().memberNumber != null)) : "Case MG: memberid and password must be present in user";

            try {

                params.put("Secret",buildToken());
                params.put("Section",section);
                // MG and AS log in with the member number as username, while AVDUSER uses the
                // stored username instead.
                params.put("Username",memberid);
                params.put("Password",appDataInstance.getUser().password);
            } catch (JSONException e) {

                Logger.logError(logTag, "JSON Exception. Login will fail: " + e.getLocalizedMessage());
            }
        }else if ("AVDUSER".equals(section)) {
            //member

            assert (appDataInstance.getUser() != null) : "Case AVDUSER: User must be set!";

            assert((appDataInstance.getUser().password != null) && (appDataInstance.getUser().memberNumber != null)) : "Case AVDUSER: username and password must be present in user";

            try {

                params.put("Secret", buildToken());
                params.put("Section", section);
                params.put("Username", appDataInstance.getUser().username);
                params.put("Password", appDataInstance.getUser().password);
            } catch (JSONException e) {

                Logger.logError(logTag, "JSON Exception. Login will fail: " + e.getLocalizedMessage());
            }
        }else if ("AS".equals(section)) {
            //member

            assert (appDataInstance.getUser() != null) : "Case AS: User must be set!";

            assert((appDataInstance.getUser().password != null) && (appDataInstance.getUser().memberNumber != null)) : "Case AS: memberid and password must be present in user";

            try {

                params.put("Secret",buildToken());
                params.put("Section",section);
                params.put("Username",memberid);
                params.put("Password",appDataInstance.getUser().password);
            } catch (JSONException e) {

                Logger.logError(logTag, "JSON Exception. Login will fail: " + e.getLocalizedMessage());
            }
        }

        sendPost("auth/LogOn", params);
    }

    /**
     * registers a member
     */
    public void sendRegister(ResponseCallback callback,String name, String mgnr, String username, String password, Date birthdate, String plz, String emailAdress) {
        setCallback(callback);
        // The pattern gives a four-digit year, month, day, a literal T, hour and minute, and a
        // literal Z, with no seconds.
        final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm'Z'";

        final TimeZone utc = TimeZone.getTimeZone("UTC");
        DateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        // Formatting in UTC matches the literal Z suffix regardless of the device's time zone.
        sdf.setTimeZone(utc);
        String timestamp = sdf.format(birthdate);
        JSONObject params = new JSONObject();

        try {
            // Keys follow the server's register contract; values are sent as given, without checks
            // here.
            params.put("MGNR", mgnr);
            params.put("Name", name);
            params.put("Username",username);
            params.put("Password",password);
            params.put("BirthDate",timestamp);
            params.put("PLZ",plz);
            params.put("EMail",emailAdress);
        } catch (JSONException e) {
            Logger.logError(logTag, "JSON Exception. Registration will fail: " + e.getLocalizedMessage());
        }

        sendPost("auth/Register", params);
    }

    public void sendLogOff(ResponseCallback callback) {
        setCallback(callback);

        // The current car selection is reset locally before the logoff request is sent, whatever
        // the server answers.
        AppData.getInstance().resetCurrentCarId(context);
        sendPost("auth/LogOff", null);
    }
}
