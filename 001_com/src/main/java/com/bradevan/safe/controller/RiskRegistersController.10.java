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
import org.springframework.web.bind.annotation.ResponseBody;
import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;

@RequestMapping("/riskregister")
@Controller
public class RiskRegistersController {

    private static final Logger LOGGER = LoggerFactory.getLogger(RiskRegistersController.class);

    @Autowired
    private RiskRegisterRepository riskRegisterRepository;

    @Autowired
    private RiskRepository riskRepository;

    @Autowired
    private ConversationRepository conversationRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private Environment env;

    @Autowired
    private CustomFieldService customFieldService;

    @RequestMapping("/export/{type}/{riskRegisterId}/{sessionId}/{side}")
    @ResponseBody
    public ResponseEntity<Object> exportRiskRegisterRisks(@PathVariable("type") String type,
                                                          @PathVariable("riskRegisterId") String riskRegisterId,
                                                          @PathVariable("sessionId") String sessionId,
                                                          @PathVariable("side") String side,
                                                          @RequestBody RiskColumnsVO riskcolumnsList) {
        try {
            String extension = "xlsx";
            if (PropertyValidator.isValid(type) && "csv".equalsIgnoreCase(type)) {
                extension = "csv";
            }
            String fileName = (new Date().getTime()) + "." + extension;
            String filePath = env.getProperty("temp.file.location")+fileName;
            List<String> columnList = new ArrayList<>();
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
            List<Session> sessions = sessionRepository.findByRiskRegisterId(riskRegister.getId());

            List<Risk> risks = riskRepository.findAllByRiskRegisterId(riskRegisterId);
            FieldsLayout riskLayout = null;
            if (PropertyValidator.isValid(riskRegister)
                    && PropertyValidator.isValid(riskRegister.getLayout())) {
                riskLayout = riskRegister.getLayout();
            } else {
                riskLayout = customFieldService.getDefaultLayoutFromItemType(EnumKendis.RISK.getCode());
            }
            if (PropertyValidator.isValid(riskLayout)) {
                for (FieldEntity fieldEntity : riskLayout.getFields()) {
                	if(checkIfRiskColumnActive(fieldEntity.getField().getId(), riskcolumnsList.getColumnList())) {
                		columnList.add(fieldEntity.getField().getTitle());
                	}
                }
            }

            if (PropertyValidator.isValid(type) && "csv".equalsIgnoreCase(type)) {
                extension = "csv";
                ICsvMapWriter writer = new CsvMapWriter(new OutputStreamWriter(file, "UTF-8"),
                        CsvPreference.EXCEL_PREFERENCE);
                String[] completeHeader = (String[]) columnList.toArray(new String[0]);
                writer.writeHeader(completeHeader);
                for (Risk risk : risks) {
                    Map<String, ? super Object> rowData = new HashMap();
                    String tfsId = null;
                    if (PropertyValidator.isValid(risk.getTfsAttributes())) {
                        tfsId = risk.getTfsAttributes().getTfsId();
                    }
                    if (PropertyValidator.isValid(tfsId)) {
                        rowData.put("Risk #", tfsId);
                    } else {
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
                    RiskLevel riskLevel = null;
                    if (risk.getProbability() != null && risk.getImpact() != null) {
                        List<RiskLevel> riskLevelList = riskRegister.getRiskMatrix().getRiskLevelList();
                        riskLevel = calculateRiskLevel(risk.getProbability().getValue(), risk.getImpact().getValue(), riskLevelList);
                    }
                    if (checkIfRiskColumnActive("riskLevel", riskcolumnsList.getColumnList())) {
                        rowData.put("Risk Level", riskLevel!=null?riskLevel.getTitle():"");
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
                        rowData.put("Target Resolution Date", risk.getResolutionDate()!=null?risk.getResolutionDate().toString():"");
                    }
                    if (checkIfRiskColumnActive("responsible", riskcolumnsList.getColumnList())) {
                        rowData.put("Responsible", risk.getResponsible()!=null?risk.getResponsible().getFullName():"");
                    }
                    if (checkIfRiskColumnActive("responsibleDetails", riskcolumnsList.getColumnList())) {
                        User responsible = risk.getResponsible();
                        rowData.put("Responsible Details", formatResponsibleDetails(responsible));
                    }
                    if (checkIfRiskColumnActive("status", riskcolumnsList.getColumnList())) {
                        rowData.put("Status", risk.getStatus().getTitle());
                    }

                    if (checkIfRiskColumnActive("linkedItems", riskcolumnsList.getColumnList())) {
                        if (risk.getLinkedItemsIds() == null) {
                            rowData.put("Linked Items", "");
                        } else {
                            setActiveBoardItems(risk, sessions, null, new HashMap<>(), null);
                            String itemIds = "";
                            if (PropertyValidator.isValid(risk.getLinkedItems())) {
                                for (Item item : risk.getLinkedItems()) {
                                    if (PropertyValidator.isValid(item.getTfsId())) {
                                        if (itemIds.length() == 0) {
                                            itemIds += item.getTfsId();
                                        } else {
                                            itemIds += ", " + item.getTfsId();
                                        }
                                    } else if (PropertyValidator.isValid(item.getJiraKey())) {
                                        if (itemIds.length() == 0) {
                                            itemIds += item.getJiraKey();
                                        } else {
                                            itemIds += ", " + item.getJiraKey();
                                        }
                                    }
                                }
                            }
                            rowData.put("Linked Items", itemIds);
                        }
                    }

                    if (checkIfRiskColumnActive("convCount", riskcolumnsList.getColumnList())) {
                    	Integer convCount = conversationRepository.countAllByRiskId(risk.getId());
                    	rowData.put("Conversation Count", convCount);
                    }

                    if (checkIfRiskColumnActive("team", riskcolumnsList.getColumnList())) {
                        StringBuilder teamNames = new StringBuilder();
                        if (PropertyValidator.isValid(risk.getBoardTeams())) {
                            for (BoardTeam bT : risk.getBoardTeams()) {
                                if ("risk".equalsIgnoreCase(side) || (bT.getSessionId().equalsIgnoreCase(sessionId))) {
                                    if (risk.getBoardTeams().size() == 1) {
                                        teamNames.append(bT.getTeamTitle());
                                    } else {
                                        teamNames.append(bT.getTeamTitle()).append(",");
                                    }
                                }
                            }
                            rowData.put("Teams", teamNames.toString());
                        }
                    }

                    if (checkIfRiskColumnActive("sprint", riskcolumnsList.getColumnList())) {
                        StringBuilder sprintNames = new StringBuilder();
                        if (PropertyValidator.isValid(risk.getBoardSprints())) {
                            for (BoardSprints bS : risk.getBoardSprints()) {
                                if ("risk".equalsIgnoreCase(side) || (bS.getSessionId().equalsIgnoreCase(sessionId))) {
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

                    if (PropertyValidator.isValid(riskLayout)) {
                    	for (FieldEntity fieldEntity : riskLayout.getFields()) {
                            if (checkIfRiskColumnActive(fieldEntity.getField().getId(), riskcolumnsList.getColumnList())) {
                                String key = fieldEntity.getField().getId();
                                String title = fieldEntity.getField().getTitle();
                                if (PropertyValidator.isValid(risk.getFields()) && PropertyValidator.isValid(risk.getFields().get(key))) {
                                    if (risk.getFields().get(key) instanceof String) {
                                        String str = ((String)risk.getFields().get(key)).replaceAll("<[^>]*>", "");
                                        str = str.replaceAll("&nbsp;","\n");
                                        rowData.put(title, str);
                                    } else if (risk.getFields().get(key) instanceof List) {
                                        ArrayList<HashMap<String, Object>> objs = (ArrayList<HashMap<String, Object>>) risk.getFields().get(key);
                                        String str = "";
                                        for (int i=0; i<objs.size(); i++) {
                                            Map obj = objs.get(i);
                                            str += obj.get("title");
                                            if(i < objs.size()-1) {
                                                str += ", ";
                                            }
                                        }
                                        rowData.put(title, str);
                                    } else if (risk.getFields().get(key) instanceof Object) {
                                        Object rawObj = risk.getFields().get(key);
                                        HashMap<String, Object> obj = (HashMap<String, Object>) rawObj;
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
                                	rowData.put(title, "");
                                }
                            }
                        }
                    }
                    for (Map.Entry<String, ? super Object> entry : rowData.entrySet()) {
                        entry.setValue(escapeSpreadsheetFormula(entry.getValue()));
                    }
                    try {
                        writer.write(rowData, completeHeader);
                    } catch (Exception ex) {

                    }
                }
                writer.close();
            } else {
                try (XSSFWorkbook workbook = new XSSFWorkbook()) {
                    XSSFSheet worksheet = workbook.createSheet("Kendis Worksheet");

                    int rowIndex = 0;
                    XSSFRow row = worksheet.createRow(rowIndex++);
                    for (int i = 0; i < columnList.size(); i++) {
                        XSSFCell cell = row.createCell(i);
                        XSSFCellStyle cellStyle = workbook.createCellStyle();
                        cellStyle.setFillForegroundColor(IndexedColors.GOLD.getIndex());
                        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                        cell.setCellStyle(cellStyle);
                        cell.setCellValue(columnList.get(i));
                        worksheet.autoSizeColumn(i);
                    }
                    worksheet.setColumnWidth(1, 10000);
                    worksheet.setColumnWidth(5, 10000);

                    XSSFCellStyle cellStyle = workbook.createCellStyle();
                    cellStyle.setWrapText(true);
                    for (Risk risk : risks) {
                        int colIndex = 0;
                        row = worksheet.createRow(rowIndex++);
                        XSSFCell cell = null;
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
                            cell.setCellValue(risk.getProbability()!=null?risk.getProbability().getTitle():"");
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("impact", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(risk.getImpact()!=null?risk.getImpact().getTitle():"");
                            cell.setCellStyle(cellStyle);
                        }

                        RiskLevel riskLevel = null;
                        if (risk.getProbability() != null && risk.getImpact() != null) {
                            List<RiskLevel> riskLevelList = riskRegister.getRiskMatrix().getRiskLevelList();
                            riskLevel = calculateRiskLevel(risk.getProbability().getValue(), risk.getImpact().getValue(), riskLevelList);
                        }
                        if (checkIfRiskColumnActive("riskLevel", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(riskLevel!=null?riskLevel.getTitle():"");
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("mitigation", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(PropertyValidator.isValid(risk.getMitigationActions()) ? KendisUtils.parseRichText(risk.getMitigationActions()) : risk.getMitigationActions());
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
                            cell.setCellValue(risk.getUpdatedOn()!=null?String.valueOf(risk.getUpdatedOn()):"");
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("resolutionDate", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(risk.getResolutionDate() != null ? risk.getResolutionDate().toString() : "");
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("responsible", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(risk.getResponsible()!=null?risk.getResponsible().getFullName():"");
                            cell.setCellStyle(cellStyle);
                        }

                        if (checkIfRiskColumnActive("responsibleDetails", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            User responsible = risk.getResponsible();
                            cell.setCellValue(formatResponsibleDetails(responsible));
                            cell.setCellStyle(cellStyle);
                        }

                        if (checkIfRiskColumnActive("status", riskcolumnsList.getColumnList())
                                && PropertyValidator.isValid(risk.getStatus())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(risk.getStatus().getTitle());
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("linkedItems", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            if (risk.getLinkedItemsIds() == null) {
                                cell.setCellValue(0);
                            } else {
                                setActiveBoardItems(risk, sessions, null, new HashMap<>(), null);
                                String itemIds = "";
                                if (PropertyValidator.isValid(risk.getLinkedItems())) {
                                    for (Item item : risk.getLinkedItems()) {
                                        if (PropertyValidator.isValid(item.getTfsId())) {
                                            if (itemIds.length() == 0) {
                                                itemIds += item.getTfsId();
                                            } else {
                                                itemIds += ", " + item.getTfsId();
                                            }
                                        } else if (PropertyValidator.isValid(item.getJiraKey())) {
                                            if (itemIds.length() == 0) {
                                                itemIds += item.getJiraKey();
                                            } else {
                                                itemIds += ", " + item.getJiraKey();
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
                            Integer convCount = conversationRepository.countAllByRiskId(risk.getId());
                            cell.setCellValue(convCount);
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("team", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            if (PropertyValidator.isValid(risk.getBoardTeams())) {
                                List<String> teamTitles = new ArrayList<>();
                                for (BoardTeam bT : risk.getBoardTeams()) {
                                    if ("risk".equalsIgnoreCase(side) || (bT.getSessionId() != null && bT.getSessionId().equalsIgnoreCase(sessionId))) {
                                        if (bT.getTeamTitle() != null) { // Ensure no null values
                                            teamTitles.add(bT.getTeamTitle());
                                        }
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
                                    if ("risk".equalsIgnoreCase(side) || (bS.getSessionId() != null && bS.getSessionId().equalsIgnoreCase(sessionId))) {
                                        if (bS.getSprintTitle() != null) { // Ensure no null values
                                            sprintTitles.add(bS.getSprintTitle());
                                        }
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
                                            String str = ((String)risk.getFields().get(key)).replaceAll("<[^>]*>", "");
                                            str = str.replaceAll("&nbsp;","\n");
                                            cell.setCellValue(str);
                                        } else if (risk.getFields().get(key) instanceof List) {
                                            ArrayList<HashMap<String, Object>> objs = (ArrayList<HashMap<String, Object>>) risk.getFields().get(key);
                                            String str = "";
                                            for (int i=0; i<objs.size(); i++) {
                                                Map obj = objs.get(i);
                                                str += obj.get("title");
                                                if(i < objs.size()-1) {
                                                    str += ", ";
                                                }
                                            }
                                            cell.setCellValue(str);
                                        } else if (risk.getFields().get(key) instanceof Object) {
                                            Object rawObj = risk.getFields().get(key);
                                            HashMap<String, Object> obj = (HashMap<String, Object>) rawObj;
                                            if (PropertyValidator.isValid(obj.get("title"))) {
                                                cell.setCellValue((String)obj.get("title"));
                                            } else if (PropertyValidator.isValid(obj.get("fullName"))) {
                                                cell.setCellValue((String)obj.get("fullName"));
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
                    workbook.write(file);
                }
            }

            file.flush();
            file.close();
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy HH:mm");
            String downloadName = "risks_" + formatter.format(new Date()) +"."+extension;
            HashMap<String, Object> data = new HashMap<>();
            data.put("srcPath", filePath);
            data.put("name", URLEncoder.encode(downloadName, "UTF-8"));
            return new ResponseEntity(data, HttpStatus.OK);
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }
        return null;
    }

    private static Object escapeSpreadsheetFormula(Object value) {
        if (value instanceof String) {
            String text = (String) value;
            if (!text.isEmpty() && "=+-@\t\r".indexOf(text.charAt(0)) >= 0) {
                return "'" + text;
            }
        }
        return value;
    }

}
