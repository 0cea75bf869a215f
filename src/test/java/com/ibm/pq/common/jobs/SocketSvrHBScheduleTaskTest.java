package com.ibm.pq.common.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.Test;

import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pq.common.utils.CommonStrProcessor;

/**
 * The collector heartbeat: the web app started the collector (start_iot_data_collector); once it is
 * killed, the heartbeat finds its port silent and starts it again through
 * lib/configuration/start_iot_datacollector.sh. Needs the started web app, the servers and mosquitto.
 */
public class SocketSvrHBScheduleTaskTest {
	private final int port = Integer.valueOf(ConfigProperties.getPropertyValue("pq", "data_collector_port", "9092"));

	@Test
	public void heartbeatRestartsAKilledCollector() throws Exception {
		String old = CommonStrProcessor.getProcessIdByName("SocketServer pq");
		assertFalse("no collector running", old.isEmpty());
		new ProcessBuilder("kill", "-9", old).start().waitFor();
		for (int i = 0; i < 20 && answers(); i++) {
			Thread.sleep(500);
		}
		new SocketSvrHBScheduleTask().run();
		// another web app's heartbeat may restart it too: a new process that answers
		String pid = "";
		for (int i = 0; i < 120 && (pid.isEmpty() || pid.equals(old) || !answers()); i++) {
			Thread.sleep(1000);
			pid = CommonStrProcessor.getProcessIdByName("SocketServer pq");
		}
		assertTrue("collector not restarted (pid " + pid + ")", !pid.isEmpty() && !pid.equals(old) && answers());
	}

	private boolean answers() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("localhost", port), 1000);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
