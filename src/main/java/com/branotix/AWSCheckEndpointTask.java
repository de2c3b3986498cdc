/*
 * Runs in the background to check that a stored SNS endpoint ARN still carries the current GCM
 * token and is enabled. It reads the endpoint's attributes. If the endpoint no longer exists, it
 * starts AWSCreateEndpointTask to register a new one. If the token differs or Enabled is not
 * "true", it writes both attributes back. Other client errors are ignored, and the result is
 * always null.
 */
package com.branotix;

import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;

import java.util.HashMap;
import java.util.Map;

public class AWSCheckEndpointTask extends AsyncTask<String, String, String> {
	Context context = null;
	String str_aws = "", str_gcmtoken = "", str_userdata = "";
	
	public AWSCheckEndpointTask(Context context){
		this.context = context;
	}
	
	@Override
	protected String doInBackground(String... arrays){
		// Arguments are read in the order: stored endpoint ARN, current GCM token, user data
		// passed on if a new endpoint has to be created.
		if (arrays.length >= 2){
			str_aws   = arrays[0];
			str_gcmtoken = arrays[1];
			str_userdata = arrays[2];
			// A fresh SNS client is built on every run from the PushApp key pair and set to the
			// AP_NORTHEAST_1 region, where the endpoint lookup is made.
			AmazonSNSClient spush = new AmazonSNSClient( new BasicAWSCredentials(PushApp.ACCESS_KEY_ID, PushApp.SECRET_KEY));
			spush.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));

            boolean updateNeeded = false;
            boolean createNeeded = false;
            
            try {
            	GetEndpointAttributesRequest geaReq =
                      new GetEndpointAttributesRequest()
                          .withEndpointArn(str_aws);
            	
            	GetEndpointAttributesResult geaRes =
            			spush.getEndpointAttributes(geaReq);

                // Example: if the stored Token is "abc" and the current one is "xyz", an update is
                // needed; it is also needed when the tokens match but Enabled is "false". Because
                // the check uses equalsIgnoreCase, "TRUE" counts as enabled.
                updateNeeded = !geaRes.getAttributes().get("Token").equals(str_gcmtoken) || !geaRes.getAttributes().get("Enabled").equalsIgnoreCase("true");
            } catch (NotFoundException nfe) {
                // We had a stored ARN, but the endpoint associated with it
                // disappeared. Recreate it.
                createNeeded = true;
            } catch (AmazonClientException ace) {
                // 通信エラーなどは何もしない(次の起動で確認し直す)
            }

            // The two flags never both end up true. Creation is flagged only when the lookup
            // found no endpoint, and an update only when it returned.
            if (createNeeded) {
				// The platform application ARN is passed here, not the missing endpoint ARN, so
				// the new task creates an endpoint instead of reusing the old one.
				new AWSCreateEndpointTask(context).execute(new String[] { PushApp.applicationarn, str_gcmtoken, str_userdata });          	
            }

            if (updateNeeded) {
				Map<String, String> attribs = new HashMap<String, String>();
				attribs.put("Token", str_gcmtoken);
				attribs.put("Enabled", "true");
				// This reuses the client and endpoint ARN from the lookup and sets the token and
				// Enabled=true in a single call.
				SetEndpointAttributesRequest saeReq = new SetEndpointAttributesRequest().withEndpointArn(str_aws).withAttributes(attribs);
				spush.setEndpointAttributes(saeReq);
			}         
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(String res) {
		super.onPostExecute(res);
	}
}
