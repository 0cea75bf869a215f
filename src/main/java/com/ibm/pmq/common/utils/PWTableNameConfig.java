/*
 * Resolves HBase-style table names for the "pw" configuration group. Each getter asks
 * ConfigProperties for its key and passes a namespaced default. Every getter except the tenant one
 * then prefixes the name with the upper-cased tenant name and an underscore. No state is held, so
 * each call goes back to ConfigProperties.
 */
package com.ibm.pmq.common.utils;

public class PWTableNameConfig {
	
	public static String getTenantConfig() {
		// The tenant table name is returned as configured, with no tenant prefix.
		return ConfigProperties.getPropertyValue("pw", "tenant_config", "PW_NS:tenant_config");
	}
	
	public static String getFileConfig(String tenantName) {
		String tableName = ConfigProperties.getPropertyValue("pw", "tab_file_config", "PW_NS:file_config");
		// Example: for tenant "acme", when the default applies, the result is
		// "ACME_PW_NS:file_config". A null tenant throws NullPointerException here, as in the
		// other tenant-scoped getters.
		return tenantName.toUpperCase() + "_" + tableName;
	}

	public static String getParameterFile(String tenantName) {
		String tableName = ConfigProperties.getPropertyValue("pw", "tab_parameter_file", "PW_NS:parameter_file");
		return tenantName.toUpperCase() + "_" + tableName;
	}
	
	public static String getBoardConfig(String tenantName) {
		String tableName = ConfigProperties.getPropertyValue("pw", "tab_board_config", "PW_NS:board_config");
		return tenantName.toUpperCase() + "_" + tableName;
	}
	
	public static String getExecutorStatus(String tenantName) {
		String tableName = ConfigProperties.getPropertyValue("pw", "tab_executor_status", "PW_NS:executor_status");
		return tenantName.toUpperCase() + "_" + tableName;
	}
	
	public static String getLifeTimeProfile(String tenantName) {
		String tableName = ConfigProperties.getPropertyValue("pw", "tab_lifetime_profile", "PW_NS:lifetime_profile");
		return tenantName.toUpperCase() + "_" + tableName;
	}
	
	public static String getLifeTimeKpi(String tenantName) {
		String tableName = ConfigProperties.getPropertyValue("pw", "tab_lifetime_kpi", "PW_NS:lifetime_kpi");
		return tenantName.toUpperCase() + "_" + tableName;
	}
	
	public static String getNotification(String tenantName) {
		String tableName = ConfigProperties.getPropertyValue("pw", "tab_notification", "PW_NS:notification");
		return tenantName.toUpperCase() + "_" + tableName;
	}
}
