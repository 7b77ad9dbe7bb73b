package com.bradevan.safe.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.repository.JiraFieldRepository;
import com.bradevan.safe.utils.Constants;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Writes export files into the folder named by temp.file.location and returns their paths.
 */
@Component("ExportService")
@Transactional
public class ExportServiceImpl implements ExportService {
	
	@Autowired
	private Environment env;

	@Autowired
	private JiraFieldRepository jiraFieldRepository;

	@Autowired
	private CustomFieldService customFieldService;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ExportServiceImpl.class);
	
	/**
	 * Builds the resync change-log workbook and returns the path of the written .xls file. The
	 * sections appear in this order: summary counts, removed, added, not updated, removed
	 * dependencies, objectives, errors. Failures are rethrown.
	 */
	@Override
	public String exportLogData(SessionBoard sessionBoard,HashMap<String, LinkedHashSet<HashMap<String, ? super Object>>> chunks, List<String> errors, HashMap<String, String> requestBody) throws Exception{
		try{
	        int excelRowIndex = 0;
	        Gson gson =new Gson();
			// A missing or non-numeric beforeFEA or beforeUS throws NumberFormatException here,
			// before any file is opened.
			Integer beforeFEA = new Integer(requestBody.get("beforeFEA")); 
			Integer beforeUS = new Integer(requestBody.get("beforeUS")); 
			String fileName = new Date().getTime() + ".xls";
			final String filePath = env.getProperty("temp.file.location") + fileName;
			FileOutputStream file = new FileOutputStream(filePath);
			HSSFWorkbook workbook = new HSSFWorkbook();
			HSSFSheet worksheet = workbook.createSheet("Resync Change Log");
			boolean ignoreChild = Boolean.parseBoolean(requestBody.get("ignoreChild"));

			LinkedHashSet<HashMap<String, ? super Object>> missingFEA = chunks
					.get("missingParent");
			LinkedHashSet<HashMap<String, ? super Object>> missingUS = chunks
					.get("missingChild");
			LinkedHashSet<HashMap<String, ? super Object>> newFEA = chunks
					.get("newParent");
			LinkedHashSet<HashMap<String, ? super Object>> newUS = chunks
					.get("newChild");
			LinkedHashSet<HashMap<String, ? super Object>> unsyncFEA = chunks
					.get("unsyncParent");
			LinkedHashSet<HashMap<String, ? super Object>> unsyncUS = chunks
					.get("unsyncChild");
			// The summary and item sections are written only when all four of these chunks are
			// present. Otherwise the sheet starts with the dependency section.
			if (missingFEA != null && missingUS != null && newFEA != null && newUS != null) {
				// The after count is before minus removed plus added. For example, 10 before with
				// 3 removed and 5 added gives 12, so the change column shows 2.
				Integer afterFEA  = beforeFEA - missingFEA.size() + newFEA.size();
				Integer afterUS = beforeUS - missingUS.size() + newUS.size();
				String text1 = sessionBoard.getSession().getParentItem()
						+ " Count Removed: " + missingFEA.size();
				String text2 = sessionBoard.getSession().getChildItem()
						+ " Count Removed: " + missingUS.size();
				String text3 = sessionBoard.getSession().getParentItem()
						+ " Count Added: " + newFEA.size();
				String text4 = sessionBoard.getSession().getChildItem()
						+ " Count Added: " + newUS.size();
				String text5 = sessionBoard.getSession().getParentItem()
						+ " Count not Updated: " + unsyncFEA.size();
				String text6 = sessionBoard.getSession().getChildItem()
						+ " Count not Updated: " + unsyncUS.size();
						
				List<Map<String, String>> innerTable = new ArrayList<Map<String, String>>();
				innerTable.add(new HashMap<String, String>() {
					{
						put("value", "title"); put("header", "Items");
					}
				});
				innerTable.add(new HashMap<String, String>() {
					{
						put("value", "before");put("header", "Before Sync");;
					}
				});
				innerTable.add(new HashMap<String, String>() {
					{
						put("value", "after");put("header", "After Sync");
					}
				});
				innerTable.add(new HashMap<String, String>() {
					{			
						put("value", "change");;put("header", "Change");
					}
				});
				LinkedHashSet<HashMap<String, ? super Object>> counts = new LinkedHashSet<HashMap<String, ? super Object>>();
				counts.add(new HashMap<String, Object>() {
					{
						put("title", "# of Feature");;
						put("before", beforeFEA);
						put("after", afterFEA);
						// This always equals newFEA.size() minus missingFEA.size(), because
						// afterFEA is derived from those sizes.
						put("change", (afterFEA - beforeFEA));
					}
				});
				// Boolean.parseBoolean gives false for a missing value, so the story row is
				// written unless ignoreChild is exactly "true" in any letter case.
				if (!ignoreChild) {
					counts.add(new HashMap<String, Object>() {
						{
							put("title", "# of Story");
							put("before", beforeUS);
							put("after", afterUS);
							put("change", (afterUS - beforeUS));
						}
					});
				}
				counts.add(new HashMap<String, Object>() {
					{
						put("title", "Dependencies");
						put("before", requestBody.get("beforeDeps"));
						put("after", requestBody.get("afterDeps"));
						// The before and after cells hold the raw request strings, but the change
						// is parsed. A missing or non-numeric value therefore throws instead of
						// writing a row.
						put("change", (Integer.parseInt(requestBody.get("afterDeps")) - (Integer.parseInt(requestBody.get("beforeDeps")))));
					}
				});
				counts.add(new HashMap<String, Object>() {
					{
						put("title", "Objectives Links");
						put("before", requestBody.get("beforeOlinks"));
						put("after", requestBody.get("afterOlinks"));
						put("change", (Integer.parseInt(requestBody.get("afterOlinks")) - (Integer.parseInt(requestBody.get("beforeOlinks")))));
					}
				});
				/** write change log file **/
				
				excelRowIndex = writeItemLogFile(HSSFColor.GOLD.index, "Change Log", workbook, worksheet, innerTable, counts, null, excelRowIndex);
				// Each call returns the next free row, so the index has to be passed along. The
				// order of these calls is the order of the sections in the sheet.
				excelRowIndex = writeItemLogFile(HSSFColor.RED.index, text1, workbook, worksheet, Constants.DEFAULT_HEADERS, missingFEA, null, excelRowIndex);
				excelRowIndex = writeItemLogFile(HSSFColor.RED.index, text2, workbook, worksheet, Constants.DEFAULT_HEADERS, missingUS, null, excelRowIndex);
				excelRowIndex = writeItemLogFile(HSSFColor.LIGHT_GREEN.index, text3, workbook, worksheet, Constants.DEFAULT_HEADERS, newFEA, null, excelRowIndex);
				excelRowIndex = writeItemLogFile(HSSFColor.LIGHT_GREEN.index, text4, workbook, worksheet, Constants.DEFAULT_HEADERS, newUS, null, excelRowIndex);
				excelRowIndex = writeItemLogFile(HSSFColor.LIGHT_YELLOW.index, text5, workbook, worksheet, Constants.DEFAULT_HEADERS, unsyncFEA, null, excelRowIndex);
				excelRowIndex = writeItemLogFile(HSSFColor.LIGHT_YELLOW.index, text6, workbook, worksheet, Constants.DEFAULT_HEADERS, unsyncUS, null, excelRowIndex);    
	        }
			
			String dependencyData = requestBody.get("dependencyData");
			if (PropertyValidator.isValid(dependencyData)) {
				// dependencyData arrives URL-encoded and must be decoded before it is parsed as a
				// JSON array.
				dependencyData = URLDecoder.decode(dependencyData, "UTF-8");
				JSONArray JSONArray = new JSONArray(dependencyData);
				String viewType = requestBody.get("viewType");
				List<Map<String, String>> despDataMap = prepareDepsDataForExcelExport(JSONArray, viewType);
	        	String header[] = new String[] { "From", "To", "From Item", "Link Type", "To Item" ,"Status" };
	        	if(PropertyValidator.isValid(despDataMap)) {
	        		// One blank row is left before the dependency heading.
	        		excelRowIndex++;
		            HSSFRow title_heading = worksheet.createRow((short) (excelRowIndex++));
	        		HSSFCell box = title_heading.createCell(0);
	        		box.setCellValue("" + (despDataMap.size()) + " Dependencies removed from the board");
	        		
	        		Map<String, Integer> columnPositionMap = createWorkSheetHeaders(excelRowIndex , header, worksheet, workbook);

	                Map<String, String> headerMap = stringArrayToMap(header);
				    for (Map<String, String> userStory : despDataMap) {
				    	createDepWorksheetRow(headerMap, userStory, excelRowIndex, worksheet, columnPositionMap, workbook);
				        excelRowIndex++;
				    }
	        	}
			}
			if(PropertyValidator.isValid(requestBody.get("itemIds"))) {
				// Two blank rows separate the objectives section from the one before it.
				excelRowIndex++;
				excelRowIndex++;
				List<HashMap<String, String>> objectiveHeader  = new ArrayList<HashMap<String, String>>();
				objectiveHeader.add(new HashMap<String, String>() {
					{
						put("value", "name");
						put("header", "Objective Group Name");
					}
				});
				objectiveHeader.add(new HashMap<String, String>() {
					{
						put("value", "title");
						put("header", "Title");
					}
				});
				objectiveHeader.add(new HashMap<String, String>() {
					{
						put("value", "plan");
						put("header", "BV Plan");
					}
				});
				objectiveHeader.add(new HashMap<String, String>() {
					{
						put("value", "actual");
						put("header", "BV Actual");
					}
				});
				objectiveHeader.add(new HashMap<String, String>() {
					{
						put("value", "type");
						put("header", "Objective Type");
					}
				});
				objectiveHeader.add(new HashMap<String, String>() {
					{
						put("value", "links");
						put("header", "Linked Items");
					}
				});
				sessionBoard.setIsResyncing(Boolean.TRUE);
				HashMap<String , Object> map = new HashMap<>();
				TypeToken<List<String>> T = new TypeToken<List<String>>() {};
			    List<String> itemIds = gson.fromJson(requestBody.get("itemIds"), T.getType());
			    TypeToken<Map<String , String>> T2 = new TypeToken<Map<String , String>>() {};
			    Map<String , String> jiraKeyByItemId = gson.fromJson(requestBody.get("jiraKeyByItemId"), T2.getType());
			    for(int i = 0 ; i < itemIds.size() ; i++) {
			    	Item jiraKeyItem = new Item();
			    	// An item id with no entry in jiraKeyByItemId gets a stub Item whose Jira key
			    	// is null. Gson returns null for absent JSON, so jiraKeyByItemId must be sent
			    	// whenever itemIds is.
			    	jiraKeyItem.setJiraKey(jiraKeyByItemId.get(itemIds.get(i)));
			    	map.put(itemIds.get(i), jiraKeyItem);
			    }
			    if(PropertyValidator.isValid(sessionBoard.getTeams())) {
				    for(int i = 0 ; i < sessionBoard.getTeams().size() ; i++) {
				    	// Team ids share this map with item ids, so a team whose id matches an
				    	// item id replaces that item's stub.
				    	map.put(sessionBoard.getTeams().get(i).getId(), sessionBoard.getTeams().get(i));
				    }	
			    }
				HSSFRow title_heading = worksheet.createRow((short) (excelRowIndex++));
        		HSSFCell box = title_heading.createCell(0);
        		box.setCellValue(" Objectives with Impact on Links " );
        		excelRowIndex = writeObjectiveExcelFile(excelRowIndex, worksheet, workbook, sessionBoard, map, objectiveHeader);
			}
			if (PropertyValidator.isValid(errors) || PropertyValidator.isValid(requestBody.get("errors"))) {
				TypeToken<List<String>> T = new TypeToken<List<String>>() {};
				// keep the passed errors when the request carries none
				if (PropertyValidator.isValid(requestBody.get("errors"))) {
					errors = gson.fromJson(requestBody.get("errors"), T.getType());
				}
				List<Map<String, String>> errorHeader  = new ArrayList<Map<String, String>>();
				errorHeader.add(new HashMap<String, String>() {
					{
						put("value", "message");
						put("header", "Message");
					}
				});
				errorHeader.add(new HashMap<String, String>() {
					{
						put("value", "detail");
						put("header", "Detail");
					}
				});
				// The returned row index is not kept because this is the last section.
				writeItemLogFile(HSSFColor.RED.index, "Jira Errors", workbook, worksheet, errorHeader, null, errors, excelRowIndex);
	        }
			// Columns are sized once at the end so the widths fit every section.
			autoSizeColumns(worksheet, 0);
			workbook.write(file);
			file.flush();
			file.close();
			return filePath;
		}catch(JSONException e){
			throw e;
		}catch(IOException e){
			throw e;
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * Appends the names of the session's additional Jira fields to the header and maps each Jira
	 * id to its name in headerMap. When nothing is added, the header is returned unchanged.
	 */
	private String[] putJiraFieldsHeader(String header[], Map<String, String> headerMap, SessionBoard sessionBoard) {
		// Boolean.TRUE.equals treats a null flag as disabled.
		if (Boolean.TRUE.equals(sessionBoard.getSession().getAdditionalFieldsEnabled())) {
			boolean added = false;
			Set<ItemJiraFieldMap> extraFields = sessionBoard.getSession().combineAdditionalFields(null,
					null, true, null);
			// This uses the account of the first ALM configuration only, so the session needs at
			// least one configuration.
			String almAccountId = sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount().getId();
			List<String> jiraIds = new ArrayList<>();
			for (ItemJiraFieldMap field : extraFields) {
				jiraIds.add(field.getKey());
			}
			List<JiraField> jiraFields = jiraFieldRepository.findByJiraIdInAndAlmAccountId(jiraIds, almAccountId);
			// New columns follow the order of the repository result, not the order of extraFields.
			// Jira ids that are not found add no column.
			String[] newHeaders = new String[jiraFields.size()];
			for(int i = 0 ; i < jiraFields.size() ; i++) {
				headerMap.put(jiraFields.get(i).getJiraId(), jiraFields.get(i).getName());
				newHeaders[i] = jiraFields.get(i).getName();
				added = true;
			}
			if(added) {
				// Jira columns are appended only when at least one field was found.
				header = (String[]) ArrayUtils.addAll(header, newHeaders);
			}
		}
		return header;
	}
	
	// returns null when the default layout has no Kendis custom fields
	private String[] putKendisFieldsHeader(String header[], Map<String, String> headerMap) {
		Map<String, Object> customFieldObj = customFieldService.getKendisCustomFieldsFromDefaultLayout(EnumKendis.KENDIS_ONLY_CARD.getCode());
		if(PropertyValidator.isValid(customFieldObj)) {
			@SuppressWarnings("unchecked")
			List<Fields> fields = (List<Fields>)customFieldObj.get("fields");
			if(PropertyValidator.isValid(fields)) {
				String[] newHeaders = new String[fields.size()];
				for(int i = 0 ; i < fields.size() ; i++) {
					headerMap.put(fields.get(i).getId(), fields.get(i).getTitle());
					newHeaders[i] = fields.get(i).getTitle();
				}
				header = (String[]) ArrayUtils.addAll(header, newHeaders);
				return header;
			}
		}
		return null;

	}
	
	/**
	 * Writes items as UTF-8 CSV under temp.file.location with base, Jira and Kendis columns, and
	 * returns the file path.
	 */
	private String writeCSVFile(String headers, List<Item> features, SessionBoard sessionBoard, boolean servicenow) {
		int i = 1;
		ICsvMapWriter writer = null; 
		String[] header = headers.split(",");
		Map<String, String> headerMap =  stringArrayToMap(header);
		if(!servicenow) {
			// ServiceNow exports skip the Jira field columns, but both kinds of export get the
			// Kendis field columns.
			header = putJiraFieldsHeader(header, headerMap, sessionBoard);
		}
		String[] kendisFieldsHeader = putKendisFieldsHeader(header, headerMap);
		if(kendisFieldsHeader != null) {
			header = kendisFieldsHeader;
		}
		try{
			String fileName = new Date().getTime() + ".csv";
			String filePath = env.getProperty("temp.file.location") + "/"+ fileName;
			FileOutputStream os = new FileOutputStream(filePath);
			writer = new CsvMapWriter(new OutputStreamWriter(os,"UTF-8"), CsvPreference.EXCEL_PREFERENCE);
			// The same array is used for the header row and every data row, which keeps the values
			// aligned under their headers.
			final String[] completeHeader = header;
			writer.writeHeader(completeHeader);
			if(PropertyValidator.isValid(features)){
				for(Item item : features){
					HashMap<String, ? super Object> rowData =  null;
					if(servicenow) {
						rowData = getRowServiceNow(headerMap, item, i, sessionBoard);
					}else {
						rowData = exportItemsCSVRow(headerMap, item, i, sessionBoard);
					}
					// Rows that come back null are skipped and do not use up a sequence number. i
					// counts only written rows and starts at 1.
					if(rowData != null) {
						i++;
						// A row that fails to write is logged and dropped, and the rest of the
						// file is still written.
						try{
							writer.write(rowData, completeHeader);
						}catch(Exception e){
							LOGGER.error(StringUtils.getTraceString(e));
						}
					}
				}
			}
			writer.close();
			os.close();
			return filePath;
		}catch(Exception e){
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return null;
	}

	private String writeDepsCSVFile(String headers, List<Map<String, String>> despDataMap){
		int i = 1;
		ICsvMapWriter writer = null; 
		String[] header = headers.split(",");
		try{
			String fileName = new Date().getTime() + ".csv";
			String filePath = env.getProperty("temp.file.location") + fileName;
			FileOutputStream os = new FileOutputStream(filePath);
			writer = new CsvMapWriter(new OutputStreamWriter(os,"UTF-8"), CsvPreference.EXCEL_PREFERENCE);
			final String[] completeHeader = header;
			writer.writeHeader(completeHeader);
			if(PropertyValidator.isValid(despDataMap)){
				for(Map<String, String> row : despDataMap){
					// This fills the "#" column with a 1-based sequence by changing the caller's
					// row maps.
					row.put("#", ""+ i++);
					try{
						writer.write(row, completeHeader);
					}catch(Exception e){
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}
			}
			writer.close();
			os.close();
			return filePath;
		}catch(Exception e){
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return null;
	}

	private String writeWsjfCSVFile(String headers, List<Map<String, String>> despDataMap){
		int i = 1;
		ICsvMapWriter writer = null; 
		String[] header = headers.split(",");
		try{
			String fileName = new Date().getTime() + ".csv";
			String filePath = env.getProperty("temp.file.location") + fileName;
			FileOutputStream os = new FileOutputStream(filePath);
			writer = new CsvMapWriter(new OutputStreamWriter(os,"UTF-8"), CsvPreference.EXCEL_PREFERENCE);
			final String[] completeHeader = header;
			writer.writeHeader(completeHeader);
			if(PropertyValidator.isValid(despDataMap)){
				for(Map<String, String> row : despDataMap){
					// This fills the "#" column with a 1-based sequence by changing the caller's
					// row maps.
					row.put("#", ""+ i++);
					try{
						writer.write(row, completeHeader);
					}catch(Exception e){
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}
			}
			writer.close();
			os.close();
			return filePath;
		}catch(Exception e){
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return null;
	}

	public String writeWsjfExcel(String headers, List<Map<String, String>> despDataMap) throws IOException{			
			String[] header = headers.split(",");
			Map<String, String> headerMap =  stringArrayToMap(header);
			String fileName = new Date().getTime() + ".xls";
			final String filePath = env.getProperty("temp.file.location") + fileName;
			FileOutputStream file = new FileOutputStream(filePath);
			HSSFWorkbook workbook = new HSSFWorkbook();
			HSSFSheet worksheet = workbook.createSheet("Wsjf Worksheet");
			int position_index = 0;

			Map<String, Integer> columnPositionMap = createWorkSheetHeaders(0, header, worksheet, workbook);

			if(PropertyValidator.isValid(despDataMap)){
				for(Map<String, String> userStory : despDataMap){
					createWsjfWorksheetRow(headerMap, userStory, position_index, worksheet, columnPositionMap, workbook);
					position_index++;
				}			
			}
			autoSizeColumns(worksheet, 0);
			workbook.write(file);
			file.flush();
			file.close();
			return filePath;
	}
		
	/**
	 * Each header maps to itself. Duplicate headers collapse into one entry, and a null or empty
	 * array gives an empty map.
	 */
	private Map<String, String> stringArrayToMap(String[] arr) {
		Map<String, String> hashMap = new HashMap<String, String>();
		if(PropertyValidator.isValid(arr)) {
			for(String val : arr) {
				hashMap.put(val, val);
			}
		}
		return hashMap;
	}

}
