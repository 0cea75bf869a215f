package com.ibm.pq.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * Sign-in, API keys, the CSRF check and logout through HTTP against the started web app and the
 * provisioning console stand-in (bin/console.sh start, bin/webapp.sh start).
 */
public class AccountServicesTest {

	@Test
	public void issuedApiKeyPassesTheRestCheckAndAnotherIsRefused() throws Exception {
		WebAppClient user = new WebAppClient();
		assertTrue(user.signIn("pquser", "pqpass"));
		String key = (String) ((JSONObject) user.get("APIKEY?solution=pq", true).get(0)).get("apikey");
		assertFalse(key.isEmpty());

		// a REST caller: no session, the key and Username; past the check the service asks for its input
		WebAppClient rest = new WebAppClient();
		assertEquals("parameter variable_name is required", restCall(rest, key));
		assertEquals(ResourceBundle.getBundle("IFEUIService").getString("IOTM-E-0001"), restCall(rest, key + "x"));
	}

	private static String restCall(WebAppClient rest, String key) throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("APIKEY", key);
		JSONArray rows = rest.post("GetVariableAnalysisResult", "{\"Username\":\"pquser\"}", headers, false);
		return (String) ((JSONObject) rows.get(0)).get("error_message");
	}

	@Test
	public void signedInCallWithoutCsrfTokenIsRefused() throws Exception {
		WebAppClient user = new WebAppClient();
		assertTrue(user.signIn("pquser2", "pqpass2"));
		user.post("BoardList", "{}", null, false);
		assertEquals(500, user.status);
		assertTrue(user.body, user.body.contains("Potential CSRF detected"));
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		WebAppClient user = new WebAppClient();
		assertTrue(user.signIn("pquser", "pqpass"));
		user.request("GET", "/index.html", null, null, null, false);
		assertEquals(200, user.status);

		user.request("GET", "/logoutibmid", null, null, null, false);
		user.request("GET", "/index.html", null, null, null, false);
		// sent to the sign-in page
		assertEquals(3, user.status / 100);
		assertTrue(user.header, user.header.contains("login.html"));
	}
}
