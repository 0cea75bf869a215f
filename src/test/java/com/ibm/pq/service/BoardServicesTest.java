/*
 * Creates boards and groups as pquser and checks what BoardList and BoardInit answer; an empty
 * board name must be refused with the bundle's message.
 */
package com.ibm.pq.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ResourceBundle;

import org.junit.Before;
import org.junit.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/** Boards and groups through HTTP against the started web app (bin/webapp.sh start), as pquser. */
public class BoardServicesTest {
	/**
	 * JUnit makes one instance per test method, so each test gets a new client and signs in its
	 * own session before it runs.
	 */
	private final WebAppClient client = new WebAppClient();

	@Before
	public void signIn() throws Exception {
		assertTrue(client.signIn("pquser", "pqpass"));
	}

	@Test
	public void addsBoardAndGroupThenListsAndInitsIt() throws Exception {
		// The millis suffix makes the board new on each run.
		String board = "Board" + System.currentTimeMillis();
		assertEquals("", row(client.post("BGAddBoardGroup", "{\"board_name\":\"" + board + "\"}", null, true)).get("error_message"));
		// The second call adds G1 to the board that the first call created without a group.
		assertEquals("", row(client.post("BGAddBoardGroup", "{\"board_name\":\"" + board + "\",\"group_name\":\"G1\"}", null, true)).get("error_message"));
		// a board created together with its group in one call
		String withGroup = board + "G";
		assertEquals("", row(client.post("BGAddBoardGroup", "{\"board_name\":\"" + withGroup + "\",\"group_name\":\"G1\"}", null, true)).get("error_message"));

		assertTrue(((JSONArray) row(client.post("BoardList", "{}", null, true)).get("board_list")).contains(board));
		// one overview row a board of the user
		JSONObject init = null, initWithGroup = null;
		// BoardInit answers rows for all of the user's boards, and the loop keeps the two made
		// here; if one is missing, its variable stays null and the assertion below throws
		// NullPointerException.
		for (Object o : client.post("BoardInit", "{}", null, true)) {
			if (board.equals(((JSONObject) o).get("board_name"))) {
				init = (JSONObject) o;
			}
			if (withGroup.equals(((JSONObject) o).get("board_name"))) {
				initWithGroup = (JSONObject) o;
			}
		}
		// Read through Number because the parsed count may come back as a Long; each board has one
		// group.
		assertEquals(1L, ((Number) init.get("group_num")).longValue());
		assertEquals(1L, ((Number) initWithGroup.get("group_num")).longValue());
	}

	@Test
	public void emptyBoardNameIsRefused() throws Exception {
		assertEquals(ResourceBundle.getBundle("IFEUIService").getString("PQ-W-0048"),
				row(client.post("BGAddBoardGroup", "{\"board_name\":\"\"}", null, true)).get("error_message"));
	}

	/**
	 * Fails unless exactly one row was answered, and shows the raw body on failure.
	 */
	private JSONObject row(JSONArray rows) {
		assertEquals(client.body, 1, rows.size());
		return (JSONObject) rows.get(0);
	}
}
