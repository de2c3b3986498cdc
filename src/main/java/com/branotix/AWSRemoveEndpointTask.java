/*
 * Deletes one SNS endpoint by its ARN in the background. It returns true only when the delete call
 * finishes without an exception. A missing or empty ARN returns false without contacting SNS.
 */
package com.branotix;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.DeleteEndpointRequest;

public class AWSRemoveEndpointTask extends AsyncTask<String, Void, Boolean> {

	Context context = null;
	
	public AWSRemoveEndpointTask(Context context) {
		this.context = context;
	}
	@Override
	protected Boolean doInBackground(String... arrays) {
		boolean res = false;
		
		if (arrays.length < 1) {
			return res;
		}
		
		String arn_str = arrays[0];

        // TextUtils.isEmpty catches both null and "" before any client is built.
        if (TextUtils.isEmpty(arn_str)) {
            return res;
        }

        try {
        	DeleteEndpointRequest request = new DeleteEndpointRequest();
            request.setEndpointArn(arn_str);
            
            AmazonSNSClient spush = new AmazonSNSClient( new BasicAWSCredentials(PushApp.ACCESS_KEY_ID, PushApp.SECRET_KEY));
            spush.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));
            spush.deleteEndpoint(request);
            // The result is set only after deleteEndpoint returns, so any exception leaves it
            // false.
            res = true;
        } catch(Exception e){
        }

		return res;
	}

}
