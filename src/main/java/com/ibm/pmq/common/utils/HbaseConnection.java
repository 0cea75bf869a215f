/*
 * Builds and caches one HBase client connection per server name, taking ZooKeeper, port and
 * security settings from ConfigProperties with built-in defaults. getHbaseConnection returns the
 * cached connection unless it is absent or closed. In that case it builds a fresh configuration
 * and connects. With Kerberos it logs in from a keytab and starts the TGT relogin timer; otherwise
 * it connects as a remote user. The result is stored in the shared map. closeConnection closes the
 * cached connection but keeps its entry, so the next get finds it closed and reconnects.
 */
package com.ibm.pmq.common.utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.security.UserGroupInformation;

public class HbaseConnection {

    /**
     * Keyed by server name; a reconnect overwrites the entry, and nothing in this class ever
     * removes one.
     */
    public static Map<String , Connection> connectionMap = new HashMap<>();

    public synchronized static Connection getHbaseConnection(String serverName) {
        //reuse the cached connection, reconnect if it is missing or closed
        Connection connection = connectionMap.get(serverName);
        // A connection left closed by closeConnection lands here too, so closing and then getting
        // yields a new connection.
        if( connection == null || connection.isClosed() ){
            org.apache.hadoop.conf.Configuration configuration = HBaseConfiguration.create();

            // Each value is looked up for this server, with the literal used when the property is
            // unset; only "true", in any case, turns Kerberos on.
            String isKerberosSecurity        =  ConfigProperties.getPropertyValue(serverName,"is_kerberos_security","false");
            String nodeHost                  =  ConfigProperties.getPropertyValue(serverName,"hbase.zookeeper.quorum","iopnode.example");
            String zookeeperClientPort       =  ConfigProperties.getPropertyValue(serverName,"hbase.zookeeper.property.clientPort","2181");
            String zookeeperParent           =  ConfigProperties.getPropertyValue(serverName,"zookeeper.znode.parent","/hbase-unsecure");
            String hbaseMasterPort           =  ConfigProperties.getPropertyValue(serverName,"hbase.master.port","60000");
            String hadoopAuth                =  ConfigProperties.getPropertyValue(serverName,"hadoop.security.authentication","kerberos");
            String hbaseAuth                 =  ConfigProperties.getPropertyValue(serverName,"hbase.security.authentication","kerberos");
            String hbaseLoginUser            =  ConfigProperties.getPropertyValue(serverName,"hbase_login_user","hbase");
            String hbaseUserKeyTab           =  ConfigProperties.getPropertyValue(serverName,"hbase_login_user_keytab","/etc/security/keytabs/hbase.headless.keytab");
            String hbaseSuUser               =  ConfigProperties.getPropertyValue(serverName,"hbase_su_user","hbase");

            configuration.set("hbase.zookeeper.quorum", nodeHost);
            configuration.set("hbase.zookeeper.property.clientPort", zookeeperClientPort);
            configuration.set("zookeeper.znode.parent", zookeeperParent);
            // Hadoop reads this timeout in milliseconds, so 180000 is three minutes.
            configuration.set("dfs.socket.timeout","180000");

            // The auth values come from the properties only with Kerberos; without it both are
            // "simple", as the remote-user connection below needs.
            if("true".equalsIgnoreCase(isKerberosSecurity)){
                //for kerberos security
                configuration.set("hbase.master.port", hbaseMasterPort);
                configuration.set("hadoop.security.authentication", hadoopAuth);
                configuration.set("hbase.security.authentication", hbaseAuth);

            }else{
                //for non kerberos security
                configuration.set("hbase.master.port", hbaseMasterPort);
                configuration.set("hadoop.security.authentication", "simple");
                configuration.set("hbase.security.authentication", "simple");

            }
            try {
                if("true".equalsIgnoreCase(isKerberosSecurity)){
                    //log in with the configured keytab
                    UserGroupInformation.setConfiguration(configuration);
                    // The configuration must be handed to UserGroupInformation first so the login
                    // uses Kerberos; the login sets the process-wide login user that the
                    // connection below runs as.
                    UserGroupInformation.loginUserFromKeytab(hbaseLoginUser, hbaseUserKeyTab);

                    //periodically check user TGT and relogin from keytab
                    ScheduleCheckTGTAndReloginFromKeyTab.getTimer(serverName);

                    // No user is passed, so the connection authenticates as the keytab user just
                    // logged in.
                    connection = ConnectionFactory.createConnection(configuration);

                }else{
                    //connect as the configured su user
                    connection = ConnectionFactory.createConnection(configuration, User.create(UserGroupInformation.createRemoteUser(hbaseSuUser)) );
                }
                // Only a non-null connection is cached, so a failed attempt is retried on the next
                // call.
                if(connection!=null){
                    connectionMap.put(serverName,connection);
                }

            } catch (IOException e) {e.printStackTrace(); connection = null;}
        }

        // Null when connecting threw an IOException; callers must check.
        return connection;

    }

    public synchronized static void closeConnection(String serverName){
        Connection connection = connectionMap.get(serverName);
        if(connection != null){
            try {
                // Close errors are ignored, and the closed connection stays in the map until the
                // next get replaces it.
                connection.close();
            } catch (IOException e) {
            }
        }
    }
}
