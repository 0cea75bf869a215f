/*
 * Reads tenant and user identity from the platform layer, and reads, updates and deletes rows of
 * the HBase job queue table named by TableNameConfig.getTenantConfig(). All methods are static and
 * share no state. Each queue method opens its own Table from the "pq" HBase connection and closes
 * it before returning. Job rows keep their fields as string cells in the user_info family:
 * putJob2Queue writes them, and getAllInQueueJobs reads them back and sorts each row into running
 * or waiting parse or analysis lists. deleteJobs removes rows by the same row keys that
 * getAllInQueueJobs reports as jobId.
 */
package com.ibm.pq.common.dao;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.HbaseConnection;
import com.ibm.pmq.common.utils.PCUtils;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pmq.common.utils.TableNameConfig;
import com.ibm.pmq.common.utils.TenantUserPCDao;
import com.ibm.pq.common.utils.DaoExceptioin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.RegexStringComparator;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * This class is used to retrieve tenant user information and to manage the job queue HBase table
 */

public class TenantUserDao {

    /**
     * Retrieves Tenant Name and User ID by username.
     *
     * @param userName the username of the user
     */
    public static JSONObject getTenantAndUserIDByUserName(String userName) {
        // Stays empty when the lookup returns null or throws, so callers get an empty object
        // rather than null.
        JSONObject result = new JSONObject();
        try {
            // The lookup result may spell its keys either way, tenantName or tenant and userID or
            // userId; when both spellings are present, the first one wins.
            JSONObject usertenant = TenantUserPCDao.getTenantAndUserIDByUserName(userName, "pq");
            if (usertenant != null) {
                String tenantName = usertenant.containsKey("tenantName") ? usertenant
                    .get("tenantName").toString() : usertenant.get("tenant").toString();
                String userID = usertenant.containsKey("userID") ? usertenant
                    .get("userID").toString() : usertenant.get("userId").toString();
                // Both strings are built before either put, so the result holds both keys or
                // neither; if a key is missing under both spellings, toString on the null value
                // throws and the catch leaves the result empty.
                result.put("tenantName", tenantName);
                result.put("userID", userID);
            }
        } catch (Exception e) {
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
        }
        return result;
    }

