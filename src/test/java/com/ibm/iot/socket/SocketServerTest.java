/*
 * Runs one end-to-end pass through the data collector's socket protocol. It makes sure a collector
 * listens on the configured host and port, saves a connection for a fresh user and publishes three
 * device events over MQTT. It then polls HDFS and scans HBase to check the CSV header, the rows
 * and the single receive record. After a disconnect it checks that a later event is not written,
 * and it probes an empty request, a request without process_type and a request sent in two writes.
 * stopCollector kills a collector started from this build and deletes the run's HDFS folder and
 * receive rows by the per-run userId.
 */
package com.ibm.iot.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.socket.SocketClient;
import com.ibm.pmq.common.socket.SocketUtil;
import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pmq.common.utils.HbaseConnection;
import com.ibm.pmq.common.utils.HdfsConnection;
import com.ibm.pmq.common.utils.TableNameConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;

/**
 * The IoT data collector as the web app starts it: a saved connection's device events, published to
 * the platform's MQTT broker, land as a CSV file in the tenant's HDFS raw folder and as a receive
 * record in HBase, until the connection is disconnected. Needs HBase, HDFS and mosquitto running and
 * the schema applied for tenant pqtenant.
 */
public class SocketServerTest {
	private static final String TENANT = "pqtenant";
	private static final String ORG = "pqorg";
	private static final String TOPIC = "iot-2/pqorg/type/sensor/id/dev01/evt/status/fmt/json";
	/**
	 * The timestamp suffix gives every run its own user, so its folder and receive rows stay apart
	 * from earlier runs and can be deleted by prefix.
	 */
	private final String userId = "iotuser" + System.currentTimeMillis();
	/**
	 * Hosts are '+'-separated in the property; collectorAnswers and the raw socket check use only
	 * the first.
	 */
	private final String[] collectors = ConfigProperties.getPropertyValue("pq", "collector_socket_server", "localhost").split("\\+");
	private final int port = Integer.valueOf(ConfigProperties.getPropertyValue("pq", "data_collector_port", "9092"));

	@Test
	public void collectorStoresSavedConnectionsEventsInHdfs() throws Exception {
		// a collector the web app started here already serves; else one is started as the web app does
		if (!collectorAnswers()) {
			// The script gets the test's class path, so the collector runs this build's classes,
			// which is what stopCollector matches on.
			String classPath = System.getProperty("java.class.path");
			Process script = new ProcessBuilder("bash", "lib/configuration/start_iot_datacollector.sh", "pq", classPath, TENANT)
					.inheritIO().start();
			assertEquals(0, script.waitFor());
			// Waits up to 120 × 500 ms, about a minute, for the port; if it never opens, nothing
			// fails here, and the save request below fails instead.
			for (int i = 0; i < 120 && !collectorAnswers(); i++) {
				Thread.sleep(500);
			}
		}

		JSONObject connection = new JSONObject();
		connection.put("process_type", "save_connection");
		connection.put("tenant_name", TENANT);
		connection.put("user_id", userId);
		connection.put("org_id", ORG);
		connection.put("api_key", "a-pqorg-pqkey01");
		connection.put("auth_token", "pqtoken01");
		connection.put("parser_interval", "86400");
		// One device entry whose type, ID and event type match TOPIC.
		connection.put("devices", JSONArray.parse("[{\"deviceType\":\"sensor\",\"deviceIds\":[\"dev01\"],\"eventTypes\":[\"status\"]}]"));
		assertEquals("successed", SocketClient.socketRequest(connection.toString(), collectors));

		// The client ID repeats the topic's org, device type and device ID.
		MqttClient device = new MqttClient("tcp://localhost:1883", "d:pqorg:sensor:dev01", new MemoryPersistence());
		device.connect();
		for (int i = 1; i <= 3; i++) {
			// Publishes temp 21.5, 22.5 and 23.5, each with pressure 101, at QoS 1 and not
			// retained.
			device.publish(TOPIC, ("{\"d\":{\"temp\":2" + i + ".5,\"pressure\":101}}").getBytes("UTF-8"), 1, false);
			Thread.sleep(300);
		}
		FileSystem fs = HdfsConnection.getHDFSFileSystem(TENANT, "pq");
		Path folder = new Path(HdfsConnection.hdfsRawFilePath("pq", TENANT, "IOT/" + userId + "/" + ORG + "/sensor"));
		List<String> lines = new ArrayList<String>();
		// Polls for up to a minute until the header plus three rows are present; readCsv rereads
		// every file on each pass.
		for (int i = 0; i < 120 && lines.size() < 4; i++) {
			Thread.sleep(500);
			lines = readCsv(fs, folder);
		}
		assertEquals(4, lines.size());
		// Data columns follow the five fixed ones, here pressure before temp, the reverse of the
		// payload order.
		assertEquals("TIMESTAMP,ORG_ID,DEVICE_TYPE,DEVICE_ID,EVENT_TYPE,pressure,temp", lines.get(0));
		for (int i = 1; i <= 3; i++) {
			// Only the row ends are compared, since each row starts with its TIMESTAMP; the
			// integer 101 appears as 101.0.
			assertTrue(lines.get(i), lines.get(i).endsWith(",pqorg,sensor,dev01,status,101.0,2" + i + ".5"));
		}

		Table receiveData = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(TableNameConfig.getIotReceiveData(TENANT)));
		List<Result> records = new ArrayList<Result>();
		try (ResultScanner scanner = receiveData.getScanner(new Scan().setRowPrefixFilter(Bytes.toBytes(userId + "_")))) {
			for (Result record : scanner) {
				records.add(record);
			}
		}
		receiveData.close();
		// Three events give one receive record, whose column_name matches the CSV data columns and
		// whose is_parsed is "0".
		assertEquals(1, records.size());
		assertEquals("sensor", value(records.get(0), "device_type"));
		assertEquals("pressure,temp", value(records.get(0), "column_name"));
		assertEquals(ORG, value(records.get(0), "org_id"));
		assertEquals("0", value(records.get(0), "is_parsed"));

