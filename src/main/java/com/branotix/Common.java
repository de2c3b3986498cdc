package com.branotix;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

/**
 * Helpers that the activities share: the network check, the talk page check, a plain alert and a
 * log line.
 */
public class Common {

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// トークサーバーのページか(talk::コマンドと位置情報はそのページにだけ許す)
	public static boolean isTalkPage(String url) {
		return url != null && Uri.parse(PushApp.main_url).getHost().equals(Uri.parse(url).getHost());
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
