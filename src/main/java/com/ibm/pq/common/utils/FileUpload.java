/*
 * Copies an uploaded FileItem either into HDFS or onto the local file system, in 1024-byte chunks.
 * The HDFS copy overwrites any existing file and deletes the partial file after an IOException.
 * The local copy can first send the upload to an ICAP antivirus server, and writes it only if the
 * scan passes. Both methods return true on success and false on failure, and close the streams
 * they opened.
 */
package com.ibm.pq.common.utils;

import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pmq.common.utils.HdfsConnection;
import com.ibm.pmq.common.utils.ICAP;
import com.ibm.pmq.common.utils.ICAPException;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.apache.commons.fileupload.FileItem;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class FileUpload
{ 
  /**
   * Buffer size in bytes for each read and write in both copy loops.
   */
  private final Integer MAX_SIZE = 1024;

  public boolean doFileUpload(FileItem fileItem, String hdfsFilePath, String tenantName, String userName, Locale locale)
  {
    FSDataOutputStream out = null;
    FileSystem fs = null;
    InputStream is = null;

    try
    {
      is = fileItem.getInputStream();
      byte[] ioBuffer = new byte[MAX_SIZE];

      // Each call opens its own file system handle for the tenant and closes it in finally.
      fs = HdfsConnection.getHDFSFileSystem(tenantName, "pq"); // get hdfs connection
      // The true flag overwrites an existing file at hdfsFilePath.
      out = fs.create(new Path(hdfsFilePath), true);

      int len = 0;
      Integer readLength = 0;
      while ((readLength = is.read(ioBuffer, 0, MAX_SIZE)) != -1) {
        out.write(ioBuffer, 0, readLength);
        if( len == 100000){
          out.flush();
        }
        len++;
      }
      out.flush();

    } catch (IOException e)
    {
      // Removes what was written so far, so a failed upload leaves no partial file.
      HDFSOperation deleteHDFSFile = new HDFSOperation();
      deleteHDFSFile.deleteFile(tenantName, userName, hdfsFilePath);
      ProcessJobReturnMsg.exceptionPrintStackTrace(e);
      return false;
    } finally
    {
      try
      {
        if(is != null)
        {
          is.close();
        }
        if(out != null)
        {
          out.close();
        }
        if(fs != null)
        {
          fs.close();
        }
      } catch (IOException e)
      {
        ProcessJobReturnMsg.exceptionPrintStackTrace(e);
      }
    }
    return true;
  }
  
  public boolean uploadFile(FileItem fileItem, String FilePath, String newFileName, String solution)
  {
    OutputStream outputStream = null;
    InputStream is = null;
    // An empty antivirus_server setting skips scanning; the port setting defaults to 1344.
    String antiVirusServer = ConfigProperties.getPropertyValue(solution,"antivirus_server","");
    String antiVirusPort = ConfigProperties.getPropertyValue(solution,"antivirus_port","1344");
    boolean noVirus = true;
    if (!antiVirusServer.isEmpty()) {
      noVirus = false;
      int port = 1344;
      try {
        // A non-numeric port setting is ignored, and 1344 is kept.
        port = Integer.parseInt(antiVirusPort);
      } catch (Exception e) {
        // keep the default port
      }
      try {
        ICAP icap = new ICAP(antiVirusServer, port, "RESPMOD");
        is = fileItem.getInputStream();
        // Uses available() as the length to scan; an IOException leaves noVirus false, so the
        // upload is refused.
        noVirus = icap.scanStream(is,is.available());
      } catch (IOException e) {
        e.printStackTrace();
      } catch (ICAPException e) {
        // the file is rejected when the ICAP scan fails
        e.printStackTrace();
        noVirus = false;
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
    if (!noVirus) {
      return false;
    }

    try
    {
      File dstFile = new File(FilePath + File.separator + newFileName);
      outputStream = new FileOutputStream(dstFile);

      is = fileItem.getInputStream();
      // A fresh stream is taken from the item because the one used for scanning was closed above.
      byte[] ioBuffer = new byte[MAX_SIZE];

      int len = 0;
      Integer readLength = 0;
      while ((readLength = is.read(ioBuffer, 0, MAX_SIZE)) != -1) {
        outputStream.write(ioBuffer, 0, readLength);
        if( len == 100000){
          outputStream.flush();
        }
        len++;
      }
      outputStream.flush();

    } catch (IOException e)
    {
      e.printStackTrace();
      return false;
    } finally
    {
      try
      {
        if(is != null)
        {
          is.close();
        }
        if(outputStream != null)
        {
          outputStream.close();
        }
      } catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    return true;
  }
}
