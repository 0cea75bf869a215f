/*
 * Reads and writes rows of a per-tenant HBase execution status table, all in the column family
 * "execution_detail". Each method resolves the table name from the tenant through TableNameConfig,
 * opens a Table on the "pq" connection and closes it in a finally block. IOExceptions are printed
 * through ProcessJobReturnMsg rather than rethrown, so callers see false or an empty or partly
 * filled map. The write path turns maps of column name to value into one Put per row. The read
 * paths either fetch one row by key, or scan rows whose key starts with a user name and an
 * underscore and collect runtime values for a single execution type.
 */
package com.ibm.pq.common.dao;

import com.ibm.pmq.common.utils.HbaseConnection;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pmq.common.utils.TableNameConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.RegexStringComparator;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * @Description: The Data Operation Object Of The Execution Status Table
 */
public class ExecutionStatusDao {

    public final String TENANT_NAME = "tenant";
    public final String USER_NAME = "Username";
    public final String VARIABLE_NAME = "variable_name";
    public final String RUN_TIME = "Runtime";

    public final String DIM_COLS = "dim_columns";

    public final String BOARD_NAME = "boardName";
    public final String GROUP_NAME = "groupName";
    public final String EXE_STATUS = "report_status";

    public final String VARIABLE_DIMENSION = "variableDimension";
    public final String IS_TIME = "isTime";
    public final String DIMENSION_COLUMNS = "dimensions";

    /**
     * The two list methods compare these, ignoring case, with the execution_type column to choose
     * which rows they keep.
     */
    public final String EXE_PARAMETRIC = "parametric";
    public final String EXE_ATTRIBUTE = "attribute";

    /**
     * update execution status
     *
     * @param tenantName
     * @param putColumnsList column are key-value pairs; rowKey gives the row, every other key is written as a column
     * @return true if all rows were written
     */

    public boolean updateExecutionStatus(String tenantName, List<Map<String, String>> putColumnsList) {
        // Never reassigned, so the method returns true unless an IOException path returns false
        // first.
        boolean result = true;
        // The table name is derived per tenant, so the same column layout is expected in each
        // tenant's table.
        String executionStatusName = TableNameConfig.getExecutionStatus(tenantName);
        Table table = null;
        List<Put> putList = new ArrayList<Put>();
        try {
            table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(executionStatusName));
            for (Map<String, String> putColumns : putColumnsList) {
                // The row comes from the entry whose key is exactly "rowKey", while the loop below
                // skips any case variant of that key, so "ROWKEY" is neither a row key nor a
                // column.
                Put updatedPut = new Put(Bytes.toBytes(putColumns.get("rowKey")));
                for (String columnName : putColumns.keySet()) {
                    // Skip rowKey
                    if (columnName.equalsIgnoreCase("rowKey")) {
                        continue;
                    } else {
                        // Each remaining entry becomes one column in execution_detail, with name
                        // and value stored as UTF-8 bytes; the row's other columns are left as
                        // they are.
                        updatedPut.addColumn(Bytes.toBytes("execution_detail"), Bytes.toBytes(columnName), Bytes.toBytes(putColumns.get(columnName)));
                    }

                }
                putList.add(updatedPut);
            }
            // All rows are sent in one batch after the whole list is built, so an IOException
            // while opening the table or sending the batch returns false.
            table.put(putList);
        } catch (IOException e1) {
            ProcessJobReturnMsg.exceptionPrintStackTrace(e1);
            return false;
        } finally {
            try {
                if (table != null) {
                    table.close();
                }
            } catch (IOException e) {
                ProcessJobReturnMsg.exceptionPrintStackTrace(e);
                // A return inside finally replaces the earlier return value, so a failure to close
                // makes the method report false even after the put succeeded.
                return false;
            }
        }

