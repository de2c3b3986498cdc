/*
 * Stores the app's identifiers as small JSON files in the PushApp.save_dir folder on external
 * storage. new_talk.json holds ins_id, aws_id, token_id and write_status, and talkid.json holds
 * only talk_id. Each value is written as Base64 of the string's bytes inside a one-record "talk"
 * array and decoded the same way on read. I/O and JSON exceptions are swallowed, so a failed write
 * leaves nothing behind and readers return whatever they had gathered. talkid_reader also migrates
 * an older combined talk.json into the two current files when no talkid.json exists yet.
 */
package com.branotix;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkIdWrite {
	/**
	 * Path scratch state; each method sets these before using them, so nothing carries over
	 * between calls.
	 */
	private File 	file;
	private String 	file_name = "";

	public void file_writer( Context context, TalkInfoData tid ) {

		try {
			// SDカードのフォルダを取得
			file = Environment.getExternalStorageDirectory();
			// If storage is missing or not writable, file stays the storage root and the JSON goes
			// directly there; mkdir creates only the last folder level and does nothing when it
			// already exists.
			if (file.exists() && file.canWrite()) {
				file = new File(file.getAbsolutePath()+"/"+PushApp.save_dir+"/");
				file.mkdir();
			}
			
			file_name = file.getAbsolutePath()+"/new_talk.json";
			
			JSONObject jsonObject = new JSONObject();
			JSONObject jsonOneData;
			JSONArray  jsonArray = new JSONArray();

			jsonOneData = new JSONObject();
			// Base64.DEFAULT wraps lines and adds a trailing newline, which the DEFAULT decode in
			// the readers accepts.
			jsonOneData.put("ins_id", Base64.encodeToString(tid.getIns_id().getBytes(), Base64.DEFAULT ));
			jsonOneData.put("aws_id", Base64.encodeToString(tid.getAws_id().getBytes(), Base64.DEFAULT));
			jsonOneData.put("token_id", Base64.encodeToString(tid.getToken_id().getBytes(), Base64.DEFAULT));
			jsonOneData.put("write_status", Base64.encodeToString(tid.getWriteStatus().getBytes(), Base64.DEFAULT));

			jsonArray.put(jsonOneData);
			jsonObject.put("talk", jsonArray);

			// ファイル書き込み
			FileWriter filewriter = new FileWriter(new File(file_name));
			BufferedWriter bw = new BufferedWriter(filewriter);
			PrintWriter pw = new PrintWriter(bw);
			pw.write(jsonObject.toString());
			pw.close();
		}
		catch( IOException e ) {
		}
		catch( JSONException e ) {
		}
	}

	/**
	 * Same layout as file_writer but targeting talkid.json, so saving a talk ID leaves the token
	 * data untouched.
	 */
	public void talkid_writer( Context context, TalkInfoData tid ) {

		try {
			// SDカードのフォルダを取得
			file = Environment.getExternalStorageDirectory();
			if (file.exists() && file.canWrite()) {
				file = new File(file.getAbsolutePath()+"/"+PushApp.save_dir+"/");
				file.mkdir();
			}
			
			file_name = file.getAbsolutePath()+"/talkid.json";
			
			JSONObject jsonObject = new JSONObject();
			JSONObject jsonOneData;
			JSONArray  jsonArray = new JSONArray();

			jsonOneData = new JSONObject();
			jsonOneData.put("talk_id", Base64.encodeToString(tid.getTalk_id().getBytes(), Base64.DEFAULT));

			jsonArray.put(jsonOneData);
			jsonObject.put("talk", jsonArray);

			// ファイル書き込み
			FileWriter filewriter = new FileWriter(new File(file_name));
			BufferedWriter bw = new BufferedWriter(filewriter);
			PrintWriter pw = new PrintWriter(bw);
			pw.write(jsonObject.toString());
			pw.close();
		}
		catch( IOException e ) {
		}
		catch( JSONException e ) {
		}
	}

	public TalkInfoData file_reader( Context context ) {
		TalkInfoData tid = new TalkInfoData();

		try {
			// SDカードのフォルダを取得
			file = Environment.getExternalStorageDirectory();
			if (file.exists() && file.canWrite()) {
				file = new File(file.getAbsolutePath()+"/"+PushApp.save_dir+"/");
				file.mkdir();
			}
			
			file_name = file.getAbsolutePath()+"/new_talk.json";
			
			InputStream input = new FileInputStream(file_name);
			// available() is taken as the whole file size, and the file is read in one call.
			int size = input.available();
			byte[] buffer = new byte[size];
			input.read(buffer);
			input.close();
			String json = new String(buffer);
			JSONObject jsonData = new JSONObject(json);
			JSONArray  jsonArray = jsonData.getJSONArray("talk");
			// With several records the last one wins; a missing file leaves the fresh TalkInfoData
			// as created.
			for( int ii = 0; ii < jsonArray.length(); ii++ ) {
				JSONObject jsonOneRecord = jsonArray.getJSONObject(ii);
				tid.setIns_id(new String(Base64.decode(jsonOneRecord.getString("ins_id"), Base64.DEFAULT)));
				tid.setAws_id(new String(Base64.decode(jsonOneRecord.getString("aws_id"), Base64.DEFAULT)));
				tid.setToken_id(new String(Base64.decode(jsonOneRecord.getString("token_id"), Base64.DEFAULT)));
				tid.setWriteStatus(new String(Base64.decode(jsonOneRecord.getString("write_status"), Base64.DEFAULT)));
			}
		}
		catch( FileNotFoundException e ) {
		}
		catch( IOException e ) {
		}
		catch( JSONException e ) {
		}
		
		return tid;
	}

	public String talkid_reader( Context context ) {
		TalkInfoData tid = new TalkInfoData();
		String str_tid = "";

		try {
			// まずtalkid.jsonの有無を確認する
			String fn = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"
						+PushApp.save_dir+"/talkid.json";
			File f = new File(fn);
			// When talkid.json is absent, the legacy talk.json is read, its five fields are split
			// into talkid.json and new_talk.json, and its talk ID is returned. If talk.json is
			// also missing, the FileNotFoundException leaves the result as "".
			if( !f.exists() ) {
				// 存在しない場合は以前のバージョン
				// talk.jsonを読み込みtalkIDと他データをそれぞれ保存
				file_name = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"
						+PushApp.save_dir+"/talk.json";
				
				InputStream input = new FileInputStream(file_name);
				int size = input.available();
				byte[] buffer = new byte[size];
				input.read(buffer);
				input.close();
				String json = new String(buffer);
				JSONObject jsonData = new JSONObject(json);
				JSONArray  jsonArray = jsonData.getJSONArray("talk");
				for( int ii = 0; ii < jsonArray.length(); ii++ ) {
					JSONObject jsonOneRecord = jsonArray.getJSONObject(ii);
					tid.setTalk_id(new String(Base64.decode(jsonOneRecord.getString("talk_id"), Base64.DEFAULT)));
					tid.setIns_id(new String(Base64.decode(jsonOneRecord.getString("ins_id"), Base64.DEFAULT)));
					tid.setAws_id(new String(Base64.decode(jsonOneRecord.getString("aws_id"), Base64.DEFAULT)));
					tid.setToken_id(new String(Base64.decode(jsonOneRecord.getString("token_id"), Base64.DEFAULT)));
					tid.setWriteStatus(new String(Base64.decode(jsonOneRecord.getString("write_status"), Base64.DEFAULT)));
				}
				str_tid = tid.getTalk_id();
				talkid_writer(context, tid);
				file_writer(context, tid);
				return str_tid;
			}

			// SDカードのフォルダを取得
			file = Environment.getExternalStorageDirectory();
			if (file.exists() && file.canWrite()) {
				file = new File(file.getAbsolutePath()+"/"+PushApp.save_dir+"/");
				file.mkdir();
			}
			
			file_name = file.getAbsolutePath()+"/talkid.json";
			
			InputStream input = new FileInputStream(file_name);
			int size = input.available();
			byte[] buffer = new byte[size];
			input.read(buffer);
			input.close();
			String json = new String(buffer);
			JSONObject jsonData = new JSONObject(json);
			JSONArray  jsonArray = jsonData.getJSONArray("talk");
			for( int ii = 0; ii < jsonArray.length(); ii++ ) {
				JSONObject jsonOneRecord = jsonArray.getJSONObject(ii);
				tid.setTalk_id(new String(Base64.decode(jsonOneRecord.getString("talk_id"), Base64.DEFAULT)));
			}
			
			str_tid = tid.getTalk_id();
		}
		catch( FileNotFoundException e ) {
		}
		catch( IOException e ) {
		}
		catch( JSONException e ) {
		}
		
		return str_tid;
	}
	
	/**
	 * Deletes both current files but leaves any legacy talk.json, so a later talkid_reader would
	 * migrate from it again.
	 */
	public void file_clean( Context context ) {
		file_name = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"
		+PushApp.save_dir+"/new_talk.json";
		file = new File(file_name);
        if(file.exists()) {
        	file.delete();
        }

		file_name = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"
		+PushApp.save_dir+"/talkid.json";
		file = new File(file_name);
        if(file.exists()) {
        	file.delete();
        }
        
	}

}
