/*
 * Acts as a pass-through screen. When the device is offline, it shows an error dialog that cannot
 * be cancelled and closes the activity on OK. When online, it forwards all of its extras and the
 * url to MainActivity in a new task and finishes at once. A missing or empty url just finishes.
 */
package com.branotix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class DialogActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		if (!Common.isOnline(this)){
			// 通信エラーを表示する
			dialog_alert("通信エラー\n\n通信に失敗しました。\n通信状態の良い場所で再度お試しください。");
		} else {
			// This requires the launching intent to carry extras, since getExtras() is used
			// without a check.
			String tmp_url = this.getIntent().getExtras().getString("url");
			if (tmp_url == null || tmp_url.equals("")){
				finish();
				return;
			}
			
			Intent i = new Intent(DialogActivity.this, MainActivity.class);
			i.putExtras(this.getIntent().getExtras());
			i.putExtra("url", tmp_url);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			
			finish();
		}
		
	}
	
	public void dialog_alert(String msg){
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(msg);
		bld.setCancelable(false);
		bld.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Finishing on OK is the only way to leave the offline state, because the dialog
				// cannot be cancelled.
				finish();
			}
		});
		bld.create().show();
	}
}
