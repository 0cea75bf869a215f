package com.ibm.pmq.common.utils;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.TableName;
import org.junit.Test;

/**
 * Against the running HBase: a server whose settings name no authentication (the pq settings without their two
 * authentication lines) connects without Kerberos.
 */
public class HbaseConnectionTest {

	@Test(timeout = 60000)
	public void serverWithoutAuthenticationSettingsConnects() throws Exception {
		List<String> settings = new ArrayList<String>();
		for (String line : Files.readAllLines(Paths.get("Config_pq.properties"), StandardCharsets.UTF_8)) {
			if (!line.contains("security.authentication")) {
				settings.add(line);
			}
		}
		File file = new File("Config_pqplain.properties");
		Files.write(file.toPath(), settings, StandardCharsets.UTF_8);
		try {
			assertTrue(HbaseConnection.getHbaseConnection("pqplain").getAdmin().tableExists(TableName.valueOf(TableNameConfig.getTenantConfig())));
		} finally {
			file.delete();
			HbaseConnection.closeConnection("pqplain");
		}
	}
}
