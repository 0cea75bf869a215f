package com.ibm.pq.common.dao;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Against the running HBase (bin/servers.sh start, bin/setup.sh pqtenant): the server name
 * registered for a service is read back from PQ_NS:service_config.
 */
public class ServiceServerDaoTest {

    @Test
    public void putThenGetServerName() {
        String service = "test_service_" + System.nanoTime();
        ServiceServerDao.putServerName(service, "localhost");
        assertEquals("localhost", ServiceServerDao.getServerName(service));
        assertEquals("", ServiceServerDao.getServerName(service + "_none"));
    }
}
