/*
 * A periodic timer task that starts queued jobs assigned to one host and removes that host's
 * long-running jobs from the HBase queue. Each run takes one snapshot from
 * TenantUserDao.getAllInQueueJobs, fills free parse slots first and then free analysis slots, both
 * under a shared total limit read from the pq configuration. A job starts by first writing
 * job_status running through putJob2Queue and then launching its command_info with runSparkJob.
 * Finally, this host's running jobs older than 24 hours are deleted in one call to deleteJobs.
 */
package com.ibm.pq.common.jobs;

import com.ibm.ife.configuration.SysPropConfiguration;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.TenantUserDao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * This class is used to check the job queue periodically
 */

public class CheckJobQueueScheduleTask extends TimerTask {

    /**
     * Compared with each job's host_name; only jobs whose host_name equals it exactly are started
     * or removed by this task.
     */
    String hostName = "";

    public CheckJobQueueScheduleTask(String hostName) {
        this.hostName = hostName;
    }

    @Override
    public void run() {
        try {

            JSONObject allJobs = TenantUserDao.getAllInQueueJobs();

            JSONArray allRunningParseJobs = (JSONArray) allJobs.get("allRunningParseJobs");
            JSONArray allRunningAnaJobs = (JSONArray) allJobs.get("allRunningAnaJobs");
            JSONArray allWaitingParseJobs = (JSONArray) allJobs.get("allWaitingParseJobs");
            JSONArray allWaitingAnaJobs = (JSONArray) allJobs.get("allWaitingAnaJobs");

            SysPropConfiguration spc = SysPropConfiguration.getInstance();
            // Limits come as strings, with defaults of 6 parse, 6 analysis and 10 in total; a
            // non-numeric value makes Integer.valueOf throw in the loop test, ending the run in
            // the catch.
            String maxFileParseJobs = spc.getValue("pq", "max_file_parser_request", "6");
            String maxPQAnaJobs = spc.getValue("pq", "max_analysis_request", "6");
            String maxAllJobs = spc.getValue("pq", "max_job_request", "10");
            // the running jobs: a started waiting job counts once it runs (jobNumbers counts the waiting too)
            Integer allCurrentJobNum = allRunningParseJobs.size() + allRunningAnaJobs.size();
            Integer allRunningParseJobNum = allRunningParseJobs.size();
            Integer allRunningAnaJobNum = allRunningAnaJobs.size();

            // Worked example with the defaults: 4 running parse and 3 running analysis jobs make
            // 7; this loop may start 2 parse jobs (parse 6, total 9), then the analysis loop may
            // start 1 (total 10).
            while (allCurrentJobNum < Integer.valueOf(maxAllJobs) && allRunningParseJobNum < Integer
                .valueOf(maxFileParseJobs)) {

                // Iterating a copy lets the started job be removed from allWaitingParseJobs
                // without disturbing the loop over its elements.
                JSONArray tmpAllWaitingParseJobs = (JSONArray) allWaitingParseJobs.clone();

                if (tmpAllWaitingParseJobs.isEmpty()) {
                    break;
                }

                boolean started = false;

                for (Object tmpParseJobObj : tmpAllWaitingParseJobs) {

                    JSONObject parseJobJSON = (JSONObject) tmpParseJobObj;

                    if (hostName.equals(parseJobJSON.get("host_name"))) {
                        Map<String, String> jobMap = new HashMap<String, String>();
                        jobMap.put("job_status", "running");
                        // The row is marked running before the command starts, so a later scan
                        // sees it as running; if the write fails, the job stays waiting and the
                        // next candidate is tried.
                        if (!TenantUserDao.putJob2Queue(jobMap, parseJobJSON.get("jobId").toString())) {
                            continue;
                        }
                        runSparkJob(parseJobJSON.get("command_info").toString());
                        allCurrentJobNum++;
                        allRunningParseJobNum++;
                        allWaitingParseJobs.remove(parseJobJSON);
                        started = true;
                        // At most one job starts per pass, after which both limits are checked
                        // again.
                        break;
                    }

                }

                // no waiting parse job left for this host
                if (!started) {
                    break;
                }

            }

            while (allCurrentJobNum < Integer.valueOf(maxAllJobs) && allRunningAnaJobNum < Integer
                .valueOf(maxPQAnaJobs)) {

                // Same pattern as the parse loop, bounded by maxPQAnaJobs and by a total that
                // already includes the parse jobs started above.
                JSONArray tmpAllWaitingAnaJobs = (JSONArray) allWaitingAnaJobs.clone();

                if (tmpAllWaitingAnaJobs.isEmpty()) {
                    break;
                }

                boolean started = false;

                for (Object tmpAnaJobObj : tmpAllWaitingAnaJobs) {

                    JSONObject anaJobJSON = (JSONObject) tmpAnaJobObj;

                    if (hostName.equals(anaJobJSON.get("host_name"))) {

                        Map<String, String> jobMap = new HashMap<String, String>();
                        jobMap.put("job_status", "running");
                        if (!TenantUserDao.putJob2Queue(jobMap, anaJobJSON.get("jobId").toString())) {
                            continue;
                        }
                        runSparkJob(anaJobJSON.get("command_info").toString());
                        allCurrentJobNum++;
                        allRunningAnaJobNum++;
                        allWaitingAnaJobs.remove(anaJobJSON);
                        started = true;
                        break;
                    }

                }

                // no waiting analysis job left for this host
                if (!started) {
                    break;
                }

            }

            Long currentTime = System.currentTimeMillis();
            List<String> delJobIds = new ArrayList<String>();

            // Uses the snapshot's running lists, so jobs started in this run are not checked until
            // a later run.
            for (Object tmpParseJobObj : allRunningParseJobs) {

                JSONObject parseJobJSON = (JSONObject) tmpParseJobObj;
                String jobId = parseJobJSON.get("jobId").toString();
                // The job ID must start with epoch milliseconds before its first underscore; for
                // example, jobId 1000_a gives a start time of 1000. An ID without an underscore
                // makes substring throw and ends the run in the catch.
                Long jobStartTime = Long.valueOf(jobId.substring(0, jobId.indexOf("_")));

                if (hostName.equals(parseJobJSON.get("host_name"))) {

                    // 24 * 3600000 is 86,400,000 ms, so jobs running longer than 24 hours are
                    // collected; only their queue rows are deleted here.
                    if ((currentTime - jobStartTime) > 24 * 3600000) {
                        delJobIds.add(jobId);
                    }
                }

            }

            for (Object tmpAnaJobObj : allRunningAnaJobs) {

                JSONObject anaJobJSON = (JSONObject) tmpAnaJobObj;
                String jobId = anaJobJSON.get("jobId").toString();
                Long jobStartTime = Long.valueOf(jobId.substring(0, jobId.indexOf("_")));

                if (hostName.equals(anaJobJSON.get("host_name"))) {

                    if ((currentTime - jobStartTime) > 24 * 3600000) {
                        delJobIds.add(jobId);
                    }
                }

            }

            // One batch delete covers both job kinds and is skipped when nothing has run too long.
            if (!delJobIds.isEmpty()) {
                TenantUserDao.deleteJobs(delJobIds);
            }

            return;

        } catch (Exception e) {
            // Catching everything keeps exceptions from reaching the Timer thread, so later runs
            // still happen.
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
        }
    }

    /**
     * Starts a queued job's command (its command_info) with bash in the background, without waiting
     * for it; its output goes to this server's output.
     */
    public static void runSparkJob(String commandInfo) throws IOException {
        // bash -c runs the whole string as one shell command line, so quoting, pipes and
        // redirections inside command_info are interpreted by the shell.
        String[] sparkCommandList = {"bash", "-c", commandInfo};
        ProcessBuilder pb = new ProcessBuilder(sparkCommandList);
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        Process process = pb.start();
        // Closing the child's standard input lets a command that reads input see end of file
        // instead of waiting.
        process.getOutputStream().close();
    }
}
