/*
 * Reads every row of the tenant config table with a full scan and returns each row key as a tenant
 * name, in scan order. The table name comes from the "tenant_config" property on
 * IotConnectionUtil.serverName. Unlike the other readers here, a failure in the lookup or scan is
 * logged and rethrown as IllegalStateException, so callers never receive a partial list. Errors
 * while closing the scanner or table are only logged.
 */
package com.ibm.iot.common.dao.impl;

import com.ibm.iot.common.dao.TenantUserDao;
import com.ibm.iot.common.utils.IotConnectionUtil;
import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pmq.common.utils.HbaseConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TenantUserDaoImpl implements TenantUserDao {
	
	private static final Logger LOG = LogManager.getLogger(TenantUserDaoImpl.class);
	@Override
	public List<String> getTenantLst() {
		Scan scan = null;
		ResultScanner scanner= null;
		Table tenantCfgTbl = null;
		List<String> tenantLst = new ArrayList<String>();
		// Resolved before the try so that the name is available to the error message.
		String tenantCfgTblName = ConfigProperties.getPropertyValue(IotConnectionUtil.serverName, "tenant_config", "PQ_NS:tenant_config");

		try {	
			tenantCfgTbl = HbaseConnection.getHbaseConnection(IotConnectionUtil.serverName).getTable(TableName.valueOf(tenantCfgTblName));

			scan = new Scan(); 
			scan.setCaching(500);
			scan.setCacheBlocks(false);
			
			scanner = tenantCfgTbl.getScanner(scan);
			for (Result res : scanner) {
				// Only row keys are used; Bytes.toString decodes them as UTF-8.
				String tenant = Bytes.toString(res.getRow());
				tenantLst.add(tenant);
			}

		} catch (Exception e) {
			e.printStackTrace();
			LOG.error(e);
			StackTraceElement[] msgArray = e.getStackTrace();
			for(Object msgInfo : msgArray) {
				LOG.error(msgInfo);
			}
			// Wraps the cause with the table name; the finally block still closes the scanner and
			// table before the exception leaves.
			throw new IllegalStateException("Failed to read tenant list from " + tenantCfgTblName, e);
		} finally {
			try {
				if (scanner != null) {
					scanner.close();
				}
				if (tenantCfgTbl != null) {
					tenantCfgTbl.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				LOG.error(e);
				StackTraceElement[] msgArray = e.getStackTrace();
				for(Object msgInfo : msgArray) {
					LOG.error(msgInfo);
				}
			}
		}
		return tenantLst;
	}

}
