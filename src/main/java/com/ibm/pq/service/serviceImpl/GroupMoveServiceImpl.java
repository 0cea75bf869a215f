/*
 * Moves a whole group of variable and attribute entries for the calling user, either to another
 * board or to a new position on the same board. Each board row is keyed by user ID and board name.
 * It keeps an ordered board_info string of group names joined by "##", plus one JSON array per
 * group. processType picks the path: empty or add_anyway copies the group under its own or a
 * suffixed name, while merge and replace fold it into a destination group of the same name. Each
 * path first rewrites the source board_info without the group and then writes the destination, and
 * the source group row is deleted last when the boards differ.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupMoveServiceImpl extends DefaultServiceImpl {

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

		String result = "success";
		String errorMessage = "";
		try {
			// get parameters
			String userName = SecurityHelper.getInstance().getUserId();
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(userName);
			String tenantName = usertenant.get("tenantName").toString();
			userName = usertenant.get("userID").toString();

			// All five inputs are required; a missing one makes toString throw and ends in the
			// failed result.
			String srcBoardName = inputJsonObject.get("from_board_name").toString();
			String dstBoardName = inputJsonObject.get("to_board_name").toString();
			String groupName = inputJsonObject.get("from_group_name").toString();
			String dstGroupName = inputJsonObject.get("to_group_name").toString();
			String processType = inputJsonObject.get("processType").toString();

			// get group and variable-attribute list infos
			Map<String, String> dstBoardInfo = boardConfigDao.getBoardGroupInfo(tenantName, userName, dstBoardName, "");
			// Both maps are later read under board_info# for the group order and under group names
			// for group contents.
			Map<String, String> srcBoardInfo = boardConfigDao.getBoardGroupInfo(tenantName, userName, srcBoardName, groupName);

			// move group: duplicate original group to destination board
			if (processType.isEmpty() || "add_anyway".equals(processType)) {
				// Without a processType, moving to another board that already has a group of this
				// name stops with result duplicate and writes nothing; add_anyway skips this
				// check.
				if (!srcBoardName.equals(dstBoardName) && (null != dstBoardInfo.get(groupName)) && processType.isEmpty()) {
					rt.put("result", "duplicate");
					rt.put("errorMessage", "");
					response.addRow(rt);
					return;
				}

				// A non-empty to_group_name names the group to insert before, so it must already
				// exist on the destination board.
				if (!dstGroupName.isEmpty() && null == dstBoardInfo.get(dstGroupName)) {
					rt.put("result", "Error");
					rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0023", request.getLocale()));
					response.addRow(rt);
					return;
				}

				String srcGroupValue = srcBoardInfo.get(groupName);
				if (null == srcGroupValue) {
					rt.put("result", "Error");
					rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0022", request.getLocale()));
					response.addRow(rt);
					return;
				}
				Map<String, String> groupDetailMap = new HashMap<String, String>();
				Map<String, String> boardDetailMap = new HashMap<String, String>();

				// delete group from original board
				String boardInfoStr2 = srcBoardInfo.get("board_info#");
				// Removes the name from the "##"-joined order by padding both ends so only whole
				// names match: "A##B##C" without B becomes "##A##B##C##", then "##A##C##", then
				// "A##C"; a board whose only group was B ends as "##" and is stored as empty.
				boardInfoStr2 = ("##" + boardInfoStr2 + "##").replace("##" + groupName + "##", "##");
				boardInfoStr2 = ("##".equals(boardInfoStr2)) ? "" : boardInfoStr2.substring(2, boardInfoStr2.length() - 2);
				boardDetailMap.put("board_info", boardInfoStr2);
				// The group map is empty, so only board_info is put for the source row here; the
				// group's contents stay until the delete at the end.
				if (!boardConfigDao.updateBoardGroupByRowKey(tenantName, boardDetailMap, groupDetailMap, userName + "_" + srcBoardName)) {
					rt.put("result", "Error");
					rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
					response.addRow(rt);
					return;
				}

				// add group to specified board:update groupList and group table
				if (dstBoardName.equals(srcBoardName)) {
					// On the same board the copy read earlier still lists the group, so it is
					// re-read after the source write; otherwise the name would appear twice in the
					// new order.
					dstBoardInfo = boardConfigDao.getBoardGroupInfo(tenantName, userName, dstBoardName, "");
				}
				String groups = dstBoardInfo.get("board_info#");
				String putGroupName = groupName;
				if ("add_anyway".equals(processType)) {
					int i = 0;
					// Finds a free name: for group G from board B it tries G_from_B, then
					// G_from_B_1, G_from_B_2 and so on until the destination map has no such key.
					while (true) {
						if (0 == i) {
							putGroupName = groupName + "_from_" + srcBoardName;
						} else {
							putGroupName = groupName + "_from_" + srcBoardName + "_" + i;
						}
						if (null == dstBoardInfo.get(putGroupName)) {
							break;
						}
						i++;
					}
				}
				// Inserts the new name just before the anchor group: "A##C" with anchor C and name
				// B becomes "##A##B##C" and then "A##B##C"; an empty anchor or ungrouped appends
				// it at the end instead.
				if (!dstGroupName.isEmpty() && !"ungrouped".equals(dstGroupName)) {
					String[] groupsList = groups.split("##");
					String newGroups = "";
					for (String tmpGroupName : groupsList) {
						if (dstGroupName.equals(tmpGroupName)) {
							newGroups = newGroups + "##" + putGroupName;
						}
						newGroups = newGroups + "##" + tmpGroupName;
					}
					groups = newGroups.substring(2);
				} else {
					if (groups.isEmpty()) {
						groups = putGroupName;
					} else {
						groups = groups + "##" + putGroupName;
					}
				}
				Map<String, String> dstGroupDetailMap = new HashMap<String, String>();
				Map<String, String> dstBoardDetailMap = new HashMap<String, String>();
				// The destination row gets the group contents under the possibly suffixed name and
				// the new order in one update.
				dstGroupDetailMap.put(putGroupName, srcGroupValue);
				dstBoardDetailMap.put("board_info", groups);
				if (!boardConfigDao.updateBoardGroupByRowKey(tenantName, dstBoardDetailMap, dstGroupDetailMap, userName + "_" + dstBoardName)) {
					rt.put("result", "Error");
					rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
					response.addRow(rt);
					return;
				}
			}

			// merge group
			if ("merge".equals(processType) || "replace".equals(processType)) {
				Map<String, String> groupDetailMap = new HashMap<String, String>();
				Map<String, String> boardDetailMap = new HashMap<String, String>();

				// delete group from original board
				String boardInfoStr2 = srcBoardInfo.get("board_info#");
				boardInfoStr2 = ("##" + boardInfoStr2 + "##").replace("##" + groupName + "##", "##");
				boardInfoStr2 = ("##".equals(boardInfoStr2)) ? "" : boardInfoStr2.substring(2, boardInfoStr2.length() - 2);
				boardDetailMap.put("board_info", boardInfoStr2);
				if (!boardConfigDao.updateBoardGroupByRowKey(tenantName, boardDetailMap, groupDetailMap, userName + "_" + srcBoardName)) {
					rt.put("result", "Error");
					rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
					response.addRow(rt);
					return;
				}

				// merge existed group in specified board: update existed group name
				String dstGroupValue = dstBoardInfo.get(groupName);
				String srcGroupValue = srcBoardInfo.get(groupName);
				JSONArray dstGroupArray = JSONArray.parse(dstGroupValue);
				JSONArray srcGroupArray = JSONArray.parse(srcGroupValue);
				// Merge keeps the destination order and appends source entries it lacks:
				// destination [a,b] and source [b,c] give [a,b,c]; replace takes the source array
				// as it is.
				if ("merge".equals(processType)) {
					for (Object groupObj : srcGroupArray) {
						if (!dstGroupArray.contains(groupObj)) {
							dstGroupArray.add(groupObj);
						}
					}
				}
				if ("replace".equals(processType)) {
					dstGroupArray = new JSONArray();
					dstGroupArray.addAll(srcGroupArray);
				}
				Map<String, String> dstGroupDetailMap = new HashMap<String, String>();
				Map<String, String> dstBoardDetailMap = new HashMap<String, String>();
				// The destination order is rewritten only when the anchor is something other than
				// ungrouped or the group itself: the group name is removed and put back just
				// before the anchor. Otherwise no board_info entry is put in the map.
				if (!(dstGroupName.isEmpty()) && !("ungrouped".equals(dstGroupName)) && !(groupName.equals(dstGroupName))) {
					String groups = dstBoardInfo.get("board_info#");
					groups = ("##" + groups + "##").replace("##" + groupName + "##", "##");
					groups = ("##".equals(groups)) ? "" : groups.substring(2, groups.length() - 2);
					String[] groupsList = groups.split("##");
					String newGroups = "";
					for (String tmpGroupName : groupsList) {
						if (dstGroupName.equals(tmpGroupName)) {
							newGroups = newGroups + "##" + groupName;
						}
						newGroups = newGroups + "##" + tmpGroupName;
					}
					newGroups = newGroups.substring(2);
					dstBoardDetailMap.put("board_info", newGroups);
				}
				dstGroupDetailMap.put(groupName, dstGroupArray.toString());
				if (!boardConfigDao.updateBoardGroupByRowKey(tenantName, dstBoardDetailMap, dstGroupDetailMap, userName + "_" + dstBoardName)) {
					rt.put("result", "Error");
					rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
					response.addRow(rt);
					return;
				}
			}

			// delete from source board, if two boards are different
			if (!srcBoardName.equals(dstBoardName)) {
				List<String> delGroupList = new ArrayList<String>();
				delGroupList.add(groupName);
				if (!boardConfigDao.deleteBoardGroup(tenantName, userName, srcBoardName, delGroupList)) {
					rt.put("result", "Error");
					rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
					response.addRow(rt);
					return;
				}
			}
		} catch (Exception e) {
			result = "failed";
			errorMessage = I18NUtil.getMessageByReqLocale("PW-E-0400", request.getLocale());
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
		}

		rt.put("result", result);
		rt.put("errorMessage", errorMessage);
		response.addRow(rt);
	}
}
