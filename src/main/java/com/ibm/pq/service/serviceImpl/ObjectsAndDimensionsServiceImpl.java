/*
 * Lists, for the calling user's tenant, the objects eligible for analysis with their dimension
 * sets, split into attribute and parametric (variable) groups. init creates the three DAOs, so it
 * must run before doCreate. doCreate resolves tenant and user id, loads a pair of
 * object-to-dimension-combination maps and two maps of per-object parameter columns, and passes
 * each pair through getObjectDimForAnalysis. That method keeps only objects whose parameters hold
 * the QEWS columns their group needs. One row with error_message and result is added on every
 * path.
 */
package com.ibm.pq.service.serviceImpl;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.Request;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.AttributeParameterFileDao;
import com.ibm.pq.common.dao.FileConfigDao;
import com.ibm.pq.common.dao.ParameterFileDao;
import com.ibm.pq.common.dao.TenantUserDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * <p>
 * getObjectsDimensionsForAnalysis's serviceImpl class
 * </p>
 * 
 */

public class ObjectsAndDimensionsServiceImpl extends DefaultServiceImpl {

	/**
	 * Null until init runs; doCreate relies on all three being set.
	 */
	private FileConfigDao fileConfigDao = null;
	private ParameterFileDao parameterFileDao = null;
	private AttributeParameterFileDao attributeParameterFileDao = null;

	@Override
	public void init(Request serviceRequest) {
		fileConfigDao = new FileConfigDao();
		parameterFileDao = new ParameterFileDao();
		attributeParameterFileDao = new AttributeParameterFileDao();
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public void doCreate(CreateRequest cr, Response pr) {
		TypedMap rt = new TypedMap(cr.getPropertyDefinitions());

		// get login user name
		String loginUserName = SecurityHelper.getInstance().getUserId();
		try {
			// get tenant name by the login user name
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
			// A missing tenant is kept as null so the else branch below can return the localized
			// PW-E-0006 message instead of throwing.
			String tenantName = usertenant.get("tenantName") != null ? usertenant.get("tenantName").toString() : null;
			String userName = usertenant.get("userID") != null ? usertenant.get("userID").toString() : null;

			if (tenantName != null) {
				// get all targets with dimensions for tenant
				List<Map<String, HashSet<String>>> objectList = new ArrayList<Map<String, HashSet<String>>>();
				Map<String, HashSet<String>> attributesWithDims = null;
				Map<String, HashSet<String>> variablesWithDims = null;

				JSONArray attributeWithDims = new JSONArray();
				JSONArray variableWithDims = new JSONArray();

				JSONObject attributeParameters = new JSONObject();
				JSONObject variableParameters = new JSONObject();

				JSONObject returnObject = new JSONObject();

				objectList = this.fileConfigDao.getVariableAttributeWithDims(tenantName, userName);
				// By this code's use, index 0 of the DAO result is the variable map and index 1
				// the attribute map.
				variablesWithDims = objectList.get(0);
				attributesWithDims = objectList.get(1);

				attributeParameters = attributeParameterFileDao.getAllAttributeRequiredParameterColumns(tenantName, userName);
				variableParameters = parameterFileDao.getAllVariableRequiredParameterColumns(tenantName, userName);

				// get object and dimensions for variables analysis
				variableWithDims = getObjectDimForAnalysis(variablesWithDims, variableParameters, "parametric");

				// get object and dimensions for attribute analysis
				attributeWithDims = getObjectDimForAnalysis(attributesWithDims, attributeParameters, "attribute");

				returnObject.put("attributes", attributeWithDims);
				returnObject.put("variables", variableWithDims);

				rt.put("error_message", "");
				rt.put("result", returnObject);

			} else {
				rt.put("error_message", I18NUtil.getMessageByReqLocale("PW-E-0006", cr.getLocale()));
				rt.put("result", null);
			}

		} catch (Exception e) {
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			// The raw exception message becomes error_message and may itself be null.
			rt.put("error_message", e.getMessage());
			rt.put("result", null);
		}
		// Placed after the if/else and the catch so exactly one row is added on every path.
		pr.addRow(rt);
	}

	/**
	 * Walks the map's keys and keeps an object only if parameterObject has an entry under its name
	 * holding the required columns: QEWS_LAM0 and QEWS_LAM1 for "attribute", or QEWS_Target,
	 * QEWS_Accept_Level, QEWS_Unaccept_Level and QEWS_Sigma for "parametric". Each comma-joined
	 * dimension string becomes one JSON object mapping each name to "1", and dim_name is the
	 * sorted, de-duplicated union. Example: {"B,A","B"} gives dimensions
	 * [{"B":"1","A":"1"},{"B":"1"}] in HashSet order, and dim_name "A,B".
	 */
	@SuppressWarnings("unchecked")
	private JSONArray getObjectDimForAnalysis(Map<String, HashSet<String>> objectList, JSONObject parameterObject, String processType) {
		JSONArray objectWithDimsList = new JSONArray();

		Set<String> objDimList = objectList.keySet();
		Iterator<String> iterator = objDimList.iterator();
		while (iterator.hasNext()) {
			String objectName = iterator.next();

			JSONObject parameterJsonObject = (JSONObject) parameterObject.get(objectName);

			// The processType test sits inside each alternative, so an attribute object with all
			// four parametric columns but no LAM columns is still dropped.
			if ((parameterJsonObject != null) && ((((parameterJsonObject.get("QEWS_LAM0") != null) && (parameterJsonObject.get("QEWS_LAM1") != null))
					&& "attribute".equals(processType))
					|| ((parameterJsonObject.get("QEWS_Target") != null) && (parameterJsonObject.get("QEWS_Accept_Level") != null)
							&& (parameterJsonObject.get("QEWS_Unaccept_Level") != null) && (parameterJsonObject.get("QEWS_Sigma") != null)
							&& "parametric".equals(processType)))) {
				JSONObject returnObject = new JSONObject();
				returnObject.put("object_name", objectName);
				JSONArray dimList = new JSONArray();
				HashSet<String> dimNameList = new HashSet<String>();
				for (String tmpDimStr : objectList.get(objectName)) {
					String[] tmpObject = new String[] {};
					// A string with no comma becomes a one-element array; split also drops
					// trailing empty strings, so "A,B," yields just A and B.
					if (tmpDimStr.indexOf(",") >= 0) {
						tmpObject = tmpDimStr.split(",");
					} else {
						tmpObject = new String[] { tmpDimStr };
					}
					JSONObject dimNameObj = new JSONObject();
					for (String dimName : tmpObject) {
						dimNameList.add(dimName); // save dimName together
							dimNameObj.put(dimName, "1");
					}

					dimList.add(dimNameObj);
				}

				String dimNameStr = "";
				List<String> tmpDimNameList = new ArrayList<String>();
				tmpDimNameList.addAll(dimNameList);
				// Sorting makes dim_name independent of HashSet iteration order.
				Collections.sort(tmpDimNameList);
				for (String tempDimName : tmpDimNameList) {
					dimNameStr = dimNameStr + "," + tempDimName;
				}

				// Each name was appended with a leading comma, so the first character is removed;
				// with no dimensions the string stays empty.
				returnObject.put("dim_name", dimNameStr.isEmpty() ? "" : dimNameStr.substring(1));
				returnObject.put("dimensions", dimList);
				objectWithDimsList.add(returnObject);
			}
		}

		return objectWithDimsList;
	}
}
