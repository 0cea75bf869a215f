/*
 * Runs the GRANT_PQNS_W_2_TENANT.sh script once for each tenant that TenantUserDao.getTenantLst
 * returns, one after another. The script is looked up under the working directory, in
 * lib/configuration or, when is_prem is true, in configuration. Each call passes the
 * is_kerberos_security value and the tenant name as arguments.
 */
package com.ibm.pq.common.jobs;

import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pq.common.dao.TenantUserDao;

import java.io.File;
import java.util.List;

/**
 * This is the scheduler used to grant the write access from pqns to all of the tenant namespaces.
 */

public class GrantWrite2Tenant implements Runnable {

    @Override
    public void run() {

        try {
            String isPremRelease = ConfigProperties
                .getPropertyValue("pq", "is_prem", "false");
            String isKBS = ConfigProperties.getPropertyValue("pq", "is_kerberos_security", "false");
            String scriptFile =
                System.getProperty("user.dir") + "/lib/configuration" + "/GRANT_PQNS_W_2_TENANT.sh";

            if ("true".equals(isPremRelease)) {
                scriptFile = System.getProperty("user.dir") + "/configuration" + "/GRANT_PQNS_W_2_TENANT.sh";
            }

            System.out.println("scriptFile :" + scriptFile);
            List<String> tenantList = TenantUserDao.getTenantLst("pq");

            System.out.println("all tenants :" + tenantList);

            for (String tenantName : tenantList) {
                // The command is later split on single spaces, so a path or tenant name that
                // contains a space becomes several arguments.
                String exeCmd = "bash " + scriptFile + " " + isKBS + " " + tenantName;
                System.out.println("exe command :" + exeCmd);
                // output discarded, waited for before the next tenant
                Process process = new ProcessBuilder(exeCmd.split(" ")).redirectErrorStream(true)
                        .redirectOutput(new File("/dev/null")).start();
                process.getOutputStream().close();
                process.waitFor();
                // A 10-second pause (10 * 1000 ms) follows each script; any exception stops the
                // remaining tenants.
                Thread.sleep(10 * 1000);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
