package com.ibm.pq.common.dao;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.objects.pq.NotificationObj;
import com.ibm.pmq.common.utils.HbaseConnection;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pmq.common.utils.TableNameConfig;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.RegexStringComparator;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Reads and writes the per-tenant notification table, one row per message keyed
 * "<user>_<millis>", with all values in the "message_info" family as UTF-8 text. Failures are
 * logged, never thrown.
 */
public class NotificationDao {

    /**
     * Writes every entry of paramMap as a column of the row.
     *
     * @return false when the write fails
     */
    public boolean putNotificationInfo(String tenantName, String rowKey, Map<String, String> paramMap) {
        Table table = null;
        try {
            String tableNameStr = TableNameConfig.getNotification(tenantName);
            table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tableNameStr));
            Put put = new Put(Bytes.toBytes(rowKey));
            for (String columnName : paramMap.keySet()) {
                put.addColumn(Bytes.toBytes(NotificationObj.MESSAGE_INFO), Bytes.toBytes(columnName),
                    Bytes.toBytes(paramMap.get(columnName)));
            }
            table.put(put);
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
                }
            }
        }
    }

    /**
     * Lists the notifications whose row keys start with rowKeyPrefix, newest first when descFlag is
     * set. msg_content is expanded for the locale and update_time is shown in the caller's zone
     * (seconds, UTC minus local, as Date.getTimezoneOffset()*60). maxResultSize "" or "ALL" lists
     * all, a number lists that many.
     *
     * @return the entries, or null on failure
     */
    public JSONArray getNotificationList(String tenantName, String rowKeyPrefix, Locale locale, boolean descFlag,
                                         String maxResultSize, String timeZone) {
        try {
            int maxSize = -1;
            if (!maxResultSize.isEmpty() && !"ALL".equalsIgnoreCase(maxResultSize)) {
                maxSize = Integer.parseInt(maxResultSize);
            }
            JSONArray noticeList = scanNotification(tenantName, rowKeyPrefix, null, null, descFlag);
            JSONArray result = new JSONArray();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (Object noticeObj : noticeList) {
                if (maxSize >= 0 && result.size() >= maxSize) {
                    break;
                }
                JSONObject notice = (JSONObject) noticeObj;
                notice.put(NotificationObj.MSG_CONTENT,
                    ProcessJobReturnMsg.getActualMessage(notice.get(NotificationObj.MSG_CONTENT).toString(), locale));
                String updateTime = notice.get(NotificationObj.UPDATE_TIME).toString();
                if (!updateTime.isEmpty()) {
                    // Stored in the server's zone; shifted to UTC and then to the caller's zone.
                    long millis = sdf.parse(updateTime).getTime();
                    millis = millis + new Date(millis).getTimezoneOffset() * 60000L - Long.parseLong(timeZone) * 1000;
                    notice.put(NotificationObj.UPDATE_TIME, sdf.format(new Date(millis)));
                }
                result.add(notice);
            }
            return result;
        } catch (Exception e) {
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            return null;
        }
    }

    /**
     * Lists the notifications of a topic with the given read flag, whose row keys start with
     * rowKeyPrefix, as stored; newest first when descFlag is set. Empty on failure.
     */
    public JSONArray getNotificationListByTopic(String tenantName, String msgTopic, String readFlag,
                                                String rowKeyPrefix, boolean descFlag) {
        try {
            return scanNotification(tenantName, rowKeyPrefix, msgTopic, readFlag, descFlag);
        } catch (Exception e) {
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            return new JSONArray();
        }
    }

    /**
     * Row keys of the user's unread ("0") notifications. Empty on failure.
     */
    public List<String> getUnreadNoticeRow(String tenantName, String userName) {
        List<String> rowKeyList = new ArrayList<String>();
        try {
            JSONArray noticeList = scanNotification(tenantName, userName + "_", null, "0", false);
            for (Object noticeObj : noticeList) {
                rowKeyList.add(((JSONObject) noticeObj).get("row_key").toString());
            }
        } catch (Exception e) {
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
        }
        return rowKeyList;
    }

    /**
     * Sets read_flag "1" on the given rows.
     */
    public boolean updateReadFlag(String tenantName, List<String> rowKeyList) {
        boolean result = true;
        for (String rowKey : rowKeyList) {
            result &= putNotificationInfo(tenantName, rowKey, Collections.singletonMap(NotificationObj.READ_FLAG, "1"));
        }
        return result;
    }

    /**
     * Scans the rows starting with rowKeyPrefix, optionally only those of one topic and/or read
     * flag, into entries carrying row_key and the stored columns. Rows come in key order, that is
     * oldest first; descFlag reverses them.
     */
    private JSONArray scanNotification(String tenantName, String rowKeyPrefix, String msgTopic, String readFlag,
                                       boolean descFlag) throws IOException {
        JSONArray result = new JSONArray();
        Table table = null;
        ResultScanner scanner = null;
        try {
            String tableNameStr = TableNameConfig.getNotification(tenantName);
            table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tableNameStr));
            byte[] family = Bytes.toBytes(NotificationObj.MESSAGE_INFO);
            Scan scan = new Scan();
            scan.setCaching(500);
            scan.setCacheBlocks(false);
            scan.addFamily(family);
            FilterList filterList = new FilterList(FilterList.Operator.MUST_PASS_ALL);
            filterList.addFilter(new RowFilter(CompareFilter.CompareOp.EQUAL,
                new RegexStringComparator("^" + Pattern.quote(rowKeyPrefix) + ".*")));
            if (msgTopic != null) {
                filterList.addFilter(columnEquals(family, NotificationObj.MSG_TOPIC, msgTopic));
            }
            if (readFlag != null) {
                filterList.addFilter(columnEquals(family, NotificationObj.READ_FLAG, readFlag));
            }
            scan.setFilter(filterList);
            scanner = table.getScanner(scan);
            String[] columns = {NotificationObj.MSG_TOPIC, NotificationObj.MSG_LEVEL, NotificationObj.MSG_CONTENT,
                NotificationObj.UPDATE_TIME, NotificationObj.READ_FLAG, NotificationObj.REFRESH_FLAG};
            for (Result res : scanner) {
                JSONObject notice = new JSONObject();
                notice.put("row_key", new String(res.getRow(), "UTF-8"));
                for (String column : columns) {
                    byte[] value = res.getValue(family, Bytes.toBytes(column));
                    // refresh_flag is only set on some messages and is left out when absent; the
                    // other columns default to "".
                    if (value != null) {
                        notice.put(column, new String(value, "UTF-8"));
                    } else if (!NotificationObj.REFRESH_FLAG.equals(column)) {
                        notice.put(column, "");
                    }
                }
                if (descFlag) {
                    result.add(0, notice);
                } else {
                    result.add(notice);
                }
            }
            return result;
        } finally {
            if (scanner != null) {
                scanner.close();
            }
            if (table != null) {
                table.close();
            }
        }
    }

    private Filter columnEquals(byte[] family, String column, String value) {
        SingleColumnValueFilter filter = new SingleColumnValueFilter(family, Bytes.toBytes(column),
            CompareFilter.CompareOp.EQUAL, Bytes.toBytes(value));
        // rows without the column do not match
        filter.setFilterIfMissing(true);
        return filter;
    }
}
