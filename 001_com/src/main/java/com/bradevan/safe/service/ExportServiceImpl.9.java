package com.bradevan.safe.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.PropertyValidator;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;

@Component("ExportService")
@Transactional
public class ExportServiceImpl implements ExportService {

    @Autowired
    private Environment env;


    /**
     * Writes a detail export of the given type ("csv", "xls" or "xlsx"). requestBody carries
     * "headers" as a list of {header, value} maps, "items" as a list of row maps, optional
     * "collectionName" and "hierarchyLevel" lines, and "title" for the download name.
     */
    @Override
    public ResponseEntity<Object> exportChartDetail(String type, HashMap<String, Object> requestBody) throws Exception {
        HashMap<String, Object> data = new HashMap<>();
        String downloadName = "";
        final List<Map<String, String>> headers = (List<Map<String, String>>) requestBody.get("headers");
        // Copying into a LinkedHashSet keeps the items in order and drops rows whose maps are
        // equal by content, so identical rows are exported once.
        LinkedHashSet<HashMap<String, ? super Object>> items = new LinkedHashSet<>((List) requestBody.get("items"));

        String collectionName = (String) requestBody.get("collectionName");
        String hierarchyLevel = (String) requestBody.get("hierarchyLevel");

        // The name is the epoch milliseconds plus the extension, such as "<millis>.xlsx".
        // temp.file.location is joined without a separator, so it must end with one.
        final String fileName = new Date().getTime() + "." + type;
        final String filePath = env.getProperty("temp.file.location") + fileName;

        // The file is created before the type is checked. Any other type leaves an empty file, and
        // the method still answers OK with its path.
        FileOutputStream file = new FileOutputStream(filePath);

        if ("csv".equals(type)) {
            ICsvMapWriter writer = new CsvMapWriter(new OutputStreamWriter(file, "UTF-8"), CsvPreference.EXCEL_PREFERENCE);
            String[] completeHeader = new String[headers.size()];
            // This second writer shares the stream with the CSV writer so the preamble lines land
            // above the CSV header.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(file, "UTF-8");
            if (PropertyValidator.isValid(collectionName)) {
                outputStreamWriter.write("Collection Name : " + collectionName + "\n");
            }
            if (PropertyValidator.isValid(hierarchyLevel)) {
                outputStreamWriter.write("Hierarchy Level : " + hierarchyLevel + "\n");
            }
            if (PropertyValidator.isValid(hierarchyLevel) || PropertyValidator.isValid(collectionName)) {
                outputStreamWriter.write("\n");
            }
            // This flush is what puts the preamble in the file. The writer is never closed, so
            // anything left buffered would be lost, and the CSV bytes must come after it.
            outputStreamWriter.flush();
            // A header map with no "header" text leaves a null slot, so the column count always
            // equals headers.size().
            for (int j = 0; j < headers.size(); j++) {
                if (headers.get(j) != null && headers.get(j).get("header") != null) {
                    completeHeader[j] = headers.get(j).get("header");
                }
            }
            // With an empty headers list, no header row is written.
            if (completeHeader.length > 0) {
                writer.writeHeader(completeHeader);
            }
            for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
                HashMap<String, Object> entry = (HashMap<String, Object>) iterator.next();
                HashMap<String, ? super Object> rowData = new HashMap<String, Object>();
                for (int j = 0; j < headers.size(); j++) {
                    if (headers.get(j) != null && headers.get(j).get("header") != null && headers.get(j).get("value") != null) {
                        // Rows are keyed by header text, so two headers with the same text share
                        // one cell and the later one wins.
                        rowData.put(headers.get(j).get("header"), entry.get(headers.get(j).get("value")));
                    }
                }
                // Columns follow completeHeader order. A key missing from rowData gives an empty
                // cell.
                writer.write(rowData, completeHeader);
            }
            writer.close();
            file.flush();
            file.close();
        } else if ("xls".equals(type) || "xlsx".equals(type)) {
            try {
                HSSFWorkbook workbook = null;
                HSSFSheet worksheet = null;
                XSSFWorkbook xssworkbook = null;
                XSSFSheet xssworksheet = null;
                if ("xlsx".equals(type)) {
                    xssworkbook = new XSSFWorkbook();
                    xssworksheet = xssworkbook.createSheet("Detail");
                    // This is the next free row. With both lines set, rows 0 and 1 hold them, row
                    // 2 stays blank and data starts at 3. With one set, data starts at 2.
                    int excelRowIndex = 0;

                    if (PropertyValidator.isValid(collectionName) && xssworksheet != null) {
                        XSSFRow collectionRow = xssworksheet.createRow(excelRowIndex++);
                        if (collectionRow != null) {
                            XSSFCell collectionCell = collectionRow.createCell(0);
                            if (collectionCell != null) {
                                collectionCell.setCellValue("Collection Name: " + collectionName);
                            }
                        }
                    }
                    if (PropertyValidator.isValid(hierarchyLevel) && xssworksheet != null) {
                        XSSFRow hierarchyRow = xssworksheet.createRow(excelRowIndex++);
                        if (hierarchyRow != null) {
                            XSSFCell hierarchyCell = hierarchyRow.createCell(0);
                            if (hierarchyCell != null) {
                                hierarchyCell.setCellValue("Hierarchy Level: " + hierarchyLevel);
                            }
                        }
                    }

                    // This leaves one blank spacer row between the preamble and the data.
                    if (PropertyValidator.isValid(collectionName) || PropertyValidator.isValid(hierarchyLevel)) {
                        excelRowIndex++;
                    }

                    writeItemLogFile(HSSFColor.GOLD.index, "", xssworkbook,
                            xssworksheet, headers, items, null, excelRowIndex);

                    // Autosizing measures the cells that already exist, so it has to run after the
                    // data is written.
                    this.autoSizeColumns(xssworksheet, excelRowIndex);
                    xssworkbook.write(file);
                    file.flush();
                    file.close();
                    xssworkbook.close();
                } else {
                    // The xls branch writes no collection or hierarchy lines, so its data starts
                    // at row 0.
                    workbook = new HSSFWorkbook();
                    worksheet = workbook.createSheet("Detail");

                    int excelRowIndex = 0;

                    writeItemLogFile(HSSFColor.GOLD.index, "", workbook,
                            worksheet, headers, items, null, excelRowIndex);

                    this.autoSizeColumns(worksheet, excelRowIndex);
                    workbook.write(file);
                    file.flush();
                    file.close();
                    workbook.close();
                }
            } catch (Exception e) {
                throw e;
            }
        }
        if (PropertyValidator.isValid(filePath)) {
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
            // The format date is appended straight after the title with no separator. A missing
            // title becomes the text "null" before cleanText runs.
            downloadName = AlmUtils.cleanText(requestBody.get("title") + formatter.format(new Date())) + "." + type;
            if (PropertyValidator.isValid(downloadName)) {
                // The path is form-encoded, so separators and spaces survive as a parameter value.
                // The client must decode it.
                data.put("srcPath", URLEncoder.encode(filePath, "UTF-8"));
                data.put("name", downloadName);
                return new ResponseEntity<Object>(data, HttpStatus.OK);
            } else {
                data.put("message", "Something went wrong");
                return new ResponseEntity<Object>(data, HttpStatus.BAD_REQUEST);
            }
        }
        return new ResponseEntity<Object>(data, HttpStatus.BAD_REQUEST);
    }

    /**
     * Turns a JSON change set into readable text. Each present field adds a phrase, in the fixed
     * order below. Gson reads untyped numbers as Double, so {"title":"A","storyPoints":3} gives
     * "changed title A, changed estimate 3.0".
     */
    public static String getChangeString(final String changes, HashMap<String, Team> teamMap, HashMap<String, Container> containerMap,
                                         HashMap<String, IssueType> issueTypeMap, HashMap<String, Item> itemMap, SessionBoard sessionBoard) {
        if (PropertyValidator.isValid(changes)) {
            String changedData = changes;
            Gson gson = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
            };
            HashMap<String, Object> changesJSON = gson.fromJson(changedData, T.getType());
            String activityStatusString = "";
            if (PropertyValidator.isValid(changesJSON.get("jiraKey"))) {
                activityStatusString += " changed Key " + changesJSON.get("jiraKey") + ",";
            }
            if (PropertyValidator.isValid(changesJSON.get("title"))) {
                activityStatusString += "changed title " + changesJSON.get("title") + ",";
            }
            if (PropertyValidator.isValid(changesJSON.get("storyPoints"))) {
                activityStatusString += " changed estimate " + changesJSON.get("storyPoints") + ",";
            }
            if (PropertyValidator.isValid(changesJSON.get("dueDate"))) {
                activityStatusString += " changed due date " + changesJSON.get("dueDate").toString() + ",";
            }
            if (PropertyValidator.isValid(changesJSON.get("score"))) {
                activityStatusString += " changed score " + changesJSON.get("score") + ",";
            }
            if (PropertyValidator.isValid(changesJSON.get("almScoreField"))) {
                activityStatusString += " changed score " + changesJSON.get("almScoreField") + ",";
            }
            if (PropertyValidator.isValid(changesJSON.get("issueType"))) {
                Map<String, Object> issueTypeIdMap = (Map) changesJSON.get("issueType");
                if (PropertyValidator.isValid(issueTypeIdMap.get("id"))) {
                    // The "-1" check and the lookup below run independently, so both phrases can
                    // be added.
                    if (issueTypeIdMap.get("id").toString().equals("-1"))
                        activityStatusString += "changed card type Feature ,";

                    IssueType issueType = issueTypeMap.get(issueTypeIdMap.get("id"));
                    if (PropertyValidator.isValid(issueType)) {
                        activityStatusString += " changed card type " + issueType.getTitle() + ",";
                    }
                }
            }
            if (PropertyValidator.isValid(changesJSON.get("teamContainers"))) {

                Map<String, Object> tcMap = null;
                // teamContainers may come as a list, in which case only the first element is used,
                // or as a single object.
                if (changesJSON.get("teamContainers") instanceof List) {
                    List tC = (List) changesJSON.get("teamContainers");
                    if (PropertyValidator.isValid(tC) && tC.size() > 0) {
                        tcMap = (Map<String, Object>) tC.get(0);
                    }
                } else if (changesJSON.get("teamContainers") instanceof Map) {
                    tcMap = (Map<String, Object>) changesJSON.get("teamContainers");
                }

                if (PropertyValidator.isValid(tcMap) && PropertyValidator.isValid(tcMap.get("team")) && PropertyValidator.isValid(tcMap.get("container"))) {
                    Map<String, Object> teamIdMap = (Map) tcMap.get("team");
                    Map<String, Object> containerIdMap = (Map) tcMap.get("container");
                    if (PropertyValidator.isValid(teamIdMap.get("id")) && PropertyValidator.isValid(containerIdMap.get("id"))) {
                        String teamId = teamIdMap.get("id").toString();
                        String containerId = containerIdMap.get("id").toString();
                        // An unknown team or sprint id still adds the phrase, with an empty title.
                        String tTitle = PropertyValidator.isValid(teamMap.get(teamId)) ? teamMap.get(teamId).getTitle() : "";
                        String cTitle = PropertyValidator.isValid(containerMap.get(containerId)) ? containerMap.get(containerId).getTitle() : "";
                        activityStatusString += " moved to Sprint " + cTitle + " and Team " + tTitle + ",";
                    }
                }
            }
            if (PropertyValidator.isValid(changesJSON.get("startDate"))) {
                String startDate = changesJSON.get("startDate").toString();
                activityStatusString += " changed start date " + startDate + ",";
            }
            if (PropertyValidator.isValid(changesJSON.get("endDate"))) {
                String endDate = changesJSON.get("endDate").toString();
                activityStatusString += "changed end date " + endDate + ",";
            }
            if (PropertyValidator.isValid(changesJSON.get("phoenixSequence"))) {
                // The phrase takes its label from sessionBoard rather than from the change value,
                // so sessionBoard must be non-null whenever this key is present.
                activityStatusString += " changed delivery " + sessionBoard.getSession().getSprintLabel() + ",";
            }

            // Only the single trailing comma is removed. The inner commas stay as separators.
            if (activityStatusString.length() > 0) {
                int activityStatusStringIndexLength = activityStatusString.length() - 1;
                char removeChar = activityStatusString.charAt(activityStatusStringIndexLength);
                if (removeChar == ',') {
                    activityStatusString = activityStatusString.substring(0, activityStatusString.length() - 1);
                }

            }
            return activityStatusString;
        } else {
            // A null or invalid change string yields "" and never reaches Gson.
            return "";
        }
    }

    /**
     * Writes the activity log as an xlsx file. It returns the file path on success, or the
     * exception's message text (possibly null) on failure.
     */
    @Override
    public String exportActivityLogs(List activityLogData, List<Team> teams, List<Container> containers,
                                     List<IssueType> issueTypeList, List<Item> itemRepoList, String timeZone, SessionBoard sessionBoard) {

        try {
            String fileName = new Date().getTime() + ".xlsx";
            String filePath = env.getProperty("temp.file.location") + fileName;
            int sNo = 0;
            HashMap<String, Team> teamMap = new HashMap<>();
            HashMap<String, Container> containerMap = new HashMap<>();
            HashMap<String, IssueType> issueTypeMap = new HashMap<>();
            HashMap<String, Item> itemMap = new HashMap<>();

            // Lookup maps are keyed by id. A repeated id keeps the last entity.
            for (Team team : teams) {
                teamMap.put(team.getId(), team);
            }
            for (Container container : containers) {
                containerMap.put(container.getId(), container);
            }
            for (IssueType issueType : issueTypeList) {
                issueTypeMap.put(issueType.getId(), issueType);
            }
            for (Item item : itemRepoList) {
                itemMap.put(item.getId(), item);
            }

            // Creating Excel workbook
            XSSFWorkbook workbook = new XSSFWorkbook();

            // Creating the worksheet
            XSSFSheet sh = workbook.createSheet("Activity Log");

            String[] columnHeadings = {"SNO", "Name", "Email", "Key", "Summary", "Activity Type", "Date", "Time"};

            // Create a Font for styling header cells
            Font headerFont = workbook.createFont();
            headerFont.setBold(true);
            headerFont.setFontHeightInPoints((short) 15);
            headerFont.setColor(IndexedColors.BLACK.index);

            // Create a CellStyle with the font
            CellStyle headerStyle = workbook.createCellStyle();
            headerStyle.setFont(headerFont);
            headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            headerStyle.setFillForegroundColor(IndexedColors.GOLD.index);

            Row headerRow = sh.createRow(0);
            for (int i = 0; i < columnHeadings.length; i++) {
                Cell cell = headerRow.createCell(i);
                cell.setCellValue(columnHeadings[i]);
                cell.setCellStyle(headerStyle);
            }
            // Freezes the heading row so it stays visible while scrolling.
            sh.createFreezePane(0, 1);
            int rownum = 1;

            final List<ItemLog> activityLogs = createActivityLog(activityLogData);

            CreationHelper creationHelper = workbook.getCreationHelper();

            CellStyle dateStyle = workbook.createCellStyle();
            dateStyle.setDataFormat(creationHelper.createDataFormat().getFormat("MM/dd/yyyy"));
            // This pattern matches the output of Date.toString(), which always uses English names,
            // so the Locale must stay ENGLISH for parsing to succeed.
            SimpleDateFormat sdf = new SimpleDateFormat("EE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);

            for (ItemLog i : activityLogs) {
                Row row = sh.createRow(rownum++);

                sNo++;
                row.createCell(0).setCellValue(sNo);
                row.createCell(1).setCellValue(i.getName());
                row.createCell(2).setCellValue(i.getActivityBy());

                String itemKeyId = "";
                if (PropertyValidator.isValid(i.getDetail())) {
                    HashMap<String, Object> detail = (HashMap<String, Object>) i.getDetail();
                    if (PropertyValidator.isValid(detail.get("tfsId"))) {
                        itemKeyId = detail.get("tfsId").toString();
                    } else if (PropertyValidator.isValid(detail.get("jiraKey"))) {
                        itemKeyId = detail.get("jiraKey").toString();
                    } else if (PropertyValidator.isValid(detail.get("kendisKey"))) {
                        itemKeyId = detail.get("kendisKey").toString();
                    }
                }

                String eventText = getChangeString(i.getChanges(), teamMap, containerMap, issueTypeMap, itemMap, sessionBoard);
                // Non-empty text is wrapped, so "changed title A" becomes " - [ changed title A ]"
                // after the event type.
                eventText = (!eventText.equals("") && PropertyValidator.isValid(eventText)) ? " - [ " + eventText + " ]" : "";

                row.createCell(3).setCellValue(itemKeyId);
                row.createCell(4).setCellValue(i.getTitle());

                Date parsedDate = sdf.parse(i.getEventTime().toString());
                SimpleDateFormat print = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                // An unrecognised zone id makes TimeZone fall back to GMT rather than failing.
                print.setTimeZone(TimeZone.getTimeZone(timeZone));
                String time = print.format(parsedDate);

                row.createCell(5).setCellValue(i.getEventType() + eventText);
                Cell dateCell = row.createCell(6);
                // POI stores the Date using the JVM's default zone, while the Time column uses
                // timeZone. Near midnight the two columns can show different days.
                dateCell.setCellValue((i.getEventTime()));
                dateCell.setCellStyle(dateStyle);

                // Index 11 skips "MM/dd/yyyy " (10 date characters plus the space), leaving
                // "HH:mm:ss".
                row.createCell(7).setCellValue(time.substring(11, time.length()));


            }
            // Sized after all rows exist so the widths fit the longest value.
            for (int i = 0; i < columnHeadings.length; i++) {
                sh.autoSizeColumn(i);
            }
            FileOutputStream file = new FileOutputStream(filePath);
            workbook.write(file);
            file.close();

            return filePath;

        } catch (Exception e) {
            return e.getMessage();
        }

    }


    /**
     * Maps audit event codes to display labels. A fresh map is built on every call, so callers may
     * change it freely.
     */
    public static HashMap<String, String> auditLogMapSession() {
        HashMap<String, String> auditLogStringMap = new HashMap<>();
        auditLogStringMap.put("BOARD_ADD_DEL", "Board Feature Add/Remove");
        auditLogStringMap.put("FILTER_ADD_DEL", "Filter Feature Add/Remove ");
        auditLogStringMap.put("BOARD_RESYNC", "Board Resync");
        auditLogStringMap.put("CELL_RESYNC", "Cell Resync");
        auditLogStringMap.put("SPRINT_RESYNC", "Smart Sync");
        auditLogStringMap.put("FILTER_RESYNC", "Filter Resync");
        auditLogStringMap.put("FEATURE_RESYNC", "Feature Resync");
        auditLogStringMap.put("TEAM_RESYNC", "Team Resync");
        auditLogStringMap.put("FILTER_REMOVED", "Filter Removed");
        auditLogStringMap.put("FILTER_ADD", "Filter Added");
        auditLogStringMap.put("TEAM_ADD", "Team Added");
        auditLogStringMap.put("TEAM_REMOVED", "Team Removed");
        auditLogStringMap.put("TEAM_SETTINGS", "Team Settings");
        auditLogStringMap.put("CONTAINER_ADD", "Sprint Added");
        auditLogStringMap.put("CONTAINER_DEL", "Sprint Removed");
        auditLogStringMap.put("ADDITIONAL_VAL", "Additional Fields");
        auditLogStringMap.put("COMPARISON", "Sprint compared");
        auditLogStringMap.put("BASE_LINE", "Sprint Started");
        auditLogStringMap.put("BASE_LINE_2", "Sprint Restarted");
        auditLogStringMap.put("SPILL_OVER", "Sprint Ended");
        auditLogStringMap.put("STATE_REVERTED", "Board State Reverted");
        auditLogStringMap.put("SPRINT_REPORT", "Sprint Report Generated");

        return auditLogStringMap;
    }

    /**
     * This is the subset of the session labels that applies to PI sessions, with the same texts
     * for the shared codes.
     */
    public static HashMap<String, String> auditLogMapPiSession() {
        HashMap<String, String> auditLogStringMap = new HashMap<>();
        auditLogStringMap.put("FILTER_REMOVED", "Filter Removed");
        auditLogStringMap.put("FILTER_ADD", "Filter Added");
        auditLogStringMap.put("CONTAINER_ADD", "Sprint Added");
        auditLogStringMap.put("CONTAINER_DEL", "Sprint Removed");
        auditLogStringMap.put("COMPARISON", "Sprint compared");
        auditLogStringMap.put("BASE_LINE", "Sprint Started");
        auditLogStringMap.put("BASE_LINE_2", "Sprint Restarted");
        auditLogStringMap.put("SPILL_OVER", "Sprint Ended");
        auditLogStringMap.put("SPRINT_REPORT", "Sprint Report Generated");
        return auditLogStringMap;
    }

    /**
     * The input must be an ArrayList of ItemLog or the cast fails. Each entry is rebuilt from the
     * ten listed fields, keeping size and order.
     */
    public static List<ItemLog> createActivityLog(List activityLogData) {
        int dataIndex = 0;
        final List<ItemLog> activityList = (ArrayList<ItemLog>) activityLogData;
        List<ItemLog> finalRecord = new ArrayList<>();
        for (int i = 0; i < activityList.size(); i++) {

            finalRecord.add(new ItemLog(activityList.get(i).getActivityBy(),
                    activityList.get(i).getCreatedBy(),
                    activityList.get(i).getEventType(),
                    activityList.get(i).getEventTime(),
                    activityList.get(i).getItemId(),
                    activityList.get(i).getItemType(),
                    activityList.get(i).getKey(),
                    activityList.get(i).getTitle(),
                    activityList.get(i).getDetail(),
                    activityList.get(i).getChanges()
            ));
        }
        return finalRecord;
    }

}
