/*
 * On web-application start, reads the "pq" configuration, records this host as the server for each
 * enabled job, and schedules background work on a daemon Timer and a five-thread scheduled
 * executor. Billing is scheduled only when enabled. The IoT full-file, IoT new-file and
 * periodical-analysis tasks are always scheduled and receive their start flag. The flags are kept
 * in fields so contextDestroyed blanks the recorded server name only for the jobs this instance
 * claimed, before it stops the timer and executor.
 */
package com.ibm.pq.service.serviceImpl;

import com.ibm.ife.configuration.SysPropConfiguration;
import com.ibm.pmq.common.utils.BillingScheduleTask;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.ServiceServerDao;
import com.ibm.pq.common.jobs.CheckJobQueueScheduleTask;
import com.ibm.pq.common.jobs.GrantWrite2Tenant;
import com.ibm.pq.common.jobs.IotFullFileScheduleTask;
import com.ibm.pq.common.jobs.IotNewFileScheduleTask;
import com.ibm.pq.common.jobs.PeriodicalAnalysisScheduleTask;
import com.ibm.pq.common.jobs.SocketSvrHBScheduleTask;
import com.ibm.pq.common.utils.CommonStrProcessor;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

@WebListener
public class PQServletContextListener implements ServletContextListener
{

    private Timer timer = null;
    /**
     * These defaults of "false" mean a shutdown that runs without a prior contextInitialized
     * blanks no server names.
     */
    String startBilling = "false";
    String startIotNewFile = "false";
    String startIotFullFile = "false";
    String startAnaScheduler = "false";
    
    /**
     * shutdownNow on shutdown interrupts running tasks and discards queued ones.
     */
    ScheduledExecutorService service = null;

    public void contextDestroyed(ServletContextEvent event) {
        ProcessJobReturnMsg.systemPrintLogMsg("servletContext is destroying");
        if(startBilling.equals("true")) {
        	ProcessJobReturnMsg.systemPrintLogMsg("put server name of billing to blank. ");
        	ServiceServerDao.putServerName("billing", "");
        }
        if(startIotNewFile.equals("true")) {
        	ProcessJobReturnMsg.systemPrintLogMsg("put server name of iot new file defection to blank. ");
        	ServiceServerDao.putServerName("iot_new_file_detection", "");
        }
        if(startIotFullFile.equals("true")) {
        	ProcessJobReturnMsg.systemPrintLogMsg("put server name of iot full file parse to blank. ");
        	ServiceServerDao.putServerName("iot_full_file_parse", "");
        }
        if(startAnaScheduler.equals("true")) {
        	ProcessJobReturnMsg.systemPrintLogMsg("put server name of analysis scheduler to blank. ");
        	ServiceServerDao.putServerName("analysis_scheduler", "");
        }
        if (timer != null) {
            timer.cancel();
        }
        if (service != null) {
            service.shutdownNow();
        }
        ProcessJobReturnMsg.systemPrintLogMsg("servletContext destroyed");
    }

    public void contextInitialized(ServletContextEvent event) {
    	SysPropConfiguration spc = SysPropConfiguration.getInstance();
    	// All intervals are in seconds; billing's default of 86400 is one day. A non-numeric value
    	// makes a later Long.valueOf throw, which aborts the rest of startup.
    	String billingInterval = spc.getValue("pq", "billing_interval", "86400");
    	startBilling = spc.getValue("pq", "start_billing", "false");
    	String iotNewFileInterval = spc.getValue("pq", "iot_new_file_detection_interval", "120");
    	startIotNewFile = spc.getValue("pq", "start_iot_new_file_detection", "true");
    	String iotFullFileInterval = spc.getValue("pq", "iot_full_file_parse_interval", "86400");
    	startIotFullFile = spc.getValue("pq", "start_iot_full_file_parse", "true");
    	String periodicalAnalysisMinInterval = spc.getValue("pq", "periodical_analysis_min_interval", "300");
    	startAnaScheduler = spc.getValue("pq", "start_analysis_scheduler", "true");
    	String startDataCollector = spc.getValue("pq", "start_iot_data_collector", "true");
    	String hostName;
		try {
			// The host name is what gets recorded as the owning server; "primary" is used when the
			// local host cannot be resolved.
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			hostName = "primary";
		}
    	
        ProcessJobReturnMsg.systemPrintLogMsg("servletContext initialized");
        timer = new Timer(true);
        service = Executors.newScheduledThreadPool(5);
        
     // daily billing
        if("true".equals(startBilling))
        {
	        // The first billing run falls on the next local midnight; if the calendar step fails,
	        // date stays at now and billing starts at once.
	        Date date = new Date();
	        try
	        {
	            Calendar calendar = new GregorianCalendar();
	            calendar.setTime(date);
	            calendar.add(Calendar.DATE, 1);
	            calendar.set(Calendar.HOUR_OF_DAY, 0);
	            calendar.set(Calendar.MINUTE, 0);
	            calendar.set(Calendar.SECOND, 0);
	            calendar.set(Calendar.MILLISECOND, 0);
	            date = calendar.getTime();
	        }
	        catch (Exception e)
	        {
	            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
	        }
	        
	        if("true".equals(startBilling)) {
	        	ServiceServerDao.putServerName("billing", hostName);
	        }
	        BillingScheduleTask  billingTask = new BillingScheduleTask("pq");
	        // Timer periods are in milliseconds, hence the factor of 1000.
	        timer.scheduleAtFixedRate(billingTask, date, Long.valueOf(billingInterval) * 1000);
        }
        
        //daily full file matching enqueue job
		long currentTime = System.currentTimeMillis();
		long delay = 0;
		try {
			Calendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(currentTime);
			// start at 00:10 of the next day
			calendar.add(Calendar.DATE, 1);  //full files update
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 10); // mins
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			Long startTime = calendar.getTimeInMillis();
			// Example: at 23:50 the start is 00:10 two days' date later by one, so delay is
			// 1,200,000 ms, passed below as 1200 seconds; if the calendar step fails, delay stays
			// 0 and the task runs at once.
			delay = startTime - currentTime;
		} catch (Exception e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
		}
		