        return result;
    }

    /**
     * @param tenantName
     * @param rowKey
     * @return the execution status columns of the row, keyed by column name
     */
    public Map<String, String> getExecutionStatusByRowKey(String tenantName, String rowKey) {
        // Stays empty when the row does not exist or the read fails, so callers cannot tell those
        // two cases apart from the result.
        Map<String, String> statusColumns = new HashMap<String, String>();
        Table table = null;
        String executionStatusName = TableNameConfig.getExecutionStatus(tenantName);
        try {
            table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(executionStatusName));
            Get get = new Get(Bytes.toBytes(rowKey));
            // A single-row lookup does not load its blocks into the region server cache.
            get.setCacheBlocks(false);
            Result res = table.get(get);
            if (!res.isEmpty()) {
                byte[] variableNameBytes = null;
                byte[] dimensionBytes = null;
                byte[] dimensionValueBytes = null;
                byte[] statusBytes = null;
                byte[] runTimeBytes = null;
                byte[] errorMsgBytes = null;
                String variableName = "";
                String dimensionStr = "";
                String dimensionValueStr = "";
                String statusStr = "";
                String runTimeStr = "";
                String statusUpdateTime = "";
                String errorMessage = "";
                variableNameBytes = res.getValue(Bytes.toBytes("execution_detail"), Bytes.toBytes("variable_name"));
                dimensionBytes = res.getValue(Bytes.toBytes("execution_detail"), Bytes.toBytes("dim_column_name"));
                dimensionValueBytes = res.getValue(Bytes.toBytes("execution_detail"), Bytes.toBytes("dim_column_value"));
                statusBytes = res.getValue(Bytes.toBytes("execution_detail"), Bytes.toBytes("execution_status"));
                runTimeBytes = res.getValue(Bytes.toBytes("execution_detail"), Bytes.toBytes("runtime"));
                errorMsgBytes = res.getValue(Bytes.toBytes("execution_detail"), Bytes.toBytes("error_msg"));
                if (variableNameBytes != null) {
                    variableName = new String(variableNameBytes, "UTF-8");
                }
                if (dimensionBytes != null) {
                    dimensionStr = new String(dimensionBytes, "UTF-8");
                }
                if (dimensionValueBytes != null) {
                    dimensionValueStr = new String(dimensionValueBytes, "UTF-8");
                }
                if (statusBytes != null) {
                    statusStr = new String(statusBytes, "UTF-8");
                    // update_time is the HBase timestamp of the newest execution_status cell,
                    // written as a decimal string, so it shows when the status was last written,
                    // not when the job ran.
                    statusUpdateTime = String.valueOf(res.getColumnLatestCell(Bytes.toBytes("execution_detail"), Bytes.toBytes("execution_status")).getTimestamp());

                }
                if (runTimeBytes != null) {
                    runTimeStr = new String(runTimeBytes, "UTF-8");
                }
                if (errorMsgBytes != null) {
                    errorMessage = new String(errorMsgBytes, "UTF-8");
                }
                // Only non-empty values are copied, so a column stored with an empty value is
                // absent from the map, just like a missing one.
                if (!variableName.isEmpty()) {
                    statusColumns.put("variable_name", variableName);
                }
                if (!dimensionStr.isEmpty()) {
                    statusColumns.put("dim_column_name", dimensionStr);
                }
                if (!dimensionValueStr.isEmpty()) {
                    statusColumns.put("dim_column_value", dimensionValueStr);
                }

                // update_time is added only together with execution_status, so its presence can be
                // taken as a sign that a status exists.
                if (!statusStr.isEmpty()) {
                    statusColumns.put("execution_status", statusStr);
                    statusColumns.put("update_time", statusUpdateTime);
                }

                if (!runTimeStr.isEmpty()) {
                    statusColumns.put("runtime", runTimeStr);
                }
                if (!errorMessage.isEmpty()) {
                    statusColumns.put("error_msg", errorMessage);
                }
            }
        } catch (IOException e1) {
            ProcessJobReturnMsg.exceptionPrintStackTrace(e1);
        } finally {
            try {
                if (table != null) {
                    table.close();
                }
            } catch (IOException e) {
                ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            }

        }
        return statusColumns;
    }

    /**
     * Get runtime values of the user's parametric executions,
     * keyed by the row key part between the user name and the last underscore
     *
     * @param tenantName
     * @param userName
     * @param latestStatus status to match, empty for any status
     * @param dimColumnName dimension column to match, empty for any
     * @return
     */
    public Map<String, String> getLatestVariableList(String tenantName, String userName, String latestStatus, String dimColumnName) {

        HashMap<String, String> resultMap = new HashMap<String, String>();
        Table table = null;
        String tableNameStr = TableNameConfig.getExecutionStatus(tenantName);
        Filter filter = null;
        // Pattern.quote makes regex characters in the user name match literally, and the anchored
        // prefix requires the user name followed by an underscore; for example, user "a.b" matches
        // row "a.b_x" but not "axb_x".
        filter = new RowFilter(CompareFilter.CompareOp.EQUAL, new RegexStringComparator("^" + Pattern.quote(String.valueOf(userName)) + "_" + ".*"));
        ResultScanner scanner = null;
        try {
            // MUST_PASS_ALL means a row is returned only when it passes the user-prefix filter
            // and, when it is set, the dimension filter.
            FilterList filterList = new FilterList(FilterList.Operator.MUST_PASS_ALL);
            table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tableNameStr));
            Scan scan = new Scan();
            // Only these columns are fetched, which keeps each returned row small.
            scan.addColumn(Bytes.toBytes("execution_detail"), Bytes.toBytes("execution_type"));
            scan.addColumn(Bytes.toBytes("execution_detail"), Bytes.toBytes("runtime"));
            scan.addColumn(Bytes.toBytes("execution_detail"), Bytes.toBytes("execution_status"));
            // dimColumnName must not be null, since isEmpty is called on it; an empty string turns
            // off dimension matching.
            if (!dimColumnName.isEmpty()) {
                // The dimension column must also be in the scan so the SingleColumnValueFilter can
                // see its value.
                scan.addColumn(Bytes.toBytes("execution_detail"), Bytes.toBytes("dim_column_name"));
                SingleColumnValueFilter dfFilter = new SingleColumnValueFilter(Bytes.toBytes("execution_detail"), Bytes.toBytes("dim_column_name"),
                        CompareFilter.CompareOp.EQUAL, new BinaryComparator(Bytes.toBytes(dimColumnName)));
                // Without this, rows that have no dim_column_name cell would pass the filter; with
                // it they are dropped.
                dfFilter.setFilterIfMissing(true);
                filterList.addFilter(dfFilter);
            }
            filterList.addFilter(filter);
            scan.setFilter(filterList);
            // Fetches up to 500 rows per round trip to the region server.
            scan.setCaching(500);
            scan.setCacheBlocks(false);
            scanner = table.getScanner(scan);
            for (Result res : scanner) {
                byte[] runTimeBytes = null;
                String runTimeString = null;
                // Every matched row must hold execution_type, because a null value makes the
                // String constructor throw; this decode uses the platform default charset, unlike
                // the UTF-8 decodes below.
                String exeType = new String(res.getValue(Bytes.toBytes("execution_detail"), Bytes.toBytes("execution_type")));
                runTimeBytes = res.getValue(Bytes.toBytes("execution_detail"), Bytes.toBytes("runtime"));

                if (EXE_PARAMETRIC.equalsIgnoreCase(exeType) && runTimeBytes != null) {
                    runTimeString = new String(runTimeBytes, "UTF-8");
                    // Rows that reach this point must also hold execution_status, for the same
                    // reason.
                    String extStatus = new String(res.getValue(Bytes.toBytes("execution_detail"), Bytes.toBytes("execution_status")), "UTF-8");
                    String variableDimValStr = new String(res.getRow(), "UTF-8");
                    // Cut the user name and its underscore off the row key, then cut before its last
                    // underscore, e.g. "alice_temp_site1_1700" gives "temp_site1". Each matched row
                    // key must hold an underscore after the user name, or the second substring throws.
                    variableDimValStr = variableDimValStr.substring(userName.length() + 1);
                    variableDimValStr = variableDimValStr.substring(0, variableDimValStr.lastIndexOf("_"));
                    // Status is compared ignoring case, and only after the key is parsed, so a row
                    // with a malformed key throws even when its status would have excluded it.
                    if (!latestStatus.isEmpty() && (!latestStatus.equalsIgnoreCase(extStatus))) {
                        continue;
                    }
                    // Keys that reduce to the same segment overwrite one another, and the scan
                    // returns rows in byte order of key; for "alice_temp_site1_1700" and
                    // "alice_temp_site1_1800", both giving "temp_site1", the runtime of the 1800
                    // row is kept.
                    resultMap.put(variableDimValStr, runTimeString);
                }
            }
        } catch (IOException e1) {
            ProcessJobReturnMsg.exceptionPrintStackTrace(e1);
        } finally {
            // The scanner is closed before its table so the server-side scan is released.
            if (scanner != null) {
                scanner.close();
            }
            try {
                if (table != null) {
                    table.close();
                }
            } catch (IOException e) {
                ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            }

        }
        return resultMap;
    }

    /**
     * Get runtime values of the user's attribute executions,
     * keyed by the row key part between the user name and the last underscore
     *
     * @param tenantName
     * @param userName
     * @param latestStatus status to match, empty for any status
     * @param dimColumnName dimension column to match, empty for any
     * @return
     */
    public Map<String, String> getLatestAttributeList(String tenantName, String userName, String latestStatus, String dimColumnName) {

        HashMap<String, String> resultMap = new HashMap<String, String>();
        Table table = null;
        String tableNameStr = TableNameConfig.getExecutionStatus(tenantName);
        Filter filter = null;
        // The same literal user-name-plus-underscore prefix filter as in the parametric list.
        filter = new RowFilter(CompareFilter.CompareOp.EQUAL, new RegexStringComparator("^" + Pattern.quote(String.valueOf(userName)) + "_" + ".*"));
        ResultScanner scanner = null;
        try {
            FilterList filterList = new FilterList(FilterList.Operator.MUST_PASS_ALL);
            table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tableNameStr));
            Scan scan = new Scan();
            scan.addColumn(Bytes.toBytes("execution_detail"), Bytes.toBytes("execution_type"));
            scan.addColumn(Bytes.toBytes("execution_detail"), Bytes.toBytes("runtime"));
            scan.addColumn(Bytes.toBytes("execution_detail"), Bytes.toBytes("execution_status"));
            // As in the parametric list, an empty dimColumnName means any dimension, and rows
            // without the column are dropped when one is given.
            if (!dimColumnName.isEmpty()) {
                scan.addColumn(Bytes.toBytes("execution_detail"), Bytes.toBytes("dim_column_name"));
                SingleColumnValueFilter dfFilter = new SingleColumnValueFilter(Bytes.toBytes("execution_detail"), Bytes.toBytes("dim_column_name"),
                        CompareFilter.CompareOp.EQUAL, new BinaryComparator(Bytes.toBytes(dimColumnName)));
                dfFilter.setFilterIfMissing(true);
                filterList.addFilter(dfFilter);
            }
            filterList.addFilter(filter);
            scan.setFilter(filterList);
            scan.setCaching(500);
            scan.setCacheBlocks(false);
            scanner = table.getScanner(scan);
            for (Result res : scanner) {
                byte[] runTimeBytes = null;
                String runTimeString = null;
                // Rows need execution_type present; this decode uses the platform default charset.
                String exeType = new String(res.getValue(Bytes.toBytes("execution_detail"), Bytes.toBytes("execution_type")));
                runTimeBytes = res.getValue(Bytes.toBytes("execution_detail"), Bytes.toBytes("runtime"));

                // Only attribute rows with a runtime value are considered; other execution types
                // with the same user prefix are skipped.
                if (EXE_ATTRIBUTE.equalsIgnoreCase(exeType) && runTimeBytes != null) {
                    runTimeString = new String(runTimeBytes, "UTF-8");
                    // execution_status must be present on attribute rows that have a runtime.
                    String extStatus = new String(res.getValue(Bytes.toBytes("execution_detail"), Bytes.toBytes("execution_status")), "UTF-8");
                    String attributeDimValStr = new String(res.getRow(), "UTF-8");
                    // Same row key split as the parametric list, e.g. "alice_color_site1_1700"
                    // gives "color_site1"; an underscore after the user name is required.
                    attributeDimValStr = attributeDimValStr.substring(userName.length() + 1);
                    attributeDimValStr = attributeDimValStr.substring(0, attributeDimValStr.lastIndexOf("_"));
                    // An empty latestStatus keeps every status; otherwise only rows whose status
                    // matches, ignoring case, are kept.
                    if (!latestStatus.isEmpty() && (!latestStatus.equalsIgnoreCase(extStatus))) {
                        continue;
                    }
                    // As with the parametric list, the row that sorts last among keys with the
                    // same segment provides the value that is kept.
                    resultMap.put(attributeDimValStr, runTimeString);
                }
            }
        } catch (IOException e1) {
            ProcessJobReturnMsg.exceptionPrintStackTrace(e1);
        } finally {
            // The scanner is closed before its table, whether the scan ended normally or by an
            // IOException.
            if (scanner != null) {
                scanner.close();
            }
            try {
                if (table != null) {
                    table.close();
                }
            } catch (IOException e) {
                ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            }

        }
        return resultMap;
    }

}
