/*
 * Returns the stored IoT connection record for the logged-in user and a given org as the "result"
 * of one response row. The record is read by the row key "user_orgId". Nothing is written to
 * storage. On any exception inside the try, the row carries "error_message" instead of "result".
 */
package com.ibm.pq.service.iot.serviceImpl;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pq.common.dao.IotConnectionDao;
import com.ibm.pq.common.dao.TenantUserDao;

public class EditIOTConnectionServiceImpl extends DefaultServiceImpl {
	private final String ORG_ID = "orgId";
	
	@Override
	public void doCreate(CreateRequest request, Response response) {
	    TypedMap inputPara = (TypedMap)request.getBody().get(0);
		JSONObject inputJsonObject = inputPara.toJSON();
		TypedMap rt = new TypedMap(request.getPropertyDefinitions());
		String loginUserName = SecurityHelper.getInstance().getUserId();
		// Read outside the try, so a missing orgId throws out of doCreate without adding a row.
		String orgId = inputJsonObject.get(ORG_ID).toString();
	    try
	    {
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
			String tenantName = usertenant.get("tenantName").toString();
			String userName = usertenant.get("userID").toString();
			IotConnectionDao iotConnectionDao = new IotConnectionDao();
			String rowKey = userName + "_" +orgId;
			// The third argument is true here, where the connect service passes false for the same
			// lookup.
			JSONObject iotConnectionInfo = iotConnectionDao.getIoTConnectionByRowKey(tenantName, rowKey,true);				
			rt.put("result", iotConnectionInfo);
	    	
	    }
	    catch(Exception e)
	    {
		      // On error the row carries an error message and no result.
		      e.printStackTrace();
		      rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
	      
		    }

	    response.addRow(rt);
	}

	
}
