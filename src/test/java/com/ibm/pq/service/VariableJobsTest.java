/*
 * Exercises variable target setting and periodic analysis end to end. The class uploads one CSV
 * event file through ApiKeyClient, waits until FileConfigDao lists a file for V, and deletes those
 * file rows after all tests. Tests trigger settings with TriggerVariableTargetSetting and poll
 * GetVariableTargetSetting until the background jobs report a status. Helpers read the job queue
 * through TenantUserDao, due analyses through AnaSchedulerDao, and the parameter files jobs leave
 * in java.io.tmpdir. Every test depends on the uploaded data of V and W, so the class-level upload
 * must finish first.
 */
package com.ibm.pq.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.ife.configuration.SysPropConfiguration;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pq.common.dao.AnaSchedulerDao;
import com.ibm.pq.common.dao.FileConfigDao;
import com.ibm.pq.common.dao.TenantUserDao;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Variable jobs through the running web app (WEBAPP_URL, started with ife_config_test.properties:
 * a job queue of one job, a 10 s scheduler tick) and the real servers: target setting inline
 * (mode 2) and by the Spark job (mode 0) read back with GetVariableTargetSetting, a second job
 * waiting in the queue, and the periodic analysis of a variable (shown by BGOverView). One event file with two new
 * variables is uploaded and parsed first. The web app's background jobs (PQServletContextListener)
 * start waiting jobs and run the scheduler.
 */
public class VariableJobsTest {

	/**
	 * The DAO queries use this tenant together with USER, the user the services are called as.
	 */
	private static final String TENANT = "pqtenant";
	private static final String USER = "pquser";
	/**
	 * Time-stamped names keep the variables of earlier runs apart; W is built from V, so both are
	 * unique together.
	 */
	private static final String V = "v" + System.currentTimeMillis();
	private static final String W = "w" + V;
	private static ApiKeyClient app;

	@BeforeClass
	public static void uploadEventFile() throws Exception {
		app = new ApiKeyClient(USER);
		// Six rows over three days and two lines. V's values 20.5, 21, 19, 22.5, 20 and 23 sum to
		// 126, a mean of 21 over 6 points, which the mode-0 test expects. W's third value is
		// empty.
		String csv = "EVENT_TIME,LINE," + V + "," + W + "\n2024-01-01 10:00:00,L1,20.5,1\n2024-01-01 11:00:00,L2,21,2\n"
				+ "2024-01-02 10:00:00,L1,19,\n2024-01-02 11:00:00,L2,22.5,3\n2024-01-03 10:00:00,L1,20,4\n2024-01-03 11:00:00,L2,23,5\n";
		JSONObject answer = app.upload("/uploadFile", "", V + ".csv", csv);
		// The answer maps each file name to its error text; an empty string means the file was
		// accepted.
		assertEquals("", ((JSONObject) answer.get("error_message")).get(V + ".csv"));
		// Parsing runs in the background, so this polls for up to 240 s until a file row for V
		// exists.
		assertTrue("parsed", ApiKeyClient.await(240, () -> !files().isEmpty()));
	}

	private static JSONArray files() throws Exception {
		return new FileConfigDao().getFileNamesByVariableDim(TENANT, USER, V, new JSONArray(), 10);
	}

	/**
	 * Parameters come as name, value pairs, so an odd count throws ArrayIndexOutOfBoundsException
	 * when it reaches the last name. An empty dimName leaves dim_name out of the entry entirely.
	 */
	private static JSONObject variable(String name, String dimName, String runtime, String... parameters) {
		JSONObject var = new JSONObject();
		var.put("variable_name", name);
		if (!dimName.isEmpty()) {
			var.put("dim_name", dimName);
		}
		var.put("runtime", runtime);
		JSONObject par = new JSONObject();
		for (int i = 0; i < parameters.length; i += 2) {
			par.put(parameters[i], parameters[i + 1]);
		}
		var.put("PARAMETER", par);
		return var;
	}

