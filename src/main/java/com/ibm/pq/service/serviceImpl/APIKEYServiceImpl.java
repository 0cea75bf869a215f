/*
 * Returns, as one get-response row, the API key PCUtils finds for the logged-in user and the
 * request's solution parameter.
 */
package com.ibm.pq.service.serviceImpl;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.GetRequest;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.pmq.common.utils.PCUtils;

public class APIKEYServiceImpl extends com.ibm.ife.service.impl.DefaultServiceImpl{
	public void doGet(GetRequest request, Response response) {
		// The user comes from the security context, not from the request parameters.
		String userName=SecurityHelper.getInstance().getUserId();
		String solution=(String) request.getNamedParameters().get("solution");
		String apikey=PCUtils.getUserAPIKEY(userName,solution);
		TypedMap rt = new TypedMap(request.getPropertyDefinitions());
		rt.put("apikey", apikey);
		response.addRow(rt);
		
	}
}
