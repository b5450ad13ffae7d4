/*
 * Reports app usage to a REST server as a new node holding device build properties, the license
 * and the app version. logAppUsage runs a fixed sequence on one RESTServerClient: log in for
 * session values, fetch a CSRF token with that session, then post the node and read back its nid.
 * The session and the token must both be set on the client before the node post.
 * buildCCKFieldValue wraps each field value in the same nested und shape.
 */
package com.ixlatec.util.drupal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.ixlatec.util.json.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import test.demo.R;

public class DrupalUtil {

	/**
	 * Returns the new nid, or an empty string when login yields no session values or the token
	 * body is empty; a missing nid or any other failure is thrown as DrupalException wrapping the
	 * cause.
	 */
	public static String logAppUsage(Context ctx, String license) throws DrupalException {
		
		String nid = null;
		
		String session_id = null;
		String session_name = null;
		
		String csrf_token = null;
		
		RESTServerClient restClient;
		
		try {
			
			restClient = new RESTServerClient(ctx.getString(R.string.SERVER), ctx.getString(R.string.ENDPOINT));
			
			JsonReader jsonReader = restClient.userLogin("mobile", "PASSWORD_PLACEHOLDER");
			jsonReader.beginObject();
			
			// Only sessid and session_name are read; every other member is skipped so the reader
			// stays aligned on the next name.
			while(jsonReader.hasNext()){
				String name = jsonReader.nextName();
				if(name.equals("sessid")){
					session_id = jsonReader.nextString();
				} else if(name.equals("session_name")){
					session_name = jsonReader.nextString();
				} else {
					jsonReader.skipValue();
				}
			}
		
			jsonReader.close();
		
			if(session_id ==  null || session_name == null){
				Log.e(DrupalUtil.class.getName(), "User login failed. Retrieved no session values.");
				return "";
			}
			
				// The session is passed as one name=value string, e.g. session_name SESS1 and
				// sessid abc give SESS1=abc.
				restClient.setSession(session_name + "=" + session_id);
				
				InputStreamReader tokenReader = restClient.callPost(ctx.getString(R.string.SERVER) + "services/session/token", null);
				
				BufferedReader bufResponseReader = new BufferedReader(tokenReader);
				
				StringBuilder builder = new StringBuilder();
				String line;
				// The token body is joined with its line breaks dropped, and the whole text
				// becomes the token.
				while ((line = bufResponseReader.readLine()) != null) {
					builder.append(line);
				}
				bufResponseReader.close();
				
				if(builder.length() > 0){
					csrf_token = builder.toString();
				} else {
					Log.e(DrupalUtil.class.getName(), "Retrieving session token failed.");
					return "";
				}
				
				restClient.setCSRFToken(csrf_token);
				
				JSONObject newNode = new JSONObject();
				// Fallback title, replaced below by the app label when package info can be read.
				newNode.put("title", "D-Photo Measures");
				newNode.put("type", "app_usage_log");
				
				// The license is sent only when non-empty; null build values become empty strings
				// through buildCCKFieldValue.
				if(license != null && license.length() > 0){
					newNode.put("field_license_client", buildCCKFieldValue(license));
				}
				newNode.put("field_android_build_board", buildCCKFieldValue(Build.BOARD));
				newNode.put("field_android_build_bootloader", buildCCKFieldValue(Build.BOOTLOADER));
				newNode.put("field_android_build_brand", buildCCKFieldValue(Build.BRAND));
				newNode.put("field_android_build_cpu_abi", buildCCKFieldValue(Build.CPU_ABI));
				newNode.put("field_android_build_cpu_abi2", buildCCKFieldValue(Build.CPU_ABI2));
				newNode.put("field_android_build_device", buildCCKFieldValue(Build.DEVICE));
				newNode.put("field_android_build_display", buildCCKFieldValue(Build.DISPLAY));
				newNode.put("field_android_build_fingerprint", buildCCKFieldValue(Build.FINGERPRINT));
				newNode.put("field_android_build_hardware", buildCCKFieldValue(Build.HARDWARE));
				newNode.put("field_android_build_host", buildCCKFieldValue(Build.HOST));
				newNode.put("field_android_build_id", buildCCKFieldValue(Build.ID));
				newNode.put("field_android_build_manufacturer", buildCCKFieldValue(Build.MANUFACTURER));
				newNode.put("field_android_build_model", buildCCKFieldValue(Build.MODEL));
				newNode.put("field_android_build_product", buildCCKFieldValue(Build.PRODUCT));
				try {
					// SERIAL is read through reflection, so a platform without a readable field
					// still gets its node, just without this one.
					Field build_serial_field = Build.class.getField("SERIAL");
					newNode.put("field_android_build_serial", buildCCKFieldValue(build_serial_field.get(null)));
				} catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e1) {
					// SERIAL not readable on this platform: leave it out
				}
				newNode.put("field_android_build_tags", buildCCKFieldValue(Build.TAGS));
				newNode.put("field_android_build_time", buildCCKFieldValue(Build.TIME));
				newNode.put("field_android_build_type", buildCCKFieldValue(Build.TYPE));
				newNode.put("field_android_build_user", buildCCKFieldValue(Build.USER));
				newNode.put("field_android_build_version_code", buildCCKFieldValue(Build.VERSION.CODENAME));
				newNode.put("field_android_build_version_rele", buildCCKFieldValue(Build.VERSION.RELEASE));
				newNode.put("field_android_build_version_sdk", buildCCKFieldValue(Build.VERSION.SDK_INT));
				
				// These three share one try: a failed package lookup skips the rest of the block
				// but the node is still posted.
				try {
					newNode.put("field_app_version_code", buildCCKFieldValue(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode));
					newNode.put("field_app_version_name", buildCCKFieldValue(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName));
					newNode.put("title", ctx.getString(ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0).labelRes));
				} catch (PackageManager.NameNotFoundException e) {}
				