	private static JSONArray trigger(JSONObject... variables) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject v : variables) {
			list.add(v);
		}
		JSONObject body = new JSONObject();
		body.put("variables", list);
		// Returns the variables array of the first answer row; the tests read one entry per
		// triggered variable from it, by position.
		return (JSONArray) ((JSONObject) app.service("TriggerVariableTargetSetting", body).get(0)).get("variables");
	}

	private static JSONArray get(String name, String dimName, String runtime) throws Exception {
		JSONObject body = new JSONObject();
		body.put("variable_name", name);
		body.put("dim_name", dimName);
		body.put("runtime", runtime);
		return app.service("GetVariableTargetSetting", body);
	}

	/**
	 * Returns the first row whose key equals value, or null; value must not be null.
	 */
	private static JSONObject row(JSONArray rows, String key, String value) {
		for (Object o : rows) {
			if (value.equals(((JSONObject) o).get(key))) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	@Test
	public void inlineTargetSettingIsReturned() throws Exception {
		// Mode 2 with target 10 and sigma 2; the test reads the result back without polling and
		// expects succeeded at once.
		JSONArray result = trigger(variable(W + "m2", "", "2024-02-01 00:00:00", "QEWS_MODE", "2", "QEWS_TARGET", "10", "QEWS_SIGMA", "2"));
		assertFalse(((JSONObject) result.get(0)).containsKey("error_message"));
		JSONObject target = (JSONObject) get(W + "m2", "", "").get(0);
		assertEquals("succeeded", target.get("status"));
		JSONObject profile = (JSONObject) target.get("profile");
		assertEquals("10", profile.get("target"));
		assertEquals("14", profile.get("unaccept_level"));
		assertEquals("2", profile.get("mode"));
	}

	@Test
	public void nonNumericParameterIsRefusedWithItsMessage() throws Exception {
		JSONArray result = trigger(variable(W + "nn", "", "2024-02-01 00:00:00", "QEWS_MODE", "2", "QEWS_TARGET", "abc", "QEWS_SIGMA", "2"));
		// A non-numeric parameter is refused in the trigger answer itself, with its own error
		// message.
		assertEquals("The value of QEWS_TARGET is not valid.", ((JSONObject) result.get(0)).get("error_message"));
	}

	/** mode 0 of V (targets from the mean of its values) and of W by LINE, whose empty value fails the run */
	@Test
	public void sparkTargetSettingGivesTargetsAndFailedRuns() throws Exception {
		String runtime = "2024-01-05 00:00:00";
		JSONArray result = trigger(variable(V, "", runtime, "QEWS_MODE", "0"), variable(W, "LINE", runtime, "QEWS_MODE", "0"));
		assertEquals("triggered", ((JSONObject) result.get(0)).get("result"));
		assertEquals("triggered", ((JSONObject) result.get(1)).get("result"));
		// Waits up to 240 s for both background runs: a failed row for W by LINE, and success for
		// V at this runtime.
		assertTrue(ApiKeyClient.await(240, () -> row(get(W, "LINE", ""), "status", "failed") != null
				&& "succeeded".equals(((JSONObject) get(V, "", runtime).get(0)).get("status"))));
		JSONObject profile = (JSONObject) ((JSONObject) get(V, "", runtime).get(0)).get("profile");
		// The mean of V's six values, 126 / 6 = 21, taken over all six points.
		assertEquals("21", profile.get("target"));
		assertEquals("6", profile.get("actual_points"));
		JSONObject failed = row(get(W, "LINE", ""), "status", "failed");
		assertEquals(runtime, failed.get("runtime"));
		assertEquals("An error occurred while analyzing " + W + ",LINE.", failed.get("error_message"));
	}

	/**
	 * Collects running and waiting queue entries whose command runs VariableTargetSetting and
	 * whose parameter file contains the quoted runtime. The file name is the last space-separated
	 * token of command_info with its final character dropped, resolved in java.io.tmpdir.
	 */
	private static List<JSONObject> queuedTargetSettings(String runtime) throws Exception {
		List<JSONObject> jobs = new ArrayList<JSONObject>();
		JSONObject all = TenantUserDao.getAllInQueueJobs();
		for (String list : new String[] { "allRunningAnaJobs", "allWaitingAnaJobs" }) {
			for (Object o : (JSONArray) all.get(list)) {
				String command = ((JSONObject) o).get("command_info").toString();
				File file = new File(System.getProperty("java.io.tmpdir"), command.substring(command.lastIndexOf(' ') + 1, command.length() - 1));
				if (file.isFile() && new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("\"" + runtime + "\"")
						&& command.contains("VariableTargetSetting")) {
					jobs.add((JSONObject) o);
				}
			}
		}
		return jobs;
	}

	@Test
	public void secondJobWaitsThenRuns() throws Exception {
		// With a queue of one job, the second trigger must wait while the first runs.
		assertEquals("1", SysPropConfiguration.getInstance().getValue("pq", "max_job_request", ""));
		String first = "2024-01-06 00:00:00";
		String second = "2024-01-07 00:00:00";
		trigger(variable(V, "", first, "QEWS_MODE", "0"));
		trigger(variable(V, "", second, "QEWS_MODE", "0"));
		// Checked right after triggering, so the entry for the second runtime is expected to still
		// be waiting.
		List<JSONObject> waiting = queuedTargetSettings(second);
		assertEquals(1, waiting.size());
		assertEquals("waiting", waiting.get(0).get("job_status"));
		// Success alone is not enough: the second job must also have left the queue.
		assertTrue(ApiKeyClient.await(300, () -> "succeeded".equals(((JSONObject) get(V, "", second).get(0)).get("status"))
				&& queuedTargetSettings(second).isEmpty()));
		assertEquals("succeeded", ((JSONObject) get(V, "", first).get(0)).get("status"));
		assertTrue(queuedTargetSettings(first).isEmpty());
	}

	private static JSONObject scheduled() {
		// The scheduler tick in seconds (default 300) is passed to getAllAnalysis, and the same
		// value is used for the interval the tests set.
		String tick = SysPropConfiguration.getInstance().getValue("pq", "periodical_analysis_min_interval", "300");
		// Entries are grouped by key and this user's are under USER + "_p"; null when the user has
		// none or V is not among them.
		JSONArray due = new AnaSchedulerDao().getAllAnalysis(TENANT, tick).get(USER + "_p");
		return due == null ? null : row(due, "variablename", V);
	}

	/** launches of V's periodic analysis since the given time: their parameter files (CommonStrProcessor.createNewFile) */
	private static List<JSONObject> launches(long since) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (File f : new File(System.getProperty("java.io.tmpdir")).listFiles()) {
			// Parameter files are named with eight digits or capitals, an underscore and digits;
			// files modified up to one second before since still count.
			if (f.getName().matches("[0-9A-Z]{8}_[0-9]+") && f.lastModified() >= since - 1000) {
				String text = new String(Files.readAllBytes(Paths.get(f.getPath())), "UTF-8");
				if (text.contains("\"variablename\":\"" + V + "\"") && text.contains("\"periodicalflag\":\"true\"")) {
					// The text is made parseable by replacing "<}>}" with "}}", and only the first
					// entry of variablelist is kept.
					JSONArray list = (JSONArray) JSONObject.parse(text.replace("<}>}", "}}")).get("variablelist");
					found.add((JSONObject) list.get(0));
				}
			}
		}
		return found;
	}

	/** the analysis interval BGOverView shows for V in group G1 of the board (signed in) */
	private static String overviewInterval(WebAppClient web, String board) throws Exception {
		// Throws NullPointerException if group G1 or V is missing from the answer.
		JSONObject g1 = row(web.post("BGOverView", "{\"board_name\":\"" + board + "\"}", null, true), "group_name", "G1");
		return row((JSONArray) g1.get("object_list"), "object_name", V).get("analysis_interval").toString();
	}

	@Test
	public void intervalMakesSchedulerLaunchAnalysisUntilRemoved() throws Exception {
		long tick = Long.valueOf(SysPropConfiguration.getInstance().getValue("pq", "periodical_analysis_min_interval", "300"));
		WebAppClient web = new WebAppClient();
		assertTrue(web.signIn(USER, "pqpass"));
		String board = "B" + V;
		// The board is created first, then group G1 in it, then V in G1, so BGOverView has an
		// entry for V to show its interval.
		web.post("BGAddBoardGroup", "{\"board_name\":\"" + board + "\"}", null, true);
		web.post("BGAddBoardGroup", "{\"board_name\":\"" + board + "\",\"group_name\":\"G1\"}", null, true);
		assertEquals("", ((JSONObject) web.post("BGAddVariable", "{\"boardName\":\"" + board + "\",\"groupName\":\"G1\",\"variable_name\":\""
				+ V + "\",\"dim_columns\":\"\",\"dim_value_list\":[]}", null, true).get(0)).get("error_message"));
		JSONObject body = new JSONObject();
		body.put("variable_name", V);
		body.put("analysis_interval", String.valueOf(tick));
		body.put("parameters", JSONObject.parse("{\"target\":\"21\",\"sigma\":\"1.5\",\"accept_level\":\"21\",\"unaccept_level\":\"24\"}"));
		// The finally block removes the interval even when an assertion fails, so the scheduler
		// stops launching V for later tests.
		try {
			long start = System.currentTimeMillis();
			assertEquals("succeeded", ((JSONObject) app.service("SetAnalysisInterval", body).get(0)).get("result"));
			assertEquals(String.valueOf(tick), overviewInterval(web, board));
			// launched on a scheduler tick; the job writes its status (4: completed) and time back
			assertTrue(ApiKeyClient.await(240, () -> scheduled() != null && "4".equals(scheduled().get("last_ana_status"))));
			assertFalse(launches(start).isEmpty());
			String lastRun = scheduled().get("lastruntime").toString();
			// a later run is handed the last run's time, and writes its own
			long next = System.currentTimeMillis();
			assertTrue(ApiKeyClient.await(240, () -> !lastRun.equals(scheduled().get("lastruntime"))));
			boolean handed = false;
			for (JSONObject launch : launches(next)) {
				handed |= lastRun.equals(launch.get("lastruntime"));
			}
			assertTrue(handed);
		} finally {
			// RemoveAnalysisInterval gets only the variable name.
			body.remove("analysis_interval");
			body.remove("parameters");
			assertEquals("succeeded", ((JSONObject) app.service("RemoveAnalysisInterval", body).get(0)).get("result"));
		}
		assertEquals(null, scheduled());
		assertEquals("", overviewInterval(web, board));
		// a run launched on the tick of the removal may still start; none after it
		long after = System.currentTimeMillis() + tick * 1000 + 2000;
		Thread.sleep(3 * tick * 1000);
		assertTrue(launches(after).isEmpty());
	}

	@AfterClass
	public static void removeFile() throws Exception {
		// Collects the file names of every row for V so that deleteFileConfig removes them in one
		// call.
		List<String> rows = new ArrayList<String>();
		for (Object f : files()) {
			rows.add(((JSONObject) f).get("filename").toString());
		}
		new FileConfigDao().deleteFileConfig(TENANT, rows);
	}
}
