/*
 * Sends a single abuse report for an object to the hub server and wraps the server's answer in a
 * ULMHubResponse. The request body is a JSON object holding the report type and object id, posted
 * to the report endpoint, and the call is tracked as a success or failure.
 */
package com.elbedor.android.lib.hub.controller;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.model.ULMHubResponse;
import com.elbedor.android.lib.hub.util.ServerResponse;
import com.elbedor.android.lib.hub.util.ServerRestCall;

import org.json.JSONObject;

public class ULMHubReportAbuseController {

	enum REPORT_ABUSE_TYPE{
		 ABUSE_RECOMMENDATION(),ABUSE_MAPOBJ(),ABUSE_USER()
	 };
	 
	public static ULMHubResponse reportAbuse(REPORT_ABUSE_TYPE type , Integer objId){
		ULMHubResponse response = new ULMHubResponse();
		long startTime = System.currentTimeMillis();
		
		new ServerRestCall();
		JSONObject inputJson = new JSONObject();
		try{
			inputJson.put("type", type);
			inputJson.put("id", objId);
		}catch (Exception e){ Logger.e("reportAbuse", e); e.printStackTrace();}
	    System.err.println(inputJson.toString());

	 	ServerRestCall ic = new ServerRestCall();
        ServerResponse answer = ic.callRestApiPost("report", inputJson.toString());
        response.initValues(answer);
        // Elapsed time runs from before the JSON is built and is cast to int milliseconds; with no
        // connection the call is tracked as Failed with -1.
        if (!answer.hasNoConnection()) {
	 	 	long timeInMS = System.currentTimeMillis()  - startTime;
	 	 	System.err.println(answer.getBody().toString());
            Logger.track("hub", "Report abuse", "Successful", (int)timeInMS);
        }else {
            Logger.track("hub", "Report abuse", "Failed", -1L);
        }
        return response;
    }
}
