package com.ibm.pq.service;

import com.ibm.ife.configuration.SysPropConfiguration;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * The tests' way into the running web app (WEBAPP_URL, default http://localhost:8080) as a REST
 * caller: the user's API key from the provisioning console, JSON services at /services/<Name>,
 * multipart uploads.
 */
public class ApiKeyClient {

	public static final String BASE = System.getenv("WEBAPP_URL") == null ? "http://localhost:8080" : System.getenv("WEBAPP_URL");
	private final String user;

	public ApiKeyClient(String user) {
		this.user = user;
	}

	/** the user's API key, asked for every call (the console issues it once and keeps it) */
	private String apiKey() throws Exception {
		SysPropConfiguration spc = SysPropConfiguration.getInstance();
		String console = spc.getValue("pq", "billing_url", "").split("/rest/")[0];
		JSONObject body = new JSONObject();
		body.put("userName", user);
		body.put("solution", "pq");
		JSONObject keys = JSONObject.parse(send(console + "/api/rest/users/apikeys?appID=pq", "application/json",
				body.serialize().getBytes("UTF-8"), spc.getValue("pq", "billing_apikey", "")));
		return ((JSONObject) ((JSONArray) keys.get("apikeys")).get(0)).get("key").toString();
	}

	/** POST of one JSON body (Username added) to /services/<name>: the rows answered. */
	public JSONArray service(String name, JSONObject body) throws Exception {
		body.put("Username", user);
		return JSONArray.parse(send(BASE + "/services/" + name, "application/json", body.serialize().getBytes("UTF-8"), apiKey()));
	}

	/** multipart POST of one file to a servlet path; query holds the other parameters. */
	public JSONObject upload(String path, String query, String fileName, String content) throws Exception {
		String boundary = "----pq" + System.nanoTime();
		String part = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: text/csv\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
		return JSONObject.parse(send(BASE + path + "?Username=" + user + (query.isEmpty() ? "" : "&" + query),
				"multipart/form-data; boundary=" + boundary, part.getBytes("UTF-8"), apiKey()));
	}

	private static String send(String url, String type, byte[] body, String key) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setConnectTimeout(10000);
		con.setReadTimeout(120000);
		con.setRequestProperty("Content-Type", type);
		con.setRequestProperty("APIKEY", key);
		OutputStream out = con.getOutputStream();
		out.write(body);
		out.close();
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		in.close();
		return buf.toString("UTF-8");
	}

	/** Polls every 3 s until done answers true, at most the given seconds. */
	public static boolean await(int seconds, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			if (done.call()) {
				return true;
			}
			Thread.sleep(3000);
		}
		return done.call();
	}
}
