package com.ibm.pq.common.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Against the running HDFS (bin/servers.sh start, bin/setup.sh pqtenant): a folder made in the
 * tenant's home is found, deleted, and then no longer found.
 */
public class HDFSOperationTest {

    @Test
    public void writeCheckDelete() {
        HDFSOperation op = new HDFSOperation();
        String dir = "test" + System.nanoTime();
        String path = "/user/pqtenant/PQ/" + dir;
        assertTrue(op.makeHDFSDir("pqtenant", "/user/pqtenant/", Arrays.asList("PQ", dir)));
        assertTrue(op.checkHDFSFile("pqtenant", path));
        assertTrue(op.deleteFile("pqtenant", "pquser", path));
        assertFalse(op.checkHDFSFile("pqtenant", path));
    }
}
