/*
 * Uploads CSV files to /uploadFile through a signed-in WebAppClient, then polls RootFileList until
 * none of them shows "Parsing...". It then checks the listing, VariableList, AttributeList,
 * PreviewFile, file_download, DeleteFile and BatchDeleteFile against what was uploaded. One test
 * writes a file record straight through FileConfigDao to check that listing relaunches parsing of
 * an old collecting IoT file. Another checks that a name not ending in csv is refused. File and
 * column names carry the run millis.
 */
package com.ibm.pq.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.Before;
import org.junit.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pq.common.dao.FileConfigDao;
import com.ibm.pq.common.dao.IotReceiveDataDao;

/**
 * Upload (/uploadFile), parse (pq.FileParser through the spark-submit stand-in), list, preview, download,
 * delete and batch-delete data files through HTTP against the started web app and the servers, as pquser.
 */
public class FileUploadServicesTest {
	private final WebAppClient client = new WebAppClient();
	/**
	 * Set per test instance, so each test's names and multipart boundary carry its own millis.
	 */
	private final String run = String.valueOf(System.currentTimeMillis());

	@Before
	public void signIn() throws Exception {
		assertTrue(client.signIn("pquser", "pqpass"));
	}

	@Test
	public void uploadsParsesListsPreviewsDownloadsAndDeletesFiles() throws Exception {
		String v = "V" + run, a = "A" + run;
		String event = "EVENT_TIME,LINE,TEMP" + run + "," + v + "\n2020-01-01 10:00:00,L1,20.5,3\n2020-01-01 11:00:00,L2,21,3.5\n";
		// Each entry is a file name and its content: an event file, an attribute event file, a
		// parameter file for v, and an attribute file that lacks a column.
		String[][] files = {
				{ "ev" + run + ".csv", event },
				{ "at" + run + ".csv", "DAY,ATTRIBUTE_NAME,PRODUCED_QTY,TESTED_QTY,FAILED_QTY\n2020-01-01," + a + ",5,5,1\n2020-01-02," + a + ",7,7,0\n" },
				{ "pa" + run + ".csv", "QEWS_VARIABLE,QEWS_TARGET,QEWS_ACCEPT_LEVEL,QEWS_UNACCEPT_LEVEL,QEWS_SIGMA\n" + v + ",20,21,22,0.5\n" },
				// a mandatory column (FAILED_QTY) missing
				{ "br" + run + ".csv", "DAY,ATTRIBUTE_NAME,PRODUCED_QTY,TESTED_QTY\n2020-01-01," + a + ",5,5\n" } };
		// one request, one parser job for the four files
		JSONObject ids = (JSONObject) upload(files).get("file_id");
		// file_id maps each accepted name to an id; the broken file counts too, since it fails
		// only later, at parsing.
		assertEquals(client.body, 4, ids.size());

		Map<String, JSONObject> listed = waitUntilParsed(files);
		JSONObject ev = listed.get(files[0][0]), at = listed.get(files[1][0]), pa = listed.get(files[2][0]), br = listed.get(files[3][0]);
		assertEquals(ev.toString(), "parser succeed", ev.get("upload_status"));
		assertEquals("event", ev.get("file_type"));
		// columns lists the measure columns only, without EVENT_TIME and the dimension LINE.
		assertEquals("TEMP" + run + "," + v, ev.get("columns"));
		assertEquals("LINE", ev.get("dimension_columns"));
		assertEquals(at.toString(), "parser succeed", at.get("upload_status"));
		assertEquals("attribute_event", at.get("file_type"));
		assertEquals(a, at.get("columns"));
		assertEquals(pa.toString(), "parser succeed", pa.get("upload_status"));
		assertEquals("parameter", pa.get("file_type"));
		// The parameter columns come back in this mixed case, not as the header spells them.
		assertEquals("QEWS_Variable,QEWS_Target,QEWS_Accept_Level,QEWS_Unaccept_Level,QEWS_Sigma", pa.get("parameter_columns"));
		assertEquals(br.toString(), "parser failed", br.get("upload_status"));
		// The message under PQ-E-1003 with X1, X2 and X3 filled with the missing column, the file
		// name and the file type.
		assertEquals(ResourceBundle.getBundle("IFEUIService").getString("PQ-E-1003").replace("X1", "FAILED_QTY")
				.replace("X2", files[3][0]).replace("X3", "attribute_event"), br.get("process_info"));

		// where the analyses find them: v has its parameters, the other variable lacks them
		JSONObject variables = (JSONObject) row(client.post("VariableList", "{}", null, true)).get("result");
		// VariableList maps each variable to a warning: empty for v, which the parameter file
		// covers, and the PQ-W-0067 message for the TEMP column, which has no parameters.
		assertEquals("", variables.get(v));
		assertEquals(ResourceBundle.getBundle("IFEUIService").getString("PQ-W-0067"), variables.get("TEMP" + run));
		assertTrue(((JSONObject) row(client.post("AttributeList", "{}", null, true)).get("result")).containsKey(a));

		// The stored name is the id that preview, download and delete all take.
		String evId = (String) ev.get("hdfs_file_name");
		JSONArray preview = (JSONArray) row(client.post("PreviewFile", "{\"hdfsFileName\":\"" + evId + "\"}", null, true)).get("result");
		// The header and two data rows give three lines, and entry 1 is the first data row as
		// uploaded.
		assertEquals(3, preview.size());
		assertEquals(event.split("\n")[1], preview.get(1));
		client.request("GET", "/file_download?hdfsFileName=" + evId + "&userFileName=" + files[0][0], null, null, null, true);
		// The download must match the uploaded content exactly.
		assertEquals(event, client.body);

		// DeleteFile takes the type, the stored name, the user's name and upload_millisecond, all
		// copied from the listing row.
		JSONObject deleted = row(client.post("DeleteFile", "{\"file_type\":\"event\",\"hdfsFileName\":\"" + evId + "\",\"userFileName\":\""
				+ files[0][0] + "\",\"upload_millisecond\":\"" + ev.get("upload_millisecond") + "\"}", null, true));
		assertEquals("", deleted.get("errorMessage"));
		// After the delete, preview of the same id answers this errorMessage.
		assertEquals("given filename was not existed in hdfs",
				row(client.post("PreviewFile", "{\"hdfsFileName\":\"" + evId + "\"}", null, true)).get("errorMessage"));
		// BatchDeleteFile takes the user file names as one comma-separated string.
		JSONObject batch = row(client.post("BatchDeleteFile", "{\"fileNames\":\"" + files[1][0] + "," + files[2][0] + "," + files[3][0] + "\"}", null, true));
		assertEquals(client.body, "Succeed", batch.get("result"));
		// The event file is checked too; DeleteFile already removed it.
		Map<String, JSONObject> left = listFiles();
		for (String[] f : files) {
			assertFalse(f[0], left.containsKey(f[0]));
		}
	}

