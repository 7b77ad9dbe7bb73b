package com.bradevan.safe.service;
import com.bradevan.safe.persistence.entity.ModuleConfiguration;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean named "ExportService" that builds Excel exports: .xls objective lists and .xlsx
 * dependency summaries.
 */
@Component("ExportService")
@Transactional
public class ExportServiceImpl implements ExportService {

    @Autowired
    private Environment env;

    private final static Logger LOGGER = LoggerFactory.getLogger(ExportServiceImpl.class);



    private int exportObjectivesOnOldModel(HSSFSheet worksheet, HSSFWorkbook workbook, Map<Object, List<HashMap<String, Object>>> list, List<HashMap<String, String>> columns, ModuleConfiguration objectiveMenuPermission, List<Object> groupIds, HashMap<String, Double> groupCompletions) throws IOException {
       try {
           if (PropertyValidator.isValid(objectiveMenuPermission)) {
               // This inserts into the caller's list, so passing the same list again adds a second
               // groupName column.
               columns.add(0, new HashMap<String, String>() {{
                   put("key", "groupName");
                   put("value", "Objective Group Name");
                   put("isShow", String.valueOf(true));
               }});
               columns.forEach(column -> {
                       // The rules run in order and a later one overrides an earlier one.
                       // groupName is forced visible last of all.
                       if (!objectiveMenuPermission.getBVAchievementEnabled() && (column.get("key").equals("bvActual") || column.get("key").equals("bvPlan"))) {
                           column.put("isShow", "false");
                       }
                       if (!objectiveMenuPermission.getStatusEnabled() && (column.get("key").equals("objectiveStatus") || column.get("key").equals("objectiveDescription"))) {
                           column.put("isShow", "false");
                       }
                       if (!objectiveMenuPermission.isOkrStatusEnabled() && (column.get("key").equals("okrStatus") || column.get("key").equals("okrDescription"))) {
                           column.put("isShow", "false");
                       }
                       if (column.get("key").equals("keyResult") || column.get("key").equals("okrBvPlanned") || column.get("key").equals("okrBvActual") || column.get("key").equals("keyResultLinkCardsId") || column.get("key").equals("objectiveIds") || column.get("key").equals("progress") || column.get("key").equals("targetValue") || column.get("key").equals("keyResultId")) {
                           column.put("isShow", "false");
                       }
                       if (column.get("key").equals("groupName")) {
                           column.put("isShow", "true");
                       }
                       if (column.get("key").equals("keyResultId")) {
                           column.put("isShow", "false");
                       }
               });
           }
           // A column's position in this filtered list is its cell index, both for the header and
           // for the data rows.
           final List<HashMap<String, String>> filteredList = columns.stream().filter(map -> Boolean.parseBoolean(map.get("isShow"))).collect(Collectors.toList());
           HSSFCellStyle cellStyle = workbook.createCellStyle();
           cellStyle.setBorderBottom(BorderStyle.THIN);
           cellStyle.setBorderTop(BorderStyle.THIN);
           cellStyle.setBorderLeft(BorderStyle.THIN);
           cellStyle.setBorderRight(BorderStyle.THIN);
           cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
           cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
           HSSFCellStyle rowCellStyle = workbook.createCellStyle();
           rowCellStyle.setBorderBottom(BorderStyle.THIN);
           rowCellStyle.setBorderTop(BorderStyle.THIN);
           rowCellStyle.setBorderLeft(BorderStyle.THIN);
           rowCellStyle.setBorderRight(BorderStyle.THIN);
           rowCellStyle.setFillPattern(FillPatternType.NO_FILL);
           // This counter is an AtomicInteger only because the lambdas below need a mutable
           // counter they are allowed to capture.
           AtomicInteger rowCount = new AtomicInteger(0);
           HSSFRow headerRow = worksheet.createRow((short) rowCount.getAndIncrement());
           filteredList.forEach(column -> {
               // indexOf compares map contents, so two identical column maps would share the first
               // one's index.
               HSSFCell headerCell = headerRow.createCell((short) filteredList.indexOf(column));
               headerCell.setCellStyle(cellStyle);
               headerCell.setCellValue(column.get("value").toString());
           });
           groupIds.forEach(groupId -> {
               List<HashMap<String, Object>> data = list.get(groupId);
               if(PropertyValidator.isValid(data) && data.size() > 0) {
                   // The initializer runs before the insert, so data.get(0) is still the first
                   // real row. This changes the caller's list, and the group header is written
                   // above that group's rows.
                   data.add(0, new HashMap<String, Object>() {{
                       if (PropertyValidator.isValid(data) && PropertyValidator.isValid((Object) data.get(0))) {
                           put("groupName", data.get(0).get("groupName"));
                           // Every value gets toString() at line 113, so a group with no
                           // completion entry (or any null value) throws. The catch below then
                           // ends the whole export.
                           put("completion", groupCompletions.get(groupId));
                       }
                   }});
                   data.forEach(mp -> {
                      HSSFRow dataRow = worksheet.createRow((short) rowCount.getAndIncrement());
                      mp.forEach((key, value) -> {
                          String stringValue = value.toString();
                          int colIndex = findIndexByKey(filteredList, key);
                          if (colIndex != -1) {
                              HSSFCell rowCell = dataRow.createCell(colIndex);
                              rowCell.setCellStyle(rowCellStyle);
                              // Only "Objective-Committed" becomes "Normal". Any other type is
                              // written as "Uncommitted".
                              if (key.equals("objectiveType")) {
                                  if (stringValue.equals("Objective-Committed")) {
                                      stringValue = "Normal";
                                  } else {
                                      stringValue = "Uncommitted";
                                  }
                              }
                              rowCell.setCellValue(stringValue);
                          }
                      });
                  });
               }
           });
       } catch (Exception e) {
           // Any failure is only logged. Rows already created stay in the sheet, and the method
           // returns 0 either way.
           LOGGER.error(StringUtils.getTraceString(e));
       }
        return 0;
    }

