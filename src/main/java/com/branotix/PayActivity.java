/*
 * Runs one in-app purchase through the Google Play billing service. onCreate reads the return URL,
 * product and price from the intent extras and makes a random payload, then startPayment asks for
 * a buy intent and opens the purchase screen. The result arrives in onActivityResult, which sends
 * the receipt to a check endpoint through SignatureWrite. An "OK" from that check chains to
 * ReflectPoint, and an "OK" from ReflectPoint calls setConsumePurchase to consume the item, report
 * revenue and reopen MainActivity at the return URL. A purchase that is already owned but not yet
 * consumed is completed through the same chain, and the rs_ fields carry the current purchase
 * between these asynchronous steps.
 */
package com.branotix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import it.partytrack.sdk.Track;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends Activity {
	// 取引結果定数
	public final static Integer BILLING_RESPONSE_RESULT_OK                  = Integer.valueOf(0);	// 正常終了
	public final static Integer BILLING_RESPONSE_RESULT_USER_CANCELED       = Integer.valueOf(1);	// ユーザーがキャンセル
	public final static Integer BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = Integer.valueOf(2);	// サービス利用不可
	public final static Integer BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = Integer.valueOf(3);	// 課金APIのバージョンがサポート外
	public final static Integer BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE    = Integer.valueOf(4);	// リクエストした商品は購入出来ない
	public final static Integer BILLING_RESPONSE_RESULT_DEVELOPER_ERROR     = Integer.valueOf(5);	// 署名が不正・課金設定がGooglePlayで不備
	public final static Integer BILLING_RESPONSE_RESULT_ERROR               = Integer.valueOf(6);	// 課金処理中に致命的なエラーが発生
	public final static Integer BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED  = Integer.valueOf(7);	// 未課金の購入履歴が存在(未消費の状態)
	public final static Integer BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED      = Integer.valueOf(8);	// 所有していない商品
	
	// 外部から受け取ったパラメータ
	private String tmp_url="";			// 決済終了時に復帰時に次に開くURL
	/**
	 * Replaced in onCreate by a random UUID and sent as appdevpl for a fresh purchase; the
	 * owned-item path sends the payload stored in the purchase JSON instead.
	 */
	private String developerPayload="";	// 自分で生成
	private String product_id="";		// 商品コード
	/**
	 * Kept as text; setConsumePurchase runs it through Float.parseFloat, so it must be numeric,
	 * e.g. "480" is reported as 480.0 JPY.
	 */
	private String price="";			// 税込金額
	
	// 決済結果データ
	public String rs_productId="";		// プロダクトＩＤ
	/**
	 * The rs_ fields are written by onActivityResult or the owned-item dialog and read later by
	 * the SignatureWrite and ReflectPoint callbacks, so they always hold whichever purchase was
	 * set last.
	 */
	public String rs_orderId="";		// 注文ＩＤ
	public String rs_developerPayload="";// 送信データ
	public String rs_purchaseState="";	// 注文の状態
	public String rs_purchaseToken="";	// 注文の識別子
	public String rs_signature_data="";	// 署名・データ
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The launching intent must carry extras with url, product_id and price; a missing url
		// leaves tmp_url null for onActivityResult to append to.
		super.onCreate(savedInstanceState);
		
		// 呼び出し元のURLを保存
		tmp_url = getIntent().getExtras().getString("url");
		
		// 商品コード
		product_id = getIntent().getExtras().getString("product_id");

		// 税込金額
		price = getIntent().getExtras().getString("price");

		// developerPayload(自分で生成する)
		developerPayload   = UUID.randomUUID().toString();
		
		// Logged before the billing call, so the start appears in the log even when startPayment
		// closes the activity at once.
		logWrite("決済開始");
		
		// 決済処理開始
		startPayment();
	}

	// 決済処理開始
	public void startPayment(){
		// Calls the billing service with API version 3 and type inapp; RESPONSE_CODE in the
		// returned Bundle picks the branch, and codes 1, 2 and 8 match none, leaving the activity
		// open with nothing shown.
		try {
			// APIを叩いて課金用のインテントをもらう
			Bundle buy_intent_bundle = PushApp.ms.getBuyIntent(3,getPackageName(),product_id,"inapp",developerPayload);
			// 帰ってきたコードを渡す
			int responseCode = buy_intent_bundle.getInt("RESPONSE_CODE");
			
			// Request code 1001 is the value onActivityResult checks before it accepts the result.
			if(responseCode == BILLING_RESPONSE_RESULT_OK.intValue()){
				// 上記コードで返ってきたインテントを取得
				PendingIntent pending_intent = buy_intent_bundle.getParcelable("BUY_INTENT");
				// 決済画面を開く
				startIntentSenderForResult(
						//pendingintentを利用してintentを作成
	                    pending_intent.getIntentSender(),
						// 1より大きい任意の整数
		    	        1001, 
		    	        new Intent(),
		    	        0,
		    	        0,
		    	        0
						);
				// 強制ループフラグOFF
				PushApp.sc_flg = false;
			}
			// 課金api version is unavailable
			if(responseCode == BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.intValue()){
				// Each of these error codes is logged and closes the activity without a dialog.
				logWrite("エラー:課金APIのバージョンがサポート外");
				finish();
			}
			// リクエストした商品は購入出来ない
			if(responseCode == BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE.intValue()){
				logWrite("エラー:リクエストした商品は購入出来ない");
				finish();
			}
			// 署名が不正・課金設定がGooglePlayで不備
			if(responseCode == BILLING_RESPONSE_RESULT_DEVELOPER_ERROR.intValue()){
				logWrite("エラー:署名が不正、課金設定がGooglePlayで不備");
				finish();
			}
			// 課金処理中に致命的なエラーが発生
			if(responseCode == BILLING_RESPONSE_RESULT_ERROR.intValue()){
				logWrite("エラー:処理中に致命的なエラーが発生");
				finish();
			}
			// 未課金の購入履歴が存在する場合
			if(responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED.intValue()){
				// The item is still unconsumed on Google Play, so the owned list is fetched and
				// any entry for the same product is completed instead of starting a new purchase.
				logWrite("エラー:未消費の消費が存在する。");
				// 未消費のGooglePlay側の情報を取得する
				Bundle ownedItems = PushApp.ms.getPurchases(3,getPackageName(), "inapp", null);
				// 0 is the OK code, the same as BILLING_RESPONSE_RESULT_OK.
				int owned_res = ownedItems.getInt("RESPONSE_CODE");
				// owned_res == 0 であること
				if(owned_res == 0){
					// INAPP_PURCHASE_DATA
					ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					// INAPP_DATA_SIGNATURE
					ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					try {
						// The data list is read without a null check once the code is 0; the
						// signature list is matched by index, with an empty string when it is
						// shorter.
						for (int idx = 0; idx < purchaseDataList.size(); idx++) {
							final String purchaseData = purchaseDataList.get(idx);
							final String ownedSignature = (signatureList != null && idx < signatureList.size()) ? signatureList.get(idx) : "";
							JSONObject obj = new JSONObject(purchaseData);
							// optString gives an empty string when developerPayload is absent,
							// while the getString calls below throw JSONException on a missing
							// key, which closes the activity.
							final String ownedPayload = obj.optString("developerPayload");
							// These fields are overwritten for every entry. Each OK button puts back
							// the values of its own entry before the receipt check.
							rs_productId = obj.getString("productId");			// 商品番号
							rs_orderId   = obj.getString("orderId");
							// テスト用の注文IDを本番用に変える
							if(rs_productId!=null && rs_productId.equals("android.test.purchased")){
								// Appending the current time in millis gives each test purchase a
								// different order ID.
								rs_orderId = rs_orderId + String.valueOf(System.currentTimeMillis());
							}
							rs_purchaseToken = obj.getString("purchaseToken");
							
							// 入手したproduct_idが指定した商品コードと一致してたら
							if(product_id.equals(rs_productId)){
								// Copied now so each listener uses its own entry's values after
								// the loop has moved on and overwritten the fields.
								final String ownedOrderId = rs_orderId, ownedToken = rs_purchaseToken;
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PayActivity.this);
								// ダイアログの設定
								alertDialogBuilder.setCancelable(false);
								alertDialogBuilder.setTitle("お知らせ");
								alertDialogBuilder.setMessage("選択した商品はまだ決済が完了していないので完了させます。");
								alertDialogBuilder.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												logWrite("未消費の決済を完了する処理start");
												// レシートチェック後にポイント反映処理をする
												rs_signature_data = ownedSignature;
												rs_productId = product_id;
												rs_orderId = ownedOrderId;
												rs_purchaseToken = ownedToken;
												SignatureWrite signature_write = new SignatureWrite();
												// The payload stored inside purchaseData is sent,
												// not this launch's UUID, so appdevpl agrees with
												// the receipt.
												signature_write.execute(new String[] {
														ownedPayload,
														purchaseData,
														ownedSignature,
														rs_productId,
														PushApp.talk_id
														});
											}
										});
								// ダイアログの作成と表示
								AlertDialog alertDialog = alertDialogBuilder.create();
								alertDialog.show();
							}
						}
					} catch (JSONException e) {
						// A parse failure in any entry ends the loop and closes the activity, even
						// when a dialog is already showing.
						logWrite("決済結果取得エラー：JSONException");
						// エラーとみなしアクティビティ閉じる
						finish();
					}
				}
			}
			
		}catch(RemoteException e1) {
			logWrite("エラー:RemoteException");
			finish();
		} catch (IntentSender.SendIntentException e) {
			logWrite("エラー:SendIntentException");
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data is read without a null check, so the purchase screen must return an intent.
		super.onActivityResult(requestCode, resultCode, data);
		
		logWrite("Googleからのrequest"+"Code:"+Integer.toString(requestCode));

		if(requestCode == 1001){
			// A missing RESPONSE_CODE defaults to 0 and is therefore taken as success.
			int rscode = data.getIntExtra("RESPONSE_CODE", 0);
			
			logWrite("Googleからのresponse"+"Code:"+Integer.toString(rscode));
			
			// Adds the code as a query parameter: a.html becomes a.html?result=0, and a.html?x=1
			// becomes a.html?x=1&result=0.
			if(tmp_url.indexOf('?') != -1){
				tmp_url += "&";
			}else{
				tmp_url += "?";
			}

			tmp_url += "result="+rscode;
			
			// 取引成功
			if(rscode==BILLING_RESPONSE_RESULT_OK){
				// 受け取ったデータ
				String purchase_data = data.getStringExtra("INAPP_PURCHASE_DATA");
				// 署名データ
				rs_signature_data = data.getStringExtra("INAPP_DATA_SIGNATURE");

				try {
					JSONObject object = new JSONObject(purchase_data);
					rs_productId = object.getString("productId");			// 商品番号
					rs_orderId   = object.getString("orderId");
					// テスト用の注文IDを本番用に変える
					if(rs_productId!=null && rs_productId.equals("android.test.purchased")){
						rs_orderId = rs_orderId + String.valueOf(System.currentTimeMillis());
					}
					// getString throws JSONException when any of these keys is missing, which
					// closes the activity.
					rs_developerPayload = object.getString("developerPayload");	// 送信データ
					rs_purchaseState    = object.getString("purchaseState");	// 注文の状態
					rs_purchaseToken    = object.getString("purchaseToken");	// 注文の識別子

					logWrite("googleから受け取った結果： "+purchase_data);
					
					// レシートチェック
					logWrite("レシートチェック　 開始");
					// The receipt check runs off the UI thread, and its answer decides whether
					// points are reflected, the purchase is cancelled, or the purchase is left
					// unconsumed for a later retry.
					SignatureWrite signature_write = new SignatureWrite();
					signature_write.execute(new String[] { 
							developerPayload,
							purchase_data,
							rs_signature_data,
							rs_productId,
							PushApp.talk_id
							});

				} catch (JSONException e) {
					logWrite("決済結果取得エラー：JSONException");
					// エラーとみなしアクティビティ閉じる
					finish();
				}
			}
			// ユーザーが商品をキャンセルした場合
			else if(rscode==BILLING_RESPONSE_RESULT_USER_CANCELED){
				logWrite("ユーザーが商品をキャンセルしました。");
				// キャンセルポイントを設定する
				CanclePoint cp = new CanclePoint(PayActivity.this);
				cp.execute(new String[]{
								product_id,
								"cancel",
								"2"		// cancel
							});
				// The dialog's OK closes the activity without waiting for CanclePoint to finish.
				alert("選択した商品をキャンセルしました。");
			}
			else{
				// 未消費の消費が存在することを知らせる
				if(rscode==BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED){
					logWrite("Google Playの不具合で「設定」→「アプリケーションの管理」→「全てのアプリケーション」→「Google Play」→「データ削除」をするか端末を再起動する");
					// エラーとみなしアクティビティ閉じる
					finish();
				}
				// Every code other than OK and user-cancel reaches this point and closes the
				// activity.
				logWrite("結果ステータスエラー");
				// エラーとみなしアクティビティ閉じる
				finish();
			}
		}else{
			// Any request code other than 1001 is treated as an error.
			logWrite("requestエラー");
			// エラーとみなしアクティビティ閉じる
			finish();
		}
	}
	
	/**
	 * The only button calls finish, and the dialog is not cancelable, so dismissing the message
	 * always ends the activity.
	 */
	void alert(String message){
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setCancelable(false);
		bld.setNegativeButton("OK", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				finish();
			}
		});
		bld.create().show();
	}

	public void setConsumePurchase(String pid,String oid,String pri,String ps,String ptoken){
		try {
			logWrite("消費済み送信商品コード："+pid);
			// Consumes by purchase token; only a return of 0 sets PushApp.sc_flg, sends the
			// tracking events and opens MainActivity, and both the 0 and non-0 outcomes then
			// finish.
			int ret = PushApp.ms.consumePurchase(3,getPackageName(),ptoken);
			logWrite("消費済み結果："+ret);
			if(ret==0){
				// 強制ループフラグON
				PushApp.sc_flg = true;
				
				// PartyTrack設定キーがあれは計測を送信する
				if(PushApp.partytrack_key!=null && !PushApp.partytrack_key.equals("")){
					logWrite("PartyTrack Start："+pid+"="+pri+"|client_id");
					Track.setOptionalParam("client_id", PushApp.talk_id);
	    			Track.payment(pid, Float.parseFloat(pri), "JPY", 1);
					logWrite("PartyTrack End："+pid+"="+pri);
				}
				
				// Adjust設定キーがあれば送信する
				if(PushApp.adjust_ins_apptoken!=null && !PushApp.adjust_ins_apptoken.equals("") &&
				   PushApp.adjust_pay_apptoken!=null && !PushApp.adjust_pay_apptoken.equals("")){
					logWrite("Adjust Start："+pri);
					AdjustEvent event = new AdjustEvent(PushApp.adjust_pay_apptoken);
					event.setRevenue(Float.parseFloat(pri), "JPY");
					Adjust.trackEvent(event);
					logWrite("Adjust End："+pri);
				}
				
				// 課金成功時のURLを作成
				tmp_url += "&productid="+pid;
				logWrite("決済完了URL："+tmp_url);

				// 課金成功時のURLをMainActivityで開く
				Intent i = new Intent(getApplication(), MainActivity.class);
				i.putExtra("url", tmp_url);
				// NEW_TASK is set because the start comes from the Application context rather than
				// from this activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
			// アクティビティ閉じる
			finish();
		} catch (RemoteException e) {
			logWrite("決済完了処理エラー：RemoteException");
			// エラーとみなしアクティビティ閉じる
			finish();
		}
	}
	
    // ログをwebapiに書き出す
    public void logWrite(String msg){
    	// Each call starts a new LogWrite task with "1", the talk id, the message and an empty
    	// string, and returns without waiting for it.
    	LogWrite log_write = new LogWrite();
		log_write.execute(new String[] { "1", PushApp.talk_id, msg, "" });
    }

    /**
     * Posts the product and order ID with the talk id to PushApp.purchase_exec_url and returns
     * "result|url" built from the response, or null on an I/O failure.
     */
    public class ReflectPoint extends AsyncTask<String, String, String> {
        private Activity m_Activity;       
		HttpURLConnection pay_con = null;

		// コンストラクタ
		public ReflectPoint(Activity activity) {
			m_Activity  = activity;
		}

		// 実行前処理
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		// 処理中(ここは非同期処理になるので注意すべし)
		@Override
		protected String doInBackground(String... params) {

			URL pay_url;
			InputStream in = null;
			String ret = "";// 戻り値
			String line = "";// 読み込み用変数
			int k = 0;

			String[] ret_str = new String[2];
			
			try {
				pay_url = new URL(PushApp.purchase_exec_url);

				// 送信先セット
				pay_con = (HttpURLConnection) pay_url.openConnection();
				// メソッドセット
				pay_con.setRequestMethod("POST");
				// 受信設定
				pay_con.setDoInput(true);
				// 送信設定
				pay_con.setDoOutput(true);

				// 接続
				pay_con.connect();

				OutputStream out = pay_con.getOutputStream();
				// The form body takes product_id and orderId from params[0] and params[1], plus
				// the shared talk id.
				String param = "product_id=" + params[0] 
									+ "&orderId=" + params[1]
									+ "&talkid=" + PushApp.talk_id;
				byte[] paramByte = param.getBytes("UTF-8");
				out.write(paramByte);
				out.flush();
				out.close();

				// 送信URLCONNECTIONから返信読み込み用
				pay_con.getResponseCode();
				in = pay_con.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(in));

				// 1行目を結果、次の空でない行をURLとして読み込む
				while ((line = br.readLine()) != null) {
					// The first line, even if empty, becomes the result; the next non-empty line
					// becomes the URL and ends the read. For lines OK, blank, /next the return is
					// OK|/next, and for a single line NG it is NG|.
					if (k == 0 && (ret_str[0] == null || ret_str[0].equals(""))) {
						ret_str[0] = line;
					} else if (line != null && !line.equals("") &&
							   (ret_str[1] == null || ret_str[1].equals(""))) {
						ret_str[1] = line;
						break;
					}
					k++;
				}
			} catch (IOException e) {
				// 通信エラーはnullを返す
				return null;
			} finally {
				// The stream and the connection are released on both the success path and the
				// error path.
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					// 通信環境エラー？
				}
				if (pay_con != null) {
					pay_con.disconnect();
				}
			}
			// With no URL line the second part is empty.
			ret = ret_str[0] + "|" + (ret_str[1] == null ? "" : ret_str[1]);
			// An empty body gives "null|", because concatenation turns the null result into text.
			return ret;
		}

        @Override
		protected void onPostExecute(String result) {
			// 終了処理
			super.onPostExecute(result);
			// 通信エラー: 未消費のまま残し、次の起動時に反映する
			if(result == null){
				logWrite("ポイント反映の通信エラー");
				alert("通信エラー\n\n通信に失敗しました。\n通信状態の良い場所で再度お試しください。");
				return;
			}
			
	        // The pipe is quoted because "|" on its own is an empty regex alternation that would
	        // split between every character. A limit of -1 keeps an empty URL part.
	        String tmp[] = result.split(Pattern.quote("|"), -1);
			// The result always contains a pipe, so split with -1 gives at least two parts and
			// tmp[1] exists; "OK|" gives OK and an empty URL.
			logWrite("未消費の決済のポイント反映結果："+tmp[0]+" URL="+tmp[1]);
			// Only an exact "OK" consumes the purchase. Any other answer leaves it unconsumed, with
			// no dialog.
			if(tmp[0].equals("OK")){
				// A non-empty server URL replaces tmp_url entirely, dropping the result parameter
				// added in onActivityResult.
				if(tmp[1]!=null && !tmp[1].equals("")){
					tmp_url = tmp[1];
				}
				// 決済完了処理
				setConsumePurchase(rs_productId,rs_orderId,price,"0",rs_purchaseToken);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

    }
    
    /**
     * Posts payload, receipt, signature, product and talk id to PushApp.signature_check_url and
     * returns the first non-empty response line, or null on an I/O failure; onPostExecute then
     * picks ReflectPoint, a retry message or cancellation.
     */
    public class SignatureWrite extends AsyncTask<String, String, String> {
		HttpURLConnection con = null;
		URL url = null;
		OutputStream out = null;

		// コンストラクタ
		public SignatureWrite() {
		}

		// 前処理
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		// 処理中
		@Override
		protected String doInBackground(String... params) {
			InputStream in = null;
			String ret_str = "";	// 戻り値
			String line    = "";	// 読み込み用変数
			int k = 0;

			try {
				url = new URL(PushApp.signature_check_url);

				// 送信先セット
				con = (HttpURLConnection) url.openConnection();

				// メソッドセット
				con.setRequestMethod("POST");

				// 受信設定
				con.setDoInput(true);

				// 送信設定
				con.setDoOutput(true);

				// 接続
				con.connect();

				out = con.getOutputStream();

				// 値はフォーム形式にエンコードして送る(署名の+や/などが変わらないように)
				for (int i = 0; i < params.length; i++) {
					// Encoding rewrites the caller's array in place; String.valueOf turns a null
					// element into the text null, so a null talk id is sent as "null".
					params[i] = URLEncoder.encode(String.valueOf(params[i]), "UTF-8");
				}
				// The order of the parameters must match the execute calls: payload, receipt,
				// signature, product, talk id.
				String postData = "appdevpl="+params[0]
						 +"&receipt="+params[1]
						 +"&signature="+params[2]
						 +"&product_id="+params[3]
						 +"&talkid="+params[4];
	
				byte[] paramByte = postData.getBytes("UTF-8");

				out.write(paramByte);

				out.flush();

				out.close();

				// 送信URLCONNECTIONから返信読み込み用
				con.getResponseCode();

				in = con.getInputStream();

				BufferedReader br = new BufferedReader(new InputStreamReader(in));

				// 最初の空でない行をret_strに返す
				while ((line = br.readLine()) != null) {
					// A body that is empty or has only blank lines returns an empty string, which
					// is neither OK nor null and so reaches the cancel branch.
					if (k == 0 && (ret_str == null || ret_str.equals(""))) {
						ret_str = line;
					} else if (line != null && !line.equals("")
							&& (ret_str == null || ret_str.equals(""))) {
						ret_str = line;
						break;
					}
					k++;
				}

				in.close();
				con.disconnect();
			} catch (IOException e) {
				// Any I/O failure gives null, including an error status, for which getInputStream
				// throws.
				if (con != null) {
					con.disconnect();
				}
				// 通信エラーはnullを返す(不正レシートとして取り消さない)
				ret_str = null;
			}

			return ret_str;
		}

		// 処理後
		@Override
		protected void onPostExecute(String result) {
			// 終了処理
			super.onPostExecute(result);

			// 受け取った結果をログに書き出す
			logWrite("レシートチェック　結果："+result);
			// Only an exact, case-sensitive "OK" moves on to reflecting points.
			if(result!=null && result.equals("OK")){
				// 商品コードと注文IDをWEBAPIに投げてポイント反映処理をする
				ReflectPoint rp = new ReflectPoint(PayActivity.this);
				// rs_productId and rs_orderId become params[0] and params[1] of the point request.
				rp.execute(new String[] { rs_productId, rs_orderId });
			} else if(result == null){
				// 通信エラー: 未消費のまま残し、次の起動時に反映する
				logWrite("レシートチェックの通信エラー");
				alert("通信エラー\n\n通信に失敗しました。\n通信状態の良い場所で再度お試しください。");
			} else{
				// 商品コードと注文IDをWEBAPIに投げて決済キャンセル処理をする
				CanclePoint cp = new CanclePoint(PayActivity.this);
				// Uses product_id from the intent rather than rs_productId; on the owned-item path
				// the dialog has already made them equal.
				cp.execute(new String[]{
								product_id,
								rs_orderId,
								"12"	// Invalid_receipt
							});
				logWrite("不正レシートなので決済をキャンセルしました。");
				alert("選択した商品をキャンセルしました。");
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	@Override
    public void onDestroy() {
        // Stops the service held in PushApp.intent whenever this activity is destroyed, including
        // after any finish above.
        super.onDestroy();
        // 常駐サービス終了
        stopService(PushApp.intent);
    }
}
