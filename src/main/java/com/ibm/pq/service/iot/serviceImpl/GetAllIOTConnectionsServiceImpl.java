/*
 * Returns all IoT connections stored for the logged-in user's tenant and user id as the "result"
 * of one response row. The DAO also receives the whole request. Exceptions are caught and ignored,
 * so a failure yields a row with no "result".
 */
package com.ibm.pq.service.iot.serviceImpl;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pq.common.dao.IotConnectionDao;
import com.ibm.pq.common.dao.TenantUserDao;

public class GetAllIOTConnectionsServiceImpl extends DefaultServiceImpl {

	@Override
	public void doCreate(CreateRequest request, Response response) {
		TypedMap rt = new TypedMap(request.getPropertyDefinitions());
		String loginUserName = SecurityHelper.getInstance().getUserId();
		try {
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
			String tenantName = usertenant.get("tenantName").toString();
    		String userName = usertenant.get("userID").toString();
			IotConnectionDao iotConnectionDao = new IotConnectionDao();
			JSONArray allConnections = iotConnectionDao.getAllIoTConnections(tenantName,userName,request);		
			rt.put("result", allConnections);

		} catch (Exception e) {
		}
		// The row is added on success and after a caught exception alike.
		response.addRow(rt);
	}
	
}
