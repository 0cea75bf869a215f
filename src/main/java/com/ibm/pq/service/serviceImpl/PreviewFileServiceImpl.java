package com.ibm.pq.service.serviceImpl;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.GetRequest;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pmq.common.utils.HdfsConnection;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.TenantUserDao;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * 
 * <p>
 * PreviewFile's serviceImpl class
 * </p>
 * 
 */
public class PreviewFileServiceImpl extends DefaultServiceImpl
{

	@Override
	public void doGet(GetRequest gr, Response pr)
	{

	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void doCreate(CreateRequest cr, Response pr)
	{
		
		@SuppressWarnings("rawtypes")
		TypedMap inputPara = (TypedMap) cr.getBody().get(0);
		JSONObject inputJsonObject = inputPara.toJSON();
		
		TypedMap rt = new TypedMap(cr.getPropertyDefinitions());
		JSONArray result = new JSONArray();
		
		FileSystem fs = null;
		BufferedReader bufferReader = null;
		
		try
        {
			String userName = SecurityHelper.getInstance().getUserId();
			// A missing hdfsFileName throws here and is reported through the catch as a read
			// exception.
			String hdfsFileName = inputJsonObject.get("hdfsFileName").toString();
			
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(userName);
			String tenantName = usertenant.get("tenantName").toString();
			String userID = usertenant.get("userID").toString();
			userName = userID;

			//get Hdfs File Name of user PQ Hdfs Dir
			String mastHostName = ConfigProperties.getPropertyValue("pq", "master_node_host", "master-node.example");
			String dfsMasterPort = ConfigProperties.getPropertyValue("pq", "dfs_master_port", "8020");
			String hdfsFile = "hdfs://" + mastHostName + ":" + dfsMasterPort;
			hdfsFile += "/user/" + tenantName + "/PQ";
			hdfsFile +=  "/RAW" + "/" + hdfsFileName;

			fs = HdfsConnection.getHDFSFileSystem(tenantName, "pq");
			
            //check the destination which previews the data in HDFS
			if (isRelativeFileName(hdfsFileName) && fs.exists(new Path(hdfsFile)))
			{

				char[] charBuffer = new char[100];
				int length = 0;

				// create a reader for the data in HDFS
				bufferReader = new BufferedReader(new InputStreamReader(fs.open(new Path(hdfsFile)), "UTF-8"));
				
				StringBuffer stringbuff = new StringBuffer("");
				String[] uploadStrList = new String[] {};

				while ((length = bufferReader.read(charBuffer)) != -1)
				{
					// valueOf copies all 100 chars, so substring trims to what this read actually
					// filled.
					stringbuff.append(String.valueOf(charBuffer).substring(0, length));

					// A separator at index 0 is not counted. When "\r" is found it wins, and a
					// CRLF pair is split as one separator.
					if (stringbuff.indexOf("\r") > 0)
					{
						uploadStrList = stringbuff.toString().split("\r\n?");
					}
					else if (stringbuff.indexOf("\n") > 0)
					{
						uploadStrList = stringbuff.toString().split("\n");
					}

					// Stopping at twelve pieces means the last may be a partial line, so only the
					// first eleven, which are complete, are returned. A shorter file is read to
					// the end, and one with no separator past index 0 yields an empty result.
					if (uploadStrList.length >= 12)
					{
						break;
					}
				}
				for (int i = 0; i < Math.min(11, uploadStrList.length); i++)
				{
					result.add(uploadStrList[i]);
				}
				
				rt.put("result", result);
				rt.put("errorMessage", "");
			}
			else
			{
				rt.put("result", null);
				rt.put("errorMessage", "given filename was not existed in hdfs");
			}
			
        }
        catch (Exception e)
        {
        	rt.put("result", null);
			rt.put("errorMessage", "Exception happened during reading the file content");
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
        }
        finally {
        	  // Close failures are only logged; the row already built is still returned.
        	  try {
  				if(bufferReader != null){
  					bufferReader.close();
  				}
  				if(fs != null) {
  					fs.close();
  				}
  			} catch (Exception e) {
  				ProcessJobReturnMsg.exceptionPrintStackTrace(e);
  			}
		}
		
        pr.addRow(rt);
	}

	/**
	 * Splits on "/" or "\" and rejects the name if any segment is exactly "..". For example,
	 * "a/../b" is rejected while "..a" and the empty string are accepted.
	 */
	private static boolean isRelativeFileName(String fileName)
	{
		for (String segment : fileName.split("[/\\\\]"))
		{
			if ("..".equals(segment))
			{
				return false;
			}
		}
		return true;
	}
}
