package com.bradevan.safe.controller;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BoardSprints;
import com.bradevan.safe.persistence.entity.BoardTeam;
import com.bradevan.safe.persistence.entity.FieldEntity;
import com.bradevan.safe.persistence.entity.FieldsLayout;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskLevel;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.service.CustomFieldService;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.RiskColumnsVO;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Endpoints for risk registers under /riskregister.
 */
@RequestMapping(value = "/riskregister")
@Controller
public class RiskRegistersController {
    /**
     * The constant LOGGER.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RiskRegistersController.class);
    /**
     * The Persistence RiskRegisterRepository.
     */
    @Autowired
    private RiskRegisterRepository riskRegisterRepository;

    /**
     * The Persistence RiskRepository.
     */
    @Autowired
    private RiskRepository riskRepository;

    /**
     * The Persistence ConversationRepository.
     */
    @Autowired
    private ConversationRepository conversationRepository;


    /**SessionRepository*/
    @Autowired
    private SessionRepository sessionRepository;

    /**
     * The Environment.
     */
    @Autowired
    private Environment env;

    /**
     * The custom field service.
     */
    @Autowired
    private CustomFieldService customFieldService;

    /**
     * Prefixes text cell values that a spreadsheet would read as a formula with a quote.
     *
     * @param value cell value
     * @return cell value to write
     */
    private static Object escapeCsvFormula(Object value) {
        if (value instanceof String) {
            String str = (String) value;
            // A text value starting with '=', '+', '-', '@', a tab or a carriage return gets a
            // leading quote so a spreadsheet shows it as text. For example "=SUM(A1)" becomes
            // "'=SUM(A1)" and "-5" becomes "'-5". Empty strings and non-String values, such as the
            // Integer conversation count, are returned unchanged.
            if (!str.isEmpty() && "=+-@\t\r".indexOf(str.charAt(0)) >= 0) {
                return "'" + str;
            }
        }
        return value;
    }