				InputStreamReader responseReader = restClient.callPost(ctx.getString(R.string.SERVER) + ctx.getString(R.string.ENDPOINT) + "node", newNode);
				
				jsonReader = new JsonReader(responseReader);
				jsonReader.beginObject();
				while(jsonReader.hasNext()){
					if(jsonReader.nextName().equals("nid")){
						nid = jsonReader.nextString();
					} else {
						jsonReader.skipValue();
					}
				}
		
				jsonReader.close();

				if(nid == null || nid.length() == 0){
					// This exception is caught by the final catch below and rewrapped, so the
					// caller sees it as the cause.
					throw new DrupalException("No nid retrieved while inserting log of app usage.");
				}
				
		} catch (ServiceNotAvailableException e){
			Log.e(DrupalUtil.class.getName(), e.getMessage(), e);
			e.printStackTrace();
			throw new DrupalException(e.getMessage(), e);
		} catch (IOException e){
			Log.e(DrupalUtil.class.getName(), e.getMessage(), e);
			e.printStackTrace();
			throw new DrupalException(e.getMessage(), e);
		} catch (JSONException e) {
			Log.e(DrupalUtil.class.getName(), e.getMessage(), e);
			e.printStackTrace();
			throw new DrupalException(e.getMessage(), e);
		} catch (Exception e){
			Log.e(DrupalUtil.class.getName(), e.getMessage(), e);
			e.printStackTrace();
			throw new DrupalException(e.getMessage(), e);
		}		
		return nid;
	}
	
	/**
	 * Wraps a value as {"und":[{"value":value}]}; for example 21 becomes {"und":[{"value":21}]}
	 * and null becomes {"und":[{"value":""}]}.
	 */
	public static JSONObject buildCCKFieldValue(Object value) throws JSONException{
		JSONObject jsonObj = new JSONObject();
		JSONArray jsonArr = new JSONArray();
		JSONObject tmpVal = new JSONObject();
		tmpVal.put("value", value == null ? "" : value);
		jsonArr.put(tmpVal);
		jsonObj.put("und", jsonArr);
		return jsonObj;
	}
}
