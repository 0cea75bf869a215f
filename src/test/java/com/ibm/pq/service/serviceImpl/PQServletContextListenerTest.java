package com.ibm.pq.service.serviceImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.Test;

import com.ibm.pq.common.dao.ServiceServerDao;

/**
 * Server names: a web app records this host for each role it runs (service_config) at startup and
 * blanks them at shutdown; it leaves the names of roles it does not run. Runs a second web app like bin/webapp.sh does (its class path in var/, made
 * by bin/webapp.sh start, and stubs/ on its PATH) on a free port, with the settings of ife_config.properties
 * but without starting the collector, and stops it with SIGTERM.
 */
public class PQServletContextListenerTest {
	private static final String[] ROLES = { "billing", "iot_new_file_detection", "iot_full_file_parse", "analysis_scheduler" };
	private static final String[] FLAGS = { "start_billing", "start_iot_new_file_detection", "start_iot_full_file_parse", "start_analysis_scheduler" };

	@Test
	public void startupNamesThisHostForEnabledRolesAndShutdownBlanksThem() throws Exception {
		Properties settings = new Properties();
		settings.load(new FileInputStream("ife_config.properties"));
		settings.setProperty("pq.start_iot_data_collector", "false");
		// a role this host does not run keeps the name another host recorded, at startup and shutdown
		settings.setProperty("pq.start_iot_full_file_parse", "false");
		File config = new File("target/ife_config_servernames.properties");
		settings.store(new FileOutputStream(config), null);
		String[] before = new String[ROLES.length];
		for (int i = 0; i < ROLES.length; i++) {
			before[i] = ServiceServerDao.getServerName(ROLES[i]);
			ServiceServerDao.putServerName(ROLES[i], expected(settings, i, ""));
		}
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String classPath = new String(Files.readAllBytes(Paths.get("var/classpath-container.txt")), StandardCharsets.UTF_8).trim()
				+ ":var/webapp/classes:var/lib/*";
		ProcessBuilder webappCommand = new ProcessBuilder("java", "--add-opens=java.base/java.lang=ALL-UNNAMED", "--add-opens=java.base/java.nio=ALL-UNNAMED",
				"--add-opens=java.base/sun.nio.ch=ALL-UNNAMED", "-Dife.config=" + config.getPath(), "-cp", classPath, "stubs.jetty.WebAppServer",
				String.valueOf(port), "src/main/webapp", "var/webapp/classes", "stubs/webapp-users.properties", "src/main/liberty/usr", "pq")
				.redirectErrorStream(true).redirectOutput(new File("target/webapp-servernames.log"));
		// the spark-submit stand-in for the jobs it may start, as bin/webapp.sh does
		webappCommand.environment().put("PATH", new File("stubs").getAbsolutePath() + ":" + System.getenv("PATH"));
		Process webapp = webappCommand.start();
		try {
			for (int i = 0; i < 120 && !listening(port); i++) {
				Thread.sleep(1000);
			}
			assertTrue("second web app not up, see target/webapp-servernames.log", listening(port));
			String host = InetAddress.getLocalHost().getHostName();
			for (int i = 0; i < ROLES.length; i++) {
				assertEquals(ROLES[i], expected(settings, i, host), ServiceServerDao.getServerName(ROLES[i]));
			}
			webapp.destroy();
			webapp.waitFor();
			for (int i = 0; i < ROLES.length; i++) {
				assertEquals(ROLES[i], expected(settings, i, ""), ServiceServerDao.getServerName(ROLES[i]));
			}
		} finally {
			webapp.destroyForcibly();
			// the names the web app under test had claimed
			for (int i = 0; i < ROLES.length; i++) {
				ServiceServerDao.putServerName(ROLES[i], before[i]);
			}
		}
	}

	private static String expected(Properties settings, int role, String ifRun) {
		return "true".equals(settings.getProperty("pq." + FLAGS[role])) ? ifRun : "otherhost";
	}

	private static boolean listening(int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("localhost", port), 1000);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
