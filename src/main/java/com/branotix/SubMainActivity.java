/*
 * Hosts a full-screen WebView that loads the URL passed in the "url" extra and turns in-page links
 * containing "talk::" into native actions. These actions include saving or deleting IDs through
 * TalkIdWrite, copying text, closing the screen, reading GPS, opening another screen or the
 * browser, and registering a push token. The inner Callback client intercepts navigation and shows
 * a progress dialog for each page load, while webChromeClient answers location prompts and file
 * choosers. Chooser callbacks are parked in two fields and answered later in onActivityResult, and
 * several commands read and write static fields on PushApp.
 */
package com.branotix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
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

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;

@SuppressLint("NewApi")
public class SubMainActivity extends Activity {

	// チャットWebViewクラスの定義
	private WebView webView;									// WebView
	/**
	 * Starts empty; onCreate fills it from the launching intent and appends query parameters
	 * before loading it.
	 */
	private String url = "";									// URL
	/**
	 * Request code shared by the modern and legacy file chooser paths; onActivityResult ignores
	 * results carrying any other code.
	 */
	private final static int FILECHOOSER_RESULTCODE=1;			// ファイル選択コールバック
	private ValueCallback<Uri> mUploadMessage;					// Build.VERSION < 21
	/**
	 * Holds at most one pending chooser callback, nulled once answered so it is not invoked twice.
	 */
	private ValueCallback<Uri[]> uploadMessage;					// Build.VERSION >= 21
	
	/********************* Web画面表示処理 *********************/
	@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// 画面作成
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Intentからbundleを取得
		try {
			if( this.getIntent() != null ) {
				// getExtras() returns null when the intent carries no extras; the resulting
				// NullPointerException lands in the catch below and url stays "".
				url = this.getIntent().getExtras().getString("url");
				if( (url == null) || (url.equals("")) ) {
					// finish() only schedules closing; onCreate continues, so the WebView setup
					// and load below still run.
					this.finish();
				}
			}
		}
		catch( NullPointerException e ) {
			e.printStackTrace();
		}
		
		// WebViewをメンバにする
		webView = findViewById(R.id.wv);
		// Routes navigation through Callback so talk:: links become native actions instead of page
		// loads.
		webView.setWebViewClient(new Callback()); 
		webView.setWebChromeClient(new webChromeClient());

		// JavaScript許可
		WebSettings webSetting = webView.getSettings();
		webSetting.setJavaScriptEnabled(true);
		
		// 画面にズーム・ボタンを表示させる
		webSetting.setBuiltInZoomControls(true);
		
		// Webページ縮小表示
		webSetting.setSupportZoom(true);
	
		// スクロールバー"は表示しない"に設定
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		
		// WebViewの設定値
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setAppCacheEnabled(false);
		// With the cache off here and cleared again in onResume, pages are fetched from the
		// network on each visit.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webView.getSettings().setSupportMultipleWindows(false);

