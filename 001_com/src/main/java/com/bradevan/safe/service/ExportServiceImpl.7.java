package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Report;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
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
 * Spring bean registered as "ExportService" that writes report exports as CSV or XLS files under
 * the directory from the temp.file.location property. Every public method runs inside a
 * transaction.
 */
@Component("ExportService")
@Transactional
public class ExportServiceImpl implements ExportService {

	@Autowired
	private Environment env;

	private static final Logger LOGGER = LoggerFactory.getLogger(ExportServiceImpl.class);

	/**
	 * Fills worksheet row position + 1 and leaves row 0 for the header. A cell is created only for
	 * columns whose name has a valid entry in headerMap. Each such name must also be in
	 * columnPositionMap, or unboxing the missing Integer throws NullPointerException.
	 */
	public void createWsjfWorksheetRow(Map<String, String> headerMap, Map<String, String> rowData, int position,
			HSSFSheet worksheet, Map<String, Integer> columnPositionMap, HSSFWorkbook workbook) {

		HSSFRow row = worksheet.createRow((short) position + 1);

		if (PropertyValidator.isValid(headerMap.get("#"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("#").intValue());
			// Gives a 1-based sequence number, so position 0 goes to sheet row 1 and shows "#" as
			// 1.
			cell.setCellValue(position + 1);
		}
		if (PropertyValidator.isValid(headerMap.get("Feature ID"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Feature ID").intValue());
			// The cell is created even when the row has no usable value, so the column stays blank
			// rather than absent.
			if (PropertyValidator.isValid(rowData.get("Feature ID")) && rowData.get("Feature ID") != null)
				cell.setCellValue(rowData.get("Feature ID"));
		}
		if (PropertyValidator.isValid(headerMap.get("Title"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Title").intValue());
			if (PropertyValidator.isValid(rowData.get("Title")) && rowData.get("Title") != null)
				cell.setCellValue(rowData.get("Title"));
		}
		if (PropertyValidator.isValid(headerMap.get("Estimate"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Estimate").intValue());
			if (PropertyValidator.isValid(rowData.get("Estimate")) && rowData.get("Estimate") != null)
				cell.setCellValue(rowData.get("Estimate"));
		}
		if (PropertyValidator.isValid(headerMap.get("Status"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Status").intValue());
			if (PropertyValidator.isValid(rowData.get("Status")) && rowData.get("Status") != null)
				cell.setCellValue(rowData.get("Status"));
		}
		if (PropertyValidator.isValid(headerMap.get("Card Type"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Card Type").intValue());
			if (PropertyValidator.isValid(rowData.get("Card Type")) && rowData.get("Card Type") != null)
				cell.setCellValue(rowData.get("Card Type"));
		}
		if (PropertyValidator.isValid(headerMap.get("User-Business Value"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("User-Business Value").intValue());
			if (PropertyValidator.isValid(rowData.get("User-Business Value"))
					&& rowData.get("User-Business Value") != null)
				cell.setCellValue(rowData.get("User-Business Value"));
		}
		if (PropertyValidator.isValid(headerMap.get("Time Criticality"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Time Criticality").intValue());
			if (PropertyValidator.isValid(rowData.get("Time Criticality")) && rowData.get("Time Criticality") != null)
				cell.setCellValue(rowData.get("Time Criticality"));
		}
		if (PropertyValidator.isValid(headerMap.get("Risk Reduction(RR)/Opportunity Enablement(OE)"))) {
			HSSFCell cell = row.createCell(
					(short) columnPositionMap.get("Risk Reduction(RR)/Opportunity Enablement(OE)").intValue());
			if (PropertyValidator.isValid(rowData.get("Risk Reduction(RR)/Opportunity Enablement(OE)"))
					&& rowData.get("Risk Reduction(RR)/Opportunity Enablement(OE)") != null)
				cell.setCellValue(rowData.get("Risk Reduction(RR)/Opportunity Enablement(OE)"));
		}
		if (PropertyValidator.isValid(headerMap.get("Job Size"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Job Size").intValue());
			if (PropertyValidator.isValid(rowData.get("Job Size")) && rowData.get("Job Size") != null)
				cell.setCellValue(rowData.get("Job Size"));
		}
		if (PropertyValidator.isValid(headerMap.get("WSJF"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("WSJF").intValue());
			if (PropertyValidator.isValid(rowData.get("WSJF")) && rowData.get("WSJF") != null)
				cell.setCellValue(rowData.get("WSJF"));
		}

	}

	/**
	 * Sizes only the columns that have a cell in the header row. Any exception is discarded, so
	 * sizing never interrupts an export.
	 */
	private void autoSizeColumns(HSSFSheet sheet, int headerRowIndex) {
		try {
			// Checks that enough rows exist before asking for the header row.
			if ((sheet.getPhysicalNumberOfRows()) > headerRowIndex) {
				HSSFRow row = sheet.getRow(headerRowIndex);

				if (row != null) {
					Iterator<Cell> cellIterator = row.cellIterator();
					if (cellIterator != null) {
						while (cellIterator.hasNext()) {
							Cell cell = cellIterator.next();
							int columnIndex = cell.getColumnIndex();
							sheet.autoSizeColumn(columnIndex);

						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The file name is the current epoch millis plus ".csv", appended straight to
	 * temp.file.location, so that property must end with a path separator. Returns the path, or
	 * null when anything outside the per-feature try fails.
	 */
	private String writeReportsCSVFile(List<HashMap<String, Object>> features, List<Item> child,
			Map<String, HashMap<String, Object>> infoMap, Report report) {

		ICsvMapWriter writer = null;
		try {
			String fileName = new Date().getTime() + ".csv";
			String filePath = env.getProperty("temp.file.location") + fileName;

			FileOutputStream os = new FileOutputStream(filePath);
			writer = new CsvMapWriter(new OutputStreamWriter(os, "UTF-8"), CsvPreference.EXCEL_PREFERENCE);

			// One slot per selected column per comparison state: 3 columns × 2 states gives 6
			// header names.
			String[] completeHeader = new String[report.getSelectedColumns().size()
					* report.getComparisonStateKeys().size()];

			int index = 0;
			for (int j = 0; j < report.getSelectedColumns().size(); j++) {
				for (int k = 0; k < report.getComparisonStateKeys().size(); k++) {
					String headerKey = "";
					// Type 0 repeats the plain header for every state. Other types add the state
					// title, so header "Status" with state "Before" becomes "Status (Before)".
					if (report.getType() == 0) {
						headerKey = report.getSelectedColumns().get(j).get("header");
					} else {
						if (report.getSelectedColumns().get(j).get("value").equals("itemType")
								|| report.getSelectedColumns().get(j).get("value").equals("jiraKey")
								|| report.getSelectedColumns().get(j).get("value").equals("parent")) {
							// itemType, jiraKey and parent get one column, under the first state
							// only.
							if (k != 0)
								continue;
							headerKey = report.getSelectedColumns().get(j).get("header");
						} else {
							headerKey = report.getSelectedColumns().get(j).get("header") + " ("
									+ report.getComparisonStates().get(k).getTitle() + ")";
						}
					}
					completeHeader[index] = headerKey;
					index++;
				}
			}
			writer.writeHeader(completeHeader);
			// With no features the file contains only the header line.
			if (PropertyValidator.isValid(features)) {
				for (HashMap<String, Object> entry : features) {
					// "states" maps each comparison state key to that state's Item. A missing key
					// means the item is absent in that state, and its cells are written empty.
					HashMap<String, Item> itemStates = (HashMap<String, Item>) entry.get("states");
					HashMap<String, ? super Object> rowData = new HashMap<String, Object>();
					String parentKey = "";
					// Refreshes the team and sprint summaries in infoMap before valueByKey, which
					// receives infoMap, reads this feature's values.
					for (int i = 0; i < report.getComparisonStateKeys().size(); i++) {
						Item item = itemStates.get(report.getComparisonStateKeys().get(i));
						if (item != null) {
							putInfoInMap(item, infoMap);
						}
					}
					for (int j = 0; j < report.getSelectedColumns().size(); j++) {
						for (int k = 0; k < report.getComparisonStateKeys().size(); k++) {
							Item item = itemStates.get(report.getComparisonStateKeys().get(k));

							// Must build exactly the same names as the header loop above, because
							// the writer looks up each column's value in rowData by header name.
							String headerKey = "";
							if (report.getType() == 0) {
								headerKey = report.getSelectedColumns().get(j).get("header");
							} else {
								if (report.getSelectedColumns().get(j).get("value").equals("itemType")
										|| report.getSelectedColumns().get(j).get("value")
												.equals("jiraKey")
										|| report.getSelectedColumns().get(j).get("value")
												.equals("parent")) {
									if (k != 0)
										continue;
									headerKey = report.getSelectedColumns().get(j).get("header");

								} else {
									headerKey = report.getSelectedColumns().get(j).get("header") + " ("
											+ report.getComparisonStates().get(k).getTitle() + ")";
								}
							}
							if (item != null) {
								Object value = item.valueByKey(report.getSelectedColumns().get(j).get("value"), infoMap);
								if (PropertyValidator.isValid(value)) {

									// Remembers the feature's "Key" value for the parent column of
									// its sub-items. With several states, the last state that has
									// a valid value wins.
									if (report.getSelectedColumns().get(j).get("header").equals("Key")) {
										parentKey = value.toString();
									}
									rowData.put(headerKey, value.toString());
								} else {
									rowData.put(headerKey, "");
								}

							} else {
								rowData.put(headerKey, "");
							}
						}
					}
					// A failure while writing one feature or its sub-items is logged and the
					// export moves on to the next feature.
					try {
						writer.write(rowData, completeHeader);

						// Sub-item rows are written directly after their feature's row.
						ArrayList<HashMap<String, Object>> subItems = this.getSubItem(entry, child, infoMap, report);
						for (HashMap<String, Object> sEntry : subItems) {
							itemStates = (HashMap<String, Item>) sEntry.get("states");
							rowData = new HashMap<String, Object>();
							for (int i = 0; i < report.getComparisonStateKeys().size(); i++) {
								Item item = itemStates.get(report.getComparisonStateKeys().get(i));
								if (item != null) {
									putInfoInMap(item, infoMap);
								}
							}
							for (int j = 0; j < report.getSelectedColumns().size(); j++) {
								for (int k = 0; k < report.getComparisonStateKeys().size(); k++) {
									Item item = itemStates.get(report.getComparisonStateKeys().get(k));

									String colomnKey = report.getSelectedColumns().get(j).get("value");
									String headerKey = "";

									if (report.getType() == 0) {
										headerKey = report.getSelectedColumns().get(j).get("header");
									} else {
										if (report.getSelectedColumns().get(j).get("value")
												.equals("itemType")
												|| report.getSelectedColumns().get(j).get("value")
														.equals("jiraKey")
												|| report.getSelectedColumns().get(j).get("value")
														.equals("parent")) {
											if (k != 0)
												continue;
											headerKey = report.getSelectedColumns().get(j).get("header");
										} else {
											headerKey = report.getSelectedColumns().get(j).get("header") + " ("
													+ report.getComparisonStates().get(k).getTitle() + ")";
										}
									}
									if (item != null) {
										// Sub-items show the parent's key captured from the
										// feature row instead of their own value.
										if (colomnKey.equals("parent")) {
											rowData.put(headerKey, parentKey);
										} else {
											Object value = item.valueByKey(report.getSelectedColumns().get(j).get("value"),
													infoMap);
											if (PropertyValidator.isValid(value)) {
												rowData.put(headerKey, value.toString());
											} else {
												rowData.put(headerKey, "");
											}
										}
									}
								}
							}
							writer.write(rowData, completeHeader);
						}
					} catch (Exception e) {
						LOGGER.error(StringUtils.getTraceString(e));

					}
				}
			}
			writer.close();
			os.close();
			return filePath;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			// Null tells the caller that no file was produced.
			return null;
		} finally {
		}
	}
	
	/**
	 * Writes an .xls workbook with a bold grey header in row 0, then one row per feature followed
	 * by its sub-items. IOException propagates to the caller, unlike in the CSV variant.
	 */
	public String writeReportExcelFile(List<HashMap<String, Object>> features, List<Item> child, Map<String, HashMap<String, Object>> infoMap, Report report) throws IOException
	{

		String fileName = new Date().getTime() + ".xls";
		String filePath = env.getProperty("temp.file.location") + fileName;
		FileOutputStream file = new FileOutputStream(filePath);
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet worksheet = workbook.createSheet("Kendis Worksheet");
		// Sized for at most two comparison states per column. More states would index past
		// completeHeader.
		String[] completeHeader = new String[report.getSelectedColumns().size() * 2];
		
		int rowRndex = 0;
		
		HSSFRow row = worksheet.createRow((short) rowRndex++);
		
		int index=0;
		for(int j=0; j<report.getSelectedColumns().size(); j++){
			completeHeader[j] = report.getSelectedColumns().get(j).get("header");
			// Width is in 1/256 of a character, so 6400 is 25 characters.
			worksheet.setColumnWidth(j, 6400);
			for(int k=0; k<report.getComparisonStateKeys().size(); k++){
				
				if(report.getType() == 0){
					completeHeader[index] = report.getSelectedColumns().get(j).get("header");
				}else {
					if(report.getSelectedColumns().get(j).get("value").equals("itemType") || report.getSelectedColumns().get(j).get("value").equals("jiraKey") || report.getSelectedColumns().get(j).get("value").equals("parent")){
						if(k != 0)continue;
						completeHeader[index] = report.getSelectedColumns().get(j).get("header");
					}else {
						completeHeader[index] = report.getSelectedColumns().get(j).get("header")+" ("+report.getComparisonStates().get(k).getTitle()+")";
					}
				}
				// A new font and style are created for every header cell. The grey fill set after
				// gold is the one that takes effect.
				HSSFFont fontBold = workbook.createFont();
				fontBold.setBold(true);
				HSSFCell cell = row.createCell((short) index);
				HSSFCellStyle cellStyle = workbook.createCellStyle();
				cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
				cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				cellStyle.setFont(fontBold);
				cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.index);
				cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				cell.setCellStyle(cellStyle);
				cell.setCellValue(completeHeader[index]);
				index++;

			}
		}
		
		if(PropertyValidator.isValid(features)){
			
			// A new style is created for each cell until the first sub-item cell adds one to
			// cellStyleList. From then on, every cell reuses that last style.
			HSSFCellStyle cellStyle = null;
			ArrayList<HSSFCellStyle> cellStyleList = new ArrayList<HSSFCellStyle>();
			for(HashMap<String, Object> entry : features){
				HashMap<String, Item> itemStates =  (HashMap<String, Item>) entry.get("states");
				HashMap<String, ? super Object> rowData = new HashMap<String, Object>();
				
				HSSFRow rows = worksheet.createRow((short) rowRndex++);
				String parentKey = "";
				for(int i=0; i<report.getComparisonStateKeys().size(); i++){
					Item item = itemStates.get(report.getComparisonStateKeys().get(i));
					if(item != null){
						putInfoInMap(item, infoMap);
					}
				}
				index = 0;
				for(int j=0; j<report.getSelectedColumns().size(); j++){
					for(int k=0; k<report.getComparisonStateKeys().size(); k++){
						// Drops the second-state cell of itemType, jiraKey and parent, so each
						// appears once per row.
						if(k==1 && (report.getSelectedColumns().get(j).get("value").equals("itemType") || report.getSelectedColumns().get(j).get("value").equals("jiraKey") || report.getSelectedColumns().get(j).get("value").equals("parent"))){
							continue;
						}
						
						Item item = itemStates.get(report.getComparisonStateKeys().get(k));
						
						// index counts only written cells, so skipped states leave no empty
						// column.
						HSSFCell cell = rows.createCell((short)index);
						if(cellStyleList.size()==0){
							cellStyle = workbook.createCellStyle();
						}

						cellStyle.setWrapText(true);
						cell.setCellStyle(cellStyle);
						if(item != null)
						{
							Object value = item.valueByKey(report.getSelectedColumns().get(j).get("value"), infoMap);
							if(PropertyValidator.isValid(value)){
								if(report.getSelectedColumns().get(j).get("header").equals("Key")){
									parentKey = value.toString();
								}	
								cell.setCellValue(value.toString());
							}else{
								cell.setCellValue("");
							}
						}else{
							cell.setCellValue("");
						}
						index++;
					}
					
				}
				
				// Sub-item rows follow their feature row immediately and take the next row
				// numbers.
				ArrayList<HashMap<String, Object>> subItems = this.getSubItem(entry, child, infoMap, report);
				for(HashMap<String, Object> sEntry : subItems){
					itemStates = (HashMap<String, Item>) sEntry.get("states");
					rowData = new HashMap<String, Object>();
					rows = worksheet.createRow((short) rowRndex++);
					for(int i=0; i<report.getComparisonStateKeys().size(); i++){
						Item item = itemStates.get(report.getComparisonStateKeys().get(i));
						if(item != null){
							putInfoInMap(item, infoMap);
						}
					}
					index = 0;
					for(int j=0; j<report.getSelectedColumns().size(); j++){
						for(int k=0; k<report.getComparisonStateKeys().size();k++){
							if(k==1 && (report.getSelectedColumns().get(j).get("value").equals("itemType") || report.getSelectedColumns().get(j).get("value").equals("jiraKey") || report.getSelectedColumns().get(j).get("value").equals("parent"))){
								continue;
							}
							Item item = itemStates.get(report.getComparisonStateKeys().get(k));
							
							String colomnKey = report.getSelectedColumns().get(j).get("value");
							HSSFCell cell = rows.createCell((short)index);
							
							if(cellStyleList.size()==0){
								cellStyle = workbook.createCellStyle();
							}
							cellStyleList.add(cellStyle);
							cellStyle.setWrapText(true);
							cell.setCellStyle(cellStyle);
							if(item != null)
							{
								// Uses the key captured from the feature row above.
								if(colomnKey.equals("parent"))
								{
									cell.setCellValue(parentKey);
									
								}else{
									Object value = item.valueByKey(report.getSelectedColumns().get(j).get("value"), infoMap);
									if(PropertyValidator.isValid(value)){
										
										cell.setCellValue(value.toString());
									}else{
										cell.setCellValue("");
									}
								}
							}else{
								cell.setCellValue("");
							}
							index++;
						}
					}
				}
				
			}
	
			
		}	
		
		// The workbook is written and the stream closed before the file path is returned.
		workbook.write(file);
		file.flush();
		file.close();

		workbook.close();

		return filePath;
					
		
	}


	/**
	 * Stores comma-separated team and sprint titles and labels under the item id. Repeated teams
	 * or containers are listed once. For containers (T1 "Alpha", S1) and (T1, S2), teams is
	 * "Alpha" and sprints is "S1, S2". With no containers all four values are empty strings.
	 */
	private void putInfoInMap(Item item, Map<String, HashMap<String, Object>> infoMap) {
		StringBuilder teams = new StringBuilder();
		StringBuilder sprints = new StringBuilder();
		StringBuilder teamLabels = new StringBuilder();
		StringBuilder sprintLabels = new StringBuilder();
		if (PropertyValidator.isValid(item.getTeamContainers())) {
			HashMap<String, Boolean> map = new HashMap<>();
			for (int i = 0; i < item.getTeamContainers().size(); i++) {
				// Team and container ids share one seen-map.
				if (map.get(item.getTeamContainers().get(i).getTeam().getId()) == null) {
					map.put(item.getTeamContainers().get(i).getTeam().getId(), true);
					if (i > 0) {
						teams.append(", ");
						teamLabels.append(", ");
					}
					teams.append(item.getTeamContainers().get(i).getTeam().getTitle());
					teamLabels.append(item.getTeamContainers().get(i).getTeam().getLabel());
				}
				if (map.get(item.getTeamContainers().get(i).getContainer().getId()) == null) {
					if (i > 0) {
						sprints.append(", ");
						sprintLabels.append(", ");
					}
					map.put(item.getTeamContainers().get(i).getContainer().getId(), true);
					sprints.append(item.getTeamContainers().get(i).getContainer().getTitle());
					sprintLabels.append(item.getTeamContainers().get(i).getContainer().getLabel());
				}
			}
		}
		HashMap<String, Object> info = infoMap.get(item.getId());
		// Reuses an existing entry so its other keys survive. Only these four keys are
		// overwritten.
		if (info == null)
			info = new HashMap<>();
		info.put("teams", teams.toString());
		info.put("teamsLabel", teamLabels.toString());
		info.put("sprints", sprints.toString());
		info.put("sprintsLabel", sprintLabels.toString());
		infoMap.put(item.getId(), info);
	}

}
