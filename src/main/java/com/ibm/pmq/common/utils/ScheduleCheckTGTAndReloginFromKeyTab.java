/*
 * Keeps a single process-wide timer that periodically refreshes Kerberos credentials for one HBase
 * connection. getTimer creates the instance on its first call, and the constructor schedules
 * RemindTask. Later calls return that same instance whatever server name they pass. Each run
 * closes the cached connection, re-logs in from the keytab and reopens the connection.
 */
package com.ibm.pmq.common.utils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.security.UserGroupInformation;

public class ScheduleCheckTGTAndReloginFromKeyTab {
	
	private static Timer timer;
	private static ScheduleCheckTGTAndReloginFromKeyTab scheduleCheckTGTAndReloginFromKeyTab;
	
	private ScheduleCheckTGTAndReloginFromKeyTab(String serverName){
		scheduleCheckTGTAndReloginFromKeyTab = this;
		timer = new Timer();
		// The first run comes after 1 hour (3,600,000 ms) and later runs every 6 hours (21,600,000
		// ms).
		timer.schedule(new RemindTask(serverName), 1000 * 60 * 60 , 1000 * 60 * 360 );
	}
	
	public static synchronized ScheduleCheckTGTAndReloginFromKeyTab getTimer(String serverName){
		if (scheduleCheckTGTAndReloginFromKeyTab == null)
			scheduleCheckTGTAndReloginFromKeyTab = new ScheduleCheckTGTAndReloginFromKeyTab(serverName);
		return scheduleCheckTGTAndReloginFromKeyTab;
	}
	
	class RemindTask extends TimerTask{
		String server = "";
		public RemindTask(String serverName) {
			server = serverName;
		}
		@Override
		public void run() {
			try {
				Connection connection = HbaseConnection.connectionMap.get(server);
				// The refresh is skipped when the server has no open connection.
				if (connection != null && !connection.isClosed()){
					ProcessJobReturnMsg.systemPrintLogMsg("start to check TGT and relogin from keytab at " + new Date().toString());
					// The connection is closed before the relogin and reopened after it, so that
					// the new connection picks up the refreshed ticket.
					HbaseConnection.closeConnection(server);
					UserGroupInformation.getCurrentUser().checkTGTAndReloginFromKeytab();
					HbaseConnection.getHbaseConnection(server);
				}
				System.gc();
			} catch (Exception e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			}
		}
	}
}
