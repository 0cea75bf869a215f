/*
 * doCreate reads variable_name and parameters from the first body row and resolves the caller's
 * tenant and user ID. It then checks each parameter value, and only when every value passes and a
 * tenant exists does it write the columns through the DAO. Each outcome produces one row with
 * result and error_message.
 */
package com.ibm.pq.service.serviceImpl.parametric;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.Request;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.ParameterFileDao;
import com.ibm.pq.common.dao.TenantUserDao;
import com.ibm.pq.common.utils.DaoExceptioin;
import com.ibm.pq.common.utils.MathUtil;

import java.util.Iterator;

/**
 * Saves a variable's parameter values after checking that they are numeric
 */
public class SaveVariableParameterServiceImpl extends DefaultServiceImpl{

	private static final String VARIABLE = "variable_name";
	private static final String PARAMETERS = "parameters";

	/**
	 * Created in init, so doCreate needs init to have run first; otherwise the update call fails
	 * and the outer catch reports PQ-W-0031.
	 */
	private ParameterFileDao parameterFileDao = null;

	@Override
	public void init(Request request) {
		this.parameterFileDao = new ParameterFileDao();
	}

	@Override
	public void doCreate(CreateRequest request, Response response) {

		// 1. get request param
		TypedMap inputPara = (TypedMap) request.getBody().get(0);
		JSONObject inputJsonObject = inputPara.toJSON();
		TypedMap rt = new TypedMap(request.getPropertyDefinitions());
		try {
			String userName = ((SecurityHelper.getInstance()).getUserId());
			String variableName = inputJsonObject.get(VARIABLE).toString();
			JSONObject parameterJsonObject = null;
			// Parsing the field's string form accepts the parameters either as a nested object or
			// as JSON text.
			parameterJsonObject = JSONObject.parse(inputJsonObject.get(PARAMETERS).toString());
			// resolve tenant and user
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(userName);
			// The null checks let a user without a tenant reach the PQ-W-0044 branch instead of
			// throwing.
			String tenantName = usertenant.get("tenantName") == null ? null : usertenant.get("tenantName").toString();
			String userID = usertenant.get("userID") == null ? null : usertenant.get("userID").toString();
			userName = userID;
			// Never filled, so a successful save returns an empty object as its result.
			JSONObject saveResultJson = new JSONObject();
			// every non-empty parameter except QEWS_Runtime must be numeric
			for (Object columnName : parameterJsonObject.keySet()) {
				// Empty values and QEWS_Runtime in any letter case are skipped, and the rest must
				// pass MathUtil.isDouble. For example, {"a":"","b":"1.5"} passes, while
				// {"b":"abc"} stops at b with PQ-W-0031 and nothing is saved.
				if(parameterJsonObject.get(columnName).toString().isEmpty()) continue;
				if ("QEWS_Runtime".equalsIgnoreCase(columnName.toString())) { continue; }
				if (MathUtil.isDouble(parameterJsonObject.get(columnName).toString())) { continue; }
				rt.put("result", null);
				rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
				response.addRow(rt);
				return;
			}

			// The DAO is called only when a tenant was found.
			if (tenantName != null) {
				try {
					this.parameterFileDao.updateVariableParameterColumns(tenantName, userName, variableName, parameterJsonObject);
					rt.put("error_message", "");
					rt.put("result", saveResultJson);
				} catch (DaoExceptioin e) {
					ProcessJobReturnMsg.exceptionPrintStackTrace(e);
					// The DAO's own error text is returned as it stands, without a locale lookup.
					rt.put("error_message", e.getContent());
					rt.put("result", null);
				}
			} else {
				rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0044", request.getLocale()));
				rt.put("result", null);
			}
			response.addRow(rt);
			return;
		} catch (Exception e) {
			// Any other failure, such as a missing input field, is reported as PQ-W-0031.
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			rt.put("result", null);
			rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
			response.addRow(rt);
		}
	}
}