        if("true".equals(startIotFullFile)) {
        	ServiceServerDao.putServerName("iot_full_file_parse", hostName);
        }
    	IotFullFileScheduleTask iotFullFileSch = new IotFullFileScheduleTask("pq", startIotFullFile);
		service.scheduleAtFixedRate(iotFullFileSch, delay/1000,  Long.valueOf(iotFullFileInterval), TimeUnit.SECONDS);

    	//iot new file detection scheduler
        if("true".equals(startIotNewFile)) {
        	ServiceServerDao.putServerName("iot_new_file_detection", hostName);
        }
    	IotNewFileScheduleTask iotNewFileSch = new IotNewFileScheduleTask("pq", startIotNewFile);
    	// Fixed delay means each run starts the interval after the previous one finishes, so slow
    	// detections never overlap.
    	service.scheduleWithFixedDelay(iotNewFileSch, 0l,  Long.valueOf(iotNewFileInterval), TimeUnit.SECONDS);

    	//periodical analysis scheduler, aligned to the next multiple of the minimum interval
		Long time = System.currentTimeMillis() / 1000;
		Long minInterval = Long.valueOf(periodicalAnalysisMinInterval);
		// Example: time 1000 s and interval 300 give (3+1)*300-1000 = 200, so the first run is at
		// 1200. When time is already a multiple, start is a full interval, not 0. An interval of 0
		// throws ArithmeticException.
		Long start = (time / minInterval + 1) * minInterval - time;

        if("true".equals(startAnaScheduler)) {
        	ServiceServerDao.putServerName("analysis_scheduler", hostName);
        }
        PeriodicalAnalysisScheduleTask pasTask = new PeriodicalAnalysisScheduleTask("pq", periodicalAnalysisMinInterval, startAnaScheduler);
    	service.scheduleAtFixedRate(pasTask, start, minInterval, TimeUnit.SECONDS);

    	//socketSvrHBScheduleTask
    	//start the iot data collector and its heartbeat check
        if("true".equals(startDataCollector)) {
        	CommonStrProcessor.exeStartIotDataCollector(CommonStrProcessor.getProcessIdByName("SocketServer pq"));
        	Runnable socketSvrHBScheduleTask = new SocketSvrHBScheduleTask();
    	    // The heartbeat check first runs five minutes after startup and then five minutes
    	    // after each run ends.
    	    service.scheduleWithFixedDelay(socketSvrHBScheduleTask, Long.valueOf(  60*5), Long.valueOf(  60*5), TimeUnit.SECONDS);
        }	
        
        //check job queue
        CheckJobQueueScheduleTask checkJobQueue = new CheckJobQueueScheduleTask(hostName);
        // Job-queue checks for this host start immediately and repeat 10 seconds after each run
        // ends.
        service.scheduleWithFixedDelay(checkJobQueue, 0l,  10l, TimeUnit.SECONDS);
        
        //grant pq write permission to tenant
        Thread t1 = new Thread(new GrantWrite2Tenant());
        // A plain thread outside the executor, so shutdownNow in contextDestroyed does not stop
        // it.
        t1.start();
    }

}