		JSONObject disconnect = new JSONObject();
		disconnect.put("process_type", "disconnect");
		disconnect.put("user_id", userId);
		disconnect.put("org_id", ORG);
		assertEquals("successed", SocketClient.socketRequest(disconnect.toString(), collectors));
		// This event comes after the disconnect, so after 3 s the file must still hold the header
		// and three rows.
		device.publish(TOPIC, "{\"d\":{\"temp\":30.5,\"pressure\":101}}".getBytes("UTF-8"), 1, false);
		device.disconnect();
		Thread.sleep(3000);
		assertEquals(4, readCsv(fs, folder).size());
		fs.close();

		// An empty request is answered "successed", and one without process_type is answered
		// "failed".
		assertEquals("successed", SocketClient.socketRequest("", collectors));
		assertEquals("failed", SocketClient.socketRequest("{\"user_id\":\"" + userId + "\"}", collectors));
		// a request that arrives in two parts is read whole
		try (Socket socket = new Socket(collectors[0], port)) {
			// Sends the first 10 characters, then the rest half a second later; shutdownOutput
			// ends the request before the reply is read.
			socket.getOutputStream().write(disconnect.toString().substring(0, 10).getBytes("UTF-8"));
			Thread.sleep(500);
			socket.getOutputStream().write(disconnect.toString().substring(10).getBytes("UTF-8"));
			socket.shutdownOutput();
			assertEquals("successed", SocketUtil.readStrFromStream(socket.getInputStream()));
		}
	}

	@After
	public void stopCollector() throws Exception {
		// the collector started from this build's class path
		String classes = new File("target/classes").getAbsolutePath();
		// Lists the user's processes as pid and full command line, so that only a SocketServer pq
		// whose class path holds this build's target/classes is killed.
		Process ps = new ProcessBuilder("ps", "x", "-o", "pid=,args=").start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(ps.getInputStream()));
		for (String line; (line = reader.readLine()) != null;) {
			if (line.contains("com.ibm.iot.socket.SocketServer pq") && line.contains(classes)) {
				// The pid is the first space-separated field once the leading padding is trimmed.
				new ProcessBuilder("kill", line.trim().split(" ")[0]).start().waitFor();
			}
		}
		// this run's file and receive records, so that no file detection picks them up
		FileSystem fs = HdfsConnection.getHDFSFileSystem(TENANT, "pq");
		// Recursive delete of the whole folder of this run's user.
		fs.delete(new Path(HdfsConnection.hdfsRawFilePath("pq", TENANT, "IOT/" + userId)), true);
		fs.close();
		// Rows are deleted while the scan over them is still open.
		try (Table receiveData = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(TableNameConfig.getIotReceiveData(TENANT)));
				ResultScanner scanner = receiveData.getScanner(new Scan().setRowPrefixFilter(Bytes.toBytes(userId + "_")))) {
			for (Result record : scanner) {
				receiveData.delete(new Delete(record.getRow()));
			}
		}
	}

	private boolean collectorAnswers() {
		try (Socket socket = new Socket()) {
			// One-second connect timeout; any failure, an unknown host included, counts as not
			// listening.
			socket.connect(new InetSocketAddress(collectors[0], port), 1000);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static List<String> readCsv(FileSystem fs, Path folder) throws Exception {
		List<String> lines = new ArrayList<String>();
		// A folder that does not exist yet gives no lines, so the polling loop simply tries again.
		if (!fs.exists(folder)) {
			return lines;
		}
		// Lines of every file under the folder are appended in listing order, so a second file
		// would push the count above four.
		RemoteIterator<LocatedFileStatus> files = fs.listFiles(folder, true);
		while (files.hasNext()) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(fs.open(files.next().getPath()), "UTF-8"))) {
				for (String line; (line = reader.readLine()) != null;) {
					lines.add(line);
				}
			}
		}
		return lines;
	}

	private static String value(Result record, String column) {
		// Bytes.toString returns null for a missing column, which then fails the equality checks.
		return Bytes.toString(record.getValue(Bytes.toBytes("config_info"), Bytes.toBytes(column)));
	}
}
