package com.ibm.pq.common.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.BillingScheduleTask;
import com.ibm.pmq.common.utils.PCUtils;

/**
 * The daily billing run as the web app schedules it (start_billing): each tenant's usage is posted to
 * the provisioning console stand-in, which appends the post to billing.log in its folder (CONSOLE_DIR,
 * default var/console). Needs the console, the servers and the pqtenant setup.
 */
public class BillingScheduleTaskTest {

	@Test
	public void billingRunPostsEachTenantsUsageToTheConsole() throws Exception {
		String dir = System.getenv("CONSOLE_DIR") == null ? "var/console" : System.getenv("CONSOLE_DIR");
		File log = new File(dir, "billing.log");
		long before = log.length();
		new BillingScheduleTask("pq").run();

		RandomAccessFile in = new RandomAccessFile(log, "r");
		in.seek(before);
		byte[] added = new byte[(int) (in.length() - before)];
		in.readFully(added);
		in.close();
		String[] posts = new String(added, "UTF-8").trim().split("\n");
		JSONObject post = JSONObject.parse(posts[posts.length - 1]);
		assertEquals("pq", post.get("solution"));
		JSONArray data = (JSONArray) post.get("data");
		assertEquals(PCUtils.getTenantList("pq").size(), data.size());
		JSONObject tenant = (JSONObject) data.get(0);
		assertEquals("pqtenant", tenant.get("tenantName"));
		// megabytes, one decimal: the tenant's HDFS folder holds the uploaded and collected files
		assertTrue(tenant.toString(), tenant.get("diskUsages").toString().matches("[0-9]+\\.[0-9]M"));
	}
}
