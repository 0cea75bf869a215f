/*
 * Starts the stored IoT connections of each given tenant. It reads configuration, records the
 * local host name, builds the tenant DAO and data handler by reflection, and lets the handler set
 * up for the tenant list. For each tenant it then loads the connection rows from that tenant's
 * table and passes each row to SaveIoTIntegration.
 */
package com.ibm.iot.connection.impl;

import com.ibm.iot.common.dao.TenantUserDao;
import com.ibm.iot.common.dao.impl.IotConnectionDao;
import com.ibm.iot.common.utils.IotConnectionUtil;
import com.ibm.iot.connection.IOTDataOperation;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.ConfigProperties;

import java.net.InetAddress;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class IOTConnectionInitialize 
{
    private static final Logger LOG = LogManager.getLogger(IOTConnectionInitialize.class);
    
	public static void connectionInitialze( List<String> tenantList )
	{

		try
		{       
		    // Defaults apply when a key is missing; only the exact string "true" enables
		    // per-tenant table names.
		    String isCreateTableBytenant = ConfigProperties.getPropertyValue(IotConnectionUtil.serverName, "create_tab_by_tenant", "true");
		    
		    String tableName = ConfigProperties.getPropertyValue(IotConnectionUtil.serverName, "iot_connection", "PQ_NS:iot_connection");
		   
		    String tenantClassStr = ConfigProperties.getPropertyValue(IotConnectionUtil.serverName, "tenant_list_class", "com.ibm.iot.common.dao.impl.TenantUserDaoImpl");
		    
		    // setup hostname
		    
            IotConnectionUtil.setHostName(InetAddress.getLocalHost().getHostName());
		    
            
		    // Class names come from configuration; a missing class, one without an accessible
		    // no-arg constructor, or a wrong type throws and aborts the whole run through the
		    // outer catch.
		    Class tenantClass = Class.forName(tenantClassStr);
		    
		    TenantUserDao tenantUserDao = (TenantUserDao)(tenantClass.newInstance() );
		    
		    String retrieveDataClassStr = ConfigProperties.getPropertyValue(IotConnectionUtil.serverName, "retrieve_data_class", "com.ibm.iot.connection.impl.RetrieveIOTData");
		    
		    Class retrieveDataClass = Class.forName(retrieveDataClassStr);
		    
		    IOTDataOperation dataOperation = (IOTDataOperation)(retrieveDataClass.newInstance() );
		    
		    dataOperation.contextInitialized(tenantList);
			
			for ( String tenantName : tenantList)
			{    
			    String tmpTableName = tableName;
			    
			    if ("true".equals(isCreateTableBytenant) )
			    {
			        // Example: tenant "acme" with the default table gives
			        // "ACME_PQ_NS:iot_connection".
			        tmpTableName = tenantName.toUpperCase() + "_" + tmpTableName;
			    }
			    
				// Failures are caught per tenant, so the remaining tenants are still processed.
				try
				{
				    callSaveIotintegration(tenantName, tmpTableName);
				} catch (Exception e) {
				    LOG.error("Failed to initialize IoT connections for tenant " + tenantName, e);
				}
					

			}

		} catch (Exception e) {
			e.printStackTrace();
			LOG.error(e);
			for (StackTraceElement ste : e.getStackTrace()) {
				LOG.error(ste);
			}
		}
	}

	/**
	 * Tags each loaded row with the tenant name, unless that name is empty, before saving it; a
	 * RuntimeException from one save is logged and the next row is still tried.
	 */
	private static void callSaveIotintegration(String tenantName ,String tableName) {
		JSONArray iotConnections = IotConnectionDao.getAllIoTConnections( tableName );
		
		LOG.info(tableName);
		LOG.info(iotConnections.toString());

		for ( Object connectObject : iotConnections)
		{
			JSONObject connectJson = (JSONObject)connectObject ;
			
			if ( !tenantName.isEmpty() )
			{
			    connectJson.put("tenant_name", tenantName);
			}
			
			try {
			    SaveIoTIntegration.saveIOTConnection(connectJson);
			} catch (RuntimeException e) {
			    LOG.error("Failed to start an IoT connection of tenant " + tenantName, e);
			}
		}
	}
	
}
