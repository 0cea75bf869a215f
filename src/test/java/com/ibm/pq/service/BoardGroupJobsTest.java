/*
 * Runs board and group jobs through one shared, signed-in WebAppClient and a set of static
 * helpers, each of which posts one service and asserts exactly one answer row. uploadAndParse runs
 * once before all tests. It uploads an event file and an attribute file in one multipart request,
 * then polls BGDimValueList until both objects report dimension values, so every test can place
 * them in groups. Board names are one letter plus RUN, so each test works on its own boards. The
 * last test also reads the analysis scheduler directly through AnaSchedulerDao.
 */
package com.ibm.pq.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.ResourceBundle;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pq.common.dao.AnaSchedulerDao;

/**
 * Board and group jobs through HTTP against the started web app (bin/webapp.sh start) as pquser: rename, delete
 * and move groups and boards; add, list, move and delete variables and attributes of a group. One event file
 * (variable V by LINE) and one attribute file (attribute A by PLANT) are uploaded and parsed first; names are
 * unique per run.
 */
public class BoardGroupJobsTest {
	/**
	 * The millis at class load, used as the suffix of the object and board names so runs against
	 * the same server do not collide.
	 */
	static final String RUN = String.valueOf(System.currentTimeMillis());
	static final String V = "bv" + RUN, A = "ba" + RUN;
	/**
	 * Static, so all tests and helpers share the session that uploadAndParse opens with signIn.
	 */
	static final WebAppClient user = new WebAppClient();

	@BeforeClass
	public static void uploadAndParse() throws Exception {
		assertTrue(user.signIn("pquser", "pqpass"));
		// Both files go in one request; AnalysisServicesTest.part builds each part, and the
		// closing delimiter is appended after them.
		String boundary = "----pq" + RUN;
		String events = "EVENT_TIME,LINE," + V + "\n2020-01-01 10:00:00,L1,1\n2020-01-01 11:00:00,L2,2\n";
		String attributes = "DAY,ATTRIBUTE_NAME,PRODUCED_QTY,TESTED_QTY,FAILED_QTY,PLANT\n2020-01-01," + A + ",10,10,1,P1\n2020-01-02," + A
				+ ",10,10,2,P2\n";
		user.request("POST", "/uploadFile", "multipart/form-data; boundary=" + boundary, AnalysisServicesTest.part(boundary, V + ".csv", events)
				+ AnalysisServicesTest.part(boundary, A + ".csv", attributes) + "--" + boundary + "--\r\n", null, true);
		// The answer maps each uploaded file name to an error string, and an empty string for both
		// means both were accepted; the body is the failure message.
		assertTrue(user.body, user.body.contains("\"" + V + ".csv\":\"\"") && user.body.contains("\"" + A + ".csv\":\"\""));
		// the parser stores each object's dimension values; BGDimValueList answers no row until then
		long end = System.currentTimeMillis() + 240000;
		// Polls every 2 s for up to 240 s; fail throws, which ends the loop when time runs out.
		while (dimValues(V, "LINE") == null || dimValues(A, "PLANT") == null) {
			if (System.currentTimeMillis() > end) {
				fail("files not parsed in time");
			}
			Thread.sleep(2000);
		}
	}

	/**
	 * Answers the dim_value_list of the first row, or null when the service answers null or no
	 * row, which the wait loop reads as not parsed yet.
	 */
	static JSONArray dimValues(String object, String dimColumns) throws Exception {
		JSONArray rows = user.post("BGDimValueList", "{\"object_name\":\"" + object + "\",\"dim_columns\":\"" + dimColumns + "\"}", null, true);
		return rows == null || rows.isEmpty() ? null : (JSONArray) ((JSONObject) rows.get(0)).get("dim_value_list");
	}

	/**
	 * Every helper goes through here, so a missing or extra row fails the test and shows the raw
	 * body.
	 */
	static JSONObject call(String service, String json) throws Exception {
		JSONArray rows = user.post(service, json, null, true);
		assertTrue(user.body, rows != null && rows.size() == 1);
		return (JSONObject) rows.get(0);
	}

	/**
	 * The tests call it with board names not yet created and expect the board to appear with the
	 * group.
	 */
	static void addBoardGroup(String board, String group) throws Exception {
		assertEquals("", call("BGAddBoardGroup", "{\"board_name\":\"" + board + "\",\"group_name\":\"" + group + "\"}").get("error_message"));
	}

	/**
	 * Group names in board order, which the assertions compare as lists.
	 */
	static Object groups(String board) throws Exception {
		return call("GetGroupListFromBoard", "{\"boardName\":\"" + board + "\"}").get("groupNameList");
	}

	static Object objects(String board, String group) throws Exception {
		return call("GetVariableAttributeByGroup", "{\"boardName\":\"" + board + "\",\"groupName\":\"" + group + "\"}").get("variableAttributeList");
	}