    /**
     * This method is used to export risks to CSV/Excel file.
     *
     * @param type           type
     * @param riskRegisterId risk register id
     * @param sessionId sessionId
     * @param side side
     * @param riskcolumnsList riskcolumnsList
     * @return Response
     */
    @SuppressWarnings({"unchecked", "rawtypes", "resource"})
    @RequestMapping(value = "/export/{type}/{riskRegisterId}/{sessionId}/{side}", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Object> exportRiskRegisterRisks(@PathVariable("type") String type,
                                                   @PathVariable("riskRegisterId") String riskRegisterId,
                                                   @PathVariable("sessionId") String sessionId,
                                                   @PathVariable("side") String side,
                                                   @RequestBody RiskColumnsVO riskcolumnsList) {
        // Builds the whole export file in the temp location first, then returns where it was
        // written.
        try {
            String extension = "xlsx";
            // Only a type of "csv", in any case, produces CSV. Any other value, or no value,
            // produces xlsx.
            if (PropertyValidator.isValid(type) && "csv".equalsIgnoreCase(type)) {
                extension = "csv";
            }
            // The file name is the current time in epoch milliseconds plus the extension, for
            // example 1700000000000.xlsx.
            String fileName = (new Date()).getTime() + "." + extension;
            // The configured location is joined directly to the file name, so it has to end with a
            // path separator.
            String filePath = env.getProperty("temp.file.location") + fileName;
            List<String> columnList = new ArrayList<>();
            //Header Row
            columnList.add("Risk #");
            if (checkIfRiskColumnActive("riskTitle", riskcolumnsList.getColumnList())) {
                columnList.add("Risk Title");
            }
            if (checkIfRiskColumnActive("riskDesc", riskcolumnsList.getColumnList())) {
                columnList.add("Risk Description");
            }
            if (checkIfRiskColumnActive("riskAction", riskcolumnsList.getColumnList())) {
                columnList.add("Mitigation Actions");
            }
            if (checkIfRiskColumnActive("probability", riskcolumnsList.getColumnList())) {
                columnList.add("Probability");
            }
            if (checkIfRiskColumnActive("impact", riskcolumnsList.getColumnList())) {
                columnList.add("Impact");
            }
            if (checkIfRiskColumnActive("riskLevel", riskcolumnsList.getColumnList())) {
                columnList.add("Risk Level");
            }
            if (checkIfRiskColumnActive("mitigation", riskcolumnsList.getColumnList())) {
                columnList.add("Mitigation Actions");
            }
            if (checkIfRiskColumnActive("raisedDate", riskcolumnsList.getColumnList())) {
                columnList.add("Raised On");
            }
            if (checkIfRiskColumnActive("updatedOn", riskcolumnsList.getColumnList())) {
                columnList.add("Last Updated");
            }
            if (checkIfRiskColumnActive("resolutionDate", riskcolumnsList.getColumnList())) {
                columnList.add("Target Resolution Date");
            }
            if (checkIfRiskColumnActive("responsible", riskcolumnsList.getColumnList())) {
                columnList.add("Responsible");
            }
            if (checkIfRiskColumnActive("responsibleDetails", riskcolumnsList.getColumnList())) {
                columnList.add("Responsible Details");
            }
            if (checkIfRiskColumnActive("status", riskcolumnsList.getColumnList())) {
                columnList.add("Status");
            }
            if (checkIfRiskColumnActive("linkedItems", riskcolumnsList.getColumnList())) {
                columnList.add("Linked Items");
            }
            if (checkIfRiskColumnActive("convCount", riskcolumnsList.getColumnList())) {
                columnList.add("Conversation Count");
            }
            if (checkIfRiskColumnActive("team", riskcolumnsList.getColumnList())) {
                columnList.add("Teams");
            }
            if (checkIfRiskColumnActive("sprint", riskcolumnsList.getColumnList())) {
                columnList.add("Sprints");
            }
            if (checkIfRiskColumnActive("piBoard", riskcolumnsList.getColumnList())) {
                columnList.add("Program Boards");
            }
            if (checkIfRiskColumnActive("solBoard", riskcolumnsList.getColumnList())) {
                columnList.add("Solution Boards");
            }
            if (checkIfRiskColumnActive("orgBoard", riskcolumnsList.getColumnList())) {
                columnList.add("Collections");
            }
            FileOutputStream file = new FileOutputStream(filePath);
            RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
            // The register's id is read straight from the lookup result, so a register that does
            // not exist ends in the catch block below.
            List<Session> sessions = sessionRepository.findByRiskRegisterId(riskRegister.getId());
            List<Risk> risks = riskRepository.findAllByRiskRegisterId(riskRegisterId);
            FieldsLayout riskLayout;
            // A register with no layout of its own falls back to the default risk layout.
            if (PropertyValidator.isValid(riskRegister) && PropertyValidator.isValid(riskRegister.getLayout())) {
                riskLayout = riskRegister.getLayout();
            } else {
                riskLayout = customFieldService.getDefaultLayoutFromItemType(EnumKendis.RISK.getCode());
            }
            if (PropertyValidator.isValid(riskLayout)) {
                for (FieldEntity fieldEntity : riskLayout.getFields()) {
                    // Layout field columns are switched on by field id but headed by field title.
                    // Rows later put their values under that title, so two layout fields with the
                    // same title share one CSV key.
                    if (checkIfRiskColumnActive(fieldEntity.getField().getId(), riskcolumnsList.getColumnList())) {
                        columnList.add(fieldEntity.getField().getTitle());
                    }
                }
            }
            //converting to csv file
            if (PropertyValidator.isValid(type) && "csv".equalsIgnoreCase(type)) {
                extension = "csv";
                // CSV output is UTF-8, written with Super CSV's Excel preference for quoting and
                // line endings.
                ICsvMapWriter writer = new CsvMapWriter(new OutputStreamWriter(file, "UTF-8"),
                        CsvPreference.EXCEL_PREFERENCE);
                // In the CSV branch each rowData key must equal a header string exactly, and
                // values are written in header order. A column whose key was never put is written
                // as an empty cell.
                final String[] completeHeader = columnList.toArray(new String[0]);
                // Headers are escaped into a separate array because completeHeader is also the key
                // list passed to writer.write, and row values are stored under the unescaped
                // titles. Escaping completeHeader itself would make a title such as "-Cost" look
                // up "'-Cost" and come out empty.
                String[] headerCells = new String[completeHeader.length];
                for (int h = 0; h < completeHeader.length; h++) {
                    headerCells[h] = (String) escapeCsvFormula(completeHeader[h]);
                }
                writer.writeHeader(headerCells);
                for (Risk risk : risks) {
                    //Check the field if it is active before adding column
                    HashMap<String, ? super Object> rowData = new HashMap<>();
                    String tfsId = null;
                    if (PropertyValidator.isValid(risk.getTfsAttributes())) {
                        tfsId = risk.getTfsAttributes().getTfsId();
                    }
                    if (PropertyValidator.isValid(tfsId)) {
                        rowData.put("Risk #", tfsId);
                    } else {
                        // With no TFS id, the number is the register key and the risk number
                        // joined by a dash. For example key "RR" and number 12 give "RR-12".
                        rowData.put("Risk #", riskRegister.getRegisterKey() + "-" + risk.getRiskNumber());
                    }
                    if (checkIfRiskColumnActive("riskTitle", riskcolumnsList.getColumnList())) {
                        rowData.put("Risk Title", risk.getRiskTitle());
                    }
                    if (checkIfRiskColumnActive("riskDesc", riskcolumnsList.getColumnList())) {
                        rowData.put("Risk Description", PropertyValidator.isValid(risk.getRiskDesc()) ? KendisUtils.parseRichText(risk.getRiskDesc()) : risk.getRiskDesc());
                    }
                    if (checkIfRiskColumnActive("probability", riskcolumnsList.getColumnList())) {
                        rowData.put("Probability", risk.getProbability() != null ? risk.getProbability().getTitle() : "");
                    }
                    if (checkIfRiskColumnActive("impact", riskcolumnsList.getColumnList())) {
                        rowData.put("Impact", risk.getImpact() != null ? risk.getImpact().getTitle() : "");
                    }
                    //need to calculate risk level based on probability and impact
                    RiskLevel riskLevel = null;
                    if (risk.getProbability() != null && risk.getImpact() != null) {
                        // The register's risk matrix is read only when a risk has both a
                        // probability and an impact, and it must be present then. The level is
                        // worked out even when the Risk Level column is off.
                        List<RiskLevel> riskLevelList = riskRegister.getRiskMatrix().getRiskLevelList();
                        riskLevel = calculateRiskLevel(risk.getProbability().getValue(), risk.getImpact().getValue(), riskLevelList);
                    }
                    if (checkIfRiskColumnActive("riskLevel", riskcolumnsList.getColumnList())) {
                        rowData.put("Risk Level", riskLevel != null ? riskLevel.getTitle() : "");
                    }
                    if (checkIfRiskColumnActive("mitigation", riskcolumnsList.getColumnList())) {
                        rowData.put("Mitigation Actions", PropertyValidator.isValid(risk.getMitigationActions()) ? KendisUtils.parseRichText(risk.getMitigationActions()) : risk.getMitigationActions());
                    }
                    if (checkIfRiskColumnActive("raisedDate", riskcolumnsList.getColumnList())) {
                        if (PropertyValidator.isValid(risk.getRaisedDate())) {
                            rowData.put("Raised On", risk.getRaisedDate().toString());
                        } else {
                            rowData.put("Raised On", "");
                        }
                    }
                    if (checkIfRiskColumnActive("updatedOn", riskcolumnsList.getColumnList())) {
                        rowData.put("Last Updated", String.valueOf(risk.getUpdatedOn()));
                    }
                    if (checkIfRiskColumnActive("resolutionDate", riskcolumnsList.getColumnList())) {
                        rowData.put("Target Resolution Date", risk.getResolutionDate() != null ? risk.getResolutionDate().toString() : "");
                    }
                    if (checkIfRiskColumnActive("responsible", riskcolumnsList.getColumnList())) {
                        rowData.put("Responsible", risk.getResponsible() != null ? risk.getResponsible().getFullName() : "");
                    }
                    if (checkIfRiskColumnActive("responsibleDetails", riskcolumnsList.getColumnList())) {
                        User responsible = risk.getResponsible();
                        rowData.put("Responsible Details", formatResponsibleDetails(responsible));
                    }
                    if (checkIfRiskColumnActive("status", riskcolumnsList.getColumnList())) {
                        rowData.put("Status", risk.getStatus() != null ? risk.getStatus().getTitle() : "");
                    }
                    // Linked Items
                    if (checkIfRiskColumnActive("linkedItems", riskcolumnsList.getColumnList())) {
                        if (risk.getLinkedItemsIds() == null) {
                            rowData.put("Linked Items", "");
                        } else {
                            setActiveBoardItems(risk, sessions, null, new HashMap<>(), null);
                            String itemIds = "";
                            if (PropertyValidator.isValid(risk.getLinkedItems())) {
                                for (Item item : risk.getLinkedItems()) {
                                    // The TFS id is used in preference to the Jira key. Items with
                                    // neither are left out, and the rest are joined with ", ", for
                                    // example "101, ABC-7".
                                    if (PropertyValidator.isValid(item.getTfsId())) {
                                        if (itemIds.length() == 0) {
                                            itemIds = itemIds + item.getTfsId();
                                        } else {
                                            itemIds = itemIds + ", " + item.getTfsId();
                                        }
                                    } else if (PropertyValidator.isValid(item.getJiraKey())) {
                                        if (itemIds.length() == 0) {
                                            itemIds = itemIds + item.getJiraKey();
                                        } else {
                                            itemIds = itemIds + ", " + item.getJiraKey();
                                        }
                                    }
                                }
                            }
                            rowData.put("Linked Items", itemIds);
                        }
                    }
                    if (checkIfRiskColumnActive("convCount", riskcolumnsList.getColumnList())) {
                        // This runs one count query per exported risk.
                        Integer conVCount = conversationRepository.countAllByRiskId(risk.getId());
                        rowData.put("Conversation Count", conVCount);
                    }

                    if (checkIfRiskColumnActive("team", riskcolumnsList.getColumnList())) {
                        StringBuilder teamNames = new StringBuilder();
                        if (PropertyValidator.isValid(risk.getBoardTeams())) {
                            for (BoardTeam bT : risk.getBoardTeams()) {
                                // On the "risk" side every team of the risk is listed. On any
                                // other side, only teams whose session id matches the path
                                // sessionId, ignoring case, are listed.
                                if ("risk".equalsIgnoreCase(side)
                                        || (bT.getSessionId() != null && bT.getSessionId().equalsIgnoreCase(sessionId))) {
                                    if (risk.getBoardTeams().size() == 1) {
                                        teamNames.append(bT.getTeamTitle());
                                    } else {
                                        teamNames.append(bT.getTeamTitle()).append(",");
                                    }
                                }
                            }
                            // The Teams key is put only when the risk has board teams. Otherwise
                            // the CSV cell is empty.
                            rowData.put("Teams", teamNames.toString());
                        }
                    }
                    if (checkIfRiskColumnActive("sprint", riskcolumnsList.getColumnList())) {
                        StringBuilder sprintNames = new StringBuilder();
                        if (PropertyValidator.isValid(risk.getBoardSprints())) {
                            for (BoardSprints bS : risk.getBoardSprints()) {
                                if ("risk".equalsIgnoreCase(side)
                                        || (bS.getSessionId() != null && bS.getSessionId().equalsIgnoreCase(sessionId))) {
                                    if (risk.getBoardSprints().size() == 1) {
                                        sprintNames.append(bS.getSprintTitle());
                                    } else {
                                        sprintNames.append(bS.getSprintTitle()).append(",");
                                    }
                                }
                            }
                            rowData.put("Sprints", sprintNames.toString());
                        }
                    }
                    if (checkIfRiskColumnActive("piBoard", riskcolumnsList.getColumnList())) {
                        StringBuilder boardNames = new StringBuilder();
                        if (PropertyValidator.isValid(risk.getLinkedPiBoards())) {
                            for (Map bS : risk.getLinkedPiBoards()) {
                                if (risk.getLinkedPiBoards().size() == 1) {
                                    boardNames.append(bS.get("title"));
                                } else {
                                    boardNames.append(bS.get("title")).append(",");
                                }
                            }
                            rowData.put("Program Boards", boardNames.toString());
                        }
                    }
                    if (checkIfRiskColumnActive("solBoard", riskcolumnsList.getColumnList())) {
                        StringBuilder boardNames = new StringBuilder();
                        if (PropertyValidator.isValid(risk.getLinkedSolutionBoards())) {
                            for (Map bS : risk.getLinkedSolutionBoards()) {
                                if (risk.getLinkedSolutionBoards().size() == 1) {
                                    boardNames.append(bS.get("title"));
                                } else {
                                    boardNames.append(bS.get("title")).append(",");
                                }
                            }
                            rowData.put("Solution Boards", boardNames.toString());
                        }
                    }
                    if (checkIfRiskColumnActive("orgBoard", riskcolumnsList.getColumnList())) {
                        StringBuilder boardNames = new StringBuilder();
                        if (PropertyValidator.isValid(risk.getLinkedOrgCollections())) {
                            for (Map bS : risk.getLinkedOrgCollections()) {
                                if (risk.getLinkedOrgCollections().size() == 1) {
                                    boardNames.append(bS.get("title"));
                                } else {
                                    boardNames.append(bS.get("title")).append(",");
                                }
                            }
                            rowData.put("Collections", boardNames.toString());
                        }
                    }

                    // This walks riskLayout.getFields() in the same order as the header loop
                    // above, so layout values line up with the layout headers after the fixed
                    // columns.
                    if (PropertyValidator.isValid(riskLayout)) {
                        for (FieldEntity fieldEntity : riskLayout.getFields()) {
                            if (checkIfRiskColumnActive(fieldEntity.getField().getId(), riskcolumnsList.getColumnList())) {
                                String key = fieldEntity.getField().getId();
                                String title = fieldEntity.getField().getTitle();
                                if (PropertyValidator.isValid(risk.getFields()) && PropertyValidator.isValid(risk.getFields().get(key))) {
                                    if (risk.getFields().get(key) instanceof String) {
                                        // Stored HTML has its tags stripped, and "&nbsp;" is then
                                        // turned into a line break. For example "<p>a</p>&nbsp;b"
                                        // becomes "a" followed by a newline and "b".
                                        String str = ((String) risk.getFields().get(key)).replaceAll("<[^>]*>", "");
                                        str = str.replaceAll("&nbsp;", "\n");
                                        rowData.put(title, str);
                                    } else if (risk.getFields().get(key) instanceof List) {
                                        // A list value is expected to hold maps, and their "title"
                                        // entries are joined with ", ". For example two entries
                                        // titled "X" and "Y" give "X, Y".
                                        ArrayList<HashMap<String, Object>> objs = (ArrayList<HashMap<String, Object>>) risk.getFields().get(key);
                                        String str = "";
                                        for (int i = 0; i < objs.size(); i++) {
                                            Map obj = objs.get(i);
                                            str += obj.get("title");
                                            if (i < objs.size() - 1) {
                                                str += ", ";
                                            }
                                        }
                                        rowData.put(title, str);
                                    } else if (risk.getFields().get(key) instanceof Object) {
                                        HashMap<String, Object> obj = (HashMap<String, Object>) risk.getFields().get(key);
                                        // A map value is shown by its first present entry, in this
                                        // order: "title", then "fullName", then "name". A "name"
                                        // is written with its url as "name : url", and a missing
                                        // url leaves "name : ". If none of the three is present,
                                        // nothing is put and the cell stays empty.
                                        if (PropertyValidator.isValid(obj.get("title"))) {
                                            rowData.put(title, (String) obj.get("title"));
                                        } else if (PropertyValidator.isValid(obj.get("fullName"))) {
                                            rowData.put(title, (String) obj.get("fullName"));
                                        } else if (PropertyValidator.isValid(obj.get("name"))) {
                                            String str = (String) obj.get("name");
                                            String url = "";
                                            if (PropertyValidator.isValid(obj.get("url"))) {
                                                url = (String) obj.get("url");
                                            }
                                            rowData.put(title, str + " : " + url);
                                        }
                                    }
                                } else {
                                    // If the risk has no value for an active layout field, the CSV
                                    // cell is an empty string. The Excel branch writes a single
                                    // space instead.
                                    rowData.put(title, "");
                                }
                            }
                        }
                    }
                    // Escaping runs once, after every value for the row is in place and just
                    // before writing, so any value put above is covered.
                    for (Map.Entry<String, ? super Object> entry : rowData.entrySet()) {
                        entry.setValue(escapeCsvFormula(entry.getValue()));
                    }
                    // If one row fails to write, the exception is dropped and the remaining risks
                    // are still written.
                    try {
                        writer.write(rowData, completeHeader);
                    } catch (Exception ex) {
                        // Do nothing
                    }
                }
                // Closing the CSV writer flushes the buffered rows into the file.
                writer.close();
            } else {
                // Convert to Excel file
                try (XSSFWorkbook workbook = new XSSFWorkbook()) {
                    XSSFSheet worksheet = workbook.createSheet("Kendis Worksheet");
                    int rowIndex = 0;
                    XSSFRow row = worksheet.createRow(rowIndex++);
                    // Set Headers of the Excel
                    for (int i = 0; i < columnList.size(); i++) {
                        XSSFCell cell = row.createCell(i);
                        XSSFCellStyle cellStyle = workbook.createCellStyle();
                        cellStyle.setFillForegroundColor(IndexedColors.GOLD.getIndex());
                        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                        cell.setCellStyle(cellStyle);
                        cell.setCellValue(columnList.get(i));
                        // Auto-sizing here takes only the header text into account, because the
                        // data rows are added after this loop.
                        worksheet.autoSizeColumn(i);
                    }
                    // A width of 10000 is in units of 1/256 of a character, about 39 characters.
                    // Columns 1 and 5 get this width whichever columns are active.
                    worksheet.setColumnWidth(1, 10000);
                    worksheet.setColumnWidth(5, 10000);

                    // One wrap-text style is created per workbook and shared by every data cell.
                    XSSFCellStyle cellStyle = workbook.createCellStyle();
                    cellStyle.setWrapText(true);

                    for (Risk risk : risks) {
                        // The Excel branch places cells by position, not by name. Each active
                        // column must create exactly one cell, in the same order that columnList
                        // was built, or every later value shifts into the wrong column.
                        int colIndex = 0;
                        row = worksheet.createRow(rowIndex++);
                        XSSFCell cell = null;
                        //Risk # cell
                        String tfsId = null;
                        if (PropertyValidator.isValid(risk.getTfsAttributes())) {
                            tfsId = risk.getTfsAttributes().getTfsId();
                        }
                        if (PropertyValidator.isValid(tfsId)) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(tfsId);
                            cell.setCellStyle(cellStyle);
                        } else {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(riskRegister.getRegisterKey() + "-" + risk.getRiskNumber());
                            cell.setCellStyle(cellStyle);
                        }
                        //Risk Title cell
                        if (checkIfRiskColumnActive("riskTitle", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(risk.getRiskTitle());
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("riskDesc", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(PropertyValidator.isValid(risk.getRiskDesc()) ? KendisUtils.parseRichText(risk.getRiskDesc()) : risk.getRiskDesc());
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("probability", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(risk.getProbability() != null ? risk.getProbability().getTitle() : "");
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("impact", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(risk.getImpact() != null ? risk.getImpact().getTitle() : "");
                            cell.setCellStyle(cellStyle);
                        }
                        //need to calculate risk level based on probability and impact
                        RiskLevel riskLevel = null;
                        if (risk.getProbability() != null && risk.getImpact() != null) {
                            List<RiskLevel> riskLevelList = riskRegister.getRiskMatrix().getRiskLevelList();
                            riskLevel = calculateRiskLevel(risk.getProbability().getValue
                                    (), risk.getImpact().getValue(), riskLevelList);
                        }
                        if (checkIfRiskColumnActive("riskLevel", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(riskLevel != null ? riskLevel.getTitle() : "");
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("mitigation", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(PropertyValidator.isValid(risk.getMitigationActions()) ?
                                    KendisUtils.parseRichText(risk.getMitigationActions())
                                    : risk.getMitigationActions());
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("raisedDate", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            if (PropertyValidator.isValid(risk.getRaisedDate())) {
                                cell.setCellValue(risk.getRaisedDate().toString());
                            } else {
                                cell.setCellValue("");
                            }
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("updatedOn", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(risk.getUpdatedOn() != null ? String.valueOf(risk.getUpdatedOn()) : "");
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("resolutionDate", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(risk.getResolutionDate() != null ? risk.getResolutionDate().toString() : "");
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("responsible", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(risk.getResponsible() != null ? risk.getResponsible().getFullName() : "");
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("responsibleDetails", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            User responsible = risk.getResponsible();
                            cell.setCellValue(formatResponsibleDetails(responsible));
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("status", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(PropertyValidator.isValid(risk.getStatus()) ? risk.getStatus().getTitle() : "");
                            cell.setCellStyle(cellStyle);
                        }
                        // Linked Items
                        if (checkIfRiskColumnActive("linkedItems", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            if (risk.getLinkedItemsIds() == null) {
                                // In Excel a risk with no linked item ids gets the number 0 in
                                // this column.
                                cell.setCellValue(0);
                            } else {
                                setActiveBoardItems(risk, sessions, null, new HashMap<>(), null);
                                String itemIds = "";
                                if (PropertyValidator.isValid(risk.getLinkedItems())) {
                                    for (Item item : risk.getLinkedItems()) {
                                        if (PropertyValidator.isValid(item.getTfsId())) {
                                            if (itemIds.length() == 0) {
                                                itemIds = itemIds + item.getTfsId();
                                            } else {
                                                itemIds = itemIds + ", " + item.getTfsId();
                                            }
                                        } else if (PropertyValidator.isValid(item.getJiraKey())) {
                                            if (itemIds.length() == 0) {
                                                itemIds = itemIds + item.getJiraKey();
                                            } else {
                                                itemIds = itemIds + ", " + item.getJiraKey();
                                            }
                                        }
                                    }
                                }
                                cell.setCellValue(itemIds);
                            }
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("convCount", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            Integer conVCount = conversationRepository.countAllByRiskId(risk.getId());
                            cell.setCellValue(conVCount);
                            cell.setCellStyle(cellStyle);
                        }

                        if (checkIfRiskColumnActive("team", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            if (PropertyValidator.isValid(risk.getBoardTeams())) {
                                List<String> teamTitles = new ArrayList<>();

                                for (BoardTeam bT : risk.getBoardTeams()) {
                                    // Excel keeps the same side and session rule, also skips null
                                    // titles, and joins the rest with commas, for example "A,B".
                                    if (("risk".equalsIgnoreCase(side)
                                            || (bT.getSessionId() != null &&
                                                bT.getSessionId().equalsIgnoreCase(sessionId)))
                                            && bT.getTeamTitle() != null) {
                                        teamTitles.add(bT.getTeamTitle());
                                    }
                                }
                                cell.setCellValue(String.join(",", teamTitles));
                                cell.setCellStyle(cellStyle);
                            }
                        }

                        if (checkIfRiskColumnActive("sprint", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            if (PropertyValidator.isValid(risk.getBoardSprints())) {
                                List<String> sprintTitles = new ArrayList<>();

                                for (BoardSprints bS : risk.getBoardSprints()) {
                                    if (("risk".equalsIgnoreCase(side)
                                            || (bS.getSessionId() != null &&
                                                bS.getSessionId().equalsIgnoreCase(sessionId)))
                                            && bS.getSprintTitle() != null) {
                                        sprintTitles.add(bS.getSprintTitle());
                                    }
                                }
                                cell.setCellValue(String.join(",", sprintTitles));
                                cell.setCellStyle(cellStyle);
                            }
                        }
                        if (checkIfRiskColumnActive("piBoard", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            if (PropertyValidator.isValid(risk.getLinkedPiBoards())) {
                                List<String> piBoardTitles = new ArrayList<>();

                                for (Map bS : risk.getLinkedPiBoards()) {
                                    Object title = bS.get("title");
                                    if (title != null) {
                                        piBoardTitles.add(title.toString());
                                    }
                                }
                                cell.setCellValue(String.join(",", piBoardTitles));
                                cell.setCellStyle(cellStyle);
                            }
                        }
                        if (checkIfRiskColumnActive("solBoard", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            if (PropertyValidator.isValid(risk.getLinkedSolutionBoards())) {
                                List<String> solBoardTitles = new ArrayList<>();

                                for (Map bS : risk.getLinkedSolutionBoards()) {
                                    Object title = bS.get("title");
                                    if (title != null) {
                                        solBoardTitles.add(title.toString());
                                    }
                                }
                                cell.setCellValue(String.join(",", solBoardTitles));
                                cell.setCellStyle(cellStyle);
                            }
                        }
                        if (checkIfRiskColumnActive("orgBoard", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            if (PropertyValidator.isValid(risk.getLinkedOrgCollections())) {
                                List<String> orgBoardTitles = new ArrayList<>();

                                for (Map bS : risk.getLinkedOrgCollections()) {
                                    Object title = bS.get("title");
                                    if (title != null) {
                                        orgBoardTitles.add(title.toString());
                                    }
                                }
                                cell.setCellValue(String.join(",", orgBoardTitles));
                                cell.setCellStyle(cellStyle);
                            }
                        }
                        if (PropertyValidator.isValid(riskLayout)) {
                            for (FieldEntity fieldEntity : riskLayout.getFields()) {
                                if (checkIfRiskColumnActive(fieldEntity.getField().getId(), riskcolumnsList.getColumnList())) {
                                    cell = row.createCell(colIndex++);
                                    String key = fieldEntity.getField().getId();
                                    if (PropertyValidator.isValid(risk.getFields()) && PropertyValidator.isValid(risk.getFields().get(key))) {
                                        if (risk.getFields().get(key) instanceof String) {
                                            String str = ((String) risk.getFields().get(key)).replaceAll("<[^>]*>", "");
                                            str = str.replaceAll("&nbsp;", "\n");
                                            cell.setCellValue(str);
                                        } else if (risk.getFields().get(key) instanceof List) {
                                            ArrayList<HashMap<String, Object>> objs = (ArrayList<HashMap<String, Object>>) risk.getFields().get(key);
                                            String str = "";
                                            for (int i = 0; i < objs.size(); i++) {
                                                Map obj = objs.get(i);
                                                str += obj.get("title");
                                                if (i < objs.size() - 1) {
                                                    str += ", ";
                                                }
                                            }
                                            cell.setCellValue(str);
                                        } else if (risk.getFields().get(key) instanceof Object) {
                                            HashMap<String, Object> obj = (HashMap<String, Object>) risk.getFields().get(key);
                                            if (PropertyValidator.isValid(obj.get("title"))) {
                                                cell.setCellValue((String) obj.get("title"));
                                            } else if (PropertyValidator.isValid(obj.get("fullName"))) {
                                                cell.setCellValue((String) obj.get("fullName"));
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
                                        cell.setCellValue(" ");
                                    }
                                    cell.setCellStyle(cellStyle);
                                }
                            }
                        }
                    }
                    // The workbook is written to the stream before try-with-resources closes it.
                    // The stream itself is closed further down.
                    workbook.write(file);
                }
            }
            file.flush();
            file.close();
            // formating download file name
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy HH:mm");
            String downloadName = "risks_" + formatter.format(new Date()) + "." + extension;
            HashMap<String, Object> data = new HashMap<>();
            // The response carries the server-side temp path and the encoded download name, not
            // the file contents.
            data.put("srcPath", filePath);
            data.put("name", URLEncoder.encode(downloadName, "UTF-8"));
            return new ResponseEntity<>(data, HttpStatus.OK);
        } catch (Exception ex) {
            // Any exception is logged with its full trace, and the method then returns null.
            LOGGER.error(StringUtils.getTraceString(ex));
            return null;
        }
    }
}