    /**
     * Returns the first column whose key matches, or -1 so the value is skipped. Every column map
     * needs a non-null "key".
     */
    private int findIndexByKey(List<HashMap<String, String>> list, String key) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).get("key").equals(key)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String exportSolutionFeatureDepExcel(Map data) {
        String fileName = new Date().getTime() + ".xlsx";
        // The property is joined with no separator, so it must end with one. The millisecond file
        // name means two exports in the same millisecond share a path.
        String filePath = env.getProperty("temp.file.location") + fileName;
        try {
            FileOutputStream os = new FileOutputStream(filePath);
            XSSFWorkbook workbook = new XSSFWorkbook();
            XSSFSheet worksheet = workbook.createSheet("Summary by PI Boards");
            createSummaryByPIBoardsSheet(workbook, worksheet, data);
            XSSFSheet worksheet2 = workbook.createSheet("Summary by Teams");
            createSummaryByTeamsSheet(workbook, worksheet2, data);
            workbook.write(os);
            os.flush();
            os.close();
            workbook.close();
            return filePath;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // null means the file could not be written. A NumberFormatException from a bad board
        // colour is not caught here.
        return null;
    }

    public void createSummaryByPIBoardsSheet(XSSFWorkbook workbook, XSSFSheet worksheet, Map data){
        // The map needs "boards" (maps with title, color, sessionId), "data" keyed
        // "creatorSessionId-receiverSessionId" with Integer values, and "solutionBoardTitle".
        ArrayList<HashMap> boards  = (ArrayList)(data.get("boards"));
        HashMap matrix = ((HashMap)(data.get("data")));

        //font
        XSSFFont boldFont = workbook.createFont();
        boldFont.setBold(true);
        XSSFCellStyle boldStyle = workbook.createCellStyle();
        boldStyle.setFont(boldFont);

        // italic font
        XSSFFont itallicFont = workbook.createFont();
        itallicFont.setItalic(true);
        XSSFCellStyle itallicStyle = workbook.createCellStyle();
        itallicStyle.setFont(itallicFont);

        // basic thin border cell style
        XSSFCellStyle thinBorderStyle = workbook.createCellStyle();
        thinBorderStyle.setBorderTop(BorderStyle.THIN);
        thinBorderStyle.setBorderBottom(BorderStyle.THIN);
        thinBorderStyle.setBorderLeft(BorderStyle.THIN);
        thinBorderStyle.setBorderRight(BorderStyle.THIN);

        //thin border style with bold font
        XSSFCellStyle boldAndBorderstyle = workbook.createCellStyle();
        boldAndBorderstyle.cloneStyleFrom(thinBorderStyle);
        boldAndBorderstyle.setFont(boldFont);

        int rowIndex = 0;
        XSSFRow row = worksheet.createRow((short)rowIndex++);
        XSSFCell cell = row.createCell(0);
        cell.setCellValue("Name of Solution Board");
        cell.setCellStyle(boldStyle);
        // Auto-sizing measures only the cells present now, so rows added later don't widen this
        // column.
        worksheet.autoSizeColumn(0);
        cell = row.createCell(1);
        cell.setCellValue((String)data.get("solutionBoardTitle"));
        cell.setCellStyle(itallicStyle);

        // creating air space
        rowIndex++;
        row = worksheet.createRow((short)rowIndex++);
        cell = row.createCell(0);
        cell.setCellValue("PI Boards");
        cell.setCellStyle(boldAndBorderstyle);


        // Column 0 holds the creator labels, so receivers start at column 1. With two boards, B
        // and C are receivers and D is the Total.
        int firstRowCellPointer = 1;
        for (int i = 0; i < boards.size(); i++){
            HashMap<String, Object> board = boards.get(i);
            String boardColor = (String)board.get("color");
            cell = row.createCell((short)firstRowCellPointer);
            cell.setCellValue((String)board.get("title")+" (Receiver)");

            // creating cell style for setting color of the cell
            Color color = Color.decode(boardColor);
            XSSFColor customColor = new XSSFColor(color);
            XSSFCellStyle style = workbook.createCellStyle();
            style.cloneStyleFrom(thinBorderStyle);
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            style.setFillForegroundColor(customColor);
            XSSFFont font= workbook.createFont();
            font.setBold(true);

            style.setFont(font);
            cell.setCellStyle(style);
            worksheet.autoSizeColumn((short)firstRowCellPointer);
            firstRowCellPointer++;
        }
        cell = row.createCell((short)firstRowCellPointer);
        worksheet.autoSizeColumn((short)firstRowCellPointer);
        cell.setCellValue("Total");
        cell.setCellStyle(boldAndBorderstyle);

        // One slot per receiver column plus a last slot for the grand total, which is the sum of
        // all the row totals.
        int[] columnSum = new int[boards.size()+1];
        for (int i = 0; i < boards.size(); i++){
            HashMap<String, Object> columnboard = boards.get(i);
            row = worksheet.createRow((short)rowIndex++);
            int cellPointer = 0;
            cell = row.createCell((short)cellPointer++);
            cell.setCellValue((String)columnboard.get("title")+" (Creator)");

            // allocating color to the each row which is based on creator pi boards.
            Color color = Color.decode((String)columnboard.get("color"));
            XSSFColor customColor = new XSSFColor(color);
            XSSFCellStyle style = workbook.createCellStyle();
            style.cloneStyleFrom(thinBorderStyle);
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            style.setFillForegroundColor(customColor);
            cell.setCellStyle(style);

            // setting match count in the matrix
            int rowSum = 0;
            for (int j = 0; j < boards.size(); j++){
                HashMap<String, Object> rowBoard = boards.get(j);
                String creatorSessionId = (String)columnboard.get("sessionId");
                String receiverSessionId = (String)rowBoard.get("sessionId");
                cell = row.createCell((short)cellPointer++);
                // The cell sits at row creator, column receiver, so the matrix need not be
                // symmetric. A missing pair throws a NullPointerException when unboxed.
                int value = (int)matrix.get(creatorSessionId+"-"+receiverSessionId);
                cell.setCellValue(value);
                style = workbook.createCellStyle();
                style.cloneStyleFrom(thinBorderStyle);
                cell.setCellStyle(style);
                rowSum+=value;

                // calculating column sum
                columnSum[j] += value;
            }
            cell = row.createCell((short)cellPointer++);
            cell.setCellValue(rowSum);
            style = workbook.createCellStyle();
            style.cloneStyleFrom(thinBorderStyle);
            cell.setCellStyle(style);

            // calculating final sum
            columnSum[boards.size()]+=rowSum;
        }

        int lastRowPointer = 0;
        row = worksheet.createRow((short) rowIndex++);
        cell = row.createCell((short) lastRowPointer++);
        cell.setCellValue("Total");
        cell.setCellStyle(boldAndBorderstyle);
        for (int i = 0; i < columnSum.length; i++){
            cell = row.createCell((short) lastRowPointer++);
            cell.setCellValue(columnSum[i]);
            XSSFCellStyle style = workbook.createCellStyle();
            style.cloneStyleFrom(thinBorderStyle);
            // Only the grand-total cell is bold.
            if(i == (columnSum.length-1)){
                style.setFont(boldFont);
            }
            cell.setCellStyle(style);
        }
    }

    public void createSummaryByTeamsSheet(XSSFWorkbook workbook, XSSFSheet worksheet, Map data){
        ArrayList<HashMap> boards  = (ArrayList)(data.get("boards"));
        HashMap matrix = ((HashMap)(data.get("dataByTeams")));
        worksheet.setColumnWidth(0, 5000);
        //font
        XSSFFont boldFont = workbook.createFont();
        boldFont.setBold(true);
        XSSFCellStyle boldStyle = workbook.createCellStyle();
        boldStyle.setFont(boldFont);

        // italic font
        XSSFFont itallicFont = workbook.createFont();
        itallicFont.setItalic(true);
        XSSFCellStyle itallicStyle = workbook.createCellStyle();
        itallicStyle.setFont(itallicFont);

        // basic thin border cell style
        XSSFCellStyle thinBorderStyle = workbook.createCellStyle();
        thinBorderStyle.setBorderTop(BorderStyle.THIN);
        thinBorderStyle.setBorderBottom(BorderStyle.THIN);
        thinBorderStyle.setBorderLeft(BorderStyle.THIN);
        thinBorderStyle.setBorderRight(BorderStyle.THIN);

        //thin border style with bold font
        XSSFCellStyle boldAndBorderstyle = workbook.createCellStyle();
        boldAndBorderstyle.cloneStyleFrom(thinBorderStyle);
        boldAndBorderstyle.setFont(boldFont);

        int rowIndex = 0;
        XSSFRow row = worksheet.createRow((short)rowIndex++);
        XSSFCell cell = row.createCell(0);
        cell.setCellValue("Name of Solution Board");
        cell.setCellStyle(boldStyle);
        worksheet.autoSizeColumn(0);
        cell = row.createCell(1);
        cell.setCellValue((String)data.get("solutionBoardTitle"));
        cell.setCellStyle(itallicStyle);
        // creating air space
        rowIndex++;

        int boardNamesRowIndex = rowIndex;
        row = worksheet.createRow((short)rowIndex++);

        int receiverTeamsRow = rowIndex;
        row = worksheet.createRow((short)rowIndex++);

        cell = row.createCell(0);
        cell.setCellValue("PI Boards");
        XSSFCellStyle style = workbook.createCellStyle();
        style.cloneStyleFrom(thinBorderStyle);
        style.setFont(boldFont);
        cell.setCellStyle(style);

        cell = row.createCell(1);
        cell.setCellStyle(style);

        cell = row.createCell(2);
        cell.setCellValue("Teams");
        cell.setCellStyle(style);
        worksheet.autoSizeColumn(2);

        // Columns 0 to 2 hold the row labels (board, Sub Total, team), so the matrix starts at
        // column 3. With board A having 2 teams and board B 1 team, A's teams take columns 3 and 4
        // and its Total column 5, B's team takes column 6 and its Total column 7, and Grand Total
        // goes in column 8.
        int colNum= 3;
        for (int i = 0; i < boards.size(); i++){
            List<Map> teams = (List<Map>)boards.get(i).get("teams");
            int size = teams.size()+1;
            // The board title goes in the middle slot of its span: 2 teams gives size 3 and index
            // 1, 4 teams gives size 5 and index 2.
            int indexAtBoardName = size/2;
            String boardColor = (String)boards.get(i).get("color");
            String boardTitle = (String)boards.get(i).get("title");
            for (int j = 0; j < size; j++){
                row = worksheet.getRow(boardNamesRowIndex);
                cell = row.createCell((short) colNum);
                // Each receiver column gets its own creator row, so every board takes as many rows
                // as columns (teams plus one) and the two axes line up.
                XSSFRow verticalRow = worksheet.createRow((short) rowIndex++);
                XSSFCell verticalCell = verticalRow.createCell(0);

                // cell style for board name background color
                Color color = Color.decode(boardColor);
                XSSFColor customColor = new XSSFColor(color);
                style = workbook.createCellStyle();
                // The board-name fill has no border, unlike the team cells.
                style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                style.setFillForegroundColor(customColor);
                cell.setCellStyle(style);
                verticalCell.setCellStyle(style);
                if (j == indexAtBoardName){
                    cell.setCellValue(boardTitle);
                    verticalCell.setCellValue(boardTitle);
                }
                 row = worksheet.getRow(receiverTeamsRow);
                 // The extra slot after the teams is the board's Total column, and on the creator
                 // side it is its Sub Total row.
                 if (j < teams.size()){
                     String teamColor = (String) teams.get(j).get("color");
                     String teamTitle = (String) teams.get(j).get("title");
                     cell = row.createCell((short) colNum);

                     //cell style for team background color
                     color = Color.decode(teamColor);
                     customColor = new XSSFColor(color);
                     style = workbook.createCellStyle();
                     style.cloneStyleFrom(thinBorderStyle);
                     style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                     style.setFillForegroundColor(customColor);
                     cell.setCellStyle(style);
                     cell.setCellValue(teamTitle + "- Receiver");
                     verticalCell = verticalRow.createCell(2);
                     verticalCell.setCellStyle(style);
                     verticalCell.setCellValue(teamTitle+"- Creator");
                     worksheet.autoSizeColumn(2);

                     verticalCell = verticalRow.createCell(1);
                     style = workbook.createCellStyle();
                     style.cloneStyleFrom(thinBorderStyle);
                     verticalCell.setCellStyle(style);
                 }else {
                     cell = row.createCell((short) colNum);
                     style = workbook.createCellStyle();
                     style.cloneStyleFrom(thinBorderStyle);
                     style.setFont(boldFont);
                     cell.setCellStyle(style);
                     cell.setCellValue("Total");

                     verticalCell = verticalRow.createCell(1);
                     verticalCell.setCellStyle(style);
                     verticalCell.setCellValue("Sub Total");
                }
                worksheet.autoSizeColumn((short)colNum);
                colNum++;
            }
        }
        row = worksheet.createRow((short)rowIndex++);
        cell = row.createCell(0);
        cell.setCellValue("Total");
        style = workbook.createCellStyle();
        style.cloneStyleFrom(thinBorderStyle);
        style.setFont(boldFont);
        cell.setCellStyle(style);

        cell = row.createCell(1);
        cell.setCellStyle(style);

        cell = row.createCell(2);
        cell.setCellStyle(style);

        // inserting data into Excel sheet
        int rowIndexCounter = receiverTeamsRow+1;
        int grandFinalSum=0;
        int colIndex =0;
        Map colSumsMap = new HashMap<>();
        for (int i = 0; i < boards.size(); i++){

            Map rowBoard = boards.get(i);
            String rowBoardId = (String)rowBoard.get("sessionId");
            List<Map> rowTeams = (List<Map>)rowBoard.get("teams");
            int rowSize = rowTeams.size()+1;
            colIndex = 3;
            int grandRowSum[] = new int[rowTeams.size()+1];
            int grandTotalofSubTotalCol = 0;
            for (int j = 0; j < boards.size(); j++){
                Map colBoard = boards.get(j);
                String colBoardId = (String)colBoard.get("sessionId");
                List<Map> colTeams = (List<Map>)colBoard.get("teams");
                int colSize = colTeams.size()+1;
                // The matrix is nested: "creatorSession-receiverSession" gives a map keyed
                // "creatorTeamId-receiverTeamId". A missing key at either level throws a
                // NullPointerException.
                Map TeamsMapBySessionId = (Map)matrix.get(rowBoardId+"-"+colBoardId);
                int colSubTotal[] = new int[colSize];
                int grandColSum[] = new int[colSize];
                for (int ii = 0; ii < rowTeams.size(); ii++){
                    String rowTeamId = (String)rowTeams.get(ii).get("id");
                    int rowSubTotal = 0;
                    for (int jj = 0; jj < colTeams.size(); jj++){
                        String colTeamId = (String)colTeams.get(jj).get("id");
                        // The cast from Object to int needs an Integer value. A Long or another
                        // Number type throws a ClassCastException.
                        int value = (int)TeamsMapBySessionId.get(rowTeamId+"-"+colTeamId);
                        row = worksheet.getRow((short)rowIndexCounter+ii);
                        cell = row.createCell((short)colIndex+jj);
                        cell.setCellValue(value);
                        cell.setCellStyle(thinBorderStyle);
                        rowSubTotal+=value;
                        colSubTotal[jj]+=value;
                    }
                    if(row != null){
                        // The last column of each board's span is that board's Total column.
                        cell = row.createCell((short) colIndex+colSize-1);
                        cell.setCellValue(rowSubTotal);
                        cell.setCellStyle(thinBorderStyle);
                    }
                    grandRowSum[ii]+=rowSubTotal;
                    colSubTotal[colSize-1]+=rowSubTotal;
                    // Only after the last column board is the running per-team sum complete;
                    // colIndex + colSize is then the Grand Total column (8 in the layout example).
                    if (j == (boards.size()-1) && row!=null){
                        cell = row.createCell((short) colIndex+colSize);
                        cell.setCellValue(grandRowSum[ii]);
                        cell.setCellStyle(thinBorderStyle);
                        grandTotalofSubTotalCol+= grandRowSum[ii];
                    }
                }

                for (int jj = 0; jj < colSize; jj++){
                    // This is the board's "Sub Total" row. Its last slot, colSubTotal[colSize-1],
                    // sums the team subtotals.
                    row = worksheet.getRow((short)rowIndexCounter+rowSize-1);
                    cell = row.createCell((short)colIndex+jj);
                    cell.setCellValue(colSubTotal[jj]);
                    cell.setCellStyle(thinBorderStyle);
                    String key = null;
                    // Keys join the column board's sessionId with the team id, or with "total" for
                    // its subtotal column, so a team whose id is "total" would share that slot.
                    if (jj < (colSize-1)){
                        key = colBoardId+"-"+colTeams.get(jj).get("id");
                        if(!PropertyValidator.isValid(colSumsMap.get(key))){
                            colSumsMap.put(key,0);
                        }
                    }
                    else{
                        key = colBoardId+"-total";
                        if(!PropertyValidator.isValid(colSumsMap.get(key))){
                            colSumsMap.put(key,0);
                        }
                    }
                    colSumsMap.put(key,(int)colSumsMap.get(key)+colSubTotal[jj]);
                    // Column totals build up over every creator board and are written only once,
                    // on the last pass, into the "Total" row at rowIndexCounter + rowSize.
                    if (i == (boards.size()-1)){
                        row = worksheet.getRow((short)rowIndexCounter+rowSize);
                        cell = row.createCell((short)colIndex+jj);
                        int value = (int)colSumsMap.get(key);
                        cell.setCellValue(value);
                        cell.setCellStyle(thinBorderStyle);
                    }
                }
                colIndex+=colSize;
            }

            // After the inner loop, colIndex points at the Grand Total column, so this writes the
            // sum of the board's row totals on its Sub Total row.
            row = worksheet.getRow((short)rowIndexCounter+rowSize-1);

            cell = row.createCell((short)colIndex);
            cell.setCellValue(grandTotalofSubTotalCol);
            cell.setCellStyle(thinBorderStyle);
            grandFinalSum +=grandTotalofSubTotalCol;
            // Move on by one block of rows: the board's teams plus its Sub Total row.
            rowIndexCounter = rowIndexCounter+rowSize;
        }

        row = worksheet.getRow(receiverTeamsRow);

        cell = row.createCell((short)colNum);
        style = workbook.createCellStyle();
        style.cloneStyleFrom(thinBorderStyle);
        style.setFont(boldFont);
        cell.setCellStyle(style);
        cell.setCellValue("Grand Total");
        worksheet.autoSizeColumn((short)colNum);

        // After the last board, rowIndexCounter has moved past every creator block and equals the
        // "Total" row made at line 430, and colIndex equals colNum, so the grand total lands in
        // the bottom-right corner.
        row = worksheet.getRow(rowIndexCounter);
        cell = row.createCell((short)colIndex);
        cell.setCellStyle(style);
        cell.setCellValue(grandFinalSum);
    }

}
