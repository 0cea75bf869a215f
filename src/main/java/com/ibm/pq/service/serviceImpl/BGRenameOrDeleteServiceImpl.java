/*
 * Carries out one change to the caller's board, chosen by process_type: rename_board,
 * delete_board, rename_group or delete_group. The outcome is reported in a single response row.
 * The board's stored map is read once at the start, then new names are checked, and only then are
 * rows written. A board rename copies the row under the new key and removes the old one. A group
 * change rewrites the "##"-joined board_info list and drops the old group column. Cards from a
 * deleted board or group are passed to DeleteVariableAndAttributeServiceImpl to clean up scheduled
 * analysis. Each failed step writes an error and returns at once, and steps already written stay
 * in place.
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
import com.ibm.pq.common.utils.commonChecks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BGRenameOrDeleteServiceImpl extends  DefaultServiceImpl {

	@Override
	public void init(Request request) {
		
	}

	@Override
	public void doGet(GetRequest request, Response response) {
		
	}

	@Override
	public void doCreate(CreateRequest request, Response response) {
		TypedMap rt = new TypedMap(request.getPropertyDefinitions());
		BoardConfigDao boardConfigDao = new BoardConfigDao();
		TypedMap inputPara = (TypedMap) request.getBody().get(0);
		JSONObject inputJsonObject = inputPara.toJSON();
		
		try{
			
			String loginUserName = SecurityHelper.getInstance().getUserId();
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
			String tenantName = usertenant.get("tenantName").toString();
			String userID = usertenant.get("userID").toString();
			String userName = userID;
			// Missing inputs become "", so the later checks compare empty names and never see
			// null.
			String boardName = inputJsonObject.get("board_name") == null ? "" : inputJsonObject.get("board_name").toString() ;
			String newBoardName = inputJsonObject.get("new_board_name") == null ? "" : inputJsonObject.get("new_board_name").toString() ;
			String groupName = inputJsonObject.get("group_name") == null ? "" :inputJsonObject.get("group_name").toString();
			String newGroupName = inputJsonObject.get("new_group_name") == null ? "" :inputJsonObject.get("new_group_name").toString();
			String processType = inputJsonObject.get("process_type") == null ? "" :inputJsonObject.get("process_type").toString();
			
			// The code treats an empty map as "no such board". Keys "board_name#" and
			// "board_info#" hold the board fields, and every other key is a group column.
			Map<String,String> boardInfoAll = boardConfigDao.getBoardGroupInfo(tenantName, userName, boardName,"");
			
			// "ungrouped" is refused as an old or new group name for every process_type, including
			// the board operations.
			if("ungrouped".equals(groupName) || "ungrouped".equals(newGroupName) ){
				rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
				response.addRow(rt);
				return;
			}
			//rename board need check new name first
			if("rename_board".equalsIgnoreCase(processType)){
				// An existing board with the new name is checked before the name format, and gives
				// PQ-W-0016.
				Map<String,String> newBoardInfoAll = boardConfigDao.getBoardGroupInfo(tenantName, userName, newBoardName,"");
				if(!newBoardInfoAll.isEmpty()){
					rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0016", request.getLocale()));
					response.addRow(rt);
					return;
				}
				String checkBoardNMsg =  commonChecks.checkBoardName(newBoardName, request.getLocale());
				// Format failures report through "result" and "errorMessage", not through
				// "error_message".
				if(!checkBoardNMsg.isEmpty()){
					rt.put("result", "failed");
					rt.put("errorMessage", checkBoardNMsg);
					response.addRow(rt);
					return;
				}
				
			}
			//rename group need check new name first
			if("rename_group".equalsIgnoreCase(processType)){
				// Renaming a group to a name already on the board, including its own current name,
				// is refused with PQ-W-0017.
				if(!boardInfoAll.isEmpty() && boardInfoAll.get(newGroupName) != null){
					rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0017", request.getLocale()));
					response.addRow(rt);
					return;
				}
				
				String checkGroupNMsg =  commonChecks.checkGroupName(newGroupName, request.getLocale());
				if(!checkGroupNMsg.isEmpty()){
					rt.put("result", "failed");
					rt.put("errorMessage", checkGroupNMsg);
					response.addRow(rt);
					return;
				}
			}
			
			//copy the board into a new row when rename board
			if("rename_board".equalsIgnoreCase(processType) && !boardInfoAll.isEmpty() ){
				Map<String,String> dstGroupDetailMap = new HashMap<String,String>();
				Map<String,String> dstBoardDetailMap = new HashMap<String,String>();
				for(String boardObj:boardInfoAll.keySet()){
					if("board_name#".equals(boardObj)){
					dstBoardDetailMap.put("board_name", newBoardName);	
					}else if("board_info#".equals(boardObj)){
						dstBoardDetailMap.put("board_info",boardInfoAll.get(boardObj));	
					}else{
						dstGroupDetailMap.put(boardObj, boardInfoAll.get(boardObj));	
					}
				}
				// The copy is written under userName_newBoardName before the old row is removed
				// below.
				if(!boardConfigDao.updateBoardGroupByRowKey(tenantName, dstBoardDetailMap, dstGroupDetailMap, userName+"_"+newBoardName)){
					rt.put("result", "Error");
					rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
					response.addRow(rt);
					return;
				}
			}
			
			//remove the old board when delete board or rename board
			if("rename_board".equalsIgnoreCase(processType) || "delete_board".equalsIgnoreCase(processType)){
				
				// The cards are read before the delete because afterwards the board row is gone.
				Map<String,Set<String>> cards = boardConfigDao.getVariableAttributeFromBoard(tenantName,userName,boardName);
				Set<String> removedVarSet = cards.get("parametric");
				Set<String> removedAttSet = cards.get("attribute");
				
				// This call gets an empty group list here and a one-group list for group changes
				// below.
				if(!boardConfigDao.deleteBoardGroup(tenantName, userName, boardName, new ArrayList<String>())){
					rt.put("result", "Error");
					rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
					response.addRow(rt);
					return;
				}
				//delete associated cards in analysis scheduler table when delete board or rename board
				if(!removedVarSet.isEmpty() || !removedAttSet.isEmpty()){
					DeleteVariableAndAttributeServiceImpl deleteService = new DeleteVariableAndAttributeServiceImpl();
					deleteService.checkAndDeletePeriodicalAna(tenantName, userName, removedVarSet, removedAttSet);
				}
			}
			
			if("delete_group".equalsIgnoreCase(processType) || "rename_group".equalsIgnoreCase(processType)){
				
				Map<String, String> groupDetailMap = new HashMap<String,String>();
				Map<String, String> boardDetailMap = new HashMap<String,String>();
				String boardInfoStr2 = "";
				Set<String> removedVarSet = new HashSet<String>();
				Set<String> removedAttSet = new HashSet<String>();
				
				// If the board is missing, board_info is written as "" to row userName_boardName.
				if(!boardInfoAll.isEmpty()){
					
					boardInfoStr2 = boardInfoAll.get("board_info#");
					if("rename_group".equalsIgnoreCase(processType)){
						//add new group info into own row of group_info
						groupDetailMap.put(newGroupName, boardInfoAll.get(groupName));
						// Padding with "##" makes only whole names match, e.g. renaming B to X:
						// "A##B##C" becomes "##A##X##C##" and then "A##X##C" after two characters
						// are cut from each end.
						boardInfoStr2 = ("##"+boardInfoStr2+"##").replace("##"+groupName+"##", "##"+newGroupName+"##");	
						boardInfoStr2 =  boardInfoStr2.substring(2, boardInfoStr2.length()-2);
					}else{
						// e.g. deleting B: "##A##B##C##" becomes "##A##C##" and then "A##C".
						// Deleting the only group "A" leaves "##", which becomes "".
						boardInfoStr2 = ("##"+boardInfoStr2+"##").replace("##"+groupName+"##", "##");	
						boardInfoStr2 =  "##".equals(boardInfoStr2) ? "" : boardInfoStr2.substring(2, boardInfoStr2.length()-2);
						
						//collect the variables and attributes of the deleted group
						JSONArray cards = boardConfigDao.getVariableAttributeFromGroup(tenantName, userName, boardName, groupName, true);
						for(int index=0; index< cards.size(); index++){
							JSONObject mapObj = (JSONObject) cards.get(index);
							String objType = mapObj.get("type").toString();
							String objDimVal = mapObj.get("object").toString();
							// The type is matched with case, so only exact "parametric" and
							// "attribute" cards are collected; "_adding" entries are not passed on
							// for cleanup.
							if(objType.equals("parametric")){
								removedVarSet.add(objDimVal);
							}else if(objType.equals("attribute")){
								removedAttSet.add(objDimVal);
							}
						}
					}
				}
				
				//update group list in board info
				boardDetailMap.put("board_info", boardInfoStr2);
				
				if(!boardConfigDao.updateBoardGroupByRowKey(tenantName, boardDetailMap, groupDetailMap, userName+"_"+boardName)){
					rt.put("result", "Error");
					rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
					response.addRow(rt);
					return;
				}
				
				List<String> delGroupList = new ArrayList<String> ();
				delGroupList.add(groupName);
				// For a rename, this removes the old group column only after the new one has been
				// written.
				if(!boardConfigDao.deleteBoardGroup(tenantName, userName, boardName, delGroupList)){
					rt.put("result", "Error");
					rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
					response.addRow(rt);
					return;
				}
				
				//delete associated cards in analysis scheduler table when delete group
				if(!removedVarSet.isEmpty() || !removedAttSet.isEmpty()){
					DeleteVariableAndAttributeServiceImpl deleteService = new DeleteVariableAndAttributeServiceImpl();
					deleteService.checkAndDeletePeriodicalAna(tenantName, userName, removedVarSet, removedAttSet);
				}
			}
			
			// A success row has an empty error_message. An unknown process_type also ends here,
			// with nothing changed.
			rt.put("error_message", "");
			response.addRow(rt);
			
		}catch(Exception e){
			// Unlike the overview service, failures are logged and reported as PQ-W-0031 instead
			// of being rethrown.
			rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
			response.addRow(rt);
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
		}
		
	}
	
	
}
