/*
 * Removes variables and attributes from groups on a user's board, then drops scheduled periodical
 * analyses that no longer have any board using them. doCreate loads the board's group JSON, strips
 * the requested entries group by group, and keeps each edited group in groupDetailMap so later
 * entries for the same group build on earlier edits. All groups are written back in one update
 * keyed by user ID and board name. Only entries actually found are passed on to
 * checkAndDeletePeriodicalAna. boardConfigDao is created in init, which must run before doCreate.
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
import com.ibm.pq.common.dao.AnaSchedulerDao;
import com.ibm.pq.common.dao.BoardConfigDao;
import com.ibm.pq.common.dao.TenantUserDao;
import com.ibm.pq.common.utils.CommonStrProcessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DeleteVariableAndAttributeServiceImpl extends DefaultServiceImpl{
	//parameter value 
	private final String BOARD_NAME = "boardName";	
    private final String GROUP_NAME = "groupName"; 
    private final String DELETE_LIST = "deleteVariableAndAttributeList";
    private final String VARIABLE_DIMENSIONS = "variableDimensions";	
    private final String ATTRIBUTE_DIMENSIONS = "attributeDimensions"; 
    
    private BoardConfigDao boardConfigDao = null;
    
    @Override
	public void init(Request request){
    	boardConfigDao = new BoardConfigDao();
    }

    public void doCreate(CreateRequest request, Response response) {
    	
	TypedMap inputPara = (TypedMap) request.getBody().get(0);
	JSONObject inputJsonObject = inputPara.toJSON();
	TypedMap rt = new TypedMap(request.getPropertyDefinitions());
	    
	try {
		// The user comes only from the session, and is replaced below by the user ID used in every
		// DAO call.
		String userName = SecurityHelper.getInstance().getUserId();;
		String boardName = inputJsonObject.get(BOARD_NAME).toString();
		JSONArray deleteArray = (JSONArray) inputJsonObject.get(DELETE_LIST);
		JSONObject usertenant= TenantUserDao.getTenantAndUserIDByUserName(userName);
		String tenantName = usertenant.get("tenantName") == null ? null : usertenant.get("tenantName").toString();
		String userID = usertenant.get("userID") == null ? null : usertenant.get("userID").toString();
		userName = userID;
		
		if(tenantName!=null) {
			// boardInfo maps each group name to that group's members as a JSON array string.
			Map<String, String> boardInfo = boardConfigDao.getBoardGroupInfo(tenantName, userName, boardName, "");
			Map<String, String> groupDetailMap = new HashMap<String, String>();
			Map<String, String> boardDetailMap = new HashMap<String, String>();
			Set<String> removedVarSet = new HashSet<String>();
			Set<String> removedAttSet = new HashSet<String>();
			
			for (Object deleteObjects : deleteArray) {
			    JSONObject tmpDelObjects = (JSONObject) deleteObjects;
			    String groupNameStr = tmpDelObjects.get(GROUP_NAME) == null?"":tmpDelObjects.get(GROUP_NAME).toString();
			    // An entry with no groupName targets the "ungrouped" group.
			    groupNameStr = groupNameStr.isEmpty()? "ungrouped" : groupNameStr;
			    String groupValue = boardInfo.get(groupNameStr);
			    JSONArray groupValArray = new JSONArray();
			    // A missing or empty group aborts the whole request before any update is written;
			    // this row carries error_message but no result.
			    if (groupValue == null || groupValue.isEmpty()) {
			    	rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031",request.getLocale()));
				response.addRow(rt);
				return;
			    }
			    //remove variable/attribute serials from the group's json string
			    groupValArray = JSONArray.parse(groupDetailMap.containsKey(groupNameStr) ? groupDetailMap.get(groupNameStr) : groupValue);
			    JSONArray tmpVarDimValArray = tmpDelObjects.get(VARIABLE_DIMENSIONS) == null?new JSONArray():(JSONArray) tmpDelObjects.get(VARIABLE_DIMENSIONS);
			    JSONArray tmpAttrDimValArray = tmpDelObjects.get(ATTRIBUTE_DIMENSIONS) == null?new JSONArray():(JSONArray) tmpDelObjects.get(ATTRIBUTE_DIMENSIONS);
			    
			    for (Object tmpVarDimVal : tmpVarDimValArray){
			    	// Each dimension value is turned into the group's JSON form with type
			    	// "parametric" and removed only when present; values not found are ignored and
			    	// not recorded.
			    	JSONObject delVariableObj = JSONObject.parse(CommonStrProcessor.getGroupJsonStr(tmpVarDimVal.toString(),"parametric"));
			    	if(groupValArray.contains(delVariableObj)){
			    		groupValArray.remove(delVariableObj);
		    			removedVarSet.add(tmpVarDimVal.toString());
			    	}
			    }
			    
			    for (Object tmpAttrDimVal : tmpAttrDimValArray) {
			    	JSONObject delAttributeObj = JSONObject.parse(CommonStrProcessor.getGroupJsonStr(tmpAttrDimVal.toString(),"attribute"));
			    	if(groupValArray.contains(delAttributeObj)) {
			    		groupValArray.remove(delAttributeObj);
			    		removedAttSet.add(tmpAttrDimVal.toString());
			    	}
			    }
			    // Every group named in the request is written back, even when nothing was removed
			    // from it.
			    groupDetailMap.put(groupNameStr, groupValArray.toString());
			}
		
			// boardDetailMap stays empty; only group columns are passed to the update.
			boolean flag = boardConfigDao.updateBoardGroupByRowKey(tenantName,boardDetailMap, groupDetailMap, userName+"_"+boardName);
			if(!flag){
			    rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031",request.getLocale()));
	    		response.addRow(rt);
	    		return;
			}
			
			//check for the analysis existed. if existed delete the analysis
			checkAndDeletePeriodicalAna(tenantName,userName,removedVarSet,removedAttSet);
			//sucessed delete  
		    rt.put("error_message", "");
		    rt.put("result", "true");
		
		} else {
		    rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0044",request.getLocale()));
	    	rt.put("result", "false");
		}
	} catch (Exception e) {
	    ProcessJobReturnMsg.exceptionPrintStackTrace(e);
	    rt.put("error_message", e.getMessage());
	    rt.put("result", "false");
	}

        response.addRow(rt);
    }

    /**
     * Mutates both passed sets. Schedule keys have the form "type,value", and the value keeps any
     * later commas: "parametric,a,b" gives type parametric and value "a,b". The removed items are
     * narrowed to those with an analysis, then items still on any of the user's boards are
     * subtracted, and the rest are deleted in one batch.
     */
    public void checkAndDeletePeriodicalAna(String tenantName, String userName, Set<String> removedVarSet, Set<String> removedAttSet){
    	if (removedVarSet.isEmpty() && removedAttSet.isEmpty()){
    		return;
    	}
    	AnaSchedulerDao anaSchedulerDao = new AnaSchedulerDao();
    	Map<String, String> anaObjMap = anaSchedulerDao.getAnalysisIntervalList(tenantName, userName, false);
    	//convert key into two sets
    	Set<String> anaVarSet = new HashSet<String> ();
    	Set<String> anaAttSet = new HashSet<String> ();
    	for (String key: anaObjMap.keySet()) {
    		String objType = key.split(",")[0];
    		String objDimValue = key.substring(objType.length() + 1);
    		if (objType.equals("parametric")){
    			anaVarSet.add(objDimValue);
    		} else if (objType.equals("attribute")){
    			anaAttSet.add(objDimValue);
    		}
    	}
    	//get the common set
    	removedVarSet.retainAll(anaVarSet);
    	removedAttSet.retainAll(anaAttSet);
    	if(removedVarSet.isEmpty() && removedAttSet.isEmpty()){
    		return;
    	}
    	//get all of left set of boards as remained
    	BoardConfigDao boardConfigDao = new BoardConfigDao();
    	Map<String, Set<String>> allMap = boardConfigDao.getVariableAttributeFromUser(tenantName, userName);
    	// When the user has no board data at all, no analysis is deleted.
    	if(!allMap.isEmpty()){
    		if(allMap.containsKey("parametric")) removedVarSet.removeAll(allMap.get("parametric"));
    		if(allMap.containsKey("attribute")) removedAttSet.removeAll(allMap.get("attribute"));
    		if(!removedVarSet.isEmpty() || !removedAttSet.isEmpty()){
    			anaSchedulerDao.removeAnalysisIntervalBatch(tenantName, userName, removedVarSet, removedAttSet);
    		}
    	}
    }

}
