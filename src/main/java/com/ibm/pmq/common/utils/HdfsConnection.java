/*
 * Opens HDFS FileSystem handles for a server, using either a Kerberos keytab login or simple auth
 * as set per server in ConfigProperties. It also builds raw-file hdfs URIs from the same host and
 * port settings. One static Configuration is shared and changed on every call, so keys set by a
 * Kerberos call stay set for later calls; getConfiguration returns that same object. Failures are
 * printed and yield null.
 */
package com.ibm.pmq.common.utils;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.security.SecurityUtil;
import org.apache.hadoop.security.UserGroupInformation;

public class HdfsConnection {

    public  static final String MASTER_HOST_NAME_DEFAULT       = "iopnode.example";
    public  static final String DFS_MASTER_PORT_DEFAULT        = "8020";
    /**
     * Shared by all calls; the keytab and principal keys set for a Kerberos server are not cleared
     * when a later call uses simple auth.
     */
    private static Configuration configuration                 = new Configuration();

    public static synchronized FileSystem getHDFSFileSystem(String serverName,String keyTabName,String principalName) {
        FileSystem fs       = null;
        String isKerberosSecurity               = ConfigProperties.getPropertyValue(serverName,"is_kerberos_security","false");
        String nodeHost                         = ConfigProperties.getPropertyValue(serverName,"master_node_host",MASTER_HOST_NAME_DEFAULT);
        String dfsMasterPort                    = ConfigProperties.getPropertyValue(serverName,"dfs_master_port",DFS_MASTER_PORT_DEFAULT);
        String hadoopAuth                       = ConfigProperties.getPropertyValue(serverName,"hadoop.security.authentication","kerberos");
        String hdfsLoginUser                    = principalName;
        // The keytab always comes from this fixed directory, whatever the server.
        String hdfsUserKeyTab                   = "/etc/security/keytabs/"+keyTabName;
        String uri =  "hdfs://" + nodeHost + ":" + dfsMasterPort + "/";

        configuration.set("fs.hdfs.impl", "org.apache.hadoop.hdfs.DistributedFileSystem");
        // disable the FileSystem cache
        configuration.setBoolean("fs.hdfs.impl.disable.cache", true);
        // With NEVER, a write continues on the remaining datanodes when one in the pipeline fails,
        // instead of adding a replacement.
        configuration.set("dfs.client.block.write.replace-datanode-on-failure.policy", "NEVER");
        configuration.set("dfs.client.block.write.replace-datanode-on-failure.enable", "true");


        if("true".equalsIgnoreCase(isKerberosSecurity)){
            //for kerberos security
            configuration.set("hdfs.keytab.file",    hdfsUserKeyTab);
            configuration.set("hdfs.kerberos.principal",    hdfsLoginUser);
            configuration.set("hadoop.security.authentication", hadoopAuth);

        }else{
            //for non kerberos security
            configuration.set("hadoop.security.authentication", "simple");

        }

        try {

            if("true".equalsIgnoreCase(isKerberosSecurity)){
                UserGroupInformation.setConfiguration(configuration);
                UserGroupInformation.loginUserFromKeytab(hdfsLoginUser,hdfsUserKeyTab);
                // SecurityUtil.login reads the keytab path and principal from the two keys set
                // above.
                SecurityUtil.login(configuration, "hdfs.keytab.file", "hdfs.kerberos.principal");

                // Because the cache is disabled, each call returns a new FileSystem, which the
                // caller owns and must close.
                fs = FileSystem.get(URI.create(uri), configuration);

            }else{
                //strip the Kerberos realm to get the plain user name
                fs = FileSystem.get(URI.create(uri), configuration,principalName.replace("@PMQ.EXAMPLE",""));
            }

        } catch (IOException e) {
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Null if the login or the open failed.
        return fs;
    }

    public static String hdfsRawFilePath(String serverName,String tenantName,String fileName){
        String nodeHost                         = ConfigProperties.getPropertyValue(serverName,"master_node_host",MASTER_HOST_NAME_DEFAULT);
        String dfsMasterPort                    = ConfigProperties.getPropertyValue(serverName,"dfs_master_port",DFS_MASTER_PORT_DEFAULT);
        return "hdfs://" + nodeHost + ":" + dfsMasterPort + "/user/" + tenantName + "/" +serverName.toUpperCase()+ "/RAW/" + fileName;
    }

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static synchronized FileSystem getHDFSFileSystem(String Tenant,String serverName) {
        // The tenant serves as both keytab base name and principal, so "acme" uses
        // /etc/security/keytabs/acme.keytab with principal "acme".
        return getHDFSFileSystem(serverName, Tenant+".keytab", Tenant);
    }

}
