/*
 * Creates an SNS platform endpoint for a device token in the background. On success it stores the
 * new endpoint ARN locally and passes it on through TokenWrite. Before the request, the user data
 * gets the current time and the app version appended. Any failure in the request gives a null
 * result, and onPostExecute then saves nothing.
 */
package com.branotix;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class AWSCreateEndpointTask extends AsyncTask<String, Void, CreatePlatformEndpointResult> {
	Context context = null;
	String str_arn = "", str_gcmtoken = "", str_userdata = "";
	
	public AWSCreateEndpointTask(Context context){
		this.context = context;
	}
	
	@Override
	protected CreatePlatformEndpointResult doInBackground(String... arrays){
		CreatePlatformEndpointResult res = null;
		if (arrays.length >= 2){
			// Arguments are read in the order: platform application ARN, GCM token, custom user
			// data.
			String arn         = arrays[0];
			String gcmtoken    = arrays[1];
			String custom_data = arrays[2];
			str_arn       = arn;
			str_gcmtoken  = gcmtoken;
			str_userdata = custom_data;
			
			// アプリのバージョン情報を追加
			PackageManager pm = context.getPackageManager();
			// If the package lookup fails, these defaults are sent instead: version code 0 and an
			// empty name.
			int version_code = 0;
			String version_name = "";
			try {
				PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
				version_code = packageInfo.versionCode;
				version_name = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {}
			
			// 現在時刻を設定
			Date now = new Date(System.currentTimeMillis());
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String date = formatter.format(now);
			// Example: user data "u1" with version "1.2" and code 12 becomes "u1 : yyyy-MM-dd
			// HH:mm:ss : 1.2(12)", with the time filled in from the device clock and default time
			// zone.
			custom_data += " : " + date + " : " + version_name + "(" + version_code + ")";
			
			try {
				CreatePlatformEndpointRequest request = new CreatePlatformEndpointRequest();
				request.setCustomUserData(custom_data);
				request.setToken(gcmtoken);
				request.setPlatformApplicationArn(arn);
				AmazonSNSClient spush = new AmazonSNSClient( new BasicAWSCredentials(PushApp.ACCESS_KEY_ID, PushApp.SECRET_KEY));
				spush.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));
				// Any exception leaves res null, and onPostExecute treats null as failure.
				res = spush.createPlatformEndpoint(request);
			} catch(Exception e){
			}
		}

		return res;
	}
	
	@Override
	protected void onPostExecute(CreatePlatformEndpointResult res) {
		// 成功時に端末情報の保存
		if (res != null){
			// タリック情報の設定
			TalkIdWrite talk_write  = new TalkIdWrite();

			TalkInfoData tid = talk_write.file_reader(context);
			// The ins id, token id and write status are written back unchanged, so the only stored
			// value that changes is the aws id.
			tid.setIns_id(tid.getIns_id());
			tid.setToken_id(tid.getToken_id());
			tid.setAws_id(res.getEndpointArn());
			tid.setWriteStatus(tid.getWriteStatus());
			talk_write.file_writer(context, tid);
			
			// タリック情報保存
			TokenWrite token_write = new TokenWrite(context);
			// TokenWrite receives the stored token id and the new endpoint ARN, together with the
			// shared talk id and the leading "2" argument exactly as given.
			token_write.execute(new String[]{ "2", PushApp.talk_id, tid.getToken_id(), res.getEndpointArn() });
		}
	}
}
