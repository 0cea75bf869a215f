/*
 * Servlet at /file_download that streams one file from the session user's tenant RAW folder in
 * HDFS to the browser as an attachment. The GET handler resolves the tenant, sets the download
 * headers, builds and checks the path, then copies the file to the response in 1024-byte chunks.
 * Any exception is only logged, so the client gets no error text. POST does nothing.
 */
package com.ibm.pq.service.serviceImpl;

import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pmq.common.utils.HdfsConnection;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.TenantUserDao;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

@WebServlet(name = "file_download", urlPatterns = "/file_download", loadOnStartup = 1)
public class DownloadFileServiceImpl extends HttpServlet {

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
	request.setCharacterEncoding("UTF-8");
	OutputStream os = null;
	FSDataInputStream hdfsInStream = null;
	FileSystem fs = null;
	try {
	    // get the hdfs file display name from URL parameters
	    String hdfsFileName = request.getParameter("hdfsFileName");
	    String userFilename = request.getParameter("userFileName");
	    String loginUserName = SecurityHelper.getInstance().getUserId();
	    JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
	    String tenantName = usertenant.get("tenantName").toString();
	
	    // setting response head information
	    response.setCharacterEncoding("UTF-8");
	    response.setContentType("application/json; charset=UTF-8");
	    response.setHeader("Content-type", "text/html;charset=UTF-8");	    
	    // CR and LF are removed before the name is URL-encoded into the filename* form; URLEncoder
	    // turns a space into "+", so "a b.csv" is sent as a+b.csv.
	    response.setHeader("Content-disposition", "attachment;filename*=UTF-8''" + URLEncoder.encode(userFilename.replace("\r", "").replace("\n", ""), "UTF-8"));
	    response.setHeader("Cache-Control", "no-cache");

	    /*
	     * get configuration
	     */
	    String mastHostName = ConfigProperties.getPropertyValue("pq", "master_node_host", "master-node.example");
	    String dfsMasterPort = ConfigProperties.getPropertyValue("pq", "dfs_master_port", "8020");
	    String hdfsFile = "hdfs://" + mastHostName + ":" + dfsMasterPort;
	    String rawFolder = "/user/" + tenantName + "/PQ/RAW/";
	    hdfsFile += rawFolder + hdfsFileName;
	    Path hdfsPath = new Path(hdfsFile);
	    // The check runs before the output stream is opened, so a rejected name leaves the
	    // response with headers only.
	    if (!isInsideFolder(hdfsPath, rawFolder)) {
		throw new IllegalArgumentException("Invalid file name: " + hdfsFileName);
	    }
	    
	    os = new BufferedOutputStream(response.getOutputStream());
	    // initialize HDFS
	    fs = HdfsConnection.getHDFSFileSystem(tenantName, "pq");
	    // get filePath
	    hdfsInStream = fs.open(hdfsPath);
	    int readLen = -1;
	    byte[] ioBuffer = new byte[1024];
	    readLen = hdfsInStream.read(ioBuffer);
	    // read returns -1 at end of file; each pass writes exactly the readLen bytes just read.
	    while (readLen != -1) {
		os.write(ioBuffer, 0, readLen);
		readLen = hdfsInStream.read(ioBuffer);
	    }
	    os.flush();
	} catch (Exception e) {
	    ProcessJobReturnMsg.exceptionPrintStackTrace(e);
	} finally {
	    if (hdfsInStream != null) {
		hdfsInStream.close();
	    }
	    if (os != null) {
		os.close();
	    }
	    if(fs!=null){
		fs.close();
	    }
	}
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

    }

    /**
     * Prefix test on the path part of the URI only; a null path counts as outside the folder.
     */
    private static boolean isInsideFolder(Path path, String folder) {
	String pathStr = path.toUri().getPath();
	return pathStr != null && pathStr.startsWith(folder);
    }
}
