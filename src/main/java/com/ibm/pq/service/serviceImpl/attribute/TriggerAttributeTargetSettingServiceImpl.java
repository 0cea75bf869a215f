/*
 * Handles POST uploads of attribute test data and returns estimated target levels as JSON. The
 * caller is authenticated from the session or API headers, alpha, beta and minyards are
 * range-checked, and the uploaded file is stored in a per-request temporary folder. In CSV mode
 * each row becomes a pipe-delimited line in one or more .dat files grouped by attribute and
 * dimension values; in QEWS mode pipe-delimited lines are validated and copied as they are.
 * Target.estprobrfe then reads the input folder, and each row of its output.csv becomes one JSON
 * object. Errors from every stage collect in one map keyed by the escaped file name, and the
 * finally block closes all streams and deletes the temporary folder.
 */
package com.ibm.pq.service.serviceImpl.attribute;

import com.ibm.bams.ews.Target;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.utils.APIAuthenticationUtil;
import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.ProcessJobReturnMsg;
import com.ibm.pq.common.dao.TenantUserDao;
import com.ibm.pq.common.utils.CommonBufferedReader;
import com.ibm.pq.common.utils.FileUpload;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;

@WebServlet(name = "attributeTargetSetting", urlPatterns = { "/attributeTargetSetting" }, loadOnStartup = 1)
public class TriggerAttributeTargetSettingServiceImpl extends HttpServlet {

	// The formatters are instance fields that every request on this servlet instance shares, so
	// all parsing and formatting below runs inside synchronized(sdf); sdf also gives the
	// normalized yyyy-MM-dd form written to the .dat files.
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat sdf1 = new SimpleDateFormat("MM-dd-yyyy");
	private SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yyyy");

	// GET requests do nothing and return an empty body; all work happens in doPost.
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json; charset=UTF-8");
		response.setHeader("Content-type", "text/html;charset=UTF-8");
		response.setHeader("Cache-Control", "no-cache");

		OutputStream out = response.getOutputStream();
		// Keeps the open .dat streams, keyed by upload file name or by attribute-plus-dimension
		// key. It is declared outside the try block so that finally can close them.
		Map<String,OutputStream> outputStreamMap = new HashMap<String,OutputStream>();
		
		CommonBufferedReader bufferReader = null;
		CommonBufferedReader outPutFileBufferReader = null;

