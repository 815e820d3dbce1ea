/*
 * Turns a server reply into status fields. A missing connection becomes error code -5; otherwise
 * the body is parsed as JSON for the caller id, the success flag and, on failure, the error code
 * and message. A parse error is logged and leaves whatever fields were read before it.
 */
package com.elbedor.android.lib.hub.model;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.util.ServerResponse;

import org.json.JSONObject;

public class ULMHubResponse {
    public Integer whoAmI;
    /**
     * Starts false, so a null reply, or a parse error before the flag is read, leaves the response
     * unsuccessful.
     */
    public boolean success = false;
    public Integer errorCode;
    public String msg;
    public Integer lastOnline;

    public Object hubResponseObject;

    public ULMHubResponse() {
    }

    public ULMHubResponse(ServerResponse resp) {
        initValues(resp);
    }

    public void initValues(ServerResponse resp) {
        if (resp != null) {
            if (resp.hasNoConnection()) {
                errorCode = -5;
                success = false;
            } else {
                try {
                    // A body such as {"whoami":7,"success":false,"errorCode":3,"errorMessage":"x"}
                    // sets whoAmI to 7, success to false, errorCode to 3 and msg to x. A missing
                    // key makes the matching get call throw, which the catch below handles.
                    JSONObject retrievedJson = new JSONObject(resp.getBody());

                    whoAmI = retrievedJson.getInt("whoami");
                    success = retrievedJson.getBoolean("success");
                    if (!success) {
                        errorCode = retrievedJson.getInt("errorCode");
                        msg = retrievedJson.getString("errorMessage");
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    Logger.e("HubResponse.initValues", ex);
                }
            }
        }
    }

    public boolean userIsBlockedOrDeleted(){
        return false;
    }

    public String errorUserMsg(){
        return null;
    }
}