		// Hides the zoom buttons by writing the private mBuiltInZoomControls field of the settings
		// object through reflection. If that field is absent or inaccessible, the catch falls back
		// to the public setDisplayZoomControls(false), which is called only above API 10.
		try {
			// ズーム・コントロールを非表示
			Field field = webSetting.getClass().getDeclaredField("mBuiltInZoomControls");
			field.setAccessible(true);
			field.set(webSetting, false);
		} catch (Exception e) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				webView.getSettings().setDisplayZoomControls(false);
			}
		}
		
		// Lollipop更新配慮(HTTPSページ内のHTTPコンテンツは画像などだけ許可し、スクリプトは読み込まない)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		
        // パラメータ付加
        url += "&mbaas=1&appver=" + PushApp.pk_name;
		
		// WebViewにURLを読み込ませる
		webView.loadUrl(url);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Passing true also deletes the on-disk cache files, not just the memory cache, each time
		// the screen resumes.
		webView.clearCache(true);
		webView.onResume();
	}

	// WebViewの状態を保存・復元
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView's back/forward list so onRestoreInstanceState can rebuild it after
		// the activity is recreated.
		webView.saveState(outState);
	}
	@Override
	public void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState);
		webView.restoreState(outState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
		
	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The API level selects which pending callback to answer, matching the one webChromeClient
		// filled for this platform.
		if (requestCode == FILECHOOSER_RESULTCODE)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
	            if (null != uploadMessage)
	            {
	                // parseResult yields null on cancel, so the page still gets an answer and can
	                // ask for a file again.
	                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
	                uploadMessage = null;
	            }
			}
			else
			{
			    if (null == mUploadMessage)
			    	return;
			    // A cancelled chooser or an empty result is reported as null rather than left
			    // unanswered.
			    Uri result = intent == null || resultCode != RESULT_OK ? null 
			    		: intent.getData(); 
			    mUploadMessage.onReceiveValue(result);
			    mUploadMessage = null;
			}
		}
	}
			
	/********************* Back Key *********************/
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Consuming the back key-down keeps it from the WebView and the activity, so back does not
        // step through page history.
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_DOWN) {
            return true; // always eat it!
        }
        return super.dispatchKeyEvent(e);
    }

    /********************* 終了 *********************/
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		webView.stopLoading();
		// The view is detached from its parent before destroy() so the layout no longer holds it.
		ViewGroup webParent = (ViewGroup) webView.getParent();
		if (webParent != null)
			webParent.removeView(webView);
		webView.destroy();
	}

	/********************* オプションメニュー *********************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return(true);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	/********************* URLLoading *********************/
	private class Callback extends WebViewClient {
		/**
		 * One dialog per client instance, shown on each page start and dismissed on page finish or
		 * on errors outside the three network codes.
		 */
		CustomProgressDialog dialog = new CustomProgressDialog(SubMainActivity.this);
		/**
		 * Commands are matched in order, and each returns true so the WebView does not load them.
		 * The origin check runs first, then the ID, clipboard and close commands, which work
		 * offline. The connectivity check comes before GPS, new-screen, browser and token
		 * commands, and any leftover talk:: text hits the catch-all at the end.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// talk::コマンドはトークサーバーのページからだけ受け付ける
			if( url.indexOf("talk::") >= 0 && !Common.isTalkPage(view.getUrl()) ) {
				// A talk:: link is ignored whenever the page currently shown is not one
				// Common.isTalkPage accepts.
				return true;
			}

			if( url.indexOf("talk::save_talkid::") >= 0 ) {
				// The "//" form is stripped first; stripping the short prefix first would leave
				// the slashes, turning "talk::save_talkid:://abc" into "//abc" instead of "abc".
				if( url.indexOf("talk::save_talkid:://") >= 0 ) {
					url = url.replaceAll("talk::save_talkid:://", "");
				}
				if( url.indexOf("talk::save_talkid::") >= 0 ) {
					url = url.replaceAll("talk::save_talkid::", "");
				}
				
				TalkInfoData	tid = new TalkInfoData();
				TalkIdWrite		tw	= new TalkIdWrite();

				// TalkIDを保存する
				PushApp.talk_id = url.trim();
				tid.setTalk_id(url.trim());
				tw.talkid_writer(SubMainActivity.this, tid);
				
				return true;
			}

			if( url.indexOf("talk::delete_talkid::") >= 0 ) {
				TalkIdWrite		tw	= new TalkIdWrite();
				// The aws_id is read from new_talk.json and handed to the removal task before
				// file_clean deletes that file.
				new AWSRemoveEndpointTask(SubMainActivity.this).execute(tw.file_reader(SubMainActivity.this).getAws_id());
				tw.file_clean(SubMainActivity.this);
				return true;
			}

			if( url.indexOf("talk::copy_text::") >= 0 ) {
				url = url.replaceAll("talk::copy_text::", "");

				// Get a handle to the clipboard service.
		        try {
		            ClipboardManager clipboard = (ClipboardManager)SubMainActivity.this.getSystemService(CLIPBOARD_SERVICE);
		            // The payload arrives URL-encoded, so it is decoded as UTF-8;
		            // "talk::copy_text::a%20b+c" puts "a b c" on the clipboard.
		            ClipData clip = ClipData.newPlainText("copy_text", URLDecoder.decode(url.trim(), "utf-8"));
		            clipboard.setPrimaryClip(clip);
				}
				catch( UnsupportedEncodingException e ) {
					
				}
				
				return true;
			}

			if( -1 != url.indexOf("talk::close_new_webview") ) {
				webView.stopLoading();
				SubMainActivity.this.finish();
				return true;
			}

			
			// 通信状況チェック
			if( Common.isOnline(SubMainActivity.this) == false ) {
				Common.alert("通信エラー\n\n通信に失敗しました。\n通信状態の良い場所で再度お試しください。", SubMainActivity.this);
				return true;
			}
			
			
			// GPS処理(GPSURL)
			if( url.indexOf("talk::gps_url:://") >= 0 || url.indexOf("talk::gps_js:://") >= 0 ) {
				webView.stopLoading();
				
				LocationManager	mLocationManager;
				mLocationManager = (LocationManager)SubMainActivity.this.getSystemService(LOCATION_SERVICE);
		        // With GPS off, the user is sent to location settings and the command is dropped;
		        // the page has to send it again.
		        boolean isGpsValid = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		        if( isGpsValid == false ) {
		        	startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		        	
		        	return true;
		        }

				// GPSクラス初期化
				GPSClass gps = new GPSClass(mLocationManager);
				gps.getLocation();
	
				// GPS取得状況チェック
				if( PushApp.gps_lat.equals("") && PushApp.gps_long.equals("") ) {
					boolean flg = false;
					// Polls up to 10 times at 500 ms, so the handler blocks for at most about 5
					// seconds; "" in both coordinates means no fix yet.
					for( int ii = 0; ii < 10; ii++ ) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}

						if( !PushApp.gps_lat.equals("") && !PushApp.gps_long.equals("") ) {
							flg = true;
							break;
						}
					}
					if( flg == false ) {
						Common.alert("位置情報が取得できません。", SubMainActivity.this);
					}
				}
				
				// GPS処理
				if( url.indexOf("talk::gps_url:://") >= 0 ) {
					if( !PushApp.gps_lat.equals("") && !PushApp.gps_long.equals("") ) {
						url = url.replace("talk::gps_url:://", "");
						url = url.replace("[LAT]", PushApp.gps_lat);
						url = url.replace("[LONG]", PushApp.gps_long);
						webView.loadUrl(url);
					}
				}
				if( url.indexOf("talk::gps_js:://") >= 0 ) {
					if( !PushApp.gps_lat.equals("") && !PushApp.gps_long.equals("") ) {
						String function_url;
						function_url = url;
						function_url = function_url.replace("talk::gps_js:://", "");
						function_url = function_url.replace("[LAT]", PushApp.gps_lat);
						function_url = function_url.replace("[LONG]", PushApp.gps_long);
						// The filled text appears twice, inside typeof(...) and as the statement
						// body; "talk::gps_js:://f" runs "if (typeof(f) == 'function') { f }".
						webView.loadUrl("javascript:if (typeof("+function_url+") == 'function') { " + function_url + " }");
					}
				}
				// Location updates are stopped whether or not a fix arrived.
				gps.stopGetLocation();
				
				return true;
			} // GPS処理 -------------------

			// 新しい画面で表示する
			if( url.indexOf("talk::open_new_webview::") >= 0 ) {
				webView.stopLoading();

				url = url.replaceAll("talk::open_new_webview::", "");
				Intent i = 	new Intent(getApplication(), SubMainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The rest of the link becomes the "url" extra of a new SubMainActivity, which
				// runs the same setup and command handling.
				i.putExtra("url", url);
				SubMainActivity.this.startActivity(i);

				return true;
			}

			// ブラウザで表示する
			if( -1 != url.indexOf("talk::open_new_browser::") ) {
				webView.stopLoading();

				String new_url =  url.replaceAll("talk::open_new_browser::", "");
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(new_url));
				// When no app can open the link, ActivityNotFoundException is swallowed and the
				// command simply does nothing.
				try {
					SubMainActivity.this.startActivity(i);
				}
				catch( ActivityNotFoundException e ) {
				}
				return true;
			}
			
			// デバイストークンID&TalkIdDB
			if( url.indexOf("talk::save_devicetoken:://") >= 0 ) {
				// The text after the prefix is stored as the talk ID, which both the endpoint task
				// and TokenWrite send.
				PushApp.talk_id = url.replaceAll("talk::save_devicetoken:://", "");
				
				// GCM処理
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						String msg = "";
						try {
							if ( PushApp.gcm == null) {
								PushApp.gcm = GoogleCloudMessaging.getInstance(SubMainActivity.this);
							}
							PushApp.token_id = PushApp.gcm.register(PushApp.project_number);
							TalkInfoData	tid;
							tid = new TalkInfoData();
							TalkIdWrite		tw	= new TalkIdWrite();
							TalkInfoData	td = tw.file_reader(SubMainActivity.this);
							tid.setIns_id(td.getIns_id());
							tid.setToken_id(PushApp.token_id);
							tid.setAws_id(td.getAws_id());
							tid.setWriteStatus(td.getWriteStatus());
							tw.file_writer(SubMainActivity.this, tid);
							// サーバーに登録
							AWSCreateEndpointTask	createendpoint;
							createendpoint = new AWSCreateEndpointTask(SubMainActivity.this);
							createendpoint.execute(PushApp.applicationarn, PushApp.token_id, PushApp.talk_id);					
						} catch (IOException ex) {
							msg = "Error :" + ex.getMessage();
						}
						return msg;
					}
	
					@Override
					protected void onPostExecute(String msg) {
						// DBに登録(新しいトークンを保存した後)
						TalkIdWrite		tw	= new TalkIdWrite();
						TalkInfoData	tid = tw.file_reader(SubMainActivity.this);
						TokenWrite token_write = new TokenWrite(SubMainActivity.this);
						token_write.execute("2", PushApp.talk_id, tid.getToken_id(), tid.getAws_id());
					}
				}.execute(null, null, null);

				return true;
			}
			
			// 特定のURLを含む場合には処理させない
			int pos = url.indexOf( "talk::" );
			// Any remaining talk:: link, known or not, is swallowed so the WebView never tries to
			// load it.
			if( pos >= 0  ) {
        		return(true);
			}

        	return super.shouldOverrideUrlLoading(view, url);
        }
			@Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
            	dialog.show();
	        }
	 
	        @Override
	        public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
	            if (dialog != null) {
	                dialog.dismiss();
	            }
	        }
	 
	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        	// Only timeouts, connect failures and host lookup failures get the retry page;
	        	// other errors just dismiss the dialog.
	        	if((errorCode == WebViewClient.ERROR_TIMEOUT) || 
	        	(errorCode == WebViewClient.ERROR_CONNECT) || 
	        	(errorCode == WebViewClient.ERROR_HOST_LOOKUP)) {
	        		// For the Tindex.html page, the separator is appended before the file name is
	        		// removed. For example, "a/Tindex.html?x=1" becomes
	        		// "a/?x=1&parseid=P&talkid=T", and null IDs are sent as empty values.
	        		if( failingUrl.indexOf("Tindex.html") >= 0 ) {
	        			if( failingUrl.indexOf('?') != -1 ) {
		        			failingUrl += "&";
	        			} else {
	        				failingUrl += "?";
	        			}
	        			if( PushApp.ins_id == null ) {
	        				PushApp.ins_id = "";
	        			}
	        			if( PushApp.talk_id == null ) {
	        				PushApp.talk_id = "";
	        			}
	        			failingUrl = failingUrl.replaceAll("Tindex.html", "");
		        		failingUrl += "parseid=" + PushApp.ins_id + "&talkid=" + PushApp.talk_id; 
	        		}

	        		// htmlEncode escapes the link for the href attribute, turning "&" into "&amp;"
	        		// so the query survives the markup.
	        		String data = 
	                "<html>"+
	                	"<head>" +
	                		"<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,minimum-scale=1.0,maximum-scale=1.0,user-scalable=no\">" +
	                	"</head>"+
	                	"<body>" +
		                "<h2>通信エラー</h2>"+
		                "<br><br>"+
			        	"<font size=\"+2\">"+
		                	"通信に失敗しました。"+
		                	"<br>"+
		                	"通信状態の良い場所で再度お試しください。"+
			        		"<br><br>"+
		                	"<a href=\"" + TextUtils.htmlEncode(failingUrl) + "\">再試行</a>"+
			        	"</font>"+
		                "</body>"+
		            "</html>";
	                // Tapping 再試行 on this page goes through shouldOverrideUrlLoading like any
	                // other link.
	                view.loadData(data, "text/html; charset=utf-8", "utf-8");
	        	} else {
	        		if (dialog != null) {
	        			dialog.dismiss();
	        		}
	        	}
	        }

		}
				
	@SuppressLint("NewApi")
	public class webChromeClient extends WebChromeClient
	  {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
      		super.onProgressChanged(view, newProgress);
	      }
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// トークサーバーのページにだけ許可し、許可は保持しない
			callback.invoke(origin, Common.isTalkPage(origin), false);
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
		{
			// A chooser still pending is answered with null first, so the earlier request is not
			// left without an answer when this one replaces it.
			if (uploadMessage != null)
			{
				uploadMessage.onReceiveValue(null);
				uploadMessage = null;
			}

			uploadMessage = filePathCallback;

			boolean started = true;
			Intent intent = fileChooserParams.createIntent();
			try {
				startActivityForResult(intent, FILECHOOSER_RESULTCODE);
			}
			catch (ActivityNotFoundException e) {
				uploadMessage = null;
				started = false;
			}
			
			// false tells the WebView no chooser opened; the callback was already cleared so
			// onActivityResult will not answer it.
			return started;
		}

		// 非公開のファイル選択コールバック
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType , String capture)
		{
	        // Legacy chooser hook: acceptType and capture are ignored, only images are offered,
	        // and the result returns through onActivityResult.
	        mUploadMessage = uploadMsg; 
	        Intent i = new Intent(Intent.ACTION_GET_CONTENT); 
	        i.addCategory(Intent.CATEGORY_OPENABLE); 
	        i.setType("image/*"); 
	        SubMainActivity.this.startActivityForResult(Intent.createChooser(i, "商品選択"), FILECHOOSER_RESULTCODE);
	    } 
		 
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType)
	    { 
	        mUploadMessage = uploadMsg; 
	        Intent i = new Intent(Intent.ACTION_GET_CONTENT); 
	        i.addCategory(Intent.CATEGORY_OPENABLE); 
	        i.setType("image/*"); 
	        SubMainActivity.this.startActivityForResult(Intent.createChooser(i, "商品選択"), FILECHOOSER_RESULTCODE);
	    }
	 
	    public void openFileChooser(ValueCallback<Uri> uploadMsg)
	    { 
	        openFileChooser(uploadMsg, "", "");
	    }  	  
	    
	  }

}
