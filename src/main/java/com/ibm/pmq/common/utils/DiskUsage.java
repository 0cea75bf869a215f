/*
 * Builds a daily usage report for every tenant of one service and posts it as JSON to a configured
 * billing endpoint. billingCal reads the endpoint and API key, lists the tenants, and gathers
 * figures for each one according to the service. For "pq" and "pm" these are Base64-encoded names
 * scanned from HBase tables. For "vi" and "ai" they are counts of recent training and scoring
 * records. Except for on-premise "vi", each tenant also gets the combined size of its HDFS and
 * HBase directories. The per-tenant objects are wrapped in an envelope with solution, version,
 * action and time, appended as CSV rows to a local log for "pq", and then sent by HTTP POST. Most
 * helpers catch and print their own exceptions and return what they had gathered, so one failing
 * source usually yields zero or empty fields rather than stopping the run.
 */
package com.ibm.pmq.common.utils;

import com.ibm.ife.configuration.SysPropConfiguration;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import javax.naming.InitialContext;
import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;


/**
 * This class is used to get disk size of each tenant, and post disk space forward to billing service.
 */
public class DiskUsage 
{
	/**
	 * The service name both selects which helpers run and keys every configuration lookup. A
	 * missing URL or key stops the run before any tenant is touched. An exception that reaches
	 * this method's single catch ends the whole run without posting anything, because the catch
	 * also covers the POST.
	 */
	public static void billingCal(String serviceName)
	{
		SysPropConfiguration spc = SysPropConfiguration.getInstance();
		String billUrl = spc.getValue(serviceName,"billing_url","");
		String apiKey = spc.getValue(serviceName,"billing_apikey","");
		if(billUrl.isEmpty()){
		   System.out.println("billing URL is not in config");
		   return ;
		}
		if(apiKey.isEmpty()){
		   System.out.println("billing APIKey is not in config");
		   return ;
		}
		try{
			List<String> tenantlst = PCUtils.getTenantList(serviceName);
			System.out.println(tenantlst.toString());
			if(tenantlst.isEmpty()){
			   System.out.println("no tenant found, exited and nothing posted.");
			   return;
			}
			JSONArray billArray = new JSONArray();
			// Nested as tenant, then user id, then "objType_interval", then a schedule count. It
			// is filled only for "pq" and handed to writeLog, which reads it by tenant name.
			Map<String,Map<String,Map<String,Integer>>> periodicalAnaMap = new HashMap<String,Map<String,Map<String,Integer>>>();
			for(String tenant : tenantlst){
				JSONObject billJsonObj = new JSONObject();
				// Set only inside the "vi" branch. It stays false for every other service, so the
				// disk-usage condition below still holds for them.
				boolean isVISaas = false;//for checking VI solution
				/**
				 * get disk usage of current tenant
				 * addition, for PQ solution, get the base64 encoded variables forward to billing
				 */
				System.out.println("processing  for "+tenant);
				String varinfo = "";
				String attributeInfo = "";
				if(serviceName.equals("pq")){
					//for pq, we get variable info and attribute info
					List<String> objectArray = getVarInfo(tenant);
					// getVarInfo puts the variable string at index 0 and the attribute string at
					// index 1. With any other shape both values stay empty.
					if(!objectArray.isEmpty()&&objectArray.size()==2){
					   varinfo = objectArray.get(0);
					   attributeInfo = objectArray.get(1);
					}
					// The "attributes" key exists only for "pq" entries, so writeLog counts zero
					// attributes for any other service.
					billJsonObj.put("attributes", attributeInfo);
				}else if(serviceName.equals("pm")){
					//for pm, we get asset name info, base 64 encoded
					varinfo = getAssInfo(tenant);
				}else if(serviceName.equals("vi")){
					// The SaaS check parses the server configuration file again on each call, so
					// it runs once per tenant. Its result decides both which counts are sent and
					// whether disk usage is measured.
					isVISaas = checkVISaas(serviceName);
					if(isVISaas){
						//saas version
						String scoreImageNumber = getVIScoreImageNumber(serviceName, tenant);
						String trainImageNumber = getVITrainImageNumber(serviceName, tenant);
						billJsonObj.put("scoreImageNumber", scoreImageNumber);
						billJsonObj.put("trainImageNumber", trainImageNumber);
					}else{
						//premise version
						String trainImageNumber = getVITrainImageNumber(serviceName, tenant);
						String edgeNumber = getVIEdgeNumber(serviceName, tenant);
						billJsonObj.put("trainImageNumber", trainImageNumber);
						billJsonObj.put("edgeNumber", edgeNumber);
					}
				}else if(serviceName.equals("ai")){
					String scoreSoundNumber = getAIScoreSoundNumber(serviceName, tenant);
					String trainSoundNumber = getAITrainSoundNumber(serviceName, tenant);
					billJsonObj.put("scoreSoundNumber", scoreSoundNumber);
					billJsonObj.put("trainSoundNumber", trainSoundNumber);
				}
				
				System.out.println(varinfo);
				// Disk usage is measured for every service except on-premise "vi", whose entries
				// carry only image and edge counts.
				if(!serviceName.equals("vi")||isVISaas){
					long tenantdu = getTenantDu(tenant,serviceName);
					// Converts bytes to megabytes rounded to one decimal. For example, 5,347,737
					// bytes times 10 is 53,477,370, which divided by 1,048,576 is just under 51.
					// That rounds to 51, then divides by 10 to give 5.1, sent as "5.1M".
					float tenantSizeMB = Math.round((tenantdu*10.0f)/1024/1024)/10.0f;
					System.out.println("Size MB: "+tenantSizeMB);
				    billJsonObj.put("diskUsages", String.valueOf(tenantSizeMB)+"M");
				}
				
				billJsonObj.put("tenantName", tenant);
				// "varnames" stays empty for "vi" and "ai", because varinfo is assigned only in
				// the "pq" and "pm" branches.
				billJsonObj.put("varnames", varinfo);
				billArray.add(billJsonObj);	
				
				// Tenants with no schedule rows are left out of the map, and writeLog then writes
				// one row with blank user columns for them.
				if(serviceName.equals("pq")){
					//get pq periodical analytics running status
					Map<String, Map<String, Integer>> periodicalDetailMap = getPeriodicalAnaInfo(tenant);
					if(!periodicalDetailMap.isEmpty()){
						periodicalAnaMap.put(tenant, periodicalDetailMap);
					}					
				}
			}
			JSONObject postJsonObj = new JSONObject();
	        // A single "S" prints milliseconds without zero padding, so 5 ms prints as ".5" and 50
	        // ms as ".50". The same string is copied into each log row.
	        SimpleDateFormat formatFinal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
	        String upload_time = formatFinal.format(new Timestamp(System.currentTimeMillis())); 
			postJsonObj.put("solution", serviceName);
			postJsonObj.put("version", "1.0");
			postJsonObj.put("action", "dailyupdate");
			postJsonObj.put("time", upload_time);
			postJsonObj.put("data", billArray);
			System.out.println(postJsonObj.toString());
			// The log is written before the POST, so it records the report even when the post
			// later fails.
			if(serviceName.equals("pq"))
			{
				writeLog(postJsonObj, periodicalAnaMap);
			}			
			// The outcome of the post is only printed. Nothing is returned to the caller.
			doPostUsage(billUrl, apiKey, postJsonObj.toString());
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sums the bytes under two directories: the HDFS path "/user/<tenant>/<SERVICE>" and the HBase
	 * namespace path "/apps/hbase/data/data/<TENANT>_<SERVICE>". "_NS" is appended to the second
	 * path for every service except "pm". For tenant "acme" and service "pq" the paths are
	 * "/user/acme/PQ" and "/apps/hbase/data/data/ACME_PQ_NS". An empty tenant name returns 0
	 * without connecting.
	 */
	private static long getTenantDu(String tenant, String service) throws Exception{
		   if(tenant.equals(""))
		   {
			   System.out.println("no tenant name provided!");
			   return 0;
		   }
		   String p1 = "/user/"+tenant+"/"+service.toUpperCase();
		   String p2;
		   if(service.equalsIgnoreCase("pm")){
			   p2 = "/apps/hbase/data/data/"+tenant.toUpperCase()+"_"+service.toUpperCase();
		   }
		   else
		   {
			   p2 = "/apps/hbase/data/data/"+tenant.toUpperCase()+"_"+service.toUpperCase()+"_NS";
		   }		   
		   //disk usage in hdfs
		   long size1 = 0;
		   //disk usage in hbase
		   long size2 = 0;
		   FileSystem fs = null;
		   try
		   {
			   Configuration hadoopConf = new Configuration();
			   hadoopConf.set("fs.hdfs.impl", "org.apache.hadoop.hdfs.DistributedFileSystem");
			   // The keytab file name comes from the service configuration, falling back to
			   // "hdfs.headless.keytab". It is passed with the user name "hdfs" when opening the
			   // file system.
			   String hdfsKeytab = ConfigProperties.getPropertyValue(service, "hdfs_keytab", "hdfs.headless.keytab");
			   fs = HdfsConnection.getHDFSFileSystem(service, hdfsKeytab, "hdfs");
			   // Each path is made absolute by prefixing the file system URI. If the first lookup
			   // throws, the second is never attempted and the method returns 0, even when the
			   // HBase directory exists.
			   size1=getDu(fs,fs.getUri().toString()+p1);
			   size2=getDu(fs,fs.getUri().toString()+p2);
			   System.out.printf("hdfs size=%d  hbase size=%d  total=%d  bytes\n",size1,size2,size1+size2);
		   }
		   catch(Exception e)
		   {
			   e.printStackTrace();
		   }
		   finally
		   {
			  // Closing happens in finally, after the sizes are printed. An exception from close
			  // propagates to billingCal and ends its run.
			  if(fs!=null)
				 fs.close();
		   }
		   return size1+size2;
	   }
	   /**
	    * Walks the tree depth first and adds only file lengths, not directory entries. A failure
	    * inside one entry is printed and that entry or subtree is skipped. A failure listing the
	    * starting path itself propagates to the caller.
	    */
	   private static long getDu(FileSystem fs,String hdfspath) throws Exception{
		   long filedu = 0;
		   FileStatus[] status = fs.listStatus(new Path(hdfspath));     
		   for (FileStatus file : status) {
			   try {
				   if(file.isDirectory())   
					   filedu += getDu(fs,file.getPath().toString()); 
				   else
					   filedu += file.getLen();
			   }
			   catch(Exception e){
				   System.out.println("unhandled File:"+file.getPath());
			   }
		   }
		   return filedu;
	   }
	
	   /**
	    * Each row key is split on commas and its third field is taken, so row keys "a,b,P1" and
	    * "a,b,P2" produce "P1,P2" before Base64 encoding. A key with fewer than three fields
	    * throws, which ends the scan and encodes only the names gathered up to that row.
	    */
	   @SuppressWarnings("deprecation")
		private static String getAssInfo(String tenant) throws Exception {
		   Scan scan = null;
		   ResultScanner scanner = null; 
		   Table tenantCfgTbl = null;
		   String assetLst = "";
		   try
		   {
			   String tableName = PMTableNameConfig.getAssetAnalysisInfo(tenant);
			   tenantCfgTbl = HbaseConnection.getHbaseConnection("pm").getTable(TableName.valueOf(tableName));
			   scan= new Scan();
			   // Fetches 500 rows per round trip and keeps the scan out of the block cache. Most
			   // full-table scans here use the same two settings.
			   scan.setCaching(500);
			   scan.setCacheBlocks(false);
			   scanner = tenantCfgTbl.getScanner(scan);
			   for(Result res: scanner)
			   {
				  String AssetKey = Bytes.toString(res.getRow());
				  String[] assetKeya = AssetKey.split(",");
				  assetLst = assetLst+","+assetKeya[2];
			   }
			   // Every name was added with a leading comma, so dropping the first character leaves
			   // a plain comma-separated list.
			   if(assetLst.length()>1)
				  assetLst = assetLst.substring(1);
		   }
		   catch(Exception e)
		   {
			   e.printStackTrace();
		   }
		   finally
		   {
			   if(scanner !=null)
				  scanner.close();
			   if(tenantCfgTbl != null)
				  tenantCfgTbl.close();
		   }
		   return getBase64(assetLst);
	   }

	   /**
	    * Reports SaaS when the Liberty server.xml, in the directory bound in JNDI as
	    * "serverConfig", contains at least one openidConnectClient element. Any failure, such as
	    * the lookup, a missing file or a parse error, returns false and so selects the on-premise
	    * branch. The solution argument is not consulted.
	    */
	   private static boolean checkVISaas(String solution){
		   boolean ret = false;
		   String filename = "";
		   try{
			   Object serverConfig = new InitialContext().lookup("serverConfig");
			   String libertyServerConfigDir = (String) serverConfig;
			   if (libertyServerConfigDir.endsWith("/")) {
				   filename = libertyServerConfigDir + "server.xml";
			   } else {
				   filename = libertyServerConfigDir + "/server.xml";
			   }
			   System.out.println("server file:"+filename);
			   File file = new File(filename);
			   DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			   //do not resolve external entities
			   dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			   dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			   dbFactory.setExpandEntityReferences(false);
			   DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			   Document doc = dBuilder.parse(file);
			   doc.getDocumentElement().normalize();
			   NodeList nList = doc.getElementsByTagName("openidConnectClient");
			   if(nList!=null&&nList.getLength()>0){
				   ret = true;
			   }			   
		   }catch(Exception e){
			   e.printStackTrace();
		   }
		   return ret;
	   }
	   
	   /**
	    * Counts inspect-result rows from the last 24 hours whose detail:edgeId matches one of the
	    * edges behind the configured "virtual_edge_list" IPs. An empty list returns "0" without
	    * opening any table. Each IP in the list costs a full scan of the edge table through
	    * getEdgeIdByIp.
	    */
	   private static String getVIScoreImageNumber(String solution, String tenant) throws Exception{
		   System.out.println("enter getVIScoreImageNumber()");
		   int count = 0;
		   Scan scan = null;
		   ResultScanner scanner = null; 
		   Table tenantTbl = null;
		   try
		   {
			   SysPropConfiguration spc = SysPropConfiguration.getInstance();
			   String virtualedges = spc.getValue(solution,"virtual_edge_list","");
			   System.out.print("virtualedges="+virtualedges);
			   if(virtualedges.isEmpty())
			   {
				   System.out.print("empty virtual edge list, return 0 directly");
				   count = 0;
			       return String.valueOf(count);
			   }
			   String tableName = COVIATableNameConfig.getInspectResultTableName(solution, tenant);
			   tenantTbl = HbaseConnection.getHbaseConnection(solution).getTable(TableName.valueOf(tableName));
			   FilterList filterlist = new FilterList(FilterList.Operator.MUST_PASS_ALL);
			   long curts = System.currentTimeMillis();
			   // 24 * 60 * 60 * 1000 is 86,400,000 ms, which still fits in an int before it is
			   // subtracted from the long timestamp.
			   long prets = curts - 24*60*60*1000;
			   String pretsStr = String.valueOf(prets);   
			   // MUST_PASS_ONE lets a row through when any single edge filter matches, so the IP
			   // list behaves as an OR.
			   FilterList edgefilterlist = new FilterList(FilterList.Operator.MUST_PASS_ONE);			   
			   String[] edgelist = virtualedges.split(",");
			   for(int i=0;i<edgelist.length;i++)
			   {
				   String edgeip = edgelist[i];
				   String edgeid = getEdgeIdByIp(solution,tenant,edgeip);
				   System.out.println("edgeip="+edgeip+", edgeid="+edgeid);
				   SingleColumnValueFilter edgefilter = new SingleColumnValueFilter(Bytes.toBytes("detail"), Bytes.toBytes("edgeId"), CompareFilter.CompareOp.EQUAL, new BinaryComparator(Bytes.toBytes(edgeid)));
				   // Rows that lack the edgeId column are dropped instead of passing, and only the
				   // newest version of the cell is compared.
				   edgefilter.setFilterIfMissing(true);
				   edgefilter.setLatestVersionOnly(true);
				   edgefilterlist.addFilter(edgefilter);
			   }
			   scan= new Scan();
			   scan.setCaching(500);
			   scan.setCacheBlocks(false);
			   scan.setFilter(edgefilterlist);
			   scanner = tenantTbl.getScanner(scan); 
			   for(Result res: scanner)
			   {
				  //filter by time
				  String inspectTime = "";
				  byte[] inspectTimeBytes = res.getValue(Bytes.toBytes("detail"), Bytes.toBytes("inspectTime"));
				  if(inspectTimeBytes!=null)
					 inspectTime = new String(inspectTimeBytes,"UTF-8");
				  // The cutoff and inspectTime are compared as text. This follows numeric order
				  // only while both are decimal millisecond strings with the same number of
				  // digits. A row without inspectTime compares as "" and is skipped.
				  if(pretsStr.compareTo(inspectTime) > 0)
				  continue;
				  //add it into result list
				  count++;
			   }
		   }
		   catch(Exception e)
		   {
			   e.printStackTrace();
		   }
		   finally
		   {
			   if(scanner !=null)
				  scanner.close();
			   if(tenantTbl != null)
				  tenantTbl.close();
		   }
		   return String.valueOf(count);
	   }
	   
	   /**
	    * Scans the whole edge table and returns the row key of the first row whose detail:ip
	    * equals the given IP. Rows without an ip value are skipped. The result is "" when nothing
	    * matches or the scan fails.
	    */
	   private static String getEdgeIdByIp(String solution, String tenant, String edgeip) throws Exception{
		   Scan scan = null;
		   ResultScanner scanner = null; 
		   Table tenantTbl = null;
		   String edgeid = "";
		   try
		   {
			   String tableName = COVIATableNameConfig.getEdgeTableName(solution, tenant);
			   tenantTbl = HbaseConnection.getHbaseConnection(solution).getTable(TableName.valueOf(tableName));
			   scan= new Scan();
			   scan.setCaching(500);
			   scan.setCacheBlocks(false);
			   scanner = tenantTbl.getScanner(scan); 
			   for(Result res: scanner)
			   {
				  String recordIp = Bytes.toString(res.getValue(Bytes.toBytes("detail"), Bytes.toBytes("ip")));
				  if(recordIp==null||recordIp.isEmpty())
					 continue;
				  if(recordIp.equals(edgeip))
				  {
					  edgeid = Bytes.toString(res.getRow());
					  break;
				  }
			   }
		   }
		   catch(Exception e)
		   {
			   e.printStackTrace();
		   }
		   finally
		   {
			   if(scanner !=null)
				  scanner.close();
			   if(tenantTbl != null)
				  tenantTbl.close();
		   }
		   return edgeid;
	   }
	   
	   /**
	    * Sums detail:fileCount over train-job rows whose status equals "dispatch" in any letter
	    * case and whose updatedTime falls within the last 24 hours. A missing status or
	    * updatedTime excludes the row, and a missing fileCount adds 0. A non-numeric fileCount
	    * throws inside the loop, which ends the scan and returns the partial sum.
	    */
	   private static String getVITrainImageNumber(String solution, String tenant) throws Exception{
		   //In all of the train job, only would count the records whose status is "dispatch"
		   System.out.println("enter getVITrainImageNumber()");
		   int count = 0;
		   Scan scan = null;
		   ResultScanner scanner = null; 
		   Table tenantTbl = null;
		   try
		   {
			   String tableName = COVIATableNameConfig.getTrainJobTableName(solution, tenant);
			   tenantTbl = HbaseConnection.getHbaseConnection(solution).getTable(TableName.valueOf(tableName));
			   // The cutoff is formatted in the JVM's default time zone and compared as text. It
			   // therefore orders correctly only against updatedTime values written with the same
			   // pattern and zone.
			   SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			   long curts = System.currentTimeMillis();
			   long prets = curts - 24*60*60*1000;
			   Date predate = new Date(prets);
			   String predateStr = df.format(predate);
			   System.out.println("startdate="+predateStr);
			   String status = "dispatch";
			   scan= new Scan();
			   scan.setCaching(500);
			   scan.setCacheBlocks(false);
			   scanner = tenantTbl.getScanner(scan); 
			   for(Result res: scanner)
			   {
				  //filter by status and time
				  System.out.println(new String(res.getRow(),"UTF-8"));
				  String statusStr = "";
				  byte[] statusBytes = res.getValue(Bytes.toBytes("detail"), Bytes.toBytes("status"));
				  if(statusBytes!=null)
					 statusStr = new String(statusBytes, "UTF-8");
				  System.out.println("status="+statusStr);
				  if(!status.equalsIgnoreCase(statusStr))
				  continue;
				  String updatedTime = "";
				  byte[] updatedtimeBytes = res.getValue(Bytes.toBytes("detail"), Bytes.toBytes("updatedTime"));
				  if(updatedtimeBytes!=null)
					 updatedTime = new String(updatedtimeBytes,"UTF-8");
				  if(predateStr.compareTo(updatedTime) > 0)
				  continue;		
				  String fileCount = "0";
		          byte[] fileCountBytes = res.getValue(Bytes.toBytes("detail"), Bytes.toBytes("fileCount"));
		          if (fileCountBytes != null)
		        	 fileCount = new String(fileCountBytes, "UTF-8");
		          System.out.println("fileCount="+fileCount);
				  count += Integer.valueOf(fileCount);		 
			   }
		   }
		   catch(Exception e)
		   {
			   e.printStackTrace();
		   }
		   finally
		   {
			   if(scanner !=null)
				  scanner.close();
			   if(tenantTbl != null)
				  tenantTbl.close();
		   }
		   return String.valueOf(count);
	   }
	   
	   /**
	    * Counts every row in the tenant's edge table, with no time or status filter.
	    */
	   private static String getVIEdgeNumber(String solution, String tenant) throws Exception{
		   int count = 0;
		   Scan scan = null;
		   ResultScanner scanner = null; 
		   Table tenantTbl = null;
		   try
		   {
			   String tableName = COVIATableNameConfig.getEdgeTableName(solution, tenant);
			   tenantTbl = HbaseConnection.getHbaseConnection(solution).getTable(TableName.valueOf(tableName));
			   scan= new Scan();
			   scan.setCaching(500);
			   scan.setCacheBlocks(false);
			   scanner = tenantTbl.getScanner(scan); 
			   for(Result res: scanner)
				   count++;
		   }
		   catch(Exception e)
		   {
			   e.printStackTrace();
		   }
		   finally
		   {
			   if(scanner !=null)
				  scanner.close();
			   if(tenantTbl != null)
				  tenantTbl.close();
		   }
		   return String.valueOf(count);
	   }
 
	   /**
	    * get image number associated with current tenant
	    */
	   private static String getVIImageCount(String solution, String tenant) throws Exception{
		   Scan scan = null;
		   ResultScanner scanner = null; 
		   Table tenantTbl = null;
		   int count = 0;
		   try
		   {
			   // Counts every inspect-result row regardless of time. Unlike most scans here, it
			   // leaves scan caching at the client default.
			   String tableName = COVIATableNameConfig.getInspectResultTableName(solution, tenant);
			   tenantTbl = HbaseConnection.getHbaseConnection(solution).getTable(TableName.valueOf(tableName));
			   scan= new Scan();
			   scan.setCacheBlocks(false);
			   scanner = tenantTbl.getScanner(scan); 
			   for(Result res: scanner)
				   count++;
		   }
		   catch(Exception e)
		   {
			   e.printStackTrace();
		   }
		   finally
		   {
			   if(scanner !=null)
				  scanner.close();
			   if(tenantTbl != null)
				  tenantTbl.close();
		   }
		   return String.valueOf(count);
	   }
	   
	   /**
	    * Returns null only if UTF-8 is unsupported. The encoder splits long output into lines of
	    * 76 characters.
	    */
	   private static String getBase64(String str) {
	        byte[] b = null;
	        String s = null;
	        try {
	            b = str.getBytes("utf-8");
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
	        }
	        if (b != null) {
	            // Uses MIME encoding with 76-character lines joined by a bare "\n" and no
	            // separator after the last line. For example, 100 input bytes become 136
	            // characters, written as 76, a newline, then 60.
	            s = java.util.Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(b);
	        }
	        return s;
	    }

	    
	    @SuppressWarnings("restriction")
		private static void doPostUsage(String billUrl, String apiKey, String postData) {
	    	HttpURLConnection httpConnection=null;
	        String ret="";

	        try {
	            URL url = new URL(billUrl);
	            OutputStreamWriter out = null;
	       
	            System.out.print("billUrl: "+ billUrl);
	            // HTTPS is chosen when "https" appears anywhere in the URL. Both branches store
	            // the connection in the same HttpURLConnection variable.
	            if(billUrl.contains("https"))
	            {
	            	httpConnection = (HttpsURLConnection)url.openConnection();     
	            } else {
			        httpConnection = (HttpURLConnection)url.openConnection();
	            }
	            httpConnection.setDoOutput(true);//need output
	            httpConnection.setDoInput(true);//need input
	            httpConnection.setRequestMethod("POST");
	            //cache no
	            httpConnection.setUseCaches(false);
	            //follow the next request
	            httpConnection.setInstanceFollowRedirects(true);
	            httpConnection.setRequestProperty("Content-Length", String.valueOf(postData.length()));
	            httpConnection.setRequestProperty("Content-Type", "application/json");
	            httpConnection.setRequestProperty("APIKEY", apiKey);
			    
	            // Connecting explicitly before getOutputStream sends the request headers set
	            // above. The body must be written and closed before getInputStream is called,
	            // which is the order kept below.
	            httpConnection.connect();
            
	            out = new OutputStreamWriter(httpConnection.getOutputStream());
            
	            //write post data
	            out.write(postData);
	            out.flush();
	            out.close();
	            System.out.println("POST:"+postData);
	            //get response
	            BufferedReader reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));

	            StringBuffer sb = new StringBuffer("");
	            char[] charBuffer = new char[100];
		    
	            int length = 0;
	            while((length = reader.read(charBuffer)) != -1)
	            {
                    // Only the first length characters of the buffer are new. The rest may still
                    // hold characters from an earlier read, so the substring is needed.
                    String lines = String.valueOf(charBuffer).substring(0, length);
                    sb.append(lines);
	            }            
	            String result = sb.toString();
	            // The response counts as success when it is exactly "{}" or when result":"succeed
	            // appears after its first character. Any JSON object starting with "{" satisfies
	            // that position check.
	            if(result.equals("{}"))
		            ret = "SUCCEED";
	            else if(0 < result.indexOf("result\":\"succeed"))	
		            ret = "SUCCEED";
	            else
		            ret = "FAILED";
	            System.out.println("RESP:"+sb);
	            System.out.println(ret);
	            reader.close();		

	        } catch(IOException e){
	        	
	            e.printStackTrace();
	        } finally
	        {
	        	if(httpConnection!=null)
	        		httpConnection.disconnect();
	        }
	    }
	
