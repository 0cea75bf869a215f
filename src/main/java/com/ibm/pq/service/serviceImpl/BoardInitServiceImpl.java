/*
 * Computes, for each board the current user owns, the share of its tracked objects in each
 * stop-light colour. The tenant and user ID are resolved first, and the latest variable and
 * attribute lists are loaded once per request. The board config table is then scanned for rows
 * whose key starts with the user ID and an underscore. For each board, the "##"-separated group
 * names in board_info, plus an "ungrouped" column, select JSON arrays in group_info. These arrays
 * are split into parametric and attribute objects and fed to PQStopLight, and the colour counts
 * are summed across groups. One row per board is added, and the scanner and table are closed in
 * finally.
 */
package com.ibm.pq.service.serviceImpl;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.GetRequest;
import com.ibm.ife.service.impl.Request;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.HbaseConnection;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pmq.common.utils.TableNameConfig;
import com.ibm.pq.common.dao.ExecutionStatusDao;
import com.ibm.pq.common.dao.TenantUserDao;
import com.ibm.pq.common.utils.MathUtil;
import com.ibm.pq.common.utils.PQStopLight;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.RegexStringComparator;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.util.Bytes;

public class BoardInitServiceImpl extends DefaultServiceImpl {
    @Override
    public void init(Request request) {
    }

    @Override
    public void doGet(GetRequest request, Response response) {
    }