	static JSONArray boards() throws Exception {
		return (JSONArray) call("BoardList", "{}").get("board_list");
	}

	/**
	 * One service for four jobs, chosen by process_type: rename_group, delete_group, rename_board
	 * and delete_board.
	 */
	static String renameOrDelete(String json) throws Exception {
		return (String) call("BGRenameOrDelete", json).get("error_message");
	}

	@Test
	public void renamesAndDeletesGroupAndBoard() throws Exception {
		String board = "R" + RUN, renamed = "S" + RUN;
		addBoardGroup(board, "G1");
		addBoardGroup(board, "G2");
		assertEquals("", renameOrDelete("{\"board_name\":\"" + board + "\",\"group_name\":\"G1\",\"new_group_name\":\"H1\",\"process_type\":\"rename_group\"}"));
		// The renamed group keeps its place before G2.
		assertEquals(Arrays.asList("H1", "G2"), groups(board));
		assertEquals("", renameOrDelete("{\"board_name\":\"" + board + "\",\"group_name\":\"G2\",\"process_type\":\"delete_group\"}"));
		assertEquals(Arrays.asList("H1"), groups(board));

		assertEquals("", renameOrDelete("{\"board_name\":\"" + board + "\",\"new_board_name\":\"" + renamed + "\",\"process_type\":\"rename_board\"}"));
		// boards() posts BoardList on each call, so this line asks twice.
		assertTrue(boards().contains(renamed) && !boards().contains(board));
		assertEquals(Arrays.asList("H1"), groups(renamed));
		assertEquals("", renameOrDelete("{\"board_name\":\"" + renamed + "\",\"process_type\":\"delete_board\"}"));
		assertFalse(boards().contains(renamed));
	}

	@Test
	public void movesGroupToAnotherBoard() throws Exception {
		String from = "F" + RUN, to = "T" + RUN;
		addBoardGroup(from, "G1");
		addBoardGroup(from, "G2");
		// V is added with no dimension; the answer is not checked here, and objects(to, "G1")
		// below shows it moved.
		call("BGAddVariable", "{\"boardName\":\"" + from + "\",\"groupName\":\"G1\",\"variable_name\":\"" + V + "\",\"dim_columns\":\"\",\"dim_value_list\":[]}");
		addBoardGroup(to, "G3");
		// placed before G3 of the other board, with its variables
		JSONObject moved = call("GroupMove", "{\"from_board_name\":\"" + from + "\",\"to_board_name\":\"" + to
				+ "\",\"from_group_name\":\"G1\",\"to_group_name\":\"G3\",\"processType\":\"\"}");
		assertEquals("success", moved.get("result"));
		assertEquals(Arrays.asList("G2"), groups(from));
		assertEquals(Arrays.asList("G1", "G3"), groups(to));
		assertEquals(Arrays.asList(V), objects(to, "G1"));
		// The source board's G1 is gone, and asking for it answers an empty list rather than an
		// error.
		assertEquals(Arrays.asList(), objects(from, "G1"));
	}