		/**
		 * Scans the group_info family of the tenant's board configuration table. Each cell holds a
		 * JSON array of objects, and an object's "object" value goes to the attribute set when its
		 * type is "attribute" or to the variable set when it is "parametric". Commas inside each
		 * value become "##" so that commas only separate entries. The sets remove duplicates but
		 * keep no order. The result always has two entries, the Base64 of the variable list and of
		 * the attribute list, each "" when empty.
		 */
		private static List<String> getVarInfo(String tenant) throws Exception{
			String varlString = "";
	        String attrString = "";
			HashSet<String> variableList = new HashSet<String>();
			HashSet<String> attributeList = new HashSet<String>();
			List<String> returnList = new ArrayList<String>();
			ResultScanner scanner = null;
			Scan scan = null;
			Table boardCfgTbl = null;			
			try{
				String boardCfgTblName = TableNameConfig.getBoardConfig(tenant);				
				boardCfgTbl = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(boardCfgTblName));
				
				scan= new Scan();
	            scan.setCaching(500);
	            scan.setCacheBlocks(false);
	            scan.addFamily(Bytes.toBytes("group_info"));
	            
	            scanner = boardCfgTbl.getScanner(scan);
	            for (Result res : scanner) {
	            	//get group info from a row
	        		NavigableMap<byte[], byte[]> groupInfoMap = res.getFamilyMap(Bytes.toBytes("group_info"));
	        		//each object in a row
	        		for(byte[] groupClumn : groupInfoMap.keySet())
	        		{
	        			String groupVars = new String(groupInfoMap.get(groupClumn),"UTF-8");
	        			if(!groupVars.isEmpty())
	        			{
	        				JSONArray groupJsonArray = JSONArray.parse(groupVars);
	        				for(Object groupObj : groupJsonArray)
		        			{
	        				   JSONObject groupJson = (JSONObject) groupObj;
	        				   if("attribute".equals(groupJson.get("type")))
	        				   {
	        					  String grouObjStr = groupJson.get("object").toString();
	        					  attributeList.add(grouObjStr.replace(",", "##"));
	        			       }
	        				   if("parametric".equals(groupJson.get("type")))
	        				   {
	        					   String grouObjStr = groupJson.get("object").toString();
	        					   variableList.add(grouObjStr.replace(",", "##"));
	        				   }
	        		       }//for JsonObject
	        			}            			
	        		}
	            }
	            //generate variable pattern string, split by ','
	            for(String varInfoString : variableList)
	            {
	            	// Builds ",a,b" for variables a and b. The leading commas are stripped after
	            	// the finally block, giving "a,b".
	            	varlString = varlString+","+varInfoString;
	            }
	            System.out.println(varlString);
	            for(String varInfoString : attributeList)
	            {
	            	// Each attribute is wrapped as ",x,", so a and b build ",a,,b,". After
	            	// stripping leading commas and collapsing ",," this becomes "a,b,", which
	            	// keeps a trailing comma the variable list does not have.
	            	attrString = attrString+","+varInfoString+",";
	            }
	            System.out.println(attrString);
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(scanner !=null)
					scanner.close();
				if(boardCfgTbl != null)
					boardCfgTbl.close();
			}
			while(varlString.startsWith(","))
			{
				varlString = varlString.substring(1);
			}
			varlString = varlString.replace(",,", ",");
			if(!varlString.equals("")){
				returnList.add(getBase64(varlString));
			}
			else{
				returnList.add("");
			}
			while(attrString.startsWith(","))
			{
				attrString = attrString.substring(1);
			}
			attrString = attrString.replace(",,", ",");
			if(!attrString.equals("")){
				returnList.add(getBase64(attrString));
			}
			else{
				returnList.add("");
			}
			return returnList;
		}
		
		/**
		 * Counts analysis schedules per user and per "objType_interval" key. Row keys are split on
		 * "_", with the first part as the user id and the second as the object type, and rows
		 * without config_info:exe_interval are skipped. Rows "u1_line_x" and "u1_line_y", both
		 * with interval "24", give {u1: {line_24: 2}}. A key without "_" throws, and the exception
		 * handler leaves the map gathered so far as the return value.
		 */
		public static Map<String, Map<String, Integer>> getPeriodicalAnaInfo(String tenant) throws Exception{
		   ResultScanner scanner = null;
		   Scan scan = null;
		   Table anaSchdTable = null;
		   Map<String, Map<String, Integer>> returnMap = new HashMap<String, Map<String, Integer>>(); 
		   try{
				String anaSchdTableName = TableNameConfig.getAnalysisScheduler(tenant);	
				anaSchdTable = HbaseConnection.getHbaseConnection("pq").getTable(TableName.valueOf(anaSchdTableName));
				scan = new Scan();
	            scan.setCaching(500);
	            scan.setCacheBlocks(false);
	            scan.addFamily(Bytes.toBytes("config_info"));     
	            scanner = anaSchdTable.getScanner(scan);
	            for (Result res : scanner) {
	            	//get rowkey
	            	String rowkey = new String(res.getRow(),"UTF-8");
	            	String userId = rowkey.split("_")[0];
	            	String objType = rowkey.split("_")[1];
	            	byte[] exeIntervalBytes = null;
	  		        String exeInterval = "";
	            	//get execution interval
	  		        exeIntervalBytes = res.getValue(Bytes.toBytes("config_info"), Bytes.toBytes("exe_interval"));
				    if (exeIntervalBytes != null) {
					   exeInterval = new String(exeIntervalBytes, "UTF-8");
					   Map<String, Integer> objTypeIntervalMap;
					   // The inner map is created on a user's first row. The lookup just after
					   // this block then works whether or not this row created it.
					   if(!returnMap.containsKey(userId)){
						  objTypeIntervalMap = new HashMap<>();
						  returnMap.put(userId, objTypeIntervalMap);
					   }
					   objTypeIntervalMap = returnMap.get(userId);
					   String key = objType+"_"+exeInterval;
					   if(!objTypeIntervalMap.containsKey(key)){
						  objTypeIntervalMap.put(key,1);
					   } else{
						  int number = objTypeIntervalMap.get(key)+1;
						  objTypeIntervalMap.put(key, number);
					   }
		            }
	            }
	            if (scanner != null) 
	            	scanner.close();
			    return returnMap;	
	  	   }catch(Exception e){
	            ProcessJobReturnMsg.exceptionPrintStackTrace(e);
	        }finally{
	           if (scanner != null)
	  		      scanner.close();
	           if(anaSchdTable != null){
	        	  try{
	        		 anaSchdTable.close();
	              }catch(IOException e){
	        	     ProcessJobReturnMsg.exceptionPrintStackTrace(e);
	              }
	           }  			
	        }
		   return returnMap;	
		}
		
		/**
		 * Appends CSV rows to logs/PQ_Monitor.log under the working directory. The header is
		 * written only when the file is newly created. Each tenant gets one row per user found in
		 * the periodical map, or one row with blank user columns when it has none. VariablesNum
		 * and AttributesNum count the comma-separated pieces of the stored "varnames" and
		 * "attributes" values, with an empty value counting 0.
		 */
		public static void writeLog(JSONObject billInfo, Map<String, Map<String, Map<String, Integer>>> periodicalAnaInfo){
			try{
				// Every ".." in the built path is removed before the file is opened.
				File f = new File((System.getProperty("user.dir") + "/logs/PQ_Monitor.log").replace("..", ""));
				String content = "";
				if(f.exists()){				
					System.out.print("file exist");
				}else{
					System.out.print("file does not exist");
					f.createNewFile();
					String header = "Time,Tenant,DiskUsages,VariablesNum,AttributesNum,User,PeriodicalAnaNum,PeriodAnaDetail\n";
					content = header;
				}
				String time = billInfo.get("time").toString();
				JSONArray billInfoJA = (JSONArray) billInfo.get("data");
				for(Object o : billInfoJA){
					JSONObject jo = (JSONObject)o;
					String tenant = jo.get("tenantName").toString();
					String disUsage = jo.containsKey("diskUsages") ? jo.get("diskUsages").toString() :"";
					String varNames = jo.containsKey("varnames") ? jo.get("varnames").toString() :"";
					int varNum = varNames.isEmpty()? 0 : varNames.split(",").length;
					String attributes = jo.containsKey("attributes") ? jo.get("attributes").toString() :"";
					int attNum = attributes.isEmpty()? 0 : attributes.split(",").length;
					int rowNum = 0;
					if(periodicalAnaInfo.containsKey(tenant)){
						Map<String, Map<String, Integer>> paMap2 = periodicalAnaInfo.get(tenant);
						for(String userId : paMap2.keySet()){
							Map<String, Integer> paMap3 = paMap2.get(userId);
							int total = 0;
							String paDetail = "";
							for(String objInterval : paMap3.keySet()){
								total += paMap3.get(objInterval);
								// Builds the detail column as "key:count;" pairs. For example,
								// {line_24: 2, batch_1: 1} gives a total of 3 and a detail such as
								// "line_24:2;batch_1:1;", with the pair order following the
								// HashMap.
								paDetail += objInterval + ":"+paMap3.get(objInterval)+";";								
							}
							content += time+","+tenant+","+disUsage+","+varNum+","+attNum+","+userId+","+total+","+paDetail+"\n";
							rowNum++;
						}
					}
					if(rowNum==0){
						content += time+","+tenant+","+disUsage+","+varNum+","+attNum+","+""+","+""+","+""+"\n";
					}
				}
				// Opens in append mode, so earlier days' rows are kept and new content, including
				// a fresh header, is added at the end.
				BufferedWriter output = new BufferedWriter(new FileWriter(f,true));
				output.append(content);
				output.close();
			}catch(Exception e){
			        String error = "write log failed";
			        System.out.println(error);
			        e.printStackTrace();
			}
		}
		/**
		 * Sums sound files across AI train-job rows whose trainCompleteTime is within the last 24
		 * hours, compared as text against the formatted cutoff. A row's file count is the number
		 * of double-quote characters halved, so ["a.wav","b.wav"] has 4 quotes and counts 2. A row
		 * without trainData counts 0, and a row without trainCompleteTime is skipped.
		 */
		private static String getAITrainSoundNumber(String solution, String tenant) throws Exception{
			   int count = 0;//As one train job, you may upload several sound files, we need to count all of them.
			   Scan scan = null;
			   ResultScanner scanner = null; 
			   Table tenantTbl = null;
			   try
			   {
				   String tableName = COVIATableNameConfig.getAITrainJobTableName(solution, tenant);
				   tenantTbl = HbaseConnection.getHbaseConnection(solution).getTable(TableName.valueOf(tableName));
				   SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				   long curts = System.currentTimeMillis();
				   long prets = curts - 24*60*60*1000;
				   Date predate = new Date(prets);
				   String predateStr = df.format(predate);
				   System.out.println("startdate="+predateStr);
				   scan= new Scan();
				   scan.setCaching(500);
				   scan.setCacheBlocks(false);
				   scanner = tenantTbl.getScanner(scan); 
				   for(Result res: scanner)
				   {
					  //filter by time
					  System.out.println(new String(res.getRow(),"UTF-8"));
					  String trainCompleteTime = "";
					  byte[] trainCompleteTimeBytes = res.getValue(Bytes.toBytes("detail"), Bytes.toBytes("trainCompleteTime"));
					  if(trainCompleteTimeBytes!=null)
						 trainCompleteTime = new String(trainCompleteTimeBytes,"UTF-8");
					  if(predateStr.compareTo(trainCompleteTime) > 0)
					  continue;
					  int fileCount = 0;
			          byte[] trainDataBytes = res.getValue(Bytes.toBytes("detail"), Bytes.toBytes("trainData"));
			          if (trainDataBytes != null){
			        	 String filesString = new String(trainDataBytes, "UTF-8");
			        	 fileCount = StringUtils.countMatches(filesString, "\"")/2;
			          }
			          System.out.println("fileCount="+fileCount);
					  count += Integer.valueOf(fileCount);		 
				   }
			   }
			   catch(Exception e)
			   {
				   e.printStackTrace();
			   }
			   finally
			   {
				   if(scanner !=null)
					  scanner.close();
				   if(tenantTbl != null)
					  tenantTbl.close();
			   }
			   return String.valueOf(count);
		   }
		
		/**
		 * Counts inspect-result rows whose inspectTime is at or after the cutoff from 24 hours
		 * ago. The server-side filter compares raw bytes lexicographically and drops rows missing
		 * the column. The client loop repeats the same text comparison, so only rows that pass
		 * both are counted.
		 */
		private static String getAIScoreSoundNumber(String solution, String tenant) throws Exception{
			   int count = 0;
			   Scan scan = null;
			   ResultScanner scanner = null; 
			   Table tenantTbl = null;
			   try
			   {
				   String tableName = COVIATableNameConfig.getInspectResultTableName(solution, tenant);
				   tenantTbl = HbaseConnection.getHbaseConnection(solution).getTable(TableName.valueOf(tableName));
				   long curts = System.currentTimeMillis();
				   long prets = curts - 24*60*60*1000;
				   String pretsStr = String.valueOf(prets);  
				   //filter by inspect time
				   SingleColumnValueFilter timefilter = new SingleColumnValueFilter(Bytes.toBytes("detail"), Bytes.toBytes("inspectTime"), CompareFilter.CompareOp.GREATER_OR_EQUAL, new BinaryComparator(Bytes.toBytes(pretsStr)));
				   timefilter.setFilterIfMissing(true);
				   timefilter.setLatestVersionOnly(true);

				   scan= new Scan();
				   scan.setCaching(500);
				   scan.setCacheBlocks(false);
				   scan.setFilter(timefilter);
				   scanner = tenantTbl.getScanner(scan); 
				   for(Result res: scanner)
				   {
					  //filter by time
					  String inspectTime = "";
					  byte[] inspectTimeBytes = res.getValue(Bytes.toBytes("detail"), Bytes.toBytes("inspectTime"));
					  if(inspectTimeBytes!=null)
						 inspectTime = new String(inspectTimeBytes,"UTF-8");
					  if(pretsStr.compareTo(inspectTime) > 0)
					  continue;
					  //add it into result list
					  count++;
					  System.out.println(count);
				   }
			   }
			   catch(Exception e)
			   {
				   e.printStackTrace();
			   }
			   finally
			   {
				   if(scanner !=null)
					  scanner.close();
				   if(tenantTbl != null)
					  tenantTbl.close();
			   }
			   return String.valueOf(count);
		   }
}
