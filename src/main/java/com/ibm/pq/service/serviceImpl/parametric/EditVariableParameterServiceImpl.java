/*
 * Returns the parameter column names recorded for one variable of the logged-in user. init creates
 * the ParameterFileDao, so it must run before doCreate; doCreate maps the login name to a tenant
 * and user ID and asks the DAO for the variable's columns under that user ID. The single response
 * row holds error_message and parameter_columns.
 */
package com.ibm.pq.service.serviceImpl.parametric;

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
import com.ibm.pq.common.dao.ParameterFileDao;
import com.ibm.pq.common.dao.TenantUserDao;

import java.util.HashSet;

public class EditVariableParameterServiceImpl
  extends DefaultServiceImpl
{
  private static final String VARIABLE = "variable";
  private ParameterFileDao parameterFileDao = null;
  
  @Override
  public void init(Request request)
  {
    this.parameterFileDao = new ParameterFileDao();
  }
  
  @Override
  public void doCreate(CreateRequest request, Response response)
  {
    try
    {
      TypedMap inputPara = (TypedMap)request.getBody().get(0);
      JSONObject inputJsonObject = inputPara.toJSON();
      
      TypedMap rt = new TypedMap(request.getPropertyDefinitions());
      String userName = SecurityHelper.getInstance().getUserId();
      String variableName = inputJsonObject.get("variable").toString();
      
      JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(userName);
      String tenantName = usertenant.get("tenantName") == null ? null : usertenant.get("tenantName").toString();
      String userID = usertenant.get("userID") == null ? null : usertenant.get("userID").toString();
      
      // From here userName holds the user ID, not the login name, and that is what the DAO
      // receives.
      userName = userID;
      
      JSONArray paramCols = new JSONArray();
      // A null tenant name means the login name did not resolve to a tenant; the row then carries
      // PQ-W-0044 and a null column list.
      if (tenantName != null)
      {
        HashSet<String> parametersColumns = this.parameterFileDao.getParametersColumns(tenantName, userName, variableName);
        rt.put("error_message", "");
        // The columns come from a HashSet, so their order in the JSON array is not defined.
        paramCols.addAll(parametersColumns);
        rt.put("parameter_columns", paramCols);
      }
      else
      {
        rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0044", request.getLocale()));
        rt.put("parameter_columns", null);
      }
      response.addRow(rt);
    }
    catch (Exception e)
    {
      // Any failure, such as a missing variable field, is reported as PQ-W-0031.
      ProcessJobReturnMsg.exceptionPrintStackTrace(e);
      // rt is declared inside the try, so the error row is built afresh.
      TypedMap errorRow = new TypedMap(request.getPropertyDefinitions());
      errorRow.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
      errorRow.put("parameter_columns", null);
      response.addRow(errorRow);
    }
  }
}
