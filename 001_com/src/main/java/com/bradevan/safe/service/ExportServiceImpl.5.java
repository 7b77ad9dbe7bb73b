package com.bradevan.safe.service;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.vos.ItemLinkVO;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds .xls workbooks under the temp.file.location property and returns the file path.
 */
@Component("ExportService")
@Transactional
public class ExportServiceImpl implements ExportService {

	@Autowired
	private Environment env;

	/**
	 * Day, short month and year, then a 12-hour time with an AM/PM marker.
	 */
	private SimpleDateFormat dateExportFormate = new SimpleDateFormat("dd MMM yyyy hh:mm aa");

	/**
	 * Fills one sheet row for an item. Only columns named in headerMap are written, except
	 * Sprints, Teams, Linked Items and custom fields. Each named column must exist in
	 * columnPositionMap, or unboxing its index fails.
	 */
	public void createItemWorksheetRow(Map<String, String> headerMap, Item item,
			int position, HSSFSheet worksheet, Map<String, Integer> columnPositionMap, SessionBoard sessionBoard) {
		// Row 0 holds the headers, so the item at position 0 goes on row 1 and every item sits one
		// row below its position.
		HSSFRow row = worksheet.createRow((short) position + 1);
		if (PropertyValidator.isValid(headerMap.get("Position"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Position").intValue());
			// The Position column is 1-based.
			cell.setCellValue(position + 1);
		}
		if (PropertyValidator.isValid(headerMap.get("Type"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Type").intValue());

			String typeText;
			// The story check comes first, so a UserStory flagged as an enabler still shows as
			// "Story".
			if ("UserStory".equals(item.getType())) {
				typeText = "Story";
			} else if ((item.getIsEnabler() != null) && (item.getIsEnabler())) {
				typeText = "Enabler";
			} else {
				typeText = "Feature";
			}
			cell.setCellValue(typeText);
		}
		if (PropertyValidator.isValid(headerMap.get("Key"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Key").intValue());
			// The TFS id wins over the Jira key when both are present.
			if (PropertyValidator.isValid(item.getTfsId())) {
				cell.setCellValue(item.getTfsId());
			} else {
				cell.setCellValue(item.getJiraKey());
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Summary"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Summary").intValue());
			if ((PropertyValidator.isValid(item.getTitle())) && (item.getTitle() != null)) {
				cell.setCellValue(item.getTitle());
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Parent Key"))) {
			if (PropertyValidator.isValid(item.getParent())) {
				HSSFCell cell = row.createCell((short) columnPositionMap.get("Parent Key").intValue());
				if (PropertyValidator.isValid(item.getParent())) {
					if (PropertyValidator.isValid(item.getParent().getTfsId())) {
						cell.setCellValue(item.getParent().getTfsId());
					} else if (item.getParent().getJiraKey() != null) {
						cell.setCellValue(item.getParent().getJiraKey());
					}
				}
				// Reached whenever Parent Key is requested and the item has a parent, so "Parent
				// Title" must then have a column.
				cell = row.createCell((short) columnPositionMap.get("Parent Title").intValue());
				if ((PropertyValidator.isValid(item.getParent()))
						&& (item.getParent().getTitle() != null)) {
					cell.setCellValue(item.getParent().getTitle());
				}
			}
		}
		// Sprints and Teams are written without checking headerMap, so columnPositionMap must hold
		// both columns whenever an item has team containers. A container counts only if it has
		// both a container and a team. The sets drop duplicates and give no fixed order.
		if (PropertyValidator.isValid(item.getTeamContainers())) {
			Set<String> sprintTitles = new HashSet<String>();
			Set<String> teamTitles = new HashSet<String>();
			for (TeamContainer teamCont : item.getTeamContainers()) {
				if ((teamCont != null && teamCont.getContainer() != null && teamCont.getTeam() != null)) {
					sprintTitles.add(teamCont.getContainer().getTitle());
					teamTitles.add(teamCont.getTeam().getTitle());
				}
			}
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Sprints").intValue());
			cell.setCellValue(sprintTitles.stream().collect(Collectors.joining(",")));
			cell = row.createCell((short) columnPositionMap.get("Teams").intValue());
			cell.setCellValue(teamTitles.stream().collect(Collectors.joining(",")));
		}
		// Also written without a header check, so "Linked Items" must have a column. Each entry
		// reads "type - title", and duplicates collapse.
		if (PropertyValidator.isValid(item.getItemLinksVO())) {
			Set<String> linkedTitles = new HashSet<String>();
			for (ItemLinkVO linkedItem : item.getItemLinksVO()) {
				linkedTitles.add(linkedItem.getType() + " - " + linkedItem.getTitle());
			}
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Linked Items").intValue());
			cell.setCellValue(linkedTitles.stream().collect(Collectors.joining(",")));
		}
		if (PropertyValidator.isValid(headerMap.get("Due Date"))) {
			if ((PropertyValidator.isValid(item.getDueDate())) && (item.getDueDate() != null)) {
				HSSFCell cell = row.createCell((short) columnPositionMap.get("Due Date").intValue());
				cell.setCellValue(dateExportFormate.format(item.getDueDate()));
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Status"))) {
			if ((PropertyValidator.isValid(item.getStatus())) && (item.getStatus().getTitle() != null)) {
				HSSFCell cell = row.createCell((short) columnPositionMap.get("Status").intValue());
				cell.setCellValue(item.getStatus().getTitle());
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Wsjf Score"))) {
			if ((PropertyValidator.isValid(item.getScore())) && (item.getScore() != null)) {
				HSSFCell cell = row.createCell((short) columnPositionMap.get("Wsjf Score").intValue());
				cell.setCellValue(item.getScore().doubleValue());
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Session Board"))) {
			if (PropertyValidator.isValid(sessionBoard)) {
				HSSFCell cell = row.createCell((short) columnPositionMap.get("Session Board").intValue());
				cell.setCellValue(sessionBoard.getSession().getTitle());
			} else if ((sessionBoard == null) && item.getSessionBoards() != null && item.getSessionBoards().size() > 0
					&& ((SessionBoard) item.getSessionBoards().get(0)).getSession() != null) {
				HSSFCell cell = row.createCell((short) columnPositionMap.get("Session Board").intValue());
				cell.setCellValue(((SessionBoard) item.getSessionBoards().get(0)).getSession().getTitle());
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Description"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Description").intValue());
			if (PropertyValidator.isValid(item.getDescription())
					&& (item.getDescription() != null)) {
				cell.setCellValue(item.getDescription());
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Story Points"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Story Points").intValue());
			if (PropertyValidator.isValid(item.getStoryPoints()) && (item.getStoryPoints() != null)) {
				cell.setCellValue(item.getStoryPoints().doubleValue());
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Due Date"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Due Date").intValue());
			if (PropertyValidator.isValid(item.getDueDate()) && item.getDueDate() != null) {
				cell.setCellValue(dateExportFormate.format(item.getDueDate()));
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Created by"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Created by").intValue());
			if (PropertyValidator.isValid(item.getCreatedBy()) && item.getCreatedBy() != null) {
				cell.setCellValue(item.getCreatedBy());
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Created on"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Created on").intValue());
			if (PropertyValidator.isValid(item.getCreatedOn()) && item.getCreatedOn() != null) {
				cell.setCellValue(item.getCreatedOn().toString());
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Updated on"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Updated on").intValue());
			if (PropertyValidator.isValid(item.getUpdatedOn()) && item.getUpdatedOn() != null) {
				cell.setCellValue(item.getUpdatedOn().toString());
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Updated by"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Updated by").intValue());
			if (PropertyValidator.isValid(item.getUpdatedBy()) && item.getUpdatedBy() != null) {
				cell.setCellValue(item.getUpdatedBy());
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Card Type"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Card Type").intValue());
			// An issue type with an id shows its title; otherwise stories are left blank and
			// everything else shows "Feature".
			if ((PropertyValidator.isValid(item.getIssueType()))
					&& (item.getIssueType().getId() != null)) {
				cell.setCellValue(item.getIssueType().getTitle());
			} else if (("UserStory".equals(item.getType()))) {
				cell.setCellValue("");
			} else {
				cell.setCellValue("Feature");
			}
		}

		// Here headerMap maps a field key to a column title, and columnPositionMap maps that title
		// to a column. A field is written only if both lookups succeed.
		if (PropertyValidator.isValid(item.getJiraFieldTextByKey())) {
			Set<String> keys = item.getJiraFieldTextByKey().keySet();

			for (String key : keys) {
				if (headerMap.containsKey(key)) {
					if (columnPositionMap.containsKey(headerMap.get(key))) {
						HSSFCell cell = row.createCell((short) columnPositionMap.get(headerMap.get(key)).intValue());
						if ((PropertyValidator.isValid(item.getJiraFieldTextByKey().get(key)))) {
							cell.setCellValue((String) item.getJiraFieldTextByKey().get(key));
						} else {
							cell.setCellValue("");
						}
					}
				}
			}
		}
		// The value's type decides the text. A String has its tags stripped. A List of maps is
		// joined by "title" with ", ", so title A and title B give "A, B". Any other non-null
		// value is cast to a HashMap and shows its title, else its fullName, else "name : url".
		if (PropertyValidator.isValid(item.getFields())) {
			Set<String> keys = item.getFields().keySet();

			for (String key : keys) {
				if (headerMap.containsKey(key)) {
					if (columnPositionMap.containsKey(headerMap.get(key))) {
						HSSFCell cell = row.createCell((short) columnPositionMap.get(headerMap.get(key)).intValue());
						if ((PropertyValidator.isValid(item.getFields().get(key)))) {
							if (item.getFields().get(key) instanceof String) {
								String str = (String) item.getFields().get(key);
								// strip HTML tags from rich-text field values
								str = str.replaceAll("<[^>]*>", "");
								// This runs after tag stripping, so "<p>a</p>&nbsp;b" becomes "a"
								// then a line break then "b".
								str = str.replaceAll("&nbsp;", "\n");
								cell.setCellValue(str);
							} else if (item.getFields().get(key) instanceof List) {
								ArrayList<HashMap<String, Object>> objs = (ArrayList<HashMap<String, Object>>) item
										.getFields().get(key);
								String str = "";
								for (int i = 0; i < objs.size(); i++) {
									Map obj = objs.get(i);
									str += obj.get("title");
									if (i < objs.size() - 1)
										str += ", ";
								}
								cell.setCellValue(str);
							} else if (item.getFields().get(key) instanceof Object) {
								HashMap<String, Object> obj = (HashMap<String, Object>) item.getFields().get(key);
								if (PropertyValidator.isValid(obj.get("title"))) {
									String str = (String) obj.get("title");
									cell.setCellValue(str);
								} else if (PropertyValidator.isValid(obj.get("fullName"))) {
									String str = (String) obj.get("fullName");
									cell.setCellValue(str);
								} else if (PropertyValidator.isValid(obj.get("name"))) {
									String str = (String) obj.get("name");
									String url = "";
									if (PropertyValidator.isValid(obj.get("url"))) {
										url = (String) obj.get("url");
									}
									cell.setCellValue(str + " : " + url);
								}
							}

						} else {
							cell.setCellValue("");
						}
					}
				}

			}

		}

		if (PropertyValidator.isValid(headerMap.get("Iteration"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Iteration").intValue());
			if ((PropertyValidator.isValid(item.getTfsIterationPath()))) {
				cell.setCellValue(item.getTfsIterationPath());
			} else {
				cell.setCellValue("");
			}
		}

		if (PropertyValidator.isValid(headerMap.get("Area Path"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Area Path").intValue());
			if ((PropertyValidator.isValid(item.getTfsAreaPath()))) {
				cell.setCellValue(item.getTfsAreaPath());
			} else {
				cell.setCellValue("");
			}
		}
	}

	public String writeExcel(String headers, List<Item> features,
			SessionBoard sessionBoard, boolean servicenow) throws IOException {

		// Headers are split on commas only, so spaces around names stay part of the names.
		String[] header = headers.split(",");
		Map<String, String> headerMap = stringArrayToMap(header);
		// The Jira field columns are added only for non-ServiceNow exports. The Kendis field
		// columns replace the header only when that call returns non-null.
		if (!servicenow) {
			header = putJiraFieldsHeader(header, headerMap, sessionBoard);
		}
		String[] kendisFieldsHeader = putKendisFieldsHeader(header, headerMap);

		if (kendisFieldsHeader != null) {
			header = kendisFieldsHeader;
		}
		// The name is the current epoch milliseconds. The property is joined to it directly, so it
		// must end with a path separator.
		String fileName = new Date().getTime() + ".xls";
		String filePath = env.getProperty("temp.file.location") + fileName;

		FileOutputStream file = new FileOutputStream(filePath);
		// Create Workbook and Worksheet
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet worksheet = workbook.createSheet("Kendis Worksheet");

		int position_index = 0;

		// The headers go on row 0 before any item row is created, which item rows rely on.
		Map<String, Integer> columnPositionMap = createWorkSheetHeaders(0, header, worksheet, workbook);

		if (PropertyValidator.isValid(features)) {
			for (Item userStory : features) {
				// A ServiceNow row counts only when getRowServiceNow reports it written, so
				// skipped items leave no empty rows.
				if (servicenow) {
					if (getRowServiceNow(headerMap, userStory, position_index, worksheet, columnPositionMap,
							sessionBoard)) {
						position_index = position_index + 1;
					}
				} else {
					createItemWorksheetRow(headerMap, userStory, position_index, worksheet, columnPositionMap,
							sessionBoard);
					position_index = position_index + 1;
				}
			}
		}

		// The caller gets back only the path; the file stays on disk.
		workbook.write(file);
		file.flush();
		file.close();
		return filePath;
	}

	/**
	 * Same layout as writeExcel, but each row comes from a map of column values and no extra field
	 * columns are added.
	 */
	public String writeDepsExcel(String headers, List<Map<String, String>> despDataMap) throws IOException {

		String[] header = headers.split(",");
		Map<String, String> headerMap = stringArrayToMap(header);
		String fileName = new Date().getTime() + ".xls";
		String filePath = env.getProperty("temp.file.location") + fileName;

		FileOutputStream file = new FileOutputStream(filePath);
		// Create Workbook and Worksheet
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet worksheet = workbook.createSheet("Dependencies Worksheet");

		int position_index = 0;

		Map<String, Integer> columnPositionMap = createWorkSheetHeaders(0, header, worksheet, workbook);

		if (PropertyValidator.isValid(despDataMap)) {
			for (Map<String, String> userStory : despDataMap) {
				createDepWorksheetRow(headerMap, userStory, position_index, worksheet, columnPositionMap, workbook);
				position_index = position_index + 1;
			}
		}
		// Columns are sized after all rows exist, so the widths fit the data and not only the
		// headers.
		int headerRowIndex = 0;
		autoSizeColumns(worksheet, headerRowIndex);
		workbook.write(file);
		file.flush();
		file.close();
		return filePath;
	}

	/**
	 * Writes the header row with a gold solid fill on each cell and returns each header's text
	 * mapped to its column index. The header "effortLogs" expands into three columns, which shifts
	 * later columns right by two: Key, effortLogs, Status gives Key 0, Effort Spent 1, Effort
	 * Spent By 2, Effort Spent Desc 3, Status 4. If a header text repeats, the map keeps the last
	 * index.
	 */
	public Map<String, Integer> createWorkSheetHeaders(int rowIndex, String[] headers, HSSFSheet worksheet,
			HSSFWorkbook workbook) {
		Map<String, Integer> columnPositionMap = new HashMap<String, Integer>();
		int index = 0;
		// create column headers

		HSSFRow row = worksheet.createRow((short) rowIndex);
		for (String header : headers) {
			if (header.equals("effortLogs")) {
				HSSFCell cell = row.createCell((short) index);
				HSSFCellStyle cellStyle = workbook.createCellStyle();
				cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
				cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				cell.setCellStyle(cellStyle);
				cell.setCellValue("Effort Spent");
				columnPositionMap.put("Effort Spent", index);
				index = index + 1;

				cell = row.createCell((short) index);
				cellStyle = workbook.createCellStyle();
				cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
				cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				cell.setCellStyle(cellStyle);
				cell.setCellValue("Effort Spent By");
				columnPositionMap.put("Effort Spent By", index);
				index = index + 1;

				cell = row.createCell((short) index);
				cellStyle = workbook.createCellStyle();
				cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
				cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				cell.setCellStyle(cellStyle);
				cell.setCellValue("Effort Spent Desc");
				columnPositionMap.put("Effort Spent Desc", index);
				index = index + 1;
			} else {
				HSSFCell cell = row.createCell((short) index);
				HSSFCellStyle cellStyle = workbook.createCellStyle();
				cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
				cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				cell.setCellStyle(cellStyle);
				cell.setCellValue(header);
				columnPositionMap.put(header, index);
				index = index + 1;
			}
		}
		return columnPositionMap;
	}

}
