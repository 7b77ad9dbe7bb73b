package com.bradevan.safe.service;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Objective;
import com.bradevan.safe.persistence.entity.ObjectiveValue;
import com.bradevan.safe.persistence.entity.Report;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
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
 * Every public method here runs inside a transaction.
 */
@Component("ExportService")
@Transactional
public class ExportServiceImpl implements ExportService{
	
	@Autowired
    private Environment env;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ExportServiceImpl.class);
	
	/**
	 * Builds the child rows of one entry. childIndexes in infoMap are positions in child, so they
	 * must be in range for that list.
	 */
	private ArrayList<HashMap<String, Object>> getSubItem(HashMap<String, Object> entry, List<Item> child, Map<String, HashMap<String, Object>> infoMap, Report report) {
		
		@SuppressWarnings("unchecked")
		HashMap<String, Item> itemStates = (HashMap<String, Item>) entry.get("states");
		
		HashMap<String, Object> tempMap = new HashMap<String, Object>();
		
		ArrayList<HashMap<String, Object>> subItems = new ArrayList<HashMap<String, Object>>();
		
		// State keys are visited in report order, and a state with no item or no recorded
		// childIndexes contributes nothing.
		for(int k = 0; k<report.getComparisonStateKeys().size(); k++) {
			String stateKey = report.getComparisonStateKeys().get(k);
			Item item = itemStates.get(stateKey);
			
			if(item!=null && infoMap.get(item.getId())!=null && infoMap.get(item.getId()).get("childIndexes")!=null) {
				@SuppressWarnings("unchecked")
				List<Integer> childIndex = (List<Integer>) infoMap.get(item.getId()).get("childIndexes");
				for(Integer ind : childIndex) {
					Item subItem = child.get(ind);
					
					String uniqueId;
					
					// Type 0 keys children by their own id. Other types key them by the item they
					// originate from, falling back to the id, so copies of one item line up across
					// states.
					if(report.getType() == 0) {
						uniqueId = subItem.getId();
					}else {
						uniqueId = subItem.getOriginItemId();
						if(uniqueId == null) {
							uniqueId = subItem.getId();
						}
					}
					
					// Children of different comparison states that share a uniqueId are merged
					// into one entry. Its "states" map collects one child per state key, so the
					// first state that holds the child fixes the entry's position in the result.
					if(tempMap.get(uniqueId) == null) {
						HashMap<String, Object> mapEntry = new HashMap<String, Object>();
						mapEntry.put("id", subItem.getId());
						
						if(item.getJiraId()!=null) {
							mapEntry.put("jiraId", subItem.getJiraId());
						}
						
						HashMap<String, Item> states = new HashMap<String, Item>();
						states.put(stateKey, subItem);
						
						mapEntry.put("states", states);
						subItems.add(mapEntry);
						
						tempMap.put(uniqueId, mapEntry);
					}else {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> mapEntry = (HashMap<String, Object>) tempMap.get(uniqueId);
						@SuppressWarnings("unchecked")
						HashMap<String, Item> states = (HashMap<String, Item>) mapEntry.get("states");
						states.put(stateKey, subItem);
					}
				}
			}
		}
		
		return subItems;
	}
	
	@Override
	public String exportObjectiveData(int exportAs, SessionBoard sessionBoard, HashMap<String, Object> map, List<HashMap<String, String>> columns) {
		
		// 0 selects CSV; any other value selects the binary .xls format.
		if(exportAs == 0) {
			return writeObjectCSVFile(sessionBoard, map, columns);
		}else {
			FileOutputStream file;
			try {
				
				String fileName = new Date().getTime()+".xls";
				// The file name is appended directly to the configured location, so that property
				// must end with a path separator.
				String filePath = env.getProperty("temp.file.location")+fileName;
				file = new FileOutputStream(filePath);
				HSSFWorkbook workbook = new HSSFWorkbook();
				HSSFSheet worksheet = workbook.createSheet("Kendis Worksheet");
				
				writeObjectiveExcelFile(0, worksheet, workbook,  sessionBoard, map, columns);
				workbook.write(file);
				file.flush();
				// The stream is closed before the path is returned, so callers read a complete
				// file.
				file.close();
				
				return filePath;
			} catch (IOException e) {
				LOGGER.error(StringUtils.getTraceString(e));
				// A failed .xls export returns an empty string, while a failed CSV export returns
				// null.
				return "";
			}
		}
	}

	@SuppressWarnings("deprecation")
	private String writeObjectCSVFile(SessionBoard sessionBoard, HashMap<String, Object> map, List<HashMap<String, String>> columns) {
		
        ICsvMapWriter writer = null;
        try {
 
            String fileName = new Date().getTime()+".csv";
            String filePath = env.getProperty("temp.file.location")+fileName;
            FileOutputStream os = new FileOutputStream(filePath);
 
            writer = new CsvMapWriter(new OutputStreamWriter(os, "UTF-8"), CsvPreference.EXCEL_PREFERENCE);
             
            String[] completeHeader = new String[columns.size()];
            
            for(int j=0; j<columns.size(); j++) {
            	completeHeader[j] = columns.get(j).get("header");
            }
            
            writer.writeHeader(completeHeader);
            
            if(PropertyValidator.isValid(sessionBoard.getObjectiveIds())) {
	            // Row order follows getObjectiveIds, and each id must have an entry in
	            // getObjectivesMap.
	            for(String oid : sessionBoard.getObjectiveIds()) {
	            	List<ObjectiveValue> ovalues = sessionBoard.getObjectivesMap().get(oid).getValues();
	            	if(PropertyValidator.isValid(ovalues)) {
	            		for(int j=0; j<ovalues.size(); j++) {
		            		HashMap<String, ? super Object> rowData = new HashMap<String, Object>();
		            		for(int c=0; c<columns.size(); c++) {
		            			// Each row is keyed by header text, so two columns with the same
		            			// header share one cell value, taken from the later column.
		            			rowData.put(columns.get(c).get("header"), ovalues.get(j).valueByKey(columns.get(c).get("value"), sessionBoard.getObjectivesMap().get(oid), map));
		            		}
		            		
		            		// The header array fixes the column order of every written row.
		            		writer.write(rowData, completeHeader);
		            	}
	            	}
	            }
            }
            
            writer.close();
            os.close();
            
            return filePath;
 
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return null;
	}

	/**
	 * Writes a header row at rowRndex followed by one row per objective value and returns the next
	 * free row index. Any exception is logged, not thrown, and the index reached so far is
	 * returned.
	 */
	public int writeObjectiveExcelFile (int rowRndex, HSSFSheet worksheet, HSSFWorkbook workbook, SessionBoard sessionBoard, HashMap<String, Object> map, List<HashMap<String, String>> columns) throws IOException {
	     
	    try{
	    	String[] completeHeader = new String[columns.size()];
	    	int startPoint = rowRndex;
			//Create row for columns names
			HSSFRow row = worksheet.createRow((short)rowRndex++);
	        
	        //add columns names to first row
	        for(int j=0; j<columns.size(); j++) {
            	completeHeader[j] = columns.get(j).get("header");
            	
            	HSSFCell cell = row.createCell((short)j);
            	HSSFCellStyle cellStyle = workbook.createCellStyle();
    	        cellStyle.setFillForegroundColor((short) IndexedColors.GOLD.index);
    	        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    	        cell.setCellStyle(cellStyle);
    	        
    	        cell.setCellValue(completeHeader[j]);
            }
	        int ovCounts = 0;
	        
	        if(PropertyValidator.isValid(sessionBoard.getObjectiveIds())) {
	        	for(String oid : sessionBoard.getObjectiveIds()) {
	        		List<ObjectiveValue> ovalues = sessionBoard.getObjectivesMap().get(oid).getValues();
	        		if(PropertyValidator.isValid(ovalues)) {
	        			for(int j=0; j<ovalues.size(); j++) {
	        				// Boolean.TRUE.equals keeps a null flag from being unboxed. While
	        				// resyncing, a value is written only if it links to at least one key
	        				// of map and its "links" value passes validation.
	        				if(Boolean.TRUE.equals(sessionBoard.getIsResyncing())) {
	        						if(sessionBoard.getIsResyncing()) {
	        							
	        							boolean skip = true;
	        							
	        							if(PropertyValidator.isValid(ovalues.get(j)) && PropertyValidator.isValid(ovalues.get(j).getItemIds())) {
	        								for(int i=0; i<ovalues.get(j).getItemIds().size(); i++) {
		        								if(map.containsKey(ovalues.get(j).getItemIds().get(i))) {
		        									skip = false;
		        									break;
		        								}
		        							}
	        							}
	        							
	        							if(skip) {
	        								continue;
	        							}
	        						}

	        						// Only the validity of this string is used, as a second filter
	        						// after the item-link check.
	        						String value = ovalues.get(j).valueByKey("links", sessionBoard.getObjectivesMap().get(oid), map).toString();
									if(!PropertyValidator.isValid(value)){
										continue;
									}
	        				}
	        				
	        				// Counts only the rows actually written, so skipped values do not stop
	        				// the rewind below.
	        				ovCounts++;
							HSSFRow rows = worksheet.createRow((short)rowRndex++);
	        				
	        				for(int c=0; c<columns.size(); c++) {
	        					
	        					HSSFCell cell = rows.createCell((short)c);
	        					cell.setCellValue(ovalues.get(j).valueByKey(columns.get(c).get("value"), sessionBoard.getObjectivesMap().get(oid), map).toString());
				        	
				        	}
	        			}
	        		}
	        	}
	        }
	        
	        //if there are no changes in hierarchy
	        if(Boolean.TRUE.equals(sessionBoard.getIsResyncing()) && ovCounts == 0) {
	        	worksheet.removeRow(worksheet.getRow(rowRndex - 1));
	        	worksheet.removeRow(worksheet.getRow(rowRndex - 2));
	        	
	        	// When a resync writes no value rows, the returned index goes back to startPoint
	        	// so the next block is written from there.
	        	rowRndex = startPoint;
			}
	    }catch(Exception e) {
	    	LOGGER.error(StringUtils.getTraceString(e));
	    }
		return rowRndex;
	}
	
	/**
	 * Writes an optional title, a header and the data rows, then the same title, a header and one
	 * row per error. It returns the next free row index. Each header map needs "header" for the
	 * caption and "value" for the key read from each data entry.
	 */
	public int writeItemLogFile(int colorIndex, String title, HSSFWorkbook workbook, HSSFSheet worksheet, List<Map<String, String>> completeHeader, Collection<HashMap<String, ? super Object>> list, List<String> errors, int excelRowIndex) throws IOException{
		
		HSSFCellStyle cellStyle = workbook.createCellStyle();
		HSSFCellStyle cellStyle2 = workbook.createCellStyle();
		HSSFCellStyle cellStyle3 = workbook.createCellStyle();
        cellStyle.setFillForegroundColor((short) colorIndex);
        // Only GOLD adds thin borders, to header cells and to data cells. Any other color only
        // fills the header row.
        if(colorIndex == HSSFColor.GOLD.index) {
        	cellStyle.setBorderBottom(BorderStyle.THIN);
        	cellStyle.setBorderTop(BorderStyle.THIN);
        	cellStyle.setBorderRight(BorderStyle.THIN);
        	cellStyle.setBorderLeft(BorderStyle.THIN);
        	
        	cellStyle2.setBorderBottom(BorderStyle.THIN);
        	cellStyle2.setBorderTop(BorderStyle.THIN);
        	cellStyle2.setBorderRight(BorderStyle.THIN);
        	cellStyle2.setBorderLeft(BorderStyle.THIN);
        }
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        
        cellStyle3.setFillForegroundColor((short) colorIndex);
        cellStyle3.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		
		if(PropertyValidator.isValid(list)) {

		    if(PropertyValidator.isValid(title)) {
		    	// When the block does not start at the top of the sheet, one blank row is left
		    	// before the title. Starting at 5, row 5 stays blank, the title goes on 6, the
		    	// header on 7 and data from 8.
		    	if(excelRowIndex>0) {
			    	excelRowIndex++;
		    	}
		        
		        HSSFRow title_heading = worksheet.createRow((short)excelRowIndex++);
		        HSSFCell box = title_heading.createCell(0);
		        //Add the title for the group
		        box.setCellValue(title);
				
		    }
			
		    //Column headers with background colors
			HSSFRow row = worksheet.createRow((short)excelRowIndex++);
			int index=0;
	        for(int j=0; j<completeHeader.size(); j++) {
            	HSSFCell cell = row.createCell((short)index);
            	cell.setCellStyle(cellStyle);
            	cell.setCellValue(completeHeader.get(j).get("header"));
            	index++;
            }
	        
	        //Add rows
	        for (Map<String, ? super Object> entry : list) {
	        	HSSFRow rows = worksheet.createRow((short)excelRowIndex++);
	        	index = 0;
	        	for(int j=0; j<completeHeader.size(); j++) {
	        		Object value = entry.get(completeHeader.get(j).get("value"));
	        		
		        	HSSFCell cell = rows.createCell((short)index);
			        if(PropertyValidator.isValid(value)) {
			        	cell.setCellValue(value.toString());
		        	}else {
		        		cell.setCellValue("");
		        	}

			        if(colorIndex == HSSFColor.GOLD.index) {
			        	cell.setCellStyle(cellStyle2);
		        	}
			        index++;
		        }
	        }
		}
		
		if(PropertyValidator.isValid(errors)) {
			
			if(PropertyValidator.isValid(title)) {
		    	if(excelRowIndex>0) {
			    	excelRowIndex++;
		    	}
		        
		        HSSFRow title_heading = worksheet.createRow((short)excelRowIndex++);
		        HSSFCell box = title_heading.createCell(0);
		        //Add the title for the group
		        box.setCellValue(title);
				
		    }
			
		    //Column headers with background colors
			HSSFRow row = worksheet.createRow((short)excelRowIndex++);
			int index=0;
	        for(int j=0; j<completeHeader.size(); j++) {
            	HSSFCell cell = row.createCell((short)index);
            	cell.setCellStyle(cellStyle3);
            	cell.setCellValue((String)completeHeader.get(j).get("header"));
            	index++;
            }
	        
	        //Add rows
	        for (String entry : errors) {
	        	HSSFRow rows = worksheet.createRow((short)excelRowIndex++);
	        	index = 0;
	        	// Each error string holds its column values joined by this marker, in header
	        	// order.
	        	String[] msg = entry.split("<kendis-error></kendis-error>");
	        	for(int j=0; j<completeHeader.size(); j++) {
	        		// With fewer segments than headers, the last segment fills the remaining
	        		// columns. For example, "a<kendis-error></kendis-error>b" under three headers
	        		// gives a, b, b. String.split drops trailing empty segments, so an empty entry
	        		// yields one empty segment.
	        		Object value = msg[j < msg.length ? j : (msg.length-1)];
	        		
		        	HSSFCell cell = rows.createCell((short)index);
			        if(PropertyValidator.isValid(value)) {
			        	cell.setCellValue(value.toString());
		        	}else {
		        		cell.setCellValue("");
		        	}

			        index++;
		        }
	        }
		}

        return excelRowIndex;
	}
	
	/**
	 * Sizes only the columns that have a cell in the given row. It does nothing when the sheet has
	 * no more physical rows than that index.
	 */
	private void autoSizeColumns(XSSFSheet sheet, int excelRowIndex) throws Exception {
	    if (sheet.getPhysicalNumberOfRows() > excelRowIndex) {
	    	XSSFRow row = sheet.getRow(excelRowIndex);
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
	}
	
	/**
	 * Same layout as the .xls overload, written to an .xlsx workbook.
	 */
	public int writeItemLogFile(int colorIndex, String title, XSSFWorkbook workbook, XSSFSheet worksheet, List<Map<String, String>> completeHeader, Collection<HashMap<String, ? super Object>> list, List<String> errors, int excelRowIndex) throws IOException{
		
		XSSFCellStyle cellStyle = workbook.createCellStyle();
		XSSFCellStyle cellStyle2 = workbook.createCellStyle();
		XSSFCellStyle cellStyle3 = workbook.createCellStyle();
        cellStyle.setFillForegroundColor((short) colorIndex);
        if(colorIndex == HSSFColor.GOLD.index) {
        	cellStyle.setBorderBottom(BorderStyle.THIN);
        	cellStyle.setBorderTop(BorderStyle.THIN);
        	cellStyle.setBorderRight(BorderStyle.THIN);
        	cellStyle.setBorderLeft(BorderStyle.THIN);
        	
        	cellStyle2.setBorderBottom(BorderStyle.THIN);
        	cellStyle2.setBorderTop(BorderStyle.THIN);
        	cellStyle2.setBorderRight(BorderStyle.THIN);
        	cellStyle2.setBorderLeft(BorderStyle.THIN);
        }
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        
        cellStyle3.setFillForegroundColor((short) colorIndex);
        cellStyle3.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		
		if(PropertyValidator.isValid(list)) {

		    if(PropertyValidator.isValid(title)) {
		    	if(excelRowIndex>0) {
			    	excelRowIndex++;
		    	}
		        
		        XSSFRow title_heading = worksheet.createRow((short)excelRowIndex++);
		        XSSFCell box = title_heading.createCell(0);
		        //Add the title for the group
		        box.setCellValue(title);
				
		    }
			
		    //Column headers with background colors
			XSSFRow row = worksheet.createRow((short)excelRowIndex++);
			int index=0;
	        for(int j=0; j<completeHeader.size(); j++) {
            	XSSFCell cell = row.createCell((short)index);
            	cell.setCellStyle(cellStyle);
            	cell.setCellValue(completeHeader.get(j).get("header"));
            	index++;
            }
	        
	        //Add rows
	        for (Map<String, ? super Object> entry : list) {
	        	XSSFRow rows = worksheet.createRow((short)excelRowIndex++);
	        	index = 0;
	        	for(int j=0; j<completeHeader.size(); j++) {
	        		Object value = entry.get(completeHeader.get(j).get("value"));
	        		
		        	XSSFCell cell = rows.createCell((short)index);
			        if(PropertyValidator.isValid(value)) {
			        	cell.setCellValue(value.toString());
		        	}else {
		        		cell.setCellValue("");
		        	}

			        if(colorIndex == HSSFColor.GOLD.index) {
			        	cell.setCellStyle(cellStyle2);
		        	}
			        index++;
		        }
	        }
		}
		
		if(PropertyValidator.isValid(errors)) {
			
			if(PropertyValidator.isValid(title)) {
		    	if(excelRowIndex>0) {
			    	excelRowIndex++;
		    	}
		        
		        XSSFRow title_heading = worksheet.createRow((short)excelRowIndex++);
		        XSSFCell box = title_heading.createCell(0);
		        //Add the title for the group
		        box.setCellValue(title);
				
		    }
			
		    //Column headers with background colors
			XSSFRow row = worksheet.createRow((short)excelRowIndex++);
			int index=0;
	        for(int j=0; j<completeHeader.size(); j++) {
            	XSSFCell cell = row.createCell((short)index);
            	cell.setCellStyle(cellStyle3);
            	cell.setCellValue((String)completeHeader.get(j).get("header"));
            	index++;
            }
	        
	        //Add rows
	        for (String entry : errors) {
	        	XSSFRow rows = worksheet.createRow((short)excelRowIndex++);
	        	index = 0;
	        	String[] msg = entry.split("<kendis-error></kendis-error>");
	        	for(int j=0; j<completeHeader.size(); j++) {
	        		Object value = msg[j < msg.length ? j : (msg.length-1)];
	        		
		        	XSSFCell cell = rows.createCell((short)index);
			        if(PropertyValidator.isValid(value)) {
			        	cell.setCellValue(value.toString());
		        	}else {
		        		cell.setCellValue("");
		        	}

			        index++;
		        }
	        }
		}

        return excelRowIndex;
	}
}
