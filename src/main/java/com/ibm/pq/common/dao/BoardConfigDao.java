/*
 * Reads and writes board configuration rows in a per-tenant HBase table. The table name comes from
 * TableNameConfig.getBoardConfig, and each call opens the table through the "pq" connection and
 * closes it in a finally block. Each row holds family board_detail, with board_name and
 * board_info, where board_info is a "##"-joined list of group names. Family group_info maps each
 * group name, plus the fixed column "ungrouped", to a JSON array of objects with "type" and
 * "object" fields. The read methods split board_info to find the groups, parse those arrays and
 * keep entries typed parametric or attribute, while the update and delete methods write or remove
 * columns in the same layout.
 */
package com.ibm.pq.common.dao;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.HbaseConnection;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pmq.common.utils.TableNameConfig;
import com.ibm.pq.common.utils.DaoExceptioin;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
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
 * Instances keep only the separator, so the tenant is picked per call through its table name.
 */
public class BoardConfigDao {

    /**
     * Separator between group names inside board_info. String.split treats it as a regex, but '#'
     * has no special meaning, so "g1##g2" splits into g1 and g2.
     */
    private String splitCharacter = "##";

    /**
     * Returns the group names listed in board_info of the row, in stored order. A missing row or
     * column gives an empty array, and an empty board_info gives one empty string, since splitting
     * "" yields [""]. If opening the table or reading the row fails, the stack trace is printed
     * and a DaoExceptioin is thrown.
     */
    public JSONArray getGroupListFromBoard(String tenantName, String userName,
            String boardName) throws DaoExceptioin {
        JSONArray result = new JSONArray();
        final String boardConfigName = TableNameConfig
                .getBoardConfig(tenantName);

        Table table = null;

        try {
            table = HbaseConnection.getHbaseConnection("pq")
                    .getTable(TableName.valueOf(boardConfigName));
        } catch (IOException e) {
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            throw new DaoExceptioin(
                    "Exception happended during opening board config table");
        }
        // The row key joins user and board with an underscore, so user u1 and board b1 give u1_b1,
        // the same form the other lookups build.
        String rowKey = userName + "_" + boardName;

        Get get = new Get(Bytes.toBytes(rowKey));
        // Reads for this single lookup are not loaded into the region server block cache.
        get.setCacheBlocks(false); // True by default
        try {
            Result res = table.get(get);

            if (!res.isEmpty()) {
                byte[] boardInfoBytes = null;
                String boardInfoStr = "";

                boardInfoBytes = res.getValue(Bytes.toBytes("board_detail"),
                        Bytes.toBytes("board_info"));
                if (boardInfoBytes != null) {
                    boardInfoStr = new String(boardInfoBytes, "UTF-8");
                    // String.split drops trailing empty strings, so "g1##g2##" still gives two
                    // names.
                    String[] groupList = boardInfoStr.split(splitCharacter);
                    if (groupList.length > 0) {
                        for (int i = 0; i < groupList.length; i++) {
                            result.add(groupList[i]);
                        }
                    }
                }
            }
        } catch (IOException e) {
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            throw new DaoExceptioin(
                    "Exception happended during deleting variable dimension");
        } finally {
            try {
                // table is non-null here because a failed open has already thrown, so no null
                // check is needed before close.
                table.close();
            } catch (IOException e) {
                ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            }
        }
        return result;
    }

