/*
 * A TimerTask that runs the billing calculation for one service name and logs start and end times.
 * Exceptions are printed, not thrown, so they never escape run() and stop the Timer thread.
 */
package com.ibm.pmq.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

public class BillingScheduleTask extends TimerTask {
	private String serviceName="";

	public BillingScheduleTask(String serviceN){
		serviceName = serviceN;
	}

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	public void run() {
		ProcessJobReturnMsg.systemPrintLogMsg("starting of billing calculation:"+sdf.format(new Date()));
		try {
			DiskUsage.billingCal(serviceName);
			ProcessJobReturnMsg.systemPrintLogMsg("ending of billing calculation:"+sdf.format(new Date()));
			System.gc();
		} catch (Exception e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
		}
	}
}
