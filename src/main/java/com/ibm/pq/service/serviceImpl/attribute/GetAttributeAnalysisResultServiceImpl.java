/*
 * Serves attribute analysis results to API callers authenticated by a body Username plus APIKEY
 * and Authorization headers. After mapping the user to a tenant and user ID, it returns profile,
 * kpi and history_result for the attribute. The request shape picks how many rows: dim_name with
 * dim_value gives one row for that value, dim_name alone gives one row per value recorded in the
 * execution status, and neither gives one row for the plain attribute. getActualResult uses the
 * given rundate, or the latest run date when rundate is empty. Messages are resolved in US English
 * whatever the request locale.
 */
package com.ibm.pq.service.serviceImpl.attribute;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.Request;
import com.ibm.ife.service.impl.Response;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.APIAuthenticationUtil;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.AnaAttributeDao;
import com.ibm.pq.common.dao.ExecutionStatusDao;
import com.ibm.pq.common.dao.TenantUserDao;
import com.ibm.pq.common.utils.DaoExceptioin;

import java.util.Locale;
import java.util.Map;

public class GetAttributeAnalysisResultServiceImpl extends DefaultServiceImpl {
    private AnaAttributeDao lifeTimeDao = null;
    /**
     * Created in init, like lifeTimeDao; doCreate depends on both.
     */
    ExecutionStatusDao executorStatusDao=null;
    
    @Override
    public void init(Request request) {
        this.lifeTimeDao = new AnaAttributeDao();
        this.executorStatusDao = new ExecutionStatusDao();
    }
    @Override
    public void doCreate(final CreateRequest request, final Response response){
        try {
            TypedMap inputPara = (TypedMap) request.getBody().get(0);
            JSONObject inputJsonObject = inputPara.toJSON();
                
            String loginUserName = "";
            String authHeader = (String) request.getHeaders().get("Authorization");
            String apiKey = (String) request.getHeaders().get("APIKEY");
            // When the body has no Username, an empty name is passed to authentication.
            loginUserName = inputJsonObject.get("Username") == null ? loginUserName : inputJsonObject.get("Username").toString();
            
            JSONObject authReturn = APIAuthenticationUtil.authenticationValidation(loginUserName,apiKey, authHeader, "pq");
            // Any result text containing "fail" counts as a failed authentication, and errorMsg is
            // then used as a message key.
            if(authReturn.get("result").toString().contains("fail")){
                TypedMap rt = new TypedMap(request.getPropertyDefinitions());
                rt.put("error_message", I18NUtil.getMessageByReqLocale(authReturn.get("errorMsg").toString(), Locale.US));
                response.addRow(rt);
                return ;
            }
            // The user name returned by authentication replaces the body value for all later
            // lookups.
            loginUserName = authReturn.get("Username").toString();
            JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
            // An empty lookup result means the user is unknown to the tenant table.
            if(usertenant.isEmpty()){
                TypedMap rt = new TypedMap(request.getPropertyDefinitions());
                rt.put("error_message","Invalid Username specified");
                response.addRow(rt);
                return;
            }                
            String tenantName=usertenant.get("tenantName").toString();
            String userName=usertenant.get("userID").toString();
            
            String rundate = inputJsonObject.get("rundate")==null?"":inputJsonObject.get("rundate").toString();
            String attributeName = inputJsonObject.get("attribute_name")==null?"":inputJsonObject.get("attribute_name").toString();
            String dimName = inputJsonObject.get("dim_name")==null?"":inputJsonObject.get("dim_name").toString();
            String dimValue = inputJsonObject.get("dim_value") == null ? "" :inputJsonObject.get("dim_value").toString();
            if(attributeName.isEmpty()){
                TypedMap rt = new TypedMap(request.getPropertyDefinitions());
                rt.put("error_message", "parameter attribute_name is required");
                response.addRow(rt);
                return ;
            }
            if((!dimName.isEmpty()) && (!dimValue.isEmpty())){
                // For attribute "temp" and dim_value "A", the key becomes "temp,A".
                String attributeDimValue=attributeName;   
                attributeDimValue = attributeDimValue + "," + dimValue;
                TypedMap rt = new TypedMap(request.getPropertyDefinitions());
                rt.put("dim_name", dimName);
                rt.put("dim_value",dimValue);
                this.getActualResult(rt, userName, attributeDimValue, dimName, rundate, tenantName,Locale.US);
                response.addRow(rt);
                return ;
            }else if((!dimName.isEmpty()) && (dimValue.isEmpty())){
                String[] tempDimValueList = new String[0];
                // Known values come from the execution status row "userID_attribute,dimName". When
                // no dim_column_value is stored, split throws and the generic failure row is
                // returned.
                String exeRowKey = userName + "_" + attributeName;
                exeRowKey = exeRowKey + "," + dimName;
                Map<String, String> exeStatusMap = executorStatusDao.getExecutionStatusByRowKey(tenantName, exeRowKey);
                tempDimValueList =exeStatusMap.get("dim_column_value").split("##");
                // One row is added per value. A DAO exception in getActualResult ends the loop and
                // adds the failure row after the rows already added.
                for(String tmpDimValue:tempDimValueList){
                    String attributeDimValue=attributeName; 
                    TypedMap rt = new TypedMap(request.getPropertyDefinitions());
                    attributeDimValue = attributeDimValue + "," + tmpDimValue;
                    rt.put("dim_name", dimName);
                    rt.put("dim_value",tmpDimValue);
                    this.getActualResult(rt, userName, attributeDimValue, dimName, rundate, tenantName,Locale.US);
                    response.addRow(rt);
                }
                return ;
            }else if(!dimName.isEmpty()){
                return ;
            }else{
                // Also reached when dim_value is given without dim_name; dim_value is then
                // ignored.
                String attributeDimValue=attributeName;
                TypedMap rt = new TypedMap(request.getPropertyDefinitions());
                this.getActualResult(rt, userName, attributeDimValue, "", rundate, tenantName,Locale.US);
                response.addRow(rt);
                return ;
            }
        
        } catch (Exception e) {
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            TypedMap rt = new TypedMap(request.getPropertyDefinitions());
            rt.put("error_message", "Failed to get attribute analysis result");
            response.addRow(rt);
        }
    }
    
