package com.branotix;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Helpers that the activities share: the network check, a plain alert and a log line.
 */
public class Common {

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void alert(String msg, Context context) {
		AlertDialog.Builder bld = new AlertDialog.Builder(context);
		bld.setMessage(msg);
		bld.setNegativeButton("OK", null);
		bld.create().show();
	}

	// ログをwebapiに書き出す
	public static void logWrite(String type, String msg) {
		LogWrite log_write = new LogWrite();
		log_write.execute(type, PushApp.talk_id, msg, "");
	}
}
