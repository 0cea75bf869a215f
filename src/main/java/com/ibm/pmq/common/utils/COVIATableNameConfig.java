/*
 * Builds per-tenant table names: each table getter reads a table key from the solution's
 * properties, falling back to an NS: default, and prefixes it with the upper-cased tenant and
 * solution names.
 */
package com.ibm.pmq.common.utils;

public class COVIATableNameConfig {
	public static String getTenantConfig(){
		// Null when the vi properties have no tenant_config value.
		return ConfigProperties.getPropertyValue("vi","tenant_config",null);
	}
	public static String getInspectResultTableName(String solutionName,String tenantName){
		String tableName= ConfigProperties.getPropertyValue(solutionName,"table_inspectResult","NS:inspectResult");
		// Example: tenant acme and solution vi with no table_inspectResult key give
		// ACME_VI_NS:inspectResult; the configured part keeps its case.
		return tenantName.toUpperCase()+"_"+solutionName.toUpperCase()+"_"+tableName;
	}
	public static String getTrainJobTableName(String solutionName,String tenantName){
		String tableName= ConfigProperties.getPropertyValue(solutionName,"table_trainJob","NS:trainJob");
		return tenantName.toUpperCase()+"_"+solutionName.toUpperCase()+"_"+tableName;
	}
	public static String getAITrainJobTableName(String solutionName,String tenantName){
		String tableName= ConfigProperties.getPropertyValue(solutionName,"table_modelInstance","NS:modelInstance");
		return tenantName.toUpperCase()+"_"+solutionName.toUpperCase()+"_"+tableName;
	}
	public static String getEdgeTableName(String solutionName,String tenantName){
		String tableName= ConfigProperties.getPropertyValue(solutionName,"table_edge","NS:edge");
		return tenantName.toUpperCase()+"_"+solutionName.toUpperCase()+"_"+tableName;
	}
}
