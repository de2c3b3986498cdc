/*
 * Posts a cancel request for one product to the purchase URL in the background. The reply lines
 * are stored in shared PushApp fields. The body carries the product id from the first argument,
 * the talk id, and orderId fixed to "cancel". IO errors are swallowed, and the task always returns
 * null, so callers read the results from PushApp.pay_res and PushApp.pay_url.
 */
package com.branotix;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CanclePoint extends AsyncTask<String, String, String> {
	HttpURLConnection pay_con = null;
	InputStream in = null;
	String ret = "";
	private Activity m_Activity;
	
	public CanclePoint(Activity activity){
		m_Activity = activity;
	}
	
	/*
	 *  (非 Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
	}
	/*
	 *  (非 Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected String doInBackground(String... params) {
		
		try {
			URL pay_url = new URL(PushApp.purchase_exec_url);

			pay_con = (HttpURLConnection)pay_url.openConnection();
			pay_con.setRequestMethod("POST");
			pay_con.setDoInput(true);
			pay_con.setDoOutput(true);
			pay_con.connect();

			OutputStream out = pay_con.getOutputStream();
			// The product id and talk id are inserted into the form body as they are, with no
			// encoding step.
			String requestbody = "product_id=" + params[0] + "&talkid=" + PushApp.talk_id + "&orderId=cancel";
			out.write(requestbody.getBytes("UTF-8"));
			out.flush();
			out.close();
			// Reading the response code waits for the server's reply before the body is read.
			pay_con.getResponseCode();
			
			String line = null;
			in = pay_con.getInputStream();
			
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			int cnt = 0;
			// Example: with both fields empty, the lines "A", "", "B", "C" set pay_res to "A",
			// skip the empty line, set pay_url to "B", and ignore "C". If pay_res was already set,
			// the first non-empty line goes to pay_url instead.
			while((line = br.readLine()) != null){
				if (cnt == 0 && (PushApp.pay_res == null || PushApp.pay_res.equals(""))){
					PushApp.pay_res = line;
				} else if (line != null && !line.equals("") && (PushApp.pay_url == null || PushApp.pay_url.equals(""))){
					PushApp.pay_url = line;
				}
				cnt++;
			}
			
			in.close();
			
			
		} catch (IOException e) {
		} finally {
			// The finally block closes the stream and disconnects on both the success and the
			// error path.
			if (in != null){
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			
			if (pay_con != null){
				pay_con.disconnect();
			}
		}
		return null;
	}
	/*
	 *  (非 Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}
	/*
	 *  (非 Javadoc)
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

}
