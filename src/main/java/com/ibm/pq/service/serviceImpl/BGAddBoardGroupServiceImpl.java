/*
 * Creates a board, or adds a group to a board, in the tenant's board-config HBase table, keyed by
 * user ID and board name. Input names are validated first. The board row is then read to decide
 * the case: an empty group name must find no row, and a named group must not already be a
 * group_info column. One Put writes the board name, the new group's empty column, the ungrouped
 * column for a new row and the ##-joined group list in board_info. Every reply row carries
 * error_message, which is empty on success, and the table is closed in finally.
 */
package com.ibm.pq.service.serviceImpl;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.GetRequest;
import com.ibm.ife.service.impl.Request;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.HbaseConnection;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pmq.common.utils.TableNameConfig;
import com.ibm.pq.common.dao.TenantUserDao;
import com.ibm.pq.common.utils.commonChecks;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

public class BGAddBoardGroupServiceImpl extends com.ibm.ife.service.impl.DefaultServiceImpl {
	public void init(Request request) {

	}

	public void doGet(GetRequest request, Response response) {

	}
	
	@Override
	public void doCreate(CreateRequest request, Response response) {

		TypedMap rt = new TypedMap(request.getPropertyDefinitions());		
		Table boardConfTable = null;
		try {
			TypedMap inputPara = (TypedMap) request.getBody().get(0);
			JSONObject inputJsonObject =inputPara.toJSON();		
			String boardName = String.valueOf(inputJsonObject.get("board_name"));
			String groupName = inputJsonObject.get("group_name")==null?"":inputJsonObject.get("group_name").toString();
			
			String loginUserName=SecurityHelper.getInstance().getUserId(); // login user
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);	
			String tenantName=usertenant.get("tenantName").toString();
			String userID=usertenant.get("userID").toString();
			String userName=userID;
		
			// check user input parameter BEGIN	
			String checkBoardNMsg=commonChecks.checkBoardName(boardName, request.getLocale());
			if(!checkBoardNMsg.isEmpty()){
    			rt.put("error_message", checkBoardNMsg);
    			response.addRow(rt);
				return;
    		
    		}

			// ungrouped is reserved for the column every new board gets, so a group may not take
			// that name in any letter case.
			if("ungrouped".equalsIgnoreCase(groupName)){
				rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0048", request.getLocale()));
	    		 response.addRow(rt); 	
				return;
			}
			// An empty group name is passed to the check as ungrouped, so the check never sees an
			// empty string.
			String checkGroupNMsg=commonChecks.checkGroupName((groupName.isEmpty())?"ungrouped":groupName, request.getLocale());				
			if(!checkGroupNMsg.isEmpty()){
    			rt.put("error_message", checkGroupNMsg);
    			response.addRow(rt);
				return;
    		
    		}		
			
			String boardConfTableName=TableNameConfig.getBoardConfig(tenantName);
    		boardConfTable = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(boardConfTableName));
			String rowKey=userName+"_"+boardName;
		    Get get =new Get(Bytes.toBytes(rowKey));
    		// Block caching is turned off for this single-row read so it does not fill the HBase
    		// block cache.
    		get.setCacheBlocks(false);
    		Result res = boardConfTable.get(get);
    		String groupInfoStr="";
			if(groupName.isEmpty()){
				if(res!=null&&!res.isEmpty()){
					rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0016", request.getLocale()));
	    			response.addRow(rt);
					return;
    			}
			}else{  // group_name is not empty
    			if(res!=null&&!res.isEmpty()){
    				// A non-null cell under group_info with this name means the group already
    				// exists (PQ-W-0017).
    				if(res.getValue(Bytes.toBytes("group_info"), Bytes.toBytes(groupName))!=null){
    					rt.put("error_message",  I18NUtil.getMessageByReqLocale("PQ-W-0017", request.getLocale()));
		    			response.addRow(rt);
    					return;
    				}

    				// This is the existing ##-joined group list; if board_info is absent, the null
    				// value makes this constructor throw, which gives the PQ-W-0031 reply.
    				groupInfoStr=new String(res.getValue(Bytes.toBytes("board_detail"), Bytes.toBytes("board_info")),"UTF-8");
    			}					
			}
	
			Put updatedPut = new Put(Bytes.toBytes(rowKey));
			updatedPut.addColumn(Bytes.toBytes("board_detail"), Bytes.toBytes("board_name"), Bytes.toBytes(boardName));				
			if(!groupName.isEmpty()){				
				updatedPut.addColumn(Bytes.toBytes("group_info"), Bytes.toBytes(groupName), Bytes.toBytes("[]"));	
			
				if(!groupInfoStr.isEmpty()){
					// E.g. board_info g1##g2 and new group g3 give g1##g2##g3, while a first group
					// is stored alone.
					groupInfoStr+="##"+groupName;
				}else{
					groupInfoStr=groupName;
				}			
					
			}
			// A new board, with or without a group, also gets the empty ungrouped column.
			if(res==null||res.isEmpty()){
				updatedPut.addColumn(Bytes.toBytes("group_info"), Bytes.toBytes("ungrouped"), Bytes.toBytes("[]"));	
			}

			// For a new board with no group this writes an empty board_info.
			updatedPut.addColumn(Bytes.toBytes("board_detail"), Bytes.toBytes("board_info"), Bytes.toBytes(groupInfoStr));			

			boardConfTable.put(updatedPut);

			rt.put("error_message", "");
			response.addRow(rt);

		} catch (Exception e) {
			rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
			response.addRow(rt);
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
		}
		finally {
			try {
				if (null != boardConfTable) {
					boardConfTable.close();
				}
			} catch (Exception e) {
				// A close failure adds a further PQ-W-0031 row after the row already added.
				rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
			    response.addRow(rt);
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			}
		}

	}


	
}
