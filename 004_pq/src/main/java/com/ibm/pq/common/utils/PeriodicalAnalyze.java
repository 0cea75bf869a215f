package com.ibm.pq.common.utils;

import com.ibm.ife.configuration.SysPropConfiguration;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.objects.pq.AnaSchedulerObj;
import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.AnaSchedulerDao;
import com.ibm.pq.common.dao.TenantUserDao;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.RandomStringUtils;

/**
 * Runs the periodic analyses that are due: on each scheduler tick every tenant's variable and
 * attribute analyses whose interval divides the tick's seconds are launched as one analysis Spark
 * job per user and type, with periodicalflag "true", the same way VariableAnalyticsServiceImpl and
 * AttributeAnalyticsServiceImpl launch theirs.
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
            callMergeETL(tenantName, etlParamObj, isVariable);
          }
        }
      }
    }
    catch (Exception e)
    {
      ProcessJobReturnMsg.exceptionPrintStackTrace(e);
    }
  }

  /**
   * The launch of VariableAnalyticsServiceImpl / AttributeAnalyticsServiceImpl: parameter file,
   * spark-submit line, job queue row (period_ana "true") and queue limits.
   */
  private static void callMergeETL(String tenantName, JSONObject etlParamObject, boolean isVariable) throws IOException, DaoExceptioin
  {
    String nodeHost = ConfigProperties.getPropertyValue("pq", "master_node_host", "master-node.example");
    String dfsMasterPort = ConfigProperties.getPropertyValue("pq", "dfs_master_port", "8020");
    String isKerberosSecurity = ConfigProperties.getPropertyValue("pq", "is_kerberos_security", "false");
    String[] jarNames = ConfigProperties.getPropertyValue("pq", "merge_job_lib", "").split(",");
    String jobRowKey = System.currentTimeMillis() + "_" + RandomStringUtils.random(4, "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ");

    etlParamObject.put("jobKey", jobRowKey);

    String sparkCommand = "spark-submit --class com.ibm.pq.etl.analyze."
        + (isVariable ? "VariableAnalyzeETL" : "AttributeAnalyzeETL") + " --master yarn --deploy-mode cluster ";

    if ("true".equalsIgnoreCase(isKerberosSecurity))
    {
      sparkCommand += " --keytab /etc/security/keytabs/" + tenantName + ".keytab" + " --principal " + tenantName;
    }

    //get using file list
    JSONArray objectList = (JSONArray) JSONArray.parse(etlParamObject.get(isVariable ? "variablelist" : "attributelist").toString());
    Set<String> uniqueFileIds = new HashSet<String>();
    for (Object object : objectList)
    {
      JSONObject objectJSON = (JSONObject) JSONObject.parse(object.toString());
      if (objectJSON.get("eventfilelist") == null)
      {
        continue;
      }
      JSONArray fileList = (JSONArray) JSONArray.parse(objectJSON.get("eventfilelist").toString());
      for (Object tmpFileObj : fileList)
      {
        uniqueFileIds.add(((JSONObject) tmpFileObj).get("filename").toString());
      }
    }

    JSONArray fileKeys = new JSONArray();
    String userName = etlParamObject.get("username").toString();
    for (String tmpFileName : uniqueFileIds)
    {
      String tmpRowkey = tmpFileName;
      if (tmpRowkey.contains("IOT"))
      {
        tmpRowkey = userName + "_" + tmpRowkey.substring(tmpRowkey.lastIndexOf("/") + 1);
      }
      fileKeys.add(tmpRowkey);
    }

    String parameterFile = CommonStrProcessor.createNewFile(etlParamObject.toString().replace(";", "").replace("}}", "<}>}"));
    sparkCommand = sparkCommand + " --files " + System.getProperty("java.io.tmpdir") + "/" + parameterFile;

    if (ConfigProperties.isCustomizedConfig("pq"))
    {
      sparkCommand = sparkCommand + "," + ConfigProperties.getCustomizedConfig("pq");
    }

    sparkCommand += (" --jars " + CommonStrProcessor.appendJobJarNames(nodeHost, dfsMasterPort, jarNames) + " hdfs://" + nodeHost
        + ":" + dfsMasterPort + "/user/qews/QEWS/PQAnalyze.jar " + parameterFile);

    if ("false".equalsIgnoreCase(isKerberosSecurity))
    {
      sparkCommand = "su " + tenantName + " -c '" + sparkCommand + "'";
    }

    //check the job queue load
    JSONObject allJobs = TenantUserDao.getAllInQueueJobs();
    Integer allCurrentJobNum = (Integer) allJobs.get("jobNumbers");
    Integer allRunningAnaNum = ((JSONArray) allJobs.get("allRunningAnaJobs")).size();

    SysPropConfiguration spc = SysPropConfiguration.getInstance();
    String maxPQAnaJobs = spc.getValue("pq", "max_analysis_request", "6");
    String maxAllJobs = spc.getValue("pq", "max_job_request", "10");

    Map<String, String> jobMap = new HashMap<String, String>();
    String hostName = InetAddress.getLocalHost().getHostName();
    jobMap.put("tenant_id", tenantName);
    jobMap.put("job_type", isVariable ? "parametric" : "attribute");
    jobMap.put("period_ana", "true");
    jobMap.put("command_info", sparkCommand.replace(";", ""));
    jobMap.put("host_name", hostName);
    jobMap.put("using_files", fileKeys.serialize());
    // Started at once only below max_job_request and max_analysis_request; otherwise queued as
    // waiting for CheckJobQueueScheduleTask.
    if (allCurrentJobNum < Integer.valueOf(maxAllJobs) && allRunningAnaNum < Integer.valueOf(maxPQAnaJobs))
    {
      jobMap.put("job_status", "running");
      String[] sparkCommandList = new String[] { "bash", "-c", sparkCommand.replace(";", "") };

      //execute in background
      Runtime run = Runtime.getRuntime();
      run.exec(sparkCommandList);
    }
    else
    {
      jobMap.put("job_status", "waiting");
    }
    TenantUserDao.putJob2Queue(jobMap, jobRowKey);

    ProcessJobReturnMsg.systemPrintLogMsg("spark command is " + sparkCommand.replace(";", ""));
    ProcessJobReturnMsg.systemPrintLogMsg("Analysis Parser Parameters: " + etlParamObject.toString().replace(";", "").replace("}}", "<}>}"));
  }
}
