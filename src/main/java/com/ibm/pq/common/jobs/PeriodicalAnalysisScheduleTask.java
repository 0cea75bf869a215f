/*
 * A timer task that runs PeriodicalAnalyze.periodicalAnalyze for a service with a time value
 * aligned to a fixed interval in seconds. When the role is exactly "true", it runs on every tick;
 * otherwise it runs only when ServiceServerDao.getServerName for analysis_scheduler returns an
 * empty name. The time passed is the local wall-clock time from mapToUTCTime, in seconds, rounded
 * down to a multiple of the interval.
 */
package com.ibm.pq.common.jobs;

import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.ServiceServerDao;
import com.ibm.pq.common.utils.PeriodicalAnalyze;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimerTask;

/**
 * this class is used to schedule the analysis which runs as a timer.
 */

public class PeriodicalAnalysisScheduleTask extends TimerTask {

    private String serviceName = "";
    private String serverRole = "";
    /**
     * Interval length in seconds, kept as text and parsed on each run; a non-numeric value makes
     * parseLong throw, and zero makes the division throw, so the run is only logged.
     */
    private String seconds = "";

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public PeriodicalAnalysisScheduleTask(String serviceN, String secondsIn, String role) {
        serviceName = serviceN;
        serverRole = role;
        seconds = secondsIn;
    }

    @Override public void run() {

        if (serverRole.equals("true")) {

            ProcessJobReturnMsg.systemPrintLogMsg("starting of periodical analysis scheduler execution:" + sdf.format(new Date()));

            try {

                Long secInterval = Long.parseLong(seconds);
                // The result is in seconds: with seconds 3600 and a shifted time of 7,250,000 ms,
                // 7,250,000 / 3,600,000 = 2 and 2 * 3600 = 7200.
                Long time = (mapToUTCTime(System.currentTimeMillis()) / (1000 * secInterval)) * secInterval;

                PeriodicalAnalyze.periodicalAnalyze(serviceName, time.toString());

                ProcessJobReturnMsg.systemPrintLogMsg("ending of periodical analysis scheduler execution:" + sdf.format(new Date()));

                System.gc();
            } catch (Exception e) {
                ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            }

        } else {

            ProcessJobReturnMsg.systemPrintLogMsg("checked primary node of periodical analysis scheduler at :" + sdf
                .format(new Date()));

            String server = ServiceServerDao.getServerName("analysis_scheduler");

            if (server.isEmpty()) {
                ProcessJobReturnMsg.systemPrintLogMsg("starting of periodical analysis scheduler:" + sdf.format(new Date()));
                try {

                    Long secInterval = Long.parseLong(seconds);
                    // Same alignment as in the primary branch, so both roles pass the same value
                    // for the same moment.
                    Long time = (mapToUTCTime(System.currentTimeMillis()) / (1000 * secInterval)) * secInterval;

                    PeriodicalAnalyze.periodicalAnalyze(serviceName, time.toString());

                    ProcessJobReturnMsg.systemPrintLogMsg("ending of periodical analysis scheduler:" + sdf.format(new Date()));

                    System.gc();
                } catch (Exception e) {
                    ProcessJobReturnMsg.exceptionPrintStackTrace(e);
                }

            }

        }

    }

    /**
     * shift the given epoch milliseconds by the local zone and DST offsets
     *
     * @param millionSecond epoch milliseconds
     * @return the shifted milliseconds
     */

    public static Long mapToUTCTime(Long millionSecond) {
        // The offsets come from the default time zone at the given instant, so the DST offset is
        // non-zero only when DST is in effect at that moment.
        java.util.Calendar cal = java.util.GregorianCalendar.getInstance();
        cal.setTimeInMillis(millionSecond);

        int zoneOffset = cal.get(java.util.Calendar.ZONE_OFFSET);
        int dstOffset = cal.get(java.util.Calendar.DST_OFFSET);
        // Example: in a zone 8 hours ahead with no DST, 28,800,000 ms are added; in a zone behind
        // UTC the offset is negative and the value moves back.
        return millionSecond + (zoneOffset + dstOffset);
    }
}
