/*
 * Maps a tenant to the names of its tables. Most getters read a name from the pm section of
 * ConfigProperties, passing a PM:-prefixed key as the third argument. They return that name
 * prefixed with the upper-cased tenant name and an underscore. The user-login getter instead
 * returns its name unprefixed.
 */
package com.ibm.pmq.common.utils;

public class PMTableNameConfig {
    public static String getUserLoginInfo(String tenantName) {
        // tenantName is ignored, so every tenant gets the same table name.
        return ConfigProperties.getPropertyValue("pm", "user_login_info", "PM:user_login_info");
    }
    public static String getFileConfig(String tenantName) {
        String tableName = ConfigProperties.getPropertyValue("pm", "file_config", "PM:file_config");
        // If the lookup yields PM:file_config for tenant acme, this returns ACME_PM:file_config.
        // toUpperCase uses the default locale, and a null tenant name throws NullPointerException.
        return tenantName.toUpperCase()+ "_" + tableName;
    }

    public static String getEntityProperty(String tenantName) {
        String tableName = ConfigProperties.getPropertyValue("pm", "entity_properties", "PM:entity_properties");
        // Same prefix rule as the file-config name: tenant t1 gives T1_ followed by the looked-up
        // entity_properties name.
        return tenantName.toUpperCase()+ "_" + tableName;
    }

    public static String getEntityPropertySummary(String tenantName) {
        String tableName = ConfigProperties.getPropertyValue("pm", "entity_properties_summary", "PM:entity_properties_summary");
        return tenantName.toUpperCase()+ "_" + tableName;
    }

    public static String getNotification(String tenantName) {
        String tableName = ConfigProperties.getPropertyValue("pm", "notification", "PM:notification");
        return tenantName.toUpperCase()+ "_" + tableName;
    }

    public static String getIotConnection(String tenantName) {
        String tableName = ConfigProperties.getPropertyValue("pm", "iot_connection", "PM:iot_connection");
        return tenantName.toUpperCase()+ "_" + tableName;
    }
    
    public static String getTranslation(String tenantName) {
    	String tableName = ConfigProperties.getPropertyValue("pm", "translation_file", "PM:translation_file");
    	return tenantName.toUpperCase()+ "_" + tableName;
    }
    
    public static String getAssetFileMapping(String tenantName) {
    	String tableName = ConfigProperties.getPropertyValue("pm", "asset_file_mapping", "PM:asset_file_mapping");
    	return tenantName.toUpperCase()+ "_" + tableName;
    }
    
    public static String getAssetTypeAnalysisInfo(String tenantName) {
    	String tableName = ConfigProperties.getPropertyValue("pm", "asset_type_analysis_info", "PM:asset_type_analysis_info");
    	return tenantName.toUpperCase()+ "_" + tableName;
    }
    
    public static String getAssetCard(String tenantName) {
    	String tableName = ConfigProperties.getPropertyValue("pm", "asset_card", "PM:asset_card");
    	return tenantName.toUpperCase()+ "_" + tableName;
    }
    
    public static String getAssetAnalysisInfo(String tenantName) {
    	String tableName = ConfigProperties.getPropertyValue("pm", "asset_analysis_info", "PM:asset_analysis_info");
    	return tenantName.toUpperCase()+ "_" + tableName;
    }
    
    public static String getModelConfig(String tenantName) {
    	String tableName = ConfigProperties.getPropertyValue("pm", "model_config", "PM:model_config");
    	// Like each prefixed getter here, the result changes if either the tenant or the
    	// configured name changes.
    	return tenantName.toUpperCase()+ "_" + tableName;
    }
}
