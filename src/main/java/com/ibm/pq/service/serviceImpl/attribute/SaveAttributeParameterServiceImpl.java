/*
 * Saves a user's edited parameters for one attribute. The "parameters" field arrives as a JSON
 * string and is parsed. When both QEWS_LAM0 and QEWS_LAM1 are numeric, QEWS_LAM0 must not exceed
 * QEWS_LAM1. Every non-empty value other than QEWS_RUNDATE must be numeric. The whole parameter
 * object is then passed to AttributeParameterFileDao under the tenant and user ID looked up for
 * the logged-in user. Each outcome adds one row with result and error_message, and success returns
 * an empty JSON object as result. init must run first, because it creates the DAO.
 */
package com.ibm.pq.service.serviceImpl.attribute;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.Request;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.AttributeParameterFileDao;
import com.ibm.pq.common.dao.TenantUserDao;
import com.ibm.pq.common.utils.DaoExceptioin;
import com.ibm.pq.common.utils.MathUtil;

public class SaveAttributeParameterServiceImpl extends DefaultServiceImpl {

     private AttributeParameterFileDao parameterFileDao = null;

     public void init(Request request)
     {
       parameterFileDao = new AttributeParameterFileDao();
     }

	 public void doCreate(CreateRequest request, Response response)
	 {
          // The body is read outside the try, and only its first row is used.
          TypedMap inputPara = (TypedMap) request.getBody().get(0);
          JSONObject inputJsonObject = inputPara.toJSON();
          TypedMap rt = new TypedMap(request.getPropertyDefinitions());
          String userName = SecurityHelper.getInstance().getUserId();
          try
          {
               String variableName = inputJsonObject.get("attribute_name").toString();
               JSONObject parameterJsonObject = null;
               // The value is re-parsed from its string form, so it must be JSON object text;
               // anything else throws and is reported as PQ-W-0031.
               parameterJsonObject = JSONObject.parse(inputJsonObject.get("parameters").toString());

               JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(userName);
               String tenantName = usertenant.get("tenantName") == null ? null : usertenant.get("tenantName").toString();
               String userID = usertenant.get("userID") == null ? null : usertenant.get("userID").toString();
               // From here on, userName holds the user ID from the tenant lookup rather than the
               // login name, and that ID is what the DAO receives.
               userName = userID;
               
               JSONObject saveResultJson = new JSONObject();
        	   
               // check input value  
               for(Object columnName : parameterJsonObject.keySet())
               {
	       			  // For example, LAM0 "5" and LAM1 "3" compare greater than zero, so PQ-E-0357
	       			  // is returned with X1 to X4 replaced by the two names and values. Equal
	       			  // values pass. If either value is absent or not numeric, this check is
	       			  // skipped.
	       			  Object qewsLAM0Str = parameterJsonObject.get("QEWS_LAM0");
	    			  Object qewsLAM1Str = parameterJsonObject.get("QEWS_LAM1");
	    			  if (qewsLAM0Str != null && qewsLAM1Str != null
	    					  && MathUtil.isDouble(qewsLAM0Str.toString()) && MathUtil.isDouble(qewsLAM1Str.toString())) { 
	    			     if (Double.valueOf(qewsLAM0Str.toString()).compareTo(Double.valueOf(qewsLAM1Str.toString())) > 0)
	    			     {
		                   rt.put("result",null); 
		                   rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0357", request.getLocale())
		                		   .replace("X1", "QEWS_LAM0").replace("X2", qewsLAM0Str.toString())
		                		   .replace("X3", "QEWS_LAM1").replace("X4", qewsLAM1Str.toString())); 
		                   response.addRow(rt);
		                   return;
	    			     }
	    			  }
            	  
                  // Empty values are skipped. QEWS_RUNDATE, matched without regard to case, is
                  // exempt from the numeric check. A null value throws and ends up as PQ-W-0031.
                  if( !parameterJsonObject.get(columnName).toString().isEmpty())
                  {
                       if( !"QEWS_RUNDATE".equalsIgnoreCase(columnName.toString())) 
                       {
                             if ( !MathUtil.isDouble(parameterJsonObject.get(columnName).toString()) )
                             { 
                                          rt.put("result",null);
                                          rt.put("error_message",I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale())); 
                                          response.addRow(rt);
                                          return;  
                             }
                       }
                  }
               }

               // If the tenant lookup gave no tenantName, PQ-W-0044 is returned and nothing is
               // saved.
               if (tenantName != null) 
               {
                  try{
                     String returnStr = parameterFileDao.updateAttributeParameterColumns(tenantName, userName, 
                     		     variableName, parameterJsonObject);
                     // Any non-empty text returned by the DAO counts as failure. The caller sees
                     // PQ-W-0031, not that text.
                     if(!returnStr.isEmpty()) 
                     {
                         rt.put("result",null);
                         rt.put("error_message",I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
                         response.addRow(rt);
                         return;
                     }
                     rt.put("error_message","");
                     rt.put("result",saveResultJson);
                  }catch(DaoExceptioin e) {
                     ProcessJobReturnMsg.exceptionPrintStackTrace(e);
                     rt.put("error_message", e.getContent());
                     rt.put("result",null);
                  }
              } else
              {
                   rt.put("error_message",I18NUtil.getMessageByReqLocale("PQ-W-0044", request.getLocale()));
                   rt.put("result",null);
              }
              // One row is added for a successful save, a DAO exception, or a missing tenant; the
              // earlier returns add their own row.
              response.addRow(rt);
          }catch(Exception e)
          {
               // Any other exception, such as a missing input field, is reported as PQ-W-0031.
               ProcessJobReturnMsg.exceptionPrintStackTrace(e);
               rt.put("result",null);
               rt.put("error_message",I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
               response.addRow(rt);
          }

	 }
}