    /**
     * Exceptions are only logged, so a failure mid-scan leaves the rows already added for earlier
     * boards in the response and adds no error row.
     */
    @SuppressWarnings("finally")
    @Override
    public void doCreate(CreateRequest request, Response response) {
        // get tenant name and user id
        String tenantName;
        String userName;

        // For the HBase board config table
        Table boardConfTable = null;
        ResultScanner scanner = null;

        try {
            String loginUserName = SecurityHelper.getInstance().getUserId();
            JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
            tenantName = usertenant.get("tenantName").toString();
            String userID = usertenant.get("userID").toString();

            userName = userID;
            

            // get latest variables and attribute variables list
            ExecutionStatusDao executionStatusDao = new ExecutionStatusDao();
            // get variable list
            Map<String, String> latestVariableList = executionStatusDao.getLatestVariableList(tenantName, userName, "4", "");
            // get attribute variable list
            Map<String, String> latestAttributeList = executionStatusDao.getLatestAttributeList(tenantName, userName, "4", "");

            String boardConfTableName = TableNameConfig.getBoardConfig(tenantName);
            // The table name is derived from the tenant, so each tenant's boards live in their own
            // table.
            boardConfTable = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(boardConfTableName));

            String parameterStr = userName; // Filter out data of current user
            // Instantiating Scan class
            Scan scan = new Scan();
            // Row keys are expected as userName + "_" + boardName. The user ID is matched
            // literally at the start of the row key, followed by an underscore.
            Filter filter = // rowFilter = userName + "_" + boardName
                    new RowFilter(CompareFilter.CompareOp.EQUAL, new RegexStringComparator("^" + Pattern.quote(parameterStr) + "_" + ".*"));
            // Including the filter to the Scan object
            scan.setFilter(filter);

            // set caching and caching control
            scan.setCaching(500);
            // Each scanner round trip fetches up to 500 rows, and disabling block caching keeps
            // this one-off full scan from filling the region server's block cache.
            scan.setCacheBlocks(false);

            // Getting the scan result
            scanner = boardConfTable.getScanner(scan);

            for (Result res : scanner) {

                // for every board need to calculated red, yellow, blue, green percent
                List<String> runableList = new ArrayList<String>();
                List<String> runableAttributeList = new ArrayList<String>();

                // 构造返回对象
                TypedMap rt = new TypedMap(request.getPropertyDefinitions());

                // 取board信息
                String boardName = "";
                // parametric variables numbers
                int variables = 0;
                // attribute numbers
                int attributes = 0;
                int redNum = 0;
                int yellowNum = 0;
                int blueNum = 0;
                int greenNum = 0;
                // The stored string "NULL" marks an unnamed board, which is reported with an empty
                // name; a row without a board_name cell yields a null array, and the String
                // constructor then throws, ending the scan.
                if (!"NULL".equals(new String(res.getValue(Bytes.toBytes("board_detail"), Bytes.toBytes("board_name")), "UTF-8"))) {
                    boardName = new String(res.getValue(Bytes.toBytes("board_detail"), Bytes.toBytes("board_name")), "UTF-8");
                }
                rt.put("board_name", boardName);
                String tmpBoardInfo = new String(res.getValue(Bytes.toBytes("board_detail"), Bytes.toBytes("board_info")), "UTF-8");
                // "g1##g2" gives ["g1","g2"] and group_num 2; the isEmpty guard is needed because
                // splitting "" would return one empty name and count a phantom group.
                String[] groupNameArray = tmpBoardInfo.isEmpty() ? new String[0] : tmpBoardInfo.split("##");
                List<String> groupNameList = new ArrayList<String>();
                List<String> tmpGroupNameList = Arrays.asList(groupNameArray);// array to list
                groupNameList.addAll(tmpGroupNameList);

                // 返回group key的个数
                rt.put("group_num", groupNameList.size());
                // add ungrouped column
                groupNameList.add("ungrouped");

                for (String groupClumn : groupNameList) {
                    // Each group name is also the column qualifier in the group_info family that
                    // holds that group's JSON array of objects.
                    String groupInfoStr = new String(res.getValue(Bytes.toBytes("group_info"), Bytes.toBytes(groupClumn)), "UTF-8");
                    JSONArray groupInfoArray = JSONArray.parse(groupInfoStr);

                    // Empty groups are skipped, so they add nothing to the colour counts.
                    if (!groupInfoArray.isEmpty()) {
                        // variable list need to be calculated the percentage
                        List<String> variableList = new ArrayList<String>();
                        // attribute list need to be calculated the percentage
                        List<String> attributeList = new ArrayList<String>();

                        for (Object groupObject : groupInfoArray) {
                            JSONObject tmpGroupObj = (JSONObject) groupObject;
                            // Type matching ignores case, and objects whose type is neither
                            // parametric nor attribute are ignored.
                            if ("parametric".equalsIgnoreCase(tmpGroupObj.get("type").toString())) {
                                variableList.add(tmpGroupObj.get("object").toString());
                            }
                            if ("attribute".equalsIgnoreCase(tmpGroupObj.get("type").toString())) {
                                attributeList.add(tmpGroupObj.get("object").toString());
                            }
                        }

                        // for each variable, add status color to the list
                        PQStopLight stopLightPQ = new PQStopLight();
                        Map<String, Integer> stopLightInfo = stopLightPQ.getStopLight(tenantName, userName, variableList, runableList, latestVariableList);

                        // The counts are unboxed from Integer, so a map missing any of the four
                        // colour keys throws here.
                        redNum += stopLightInfo.get("RED");
                        yellowNum += stopLightInfo.get("YELLOW");
                        blueNum += stopLightInfo.get("BLUE");
                        greenNum += stopLightInfo.get("GREEN");

                        // attribute status color
                        stopLightInfo = stopLightPQ.getAttributeStopLight(tenantName, userName, attributeList, runableAttributeList, latestAttributeList);

                        redNum += stopLightInfo.get("RED");
                        yellowNum += stopLightInfo.get("YELLOW");
                        blueNum += stopLightInfo.get("BLUE");
                        greenNum += stopLightInfo.get("GREEN");

                    }
                }

                attributes = runableAttributeList.size();
                variables = runableList.size();

                double redPercent = 0;
                double yellowPercent = 0;
                double bluePercent = 0;
                double greenPercent = 0;

                // Each colour is its count divided by variables plus attributes, rounded to two
                // places; for example, 3 red, 1 yellow, 0 blue and 6 green out of 10 give 0.3, 0.1
                // and 0.0.
                if (variables != 0 || attributes != 0) {
                    redPercent = MathUtil.roundDoubleValue((double) redNum / (variables + attributes), 2);
                    yellowPercent = MathUtil.roundDoubleValue((double) yellowNum / (variables + attributes), 2);
                    bluePercent = MathUtil.roundDoubleValue((double) blueNum / (variables + attributes), 2);
                }

                // for green status color
                if (greenNum == 0) {
                    greenPercent = 0;
                } else {
                    greenPercent = MathUtil.roundDoubleValue(1 - redPercent - yellowPercent - bluePercent, 2);
                }

                rt.put("variables", variables);
                rt.put("attributes", attributes);
                rt.put("red_percent", redPercent);
                rt.put("yellow_percent", yellowPercent);
                rt.put("blue_percent", bluePercent);
                rt.put("green_percent", greenPercent);

                response.addRow(rt);
            }


        } catch (Exception e) {
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
        } finally {
            // The scanner is closed before the table it reads from, each in its own try so that
            // one failure does not skip the other close.
            try {
                if (scanner != null)
                    scanner.close();
            } catch (Exception e) {
                ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            }
            try {
                if (boardConfTable != null)
                    boardConfTable.close();
            } catch (Exception e) {
                ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            }
        }
    }
}