    /**
     * Fills rt in place. On a missing latest run date or a recorded execution error it sets only
     * error_message and returns; otherwise it sets profile, kpi and history_result without any
     * error_message.
     */
    private void getActualResult(TypedMap rt, String userName, String attributeDimValue, String dimName, String rundate, String tenantName, Locale locale) throws DaoExceptioin{
        JSONObject profileObject = new JSONObject();
        JSONObject kpiObject = new JSONObject();
        JSONObject historyObject = new JSONObject();
        String profileRowKey = "";
        if (rundate.isEmpty()) {
            Map<String, String> latestAttributeList = executorStatusDao.getLatestAttributeList(tenantName, userName, "4", dimName);
            // The map is keyed by the same "attribute" or "attribute,value" text, so a null here
            // means no run date is recorded for it.
            String latestRundate = latestAttributeList.get(attributeDimValue);
            if(latestRundate==null){
                rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0020",locale));
                return;
            }
            // For example, user "u1", key "temp,A" and run date R give "u1_temp,A_R".
            profileRowKey = userName + "_" + attributeDimValue + "_" + latestRundate;
        }else{
            profileRowKey = userName + "_" + attributeDimValue + "_" + rundate;
            // The same key finds the execution status of that run, and its stored error_msg is
            // used as a message key.
            Map<String, String> exeStatusObj =  executorStatusDao.getExecutionStatusByRowKey(tenantName, profileRowKey);
            if((exeStatusObj.get("error_msg")!=null)&&(!exeStatusObj.get("error_msg").isEmpty())){
                rt.put("error_message", I18NUtil.getMessageByReqLocale(exeStatusObj.get("error_msg"),Locale.US));
                return;
            }
        }
        
        profileObject = this.lifeTimeDao.getAttributeProfileByRowKey(tenantName, profileRowKey, false, false);
        rt.put("profile",profileObject);
        this.lifeTimeDao.getAttributeKpiInfo(tenantName, profileRowKey, kpiObject);
        rt.put("kpi", kpiObject);
        // History is looked up by the user and attribute key without any run date, and only its
        // history_result member is returned.
        this.lifeTimeDao.getHistoryAttributeProfileInfo(tenantName, userName+"_"+attributeDimValue, historyObject, false);
        rt.put("history_result", historyObject.get("history_result"));
    }
}
