package com.bradevan.safe.service;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Report;
import com.bradevan.safe.persistence.entity.ScoreCard;
import com.bradevan.safe.persistence.entity.ScoreParam;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.repository.ScoreCardRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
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
 * Implementation of the {@link ExportService} interface
 * 
 */

@Component(value = "ExportService")
@Transactional
public class ExportServiceImpl implements ExportService {

    @Autowired
    private Environment env;

    @Autowired
    private ScoreCardRepository scoreCardRepository;

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportServiceImpl.class);

    /**
     * Builds one map per dependency for the CSV export, keyed by column header text. A null or
     * empty array gives an empty list. Any failure is logged and rethrown, so a single malformed
     * entry fails the whole export.
     */
    public List<Map<String, String>> prepareDepsDataForExport(JSONArray depsArr, String viewType) throws Exception {
        List<Map<String, String>> orderedList = new ArrayList<Map<String, String>>();
        try {
            if (PropertyValidator.isValid(depsArr) && depsArr.length() > 0) {
                for (int i = 0; i < depsArr.length(); i++) {
                    JSONObject depsObj = depsArr.getJSONObject(i);
                    HashMap<String, String> row = new HashMap<>();
                    if (!depsObj.isNull("depId"))
                        row.put("Id", depsObj.getString("depId"));
                    if (!depsObj.isNull("sTeam"))
                        row.put("From", depsObj.getString("sTeam"));
                    if (!depsObj.isNull("tTeam"))
                        row.put("To", depsObj.getString("tTeam"));
                    // Joins the source parts in the order sprint, [type], key, name, each followed
                    // by a space. For example "S1", "Bug", "K-1" and "Login" give "S1 [Bug] K-1
                    // Login " with a trailing space.
                    String fromFeature = "";
                    if (!depsObj.isNull("sSprint") && PropertyValidator.isValid(depsObj.getString("sSprint"))) {
                        fromFeature += depsObj.getString("sSprint");
                        fromFeature += " ";
                    }
                    if (!depsObj.isNull("sType") && PropertyValidator.isValid(depsObj.getString("sType"))) {
                        fromFeature += "[" + depsObj.getString("sType") + "] ";
                    }
                    if (!depsObj.isNull("sFeatureKey") && PropertyValidator.isValid(depsObj.getString("sFeatureKey"))) {
                        fromFeature += depsObj.getString("sFeatureKey");
                        fromFeature += " ";
                    }
                    if (!depsObj.isNull("sFeature") && PropertyValidator.isValid(depsObj.getString("sFeature"))) {
                        fromFeature += depsObj.getString("sFeature");
                        fromFeature += " ";
                    }
                    // The column is left out entirely when none of the four parts is present,
                    // rather than written as an empty string.
                    if (!"".equals(fromFeature))
                        row.put("From Item", fromFeature);

                    String toFeature = "";
                    if (!depsObj.isNull("tSprint") && PropertyValidator.isValid(depsObj.getString("tSprint"))) {
                        toFeature += depsObj.getString("tSprint");
                        toFeature += " ";
                    }
                    if (!depsObj.isNull("tType") && PropertyValidator.isValid(depsObj.getString("tType"))) {
                        toFeature += "[" + depsObj.getString("tType") + "] ";
                    }
                    if (!depsObj.isNull("tFeatureKey") && PropertyValidator.isValid(depsObj.getString("tFeatureKey"))) {
                        toFeature += depsObj.getString("tFeatureKey");
                        toFeature += " ";
                    }
                    if (!depsObj.isNull("tFeature") && PropertyValidator.isValid(depsObj.getString("tFeature"))) {
                        toFeature += depsObj.getString("tFeature");
                        toFeature += " ";
                    }
                    if (!"".equals(toFeature))
                        row.put("To Item", toFeature);

                    if (!depsObj.isNull("status"))
                        row.put("Status", depsObj.getString("status"));
                    if (!depsObj.isNull("type"))
                        row.put("Link Type", depsObj.getString("type"));
                    // Any non-null isTfs, whatever its value, sends the text to "Summary" instead
                    // of "Description". The TFS header lists "Summary" and the other header lists
                    // "Description" to match.
                    if (!depsObj.isNull("description")) {
                        if (!depsObj.isNull("isTfs"))
                            row.put("Summary", depsObj.getString("description"));
                        else
                            row.put("Description", depsObj.getString("description"));
                    }
                    if (!depsObj.isNull("sFeatureStatus"))
                        row.put("From Item Status", depsObj.getString("sFeatureStatus"));
                    if (!depsObj.isNull("tFeatureStatus"))
                        row.put("To Item Status", depsObj.getString("tFeatureStatus"));
                    if (!depsObj.isNull("sFeatureStatus"))
                        row.put("From Item Status", depsObj.getString("sFeatureStatus"));
                    if (!depsObj.isNull("tFeatureStatus"))
                        row.put("To Item Status", depsObj.getString("tFeatureStatus"));
                    if (!depsObj.isNull("raisedOn"))
                        row.put("Raised On", depsObj.getString("raisedOn"));
                    if (!depsObj.isNull("targetResolutionDate"))
                        row.put("Target Resolution Date", depsObj.getString("targetResolutionDate"));
                    if (!depsObj.isNull("reporter"))
                        row.put("Reporter", depsObj.getString("reporter"));
                    if (!depsObj.isNull("responsible"))
                        row.put("Responsible", depsObj.getString("responsible"));
                    // Stored under lowercase "description", a separate key from "Description"
                    // because map keys are case-sensitive. It matches the last header column.
                    if (!depsObj.isNull("richDescription"))
                        row.put("description", depsObj.getString("richDescription"));
                    orderedList.add(row);
                }
            }
            return orderedList;
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            throw e;
        }
    }

    /**
     * Variant for the Excel export. Only a JSONException is caught, and it stops the loop: rows
     * built before the bad entry are returned and later ones are dropped without any error
     * reaching the caller.
     */
    public List<Map<String, String>> prepareDepsDataForExcelExport(JSONArray depsArr, String viewType) {
        List<Map<String, String>> orderedList = new ArrayList<Map<String, String>>();
        try {
            if (PropertyValidator.isValid(depsArr) && depsArr.length() > 0) {
                for (int i = 0; i < depsArr.length(); i++) {
                    JSONObject depsObj = depsArr.getJSONObject(i);
                    HashMap<String, String> row = new HashMap<>();
                    if (!depsObj.isNull("depId"))
                        row.put("Id", depsObj.getString("depId"));
                    if (!depsObj.isNull("sTeam"))
                        row.put("From", depsObj.getString("sTeam"));
                    if (!depsObj.isNull("tTeam"))
                        row.put("To", depsObj.getString("tTeam"));
                    String fromFeature = "";
                    if (!depsObj.isNull("sSprint") && PropertyValidator.isValid(depsObj.getString("sSprint"))) {
                        fromFeature += depsObj.getString("sSprint");
                        fromFeature += " ";
                        // The raw source parts are also kept under their own JSON names, next to
                        // the composed "From Item" value.
                        row.put("sSprint", depsObj.getString("sSprint"));
                    }

                    if (!depsObj.isNull("sType") && PropertyValidator.isValid(depsObj.getString("sType"))) {
                        fromFeature += "[" + depsObj.getString("sType") + "] ";
                    }

                    if (!depsObj.isNull("sFeatureKey") && PropertyValidator.isValid(depsObj.getString("sFeatureKey"))) {
                        fromFeature += depsObj.getString("sFeatureKey");
                        fromFeature += " ";
                        row.put("sFeatureKey", depsObj.getString("sFeatureKey"));
                    }

                    if (!depsObj.isNull("sFeature") && PropertyValidator.isValid(depsObj.getString("sFeature"))) {
                        fromFeature += depsObj.getString("sFeature");
                        fromFeature += " ";
                        row.put("sFeature", depsObj.getString("sFeature"));
                    }
                    if (!"".equals(fromFeature))
                        row.put("From Item", fromFeature);

                    if (!depsObj.isNull("sFeatureStatus"))
                        row.put("From Item Status", depsObj.getString("sFeatureStatus"));
                    // The target side follows the same order as the source side. tFeature is added
                    // to "To Item" but is not kept under its own key.
                    String toFeature = "";
                    if (!depsObj.isNull("tSprint") && PropertyValidator.isValid(depsObj.getString("tSprint"))) {
                        toFeature += depsObj.getString("tSprint");
                        toFeature += " ";
                        row.put("tSprint", depsObj.getString("tSprint"));
                    }
                    if (!depsObj.isNull("tType") && PropertyValidator.isValid(depsObj.getString("tType"))) {
                        toFeature += "[" + depsObj.getString("tType") + "] ";
                    }
                    if (!depsObj.isNull("tFeatureKey") && PropertyValidator.isValid(depsObj.getString("tFeatureKey"))) {
                        toFeature += depsObj.getString("tFeatureKey");
                        toFeature += " ";
                        row.put("tFeatureKey", depsObj.getString("tFeatureKey"));
                    }
                    if (!depsObj.isNull("tFeatureStatus"))
                        row.put("To Item Status", depsObj.getString("tFeatureStatus"));
                    if (!depsObj.isNull("tFeature") && PropertyValidator.isValid(depsObj.getString("tFeature"))) {
                        toFeature += depsObj.getString("tFeature");
                        toFeature += " ";
                    }
                    if (!"".equals(toFeature))
                        row.put("To Item", toFeature);

                    if (!depsObj.isNull("status"))
                        row.put("Status", depsObj.getString("status"));
                    if (!depsObj.isNull("type"))
                        row.put("Link Type", depsObj.getString("type"));
                    if (!depsObj.isNull("description")) {
                        if (!depsObj.isNull("isTfs"))
                            row.put("Summary", depsObj.getString("description"));
                        else
                            row.put("Description", depsObj.getString("description"));
                    }
                    if (!depsObj.isNull("raisedOn"))
                        row.put("Raised On", depsObj.getString("raisedOn"));
                    if (!depsObj.isNull("targetResolutionDate"))
                        row.put("Target Resolution Date", depsObj.getString("targetResolutionDate"));
                    if (!depsObj.isNull("reporter"))
                        row.put("Reporter", depsObj.getString("reporter"));
                    if (!depsObj.isNull("responsible"))
                        row.put("Responsible", depsObj.getString("responsible"));
                    if (!depsObj.isNull("richDescription"))
                        row.put("description", depsObj.getString("richDescription"));
                    orderedList.add(row);
                }
            }
        } catch (JSONException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return orderedList;
    }

    /**
     * Builds one WSJF row per item. Score parameter columns are named after the saved WSJF score
     * card, so the requested headers must use those names to pick the values up.
     */
    public List<Map<String, String>> prepareWsjfDataForExport(List<Item> wsjfDataArr, String headers,
            SessionBoard board) {
        List<Map<String, String>> orderedList = new ArrayList<Map<String, String>>();
        ScoreCard savedScoreCard = null;
        // Looked up once per call and shared by every row, not reloaded for each item.
        savedScoreCard = scoreCardRepository.findByType(ScoreCard.Type.WSJF.toString());
        try {
            if (PropertyValidator.isValid(wsjfDataArr)) {
                for (Item wsjfObj : wsjfDataArr) {
                    HashMap<String, String> row = new HashMap<>();
                    // Feature ID precedence is Jira key, then TFS id, then the item's own key. An
                    // item with none of them has no Feature ID column.
                    if (PropertyValidator.isValid(wsjfObj.getJiraKey()))
                        row.put("Feature ID", wsjfObj.getJiraKey());
                    else if (PropertyValidator.isValid(wsjfObj.getTfsId()))
                        row.put("Feature ID", wsjfObj.getTfsId());
                    else if (PropertyValidator.isValid(wsjfObj.getKendisKey()))
                        row.put("Feature ID", wsjfObj.getKendisKey());
                    if (PropertyValidator.isValid(wsjfObj.getTitle()))
                        row.put("Title", wsjfObj.getTitle());
                    if (PropertyValidator.isValid(wsjfObj.getStatus()) && PropertyValidator.isValid(wsjfObj.getStatus().getTitle()))
                        row.put("Status", wsjfObj.getStatus().getTitle());
                    // Falls back to the plain type string when there is no issue type object.
                    if (PropertyValidator.isValid(wsjfObj.getIssueType()))
                        row.put("Card Type", wsjfObj.getIssueType().getTitle());
                    else
                        row.put("Card Type", wsjfObj.getType());
                    if (PropertyValidator.isValid(wsjfObj.getStoryPoints()))
                        row.put("Estimate", String.valueOf(wsjfObj.getStoryPoints()));
                    // Each parameter sits in its own try, so a missing score card, a missing param
                    // definition or a non-String value drops only that column for that row. The
                    // error is logged.
                    try {
                        if (PropertyValidator.isValid(wsjfObj.getScoreParams())
                                && PropertyValidator.isValid(wsjfObj.getScoreParams().get("param1")))
                            row.put(((ScoreParam) savedScoreCard.getParams().get("param1")).getName(),
                                    (String) wsjfObj.getScoreParams().get("param1"));
                    } catch (Exception e) {
                        LOGGER.error(StringUtils.getTraceString(e));
                    }
                    try {
                        if (PropertyValidator.isValid(wsjfObj.getScoreParams())
                                && PropertyValidator.isValid(wsjfObj.getScoreParams().get("param2")))
                            row.put(((ScoreParam) savedScoreCard.getParams().get("param2")).getName(),
                                    (String) wsjfObj.getScoreParams().get("param2"));
                    } catch (Exception e) {
                        LOGGER.error(StringUtils.getTraceString(e));
                    }
                    try {
                        if (PropertyValidator.isValid(wsjfObj.getScoreParams())
                                && PropertyValidator.isValid(wsjfObj.getScoreParams().get("param3")))
                            row.put(((ScoreParam) savedScoreCard.getParams().get("param3")).getName(),
                                    (String) wsjfObj.getScoreParams().get("param3"));
                    } catch (Exception e) {
                        LOGGER.error(StringUtils.getTraceString(e));
                    }
                    try {
                        if (PropertyValidator.isValid(wsjfObj.getScoreParams())
                                && PropertyValidator.isValid(wsjfObj.getScoreParams().get("param4")))
                            row.put(((ScoreParam) savedScoreCard.getParams().get("param4")).getName(),
                                    (String) wsjfObj.getScoreParams().get("param4"));
                    } catch (Exception e) {
                        LOGGER.error(StringUtils.getTraceString(e));
                    }
                    if (PropertyValidator.isValid(wsjfObj.getScore()))
                        row.put("WSJF", String.valueOf(wsjfObj.getScore()));
                    orderedList.add(row);
                }
            }
        } catch (JSONException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return orderedList;
    }

    /**
     * Writes the rows to a temp file and returns its path, or null on any failure. An exportType
     * of 1 gives .xls; any other value gives CSV.
     */
    @Override
    public String exportSolutionDepsData(String headers, List<HashMap<String, String>> data, int exportType,
            String viewType) {
        if (exportType == 1) {
            // The file name is the current time in milliseconds since the epoch.
            String fileName = new Date().getTime() + ".xls";
            // No separator is inserted here, unlike the CSV branch, so temp.file.location must end
            // with one for this path.
            String filePath = env.getProperty("temp.file.location") + fileName;
            HSSFWorkbook workbook = null;
            FileOutputStream os = null;
            HSSFSheet worksheet = null;
            HSSFRow row;
            HSSFCell cell;
            int rowIndex = 0;
            int colIndex = 0;
            try {
                os = new FileOutputStream(filePath);
                workbook = new HSSFWorkbook();
                worksheet = workbook.createSheet("Kendis Worksheet");
                row = worksheet.createRow((short) rowIndex++);
                // Headers are split on commas without trimming, so "Id, From" yields " From". Row
                // keys must match the header text exactly.
                String[] header = headers.split(",");
                for (int i = 0; i < header.length; i++) {
                    cell = row.createCell((short) i);
                    HSSFCellStyle cellStyle = workbook.createCellStyle();
                    cellStyle.setFillForegroundColor(IndexedColors.GOLD.getIndex());
                    cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                    cell.setCellStyle(cellStyle);
                    cell.setCellValue(header[i]);
                    // Sizing runs before any data rows exist, so widths fit the header text only.
                    worksheet.autoSizeColumn((short) i);
                }
                // Width is in 1/256 of a character, so 10000 is about 39 characters. This
                // overrides the auto size for columns 1 and 5.
                worksheet.setColumnWidth(1, 10000);
                worksheet.setColumnWidth(5, 10000);

                // One wrap-text style is shared by every data cell.
                HSSFCellStyle cellStyle = workbook.createCellStyle();
                cellStyle.setWrapText(true);
                for (int j = 0; j < data.size(); j++) {
                    Map<String, String> rowData = data.get(j);
                    colIndex = 0;
                    row = worksheet.createRow((short) rowIndex++);
                    cell = null;
                    // Cells follow header order, not map order. Map keys that are not in the
                    // header are not written.
                    for (int k = 0; k < header.length; k++) {
                        cell = row.createCell((short) colIndex++);
                        cell.setCellValue(rowData.get((String) header[k]));
                        cell.setCellStyle(cellStyle);
                    }
                }
                // Debug output only. The file contents come from write(os) below.
                LOGGER.debug("******** CHECKING EXPORT BYTES BEFORE WRITING************");
                LOGGER.debug(workbook.getBytes().length + "");

                workbook.write(os);
                os.flush();
                os.close();
                workbook.close();
                return filePath;
            } catch (Exception e) {
                LOGGER.error(StringUtils.getTraceString(e));
                return null;
            }
        } else {
            ICsvMapWriter writer = null;
            String[] header = headers.split(",");
            String fileName = new Date().getTime() + ".csv";
            String filePath = (env.getProperty("temp.file.location") + "/" + fileName);
            try {
                FileOutputStream os = new FileOutputStream(filePath);
                // EXCEL_PREFERENCE quotes with double quotes and separates with commas. Output is
                // written as UTF-8.
                writer = new CsvMapWriter(new OutputStreamWriter(os, "UTF-8"), CsvPreference.EXCEL_PREFERENCE);
                String[] completeHeader = header;
                writer.writeHeader(completeHeader);

                for (int j = 0; j < data.size(); j++) {
                    Map<String, String> rowData = data.get(j);
                    // Values are written in header order. Map entries whose key is not a header
                    // are left out.
                    writer.write(rowData, completeHeader);
                }
                writer.close();
                os.flush();
                os.close();
                return filePath;
            } catch (Exception e) {
                LOGGER.error(StringUtils.getTraceString(e));
                return null;
            }
        }
    }

    @Override
    public String exportBoardData(String boardId, SessionBoard sessionBoard, int exportAs, String headers) {
        try {
            boolean servicenow = false;
            // Both substrings must appear somewhere in the header string. A header that only
            // contains one of them, even as part of a longer name, leaves this false.
            if (headers.indexOf("Feature Key") > -1 && headers.indexOf("Story Key") > -1)
                servicenow = true;
            List<Item> orderedList = prepareDataForExport(boardId, sessionBoard);
            if (exportAs == 0)
                return writeCSVFile(headers, orderedList, sessionBoard, servicenow);
            else
                try {
                    return writeExcel(headers, orderedList, sessionBoard, servicenow);
                } catch (IOException e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                }
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return "";
    }

    @Override
    public String exportDepsData(JSONArray depsArr, int exportAs, String viewType) throws Exception {
        if (exportAs == 0) {
            List<Map<String, String>> orderedList = prepareDepsDataForExport(depsArr, viewType);
            // The "jira" header drops From, To, Status and Description. Keys in the rows that are
            // not in the chosen header are left out of the file.
            return writeDepsCSVFile(
                    ("jira".equals(viewType))
                            ? "#,Id,From Item,From Item Status,Link Type,To Item,To Item Status,Raised On,Target Resolution Date,Reporter,Responsible,description"
                            : "#,Id,From,To,From Item,Link Type,To Item,Status,Description,Raised On,Target Resolution Date,Reporter,Responsible,description",
                    orderedList);
        } else {
            try {
                List<Map<String, String>> orderedList = prepareDepsDataForExcelExport(depsArr, viewType);
                return writeDepsExcel(
                        ("jira".equals(viewType))
                                ? "#,Id,From Item,From Item Status,Link Type,To Item,To Item Status,Raised On,Target Resolution Date,Reporter,Responsible,description"
                                : "#,Id,From,To,From Item,Link Type,To Item,Status,Description,Raised On,Target Resolution Date,Reporter,Responsible,description",
                        orderedList);
            } catch (IOException e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
            return "";
        }
    }

    @Override
    public String exportDepsDataTFS(JSONArray depsArr, int exportAs, String viewType) throws Exception {
        if (exportAs == 0) {
            List<Map<String, String>> orderedList = prepareDepsDataForExport(depsArr, viewType);
            return writeDepsCSVFile(
                    ("jira".equals(viewType))
                            ? "#,Id,From Item,From Item Status,Link Type,To Item,To Item Status,Raised On,Target Resolution Date,Reporter,Responsible,description"
                            : "#,Id,From,To,From Item,Link Type,To Item,Status,Summary,Raised On,Target Resolution Date,Reporter,Responsible,description",
                    orderedList);
        } else {
            try {
                List<Map<String, String>> orderedList = prepareDepsDataForExcelExport(depsArr, viewType);
                return writeDepsExcel(
                        ("jira".equals(viewType))
                                ? "#,Id,From Item,From Item Status,Link Type,To Item,To Item Status,Raised On,Target Resolution Date,Reporter,Responsible,description"
                                : "#,Id,From,To,From Item,Link Type,To Item,Status,Summary,Raised On,Target Resolution Date,Reporter,Responsible,description",
                        orderedList);
            } catch (IOException e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
            return "";
        }
    }

    @Override
    public String exportWsjfDataTFS(List<Item> wsjfDataArr, String headers, int exportAs, SessionBoard board) {
        if (exportAs == 0) {
            List<Map<String, String>> orderedList = prepareWsjfDataForExport(wsjfDataArr, headers, board);
            return writeWsjfCSVFile(headers, orderedList);
        } else {
            try {
                List<Map<String, String>> orderedList = prepareWsjfDataForExport(wsjfDataArr, headers, board);
                return writeWsjfExcel(headers, orderedList);
            } catch (IOException e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
            return "";
        }
    }

    @Override
    public String exportReportData(int exportAs, List<HashMap<String, Object>> items, List<Item> child,
            Map<String, HashMap<String, Object>> childMap, Report report) {
        if (exportAs == 0) {
            return writeReportsCSVFile(items, child, childMap, report);
        } else {
            try {
                return writeReportExcelFile(items, child, childMap, report);
            } catch (IOException e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
            return "";
        }
    }

}
