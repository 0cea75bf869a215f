/*
 * Sends one request string to each data collector server in turn, on the port from the pq config
 * (9092 by default), and returns the last reply received, or "failed" when the list is empty or no
 * server answered.
 */
package com.ibm.pmq.common.socket;

import com.ibm.pmq.common.utils.ConfigProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketClient {
	public static String socketRequest(String reqJSONStr,String[] socketServers){
		if(socketServers==null||socketServers.length<1){	
			return "failed";
		}
		String portStr=ConfigProperties.getPropertyValue("pq", "data_collector_port","9092");
		boolean collectorAliveFlg = false;
		String returnMsg="";
		for(String socketSvr:socketServers){
			Socket socketReq = new Socket();
			try {
				socketReq.connect(new InetSocketAddress(InetAddress.getByName(socketSvr), Integer.valueOf(portStr)),1000);
				SocketUtil.writeStr2Stream(reqJSONStr, socketReq.getOutputStream());
				// Half-closing the output marks the end of the request, so a peer that reads to
				// end of stream can finish reading and reply.
				socketReq.shutdownOutput();
				String reqStr= SocketUtil.readStrFromStream(socketReq.getInputStream());
				System.out.println("Data collector socket server "+socketSvr+" response"+reqStr);
				// Each later success overwrites this, so only the reply of the last server that
				// answered is returned.
				returnMsg=reqStr;
				collectorAliveFlg = true;
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Data collector socket server error on "+socketSvr);
			}finally{
				if(socketReq!=null && socketReq.isConnected()){
					try {
						socketReq.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if(!collectorAliveFlg){
			return "failed";
		}else{
			return returnMsg;
		}
	}

}
