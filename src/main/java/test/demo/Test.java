/*
 * Logs in to a REST server from a background task, fetches a CSRF token, then posts a new node
 * describing the device build and the app version, and shows the server's reply in a text view.
 * onCreate builds the client from the SERVER and ENDPOINT strings and starts ServiceWrapper.
 * doInBackground runs login, token and create in that order on the same client, and each later
 * call relies on the session or token an earlier step set on it. A failed step returns an empty
 * string or an exception message, which onPostExecute displays.
 */
package test.demo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.ixlatec.util.drupal.RESTServerClient;
import com.ixlatec.util.drupal.ServiceNotAvailableException;
import com.ixlatec.util.json.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class Test extends Activity {

	/* package */ TextView mText = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main);
		// mText is read later by onPostExecute, so it has to be set before the task below is
		// started.
		this.mText = (TextView) this.findViewById(R.id.text);
		RESTServerClient restClient = new RESTServerClient(
				getString(R.string.SERVER), getString(R.string.ENDPOINT));
		// The client is passed as the task's only parameter and read back as services[0].
		new ServiceWrapper().execute(restClient);
	}

	/**
	 * Runs the three requests in order on a worker thread and returns the response body, an empty
	 * string or an exception message to onPostExecute.
	 */
	@TargetApi(8)
	private class ServiceWrapper extends AsyncTask<RESTServerClient, Void, String> {
		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected String doInBackground(RESTServerClient... services) {
			try {
				// Login
				JsonReader responseLogin = services[0].userLogin("mobile", "PASSWORD_PLACEHOLDER");
				responseLogin.beginObject();
				String sessid = null;
				String sessionalizedName = null;
				
				// Walks every key of the login object, keeping sessid and session_name and
				// skipping every other value so that the reader stays at the next key.
				while (responseLogin.hasNext()) {
					String name = responseLogin.nextName();
					if (name.equals("sessid")) {
						sessid = responseLogin.nextString();
					} else if (name.equals("session_name")) {
						sessionalizedName = responseLogin.nextString();
					} else {
						responseLogin.skipValue();
					}
				}
				responseLogin.close();

				// Both values are needed, and they are joined as name=id, so session_name SESS1
				// with sessid abc gives SESS1=abc.
				if (sessid != null && sessionalizedName != null) {
					services[0].setSession(sessionalizedName + "=" + sessid);
				} else {
					Log.e("Test", "User login failed. Retrieved no session values.");
					return "";
				}
					
				// get token
				InputStreamReader response = services[0].callPost(getString(R.string.SERVER) + "services/session/token", null);
				BufferedReader in = new BufferedReader(response);
				StringBuilder sb = new StringBuilder();
				String line = null;
				// The token body is read line by line and joined without separators, so a token
				// split over lines becomes one string.
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
				in.close();
				// An empty body means there is no token for the node post, so the task stops here
				// with an empty result.
				if (sb.length() > 0) {
					services[0].setCSRFToken(sb.toString());
				} else {
					Log.e("Test", "Retrieving session token failed.");
					return "";
				}
				
				// Create node
				JSONObject createData = new JSONObject();
				// This title is a fallback that the app's label replaces below if the package
				// lookup succeeds.
				createData.put("title", "D-Photo Measures");
				createData.put("type", "app_usage_log");
				createData.put("field_android_build_board", buildCCKFieldValue(Build.BOARD));
				createData.put("field_android_build_bootloader", buildCCKFieldValue(Build.BOOTLOADER));
				createData.put("field_android_build_brand", buildCCKFieldValue(Build.BRAND));
				createData.put("field_android_build_cpu_abi", buildCCKFieldValue(Build.CPU_ABI));
				createData.put("field_android_build_cpu_abi2", buildCCKFieldValue(Build.CPU_ABI2));
				createData.put("field_android_build_device", buildCCKFieldValue(Build.DEVICE));
				createData.put("field_android_build_display", buildCCKFieldValue(Build.DISPLAY));
				createData.put("field_android_build_fingerprint", buildCCKFieldValue(Build.FINGERPRINT));
				createData.put("field_android_build_hardware", buildCCKFieldValue(Build.HARDWARE));
				createData.put("field_android_build_host", buildCCKFieldValue(Build.HOST));
				createData.put("field_android_build_id", buildCCKFieldValue(Build.ID));
				createData.put("field_android_build_manufacturer", buildCCKFieldValue(Build.MANUFACTURER));
				createData.put("field_android_build_model", buildCCKFieldValue(Build.MODEL));
				createData.put("field_android_build_product", buildCCKFieldValue(Build.PRODUCT));
				// SERIAL will only be present if the device is running GB or later (SDK version >= 9).
				// Wrap in a no-throw block.
				try {
				   // If the lookup throws, the key is left out of createData and the post still
				   // goes ahead.
				   createData.put("field_android_build_serial", buildCCKFieldValue(Build.class.getField("SERIAL").get(null)));
				} catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) { }
				createData.put("field_android_build_tags", buildCCKFieldValue(Build.TAGS));
				createData.put("field_android_build_time", buildCCKFieldValue(Build.TIME));
				createData.put("field_android_build_type", buildCCKFieldValue(Build.TYPE));
				createData.put("field_android_build_user", buildCCKFieldValue(Build.USER));
				createData.put("field_android_build_version_code", buildCCKFieldValue(Build.VERSION.CODENAME));
				createData.put("field_android_build_version_rele", buildCCKFieldValue(Build.VERSION.RELEASE));
				// Numeric values such as SDK_INT and TIME go in as JSON numbers, because
				// buildCCKFieldValue accepts any Object.
				createData.put("field_android_build_version_sdk", buildCCKFieldValue(Build.VERSION.SDK_INT));
				try {
					// If the lookup fails, any keys already put stay in place and the title keeps
					// its fallback.
					createData.put("field_app_version_code", buildCCKFieldValue(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
					createData.put("field_app_version_name", buildCCKFieldValue(getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
					String appName = getString(getPackageManager().getApplicationInfo(getPackageName(), 0).labelRes);
					createData.put("title",  appName);
				} catch (PackageManager.NameNotFoundException e) {
				}
				
				// The node URL is SERVER plus ENDPOINT plus node, while the token URL above uses
				// SERVER alone.
				response = services[0].callPost(getString(R.string.SERVER) + getString(R.string.ENDPOINT) + "node", createData);
				in = new BufferedReader(response);
				sb = new StringBuilder();
				line = null;
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}

				// The raw response body becomes the text that onPostExecute shows.
				return sb.toString();

			} catch (ServiceNotAvailableException e) {
				Log.e("Test", e.getMessage(), e);
				e.printStackTrace();
				// Each handler returns the exception message, which may be null, and onPostExecute
				// treats null the same as empty.
				return e.getMessage();
			} catch (IOException e) {
				Log.e("Test", e.getMessage(), e);
				e.printStackTrace();
				return e.getMessage();
			} catch (JSONException e) {
				Log.e("Test", e.getMessage(), e);
				e.printStackTrace();
				return e.getMessage();
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(final String result) {
			// This runs on the UI thread, so setting mText is allowed here, and the early empty
			// returns show up as Empty response.
			Test.this.mText.setText(result == null || result.length() == 0 ? "Empty response" : result);
		}
		
		/**
		 * Helper method for creating a JSONObject that holds the necessary nesting
		 * so that value can be used as a CCK field value on a node 
		 * @param value The value to use in the field. If value is null, the empty string value will be used
		 * @return A new JSONObject set up according to which value should be set to in the 'value' key 
		 * @throws JSONException 
		 */
		protected JSONObject buildCCKFieldValue(final Object value) throws JSONException {
			// For example, a value of 17 gives {"und":[{"value":17}]}.
			JSONObject o = new JSONObject();
			JSONArray und = new JSONArray();
			JSONObject valueObject = new JSONObject();
			valueObject.put("value", value == null ? "" : value);
			und.put(valueObject);
			o.put("und", und);
			return o;
		}
	}
}