	@Test
	public void previewSplitsWindowsLineEnds() throws Exception {
		// CRLF line ends; preview must give the lines without the carriage return.
		String[][] files = { { "crlf" + run + ".csv", "EVENT_TIME,CR" + run + "\r\n2020-01-01 10:00:00,1\r\n2020-01-01 11:00:00,2\r\n" } };
		upload(files);
		String id = (String) waitUntilParsed(files).get(files[0][0]).get("hdfs_file_name");
		JSONArray preview = (JSONArray) row(client.post("PreviewFile", "{\"hdfsFileName\":\"" + id + "\"}", null, true)).get("result");
		assertEquals("2020-01-01 10:00:00,1", preview.get(1));
		// Cleanup; only the one-row answer is checked.
		row(client.post("BatchDeleteFile", "{\"fileNames\":\"" + files[0][0] + "\"}", null, true));
	}

	@Test
	public void relaunchedCollectingFileIsStillParsingAtTheNextListing() throws Exception {
		// an IoT file collecting for three days, past the two-day timeout: the listing relaunches its parser
		String name = "col" + run + ".csv", rowKey = "pquser_" + run;
		Map<String, String> fileInfo = new HashMap<String, String>();
		fileInfo.put("file_name_user", name);
		fileInfo.put("file_name_pq", "IOT/col" + run);
		fileInfo.put("upload_status", "Collecting...");
		// Three days back is 3 × 86,400,000 ms, written in the local time zone as yyyy-MM-dd
		// HH:mm:ss.
		fileInfo.put("upload_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 3 * 86400000L)));
		// The record goes straight into the file table of pqtenant under this row key, without any
		// upload.
		assertTrue(new FileConfigDao().putFileConfig("pqtenant", rowKey, fileInfo, null));
		assertEquals("Parsing...", listFiles().get(name).get("upload_status"));
		// A second listing must still show Parsing... rather than start over from Collecting....
		assertEquals("Parsing...", listFiles().get(name).get("upload_status"));
		// Waits until parsing ends without checking how it ended, then removes the file record and
		// the IoT data rows by the same row key.
		waitUntilParsed(new String[][] { { name } });
		new FileConfigDao().deleteFileConfig("pqtenant", Arrays.asList(rowKey));
		new IotReceiveDataDao().deleteIotReceiveData("pqtenant", rowKey);
	}

	@Test
	public void nonCsvUploadIsRefused() throws Exception {
		String name = "notes" + run + ".txt";
		JSONObject answer = upload(new String[][] { { name, "EVENT_TIME,TEMP\n2020-01-01 10:00:00,1\n" } });
		assertEquals(client.body, ResourceBundle.getBundle("IFEUIService").getString("PQ-E-0807"),
				((JSONObject) answer.get("error_message")).get(name));
		// No id was issued, and the file does not appear in the listing.
		assertTrue(((JSONObject) answer.get("file_id")).isEmpty());
		assertFalse(listFiles().containsKey(name));
	}

	/** POSTs the files (name, content) as one multipart request to /uploadFile; answers its JSON. */
	private JSONObject upload(String[][] files) throws Exception {
		// The content of every part must not contain this boundary, or the server would split the
		// body wrongly.
		String boundary = "----pq" + run;
		StringBuilder body = new StringBuilder();
		for (String[] f : files) {
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(f[0])
					.append("\"\r\nContent-Type: text/csv\r\n\r\n").append(f[1]).append("\r\n");
		}
		// The closing delimiter, with its trailing dashes, ends the multipart body.
		body.append("--").append(boundary).append("--\r\n");
		client.request("POST", "/uploadFile", "multipart/form-data; boundary=" + boundary, body.toString(), null, true);
		assertEquals(client.body, 200, client.status);
		return JSONObject.parse(client.body);
	}

	/** The user's files in RootFileList by file name. */
	private Map<String, JSONObject> listFiles() throws Exception {
		Map<String, JSONObject> files = new HashMap<String, JSONObject>();
		for (Object entry : (JSONArray) row(client.post("RootFileList", "{}", null, true)).get("root_file_list")) {
			// Each entry is parsed again from its string form, so the loop works whether the list
			// holds JSON text or objects.
			JSONObject file = JSONObject.parse(entry.toString());
			files.put((String) file.get("file_name"), file);
		}
		return files;
	}

	/** Polls RootFileList (at most 3 minutes) until none of the files is still parsing. */
	private Map<String, JSONObject> waitUntilParsed(String[][] names) throws Exception {
		// Sleeps 2 s between polls; after 180 s it returns the last listing even if a file is
		// still parsing, and the callers' status assertions then fail.
		for (long end = System.currentTimeMillis() + 180000;; Thread.sleep(2000)) {
			Map<String, JSONObject> files = listFiles();
			boolean done = true;
			for (String[] name : names) {
				JSONObject file = files.get(name[0]);
				// A file missing from the listing fails at once instead of waiting out the time.
				assertNotNull(name[0], file);
				// done stays true only while no file shows Parsing....
				done &= !"Parsing...".equals(file.get("upload_status"));
			}
			if (done || System.currentTimeMillis() > end) {
				return files;
			}
		}
	}

	private JSONObject row(JSONArray rows) {
		// A null answer fails here with the raw body instead of throwing NullPointerException on
		// size().
		assertNotNull(client.body, rows);
		assertEquals(client.body, 1, rows.size());
		return (JSONObject) rows.get(0);
	}
}