		JSONArray resultList =  new JSONArray();
		// Stays empty until a file passes validation, and finally deletes the folder only when a
		// path was set.
		String tmpPath = "";
		OutputStream qewsOutputStream = null;
		try {
			JSONObject resultJSON = new JSONObject();
			JSONObject errorMessageList = new JSONObject();
			FileUpload fileUpload = new FileUpload();

			// With no session user, the request is authenticated from the Authorization and APIKEY
			// headers, and the Username returned by the validator replaces the request parameter.
			String loginUserName = SecurityHelper.getInstance().getUserId();

			if (loginUserName == null) {
				String authHeader = request.getHeader("Authorization");
				String apiKey = request.getHeader("APIKEY");
				loginUserName = request.getParameter("Username");

				JSONObject authReturn = APIAuthenticationUtil.authenticationValidation(loginUserName, apiKey, authHeader, "pq");
				// Any result text containing "fail" counts as rejection, and that message is
				// resolved in the US locale, not the request locale.
				if (authReturn.get("result").toString().contains("fail")) {
					resultJSON.put("error_message", (I18NUtil.getMessageByReqLocale(authReturn.get("errorMsg").toString(), Locale.US)));
					out.write(resultJSON.toString().getBytes("UTF-8"));
					return;
				} else {
					loginUserName = authReturn.get("Username").toString();
				}
			}

			String alphaStr = request.getParameter("alpha");
			String betaStr = request.getParameter("beta");
			String minyardsStr = request.getParameter("minyards");
			// The defaults are separateFile "true" and isQEWSFile "false". The checks below use
			// exact lowercase equality, so any other spelling skips the steps guarded by "false"
			// and also the steps guarded by "true".
			String isSeparateFile = request.getParameter("separateFile")==null?"true":request.getParameter("separateFile");
			String isQEWSFile = request.getParameter("isQEWSFile")==null?"false":request.getParameter("isQEWSFile");
			
			if (alphaStr == null || alphaStr.isEmpty() || betaStr == null || betaStr.isEmpty()) {
				resultJSON.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0006", request.getLocale()));
				out.write(resultJSON.toString().getBytes("UTF-8"));
				return;
			}

			// A non-numeric value throws NumberFormatException here; the outer catch turns it into
			// the generic failure message.
			Double alpha = Double.valueOf(alphaStr);
			Double beta = Double.valueOf(betaStr);
			// Defaults to 100 only when the parameter is absent; an empty string still reaches
			// Double.valueOf and fails.
			Double minyards = minyardsStr == null ? 100 : Double.valueOf(minyardsStr);

			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
			if (usertenant.isEmpty()) {
				resultJSON.put("error_message", "Invalid Username specified");
				out.write(resultJSON.toString().getBytes("UTF-8"));
				return;
			}

			// Alpha must lie in [0, 0.5): 0.49 passes and 0.5 fails. This check comes after the
			// tenant lookup, so an unknown user is reported first.
			if (alpha < 0 || alpha >= 0.5) {
				resultJSON.put("error_message", String.format("The proportion of trimming %f is not defined correctly", alpha));
				out.write(resultJSON.toString().getBytes("UTF-8"));
				return;
			}

			// Beta must lie in [0.5, 1): 0.95 passes and 1.0 fails.
			if (beta < 0.5 || beta >= 1) {
				resultJSON.put("error_message", String.format("The confidence level %f is not defined correctly", beta));
				out.write(resultJSON.toString().getBytes("UTF-8"));
				return;
			}

			String tenantName = usertenant.get("tenantName").toString();
			String userName = usertenant.get("userID").toString();
			DiskFileUpload diskFileUpload = new DiskFileUpload();
			// Every multipart item, not just file parts, is treated as an upload in the loop
			// below.
			List<FileItem> fileItemList = diskFileUpload.parseRequest(request); // 获取上传文件列表
			
			// Nothing increments this, so the QEWS copy is always named input000.dat.
			int fileIndex = 0;

			// Each pass ends in a break, so at most one item reaches the estimation step. Only an
			// item rejected by checkFileName uses continue, which lets the next item be tried.
			for (FileItem tempFileItem : fileItemList) {
				String uploadFileName = tempFileItem.getName();
				String displayFileName = escapeHtml(uploadFileName);
				// filename validation
				if("false".equals(isQEWSFile)) {
					// An empty string means the name is acceptable; this check runs only in CSV
					// mode.
					String checkFileNameMsg = checkFileName(uploadFileName, request.getLocale());
					if (!checkFileNameMsg.isEmpty()) {
						errorMessageList.put(displayFileName, checkFileNameMsg);
						continue;
					}
				}
				// 生成ID
				Long millisecond = System.currentTimeMillis();
				// Used as the stored file name, for example user "u1" at millisecond 12345 gives
				// "u1_12345".
				String fileId = userName + "_" + millisecond;

				// columns name validation
				//QEWS csv file do not need validate column name
				String uploadResultStr = checkColumnsName(tempFileItem, request.getLocale());
				// The header check runs in both modes, but its message is only acted on in CSV
				// mode. It reads the item's own input stream, separately from the stored copy read
				// later.
				if (!uploadResultStr.isEmpty() && "false".equals(isQEWSFile)) {
					millisecond = System.currentTimeMillis();
					errorMessageList.put(displayFileName, I18NUtil.getMessageByReqLocale("PQ-E-0001", request.getLocale()).replace("<b>X</b>", "<b>" + displayFileName + "</b>") + ":" + uploadResultStr);
					break;
				}

				// 创建文件夹path
				tmpPath = System.getProperty("java.io.tmpdir");
				// Gives the folder tmpdir/tenantName/millisecond; the whole tree is removed in
				// finally.
				tmpPath = tmpPath + File.separator + tenantName + File.separator + millisecond;
				File dstFile = new File(tmpPath);

				if (!dstFile.exists()) {
					dstFile.mkdirs();
				}

				// The file is stored under tmpPath with fileId as its name; a false result records
				// an error and ends the loop.
				if (!fileUpload.uploadFile(tempFileItem, tmpPath, fileId, "pq")) {
					errorMessageList.put(displayFileName, I18NUtil.getMessageByReqLocale("PQ-E-0001", request.getLocale()).replace("<b>X</b>", "<b>" + displayFileName + "</b>"));
					break;
				}

				File f = new File(tmpPath + File.separator + fileId);
				bufferReader = new CommonBufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
				// The generated .dat files go under input/p/u/target, the folder handed to
				// estprobrfe, which writes under javaoutput/p/u/target.
				String pathIn = "input" + File.separator + "p" + File.separator + "u" + File.separator + "target";
				
				//For QEWS .dat files
				if ("true".equals(isQEWSFile)) {
					// make dirs for input files
					File inputPath = new File(tmpPath + File.separator + pathIn);
					if (!inputPath.exists()) {
						inputPath.mkdirs();
					}
					//one to one relationship QEWS .csv and QEWS .dat(one .csv to one .dat)
					File inputFile = new File(tmpPath, pathIn + File.separator + "input00"+fileIndex+".dat");
					// A blank line is skipped and the first invalid line records an error and
					// stops copying. Lines already written stay, but the non-empty error map then
					// skips estimation.
					qewsOutputStream = new FileOutputStream(inputFile);
					
					String columnValueStr = null;
					while ((columnValueStr = bufferReader.readLine()) != null) {
						if (columnValueStr.isEmpty()) {
							continue;
						}
						//vaildate QEWS file 
						String checkColumnVal = checkQEWSFile(columnValueStr);
						if(!checkColumnVal.isEmpty()) {
							errorMessageList.put(displayFileName, checkColumnVal);
							break;
						}
						
						// Lines are rewritten with CRLF endings regardless of the uploaded line
						// endings.
						qewsOutputStream.write((columnValueStr + "\r\n").getBytes("UTF-8"));
					}
					qewsOutputStream.flush();
				} else {
					// Reads the header again from the stored copy. Names match case-insensitively,
					// and when a name repeats the last position wins; an empty file makes readLine
					// return null and the split throws.
					String[] columnNames = bufferReader.readLine().split(",");
					// find columns index
					Integer attriNameIndex = null;
					Integer dateIndex = null;
					Integer produceQtyIndex = null;
					Integer testedQtyIndex = null;
					Integer failedQtyIndex = null;
					// Rows with fewer values than the header are rejected; extra values are
					// treated as dimension columns.
					Integer columnSize = columnNames.length;
					for (int i = 0; i < columnNames.length; i++) {
						if (columnNames[i].equalsIgnoreCase("ATTRIBUTE_NAME")) {
							attriNameIndex = i;
						}
						if (columnNames[i].equalsIgnoreCase("DATE")) {
							dateIndex = i;
						}
						if (columnNames[i].equalsIgnoreCase("PRODUCED_QTY")) {
							produceQtyIndex = i;
						}
						if (columnNames[i].equalsIgnoreCase("TESTED_QTY")) {
							testedQtyIndex = i;
						}
						if (columnNames[i].equalsIgnoreCase("FAILED_QTY")) {
							failedQtyIndex = i;
						}
					}
					
					String columnValueStr = null;
					// Rows with the same attribute-plus-dimension key share the EWS key of their
					// first row, and through it one .dat file when files are separated; the second
					// map does the same for test identifiers.
					Map<String, String> partNumEWSKeyMap = new HashMap<>();
					Map<String, Integer> partNumTIMap = new HashMap<>();

					File inputPath = new File(tmpPath + File.separator + pathIn);
					if (!inputPath.exists()) {
						inputPath.mkdirs();
					}

					// loop as groups
					int slideIndex = 100;
					// slideIndex starts at 100 and grows by one per written row. Added to the
					// current time, it keeps rows read within the same millisecond from sharing a
					// new key, for example 5000+100 and then 5000+101.
					while ((columnValueStr = bufferReader.readLine()) != null) {
						if (columnValueStr.isEmpty()) {
							continue;
						}
						String newQEWSinputColVal = "";
						String[] columnValues = columnValueStr.split(",");
						// A short row stops the whole file with a generic error.
						if (columnValues.length < columnSize) {
							errorMessageList.put(displayFileName, I18NUtil.getMessageByReqLocale("PQ-E-0001", request.getLocale()).replace("<b>X</b>", "<b>" + displayFileName + "</b>"));
							break;
						}
						String currentTimeStr = String.valueOf(System.currentTimeMillis() + slideIndex);
						String EWSKey="";
						String attributeDimName="";
						String attributeName="";
						String dateStr="";
						String testedQtyStr="";
						String failedQtyStr="";
						// dimension
						String dimStr = "";
						String lastPN="";
						Integer testIdentifier = 1;
						// Every column except ATTRIBUTE_NAME, DATE, TESTED_QTY, FAILED_QTY and the
						// optional PRODUCED_QTY is a dimension. The comparisons unbox the four
						// required indexes, which checkColumnsName checks for; PRODUCED_QTY is
						// null-checked.
						for (int i = 0; i < columnValues.length; i++) {
							if((produceQtyIndex != null && produceQtyIndex == i)||i == attriNameIndex || i == dateIndex || i == testedQtyIndex || i == failedQtyIndex){
								continue;
							}
							dimStr += "|" + columnValues[i];
							lastPN += ";" + columnValues[i];
						}
						// For header ATTRIBUTE_NAME,DATE,TESTED_QTY,FAILED_QTY,PLANT,LINE and
						// values X,d,10,1,P1,L2, dimStr is "|P1|L2" (then "P1|L2") and lastPN is
						// ";P1;L2". A row with only the known columns leaves dimStr empty.
						if (dimStr.isEmpty()) {
							errorMessageList.put(displayFileName, "No dimension columns");
							break;
						}
						//remove first splitter
						dimStr = dimStr.substring(1);
						for (int i = 0; i < columnValues.length; i++) {
							// no produce_qty
							if (produceQtyIndex != null && produceQtyIndex == i) {
								continue;
							}
							
							// attribute name
							if (i == attriNameIndex) {
								attributeName = columnValues[i];
								// The grouping key is the attribute name followed by the
								// dimensions, "X;P1;L2" in the example above.
								attributeDimName = columnValues[i]+lastPN;
								
								// ewsk
								EWSKey = partNumEWSKeyMap.get(attributeDimName) == null ? currentTimeStr : partNumEWSKeyMap.get(attributeDimName);
								// The first row of a group fixes its key, and later rows reuse it.
								partNumEWSKeyMap.put(attributeDimName, EWSKey);
							}

							// date
							if (i == dateIndex && columnValues[i] != null && !columnValues[i].isEmpty()) {
								Date tmpDate = null;
								System.out.println("heheh:"+columnValues[i]);
								// Locks on sdf because all three formatters are shared across
								// concurrent requests.
								synchronized (sdf) {
								// With hyphens, more than two characters after the last hyphen
								// mean MM-dd-yyyy and otherwise yyyy-MM-dd; dots mean dd.MM.yyyy.
								// Every form is rewritten as yyyy-MM-dd, and a ParseException
								// reaches the outer catch.
								if(columnValues[i].contains("-")) {
									Integer lastHyphen = columnValues[i].lastIndexOf("-");
									if(columnValues[i].substring(lastHyphen+1).length()>2) {
										tmpDate = sdf1.parse(columnValues[i]);
										dateStr = sdf.format(tmpDate);
									}else {
										tmpDate = sdf.parse(columnValues[i]);
										dateStr = sdf.format(tmpDate);
									}
								}else if(columnValues[i].contains(".")) {
									tmpDate = sdf2.parse(columnValues[i]);
									dateStr = sdf.format(tmpDate);
								}else {
									// Any other text goes to the deprecated Date(String)
									// constructor, which throws IllegalArgumentException on text
									// it cannot read.
									tmpDate = new Date(columnValues[i]);
									dateStr = sdf.format(tmpDate);
								}
								}
							}

							// tested_qty
							if (i == testedQtyIndex) {
								testedQtyStr = columnValues[i];
								// A non-zero fraction makes the method write the response at once
								// and return, and finally still cleans up. "10.0" passes, while
								// "10." throws inside CheckDecl.
								if(CheckDecl(testedQtyStr)) {
									errorMessageList.put(displayFileName, "Decimal fractions is illegal for Number of parts tested.");
									resultJSON.put("error_message", errorMessageList);
									out.write(resultJSON.toString().getBytes("UTF-8"));
									return;
								}
							}

							// failed_qty
							if (i == failedQtyIndex) {
								failedQtyStr = columnValues[i];
								if(CheckDecl(failedQtyStr)) {
									errorMessageList.put(displayFileName, "Decimal fractions is illegal for Number of parts failed.");
									resultJSON.put("error_message", errorMessageList);
									out.write(resultJSON.toString().getBytes("UTF-8"));
									return;
								}
							}
							
						}
						//add incomplete dimensions
						int verticalCount = dimStr.split("\\|").length;
						// Pads to at least six dimension fields: "P1|L2" has 2, so 4 pipes are
						// appended to give "P1|L2||||"; with six or more nothing is added.
						if(verticalCount<6) {
							for(int i=0; i<6-verticalCount; i++) {
								dimStr +="|";
							}
						}
						
						if("true".equals(isSeparateFile)) {
							if (partNumTIMap.get(attributeDimName) == null) {
								testIdentifier++;
								partNumTIMap.put(attributeDimName, testIdentifier);
							}
							testIdentifier = partNumTIMap.get(attributeDimName);
						}

						// calc
						newQEWSinputColVal = attributeName + "|" + attributeDimName + "|" + testIdentifier + "|" + dateStr + "|" + testedQtyStr + "|" + failedQtyStr + "|"+dimStr + "\r\n";
						// Each line is attribute|key|testIdentifier|date|tested|failed|dimensions.
						// With separateFile "false" the whole upload shares one stream; otherwise
						// each group gets its own. Either way the file is named input_<EWSKey>.dat
						// after the first row that opens it.
						OutputStream outputStream = null;
						if("false".equals(isSeparateFile)) {
							outputStream = outputStreamMap.get(uploadFileName);
						}else {
							outputStream = outputStreamMap.get(attributeDimName);
						}
						
						if (outputStream == null) {
							// open input file
							File inputFile = new File(tmpPath, pathIn + File.separator + "input_" + EWSKey + ".dat");
							outputStream = new FileOutputStream(inputFile);
							
							if("false".equals(isSeparateFile)) {
								outputStreamMap.put(uploadFileName, outputStream);
							}else {
								outputStreamMap.put(attributeDimName,outputStream);
							}
						}
						outputStream.write((newQEWSinputColVal).getBytes("UTF-8"));
						slideIndex++;
					}
					// The streams must be flushed and closed before estprobrfe reads the files;
					// finally closes them again.
					for(String tmpAttriName:outputStreamMap.keySet()) {
						if(outputStreamMap.get(tmpAttriName) != null) {
							outputStreamMap.get(tmpAttriName).flush();
							outputStreamMap.get(tmpAttriName).close();
						}
					}
					if (bufferReader != null) {
						bufferReader.close();
					}
				}
				// call java process
				if (errorMessageList.size() == 0) {
					// Any recorded error skips estimation, including one left by an earlier item
					// whose file name was rejected.
					Target target = new Target(tmpPath);
					// The canonical path of the input folder is passed along with the validated
					// alpha, beta and minyards.
					target.estprobrfe(new File(tmpPath, pathIn).getCanonicalPath(), alpha, beta, minyards);

					// parse output file
					File outPutFile = new File(tmpPath, "javaoutput" + File.separator + "p" + File.separator + "u" + File.separator + "target" + File.separator + "output.csv");
					if (outPutFile.exists()) {
						outPutFileBufferReader = new CommonBufferedReader(new InputStreamReader(new FileInputStream(outPutFile), "UTF-8"));
						String outPutColStr = "";
						while((outPutColStr = outPutFileBufferReader.readLine()) != null) {
							String[] rowValues = outPutColStr.split(",");
							if (rowValues.length < 20) {
								errorMessageList.put(displayFileName, "Trigger attribute target setting failed");
								break;
							}
							JSONObject returnObj = new JSONObject();
							//QEWS LAM1 = multiple_acceptlevel * TARGET_PROPORTION
							String multAcceptLevel = ConfigProperties.getPropertyValue("pq", "multiple_acceptlevel", "1.75");
							Double unAcceptLevel = Double.valueOf(multAcceptLevel) * Double.valueOf(rowValues[17]);
							BigDecimal b = new BigDecimal(Double.toString(unAcceptLevel));
			                unAcceptLevel  = b.setScale(8,RoundingMode. HALF_UP).doubleValue();
							//csv file display
			                String tmpAttriNameDim = rowValues[1].replace("\"", "").replace(";", ",");
			                // Column 1 loses its quotes and has ';' turned into ','. In CSV mode,
			                // "X;P1;L2" gives QEWS_ATTRIBUTE_NAME "X" and DIM_VALUE "P1,L2". A
			                // value without ';' gives index -1, and the substring throws into the
			                // generic failure.
			                Integer commaIndex = tmpAttriNameDim.indexOf(",");
							if("false".equals(isQEWSFile)) {
								returnObj.put("QEWS_ATTRIBUTE_NAME", tmpAttriNameDim.substring(0, commaIndex));
								returnObj.put("DIM_VALUE", tmpAttriNameDim.substring(commaIndex+1));
							}else {//QEWS file display
								// In QEWS mode the 20 output columns are copied by position with
								// their quotes removed.
								returnObj.put("EWSK", rowValues[0].replace("\"", ""));
								returnObj.put("PART_NUMBER", rowValues[1].replace("\"", ""));
								returnObj.put("TEST_IDENTIFIER", rowValues[2].replace("\"", ""));
								returnObj.put("LAST_DATA", rowValues[3].replace("\"", ""));
								returnObj.put("ESTIMATED_PROPORTION", rowValues[4].replace("\"", ""));
								returnObj.put("VINTAGE_NO", rowValues[5].replace("\"", ""));
								returnObj.put("TOTAL_TESTED_NO", rowValues[6].replace("\"", ""));
								returnObj.put("TOTAL_FAILED_NO", rowValues[7].replace("\"", ""));
								returnObj.put("MIN_SAMPLE_SIZE", rowValues[8].replace("\"", ""));
								returnObj.put("L_QUARTILE_SAMPLE_SIZE", rowValues[9].replace("\"", ""));
								returnObj.put("MEDIAN_SAMPLE_SIZE", rowValues[10].replace("\"", ""));
								returnObj.put("U_QUARTILE_SAMPLE_SIZES", rowValues[11].replace("\"", ""));
								returnObj.put("MAX_SAMPLE_SIZE ", rowValues[12].replace("\"", ""));
								returnObj.put("L_BETA_CONFIDENCE", rowValues[13].replace("\"", ""));
								returnObj.put("U_BETA_CONFIDENCE", rowValues[14].replace("\"", ""));
								returnObj.put("TESTED_OVERALL_NO", rowValues[15].replace("\"", ""));
								returnObj.put("EP_PEER_PERFORMANCE", rowValues[16].replace("\"", ""));
								returnObj.put("TARGET_PROPORTION", rowValues[17].replace("\"", ""));
								returnObj.put("TOP_TIER", rowValues[18].replace("\"", ""));
								returnObj.put("TOP_TIER_WEIGHT", rowValues[19].replace("\"", ""));
							}
							// Both modes add the raw column 17 as LAM0 and the scaled value as
							// LAM1.
							returnObj.put("QEWS_LAM0", Double.valueOf(rowValues[17]));
							returnObj.put("QEWS_LAM1", unAcceptLevel);
							resultList.add(returnObj);
						}
					} else {
						errorMessageList.put(displayFileName, "Trigger attribute target setting failed");
						break;
					}
				}
				// This break is unconditional, so the loop never goes past an item that got this
				// far.
				break;
			}
			// On success the response has attributes and an empty error_message; otherwise
			// error_message holds the per-file map and no attributes.
			if (errorMessageList.size() == 0) {
				resultJSON.put("attributes", resultList);
				resultJSON.put("error_message", "");
			} else {
				resultJSON.put("error_message", errorMessageList);
			}
			out.write(resultJSON.toString().getBytes("UTF-8"));
		} catch (Exception e1) {
			// Any exception yields only the generic message; details go to the stack trace output.
			ProcessJobReturnMsg.exceptionPrintStackTrace(e1);
			JSONObject errorJSON = new JSONObject();
			errorJSON.put("error_message", "Trigger attribute target setting failed");
			out.write(errorJSON.toString().getBytes("UTF-8"));
		} finally {
			if(out != null) {
				out.close();
			}
			for(String tmpAttriName:outputStreamMap.keySet()) {
				if(outputStreamMap.get(tmpAttriName) != null) {
					outputStreamMap.get(tmpAttriName).flush();
					outputStreamMap.get(tmpAttriName).close();
				}
			}
			
			if(bufferReader != null) {
				bufferReader.close();
			}
			
			if(outPutFileBufferReader  != null) {
				outPutFileBufferReader.close();
			}
			
			if(qewsOutputStream  != null) {
				qewsOutputStream.close();
			}

			// The upload, the generated .dat files and the estimator output are all removed with
			// the folder.
			if (!tmpPath.isEmpty()) {
				File tmpFilePath = new File(tmpPath);
				deleteDir(tmpFilePath);
			}
		}
	}

	// Returns an empty string for a valid name, or the first message found. The configured invalid
	// characters are split on "_", and empty entries are ignored. The extension must be .csv in
	// any case, and because lastIndexOf must exceed 0, a name such as ".csv" has no extension and
	// fails.
	private String checkFileName(String uploadFileName, Locale locale) {
		String returnStr = "";

		// validate name, unsupport file name validation
		String[] unSupportCharacters = ConfigProperties.getPropertyValue("pq", "file_name_invalid_characters", "").split("_");
		for (String character : unSupportCharacters) {
			if (!character.isEmpty() && uploadFileName.contains(character)) {
				return I18NUtil.getMessageByReqLocale("PQ-E-0025", locale).replace("<b>X</b>", "<b>" + escapeHtml(uploadFileName) + "</b>") + escapeHtml(character);
			}
		}

		// file type validation
		String fileSuffix = "";
		if (uploadFileName.lastIndexOf('.') > 0) {
			fileSuffix = uploadFileName.substring(uploadFileName.lastIndexOf('.'));
		} else {
			fileSuffix = "";
		}
		if (!fileSuffix.equalsIgnoreCase(".csv")) {
			return I18NUtil.getMessageByReqLocale("PQ-E-0807", locale);
		}

		return returnStr;
	}

	// Validates the header line of the upload and returns an empty string when it passes, or else
	// the first problem found. The checks run in this order: empty header, empty names, configured
	// characters, '|', blank or spaced names, then the four required columns.
	private String checkColumnsName(FileItem fileItem, Locale locale) {
		String returnStr = "";
		BufferedReader bufferReader = null;

		String[] unsupportCharacterList = ConfigProperties.getPropertyValue("pq", "column_name_invalid_characters", "").split("_");

		try {
			char[] charBuffer = new char[1];
			StringBuffer columnNameBuffer = new StringBuffer("");
			// No charset is given here, so the platform default decodes the header.
			bufferReader = new BufferedReader(new InputStreamReader(fileItem.getInputStream()));

			int len = 0;
			// Reads one character at a time until end of file or the first CR or LF. A header
			// longer than 100000 characters is discarded, leaving an empty string for the checks
			// below.
			while (bufferReader.read(charBuffer) != -1 && !"\r".equals(String.valueOf(charBuffer)) && !"\n".equals(String.valueOf(charBuffer))) {
				if (len >= 100000) {
					// over 100000 characters
					columnNameBuffer = new StringBuffer("");
					break;
				}
				columnNameBuffer.append(charBuffer);
				len++;
			}

			// This is true when the file is empty or starts with a line break.
			if (len == 0 && columnNameBuffer.toString().isEmpty()) {
				// no column names
				return I18NUtil.getMessageByReqLocale("PQ-W-0020", locale);
			}

			String columnNameStr = columnNameBuffer.toString();
			// Split keeps leading empty names, which the trim check below rejects. The ",," and
			// trailing-comma test catches gaps in the middle and at the end, since split drops
			// trailing empty names.
			String[] columnNames = columnNameStr.split(",");

			// check empty column names
			if (columnNameStr.contains(",,") || columnNameStr.endsWith(",")) {
				return I18NUtil.getMessageByReqLocale("PQ-W-0019", locale);
			}
			// check unsupport characters
			for (String character : unsupportCharacterList) {
				if (columnNameBuffer.toString().contains(character)) {
					String messageCon = character;
					if (character.equalsIgnoreCase("\t")) {
						messageCon = "Tab";
					}
					return I18NUtil.getMessageByReqLocale("PQ-W-0018", locale).replace("X", messageCon);
				}
			}

			// A '|' is rejected even when configuration does not list it.
			if (columnNameStr.contains("|")) {
				return I18NUtil.getMessageByReqLocale("PQ-W-0018", locale).replace("X", "|");
			}

			boolean attributeFlg = false;
			boolean dateFlg = false;
			boolean failedQtyFlg = false;
			boolean testedQtyFlg = false;
			// Required names are matched without trimming, so " DATE" passes the space check but
			// is then reported as a missing DATE column.
			for (String columnName : columnNames) {
				if ("ATTRIBUTE_NAME".equalsIgnoreCase(columnName)) {
					attributeFlg = true;
				}
				if ("TESTED_QTY".equalsIgnoreCase(columnName)) {
					testedQtyFlg = true;
				}
				if ("FAILED_QTY".equalsIgnoreCase(columnName)) {
					failedQtyFlg = true;
				}
				if ("DATE".equalsIgnoreCase(columnName)) {
					dateFlg = true;
				}

				if (columnName.trim().isEmpty()) {
					return I18NUtil.getMessageByReqLocale("PQ-W-0019", locale);
				}
				// whether contains space
				if (columnName.trim().contains(" ")) {
					return I18NUtil.getMessageByReqLocale("PQ-W-0018", locale).replace("X", "space");
				}
			}

			// ATTRIBUTE_NAME TESTED_QTY FAILED_QTY DATE, missing
			if (!attributeFlg) {
				// These messages are fixed English text, not localized, and only the first missing
				// column is reported.
				return "the column ATTRIBUTE_NAME is missing";
			}
			if (!testedQtyFlg) {
				return "the column TESTED_QTY is missing";
			}
			if (!failedQtyFlg) {
				return "the column FAILED_QTY is missing";
			}
			if (!dateFlg) {
				return "the column DATE is missing";
			}

		} catch (Exception e) {
			// An exception is logged and the method returns the empty string, which the caller
			// treats as a valid header.
			ProcessJobReturnMsg.exceptionPrintStackTrace(e);
		} finally {
			try {
				if (bufferReader != null) {
					bufferReader.close();
				}
			} catch (IOException e) {
				ProcessJobReturnMsg.exceptionPrintStackTrace(e);
			}
		}

		return returnStr;
	}

	// '&' is replaced first so the entities added afterwards are not escaped again; null is
	// returned unchanged.
	private String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	// Deletes depth-first and stops at the first child that cannot be removed, returning false and
	// leaving the rest.
	private boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// 目录此时为空，可以删除
		return dir.delete();
	}
	
	// Checks one pipe-delimited line against the layout the CSV path writes: tested at index 4,
	// failed at 5, and dimensions from 6 on, at least one of them non-blank. An empty string means
	// the line is valid.
	private String checkQEWSFile(String columnValueStr) {
		try {
			// split drops trailing empty fields, so "a|b|c|d|10|1|||" yields 6 parts and is
			// reported as not acceptable.
			String[] checkColumnValues = columnValueStr.split("\\|");
			if (checkColumnValues.length < 7) {
				return "This is not an acceptable QEWS .dat file for Attribute targeting setting API";
			}
			
			if(CheckDecl(checkColumnValues[4])) {
				return "Decimal fractions is illegal for Number of parts tested.";
			}
			
			if(CheckDecl(checkColumnValues[5])) {
				return "Decimal fractions is illegal for Number of parts failed.";
			}
			
			boolean isContainDim = false;
			for(int i=6;i<checkColumnValues.length;i++) {
				if(!checkColumnValues[i].trim().isEmpty()) {
					isContainDim = true;
					break;
				}
			}
			if(!isContainDim) {
				return "No dimension columns";
			}
		}catch(Exception e) {	
			e.printStackTrace();
			return "Invalid QEWS .dat file";
		}
		return "";
	}
	// Returns true only when the digits after the first '.' parse to a long above zero: "10.5" is
	// true and "10.0" is false. "10." or a non-numeric fraction throws NumberFormatException to
	// the caller.
	private boolean CheckDecl(String inputValue) {
		if(inputValue.contains(".")) {
			String qtyDecimal = inputValue.substring(inputValue.indexOf(".")+1);
	        if(Long.valueOf(qtyDecimal)>0) {
	        	return true;
	        }
		}
		return false;
	}
}
