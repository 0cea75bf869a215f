package com.ibm.pq.service;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.ResourceBundle;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * REST callers that send a user name and password (Authorization: Basic, no APIKEY): the web app gets a
 * token for them from the sign-in service named in its server.xml and accepts them when the token is
 * active (bin/console.sh start, bin/webapp.sh start).
 */
public class RestSignInTest {

	@Test
	public void userNameAndPasswordPassTheRestCheckAndAWrongPasswordIsRefused() throws Exception {
		WebAppClient rest = new WebAppClient();
		// past the check the service asks for its input
		assertEquals("parameter variable_name is required", restCall(rest, "pquser:pqpass"));
		assertEquals(ResourceBundle.getBundle("IFEUIService").getString("IOTM-E-0005"), restCall(rest, "pquser:pqpas"));
	}

	private static String restCall(WebAppClient rest, String credentials) throws Exception {
		JSONArray rows = rest.post("GetVariableAnalysisResult", "{}", Collections.singletonMap("Authorization",
				"Basic " + Base64.encodeBase64String(credentials.getBytes("UTF-8"))), false);
		return (String) ((JSONObject) rows.get(0)).get("error_message");
	}
}
