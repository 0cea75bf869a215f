/*
 * Separates IoT event delivery from processing. processEvent, called by the client library, queues
 * each event, and a worker thread running run() takes events one at a time, unwraps the JSON
 * payload and hands the data to a handler class named in configuration. pause, resume and close
 * coordinate with the worker through volatile flags and this object's monitor. When the loop
 * exits, the worker removes its connection's entry from the shared file-info map.
 */
package com.ibm.iot.connection.impl;

import com.google.gson.Gson;
import com.ibm.iot.common.utils.IotConnectionUtil;
import com.ibm.iot.connection.IOTDataOperation;
import com.ibm.iotf.client.app.Command;
import com.ibm.iotf.client.app.Event;
import com.ibm.iotf.client.app.EventCallback;
import com.ibm.pmq.common.utils.ConfigProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class IOTEventCallback implements EventCallback, Runnable {

	/**
	 * Unbounded (capacity Integer.MAX_VALUE), so put does not wait in practice, and events pile up
	 * while the worker is paused.
	 */
	private BlockingQueue<Event> evtQueue = new LinkedBlockingQueue<Event>();

	private static final Logger LOG = LogManager
			.getLogger(IOTEventCallback.class);
	private volatile boolean pauseFlg = false;
	private volatile boolean closeFlg = false;
	private volatile String connectionKey = "";

	@Override
	public void processEvent(Event e) {
		try {
			evtQueue.put(e );
			LOG.info("evtQueue get: " + e.getPayload());			
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			LOG.error(e1);
			
			for ( StackTraceElement ele : e1.getStackTrace() )
			{
				LOG.error(ele);
			}
		}
	}

	public void setConnectionKey(String connectionKey) {
		this.connectionKey = connectionKey;
	}

	/**
	 * Non-blocking: returns null when the queue is empty, and any event taken here is no longer
	 * seen by run().
	 */
	public Event getEvent() {
		return evtQueue.poll();
	}

	@Override
	public void processCommand(Command cmd) {
		LOG.info("Command received:: " + cmd);
	}

	@Override
	public void run() {
		LOG.info("started IOTEventCallback thread for: " + connectionKey);

		int i = 0;
		try {

			while (true) {
				Event event = null;
				try {
					LOG.info(i++);
					// Flags are checked only between events, so a worker blocked in take() sees
					// pause or close only after the next event arrives, and it still processes
					// that event.
					if (closeFlg || pauseFlg) {
						if (pauseFlg) {
							// block until resume() or close() notifies this object
							synchronized (this) {
								// The loop guards against spurious wakeups and lets close end a
								// pause.
								while (pauseFlg && !closeFlg) {
									wait();
								}
							}
						}
						if (closeFlg) {
							break;
						}
						continue;
					}

					event = evtQueue.take();

					LOG.info("get event from evtQueue: " + event.getPayload());
					
					if (event != null
							&& "json".equalsIgnoreCase(event.getFormat())) {
				    	String payload = event.getPayload();
				    	// Gson reads JSON numbers into a Map as Double: {"d":{"t":21}} yields
				    	// dataMap {t=21.0}; a payload without "d" is used whole.
				    	Map<String, Object> rootMap =  (Map<String, Object>) (new Gson().fromJson(payload, Map.class));
				    	Map<String, Object> dataMap = new HashMap<String, Object>();
				    	if ( rootMap.get("d") ==null )
				    	{
				    		dataMap = rootMap;
				    	}
				    	else
				    	{
				    		dataMap = (Map<String, Object>)rootMap.get("d");
				    	}
				    	
				    
				    	LOG.error("retrive IOT data:" + dataMap );
				    	
						// The handler class is looked up, and a new instance created, for every
						// event.
						String retrieveDataClassStr = ConfigProperties
								.getPropertyValue(
										IotConnectionUtil.getServerName(),
										"retrieve_data_class",
										"com.ibm.iot.connection.impl.RetrieveIOTData");

						Class retrieveDataClass = Class
								.forName(retrieveDataClassStr);

						IOTDataOperation dataOperation = (IOTDataOperation) (retrieveDataClass
								.newInstance());
						LOG.info("Event:: " + event.getDeviceId() + ":"
								+ event.getEvent());
						System.out.println(dataMap.toString());
						System.out.println(System.currentTimeMillis());
						
						dataOperation.retrieveIOTData(connectionKey ,  dataMap,  event );
						
						System.out.println(System.currentTimeMillis());
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					LOG.error(e);
					
					for ( StackTraceElement ele : e.getStackTrace() )
					{
						LOG.error(ele);
					}
					Thread.currentThread().interrupt();
					break;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					LOG.error(e);
					for ( StackTraceElement ele : e.getStackTrace() )
					{
						LOG.error(ele);
					}
				} catch (InstantiationException e) {
					e.printStackTrace();
					LOG.error(e);
					
					for ( StackTraceElement ele : e.getStackTrace() )
					{
						LOG.error(ele);
					}
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					LOG.error(e);
					
					for ( StackTraceElement ele : e.getStackTrace() )
					{
						LOG.error(ele);
					}
				}
				catch (Exception e) {
				e.printStackTrace();
				LOG.error(e);
				
				for ( StackTraceElement ele : e.getStackTrace() )
				{
					LOG.error(ele);
				}
			    }
			}
		} finally {
			// Runs on every exit from the loop, including close and interrupt.
			IotConnectionUtil.getFileinfomap().remove(this.connectionKey);
		}
	}

	/**
	 * pause only sets a flag; resume and close also notify a thread waiting in run().
	 */
	public synchronized void pause() {
		pauseFlg = true;
	}

	/**
	 * notify wakes only one thread waiting on this object.
	 */
	public synchronized void resume() {
		pauseFlg = false;
		this.notify();
	}

	public synchronized void close() {
		closeFlg = true;
		this.notify();
	}

}
