/*
 * Shows one WebView whose start URL comes from the launching intent's "url" extra or
 * PushApp.main_url, with identifiers kept in PushApp statics added as query parameters. The
 * Callback WebViewClient catches navigations containing "talk::" and runs them as native commands:
 * saving or clearing the talk id, copying text, reading GPS, opening other activities or the
 * browser, registering a push token, and starting purchases through PayActivity. PushApp statics
 * (talk_id, ins_id, gcm, ms, sc_flg, gps coordinates) are shared state that these commands and the
 * background tasks read and write. Unless PushApp.sc_flg is set, onCreate calls
 * checkPurchaseStatus, and each unconsumed in-app item it finds gets a ReflectPoint task that
 * reports it to a server and consumes it on an "OK" reply. The back key calls a page-side test()
 * function instead of leaving the activity.
 */
package com.branotix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.partytrack.sdk.Track;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends Activity {
	
	private WebView webView = null;
	/**
	 * Starts as PushApp.main_url; onCreate adds a '?' or '&' and query parameters before loading
	 * it. ReflectPoint later assigns a server-given URL here, but only onCreate loads this field.
	 */
	private String url = PushApp.main_url;
	private String file_name = "";
	private File file = null;
	/**
	 * rs_pid, rs_oid, rs_pToken and rs_price describe the item checkPurchaseStatus is currently
	 * handling; each loop pass resets them, and ReflectPoint copies them when it is constructed.
	 */
	private String rs_pid = "";
	private String rs_oid = "";
	/**
	 * Request code shared by both chooser paths; onActivityResult ignores results carrying any
	 * other code.
	 */
	private static final int FILECHOOSER_RESULTCODE = 1;
	/**
	 * Single-Uri callback used by the openFileChooser overloads; onActivityResult delivers one
	 * value to it and then clears it.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * Uri[] callback from onShowFileChooser on 5.0 and later; it must get exactly one
	 * onReceiveValue before WebView will offer another chooser.
	 */
	private ValueCallback<Uri[]> uploadMessage;
	private String rs_pToken = "";
	/**
	 * "0" doubles as "price unknown"; the Adjust revenue call in ReflectPoint is skipped for this
	 * value.
	 */
	private String rs_price = "0";
	// 課金サービスに接続中か(onDestroyで二重に解除しない)
	private boolean mServiceBound = false;
	
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Get data via the key
		try{
			// getExtras() can be null, and the NullPointerException catch below then leaves url at
			// its default. finish() only schedules closing, so the rest of onCreate still
			// configures and loads the WebView.
			if ( getIntent() != null ) {
				String tmp_url = getIntent().getExtras().getString("url");
				if( tmp_url != null && !tmp_url.equals("") && isWebUrl(tmp_url) ){ 
					if ( tmp_url.indexOf('?') != -1 ) {
						url = tmp_url + "&";
					}else{
						url = tmp_url + "?";
					}
				}else{
					finish();
				}
			}
		}catch(NullPointerException e){
		}
		
		/**
		*********************************************************
		* android_idを保持
		*********************************************************
		**/
		if( PushApp.talk_id == null || PushApp.talk_id.equals("") ){
			// ANDROID_ID is used as the instance id only while no talk id is known.
			PushApp.ins_id = Settings.Secure.getString(MainActivity.this.getContentResolver(),Settings.Secure.ANDROID_ID);
		}
		
		// リピーターの場合におけるデフォルトページ表示
		if( PushApp.talk_id != null && !PushApp.talk_id.equals("") && url.indexOf("/entry/") >= 0 ) {
			// Users who already have a talk id get the /view/ page instead of /entry/; replaceAll
			// takes a regex, and "/entry/" has no metacharacters.
			url = url.replaceAll("/entry/","/view/");
		}
		
		// ホームURL最後の文字列判定
		if(url.substring(url.length() - 2).equals("/?")){
			url = url + "parseid=" + PushApp.ins_id + "&talkid=" + PushApp.talk_id;
		}
		
		webView = findViewById(R.id.wv);
        webView.setWebViewClient(new Callback());
        webView.setWebChromeClient(new webChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
		// ズームコントローラーを表示、ピンチインピンチアウト可能にする
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		// X,Y軸のスクロールバーを消す
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		/* viewportの設定 */
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		// キャッシュ利用しない
		webView.getSettings().setAppCacheEnabled(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Webストレージ許可の設定
		webView.getSettings().setDomStorageEnabled(true);
		// Flashを読み込む
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// Webview内リンクへのアクセス許可設定
		webView.getSettings().setAllowFileAccessFromFileURLs(true);
		// 別ドメインへのアクセス許可設定
		webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		// GPSを使う
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webView.getSettings().setSupportMultipleWindows(false);
		// ズームボタンを非表示にする
		try {
            // Writes the private field through reflection; if it is missing or not accessible, the
            // fallback hides the on-screen zoom buttons through the public API on 3.0 and later.
            // When reflection succeeds the fallback does not run.
            Field nameField = webView.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
            nameField.setAccessible(true);
            nameField.set(webView.getSettings(), false);
        } catch (Exception e) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
	            webView.getSettings().setDisplayZoomControls(false);
	        }
        }
		//5.0以上の場合
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// HTTPSページ内のHTTPコンテンツは画像などだけ許可(スクリプトは読み込まない)
			webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
		}
		
		//未消費アイテムの確認
		if( PushApp.sc_flg == false ){
			// checkPurchaseStatus sets sc_flg only once the billing service is bound and
			// available, so this check repeats on later creations until that happens.
			checkPurchaseStatus();
		}
		
		// Add to the GET parameter
		url = url + "&mbaas=1&appver=" + PushApp.pk_name;
		webView.loadUrl( url );
	}
	
	/**
	 * True only for an http or https scheme in any letter case; a string with no scheme gives a
	 * null scheme and returns false, as does "javascript:...".
	 */
	private static boolean isWebUrl(String target) {
		String scheme = Uri.parse(target.trim()).getScheme();
		return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
	}
	
	@Override
	public void onResume() {
	   // The cache is cleared with disk files on every resume, so pages are fetched fresh after
	   // returning to the app.
	   super.onResume();
	   
	   // キャッシュクリア
	   webView.clearCache( true );
	   
	   webView.onResume();
	}
	
	/**
	* 保存 onPause -> onSaveInstanceState -> onStop -> restart
	*/
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // The talk and instance ids are saved with the WebView history so the PushApp statics can
	    // be rebuilt after the process is recreated.
	    webView.saveState(outState);
		outState.putString("talkid", PushApp.talk_id);
		outState.putString("insid", PushApp.ins_id);
	}
	
	/**
	* 復旧 restart -> onCreate -> onStart -> onRestoreInstanceState -> onResume
	*/
	@Override
	public void onRestoreInstanceState(Bundle outState) {
	    super.onRestoreInstanceState(outState);
	    webView.restoreState(outState);
		// Writes back whatever was saved; a missing key gives null, which later code partly guards
		// against by checking for null.
		PushApp.talk_id = outState.getString("talkid");
		PushApp.ins_id = outState.getString("insid");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    // config changed, nothing to do here.
	    super.onConfigurationChanged(newConfig);
	}
	
	/**
	* Filechooser Dialog
	*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent intent) {
		if (requestCode == FILECHOOSER_RESULTCODE) {
			//5.0以上の場合
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (uploadMessage == null)
					return;
					// parseResult gives null on cancel, which still ends WebView's pending
					// chooser; clearing the field lets the next chooser start.
					uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
					uploadMessage = null;
			//5.0未満の場合
			}else{
				if (null == mUploadMessage) {
					return;
				}
				Uri uri = null;
				// A cancelled or empty result still calls the callback with null so the page is
				// not left waiting.
				if (intent != null && resultCode == RESULT_OK) {
					uri = intent.getData();
				}
				mUploadMessage.onReceiveValue(uri);
				mUploadMessage = null;
			}
		}
	}
	
	/**
	**************************************************************************************
	*各種イベント宣言
	**************************************************************************************
	*/
	
	/**
	*  WebViewClientクラス
	*/
	private class Callback extends WebViewClient {
		/**
		 * One dialog per Callback instance: shown at every page start, dismissed on page finish or
		 * on errors outside the three network cases.
		 */
		CustomProgressDialog dialog = new CustomProgressDialog(MainActivity.this);
		
		 /** リソースの読み込み開始 */
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		super.onPageStarted(view, url, favicon);
    		dialog.show();
    	}

    	/** ページの読み込み終了*/
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		super.onPageFinished(view, url);
    		if(dialog != null) {
    			dialog.dismiss();
    		}
    	}

		/**
		********************************************************************************************
		* HTTPのエラー時
		********************************************************************************************
		**/
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The three network failures fall through to one branch that shows an inline error
			// page with a retry link; every other code only dismisses the dialog.
			switch (errorCode) {
				case WebViewClient.ERROR_HOST_LOOKUP:
					// ホストが見つからない
				case WebViewClient.ERROR_CONNECT:
					// 接続失敗
				case WebViewClient.ERROR_TIMEOUT:
					// タイムアウト
					String a_url = "";
					if ( failingUrl.indexOf('?') != -1 ) {
						a_url = failingUrl + "&";
					}else{
						a_url = failingUrl + "?";
					}
					// Nulls become "" so the retry link never contains the text "null"; this
					// writes the shared statics, not a local copy.
					if(  PushApp.ins_id == null ){ PushApp.ins_id = "";}
					if(  PushApp.talk_id == null ){ PushApp.talk_id = "";}
					// デフォルトページ返却ページを置換
					if ( a_url.indexOf("Tindex.html") >= 0 ) {
						a_url = a_url.replaceAll("Tindex.html","");
					}
					String data="<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,minimum-scale=1.0,maximum-scale=1.0,user-scalable=no\"></head><body><h2>通信エラー</h2><br><br><font size=\"+2\">通信に失敗しました。<br>通信状態の良い場所で再度お試しください。<br><br><a href=\"" + a_url + "parseid=" + PushApp.ins_id + "&talkid=" + PushApp.talk_id + "\">再試行</a></font></body></html>";
					view.loadData(data, "text/html; charset=utf-8", "utf-8");
				break;
				
				default:
					if (dialog != null) {
						dialog.dismiss();
					}
				break;
		 	}
		}
		
		/**
		**********************************************************************************************
		* Shouldoverrideurlloading
		**********************************************************************************************
		**/
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// talk::コマンドはトークサーバーのページからだけ受け付ける
			if ( url.indexOf("talk::") >= 0 && !Common.isTalkPage(view.getUrl()) ) {
				return true;
			}
			
			/**
			********************************************************************************
			* 固有コード保存
			********************************************************************************
			**/
			if ( url.indexOf("talk::save_talkid::") >= 0 ) {
				// The "://" form is removed first; otherwise the second replace would leave "//"
				// in front, e.g. "talk::save_talkid:://abc" becomes "abc".
				if ( url.indexOf("talk::save_talkid:://") >= 0 ) {
					url = url.replaceAll("talk::save_talkid:://","");
				}
                if ( url.indexOf("talk::save_talkid::") >= 0 ) {
                	url = url.replaceAll("talk::save_talkid::","");
                }
				
				// The trimmed id goes both to the shared static and to storage through
				// TalkIdWrite.
				TalkInfoData tid = new TalkInfoData();
				TalkIdWrite tw = new TalkIdWrite();
				PushApp.talk_id = url.trim();
				tid.setTalk_id( url.trim() );
				tw.talkid_writer(MainActivity.this, tid);
				return true;
			}
			
			/**
			********************************************************************************
			* 削除コード
			********************************************************************************
			**/
			if ( url.indexOf("talk::delete_talkid::") >= 0 ) {
        		// The stored endpoint id is read and handed to the removal task before file_clean
        		// runs; PushApp.talk_id itself is left as is.
        		TalkIdWrite tw = new TalkIdWrite();
        		//ゲスト削除
				new AWSRemoveEndpointTask(MainActivity.this).execute(tw.file_reader(MainActivity.this).getAws_id());
				tw.file_clean(MainActivity.this);
				return true;
			}
			
			/**
			********************************************************************************
			* newwebview閉じる
			********************************************************************************
			**/
			if ( url.indexOf("talk::close_new_webview::") >= 0 ) {
				webView.stopLoading();
				return true;
			}
			
			/**
			********************************************************************************
			* クリップボードコピー
			********************************************************************************
			**/
			if ( url.indexOf("talk::copy_text::") >= 0 ) {
				// The remainder is URL-decoded before copying, e.g. "talk::copy_text::a%20b" puts
				// "a b" on the clipboard; Java always supports UTF-8, so the catch does not fire
				// for this name.
				url = url.replaceAll("talk::copy_text::","");
				try {
					ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		            ClipData clip = ClipData.newPlainText("copy_text", URLDecoder.decode(url.trim(),"utf-8"));
                	clipboard.setPrimaryClip(clip);
				}catch (UnsupportedEncodingException e) {
				}
		    	return true;
			}
			
			/**
			********************************************************************************
			* secondwebview閉じる
			********************************************************************************
			**/
			if ( url.indexOf("talk::close_new_webview::") >= 0 ) {
				webView.stopLoading();
				return true;
			}
			
			/**
			********************************************************************************
			* オンラインチェック
			********************************************************************************
			* 通信エラー
			********************************************************************************
			**/
            if ( !Common.isOnline(MainActivity.this) ) {
				// メッセージ表示
				Common.alert("通信エラー\n\n通信に失敗しました。\n通信状態の良い場所で再度お試しください。",MainActivity.this);
				return true;
    		 }
			
			/**
			********************************************************************************
			* GPS起動(現在地の取得)
			********************************************************************************
			**/
			if ( url.indexOf("talk::gps_url:://") >= 0 || url.indexOf("talk::gps_js:://") >= 0 ) {
				webView.stopLoading();
				
				// If the GPS provider is off, the user is sent to location settings and the
				// command ends without coordinates.
				LocationManager mLocationManager =(LocationManager)getSystemService(LOCATION_SERVICE);
				
				// GPSが有効かどうかチェック
				if ( !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
				    // 設定画面を表示する
				    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				    startActivity(intent);
				}else{
					
					GPSClass gps = new GPSClass(mLocationManager);
					gps.getLocation();
					
					// Waits only when both coordinates are empty, polling ten times at 500 ms (up
					// to 5 s) inside this callback for GPSClass to fill them.
					if( PushApp.gps_lat.equals("") && PushApp.gps_long.equals("") ){
						boolean flg = false;
						for(int i=0;i<10;i++){
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
							}
							if( !PushApp.gps_lat.equals("") 
								&& !PushApp.gps_long.equals("") ){
								flg = true;
								break;
							}
						}
						if ( flg == false ){
							Common.alert("位置情報が取得できません。",MainActivity.this);
						}
					}
					
					// リスナー読込み完了後にロケーションを取得する（まずはURLから）
					// Function Url
					if ( url.indexOf("talk::gps_url:://") >= 0 
						&& !PushApp.gps_lat.equals("") && !PushApp.gps_long.equals("") ) {
						url = url.replace("talk::gps_url:://","");
						url = url.replace("[LAT]",PushApp.gps_lat);
						url = url.replace("[LONG]",PushApp.gps_long);
						webView.loadUrl( url );
					}
				
					// リスナー読込み完了後にロケーションを取得する
					// Function JS
					if ( url.indexOf("talk::gps_js:://") >= 0 
						&& !PushApp.gps_lat.equals("") && !PushApp.gps_long.equals("") ) {
						String function_url = url.replace("talk::gps_js:://","");
						function_url = function_url.replace("[LAT]",PushApp.gps_lat);
						function_url = function_url.replace("[LONG]",PushApp.gps_long);
						// The remainder is a script expression, e.g. "setPos([LAT],[LONG])"
						// becomes "setPos(35.6,139.7)", wrapped in a typeof check and run in the
						// page.
						webView.loadUrl( "javascript:if (typeof(" + function_url + ") == 'function') { " + function_url + " }" );
					}
						
					// The listener is stopped whether or not a fix arrived.
					gps.stopGetLocation();
				}
				
				return true;
			}
			
			/**
			********************************************************************************
			* アイテム購入
			********************************************************************************
			**/
			if ( url.indexOf("talk::point_purchase::") >= 0 ) {
				webView.stopLoading();
				url = url.replaceAll("talk::point_purchase::","");
				// Both values come from the query of the remainder. With no product_id this branch
				// does not return, and the URL reaches the catch-all talk:: check further down.
				String pid = Uri.parse(url).getQueryParameter("product_id");
				String price = Uri.parse(url).getQueryParameter("product_money");
				
				if( pid != null && !pid.equals("") ){
					startService(PushApp.intent);
					boolean b = bindService(PushApp.intent, mServiceConn, BIND_AUTO_CREATE);
					// Recorded so onDestroy unbinds only a connection that was made.
					mServiceBound = b;
					if ( b == true ){
						Intent i = new Intent(getApplication(), PayActivity.class);
						// Needed because the activity is started from the application context
						// rather than this activity.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra("url", url);
						i.putExtra("product_id", pid);
						i.putExtra("price", price);
						startActivity(i);
						return true;
					}else{
						//Alert表示
						Common.alert("Google Playサービスが利用できません。", MainActivity.this);
						return true;
					}
				}
			}
			
			/**
			********************************************************************************
			* 遷移(AppModal)
			********************************************************************************
			**/
			if ( url.indexOf("talk::open_new_webview::") >= 0 ) {
				webView.stopLoading();
				//強制的に新しいモーダルを立てる
				url = url.replaceAll("talk::open_new_webview::","");
				Intent i = new Intent(getApplication(), SubMainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("url", url);
				startActivity(i);
				return true;
			}
			
			/**
			********************************************************************************
			* 遷移(ブラウザ)
			********************************************************************************
			**/
			if ( -1 != url.indexOf("talk::open_new_browser::") ) {
				// A URL with no app to open it is silently ignored; the command still counts as
				// handled.
				webView.stopLoading();
				String new_url = url.replaceAll("talk::open_new_browser::", "");
				Intent i = new Intent( Intent.ACTION_VIEW , Uri.parse(new_url));
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
				}
				return true;
			}
			
			/**
			********************************************************************************
			* 新規登録カウントアップ
			********************************************************************************
			**/
			if ( url.indexOf("talk::countup_registered:://") >= 0 ) {
				// The talk id is saved only if none is known yet; token registration and tracking
				// below run either way.
				url = url.replaceAll("talk::countup_registered:://","");
				if( url.trim() != null && !url.trim().equals("") ){
					if( PushApp.talk_id == null || PushApp.talk_id.equals("") ){
						PushApp.talk_id = url.trim();
						TalkInfoData tid = new TalkInfoData();
						TalkIdWrite tw = new TalkIdWrite();
						tid.setTalk_id( url.trim() );
						tw.talkid_writer(MainActivity.this, tid);
					}
				}
				
				// プッシュトークンの取得と保存
				new AsyncTask<Void, Void, String>() {
					String msg = "";
					
					@Override
					protected String doInBackground(Void... params) {
						try {
							if (PushApp.gcm == null) {
								PushApp.gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
	                		}
							// Registers with the project number and stores the returned token in
							// the shared static before updating storage.
							PushApp.token_id = PushApp.gcm.register(PushApp.project_number);
							
							TalkIdWrite tw = new TalkIdWrite();
							TalkInfoData td = tw.file_reader(MainActivity.this);
							// Only token_id changes; the other setters write back the values just
							// read from storage, so they are kept.
							td.setIns_id(td.getIns_id());
							td.setToken_id(PushApp.token_id);
							td.setAws_id(td.getAws_id());
							td.setWriteStatus(td.getWriteStatus());
							tw.file_writer(MainActivity.this,td);
							
							AWSCreateEndpointTask aws = new AWSCreateEndpointTask(MainActivity.this);
							aws.execute(PushApp.applicationarn,PushApp.token_id,PushApp.talk_id);

						}catch (IOException ex) {
							msg = "Error :" + ex.getMessage();
						}
						return msg;
					}

					@Override
					protected void onPostExecute(String msg) {
					}
				}.execute(null, null, null);
				
				//PartyTrack 処理
				if( PushApp.partytrack_key != null && !PushApp.partytrack_key.equals("") ){
					Common.logWrite("2","PartyTrack Start： countup_registered talk_id=" + PushApp.talk_id + "|client_id");
					Track.setOptionalParam("client_id",PushApp.talk_id);
					// Sends PartyTrack event 0 with the talk id as client_id, only when a
					// PartyTrack key is configured.
					Track.event(0);
					Common.logWrite("2","PartyTrack End： countup_registered talk_id=" + PushApp.talk_id);
				}
				
				//Adjust処理
				if(PushApp.adjust_ins_apptoken != null && !PushApp.adjust_ins_apptoken .equals("") 
					&& PushApp.adjust_reg_apptoken != null && !PushApp.adjust_reg_apptoken .equals("")){
					AdjustEvent event = new AdjustEvent(PushApp.adjust_reg_apptoken);
					Adjust.trackEvent(event);
				}
				
				return true;
			}
				
			/**
			********************************************************************************
			* AWS連携
			********************************************************************************
			**/
			if ( url.indexOf("talk::save_devicetoken:://") >= 0 ) {
				// The whole remainder becomes the talk id without trimming and, unlike
				// save_talkid, is not written to storage here.
				PushApp.talk_id =  url.replaceAll("talk::save_devicetoken:://","");
				new AsyncTask<Void, Void, String>() {
					String msg = "";

					@Override
					protected String doInBackground(Void... params) {
						try {
							if (PushApp.gcm == null) {
								PushApp.gcm = GoogleCloudMessaging
										.getInstance(MainActivity.this);
							}
							PushApp.token_id = PushApp.gcm.register(PushApp.project_number);
							
							TalkIdWrite tw = new TalkIdWrite();
							TalkInfoData td = tw.file_reader(MainActivity.this);
							td.setIns_id(td.getIns_id());
							td.setToken_id(PushApp.token_id);
							td.setAws_id(td.getAws_id());
							td.setWriteStatus(td.getWriteStatus());
							tw.file_writer(MainActivity.this,td);
							
							AWSCreateEndpointTask aws = new AWSCreateEndpointTask(MainActivity.this);
							aws.execute(PushApp.applicationarn,PushApp.token_id,PushApp.talk_id);
	
						} catch (IOException ex) {
							msg = "Error :" + ex.getMessage();
						}
						return msg;
					}
		
					// onPostExecute runs after doInBackground has written the token to storage, so
					// the file read here already holds the new token; "2" is passed as
					// TokenWrite's first argument.
					@Override
					protected void onPostExecute(String msg) {
						// 新しいトークンを保存した後に送る
						// インスタンス取得
						TalkIdWrite tw = new TalkIdWrite();
						//既に書き込みしてある場合はインスタンスIDは取得されているのでファイルIO処理でアサイン
						TalkInfoData td = tw.file_reader(MainActivity.this);
						TokenWrite token_write = new TokenWrite(MainActivity.this);
						token_write.execute("2",PushApp.talk_id ,td.getToken_id(),td.getAws_id());
					}
				}.execute(null, null, null);
				
				return true;
			}
			
			/**
			********************************************************************************
			* 処理の区別(漏れ防止)
			********************************************************************************
			**/
			if ( url.indexOf("talk::") >= 0 ) {
				//未対応のtalk::コマンドは読み込まない
				return true;
			}
			
			// Ordinary URLs are given to the default handling and load in this WebView.
			return super.shouldOverrideUrlLoading(view, url);
		}
	}
	
	/**
	*---------------------------------------------------------------
	*戻るキー押下時はページ側のtest()を呼ぶ
	*---------------------------------------------------------------
	*/
	@Override
	public boolean dispatchKeyEvent(KeyEvent e){
		boolean ret = true;
		// Only the back key's down event is taken over, calling test() when the page defines it;
		// the up event and every other key use default dispatch.
		if(e.getKeyCode() == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_DOWN){
			webView.loadUrl( "javascript:if (typeof(test) == 'function') { test(); }" );
	    }else{
	        ret = super.dispatchKeyEvent(e);
	    }
		return ret;
	}
	
	/**
	********************************************************************************
	*ファイルチューザーアクション
	*ImageChooserAction
	********************************************************************************
	*/
	@SuppressLint("NewApi")
	public class webChromeClient extends WebChromeClient {
		@Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
			// Any pending callback is answered with null first, because WebView waits for exactly
			// one answer per chooser.
			boolean flg = true;
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }
            
            uploadMessage = filePathCallback;
            Intent intent = fileChooserParams.createIntent();
            try {
                startActivityForResult(intent, FILECHOOSER_RESULTCODE);
            } catch (ActivityNotFoundException e) {
                // With no app to pick files the callback is dropped and false tells WebView no
                // chooser was shown.
                uploadMessage = null;
                flg = false;
            }
            return flg;
        }
		
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
        }

        /**
         * Location is allowed only for origins that Common.isTalkPage accepts, and the false
         * retain flag makes WebView ask again next time.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,GeolocationPermissions.Callback callback) {
                // トークサーバーのページにだけ許可し、許可は保持しない
                callback.invoke(origin, Common.isTalkPage(origin), false);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "画像選択"), FILECHOOSER_RESULTCODE);
        }

        /**
         * Delegates with empty acceptType and capture.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "", "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "画像選択"), FILECHOOSER_RESULTCODE);
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything gives an empty menu.
		return true;
	}
	/**
	* Option登録
	*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}
	
	/**
	**************************************************************************************
	*消費できていないアイテムの確認
	**************************************************************************************
	*/
	public void checkPurchaseStatus(){
		// The binding made here completes later in onServiceConnected, so the query below runs
		// only if PushApp.ms already holds a service from an earlier connection.
		startService(PushApp.intent);
		boolean b = bindService(PushApp.intent, mServiceConn, BIND_AUTO_CREATE);
		if ( PushApp.ms != null && b == true) {
			try {
				PushApp.sc_flg = true;
				// Billing API version 3, in-app items; a RESPONSE_CODE of 0 means the list was
				// returned.
				Bundle ownedItems = PushApp.ms.getPurchases(3, getPackageName(), "inapp", null);
				int owned_res = ownedItems.getInt("RESPONSE_CODE");
				if (owned_res == 0) {
					ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					// Each purchase is parsed from its JSON and reported by its own ReflectPoint;
					// if parsing fails partway, the fields read so far, or their reset values, are
					// still sent.
					for (String purchaseData : purchaseDataList) {
						rs_pid = "";
						rs_oid = "";
						rs_pToken = "";
						rs_price = "0";
						try {
							JSONObject obj = new JSONObject(purchaseData);
							rs_pid = obj.getString("productId");
							rs_oid = obj.getString("orderId");
							// debug
							if ( rs_pid != null 
											&& rs_pid.equals("android.test.purchased") ){
								// For the test product the order id gets the current time
								// appended, so each run sends a different order id.
								rs_oid = rs_oid + String.valueOf(System.currentTimeMillis());
							}
							rs_pToken = obj.getString("purchaseToken");
							ArrayList<String> request_id_list = new ArrayList<String>();
				            request_id_list.add(rs_pid);

				            Bundle query = new Bundle();
				            query.putStringArrayList("ITEM_ID_LIST", request_id_list);
				            Bundle details = PushApp.ms.getSkuDetails(3, getPackageName(), "inapp", query);
				            logWrite("Main処理：未消費の商品詳細取得結果：" + String.valueOf(details.getInt("RESPONSE_CODE")));
				            if(details.getInt("RESPONSE_CODE")==0){
								for (String row : details.getStringArrayList("DETAILS_LIST")) {
									JSONObject object = new JSONObject(row);
									rs_price = object.getString("price");
									// e.g. "￥120" becomes "120" for parseFloat in ReflectPoint;
									// the last entry in DETAILS_LIST wins.
									rs_price = rs_price.replace("￥","");
									logWrite("Main処理：未消費の商品価格：" + rs_price);
								}
				            }
						}catch (JSONException e) {
						}
						logWrite("Main処理：未消費の商品：" + rs_pid);
						// The task copies rs_* here, before the next pass resets them.
						ReflectPoint rp = new ReflectPoint(this);
						rp.execute(rs_pid,rs_oid);
					}
					
				}
			}catch (RemoteException e) {
				logWrite("Main処理：未消費の商品を消費済みにする処理えらー：RemoteException");
			}
		}
		// The service is unbound and stopped at the end whatever happened above, and mServiceBound
		// is not changed here.
		if (mServiceConn != null) {
			unbindService(mServiceConn);
		}
		stopService(PushApp.intent);
	}
	
	/**
	 * onServiceConnected publishes the binder to PushApp.ms for this activity and for
	 * ReflectPoint; on disconnect the reference is cleared and the binding released.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override 
		public void onServiceDisconnected(ComponentName name) {
			PushApp.ms = null;
			unbindService(mServiceConn);
			mServiceBound = false;
		}

		@Override 
		public void onServiceConnected(ComponentName name, 
				IBinder service) {
			PushApp.ms = IInAppBillingService.Stub.asInterface(service);
		}
	};
	
	/**
	 * Reports one unconsumed purchase to PushApp.purchase_exec_url and, on an "OK" reply, consumes
	 * it and sends tracking events.
	 */
	public class ReflectPoint extends AsyncTask<String, String, String>{
        HttpURLConnection pay_con = null;
        InputStream in = null;
        String ret = "";
        private Activity m_Activity;
        // 開始時の商品を保持（ループが次の商品に進んでも、この商品のトークンを消費する）
        private String rs_pid = MainActivity.this.rs_pid, rs_price = MainActivity.this.rs_price, rs_pToken = MainActivity.this.rs_pToken;
        
        public ReflectPoint(Activity activity){
            m_Activity = activity;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //非同期処理を開始する際に実行
        }
       
        @Override
        protected String doInBackground(String... params) {
        	String[] ret_str = new String[2];
            try{
            	// The POST body is form-style, e.g. "product_id=P&orderId=O&talkid=T" from
            	// params[0], params[1] and the shared talk id.
            	URL pay_url = new URL(PushApp.purchase_exec_url);
                pay_con = (HttpURLConnection) pay_url.openConnection();
                pay_con.setRequestMethod("POST");
                pay_con.setDoInput(true);
                pay_con.setDoOutput(true);
                pay_con.connect(); 
                OutputStream out = pay_con.getOutputStream();
                // POSTパラメータ送信処理
                out.write(( "product_id=" + params[0] + "&orderId=" + params[1] + "&talkid=" + PushApp.talk_id).getBytes("UTF-8"));
                out.flush();
                out.close();
                pay_con.getResponseCode();
                in = pay_con.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                
                int i = 0;
                while (true) {
                	String s = br.readLine();
                	if (s == null) {
					    in.close();
						break;
					}else{
						//レスポンスごとにブレイク
						if( i == 0 && (ret_str[0] == null || ret_str[0].equals("")) ) {
							//１行目はサーバーからのレスポンス
							ret_str[0] = s;
						}else if( s != null && !s.equals("") && (ret_str[1] == null || ret_str[1].equals("")) ){
							//２行目はリダイレクトURL
							ret_str[1] = s;
							in.close();
							break;
						}
                	}
                	i++;
                }
            }catch(IOException e){
            }finally {
           	 	if (in != null) {
           	 		try{
           	 			in.close();
           	 		}catch (IOException e){
           	 		}
           	 	}
           	 	if (pay_con != null) {
           	 		pay_con.disconnect();
           	 	}
           	}
            //非同期処理の実行中に実行
            return ret_str[0]+"|"+(ret_str[1] == null ? "" : ret_str[1]);
        }
      
        @Override
        protected void onPostExecute(String result) {
        	super.onPostExecute(result);
        	//非同期処理を終了した際に実行。
        	String[] tmp = result.split( Pattern.quote( "|" ) , -1);
        	logWrite("未消費の決済のポイント反映結果：" + tmp[0] + " URL=" + tmp[1]);
        	if(tmp[0].equals("OK")){
        		int ret;
				try {
					// Consumes with the token copied at construction, not the outer field that
					// later passes overwrite; 0 means consumed.
					ret = PushApp.ms.consumePurchase(3, getPackageName(), rs_pToken);
					logWrite("Main処理：消費済み結果(0:OK)：" + ret);
					if(ret == 0){
						if(tmp[1] != null && !tmp[1].equals("")){
							url = tmp[1];
						}
						
						//PartyTrack処理
						if(PushApp.partytrack_key != null && !PushApp.partytrack_key.equals("")){
							logWrite("PartyTrack Start：" + rs_pid);
							Track.setOptionalParam("client_id",PushApp.talk_id);
							// Records one payment of rs_price, e.g. "120" as 120.0 JPY.
							Track.payment(rs_pid, Float.parseFloat(rs_price), "JPY", 1);
							logWrite("PartyTrack End：" + rs_pid);
						}
						
						//Adjust処理
						if(PushApp.adjust_ins_apptoken != null && !PushApp.adjust_ins_apptoken .equals("") 
							&& PushApp.adjust_pay_apptoken != null && !PushApp.adjust_pay_apptoken .equals("")
							&& rs_price != null && !rs_price.equals("0")){
							logWrite("Adjust Start：" + rs_price);
							AdjustEvent event = new AdjustEvent(PushApp.adjust_pay_apptoken);
							event.setRevenue(Float.parseFloat(rs_price), "JPY");
							Adjust.trackEvent(event);
							logWrite("Adjust End：" + rs_price);
						}
					}
				} catch (RemoteException e) {
				}
        	}
        }
        
        @Override
        protected void onCancelled() {
            //AsyncTask<String, String, String>.cancel()が実行された際に実行
            super.onCancelled();
        }
	}
	
	/**
	 * Sends each message through LogWrite with type "1" and the current talk id.
	 */
	public void logWrite(String msg) {
		LogWrite log_write = new LogWrite();
		log_write.execute("1",PushApp.talk_id, msg,"");
	}
	
	@Override
	public void onDestroy() {
		// Unbinds only when the purchase command recorded a successful bind.
		if (mServiceConn != null && mServiceBound) {
			unbindService(mServiceConn);
		}
		super.onDestroy();
        webView.stopLoading();
        // The WebView is detached from its parent before destroy() releases it.
        ViewGroup webParent = (ViewGroup) webView.getParent();
        if (webParent != null) {
        	webParent.removeView(webView);
        }
        webView.destroy();
	}
}
