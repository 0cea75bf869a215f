/*
 * A timer task that runs IotFileParsing.iotFileChecking for the given service with the flags true
 * and false. When the role string is exactly "true", it runs on every tick; otherwise it runs only
 * when ServiceServerDao.getServerName for iot_new_file_detection returns an empty name. Start and
 * end times are logged, and a garbage collection is requested after each pass.
 */
package com.ibm.pq.common.jobs;

import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.ServiceServerDao;
import com.ibm.pq.common.utils.IotFileParsing;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

/**
 * this class is used to trigger file detection scheduler which runs as a timer.
 */
public class IotNewFileScheduleTask extends TimerTask {
    private String serviceName = "";
    private String serverRole = "";

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public IotNewFileScheduleTask(String serviceN, String role) {
        serviceName = serviceN;
        serverRole = role;
    }

    @Override public void run() {

        // This is a case-sensitive match, so any other role value, including "TRUE", takes the
        // checking branch.
        if (serverRole.equals("true")) {

            ProcessJobReturnMsg.systemPrintLogMsg("starting of IoT new file detection scheduler:" + sdf.format(new Date()));

            try {
                IotFileParsing.iotFileChecking(serviceName, true, false, null);

                ProcessJobReturnMsg.systemPrintLogMsg("ending of IoT new file detection scheduler:" + sdf.format(new Date()));

                System.gc();
            } catch (Exception e) {
                // Failures are logged and not rethrown, so the Timer keeps scheduling later runs.
                ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            }

        } else {
            ProcessJobReturnMsg.systemPrintLogMsg("checked primary node of IoT new file detection scheduler at :" + sdf
                .format(new Date()));

            String server = ServiceServerDao.getServerName("iot_new_file_detection");

            // A non-empty name means another server holds this job, and the tick does nothing
            // beyond the log line above.
            if (server.isEmpty()) {
                ProcessJobReturnMsg.systemPrintLogMsg("starting of IoT new file detection scheduler:" + sdf.format(new Date()));
                try {

                    IotFileParsing.iotFileChecking(serviceName, true, false, null);

                    ProcessJobReturnMsg.systemPrintLogMsg("ending of IoT new file detection scheduler:" + sdf.format(new Date()));

                    System.gc();
                } catch (Exception e) {
                    ProcessJobReturnMsg.exceptionPrintStackTrace(e);
                }

            }

        }

    }

}