	@Test
	public void addsListsMovesAndDeletesVariableAndAttribute() throws Exception {
		String board = "V" + RUN;
		addBoardGroup(board, "G1");
		addBoardGroup(board, "G2");
		// The values the parser stored from the uploaded files, in file order.
		assertEquals(Arrays.asList("L1", "L2"), dimValues(V, "LINE"));
		assertEquals(Arrays.asList("P1", "P2"), dimValues(A, "PLANT"));
		// Only L1 is chosen for the variable.
		assertEquals("", call("BGAddVariable", "{\"boardName\":\"" + board + "\",\"groupName\":\"G1\",\"variable_name\":\"" + V
				+ "\",\"dim_columns\":\"LINE\",\"dim_value_list\":[\"L1\"]}").get("error_message"));
		// add_all "true" with an empty list takes every PLANT value, which gives P1 and P2.
		assertEquals("", call("BGAddAttribute", "{\"boardName\":\"" + board + "\",\"groupName\":\"G1\",\"attribute_name\":\"" + A
				+ "\",\"dim_columns\":\"PLANT\",\"add_all\":\"true\",\"dim_value_list\":[]}").get("error_message"));
		// Entries read object name, a comma, then the dimension value, with the variable before
		// the attribute values.
		assertEquals(Arrays.asList(V + ",L1", A + ",P1", A + ",P2"), objects(board, "G1"));

		// Moves the entry V,L1 from G1 to G2 on the same board, with the variable sent as
		// objectType parametric.
		JSONObject moved = call("MoveVariableAttribute", "{\"srcBoardName\":\"" + board + "\",\"dstBoardName\":\"" + board
				+ "\",\"dstGroupName\":\"G2\",\"dstVariableAttribute\":\"\",\"srcGroupList\":[{\"srcGroupName\":\"G1\",\"srcVariableAttributeList\":"
				+ "[{\"srcVariableAttribute\":\"" + V + ",L1\",\"objectType\":\"parametric\"}]}]}");
		// Only the first result entry is checked, and its errorMessage must be empty.
		assertEquals("", ((JSONObject) ((JSONArray) moved.get("result")).get(0)).get("errorMessage"));
		assertEquals(Arrays.asList(A + ",P1", A + ",P2"), objects(board, "G1"));
		assertEquals(Arrays.asList(V + ",L1"), objects(board, "G2"));

		// One call deletes from two groups, the variable value from G2 and the attribute value P2
		// from G1, and answers the string "true".
		assertEquals("true", call("DeleteVariableAndAttribute", "{\"boardName\":\"" + board + "\",\"deleteVariableAndAttributeList\":[{\"groupName\":\"G2\","
				+ "\"variableDimensions\":[\"" + V + ",L1\"]},{\"groupName\":\"G1\",\"attributeDimensions\":[\"" + A + ",P2\"]}]}").get("result"));
		assertEquals(Arrays.asList(), objects(board, "G2"));
		assertEquals(Arrays.asList(A + ",P1"), objects(board, "G1"));

		// add_all "false" takes the chosen values only; two entries of one group both take effect
		addBoardGroup(board, "G3");
		call("BGAddVariable", "{\"boardName\":\"" + board + "\",\"groupName\":\"G3\",\"variable_name\":\"" + V
				+ "\",\"dim_columns\":\"LINE\",\"add_all\":\"false\",\"dim_value_list\":[\"L2\"]}");
		call("BGAddAttribute", "{\"boardName\":\"" + board + "\",\"groupName\":\"G3\",\"attribute_name\":\"" + A
				+ "\",\"dim_columns\":\"PLANT\",\"add_all\":\"false\",\"dim_value_list\":[\"P2\"]}");
		assertEquals(Arrays.asList(V + ",L2", A + ",P2"), objects(board, "G3"));
		assertEquals("true", call("DeleteVariableAndAttribute", "{\"boardName\":\"" + board + "\",\"deleteVariableAndAttributeList\":[{\"groupName\":\"G3\","
				+ "\"variableDimensions\":[\"" + V + ",L2\"]},{\"groupName\":\"G3\",\"attributeDimensions\":[\"" + A + ",P2\"]}]}").get("result"));
		// Both entries for G3 were removed, leaving the group empty.
		assertEquals(Arrays.asList(), objects(board, "G3"));
	}

	@Test
	public void addingToGroupNotOnBoardIsRefused() throws Exception {
		String board = "N" + RUN;
		addBoardGroup(board, "G1");
		// A group name not on the board is refused with the message under PQ-E-0022 in the
		// IFEUIService bundle on the test classpath.
		assertEquals(ResourceBundle.getBundle("IFEUIService").getString("PQ-E-0022"), call("BGAddVariable", "{\"boardName\":\"" + board
				+ "\",\"groupName\":\"G9\",\"variable_name\":\"" + V + "\",\"dim_columns\":\"\",\"dim_value_list\":[]}").get("error_message"));
	}

	@Test
	public void deletingBoardEndsPeriodicAnalysisOfItsUngroupedAttribute() throws Exception {
		String board = "U" + RUN;
		// The board is created without a group, and the attribute then goes into the group named
		// ungrouped.
		call("BGAddBoardGroup", "{\"board_name\":\"" + board + "\"}");
		assertEquals("", call("BGAddAttribute", "{\"boardName\":\"" + board + "\",\"groupName\":\"ungrouped\",\"attribute_name\":\"" + A
				+ "\",\"dim_columns\":\"\",\"dim_value_list\":[]}").get("error_message"));
		JSONObject body = new JSONObject();
		body.put("attribute_name", A);
		body.put("analysis_interval", "3600");
		// the parser writes the file's status after its dimension values
		assertTrue(ApiKeyClient.await(60, () -> "succeeded".equals(((JSONObject) new ApiKeyClient("pquser").service("SetAnalysisInterval", body).get(0)).get("result"))));
		// The scheduler keys its entries as "attribute," plus the attribute name; deleting the
		// board must remove this one.
		assertTrue(new AnaSchedulerDao().getAnalysisIntervalList("pqtenant", "pquser", false).containsKey("attribute," + A));
		assertEquals("", renameOrDelete("{\"board_name\":\"" + board + "\",\"process_type\":\"delete_board\"}"));
		assertFalse(new AnaSchedulerDao().getAnalysisIntervalList("pqtenant", "pquser", false).containsKey("attribute," + A));
	}
}
