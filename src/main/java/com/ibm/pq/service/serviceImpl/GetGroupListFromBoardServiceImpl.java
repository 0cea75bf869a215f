/*
 * Returns the group names of a named board for the logged-in user. doCreate reads boardName from
 * the first request row and resolves the session user to a tenant and user id. It then queries
 * BoardConfigDao and adds one row holding groupNameList and errorMessage. init creates the DAO, so
 * it must run before doCreate.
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
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.BoardConfigDao;
import com.ibm.pq.common.dao.TenantUserDao;

public class GetGroupListFromBoardServiceImpl extends DefaultServiceImpl {

    // the db operation object
    private BoardConfigDao boardConfigDao = null;

    @Override
    public void init(Request request) {
        boardConfigDao =  new BoardConfigDao();
    }

    /**
     * This method does nothing.
     */
    @Override
    public void doGet(GetRequest request, Response response) {
        
    }
    
    /**
     * get the set of group names from the specified board
     */
    @Override
    public void doCreate(CreateRequest request, Response response) {
        // Only the first body row is read; further rows are ignored.
        TypedMap inputPara = (TypedMap)request.getBody().get(0);
        JSONObject inputJsonObject = inputPara.toJSON();

        //begin to initialize result data
        TypedMap rt = new TypedMap(request.getPropertyDefinitions());
        try{
            // get user name and board name
            String userName = SecurityHelper.getInstance().getUserId();
            String boardName = inputJsonObject.get("boardName").toString();

            JSONObject usertenant= TenantUserDao.getTenantAndUserIDByUserName(userName);
            String tenantName = usertenant.get("tenantName").toString();
            String userID = usertenant.get("userID").toString();
            // The DAO is queried with the user id rather than the login name.
            userName=userID;

            // get group name list information and return it
            JSONArray groupNameList = boardConfigDao.getGroupListFromBoard(tenantName, userName, boardName);
            rt.put("groupNameList", groupNameList);
            rt.put("errorMessage", "");
        }catch (Exception e){
            // Any failure still adds a row, with a null list and this fixed text; a missing
            // boardName or an unknown user both end up here. Callers must therefore check
            // errorMessage.
            rt.put("errorMessage", "Exception happened during querying variable-dimension infomation.");
            rt.put("groupNameList", null);
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
        }

        response.addRow(rt);

    }
}
