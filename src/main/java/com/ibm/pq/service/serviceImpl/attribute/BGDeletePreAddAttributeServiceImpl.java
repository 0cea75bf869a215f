/*
 * Removes an attribute's "attribute_adding" placeholder entry from one group of a board and writes
 * the group back under row key userID_boardName. The placeholder text is the attribute name,
 * followed by ",dim_columns" when dimension columns are given, the same form
 * BGAddAttributeServiceImpl builds. One row is always added, with an empty error_message on
 * success and PQ-W-0031 on a failed update or any exception.
 */
package com.ibm.pq.service.serviceImpl.attribute;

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

public class BGDeletePreAddAttributeServiceImpl extends DefaultServiceImpl {
    @Override
    public void init(Request request) {}
    
    @Override
    public void doGet(final GetRequest request, final Response response){
        
    }
    
    @Override
    public void doCreate(final CreateRequest request, final Response response) {
        TypedMap rt = new TypedMap(request.getPropertyDefinitions());
        TypedMap inputPara = (TypedMap) request.getBody().get(0);
        JSONObject inputJsonObject = inputPara.toJSON();
        BoardConfigDao boardConfigDao = new BoardConfigDao();
        try {
            String loginUserName = SecurityHelper.getInstance().getUserId();
            JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
            String tenantName=usertenant.get("tenantName").toString();
            String userID=usertenant.get("userID").toString();
            String attributeName = inputJsonObject.get("attribute_name").toString();
            // An absent attribute_name or dim_columns makes toString throw, which ends in the
            // catch.
            String dimColumns = inputJsonObject.get("dim_columns").toString();
            String boardName = String.valueOf(inputJsonObject.get("boardName"));
            String groupName = inputJsonObject.get("groupName") == null? "" :inputJsonObject.get("groupName").toString();
            // An absent or empty groupName falls back to "ungrouped".
            groupName = groupName.isEmpty() ? "ungrouped" : groupName;
            Map<String, String> boardInfo = boardConfigDao.getBoardGroupInfo(tenantName,userID,boardName,groupName);
            // If the group is missing from the map, groupValue is null and the isEmpty check below
            // throws, giving PQ-W-0031.
            String groupValue = boardInfo.get(groupName);
            JSONArray groupValArray = new JSONArray();
            String attributeDimName = attributeName;
            // For attribute "temp" and dim_columns "site", the placeholder name becomes
            // "temp,site".
            if (!dimColumns.isEmpty()) {
                attributeDimName = attributeDimName + "," + dimColumns;
            }
            // An empty stored group is written back as an empty array.
            if (!groupValue.isEmpty()) {
                groupValArray = JSONArray.parse(groupValue);
                // When no matching placeholder exists, the array is unchanged but is still written
                // back.
                groupValArray.remove(JSONObject.parse(CommonStrProcessor.getGroupJsonStr(attributeDimName, "attribute_adding")));
            } 
            Map<String, String> groupDetailMap = new HashMap<String, String>();
            Map<String, String> boardDetailMap = new HashMap<String, String>();
            groupDetailMap.put(groupName, groupValArray.toString());
            // The row key matches the one BGAddAttributeServiceImpl updates, so both act on the
            // same board record.
            boolean result = boardConfigDao.updateBoardGroupByRowKey(tenantName, boardDetailMap, groupDetailMap, userID + "_" + boardName);
            if (!result) {
                rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031",request.getLocale()));
                response.addRow(rt);
                return;
            }
            rt.put("error_message", "");
            response.addRow(rt);
        } catch (Exception e) {
            rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031",request.getLocale()));
            response.addRow(rt);
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
        }
    }
}
