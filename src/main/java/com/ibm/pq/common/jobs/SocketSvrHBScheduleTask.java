/*
 * Timer task that checks whether the IoT data collector socket server answers, and restarts it
 * when it does not. Each run tries a TCP connect to this machine on the configured collector port.
 * A successful connect only logs start and end times. Any exception during the attempt looks up
 * the PID of the running "SocketServer pq" process and hands it to the restart helper, which kills
 * that process if one was found and launches the start script again.
 */
package com.ibm.pq.common.jobs;

import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.utils.CommonStrProcessor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

public class SocketSvrHBScheduleTask extends TimerTask
{
    /**
     * Used only to format the timestamps in the start and end log lines.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    @Override
    public void run() 
    {
        ProcessJobReturnMsg.systemPrintLogMsg("starting of IoT data collector heart beat scheduler:"
            +sdf.format(new Date()).toString());
        
        Socket socketReq = new Socket();

        try
        {  
          // Falls back to port 9092 when data_collector_port is not set for pq; a non-numeric
          // value makes Integer.valueOf throw, which also triggers the restart below.
          String portStr = ConfigProperties.getPropertyValue("pq", "data_collector_port", "9092");
          // Resolves the machine's own host name and waits at most 1000 ms, so a collector that
          // does not accept makes connect throw within about a second.
          socketReq.connect((new InetSocketAddress(InetAddress.getByName(InetAddress.getLocalHost().getHostName()),
            Integer.valueOf(portStr))), 1000);
          ProcessJobReturnMsg.systemPrintLogMsg("ending of IoT data collector heart beat scheduler:"
              +sdf.format(new Date()).toString());
          System.gc();
        }
        catch(Exception e) 
        { 
          // The PID is an empty string when no matching process is found, and then the restart
          // skips the kill step.
          CommonStrProcessor.exeStartIotDataCollector(CommonStrProcessor.getProcessIdByName("SocketServer pq"));
        }
        finally
        {
          // The socket is closed only when the connect succeeded.
          if (socketReq != null && socketReq.isConnected())
          {
            try
            {
              socketReq.close();
            }
            catch (IOException e)
            {
              e.printStackTrace();
            }
          }
        }
    }
}
