/*
 * Builds an attribute monitoring report for the logged-in user and returns it as one JSON object
 * under "result". It resolves the user's tenant and user ID, then picks a run date: the one in the
 * request, or the latest recorded run for that attribute. From that date it forms a profile row
 * key of the form user_attribute[,dimValue]_rundate. It loads the profile and KPI data for that
 * key into one object, flags each cusum value above the threshold, and adds the run history and
 * the scheduler's analysis interval. init must run before doCreate because it creates both DAOs
 * that doCreate uses.
 */
package com.ibm.pq.service.serviceImpl.attribute;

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
import com.ibm.pq.common.dao.AnaAttributeDao;
import com.ibm.pq.common.dao.AnaSchedulerDao;
import com.ibm.pq.common.dao.ExecutionStatusDao;
import com.ibm.pq.common.dao.TenantUserDao;

import java.util.Map;

/**
 * @ClassName: GetPQCloudReportResultServiceImpl
 * @Description: Service to get Attribut Report of PQ Cloud Monitoring
 *
 */

public class GetPQCloudReportResultServiceImpl extends DefaultServiceImpl {

    /**
     * Reads the attribute profile, KPI and history data; created in init, so it is null until init
     * runs.
     */
    private AnaAttributeDao lifeTimeDao = null;
    /**
     * Supplies the latest run date for each attribute key, used only when the request gives no
     * rundate.
     */
    ExecutionStatusDao executorStatusDao = null;

    public void init(Request request)
    {
        lifeTimeDao = new AnaAttributeDao();
        executorStatusDao = new ExecutionStatusDao();
    }

    public void doCreate(CreateRequest request, Response response)
    {
        TypedMap rt = new TypedMap(request.getPropertyDefinitions());
        // Only the first body row is read.
        TypedMap inputPara = (TypedMap) request.getBody().get(0);
        JSONObject inputJsonObject = inputPara.toJSON();

        String loginUserName = SecurityHelper.getInstance().getUserId();
        try {
            //Look up tenant and user ID of the logged-in user
            JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
            String tenantName = usertenant.get("tenantName").toString();
            String userName = usertenant.get("userID").toString();

            // A missing rundate becomes an empty string, which selects the latest-run lookup
            // below. The other three fields are required: a missing one throws
            // NullPointerException, which the outer catch handles.
            String rundate = inputJsonObject.get("rundate") == null ? "":inputJsonObject.get("rundate").toString();
            String attributeName = inputJsonObject.get("attribute_name").toString();
            String dimName = inputJsonObject.get("dim_name").toString();
            String dimValue = inputJsonObject.get("dim_value").toString();

            JSONObject returnObject = new JSONObject();

            JSONArray upperTriangle = new JSONArray();

            // For example, attribute "A" with dim_value "X" gives "A,X". If either dim field is
            // empty, the key is just "A". This same key indexes the latest-run map and forms part
            // of the profile row key.
            String attributeDimValue = attributeName;
            if (!dimName.isEmpty() && !dimValue.isEmpty())
            {
                attributeDimValue += "," + dimValue;
            }

            String profileRowKey = "";
            if (rundate.isEmpty())
            {
                // The returned map goes from attribute key to its latest run date; a missing entry
                // means no run is recorded for that key.
                Map<String, String> latestAttributeList = executorStatusDao.getLatestAttributeList(tenantName, userName, "4", dimName);
                String latestRundate = latestAttributeList.get(attributeDimValue);
                if(latestRundate == null)
                {
                    // When no run exists, the response is a PQ-W-0020 row with no result.
                    rt.put("error_message",I18NUtil.getMessageByReqLocale("PQ-W-0020", request.getLocale()));
                    response.addRow(rt);
                    return;
                }
                // For example, user "u1" with key "A,X" gives "u1_A,X_" followed by the run date.
                profileRowKey = userName +"_"+ attributeDimValue +"_"+ latestRundate;
            }
            else
            {
                profileRowKey = userName +"_"+ attributeDimValue +"_"+ rundate;
            }


            // Replaces the placeholder object with the profile loaded by the DAO; the dim fields
            // are added afterwards.
            returnObject = lifeTimeDao.getAttributeProfileByRowKey(tenantName, profileRowKey, true, true);
            returnObject.put("dim_name",dimName);
            returnObject.put("dim_value",dimValue);

            // Fills returnObject in place with KPI fields, including the "cusum" and "threshold"
            // entries read next.
            lifeTimeDao.getAttributeKpiInfo(tenantName, profileRowKey, returnObject);
            JSONArray cusumRRArray = (JSONArray)returnObject.get("cusum");
            Double thresholdH = (Double) returnObject.get("threshold");
            // Flags each cusum value against the threshold. For example, cusum [1.2, 3.5] with
            // threshold 2.0 gives [0, 1]. Values that are not Double fail the cast, and the outer
            // catch handles the exception.
            for(Object tmpCusumRR:cusumRRArray)
            {
                if((Double)tmpCusumRR>thresholdH)
                {
                    upperTriangle.add(1);
                }
                else
                {
                    upperTriangle.add(0);
                }
            }

            returnObject.put("upper_triangle", upperTriangle);
            //AttribuitHistoryRR
            lifeTimeDao.getHistoryAttributeProfileInfo(tenantName, userName+"_"+attributeDimValue, returnObject, true);

            //AnalysisInterval from the scheduler
            AnaSchedulerDao anaSchedulerDao = new AnaSchedulerDao();
            String analysisInterval = anaSchedulerDao.getAnalysisIntervalByRowKey(tenantName, userName, attributeName, "attribute", dimName, dimValue);
            returnObject.put("analysis_interval",analysisInterval);

            rt.put("result", returnObject);

            // error_message is cleared only on this success path.
            rt.put("error_message","");
        } catch (Exception e) {
            // After an exception, rt still holds whatever was put before the failure and is added
            // below.
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
        }

        // Always add the row to the response
        response.addRow(rt);
    }
}
