/*
 * Resolves table names for the "pq" configuration group. Each getter reads one key from
 * ConfigProperties with a "PQ_NS:" default. The tenant and service tables are returned as
 * configured. All other names are prefixed with the upper-cased tenant name and an underscore. A
 * null tenant name throws NullPointerException. Nothing is cached in this class, so each call
 * consults ConfigProperties again.
 */
package com.ibm.pmq.common.utils;

public class TableNameConfig {
	
	public static String getTenantConfig() {
		// Shared tables such as tenant_config and service_config are global, so they carry no
		// tenant prefix.
		return ConfigProperties.getPropertyValue("pq", "tenant_config", "PQ_NS:tenant_config");
	}
	
	public static String getServiceConfig() {
		return ConfigProperties.getPropertyValue("pq", "service_config", "PQ_NS:service_config");
	}
	
	public static String getFileConfig(String tenantName) {
		String tableName = ConfigProperties.getPropertyValue("pq", "file_config", "PQ_NS:file_config");
		// Example: for tenant "demo", when the default applies, this returns
		// "DEMO_PQ_NS:file_config".
		return tenantName.toUpperCase() + "_" + tableName;
	}

	public static String getParameterFile(String tenantName) {
		String tableName = ConfigProperties.getPropertyValue("pq", "parameter_file", "PQ_NS:_parameter_file");
		return tenantName.toUpperCase() + "_" + tableName;
	}
	
	public static String getParameterTarget(String tenantName) {
		// The config key is "parametric_target", which differs from the method name. Overrides
		// must use that key.
		String tableName = ConfigProperties.getPropertyValue("pq", "parametric_target", "PQ_NS:parametric_target");
		return tenantName.toUpperCase() + "_" + tableName;
	}
	
	public static String getBoardConfig(String tenantName) {
		String tableName = ConfigProperties.getPropertyValue("pq", "board_config", "PQ_NS:board_config");
		return tenantName.toUpperCase() + "_" + tableName;
	}
	
	public static String getExecutionStatus(String tenantName) {
		String tableName = ConfigProperties.getPropertyValue("pq", "execution_status", "PQ_NS:execution_status");
		return tenantName.toUpperCase() + "_" + tableName;
	}

	public static String getAnaParametricProfile(String tenantName) {
		// The keys for the analysis tables keep the "pq_ana_" prefix, and so do their default
		// names.
		String tableName = ConfigProperties.getPropertyValue("pq", "pq_ana_parametric_profile", "PQ_NS:pq_ana_parametric_profile");
		return tenantName.toUpperCase() + "_" + tableName;
	}
	
	public static String getAnaParametricKpi(String tenantName) {
		String tableName = ConfigProperties.getPropertyValue("pq", "pq_ana_parametric_kpi", "PQ_NS:pq_ana_parametric_kpi");
		return tenantName.toUpperCase() + "_" + tableName;
	}
	
	public static String getNotification(String tenantName) {
		// This reads the "tab_notification" key, the same key name that the "pw" group uses, but
		// here it is looked up under "pq".
		String tableName = ConfigProperties.getPropertyValue("pq", "tab_notification", "PQ_NS:notification");
		return tenantName.toUpperCase() + "_" + tableName;
	}
	
	public static String getAttributeParameterFile(String tenantName) {
			// Attribute parameter files get their own tenant-scoped table, separate from
			// getParameterFile.
			String tableName = ConfigProperties.getPropertyValue("pq", "attribute_parameter_file", "PQ_NS:attribute_parameter_file");
			return tenantName.toUpperCase() + "_" + tableName;
	}
	
	public static String getAnaAttributeKpi(String tenantName) {
		String tableName = ConfigProperties.getPropertyValue("pq", "pq_ana_attribute_kpi", "PQ_NS:pq_ana_attribute_kpi");
		return tenantName.toUpperCase() + "_" + tableName;
	}

	public static String getAnaAttributeProfile(String tenantName) {
		String tableName = ConfigProperties.getPropertyValue("pq", "pq_ana_attribute_profile", "PQ_NS:pq_ana_attribute_profile");
		return tenantName.toUpperCase() + "_" + tableName;
	}
	
	public static String getIotConnection(String tenantName) {
		String tableName = ConfigProperties.getPropertyValue("pq", "iot_connection", "PQ_NS:iot_connection");
		return tenantName.toUpperCase() + "_" + tableName;
	}
	
	public static String getIotReceiveData(String tenantName) {
		// Like the other IoT getters, this yields one table per tenant, for example
		// "DEMO_PQ_NS:iot_receive_data" by default.
		String tableName = ConfigProperties.getPropertyValue("pq", "iot_receive_data", "PQ_NS:iot_receive_data");
		return tenantName.toUpperCase() + "_" + tableName;
	}
	
	public static String getAnalysisScheduler(String tenantName) {
		String tableName = ConfigProperties.getPropertyValue("pq", "analysis_scheduler", "PQ_NS:analysis_scheduler");
		return tenantName.toUpperCase() + "_" + tableName;
	}
}
