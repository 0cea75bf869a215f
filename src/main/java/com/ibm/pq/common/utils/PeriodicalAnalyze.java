package com.ibm.pq.common.utils;

import com.ibm.ife.configuration.SysPropConfiguration;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.objects.pq.AnaSchedulerObj;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.AnaSchedulerDao;
import com.ibm.pq.common.dao.TenantUserDao;
import com.ibm.pq.service.serviceImpl.attribute.AttributeAnalyticsServiceImpl;
import com.ibm.pq.service.serviceImpl.parametric.VariableAnalyticsServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs the periodic analyses that are due: on each scheduler tick every tenant's variable and
 * attribute analyses whose interval divides the tick's seconds are launched as one analysis Spark
 * job per user and type, with periodicalflag "true", through the launch of VariableAnalyticsServiceImpl
 * and AttributeAnalyticsServiceImpl (job queue row with period_ana "true").
 */
public class PeriodicalAnalyze
{
  public static void periodicalAnalyze(String service, String seconds)
  {
    AnaSchedulerDao anaSchedulerDao = new AnaSchedulerDao();
    SysPropConfiguration spc = SysPropConfiguration.getInstance();
    String parallelJobs = spc.getValue("pq", "max_parallel_jobs", "4");
    String splitJobs = spc.getValue("pq", "max_split_jobs", "2");
    try
    {
      List<String> tenantLst = TenantUserDao.getTenantLst(service);
      for (String tenantName : tenantLst)
      {
        // keys are "<user>_p" (variables) and "<user>_a" (attributes)
        Map<String, JSONArray> allAnalysis = anaSchedulerDao.getAllAnalysis(tenantName, seconds);
        for (String key : allAnalysis.keySet())
        {
          String userName = key.substring(0, key.lastIndexOf("_"));
          boolean isVariable = key.endsWith("_p");
          String objectType = isVariable ? "parametric" : "attribute";
          String nameKey = isVariable ? "variablename" : "attributename";

          JSONArray objectList = new JSONArray();
          for (Object obj : allAnalysis.get(key))
          {
            JSONObject jobInputJsonObject = (JSONObject) obj;
            String dimName = jobInputJsonObject.get("dimensionlist") == null ? "" : jobInputJsonObject.get("dimensionlist").toString();
            String dimValue = jobInputJsonObject.get("dimensionvallist") == null ? "" : jobInputJsonObject.get("dimensionvallist").toString();
            String objectName = jobInputJsonObject.get(nameKey).toString();
            // A run that started (status "0") and has not ended is not launched again; the
            // scheduler table reports it as ended ("4") once its last run time is too old.
            if (AnaSchedulerObj.ANA_STATUS_START.equals(jobInputJsonObject.get(AnaSchedulerObj.LAST_ANA_STATUS)))
            {
              ProcessJobReturnMsg.systemPrintLogMsg("periodical analysis still running: " + tenantName + " " + userName + " " + objectName);
              continue;
            }
            anaSchedulerDao.setAnalysisLastStatus(tenantName, userName, objectName, objectType, dimName, dimValue, AnaSchedulerObj.ANA_STATUS_START);
            objectList.add(jobInputJsonObject);
          }
          if (objectList.isEmpty())
          {
            continue;
          }

          List<JSONArray> tmpObjectList = new ArrayList<JSONArray>();
          // As in the analysis services, more than 100 entries are split into max_split_jobs jobs.
          if (objectList.size() > 100)
          {
            tmpObjectList = CommonStrProcessor.splitJSONArray(objectList, Integer.valueOf(splitJobs));
          }
          else
          {
            tmpObjectList.add(objectList);
          }
          for (JSONArray tmpArray : tmpObjectList)
          {
            JSONObject etlParamObj = new JSONObject();
            etlParamObj.put("tenantid", tenantName);
            etlParamObj.put("username", userName);
            etlParamObj.put(isVariable ? "variablelist" : "attributelist", tmpArray);
            etlParamObj.put("parallelJobs", parallelJobs);
            etlParamObj.put("periodicalflag", "true");
            if (isVariable)
            {
              new VariableAnalyticsServiceImpl().callMergeETL(tenantName, etlParamObj);
            }
            else
            {
              new AttributeAnalyticsServiceImpl().callMergeETL(tenantName, etlParamObj);
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      ProcessJobReturnMsg.exceptionPrintStackTrace(e);
    }
  }
}
