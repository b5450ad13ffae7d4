package com.ixlatec.util.drupal;

import com.ixlatec.util.json.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of a Drupal Services REST server: posts JSON, keeps the session cookie and the CSRF
 * token for the calls after login. Nothing goes over the network until a call is made.
 */
public class RESTServerClient {

	private String mServer;
	private String mEndpoint;
	private String mSession = null;
	private String mCSRFToken = null;

	public RESTServerClient(String server, String endpoint) {
		mServer = server;
		mEndpoint = endpoint;
	}

	/**
	 * Logs in; the answer holds "sessid" and "session_name".
	 */
	public JsonReader userLogin(String user, String password) throws ServiceNotAvailableException, IOException {
		JSONObject login = new JSONObject();
		try {
			login.put("username", user);
			login.put("password", password);
		} catch (JSONException e) {
			throw new IOException(e.getMessage(), e);
		}
		return new JsonReader(callPost(mServer + mEndpoint + "user/login", login));
	}

	/**
	 * @param session the session cookie, "name=id"
	 */
	public void setSession(String session) {
		mSession = session;
	}

	public void setCSRFToken(String token) {
		mCSRFToken = token;
	}

	/**
	 * Posts the JSON body (none when null) with the session cookie and CSRF token set so far, and
	 * returns the answer's body. A server that can't be reached or answers other than 2xx is a
	 * ServiceNotAvailableException.
	 */
	public InputStreamReader callPost(String url, JSONObject body) throws ServiceNotAvailableException, IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		byte[] data = body == null ? new byte[0] : body.toString().getBytes("UTF-8");
		int status;
		try {
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Content-Type", "application/json");
			if (mSession != null)
				connection.setRequestProperty("Cookie", mSession);
			if (mCSRFToken != null)
				connection.setRequestProperty("X-CSRF-Token", mCSRFToken);
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(data.length);
			OutputStream out = connection.getOutputStream();
			out.write(data);
			out.close();
			status = connection.getResponseCode();
		} catch (IOException e) {
			throw new ServiceNotAvailableException(url + ": " + e);
		}
		if (status < 200 || status > 299) {
			String message = url + ": " + status + " " + connection.getResponseMessage();
			connection.disconnect();
			throw new ServiceNotAvailableException(message);
		}
		return new InputStreamReader(connection.getInputStream(), "UTF-8");
	}
}
