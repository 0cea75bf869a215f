/*
 * Looks up the variable and attribute entries of one group on a board for the calling user and
 * returns them as a single response row. The login name from the security context is first
 * resolved to a tenant and a user ID. Those two values go to the board DAO together with the board
 * and group names from the first body row. Any exception yields a fixed error message and a null
 * list instead.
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
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.BoardConfigDao;
import com.ibm.pq.common.dao.TenantUserDao;

public class GetVariableAttributeByGroupServiceImpl extends DefaultServiceImpl {

	private BoardConfigDao boardConfigDao = null;
	
	@Override
	public void init(Request request) {
		boardConfigDao = new BoardConfigDao();
	}

	@Override
	public void doGet(GetRequest request, Response response) {
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public void doCreate(CreateRequest request, Response response) {
		
		TypedMap inputPara = (TypedMap) request.getBody().get(0);
		JSONObject inputJsonObject = inputPara.toJSON();
		TypedMap rt = new TypedMap(request.getPropertyDefinitions());
		try {
			String userName = SecurityHelper.getInstance().getUserId();
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(userName);
			String tenantName=usertenant.get("tenantName").toString();
		 	// From here userName holds the resolved user ID, which is the value the DAO call below
		 	// receives.
		 	userName=usertenant.get("userID").toString();
			
			String boardName = inputJsonObject.get("boardName").toString();
			// A missing groupName becomes an empty string, while a missing boardName makes
			// toString throw and ends in the catch path.
			String groupName = (inputJsonObject.get("groupName") == null) ? "" : inputJsonObject.get("groupName").toString();

			JSONArray variableAttributeList = boardConfigDao.getVariableAttributeFromGroup(tenantName, userName, boardName, groupName, false);
			rt.put("variableAttributeList", variableAttributeList);
			rt.put("errorMessage", "");
		} catch (Exception e) {
			rt.put("errorMessage", "Exception happened during querying variable-dimension infomation.");
			rt.put("variableAttributeList", null);
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
		}

		response.addRow(rt);
	}

}
