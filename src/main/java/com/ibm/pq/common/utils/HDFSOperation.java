/*
 * HDFS helpers for one tenant: delete a path, create a chain of directories, and test whether a
 * path exists. Each method opens a connection through HdfsConnection, reports exceptions through
 * ProcessJobReturnMsg and returns false for them, and closes the connection in finally.
 */
package com.ibm.pq.common.utils;

import com.ibm.pmq.common.utils.HdfsConnection;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class HDFSOperation
{ 
  /**
   * Deletes recursively. A null or empty path returns false, a missing path returns true, and
   * otherwise the result of FileSystem.delete is returned.
   */
  public boolean deleteFile(String tenantName, String userName, String rootDst)
  {
    boolean deleteResult = true;
    FileSystem fs = HdfsConnection.getHDFSFileSystem(tenantName, "pq");//get hdfs connection
    if(rootDst == null || rootDst.isEmpty())
    {
      return false;
    }
    try 
    { 
      Path rootPath = new Path(rootDst); 
      if (fs.exists(rootPath)) 
      {
        deleteResult = fs.delete(rootPath, true);    
      }
    }
    catch (Exception e)
    {
      ProcessJobReturnMsg.exceptionPrintStackTrace(e);
      return false;
    } 
    finally{
      if(fs != null)
      {
        try
        {
          fs.close();
        } catch (IOException e)
        {
          ProcessJobReturnMsg.exceptionPrintStackTrace(e);
        }
      }
    }
    return deleteResult;
  }

  /**
   * Creates each missing level one segment at a time: dst "/data/" with ["t1","u1"] checks
   * "/data/t1", then "/data/t1/u1".
   */
  public boolean makeHDFSDir(String tenantName, String dst, List<String> dirList)
  {
    FileSystem fs = HdfsConnection.getHDFSFileSystem(tenantName, "pq");//get hdfs connection
    try
    {
      // dst is joined without a separator, so it must end with "/" for the first segment to land
      // beneath it.
      String filePath = dst;
      for(String pathStr : dirList)
      {
        filePath = filePath + pathStr;
        if (!fs.exists(new Path(filePath))) 
        {
          fs.mkdirs(new Path(filePath));
        }
        filePath= filePath + "/";
      }
    } 
    catch (Exception e)
    {
      ProcessJobReturnMsg.exceptionPrintStackTrace(e);
      return false;
    } 
    finally{
      if(fs != null)
      {
        try
        {
          fs.close();
        } catch (IOException e)
        {
          ProcessJobReturnMsg.exceptionPrintStackTrace(e);
        }
      }
    }
    return true;
  }

  /**
   * Returns whether fileName exists in the tenant's HDFS; an error while checking also gives
   * false.
   */
  public boolean checkHDFSFile(String tenantName, String fileName)
  {
    FileSystem fs = HdfsConnection.getHDFSFileSystem(tenantName, "pq");//get hdfs connection
    try
    {
      if (fs.exists(new Path(fileName))) 
      {
        return true;
      }
      else
      {
        return false;
      }
    } 
    catch (Exception e)
    {
      ProcessJobReturnMsg.exceptionPrintStackTrace(e);
      return false;
    } 
    finally{
      if(fs != null)
      {
        try
        {
          fs.close();
        } catch (IOException e)
        {
          ProcessJobReturnMsg.exceptionPrintStackTrace(e);
        }
      }
    }
  }
}
