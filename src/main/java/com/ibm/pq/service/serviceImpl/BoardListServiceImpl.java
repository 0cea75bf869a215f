/*
 * Returns the board names owned by the current user as a single row whose board_list field is a
 * JSON array. The tenant and user ID come from the session user. The tenant's board config table
 * is then scanned, restricted to the board_detail:board_name column and to row keys that begin
 * with the user ID and an underscore. Boards stored under the name "NULL" are omitted. Exceptions
 * are logged, and the scanner and table are closed in nested finally blocks.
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
import com.ibm.pq.common.dao.TenantUserDao;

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

import java.util.regex.Pattern;

public class BoardListServiceImpl extends DefaultServiceImpl {
    @Override
    public void init(Request request) {
    }

    @Override
    public void doGet(GetRequest request, Response response) {
    }

    @SuppressWarnings("finally")
    @Override
    public void doCreate(CreateRequest request, Response response) {
        // get tenant name and user id
        String tenantName;
        String userName;

        // For the HBase board config table
        Table boardConfTable = null;

        try {
            String loginUserName = SecurityHelper.getInstance().getUserId();
            JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
            tenantName = usertenant.get("tenantName").toString();
            String userID = usertenant.get("userID").toString();

            userName = userID;

            String boardConfTableName = TableNameConfig.getBoardConfig(tenantName);
            boardConfTable = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(boardConfTableName));

            JSONArray boardList = new JSONArray();

            String parameterStr = userName; // Filter out data of current user
            // Instantiating Scan class
            Scan scan = new Scan();
            // Keys are userName + "_" + boardName. The user ID is quoted and anchored at the
            // start of the regex.
            Filter filter = // rowFilter = userName + "_" + boardName
                    new RowFilter(CompareFilter.CompareOp.EQUAL, new RegexStringComparator("^" + Pattern.quote(parameterStr) + "_" + ".*"));
            // Add column filter
            scan.addColumn(Bytes.toBytes("board_detail"), Bytes.toBytes("board_name"));
            // Including the filter to the Scan object
            scan.setFilter(filter);
            // set caching and caching control
            scan.setCaching(500);
            // The scan fetches 500 rows per round trip and skips the block cache, as suits a
            // one-off full read.
            scan.setCacheBlocks(false);

            // Getting the scan result
            ResultScanner scanner = null;

            scanner = boardConfTable.getScanner(scan);

            // The inner finally closes the scanner even when reading a row fails; the table is
            // closed by the outer finally.
            try {
                for (Result res : scanner) {
                    if (!"NULL".equals(new String(res.getValue(Bytes.toBytes("board_detail"), Bytes.toBytes("board_name")), "UTF-8"))) {
                        boardList.add((new String(res.getValue(Bytes.toBytes("board_detail"), Bytes.toBytes("board_name")), "UTF-8")));
                    }
                }
                // A row is added even when no board matches, carrying an empty array.
                TypedMap rt = new TypedMap(request.getPropertyDefinitions());
                rt.put("board_list", boardList);
                response.addRow(rt);
                boardList.clear();
            } finally {
                scanner.close();
            }
        } catch (Exception e) {
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
        } finally {
            try {
                if (boardConfTable != null)
                    boardConfTable.close();
            } catch (Exception e) {
                ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            }
        }
    }
}
