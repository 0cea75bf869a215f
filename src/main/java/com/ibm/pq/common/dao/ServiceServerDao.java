/*
 * Maps a service name to a server name in one HBase service-config table, using the service name
 * as the row key and server_info:server_name as the only column. Each call opens its own table and
 * closes it in finally.
 */
package com.ibm.pq.common.dao;

import com.ibm.pmq.common.utils.HbaseConnection;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pmq.common.utils.TableNameConfig;

import java.io.IOException;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

public class ServiceServerDao 
{
	
	/**
	 * Returns the stored server name, or an empty string when the row or column is missing or any
	 * exception occurs, since errors are printed rather than rethrown.
	 */
	public static String getServerName(String serviceName)
	{
		Table table = null;
		String serverName = "";
		try
		{
			String tableName= TableNameConfig.getServiceConfig();
			table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tableName));
			Get get = new Get(Bytes.toBytes(serviceName));
			get.setCacheBlocks(false);
			Result res = table.get(get);
			if (!res.isEmpty())
			{
				byte[] serverBytes = null;
				serverBytes = res.getValue(Bytes.toBytes("server_info"), Bytes.toBytes("server_name"));
				if (serverBytes != null)
				{
					serverName = new String(serverBytes,"UTF-8");
				}
				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try 
			{
				if(table!=null)
				{
					table.close();
				}
				
			} 
			catch (IOException e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			}
			
		}
		return serverName;
	}
	
	/**
	 * Overwrites the server name for the service. Any failure is printed and not rethrown, so
	 * callers get no sign that the write did not happen.
	 */
	public static void putServerName(String serviceName, String serverName)
	{
		Table table = null;
		try
		{
			String tableName= TableNameConfig.getServiceConfig();
			table = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(tableName));
			Put put = new Put(Bytes.toBytes(serviceName));
			put.addColumn(Bytes.toBytes("server_info"), Bytes.toBytes("server_name"), Bytes.toBytes(serverName));
			table.put(put);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try 
			{
				if(table!=null)
				{
					table.close();
				}
				
			} 
			catch (IOException e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			}
			
		}
		
	}

}
