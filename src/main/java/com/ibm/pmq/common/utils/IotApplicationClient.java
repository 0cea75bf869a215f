/*
 * Builds an IoT platform ApplicationClient from the iotplatformbridge.properties file on the
 * context class path, with the entries of the given JSON object laid over it.
 */
package com.ibm.pmq.common.utils;

import com.ibm.iotf.client.app.ApplicationClient;
import com.ibm.json.java.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class IotApplicationClient {

    public static ApplicationClient getIotAppClient(String serverName,JSONObject propObj) {

        //dynamically load
        ApplicationClient iotClient         = null;
        try {
            Properties props                    = new Properties();
            String propFileName                 = "iotplatformbridge.properties";
            // If the file is not on the class path this is null, and openStream throws, which the
            // catch below turns into a null result.
            URL url = Thread.currentThread().getContextClassLoader().getResource(propFileName);
            try (InputStream in = url.openStream()) {
                props.load(in);
            }
            // JSON entries overwrite file entries with the same key.
            for (Object keyVal : propObj.keySet()) {
                props.put(keyVal,propObj.get(keyVal));
            }
            iotClient = new ApplicationClient(props);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null when loading the file or creating the client failed.
        return iotClient;

    }

}
