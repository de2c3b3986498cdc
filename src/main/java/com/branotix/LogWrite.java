/*
 * Posts one log record as a URL-encoded form to PushApp.log_url on a background thread. The four
 * execute arguments become the type, talkid, msg and extra fields, in that order. Any IOException
 * is dropped, and the task always returns an empty string.
 */
package com.branotix;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts one log line (type, talkid, message, extra) to the server off the UI thread. Failures are
 * swallowed.
 */
public class LogWrite extends AsyncTask<String,String,String> {

    @Override
    protected String doInBackground(String... params){
        HttpURLConnection con = null;
        try {
            URL url = new URL(PushApp.log_url);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);

            // A null talk id is sent as an empty talkid field. The other three arguments must not
            // be null, because URLEncoder.encode throws on null.
            String postData = "type=" + URLEncoder.encode(params[0], "UTF-8")
                    + "&talkid=" + URLEncoder.encode(params[1] == null ? "" : params[1], "UTF-8")
                    + "&msg=" + URLEncoder.encode(params[2], "UTF-8")
                    + "&extra=" + URLEncoder.encode(params[3], "UTF-8");
            OutputStream out = con.getOutputStream();
            out.write(postData.getBytes("UTF-8"));
            out.close();

            // Reading the response code waits for the server's answer before disconnecting. The
            // status itself is ignored.
            con.getResponseCode();
        } catch(IOException e) {
        } finally {
            if( con != null )	con.disconnect();
        }
        return "";
    }
}
