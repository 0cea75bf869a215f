/*
 * Moves single variable and attribute entries out of one or more source groups into one
 * destination group. Each entry is placed before a given destination entry or at the end of that
 * group. Each entry in srcGroupList is checked and moved on its own, and its outcome goes into a
 * result array, with an empty errorMessage on success or a reason otherwise, so one failing item
 * does not stop the rest. For each item the source group is written first and the destination
 * second, and the source is put back when the destination write does not succeed. An exception
 * outside that handling replaces the whole result with Error.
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
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.BoardConfigDao;
import com.ibm.pq.common.dao.TenantUserDao;
import com.ibm.pq.common.utils.CommonStrProcessor;

import java.util.HashMap;
import java.util.Map;

public class MoveVariableAttributeServiceImpl  extends DefaultServiceImpl {

	private BoardConfigDao boardConfigDao = null;

	@Override
	public void init(Request request) {
		boardConfigDao = new BoardConfigDao();
	}

	@Override
	public void doGet(GetRequest request, Response response) {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doCreate(CreateRequest request, Response response) {
		TypedMap inputPara = (TypedMap) request.getBody().get(0);
		JSONObject inputJsonObject = inputPara.toJSON();
		TypedMap rt = new TypedMap(request.getPropertyDefinitions());
		JSONArray result = new JSONArray();
		try {
			// get parameters
			String userName = SecurityHelper.getInstance().getUserId();
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(userName);
			String tenantName=usertenant.get("tenantName").toString();
		 	String userID=usertenant.get("userID").toString();
		    // From here userName holds the resolved user ID, which forms the board row keys
		    // userID_boardName.
		    userName=userID;

			String srcBoardName = inputJsonObject.get("srcBoardName").toString();
			String dstBoardName = inputJsonObject.get("dstBoardName").toString();
			String dstGroupName = (inputJsonObject.get("dstGroupName") == null) ? "" :
				inputJsonObject.get("dstGroupName").toString();
			// An empty or missing destination group means the ungrouped group.
			dstGroupName = dstGroupName.isEmpty() ? "ungrouped" : dstGroupName;
			String dstVariableAttribute = inputJsonObject.get("dstVariableAttribute").toString();
			String processType = (inputJsonObject.get("processType") == null) ? "" :
				inputJsonObject.get("processType").toString();
			// srcGroupList is a JSON string of objects, each with a srcGroupName and a
			// srcVariableAttributeList of objects holding srcVariableAttribute and objectType.
			JSONArray srcGroupList = JSONArray.parse(inputJsonObject.get("srcGroupList").toString());
			
			for (Object srcGroupInfo : srcGroupList) {
				String srcGroupName = ((JSONObject)srcGroupInfo).get("srcGroupName").toString();
				JSONArray srcObjectList = JSONArray.parse(((JSONObject)srcGroupInfo).get("srcVariableAttributeList").toString());
				
				for (Object tmpObject : srcObjectList) {
					JSONObject itemResult = new JSONObject();
					String srcVariableAttribute = ((JSONObject)tmpObject).get("srcVariableAttribute").toString();
					String objectType = ((JSONObject)tmpObject).get("objectType").toString();
					
					itemResult.put("srcGroupName", srcGroupName);
					itemResult.put("srcVariableAttribute", srcVariableAttribute);

					String errorMessage = "";
					
					// Moving an entry onto itself within the same board and group is rejected with
					// its own message.
					if (srcBoardName.equals(dstBoardName) && srcGroupName.equals(dstGroupName) && dstVariableAttribute.equals(srcVariableAttribute)) {
						errorMessage = I18NUtil.getMessageByReqLocale("PQ-E-0024", request.getLocale());
						itemResult.put("errorMessage", errorMessage);
						result.add(itemResult);
						continue;
					}
					
					JSONObject srcMovObject = new JSONObject();
					// An objectType other than parametric or attribute, in any letter case, leaves
					// srcMovObject as an empty JSON object.
					if ("parametric".equalsIgnoreCase(objectType)){
						srcMovObject = JSONObject.parse(CommonStrProcessor.getGroupJsonStr(srcVariableAttribute, "parametric"));
					}
					if ("attribute".equalsIgnoreCase(objectType)){
						srcMovObject = JSONObject.parse(CommonStrProcessor.getGroupJsonStr(srcVariableAttribute, "attribute"));
					}

					// The destination anchor may be of either type, so both forms are built and
					// either one counts as a match.
					JSONObject dstMovObject1 = JSONObject.parse(CommonStrProcessor.getGroupJsonStr(dstVariableAttribute, "parametric"));
					JSONObject dstMovObject2 = JSONObject.parse(CommonStrProcessor.getGroupJsonStr(dstVariableAttribute, "attribute"));
					
					// get group and variable-attribute list infos
					Map<String, String> dstBoardInfo = boardConfigDao.getBoardGroupInfo(tenantName, userName, dstBoardName, dstGroupName);
					String dstGroupValue = dstBoardInfo.get(dstGroupName);

					JSONArray dstGroupValArray = new JSONArray();
					if (!(dstGroupValue.isEmpty())) {
						dstGroupValArray = JSONArray.parse(dstGroupValue);
					}

					// An entry already in the destination group counts as duplicate unless it is
					// moved within that same group or processType is replace.
					if (dstGroupValArray.contains(srcMovObject) && (!srcBoardName.equals(dstBoardName) || !srcGroupName.equals(dstGroupName)) && !"replace".equalsIgnoreCase(processType)) {
						errorMessage = "duplicate";
						itemResult.put("errorMessage", errorMessage);
						result.add(itemResult);
						continue;
					}
					
					// A non-empty anchor must be present in the destination group in one of its
					// two forms.
					if (!(dstVariableAttribute.isEmpty()) && !dstGroupValArray.contains(dstMovObject1) && !dstGroupValArray.contains(dstMovObject2)) {
						errorMessage = I18NUtil.getMessageByReqLocale("PQ-E-0023", request.getLocale());
						itemResult.put("errorMessage", errorMessage);
						result.add(itemResult);
						continue;
					}
					
					Map<String, String> srcBoardInfo = boardConfigDao.getBoardGroupInfo(tenantName, userName, srcBoardName, srcGroupName);
					String srcGroupValue = srcBoardInfo.get(srcGroupName);
					
					JSONArray srcGroupValArray = new JSONArray();
					if (!(srcGroupValue.isEmpty())) {
						srcGroupValArray = JSONArray.parse(srcGroupValue);
					}

					// The entry must still be in the source group at the time it is read.
					if (!srcGroupValArray.contains(srcMovObject)) {
						errorMessage = I18NUtil.getMessageByReqLocale("PQ-E-0022", request.getLocale());
						itemResult.put("errorMessage", errorMessage);
						result.add(itemResult);
						continue;
					}
					// The source is written before the destination. If the destination write
					// fails, the source group is written back with its original value.
					srcGroupValArray.remove(srcMovObject);
					
					Map<String, String> srcGroupDetailMap = new HashMap<String, String>();
					Map<String, String> srcBoardDetailMap = new HashMap<String, String>();
					// Only the source group contents are put; the board map stays empty.
					srcGroupDetailMap.put(srcGroupName, srcGroupValArray.toString());
					if (!boardConfigDao.updateBoardGroupByRowKey(tenantName, srcBoardDetailMap, srcGroupDetailMap, userName + "_" + srcBoardName)) {
						errorMessage = I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale());
						itemResult.put("errorMessage", errorMessage);
						result.add(itemResult);
						continue;
					}
					
					// add variable-attribute to specified board and group
					JSONArray dstUpdateGroupValArray = new JSONArray();
					// When the moved entry is itself the anchor, the destination list is written
					// back as it was.
					if (srcMovObject.equals(dstMovObject1) || srcMovObject.equals(dstMovObject2)) {
						dstUpdateGroupValArray.addAll(dstGroupValArray);
					} else {
						boolean addedFlg = false;
						// Any copy already in the destination, as with replace or a move within
						// one group, is removed first so the entry appears once.
						dstGroupValArray.remove(srcMovObject);
						if (dstVariableAttribute.isEmpty()) {
							dstUpdateGroupValArray.addAll(dstGroupValArray);
							dstUpdateGroupValArray.add(srcMovObject);
						} else {
							// Inserts before the first anchor match only: destination [a,x,b] with
							// anchor x and moved m gives [a,m,x,b].
							for (Object dstGroupVal: dstGroupValArray) {
								if ((((JSONObject)dstGroupVal).equals(dstMovObject1) || ((JSONObject)dstGroupVal).equals(dstMovObject2)) && !addedFlg) {
									dstUpdateGroupValArray.add(srcMovObject);
									addedFlg = true;
								}
								dstUpdateGroupValArray.add((JSONObject) dstGroupVal);
							}
						}
					}
					
					Map<String, String> dstGroupDetailMap = new HashMap<String, String>();
					Map<String, String> dstBoardDetailMap = new HashMap<String, String>();
					dstGroupDetailMap.put(dstGroupName, dstUpdateGroupValArray.toString());
					boolean dstUpdated = false;
					// The finally block also runs when the update throws, so the source is
					// restored before the exception reaches the outer catch.
					try {
						dstUpdated = boardConfigDao.updateBoardGroupByRowKey(tenantName, dstBoardDetailMap, dstGroupDetailMap, userName + "_" + dstBoardName);
					} finally {
						if (!dstUpdated) {
							srcGroupDetailMap.put(srcGroupName, srcGroupValue);
							boardConfigDao.updateBoardGroupByRowKey(tenantName, srcBoardDetailMap, srcGroupDetailMap, userName + "_" + srcBoardName);
						}
					}
					if (!dstUpdated) {
						errorMessage = I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale());
						itemResult.put("errorMessage", errorMessage);
						result.add(itemResult);
						continue;
					}
					itemResult.put("errorMessage", "");
					result.add(itemResult);
				}
			}
			
			// The result array holds one object per item in srcGroupList order, each naming its
			// group and entry with its errorMessage.
			rt.put("result", result);
			response.addRow(rt);
		} catch (Exception e) {
			rt.put("result", "Error");
			rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
			response.addRow(rt);
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
		}
	}
}
