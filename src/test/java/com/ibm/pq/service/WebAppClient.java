/*
 * Keeps one web-app session across calls. request() sends each HTTP call, stores the status, the
 * Location header and the body in fields, and takes JSESSIONID from Set-Cookie so later calls send
 * it back. signIn posts the form login. post and get then call services with that cookie and, when
 * csrf is set, with headers derived from the session id. Redirects are not followed, so the
 * login's redirect target can be inspected. The fields hold only the last call's values, so read
 * them before the next call.
 */
package com.ibm.pq.service;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

import com.ibm.json.java.JSONArray;

/**
 * HTTP client of the started web app (bin/webapp.sh start; $WEBAPP_URL, default http://localhost:8080): form sign-in, the
 * session cookie, and the CSRF headers CSRFFilter checks (csrfid = Base64("pq" + id[0..7] + "pq" +
 * id[7..] + randomToken), id the session id without Jetty's ".node0" suffix).
 */
class WebAppClient {
	/**
	 * Uses WEBAPP_URL when set, otherwise localhost port 8080.
	 */
	static final String BASE = System.getenv("WEBAPP_URL") == null ? "http://localhost:8080" : System.getenv("WEBAPP_URL");
	String session;
	int status;
	String body;

	/** Signs in with the container's form login; true when the container accepted the user. */
	boolean signIn(String user, String password) throws Exception {
		request("POST", "/j_security_check", "application/x-www-form-urlencoded",
				"j_username=" + URLEncoder.encode(user, "UTF-8") + "&j_password=" + URLEncoder.encode(password, "UTF-8"), null, false);
		// A redirect whose Location contains "error" means the login was refused; any status other
		// than 302 or 303 also counts as failure.
		return status == 303 || status == 302 ? !header.contains("error") : false;
	}

	/** POSTs the JSON body to /services/<name>; answers the rows (null on an error status). */
	JSONArray post(String name, String json, Map<String, String> headers, boolean csrf) throws Exception {
		request("POST", "/services/" + name, "application/json", json, headers, csrf);
		// The body is parsed only on 200; any other status returns null and leaves the text in
		// body.
		return status == 200 ? JSONArray.parse(body) : null;
	}

	JSONArray get(String nameAndQuery, boolean csrf) throws Exception {
		request("GET", "/services/" + nameAndQuery, null, null, null, csrf);
		return status == 200 ? JSONArray.parse(body) : null;
	}

	/**
	 * String.valueOf turns a missing Location into the text "null", so the "error" check never
	 * sees null.
	 */
	String header = "";

	void request(String method, String path, String type, String content, Map<String, String> headers, boolean csrf)
			throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		if (session != null) {
			c.setRequestProperty("Cookie", "JSESSIONID=" + session);
		}
		if (csrf && session != null) {
			// Cuts the session id at its first dot: abcdefghij.node0 becomes abcdefghij, split at
			// 7 into abcdefg and hij around "pq". An id shorter than 7 characters throws.
			String id = session.contains(".") ? session.substring(0, session.indexOf('.')) : session;
			String random = String.valueOf(System.nanoTime());
			c.setRequestProperty("randomToken", random);
			// A fresh nanoTime is the token on each call, and whitespace is stripped from the
			// Base64 text.
			c.setRequestProperty("csrfid", Base64.encodeBase64String(
					("pq" + id.substring(0, 7) + "pq" + id.substring(7) + random).getBytes("UTF-8")).replaceAll("[\\s*\t\n\r]", ""));
		}
		if (headers != null) {
			for (Map.Entry<String, String> h : headers.entrySet()) {
				c.setRequestProperty(h.getKey(), h.getValue());
			}
		}
		if (content != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			OutputStream out = c.getOutputStream();
			out.write(content.getBytes("UTF-8"));
			out.close();
		}
		status = c.getResponseCode();
		header = String.valueOf(c.getHeaderField("Location"));
		// Only JSESSIONID cookies update session, and the cookie needs a ';' after its value or
		// substring throws.
		for (String cookie : c.getHeaderFields().containsKey("Set-Cookie") ? c.getHeaderFields().get("Set-Cookie")
				: java.util.Collections.<String>emptyList()) {
			if (cookie.startsWith("JSESSIONID=")) {
				session = cookie.substring("JSESSIONID=".length(), cookie.indexOf(';'));
			}
		}
		// Error statuses are read from the error stream, which can be null; in that case body is
		// empty.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
			in.close();
		}
		body = bytes.toString("UTF-8");
	}
}