    /**
     * Returns the entries of one group whose type is parametric or attribute, compared
     * case-insensitively. An empty groupName reads the "ungrouped" column instead of a named one.
     * With withObjType true each match is added as its whole JSON object, otherwise only its
     * "object" value as a string, so {"type":"Attribute","object":"temp"} gives "temp".
     */
    public JSONArray getVariableAttributeFromGroup(String tenantName,
            String userName, String boardName, String groupName,
            boolean withObjType) throws DaoExceptioin {
        JSONArray result = new JSONArray();
        final String boardConfigName = TableNameConfig
                .getBoardConfig(tenantName);

        Table table = null;

        try {
            table = HbaseConnection.getHbaseConnection("pq")
                    .getTable(TableName.valueOf(boardConfigName));
        } catch (IOException e) {
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
        }

        String rowKey = userName + "_" + boardName;

        Get get = new Get(Bytes.toBytes(rowKey));
        get.setCacheBlocks(false); // True by default
        try {
            Result res = table.get(get);
            if (!res.isEmpty()) {

                String groupValueString = "";

                if (!groupName.isEmpty()) {
                    byte[] groupValueBytes = res.getValue(
                            Bytes.toBytes("group_info"),
                            Bytes.toBytes(groupName));

                    if (groupValueBytes != null) {
                        groupValueString = new String(groupValueBytes, "UTF-8");
                    }
                } else {
                    byte[] groupValueBytes = res.getValue(
                            Bytes.toBytes("group_info"),
                            Bytes.toBytes("ungrouped"));
                    if (groupValueBytes != null) {
                        groupValueString = new String(groupValueBytes,
                                "UTF-8");
                    }
                }

                JSONArray groupValArray = new JSONArray();
                // A missing or empty column leaves groupValArray empty, so the loop adds nothing
                // and an empty array is returned.
                if (!groupValueString.isEmpty()) {
                    groupValArray = JSONArray.parse(groupValueString);
                }

                Iterator it = groupValArray.iterator();

                while (it.hasNext()) {
                    // Each array element is cast to a JSONObject and must carry a type field.
                    JSONObject groupValJson = (JSONObject) it.next();
                    String objType = groupValJson.get("type").toString();

                    // Types other than these two, in any letter case, are skipped.
                    if ("parametric".equalsIgnoreCase(objType)
                            || "attribute".equalsIgnoreCase(objType)) {
                        if (withObjType) {
                            result.add(groupValJson);
                        } else {
                            result.add(
                                    groupValJson.get("object").toString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
        } finally {
            try {
                table.close();
            } catch (IOException e) {
                ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            }
        }
        return result;
    }

    /**
     * Collects the board fields and group contents of one row into a flat map of strings. Board
     * name and board info go under "board_name#" and "board_info#", each "" when its column is
     * absent. Group columns go under their own names, holding their raw JSON text. A missing row
     * gives an empty map, and an IOException is printed but not rethrown, leaving only what was
     * added before it.
     */
    public Map<String, String> getBoardGroupInfo(String tenantName,
            String userName, String boardName, String groupName) {
        final String boardConfTableName = TableNameConfig
                .getBoardConfig(tenantName);

        Table boardConfTable = null;

        Map<String, String> returnBGInfo = new HashMap<String, String>();

        try {
            boardConfTable = HbaseConnection.getHbaseConnection("pq")
                    .getTable(TableName.valueOf(boardConfTableName));

            String rowKey = userName + "_" + boardName;

            Get get = new Get(Bytes.toBytes(rowKey));
            get.setCacheBlocks(false); // True by default

            // The get runs inside the same try as the open, so any failure reaches the single
            // catch below.
            final Result res = boardConfTable.get(get);

            if (!res.isEmpty()) {
                byte[] boardNameBytes = null;
                byte[] boardInfoBytes = null;
                String boardNameStr = "";
                String boardInfoStr = "";

                boardNameBytes = res.getValue(Bytes.toBytes("board_detail"),
                        Bytes.toBytes("board_name"));
                boardInfoBytes = res.getValue(Bytes.toBytes("board_detail"),
                        Bytes.toBytes("board_info"));

                if (boardNameBytes != null) {
                    boardNameStr = new String(boardNameBytes, "UTF-8");
                }
                if (boardInfoBytes != null) {
                    boardInfoStr = new String(boardInfoBytes, "UTF-8");
                }
                returnBGInfo.put("board_name#", boardNameStr);
                returnBGInfo.put("board_info#", boardInfoStr);

                // An empty groupName copies every group_info column, while a named group copies
                // only that column.
                if (groupName.isEmpty()) {
                    final NavigableMap<byte[], byte[]> groupInfoMap = res
                            .getFamilyMap(Bytes.toBytes("group_info"));

                    // Every qualifier in group_info becomes a key, so "ungrouped" appears here
                    // like any named group.
                    for (final byte[] groupClumn : groupInfoMap.keySet()) {
                        returnBGInfo.put(new String(groupClumn, "UTF-8"),
                                new String(
                                        groupInfoMap.get(groupClumn),
                                        "UTF-8"));
                    }
                } else {
                    // A missing group column leaves the name unmapped, so callers get null.
                    byte[] groupBytes = res.getValue(Bytes.toBytes("group_info"), Bytes.toBytes(groupName));
                    if (groupBytes != null) {
                        returnBGInfo.put(groupName, new String(groupBytes, "UTF-8"));
                    }
                }
            }
        } catch (IOException ex) {
            ProcessJobReturnMsg.exceptionPrintStackTrace(ex);
        } finally {
            try {
                // A null check is needed because getTable may fail before boardConfTable is
                // assigned.
                if (boardConfTable != null) {
                    boardConfTable.close();
                }
            } catch (IOException e) {
                ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            }
        }

        return returnBGInfo;
    }

    /**
     * Writes the given board_detail and group_info columns to rowKey in one Put, which HBase
     * applies to the row as a single mutation. Columns that are not in the maps are left as they
     * are. Map keys become qualifiers and values are stored as UTF-8 bytes, so one call can
     * rewrite board_info and the group JSON together. Returns true only when both the put and the
     * close succeed, because a failing close returns false from the finally block even after the
     * put went through.
     */
    public boolean updateBoardGroupByRowKey(String tenantName,
            Map<String, String> boardDetailMap,
            Map<String, String> groupDetailMap, String rowKey) {
        final String boardConfTableName = TableNameConfig
                .getBoardConfig(tenantName);

        Table table = null;
        boolean updated = false;

        try {
            table = HbaseConnection.getHbaseConnection("pq")
                    .getTable(TableName.valueOf(boardConfTableName));

            // rowKey comes from the caller, unlike the readers that build it, so it must already
            // be in user_board form for them to find the row.
            Put updatedPut = new Put(Bytes.toBytes(rowKey));

            for (final String columnName : boardDetailMap.keySet()) {
                updatedPut.addColumn(Bytes.toBytes("board_detail"),
                        Bytes.toBytes(columnName),
                        Bytes.toBytes(boardDetailMap.get(columnName)));
            }

            for (final String columnName : groupDetailMap.keySet()) {
                updatedPut.addColumn(Bytes.toBytes("group_info"),
                        Bytes.toBytes(columnName),
                        Bytes.toBytes(groupDetailMap.get(columnName)));
            }
            // Nothing is sent before this call, so an IOException from getTable leaves the row
            // untouched.
            table.put(updatedPut);
            updated = true;

        } catch (IOException e) {
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            updated = false;
        } finally {
            try {
                if (table != null) {
                    table.close();
                }
            } catch (IOException e) {
                ProcessJobReturnMsg.exceptionPrintStackTrace(e);
                return false;
            }
        }
        return updated;
    }

    /**
     * Removes the named group columns from the user_board row, deleting every version of each
     * through addColumns. board_detail, including board_info, is not changed here. If
     * groupNameList is empty, the Delete carries no columns and HBase then deletes the whole row.
     * The return value follows the same rules as updateBoardGroupByRowKey.
     */
    public boolean deleteBoardGroup(String tenantName, String userName,
            String boardName, List<String> groupNameList) {

        final String boardConfTableName = TableNameConfig
                .getBoardConfig(tenantName);
        Table table = null;
        boolean deleted = false;

        try {
            table = HbaseConnection.getHbaseConnection("pq")
                    .getTable(TableName.valueOf(boardConfTableName));

            final Delete delete = new Delete(
                    Bytes.toBytes(userName + "_" + boardName));
            // Each name is a group_info qualifier, and a name not present in the row deletes
            // nothing.
            for (String groupName : groupNameList) {
                delete.addColumns(Bytes.toBytes("group_info"),
                        Bytes.toBytes(groupName));
            }

            table.delete(delete);
            deleted = true;
        } catch (IOException e) {
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            deleted = false;
        } finally {
            try {
                if (table != null) {
                    table.close();
                }
            } catch (IOException e) {
                ProcessJobReturnMsg.exceptionPrintStackTrace(e);
                return false;
            }
        }
        return deleted;
    }

    /**
     * Gathers the distinct object names typed parametric and attribute across every board row of a
     * user, returned under the keys "parametric" and "attribute". Rows are found by a scan with a
     * row-key regex rather than a get, so the filter is checked against table rows on the server
     * side. Duplicates across boards collapse in the sets. On IOException the error is printed and
     * an empty map with neither key is returned, because the puts come after the scan loop.
     */
    public Map<String, Set<String>> getVariableAttributeFromUser(
            String tenantName, String userName) {
        Set<String> variableSet = new HashSet<String>();
        Set<String> attributeSet = new HashSet<String>();
        Map<String, Set<String>> result = new HashMap<String, Set<String>>();

        final String boardConfigName = TableNameConfig
                .getBoardConfig(tenantName);

        Table table = null;
        Scan scan = null;
        ResultScanner scanner = null;

        try {
            table = HbaseConnection.getHbaseConnection("pq")
                    .getTable(TableName.valueOf(boardConfigName));

            scan = new Scan();
            // Fetches up to 500 rows per scanner round trip, and scanned blocks are not cached.
            scan.setCaching(500);
            scan.setCacheBlocks(false);
            // Row keys start with the literal user name followed by "_"
            Filter filter = new RowFilter(CompareFilter.CompareOp.EQUAL,
                    new RegexStringComparator("^" + Pattern.quote(userName) + "_.*"));

            scan.setFilter(filter);
            scanner = table.getScanner(scan);
            // Only rows with a board_info column contribute, and a row without it is skipped
            // whole, its ungrouped column included.
            for (Result res : scanner) {
                byte[] boardInfoBytes = null;
                String boardInfoStr = "";

                boardInfoBytes = res.getValue(Bytes.toBytes("board_detail"),
                        Bytes.toBytes("board_info"));
                if (boardInfoBytes != null) {
                    boardInfoStr = new String(boardInfoBytes, "UTF-8");
                    // An empty board_info is not skipped here: it splits into one empty name,
                    // which is then looked up as a group_info qualifier like any other.
                    String[] groupList = boardInfoStr.split(splitCharacter);
                    for (int i = 0; i < groupList.length; i++) {

                        String groupValueString = "";
                        final byte[] groupValueBytes = res.getValue(
                                Bytes.toBytes("group_info"),
                                Bytes.toBytes(groupList[i]));
                        if (groupValueBytes != null) {
                            groupValueString = new String(groupValueBytes,
                                    "UTF-8");

                            JSONArray groupValArray = new JSONArray();
                            if (!groupValueString.isEmpty()) {
                                groupValArray = JSONArray.parse(groupValueString);
                            }
                            final Iterator it = groupValArray.iterator();

                            while (it.hasNext()) {
                                JSONObject groupValJson = (JSONObject) it
                                        .next();
                                String objType = groupValJson.get("type")
                                        .toString();
                                if ("parametric".equalsIgnoreCase(objType)) {
                                    variableSet.add(
                                            groupValJson.get("object").toString());

                                } else if ("attribute".equalsIgnoreCase(objType)) {
                                    attributeSet.add(
                                            groupValJson.get("object").toString());
                                }

                            }
                        }
                    }

                    // The ungrouped column is read after the named groups for every row that has
                    // board_info, even when board_info does not list it.
                    final byte[] groupValueBytes = res.getValue(
                            Bytes.toBytes("group_info"),
                            Bytes.toBytes("ungrouped"));
                    if (groupValueBytes != null) {
                        String groupValueString = new String(groupValueBytes,
                                "UTF-8");

                        JSONArray groupValArray = new JSONArray();
                        if (!groupValueString.isEmpty()) {
                            groupValArray = JSONArray.parse(groupValueString);
                        }
                        final Iterator it = groupValArray.iterator();

                        while (it.hasNext()) {
                            JSONObject groupValJson = (JSONObject) it.next();
                            String objType = groupValJson.get("type").toString();
                            if ("parametric".equalsIgnoreCase(objType)) {
                                variableSet.add(
                                        groupValJson.get("object").toString());

                            } else if ("attribute".equalsIgnoreCase(objType)) {
                                attributeSet.add(
                                        groupValJson.get("object").toString());
                            }

                        }
                    }
                }
            }
            // Both keys are added only after the scan loop finishes, so their presence shows that
            // the whole scan ran.
            result.put("parametric", variableSet);
            result.put("attribute", attributeSet);

        } catch (IOException ex) {
            ProcessJobReturnMsg.exceptionPrintStackTrace(ex);
        } finally {
            try {
                // The scanner is closed before the table it came from, and both are null-checked
                // because either open may have failed.
                if (scanner != null) {
                    scanner.close();
                }
                if (table != null) {
                    table.close();
                }
            } catch (IOException e) {
                ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            }
        }
        return result;
    }

    /**
     * Applies the same parametric and attribute split as getVariableAttributeFromUser, but to one
     * row fetched by get. A missing row or missing board_info returns both keys with empty sets,
     * since getValue on an empty result gives null. For example, board_info "g1" with g1 holding
     * [{"type":"parametric","object":"v1"}] and ungrouped holding
     * [{"type":"attribute","object":"a1"}] returns parametric {v1} and attribute {a1}.
     */
    public Map<String, Set<String>> getVariableAttributeFromBoard(
            String tenantName, String userName, String boardName) {

        Set<String> variableSet = new HashSet<String>();
        Set<String> attributeSet = new HashSet<String>();
        Map<String, Set<String>> result = new HashMap<String, Set<String>>();

        final String boardConfigName = TableNameConfig
                .getBoardConfig(tenantName);

        Table table = null;

        final String rowKey = userName + "_" + boardName;

        try {
            table = HbaseConnection.getHbaseConnection("pq")
                    .getTable(TableName.valueOf(boardConfigName));

            final Get get = new Get(Bytes.toBytes(rowKey));
            get.setCacheBlocks(false); // True by default

            final Result res = table.get(get);

            byte[] boardInfoBytes = null;
            String boardInfoStr = "";

            boardInfoBytes = res.getValue(Bytes.toBytes("board_detail"),
                    Bytes.toBytes("board_info"));
            if (boardInfoBytes != null) {
                boardInfoStr = new String(boardInfoBytes, "UTF-8");
                // An empty board_info skips the named groups; the ungrouped column is read either way.
                if (!boardInfoStr.isEmpty()) {
                    final String[] groupList = boardInfoStr.split(splitCharacter);

                    for (int i = 0; i < groupList.length; i++) {
                        String groupValueString = "";
                        final byte[] groupValueBytes = res.getValue(
                                Bytes.toBytes("group_info"),
                                Bytes.toBytes(groupList[i]));
                        // A listed group with no column becomes an empty array, so names in
                        // board_info without a stored column add nothing.
                        if (groupValueBytes != null) {
                            groupValueString = new String(groupValueBytes, "UTF-8");
                        }
                        JSONArray groupValArray = new JSONArray();
                        if (!groupValueString.isEmpty()) {
                            groupValArray = JSONArray.parse(groupValueString);
                        }
                        Iterator it = groupValArray.iterator();

                        while (it.hasNext()) {
                            JSONObject groupValJson = (JSONObject) it.next();
                            String objType = groupValJson.get("type")
                                    .toString();
                            if ("parametric".equalsIgnoreCase(objType)) {
                                variableSet
                                        .add(groupValJson.get("object").toString());

                            } else if ("attribute".equalsIgnoreCase(objType)) {
                                attributeSet
                                        .add(groupValJson.get("object").toString());
                            }
                        }

                    }
                }

                // This is reached only when board_info exists, whether or not it was empty.
                byte[] groupValueBytes = res.getValue(
                        Bytes.toBytes("group_info"),
                        Bytes.toBytes("ungrouped"));
                if (groupValueBytes != null) {
                    String groupValueString = new String(groupValueBytes,
                            "UTF-8");
                    JSONArray groupValArray = new JSONArray();
                    if (!groupValueString.isEmpty()) {
                        groupValArray = JSONArray.parse(groupValueString);
                    }
                    Iterator it = groupValArray.iterator();
                    while (it.hasNext()) {
                        JSONObject groupValJson = (JSONObject) it.next();
                        String objType = groupValJson.get("type")
                                .toString();
                        if ("parametric".equalsIgnoreCase(objType)) {
                            variableSet
                                    .add(groupValJson.get("object").toString());

                        } else if ("attribute".equalsIgnoreCase(objType)) {
                            attributeSet
                                    .add(groupValJson.get("object").toString());
                        }

                    }
                }
            }
            // Both keys are added only when no IOException occurred, so a failed read returns a
            // map with neither key.
            result.put("parametric", variableSet);
            result.put("attribute", attributeSet);

        } catch (IOException ex) {
            ProcessJobReturnMsg.exceptionPrintStackTrace(ex);
        } finally {
            try {
                if (table != null) {
                    table.close();
                }
            } catch (IOException e) {
                ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            }
        }
        return result;
    }
}
