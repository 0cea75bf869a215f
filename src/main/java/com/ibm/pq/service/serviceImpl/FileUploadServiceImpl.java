/*
 * Accepts multipart uploads of CSV files by POST, checks each file's name and header row, and
 * copies the files that pass to a per-tenant HDFS raw directory. Each outcome is recorded as a
 * notification, and each accepted file also gets a file-config row. One Spark file-parser job is
 * then built for all accepted files. It starts at once when the global and parse-job counts are
 * under configured limits, and is otherwise queued as waiting. The caller comes from the session,
 * or from API headers and a Username parameter when there is no session, and the reply is JSON
 * mapping file names to ids and error texts.
 */
package com.ibm.pq.service.serviceImpl;

import com.ibm.ife.configuration.SysPropConfiguration;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.APIAuthenticationUtil;
import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.FileConfigDao;
import com.ibm.pq.common.dao.NotificationDao;
import com.ibm.pq.common.dao.TenantUserDao;
import com.ibm.pq.common.utils.CommonStrProcessor;
import com.ibm.pq.common.utils.FileUpload;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.RandomStringUtils;

/**
 * data uploading servlet
 */
@WebServlet(name = "uploadFile", urlPatterns = {"/uploadFile"}, loadOnStartup = 1)
public class FileUploadServiceImpl extends HttpServlet{
    // GET writes no body; uploads are handled only by doPost.
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
    }
    
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
        // The encoding is set before anything reads the request body.
        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json; charset=UTF-8");
        response.setHeader("Content-type","text/html;charset=UTF-8");
        response.setHeader("Cache-Control", "no-cache");
        // The finally block closes out on every path, including the early returns below.
        OutputStream out = response.getOutputStream();
        try {

            // get result json object and file/errorMessage json object
            JSONObject resultJSON = new JSONObject();
            // errorMessageList maps each processed file name to its error text, or to an empty
            // string when the file was accepted; fileIdList holds ids only for accepted files.
            JSONObject errorMessageList = new JSONObject();
            JSONObject fileIdList = new JSONObject();

            // service implementation object
            FileUpload fileUpload = new FileUpload();
            // A null user id means there is no session login, so the request is treated as an API
            // call checked against the Authorization and APIKEY headers.
            String loginUserName = SecurityHelper.getInstance().getUserId();
            if (loginUserName == null){
                //api invoke
                String authHeader = request.getHeader("Authorization");
                String apiKey = request.getHeader("APIKEY");
                loginUserName = request.getParameter("Username");
                JSONObject authReturn = APIAuthenticationUtil.authenticationValidation(loginUserName, apiKey, authHeader, "pq");
                // Any result text containing "fail" ends the request with only a localized
                // error_message, which is rendered in Locale.US rather than the request locale.
                if(authReturn.get("result").toString().contains("fail")) {
                    resultJSON.put("error_message", I18NUtil.getMessageByReqLocale(authReturn.get("errorMsg").toString(), Locale.US));
                    out.write(resultJSON.toString().getBytes("UTF-8"));
                    return;
                }else{
                    // On success, the name returned by the validator replaces the Username
                    // parameter.
                    loginUserName = authReturn.get("Username").toString();
                }
            }

            // get tenant name and user id
            JSONObject usertenant= TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
            // An unknown user gives an empty object, so the reply carries a fixed English error
            // and no upload is read.
            if(usertenant.isEmpty())
            {
                resultJSON.put("error_message", "Invalid Username specified");
                out.write(resultJSON.toString().getBytes("UTF-8"));
                return;
            }

            String tenantName = usertenant.get("tenantName").toString();
            // From here on, userName holds the user id, not the login name; it prefixes file ids
            // and notification keys.
            String userName = usertenant.get("userID").toString();

            // disk file upload object
            DiskFileUpload diskFileUpload = new DiskFileUpload();

            // destination path
            String mastHostName=ConfigProperties.getPropertyValue("pq", "master_node_host", "clusternode.example");
            String dfsMasterPort=ConfigProperties.getPropertyValue("pq", "dfs_master_port", "8020");
            String dst = "hdfs://"+mastHostName+":"+dfsMasterPort+"/";
            String destPath= "user/"+tenantName+"/PQ/RAW/";
            dst+=destPath;

            SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // db operation object
            FileConfigDao fileConfigDao = new FileConfigDao();
            NotificationDao notificationDao = new NotificationDao();

            // file parser job data
            JSONObject messageIDFileName = new JSONObject();
            JSONObject fileParserParams = new JSONObject();
            JSONArray fileList = new JSONArray();
            List<String> messageList = new ArrayList<String>();

            // parseRequest reads the whole multipart body into FileItem objects. Each item is
            // handled on its own, and a rejected item only adds to errorMessageList before the
            // loop moves on.
            List<FileItem> fileItemList = diskFileUpload.parseRequest(request);
            for (FileItem tempFileItem : fileItemList) {
                JSONObject fileUploadInfo = new JSONObject();

                String uploadFileName = tempFileItem.getName();
                // the messages are HTML, so the name is escaped in them
                String htmlFileName = uploadFileName.replace("<", "&lt;").replace(">", "&gt;");

                // rule check for file names
                String checkFileNameMsg = checkFileName(uploadFileName, request.getLocale());
                // Name failures are keyed by the escaped name, while the later failures below use
                // the raw name as their key.
                if (!checkFileNameMsg.isEmpty()) {
                    errorMessageList.put(htmlFileName, checkFileNameMsg);
                    continue;
                }

                // rule check for headers
                Long millisecond = System.currentTimeMillis();
                // Example: user id u01 at millisecond 1234 gives file id u01_1234 and a target
                // path of dst followed by that id.
                String fileId = userName + "_" + millisecond;
                String tmpDst = dst + fileId;
                String uploadResultStr = checkColumnsName(tempFileItem, request.getLocale());
                // A non-empty header result means the file is not written. The error is returned
                // and also stored as an error notification, whose content starts with the code and
                // the bracketed name.
                if (!uploadResultStr.isEmpty()) {
                    Map<String, String> noticParamMap = new HashMap<String, String>();
                    // millisecond is read again, so the notification key and update_time mark the
                    // moment of the failure.
                    millisecond = System.currentTimeMillis();
                    String strDataTime = sdf.format(new Timestamp(millisecond));
                    // The <b>X</b> placeholder in the localized PQ-E-0001 template is replaced by
                    // the escaped name, and the header problem is appended after a colon.
                    errorMessageList.put(uploadFileName, I18NUtil.getMessageByReqLocale("PQ-E-0001", request.getLocale()).replace("<b>X</b>", "<b>" + htmlFileName + "</b>") + ":" + uploadResultStr);
                    //Send Notification to frontend
                    noticParamMap.put("msg_topic", "Errors Found");
                    noticParamMap.put("msg_level", "error");
                    noticParamMap.put("msg_content", "PQ-E-0001#[" + htmlFileName + "]#" + I18NUtil.getMessageByReqLocale("PQ-E-0001", request.getLocale()).replace("<b>X</b>", "<b>" + htmlFileName + "</b>") + ":" + uploadResultStr);
                    noticParamMap.put("update_time", strDataTime);
                    noticParamMap.put("read_flag", "0");
                    notificationDao.putNotificationInfo(tenantName, userName + "_" + millisecond, noticParamMap);
                    continue;
                }

                // do file upload
                if (!fileUpload.doFileUpload(tempFileItem, tmpDst, tenantName, userName, request.getLocale())) {
                    Map<String, String> noticParamMap = new HashMap<String, String>();
                    millisecond = System.currentTimeMillis();
                    String strDataTime = sdf.format(new Timestamp(millisecond));
                    errorMessageList.put(uploadFileName, I18NUtil.getMessageByReqLocale("PQ-E-0001", request.getLocale()).replace("<b>X</b>", "<b>" + htmlFileName + "</b>"));
                    //Send Notification to frontend
                    noticParamMap.put("msg_topic", "Errors Found");
                    noticParamMap.put("msg_level", "error");
                    noticParamMap.put("msg_content", "PQ-E-0001#[" + htmlFileName + "]#" + I18NUtil.getMessageByReqLocale("PQ-E-0001", request.getLocale()).replace("<b>X</b>", "<b>" + htmlFileName + "</b>"));
                    noticParamMap.put("update_time", strDataTime);
                    noticParamMap.put("read_flag", "0");
                    notificationDao.putNotificationInfo(tenantName, userName + "_" + millisecond, noticParamMap);
                    continue;
                }

                //Send Notification to frontend
                Map<String, String> noticParamMap = new HashMap<String, String>();

                // file parser parameters
                fileUploadInfo.put("uploadFileName", uploadFileName);
                // Neither failure branch ran, so millisecond is still the value that ends fileId;
                // the parser job receives it with the name and a random messageId.
                fileUploadInfo.put("millisecond", millisecond);
                String messageId = UUID.randomUUID().toString();
                fileUploadInfo.put("messageId", messageId);
                messageList.add(messageId);
                fileList.add(fileUploadInfo);

                messageIDFileName.put(messageId, uploadFileName);

                String messageContent = "PQ-I-0003#[" + htmlFileName + "]#" + I18NUtil.getMessageByReqLocale("PQ-I-0003", request.getLocale()).replace("<b>X</b>", "<b>" + htmlFileName + "</b>");
                // An empty error string marks this file as accepted in the reply.
                errorMessageList.put(uploadFileName, "");
                fileIdList.put(uploadFileName, fileId);

                Long updateMillisecond = System.currentTimeMillis();
                String strDataTime = sdf.format(new Timestamp(updateMillisecond));
                //Send Notification
                noticParamMap.put("msg_topic", "File Uploaded");
                noticParamMap.put("msg_level", "info");
                noticParamMap.put("msg_content", messageContent);
                noticParamMap.put("update_time", strDataTime);
                noticParamMap.put("read_flag", "0");
                // refresh_flag carries the status Parsing... and the same millisecond that ends
                // fileId and the notification key.
                noticParamMap.put("refresh_flag", "file," + "Parsing..." + "," + millisecond);
                notificationDao.putNotificationInfo(tenantName, userName + "_" + millisecond, noticParamMap);

                // update file status
                Map<String, String> fileInfoMap = new HashMap<String, String>();
                Map<String, String> columnClusterMap = new HashMap<String, String>();
                fileInfoMap.put("file_name_pq", fileId);
                fileInfoMap.put("file_name_user", uploadFileName);
                fileInfoMap.put("process_info", messageContent);
                fileInfoMap.put("upload_status", "Parsing...");
                fileInfoMap.put("upload_time", strDataTime);
                // The file-config row is keyed by fileId, stores the user-visible name, starts in
                // status Parsing... and gets an empty column cluster map.
                fileConfigDao.putFileConfig(tenantName, fileId, fileInfoMap, columnClusterMap);
            }

            // return message
            if (messageList.size() == 0) {
                resultJSON.put("file_id", fileIdList);
                resultJSON.put("error_message", errorMessageList);
                out.write(resultJSON.toString().getBytes("UTF-8"));
                return;
            }

            // common info
            String hdfsHostInfo = "hdfs://" + mastHostName + ":" + dfsMasterPort;
            // rawFilePath is destPath with a leading slash, so together with hdfsHost it points at
            // the directory the files were copied to.
            String rootFilePath = "/user/" + tenantName + "/PQ/RAW/";
            String isKerberosSecurity = ConfigProperties.getPropertyValue("pq", "is_kerberos_security", "false");
            String kafkaUrl = ConfigProperties.getPropertyValue("pq", "kafka_Server_url", "clusternode.example");
            String kafkaPort = ConfigProperties.getPropertyValue("pq", "kafka_Server_port", "6667");

            // pass paramters to file parser job
            fileParserParams.put("hdfsHost", hdfsHostInfo);
            fileParserParams.put("rawFilePath", rootFilePath);
            fileParserParams.put("kafkaServer", kafkaUrl);
            fileParserParams.put("kafkaPort", kafkaPort);
            fileParserParams.put("userName", userName);
            fileParserParams.put("tenantName", tenantName);
            fileParserParams.put("filelist", fileList);

            // get jobkey for fileparser job
            String randomJobKey = RandomStringUtils.random(4, "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ");
            // Example: 1234_7QZ2 is the current milliseconds, an underscore and four random
            // uppercase letters or digits. It keys the queued job row and is also passed to the
            // parser.
            String jobRowKey = System.currentTimeMillis() + "_" + randomJobKey;
            fileParserParams.put("jobKey", jobRowKey);

            //excuete job
            String command = "spark-submit --class pq.FileParser ";
            // With Kerberos on, spark-submit logs in as the tenant principal, using a keytab named
            // after the tenant.
            if ("true".equalsIgnoreCase(isKerberosSecurity)) {
                command += "--keytab /etc/security/keytabs/" + tenantName + ".keytab --principal " + tenantName;
            }

            // file_parser_lib is a comma-separated list of jar names, which appendJobJarNames
            // turns into the --jars value.
            String[] jarNames = ConfigProperties.getPropertyValue("pq", "file_parser_lib", "").split(",");

            command = command + " --master yarn --deploy-mode cluster";

            // The parameters JSON, with semicolons removed, is written to a new file in the temp
            // directory and its name is returned. The file is shipped with --files, and the bare
            // name becomes the application argument.
            String parameterFile = CommonStrProcessor.createNewFile(fileParserParams.toString().replace(";", ""));
            command = command + " --files " + System.getProperty("java.io.tmpdir") + "/" + parameterFile;

            if (ConfigProperties.isCustomizedConfig("pq")) {
                // Customized configuration files join the same --files list after a comma.
                command += "," + ConfigProperties.getCustomizedConfig("pq");
            }

            //append jar names;
            command = command + " --jars " + CommonStrProcessor.appendJobJarNames(mastHostName, dfsMasterPort, jarNames) + " hdfs://" + mastHostName + ":" + dfsMasterPort + "/user/qews/QEWS/FileParser.jar ";
            command += parameterFile;

            // Without Kerberos, the whole command runs as the tenant OS user through su. Only the
            // exact value false, in any case, wraps it, so other values leave it unwrapped.
            if ("false".equalsIgnoreCase(isKerberosSecurity)) {
                command = "su " + tenantName + " -c '" + command + "'";
            }

            //get number of queued and running parse jobs
            JSONObject allJobs = TenantUserDao.getAllInQueueJobs();
            Integer allCurrentJobNum;
            allCurrentJobNum = (Integer) allJobs.get("jobNumbers");
            // jobNumbers counts all queued jobs, while allRunningParseJobs holds only the running
            // parse jobs.
            Integer allRunningParseNum = ((JSONArray) allJobs.get("allRunningParseJobs")).size();

            //get max number of file parser limitation
            SysPropConfiguration spc = SysPropConfiguration.getInstance();
            String maxFileParseJobs = spc.getValue("pq", "max_file_parser_request", "6");
            String maxAllJobs = spc.getValue("pq", "max_job_request", "10");

            Map<String, String> jobMap = new HashMap<String, String>();
            String hostName = InetAddress.getLocalHost().getHostName();
            jobMap.put("tenant_id", tenantName);
            jobMap.put("user_id", userName);
            jobMap.put("job_type", "file_parse");
            jobMap.put("period_ana", "false");
            jobMap.put("command_info", command.replace(";", ""));
            jobMap.put("host_name", hostName);

            // Both limits must hold for the job to start now. Example with the defaults 10 and 6:
            // 9 jobs and 5 parses start it, while 10 jobs or 6 parses queue it as waiting. The
            // process is started through bash -c and not waited for.
            if (allCurrentJobNum < Integer.valueOf(maxAllJobs) && allRunningParseNum < Integer.valueOf(maxFileParseJobs)) {
                jobMap.put("job_status", "running");
                String[] commandList = {"bash", "-c", command.replace(";", "")};
                Runtime runtime = Runtime.getRuntime();
                runtime.exec(commandList);
            } else {
                jobMap.put("job_status", "waiting");
            }
            // The job row is written in both cases under jobRowKey, with its status and the
            // command without semicolons.
            TenantUserDao.putJob2Queue(jobMap, jobRowKey);

            //log excuted job command information
            ProcessJobReturnMsg.systemPrintLogMsg("Parse Data Job: " + command);
            ProcessJobReturnMsg.systemPrintLogMsg("File Parser Parameters: " + fileParserParams.toString());

            resultJSON.put("file_id", fileIdList);
            resultJSON.put("error_message", errorMessageList);
            out.write(resultJSON.toString().getBytes("UTF-8"));
        } catch (Exception e1)
        {
            // Exceptions are only logged and nothing is written for them, so the client may get an
            // empty or partial body.
            ProcessJobReturnMsg.exceptionPrintStackTrace(e1);
        } finally
        {
            if(out!=null)
                out.close();
        }
    }

    /*
    Check the file name
    param: uploadFileName, locale
     */
    private String checkFileName(String uploadFileName, Locale locale)
    {
        // The configured list is split on underscores, so an underscore can never be listed, and
        // empty pieces are skipped. The first listed character found returns PQ-E-0025 with the
        // escaped name and that character appended.
        String[] unSupportCharacters = ConfigProperties.getPropertyValue("pq", "file_name_invalid_characters", "").split("_");
        for(String character : unSupportCharacters){
            if(!character.isEmpty() && uploadFileName.contains(character)){
                return I18NUtil.getMessageByReqLocale("PQ-E-0025", locale).replace("<b>X</b>", "<b>"+uploadFileName.replace("<", "&lt;").replace(">", "&gt;")+"</b>")+character;
            }
        }

        String fileSuffix = "";
        // Requiring lastIndexOf to be above zero ignores a leading dot, so a name that is only
        // .csv has no suffix. Example: report.CSV passes because the case is ignored, while
        // data.csv.txt fails with PQ-E-0807.
        if (uploadFileName.lastIndexOf('.') > 0){
            fileSuffix = uploadFileName.substring(uploadFileName.lastIndexOf('.'));
        }else{
            fileSuffix = "";
        }

        if (!fileSuffix.equalsIgnoreCase(".csv")){
            return I18NUtil.getMessageByReqLocale("PQ-E-0807", locale);
        }
        return "";
    }

    /*
    Check the columns name
    param: fileItem, locale
     */
    private String checkColumnsName(FileItem fileItem, Locale locale){
        // Returns an empty string when the header row passes, or else a localized warning.
        String returnStr = "";
        BufferedReader bufferReader = null;
        String[] unsupportCharacterList = ConfigProperties.getPropertyValue("pq", "column_name_invalid_characters", "").split("_");
        try
        {
            char[] charBuffer = new char[1];
            StringBuffer columnNameBuffer = new StringBuffer("");
            bufferReader = new BufferedReader(new InputStreamReader(fileItem.getInputStream()));
            int len = 0;
            // Reads one character at a time and stops at end of stream, CR or LF, so only the
            // first line is checked; the reader uses the platform default charset.
            while((bufferReader.read(charBuffer)!=-1)&&!"\r".equals(String.valueOf(charBuffer))&&!"\n".equals(String.valueOf(charBuffer)))
            {
                // A header longer than 100000 characters is dropped. The empty text is then
                // checked in the else branch below, since len is no longer zero.
                if (len<100000) //set maximum column name to be 100k
                {
                    columnNameBuffer.append(charBuffer);
                    len ++;
                }else{
                    columnNameBuffer = new StringBuffer("");
                    break;
                }
            }

            // Example: a file that starts with a newline also lands here, because no character was
            // appended.
            if (len == 0 && columnNameBuffer.toString().isEmpty()){ //empty file
                returnStr = I18NUtil.getMessageByReqLocale("PQ-W-0020", locale);
            }else{
                String columnNameStr = columnNameBuffer.toString();
                String[] columnNames = columnNameStr.split(",");
                // Example: a,,b or a,b, gives PQ-W-0019. split drops trailing empty fields, so the
                // endsWith test is needed for the second case.
                if (columnNameStr.contains(",,") || columnNameStr.endsWith(",")){
                    returnStr = I18NUtil.getMessageByReqLocale("PQ-W-0019", locale);
                }else {
                    // Configured characters are checked before the per-column tests; X in the
                    // template becomes the character, or Tab for a tab.
                    for (String unCharacter : unsupportCharacterList) {
                        if (columnNameBuffer.toString().contains(unCharacter)) {
                            String messageCon = unCharacter;
                            if (unCharacter.equalsIgnoreCase("\t")) {
                                messageCon = "Tab";
                            }
                            return I18NUtil.getMessageByReqLocale("PQ-W-0018", locale).replace("X", messageCon);
                        }
                    }

                    // Each column must be non-blank and free of spaces. Example: a, b fails on the
                    // space in " b", and ,a fails because its first column is blank.
                    for(String columnName : columnNames){
                        if (columnName.trim().isEmpty()){
                            return I18NUtil.getMessageByReqLocale("PQ-W-0019", locale);
                        }
                        if (columnName.contains(" ")){
                            return I18NUtil.getMessageByReqLocale("PQ-W-0018", locale).replace("X", "space");
                        }

                    }
                }
            }
        }catch (Exception e){
            // A read failure is only logged, and returnStr keeps its value, which is usually
            // empty, so the file then counts as passing.
            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
        }finally
        {
            try{
                if (bufferReader != null){
                    bufferReader.close();
                }
            }catch (IOException e){
                ProcessJobReturnMsg.exceptionPrintStackTrace(e);
            }
        }

        return returnStr;
    }
}