    /**
     * Retrieve all of the tenant names
     *
     */
    public static List<String> getTenantLst(String service) throws Exception {
        // The empty list is only a placeholder that the list from PCUtils.getTenantList for "pq"
        // replaces; a failure is printed and rethrown unchanged.
        List<String> tenantLst = new ArrayList<String>();
        try {
            tenantLst = PCUtils.getTenantList("pq");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return tenantLst;
    }

    /**
     * Retrieve all of the jobs which are in queue(running or waiting)
     *
     */
    public static JSONObject getAllInQueueJobs() throws DaoExceptioin {

        JSONObject retrunJobs = new JSONObject();
        org.apache.hadoop.hbase.client.Table table = null;
        ResultScanner scanner = null;
        // putJob2Queue and deleteJobs look up the same table name, so all three methods work on
        // one queue table.
        String jobQueueTableName = TableNameConfig.getTenantConfig();

        try {

            table = HbaseConnection.getHbaseConnection("pq").getTable(
                TableName.valueOf(jobQueueTableName));
            Scan scan = new Scan();
            // Only rows whose key the regular expression 1.* matches come back; the filter runs on
            // the region servers, so skipped rows are never sent to this client.
            Filter filter = new RowFilter(CompareFilter.CompareOp.EQUAL, new RegexStringComparator("1.*"));

            // 500 rows are fetched per round trip, and block caching is off so this full scan does
            // not push other data out of the region servers' block cache.
            scan.setCaching(500);
            scan.setCacheBlocks(false);

            scan.setFilter(filter);

            scanner = table.getScanner(scan);

            JSONArray allWaitingParseJobs = new JSONArray();
            JSONArray allWaitingAnaJobs = new JSONArray();
            JSONArray allRunningParseJobs = new JSONArray();
            JSONArray allRunningAnaJobs = new JSONArray();

            // Counts kept rows, running and waiting alike; rows dropped by the required-field
            // check below are not counted.
            int index = 0;

            for (Result res : scanner) {

                byte[] tenantId = null;
                byte[] userId = null;
                byte[] jobType = null;
                byte[] periodAna = null;
                byte[] commandInfo = null;
                byte[] jobStatus = null;
                byte[] serverName = null;
                byte[] usingFiles = null;

                JSONObject jobObj = new JSONObject();

                // The row key becomes jobId; CheckJobQueueScheduleTask reads the digits before its
                // first underscore as the start time in milliseconds.
                jobObj.put("jobId", new String(res.getRow(), "UTF-8"));

                tenantId = res.getValue(Bytes.toBytes("user_info"),
                    Bytes.toBytes("tenant_id"));
                userId = res.getValue(Bytes.toBytes("user_info"),
                    Bytes.toBytes("user_id"));

                jobType = res.getValue(Bytes.toBytes("user_info"), Bytes.toBytes("job_type"));
                periodAna = res.getValue(Bytes.toBytes("user_info"),
                    Bytes.toBytes("period_ana"));
                commandInfo = res.getValue(Bytes.toBytes("user_info"),
                    Bytes.toBytes("command_info"));
                jobStatus = res.getValue(Bytes.toBytes("user_info"),
                    Bytes.toBytes("job_status"));
                serverName = res.getValue(Bytes.toBytes("user_info"),
                    Bytes.toBytes("host_name"));
                usingFiles = res.getValue(Bytes.toBytes("user_info"),
                    Bytes.toBytes("using_files"));

                // tenant_id, job_status, job_type and host_name are required, and a row missing
                // any of them is dropped; a missing user_id or using_files is left out, while a
                // missing period_ana or command_info becomes an empty string.
                if (tenantId == null || jobStatus == null || jobType == null || serverName == null) {
                    continue;
                }

                String jobStatusStr = new String(jobStatus, "UTF-8");
                String jobTypeStr = new String(jobType, "UTF-8");
                String periodAnaStr = periodAna == null ? "" : new String(periodAna, "UTF-8");
                String commandInfoStr = commandInfo == null ? "" : new String(commandInfo, "UTF-8");
                String serverNameStr = new String(serverName, "UTF-8");

                jobObj.put("tenant_id", new String(tenantId, "UTF-8"));
                if (userId != null) {
                    jobObj.put("user_id", new String(userId, "UTF-8"));
                }
                if (usingFiles != null) {
                    jobObj.put("using_files", new String(usingFiles, "UTF-8"));
                }
                jobObj.put("job_type", jobTypeStr);
                jobObj.put("period_ana", periodAnaStr);
                jobObj.put("command_info", commandInfoStr);
                jobObj.put("job_status", jobStatusStr);
                jobObj.put("host_name", serverNameStr);

                // job_type file_parse goes to the parse lists and any other type to the analysis
                // lists; status running means running, and any other status counts as waiting.
                // Example: file_parse with status waiting lands in allWaitingParseJobs.
                if (jobTypeStr.equals("file_parse")) {
                    if (jobStatusStr.equals("running")) {
                        allRunningParseJobs.add(jobObj);
                    } else {
                        allWaitingParseJobs.add(jobObj);
                    }
                } else {
                    if (jobStatusStr.equals("running")) {
                        allRunningAnaJobs.add(jobObj);
                    } else {
                        allWaitingAnaJobs.add(jobObj);
                    }
                }

                index++;

            }

            retrunJobs.put("allRunningAnaJobs", allRunningAnaJobs);
            retrunJobs.put("allWaitingAnaJobs", allWaitingAnaJobs);
            retrunJobs.put("allRunningParseJobs", allRunningParseJobs);
            retrunJobs.put("allWaitingParseJobs", allWaitingParseJobs);
            // jobNumbers equals the total size of the four arrays.
            retrunJobs.put("jobNumbers", index);

        } catch (Exception e) {
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            // Any failure is logged and replaced by a DaoExceptioin, so callers never get a
            // partial result.
            throw new DaoExceptioin("Exceptioin happened during getting variable types");
        } finally {
            // The scanner is closed before its table; either may still be null if the failure came
            // before it was opened.
            if (scanner != null) {
                scanner.close();
            }
            if (table != null) {
                try {
                    table.close();
                } catch (IOException e) {
                    ProcessJobReturnMsg.exceptionPrintStackTrace(e);
                }
            }
        }
        return retrunJobs;
    }

    /**
     * Delete the jobs by row keys
     *
     * @param rowkeys row keys of the jobs to delete
     * @return whether delete the jobs successfully
     */
    public static boolean deleteJobs(List<String> rowkeys) throws DaoExceptioin {

        Table table = null;

        try {
            String tblName = TableNameConfig.getTenantConfig();
            table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tblName));

            List<Delete> delList = new ArrayList<Delete>();

            for (String tmpRowKey : rowkeys) {

                // A Delete built from only a row key removes every column and version of that row.
                Delete delete = new Delete(Bytes.toBytes(tmpRowKey));
                delList.add(delete);

            }

            // All deletes go in one batch call; if it throws, the method returns false and callers
            // cannot tell which rows were removed.
            table.delete(delList);

            table.close();

            return true;

        } catch (Exception e) {

            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            return false;

        } finally {

            if (table != null) {
                try {
                    table.close();
                } catch (IOException e) {
                    ProcessJobReturnMsg.exceptionPrintStackTrace(e);
                    // A return in finally replaces the earlier result, so a failed close reports
                    // false even after the deletes succeeded.
                    return false;
                }
            }

        }

    }

    /**
     * Put the jobs to the hbase queue table
     *
     * @param jobDetailMap column names and values to write into the user_info family
     * @param rowKey       row key of the job
     * @return whether insert the jobs into queue table successfully
     */

    public static boolean putJob2Queue(Map<String, String> jobDetailMap, String rowKey) {

        String tblName = TableNameConfig.getTenantConfig();
        Table table = null;

        try {

            table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tblName));

            // One Put carries all columns, so they are written to the row together; columns not in
            // the map keep their current values, which lets a caller change only job_status.
            Put updatedPut = new Put(Bytes.toBytes(rowKey));

            for (String columnName : jobDetailMap.keySet()) {

                // Each key becomes a qualifier in the user_info family, and each value is stored
                // as UTF-8 bytes, the form getAllInQueueJobs decodes.
                updatedPut.addColumn(Bytes.toBytes("user_info"), Bytes.toBytes(columnName),
                    Bytes.toBytes(jobDetailMap.get(columnName)));
            }

            table.put(updatedPut);

            return true;

        } catch (IOException e) {
            // Only IOException is turned into false; runtime exceptions propagate to the caller.
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            return false;
        } finally {
            if (table != null) {
                try {
                    table.close();
                } catch (IOException e) {
                    ProcessJobReturnMsg.exceptionPrintStackTrace(e);
                    // As in deleteJobs, a failed close turns an earlier true into false.
                    return false;
                }
            }
        }
    }
}
