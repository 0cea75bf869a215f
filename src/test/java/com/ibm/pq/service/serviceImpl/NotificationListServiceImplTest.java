/*
 * Calls the variable list and notification list services in-process, not over HTTP. call() wraps
 * the body in a CreateRequest with timeZone "0" and a US locale, then runs init and doCreate on
 * the service. The test adds event file rows through FileConfigDao whose variables have no
 * parameters, and lists variables after each one. It then reads the Missing Parameters notices
 * twice. SecurityHelper's user must be set before the services run; the @After method deletes the
 * file rows and clears it.
 */
package com.ibm.pq.service.serviceImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pq.common.dao.FileConfigDao;
import com.ibm.pq.common.dao.TenantUserDao;
import com.ibm.pq.service.serviceImpl.parametric.VariableListServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * Notifications against the running HBase (tenant pqtenant, user pquser2): the variable list
 * warns of variables missing parameters, the notification list shows the newest first and marks
 * them read.
 */
public class NotificationListServiceImplTest {

	private static final String TENANT = "pqtenant";
	private static final String USER = "pquser2";
	/**
	 * Resolved when the instance is built; every file row key added here starts with this id.
	 */
	private final String userId = TenantUserDao.getTenantAndUserIDByUserName(USER).get("userID").toString();
	private final List<String> fileRows = new ArrayList<String>();

	private Response call(DefaultServiceImpl service, TypedMap body) {
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("timeZone", "0");
		CreateRequest request = new CreateRequest(new ArrayList<Object>(Arrays.asList(body)), new HashMap<String, Object>(), headers, Locale.US);
		Response response = new Response();
		service.init(request);
		service.doCreate(request, response);
		return response;
	}

	/** an event file holding a variable that has no parameters */
	private void addEventFile(String variableName) throws InterruptedException {
		// A 2 ms pause makes the next millisecond timestamp differ, so consecutive row keys
		// differ.
		Thread.sleep(2);
		String rowKey = userId + "_" + System.currentTimeMillis();
		Map<String, String> fileInfo = new HashMap<String, String>();
		fileInfo.put("file_type", "event");
		fileInfo.put("upload_status", "parser succeed");
		fileInfo.put("file_name_pq", rowKey);
		Map<String, String> columns = new HashMap<String, String>();
		columns.put("variable_name", variableName);
		assertTrue(new FileConfigDao().putFileConfig(TENANT, rowKey, fileInfo, columns));
		fileRows.add(rowKey);
	}

	/** the user's "Missing Parameters" notices, newest first (the parser may post others for the user meanwhile) */
	private List<JSONObject> missingParameterNotices() {
		TypedMap body = new TypedMap();
		body.put("max_result_size", "ALL");
		// max_result_size ALL asks for every notice; the first row carries error_message and
		// notice_info_list.
		TypedMap row = call(new NotificationListServiceImpl(), body).getRows().get(0);
		assertEquals("", row.get("error_message"));
		List<JSONObject> notices = new ArrayList<JSONObject>();
		for (Object notice : (JSONArray) row.get("notice_info_list")) {
			if ("Missing Parameters".equals(((JSONObject) notice).get("msg_topic"))) {
				notices.add((JSONObject) notice);
			}
		}
		return notices;
	}

	@Test
	public void missingParameterNoticesAreListedNewestFirstThenMarkedRead() throws Exception {
		SecurityHelper.setUserId(USER);
		String suffix = String.valueOf(System.currentTimeMillis());
		addEventFile("notice_a_" + suffix);
		// The variables are listed after each file, so the second file gives a second, newer
		// notice.
		call(new VariableListServiceImpl(), new TypedMap());
		// one more variable without parameters: a second, newer warning
		addEventFile("notice_b_" + suffix);
		call(new VariableListServiceImpl(), new TypedMap());

		List<JSONObject> notices = missingParameterNotices();
		JSONObject newest = notices.get(0);
		JSONObject older = notices.get(1);
		assertEquals("0", newest.get("read_flag"));
		// Newest first means the first notice's row key sorts higher as a string than the
		// second's.
		assertTrue(newest.get("row_key").toString().compareTo(older.get("row_key").toString()) > 0);

		// A second listing returns the same newest notice with read_flag "1", so listing marks
		// notices read.
		JSONObject again = missingParameterNotices().get(0);
		assertEquals(newest.get("row_key"), again.get("row_key"));
		assertEquals("1", again.get("read_flag"));
	}

	@After
	public void removeFiles() {
		// Runs even when the test fails, so the added file rows and the user set on SecurityHelper
		// do not carry over into other tests.
		new FileConfigDao().deleteFileConfig(TENANT, fileRows);
		SecurityHelper.setUserId(null);
	}
}
