/*
 * Uploads small CSV files through ApiKeyClient to the attributeTargetSetting servlet and checks
 * the JSON it answers. A good file should give an empty error_message and one attribute entry per
 * LINE value, each with LAM1 equal to 1.75 times LAM0. The second test also checks that a trailing
 * blank line adds no entry, and that alpha=x makes the servlet answer its failure message.
 */
package com.ibm.pq.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import org.junit.Test;

/**
 * The /attributeTargetSetting servlet of the running web app (WEBAPP_URL) on an uploaded CSV file:
 * LAM0 (the estimated target proportion) and LAM1 (1.75 times LAM0) per attribute and dimension
 * value.
 */
public class AttributeTargetSettingTest {

	@Test
	public void uploadedFileGivesLam0AndLam1PerAttributeAndDimension() throws Exception {
		// Three rows for each LINE value, so the answer should hold two entries for A1; the millis
		// in the file name make every upload a new file.
		String csv = "ATTRIBUTE_NAME,DATE,TESTED_QTY,FAILED_QTY,LINE\nA1,2024-01-01,100,2,L1\nA1,2024-01-02,120,3,L1\n"
				+ "A1,2024-01-03,90,1,L1\nA1,2024-01-01,100,5,L2\nA1,2024-01-02,110,4,L2\nA1,2024-01-03,100,6,L2\n";
		JSONObject answer = new ApiKeyClient("pquser").upload("/attributeTargetSetting", "alpha=0.1&beta=0.9&minyards=50",
				"a" + System.currentTimeMillis() + ".csv", csv);
		assertEquals("", answer.get("error_message"));
		JSONArray attributes = (JSONArray) answer.get("attributes");
		assertEquals(2, attributes.size());
		for (Object o : attributes) {
			JSONObject a = (JSONObject) o;
			assertEquals("A1", a.get("QEWS_ATTRIBUTE_NAME"));
			assertTrue(a.get("DIM_VALUE").equals("L1") || a.get("DIM_VALUE").equals("L2"));
			double lam0 = ((Number) a.get("QEWS_LAM0")).doubleValue();
			// In these rows failed over tested runs from 1/90, about 0.011, to 6/100, so LAM0 is
			// only checked to lie inside (0, 0.1).
			assertTrue(lam0 > 0 && lam0 < 0.1);
			assertEquals(1.75 * lam0, ((Number) a.get("QEWS_LAM1")).doubleValue(), 1e-7);
		}
	}

	@Test
	public void blankLineIsSkippedAndBadParameterAnswersAnError() throws Exception {
		String csv = "ATTRIBUTE_NAME,DATE,TESTED_QTY,FAILED_QTY,LINE\nA1,2024-01-01,100,2,L1\nA1,2024-01-02,120,3,L1\nA1,2024-01-03,90,1,L1\n\n";
		JSONObject answer = new ApiKeyClient("pquser").upload("/attributeTargetSetting", "alpha=0.1&beta=0.9&minyards=50",
				"b" + System.currentTimeMillis() + ".csv", csv);
		assertEquals("", answer.get("error_message"));
		// The file holds only L1 rows, so there is one entry, and the empty last line adds no row.
		assertEquals(1, ((JSONArray) answer.get("attributes")).size());
		// This is the same file with alpha set to x; the answer carries this message in
		// error_message.
		assertEquals("Trigger attribute target setting failed", new ApiKeyClient("pquser").upload("/attributeTargetSetting",
				"alpha=x&beta=0.9&minyards=50", "c" + System.currentTimeMillis() + ".csv", csv).get("error_message"));
	}
}
