/*
 * Serves one client socket per instance, run on the server's thread pool. It reads a single
 * request string and answers "successed" when the request is empty. It answers "failed" when
 * process_type is missing or a save throws. Otherwise save_connection is handed to
 * SaveIoTIntegration, while disconnect and del_connection tear down the callback, file info entry
 * and bridge stored under the user_id_org_id key in IotConnectionUtil's maps. The socket is closed
 * on every path.
 */
package com.ibm.iot.socket;

import com.ibm.iot.common.utils.IotConnectionUtil;
import com.ibm.iot.connection.impl.IOTEventCallback;
import com.ibm.iot.connection.impl.IoTPlatformBridge;
import com.ibm.iot.connection.impl.SaveIoTIntegration;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.objects.pq.IotConnectionObj;
import com.ibm.pmq.common.socket.SocketUtil;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class HandleRequestThread implements Runnable {
    private Socket request;
    private final String SAVE_CONNECT = "save_connection";
    private final String DISCONNECT = "disconnect";
    private final String DEL_CONNECTION= "del_connection";
    private static final Logger LOG = LogManager
            .getLogger(HandleRequestThread.class);

    public HandleRequestThread(Socket request) {
        this.request = request;
    }

    @Override
    public void run() {
        try {

            // A 4-second read timeout keeps a silent client from holding a pool thread; a blocking
            // read that times out throws, and the exception lands in the outer catch.
            request.setSoTimeout(4000);
            JSONObject paramObj = null;
            String reqStr = SocketUtil.readStrFromStream(request.getInputStream());
            // the request may carry credentials, so only its size is logged
            LOG.info(new Date().toString() + " : request msg received [" + reqStr.length() + " chars].");

            // An empty request is answered as a success without any action.
            if (reqStr.isEmpty()) {
                SocketUtil.writeStr2Stream("successed", request.getOutputStream());
            } else {

                paramObj = JSONObject.parse(reqStr);
                String processType = paramObj.get("process_type") == null ? "" :paramObj.get("process_type").toString();
                if (processType.isEmpty()) {
                    SocketUtil.writeStr2Stream("failed", request.getOutputStream());
                } else {
                    
                    // The save and disconnect checks are separate ifs, but a process_type matches
                    // at most one of them; an unrecognised type falls through to the "successed"
                    // reply.
                    if(SAVE_CONNECT.equals(processType)){
                       try {
                           SaveIoTIntegration.saveIOTConnection(paramObj);
                       } catch (RuntimeException e) {
                           SocketUtil.writeStr2Stream("failed", request.getOutputStream());
                           // Rethrowing skips the success reply below, so the client receives only
                           // "failed"; the outer catch then logs the error.
                           throw e;
                       }
                    }
                    // Both disconnect and del_connection perform the same teardown here.
                    if(DISCONNECT.equals(processType) || DEL_CONNECTION.equals(processType)){
                        String user_id = paramObj.get("user_id").toString();
                        String org_id = paramObj.get(IotConnectionObj.ORG_ID).toString();
                        String connectionKey = user_id + "_" + org_id;
                        
                        // Order: the callback is closed and removed first, then the file info
                        // entry, then the bridge's client is disconnected.
                        if(IotConnectionUtil.getRetrieveiotdatathreadmap().get(connectionKey) != null){
                            IOTEventCallback iotcallback = IotConnectionUtil.getRetrieveiotdatathreadmap().get(connectionKey);
                            iotcallback.close();                            
                            IotConnectionUtil.getRetrieveiotdatathreadmap().remove(connectionKey);
                        }
                        IotConnectionUtil.getFileinfomap().remove(connectionKey);
                        
                        if(IotConnectionUtil.getConnectionmap().get(connectionKey) != null){
                            IoTPlatformBridge iot_bridge = IotConnectionUtil.getConnectionmap().get(connectionKey);
                            // The bridge is removed from the map only when it has a client, so a
                            // bridge without one stays registered and a later save reuses it.
                            if(iot_bridge.getIotClient() != null){
                                iot_bridge.getIotClient().disconnect();
                                IotConnectionUtil.getConnectionmap().remove(connectionKey);
                            }
                        }
                    }
                    
                    SocketUtil.writeStr2Stream("successed", request.getOutputStream());
                }
            }

        } catch (Exception e) {
            // No reply is written here, so apart from a failed save the client gets no answer
            // before the socket closes.
            e.printStackTrace();
            LOG.error(e);
            for (StackTraceElement ste : e.getStackTrace()) {
                LOG.error(ste);
            }
        } finally {
            // The socket is closed whether the request succeeded, failed or timed out.
            if (request != null) {
                try {
                    request.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    LOG.error(e);
                }
            }
        }

    }
}
