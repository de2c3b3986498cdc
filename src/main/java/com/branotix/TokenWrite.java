/*
 * Posts four caller-supplied values as form fields to PushApp.tokenwrite_url off the main thread,
 * then records the reply. doInBackground returns the first line of the response body, or an empty
 * string on an IOException or an empty reply. onPostExecute then reads the stored record through
 * TalkIdWrite, sets that string as its write status and writes the record back, leaving the other
 * fields as read.
 */
package com.branotix;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TokenWrite extends AsyncTask<String,String,String> {

    HttpURLConnection		con		= null;
    URL 					url		= null;
    OutputStream 			out 	= null;
    InputStream				in		= null;
    private Context context = null;

    public TokenWrite(Context context){
        this.context = context;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params){

        String ret_str = "";

        try {
            url = new URL(PushApp.tokenwrite_url);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setDoInput(true);
            con.setDoOutput(true);
            con.connect();

            out = con.getOutputStream();

            // params needs at least four values in this order: type, talk id, device token and
            // endpoint; fewer would throw an index exception that the IOException handler does not
            // catch.
            String postData = "type=" + params[0] + "&talkid=" + params[1] + "&dtoken=" + params[2] + "&awsep=" + params[3];
            out.write(postData.getBytes("UTF-8"));
            out.flush();
            out.close();

            // getInputStream throws an IOException for error statuses, so such replies fall into
            // the catch and return an empty string.
            con.getResponseCode();
            in = con.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String st = "";
            int i = 0;
            // Only the first line of the response is kept
            while((st = br.readLine()) != null){
                if(i == 0){
                    if(ret_str == null || ret_str.equals("") ){
                        ret_str = st;
                        break;
                    }
                }
                i++;
            }
            in.close();
            con.disconnect();
        } catch(IOException e) {
            if( con != null )	con.disconnect();
        }
        return ret_str;
    }//doInBackground

    @Override
    protected void onPostExecute(String result){
        super.onPostExecute(result);
        TalkIdWrite talkWrite = new TalkIdWrite();
        TalkInfoData data = talkWrite.file_reader(context);

        data.setIns_id(data.getIns_id());
        data.setToken_id(data.getToken_id());
        data.setAws_id(data.getAws_id());
        // An empty status marks a failed request or an empty reply.
        if( result == null ) result = "";
        data.setWriteStatus(result);
        talkWrite.file_writer(context,data);
    }

    @Override
    protected void onCancelled(){
        super.onCancelled();
    }

}
