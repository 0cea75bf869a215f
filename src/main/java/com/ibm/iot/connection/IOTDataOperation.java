/*
 * Pluggable handler contract: set up with a tenant list, then fed each event's decoded data.
 */
package com.ibm.iot.connection;

import com.ibm.iotf.client.app.Event;

import java.util.List;
import java.util.Map;

public interface IOTDataOperation {
    
    public void retrieveIOTData(String  key, Map<String, Object> iotData, Event event );
    
    public void contextInitialized( List<String> key );
    
    
}
