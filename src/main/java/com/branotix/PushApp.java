/*
 * Holds the server URLs and the push and tracking settings as static fields, alongside mutable
 * static state that the activities, tasks and services read and write: talk id, token, GPS
 * position, billing service and purchase result. At process start, onCreate reads the version name
 * and builds the billing bind intent. It then loads the stored talk id and the endpoint record
 * and, in the background, re-checks a push endpoint that was stored earlier. It starts Adjust only
 * when its install token is set.
 */
package com.branotix;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * The application: holds the app's settings and the state that the activities, tasks and services
 * share, and does the start-up work (stored talk id, push endpoint check, Adjust).
 */
public class PushApp extends Application {
	// 設定値: トークサービスのサーバー(このマシンのスタンドイン)
	public static String main_url = "http://127.0.0.1:18080/entry/?";
	public static String tokenwrite_url = "http://127.0.0.1:18080/tokenwrite";
	public static String signature_check_url = "http://127.0.0.1:18080/signature_check";
	public static String purchase_exec_url = "http://127.0.0.1:18080/purchase_exec";
	public static String log_url = "http://127.0.0.1:18080/log";
	// 設定値: GCM送信者ID, SNSのプラットフォームアプリケーションARNとキー
	public static String project_number = "000000000000";
	public static String applicationarn = "arn:aws:sns:ap-northeast-1:000000000000:app/GCM/talk";
	public static String ACCESS_KEY_ID = "";
	public static String SECRET_KEY = "";
	// 設定値: 計測キー(空なら計測しない)
	public static String partytrack_key = "";
	public static String adjust_ins_apptoken = "";
	public static String adjust_reg_apptoken = "";
	public static String adjust_pay_apptoken = "";
	// 設定値: 外部ストレージの保存フォルダ
	public static String save_dir = "talk";

	// 共有する状態
	public static String pk_name = "";
	public static String talk_id = "";
	public static String ins_id = "";
	public static String token_id = "";
	/**
	 * Volatile, so a position written on one thread is seen by a thread that waits for it.
	 */
	public static volatile String gps_lat = "";
	public static volatile String gps_long = "";
	public static String pay_res = "";
	public static String pay_url = "";
	public static boolean sc_flg = false;
	public static Intent intent;
	public static IInAppBillingService ms;
	public static GoogleCloudMessaging gcm;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			pk_name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// The bind intent is built once and shared, so every bind and the tests' service setup use
		// this same intent. setPackage makes it explicit to the Play Store app, which service
		// binding needs on newer Android versions.
		intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");

		TalkIdWrite tw = new TalkIdWrite();
		talk_id = tw.talkid_reader(this);
		TalkInfoData tid = tw.file_reader(this);
		// An empty aws id means no endpoint was ever registered, so there is nothing to check.
		// talk_id must be read before this line because it is passed to the task.
		if (!tid.getAws_id().equals("")) {
			new AWSCheckEndpointTask(this).execute(tid.getAws_id(), tid.getToken_id(), talk_id);
		}

		if (!adjust_ins_apptoken.equals("")) {
			Adjust.initSdk(new AdjustConfig(this, adjust_ins_apptoken, AdjustConfig.ENVIRONMENT_PRODUCTION));
		}
	}
}
