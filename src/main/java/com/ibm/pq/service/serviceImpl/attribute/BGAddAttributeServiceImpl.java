/*
 * Adds an attribute, either whole or split by dimension values, to a named group of a board and
 * stores the group back. When dim_columns is given, the allowed dimension values come from the
 * execution status row keyed by user ID, attribute and dimension columns, stored as one
 * "##"-separated string. The group's stored JSON array is parsed, the attribute's
 * "attribute_adding" placeholder is removed, "attribute" entries not yet present are appended, and
 * the array text is written under row key userID_boardName. Each exit adds exactly one row, with
 * an empty error_message on success and a localized message otherwise.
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
import com.ibm.pq.common.dao.ExecutionStatusDao;
import com.ibm.pq.common.dao.TenantUserDao;
import com.ibm.pq.common.utils.CommonStrProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BGAddAttributeServiceImpl extends DefaultServiceImpl {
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
        ExecutionStatusDao executionStatusDao = new ExecutionStatusDao();
        BoardConfigDao boardConfigDao = new BoardConfigDao();
        try {
            String boardName = String.valueOf(inputJsonObject.get("boardName"));
            String groupName = String.valueOf(inputJsonObject.get("groupName"));
            // A missing add_all becomes an empty string; any other value is turned into its string
            // form.
            String addAll = String.valueOf(inputJsonObject.get("add_all")==null? "" : inputJsonObject.get("add_all"));
            // If dim_value_list is absent and add_all does not select all values, the null list
            // makes the check below throw, and the catch answers with PQ-W-0031.
            List<String> dimValueInfoList = (List<String>) inputJsonObject.get("dim_value_list");
                
            String loginUserName = SecurityHelper.getInstance().getUserId();
            JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
            String tenantName=usertenant.get("tenantName").toString();
            String userID=usertenant.get("userID").toString();
            // toString throws when attribute_name or dim_columns is absent, which ends in the
            // catch below.
            String attributeName = inputJsonObject.get("attribute_name").toString();
            String dimColumns = inputJsonObject.get("dim_columns").toString();
            
            // For user ID "u1", attribute "temp" and dim_columns "site", the key becomes
            // "u1_temp,site".
            String exeRowKey = userID + "_" + attributeName;
            List<String> tempDimAttributeList = new ArrayList<String>();
            if (!dimColumns.isEmpty()) {
                exeRowKey = exeRowKey + "," + dimColumns;
                Map<String, String> exeStatusMap = executionStatusDao.getExecutionStatusByRowKey(tenantName, exeRowKey); // get all dim value from execution status
                // An empty status map means no execution is recorded for this attribute and
                // dimension combination.
                if (exeStatusMap.isEmpty()) {
                    rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
                    response.addRow(rt);
                    return;
                }
                // A stored "A##B" yields [A, B]; the list from Arrays.asList is fixed-size and is
                // only read here.
                tempDimAttributeList = Arrays.asList(exeStatusMap.get("dim_column_value").split("##"));
            }

            // Any non-empty add_all value other than "false" selects all known dimension values.
            // Otherwise every requested value must be among them, and with no dimension columns the
            // known list is empty.
            if (addAll != null && !addAll.isEmpty() && !"false".equalsIgnoreCase(addAll)) {
                // The known values are copied into a new list, so the request's own list is not
                // changed.
                dimValueInfoList = new ArrayList<String>();
                dimValueInfoList.addAll(tempDimAttributeList);
            } else {
                // An empty request list passes this check, since containsAll of an empty
                // collection is true, and then the bare attribute is added below.
                if (!tempDimAttributeList.containsAll(dimValueInfoList)) {
                    rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
                    response.addRow(rt);
                    return;
                }
            }            
            
            Map<String, String> boardGroupInfo = boardConfigDao.getBoardGroupInfo(tenantName, userID, boardName, groupName);
             
            // The group's value is the JSON array text stored under the group name.
            String dstGroupValue = boardGroupInfo.get(groupName);
            if (boardGroupInfo.isEmpty() || (dstGroupValue == null)) {
                rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0022", request.getLocale()));
                response.addRow(rt);
                return;
            }
            JSONArray groupValArray = new JSONArray();
            // An empty stored value is treated as an empty array.
            if(!dstGroupValue.isEmpty()){
                groupValArray = JSONArray.parse(dstGroupValue);
            }
            
            JSONObject variableAdding = new JSONObject();
            String groupObjVal =  attributeName;
            if (!dimColumns.isEmpty()) {
                groupObjVal =  groupObjVal + "," + dimColumns;
            }
            // The placeholder is built with the same attribute-plus-columns text that
            // BGDeletePreAddAttributeServiceImpl removes. Both contains and remove compare parsed
            // objects, so equal strings from getGroupJsonStr match.
            variableAdding = JSONObject.parse(CommonStrProcessor.getGroupJsonStr(groupObjVal, "attribute_adding"));
            groupValArray.remove(variableAdding);
            
            // With no dimension values, the bare attribute is added once.
            if (dimValueInfoList.isEmpty()) {
                if (!groupValArray.contains(JSONObject.parse(CommonStrProcessor
                        .getGroupJsonStr(attributeName, "attribute")))) {
                    groupValArray.add(JSONObject.parse(CommonStrProcessor
                            .getGroupJsonStr(attributeName, "attribute")));
                }
            }else {
                // For attribute "temp" and values A and B, entries for "temp,A" and "temp,B" are
                // added. Entries already present are skipped, so repeating a request does not
                // duplicate them.
                for (String tempMap : dimValueInfoList) {
                    if (!groupValArray.contains(JSONObject.parse(CommonStrProcessor
                        .getGroupJsonStr(attributeName+","+tempMap, "attribute")))) {
                      groupValArray.add(JSONObject.parse(CommonStrProcessor
                              .getGroupJsonStr(attributeName+","+tempMap, "attribute")));
                    }
                }
            }
            
            Map<String, String> dstGroupDetailMap = new HashMap<String, String>();
            // The board detail map stays empty; only the group map carries the new array.
            Map<String, String> dstBoardDetailMap = new HashMap<String, String>();
            dstGroupDetailMap.put(groupName, groupValArray.toString());
            boolean result = boardConfigDao.updateBoardGroupByRowKey(tenantName, dstBoardDetailMap, dstGroupDetailMap, userID + "_" + boardName);
            if (!result) {
                rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031",request.getLocale()));
                response.addRow(rt);
                return;
            }
            rt.put("error_message", "");
            response.addRow(rt);
        } catch (Exception e) {
            // Every exception, including parse and lookup failures, gets the same PQ-W-0031
            // message.
            rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031",request.getLocale()));
            response.addRow(rt);
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
        }
    }
}
