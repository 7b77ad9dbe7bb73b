package com.bradevan.safe.service;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.PiSite;
import com.bradevan.safe.persistence.entity.PiTeamCapacity;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds capacity exports as .xls workbooks with Apache POI, writes each one to the configured
 * temp folder and returns its path.
 */
@Component("ExportService")
@Transactional
public class ExportServiceImpl implements ExportService {

    @Autowired
    private Environment env;

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportServiceImpl.class);

    /**
     * Writes one sheet in one of two layouts. Type "team" gives a single team, or the program
     * table when teamId is not valid. Type "All" gives the program table followed by one block per
     * team. Returns the file path, or null on any failure.
     */
    @Override
    public String exportTeamCapacity(SessionBoard sessionBoard, List<PiTeamCapacity> teamsCapacity, PiTeamCapacity teamCapacity, String type,
                                     String teamId, List<Team> teamList, List<String> filteredColumns) {
        try {

            // The name is the current epoch millisecond, so two exports started in the same
            // millisecond write to the same file.
            String fileName = new Date().getTime() + ".xls";

            // The property value is concatenated as-is, so it must end with a path separator. If
            // the property is missing, Java string concatenation puts the literal "null" in front
            // of the name.
            String filePath = env.getProperty("temp.file.location") + fileName;
            HSSFWorkbook workbook = new HSSFWorkbook();
            HSSFSheet wSheet = workbook.createSheet("Teams Capacity");
            HSSFCellStyle globalCellStyle = workbook.createCellStyle();
            // This is the first data row handed to exportSingleCapacity. It is 2 for the program
            // layout (title row 0, header row 1) and 3 for the single-team layout (title, team
            // row, header row 2).
            int index = 2;
            // POI row heights are in twentieths of a point, so 500 is 25 pt.
            short height = 500;

            // This is the row that receives the column headers. It stays 0 if neither title branch
            // runs, e.g. type "All" with a valid teamId.
            int value = 0;
            HSSFCellStyle sHeaderStyle = workbook.createCellStyle();
            HSSFFont fontextBold = workbook.createFont();
            fontextBold.setFontName("Arial");
            // Font height is also in twentieths of a point: 230 is 11.5 pt.
            fontextBold.setFontHeight((short) 230);
            fontextBold.setBold(true);
            sHeaderStyle.setFont(fontextBold);
            sHeaderStyle.setBorderBottom(BorderStyle.THIN);
            sHeaderStyle.setBorderTop(BorderStyle.THIN);
            sHeaderStyle.setBorderRight(BorderStyle.THIN);
            sHeaderStyle.setBorderLeft(BorderStyle.THIN);
            HSSFCellStyle sHeaderStyletwo = workbook.createCellStyle();
            HSSFCellStyle sHeaderStyleThree = workbook.createCellStyle();
            sHeaderStyletwo.setFillForegroundColor(IndexedColors.GOLD.index);
            sHeaderStyletwo.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            sHeaderStyle.setFont(fontextBold);

            if (type.equals("team") && PropertyValidator.isValid(teamId)) {
                index = 3;
                String teamName = "";
                String tLoc = "";
                HSSFRow sHeader = wSheet.createRow(0);
                sHeader.setHeight((short) 500);
                HSSFCell sCell = sHeader.createCell(0);
                HSSFRow sHeader2 = wSheet.createRow(1);
                HSSFCell sCell2 = sHeader2.createCell(0);
                HSSFCell sCell3 = sHeader2.createCell(1);
                sCell.setCellStyle(sHeaderStyle);
                sCell2.setCellStyle(sHeaderStyletwo);
                sCell3.setCellStyle(sHeaderStyleThree);

                sHeaderStyletwo.setBorderBottom(BorderStyle.THIN);
                sHeaderStyletwo.setBorderTop(BorderStyle.THIN);
                sHeaderStyletwo.setBorderRight(BorderStyle.THIN);
                sHeaderStyletwo.setBorderLeft(BorderStyle.THIN);

                sHeaderStyleThree.setBorderBottom(BorderStyle.THIN);
                sHeaderStyleThree.setBorderTop(BorderStyle.THIN);
                sHeaderStyleThree.setBorderRight(BorderStyle.THIN);
                sHeaderStyleThree.setBorderLeft(BorderStyle.THIN);

                // Column widths are in 1/256 of a character, so 10000 is about 39 characters.
                wSheet.setColumnWidth(0, 10000);
                wSheet.setColumnWidth(1, 10000);
                sHeaderStyle.setFont(fontextBold);

                sCell.setCellValue("Team Capacity");
                // Matching is by id. If no team matches, the name and location cells stay empty.
                // The sites come from teamCapacity rather than from the matched team, so
                // teamCapacity must be non-null whenever teamId is valid.
                for (int i = 0; i < teamList.size(); i++) {
                    if (teamList.get(i).getId().equals(teamId)) {
                        teamName = teamList.get(i).getTitle();
                        for (int j = 0; j < teamCapacity.getSites().size(); j++) {
                            // Each site appends "   [ city, country, timeZone ]". Two sites give
                            // two bracketed groups in a single cell.
                            tLoc = tLoc + "   [ " + ((PiSite) teamCapacity.getSites().get(j)).getCity() + ", "
                                + ((PiSite) teamCapacity.getSites().get(j)).getCountry() + ", "
                                + ((PiSite) teamCapacity.getSites().get(j)).getTimeZone() + " ]";
                        }
                    }
                }

                sCell2.setCellValue(teamName);
                sCell3.setCellValue(tLoc);
                value = 2;
            } else if (!PropertyValidator.isValid(teamId)) {

                HSSFRow sHeader = wSheet.createRow(0);
                HSSFCell sCell = sHeader.createCell(0);
                sCell.setCellStyle(sHeaderStyle);
                height = 500;
                sHeader.setHeight(height);
                sHeaderStyle.setBorderBottom(BorderStyle.THIN);
                sHeaderStyle.setBorderTop(BorderStyle.THIN);
                sHeaderStyle.setBorderRight(BorderStyle.THIN);
                sHeaderStyle.setBorderLeft(BorderStyle.THIN);
                sCell.setCellValue("Program Level Capacity");
                value = 1;
            }

            // Header order is the name column, one column per board container, the total column,
            // then Role and Location in the order they appear in filteredColumns. A repeated entry
            // adds a repeated column.
            if (type.equals("team")) {

                HSSFRow wRow = wSheet.createRow(value);
                ArrayList<String> headers = new ArrayList<>();

                if (PropertyValidator.isValid(teamId)) {
                    headers.add("Name");
                } else if (!PropertyValidator.isValid(teamId)) {
                    headers.add("Team");
                }

                for (Container container : sessionBoard.getContainers()) {
                    headers.add(container.getTitle());
                }

                if (!PropertyValidator.isValid(teamId)) {
                    headers.add("Total");
                } else if (PropertyValidator.isValid(teamId)) {
                    headers.add("Sum");
                    for (String f : filteredColumns) {
                        if (f.equals("Role")) {
                            headers.add("Role");
                        }
                        if (f.equals("Location")) {
                            headers.add("Location");
                        }
                    }
                }

                for (int i = 0; i < headers.size(); i++) {
                    HSSFCell cell = wRow.createCell((short) i);
                    // Every header cell gets its own new style. An .xls workbook holds only about
                    // 4000 cell styles, so very wide boards or many teams use that budget up.
                    HSSFCellStyle cellStyle = workbook.createCellStyle();
                    cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
                    cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                    cell.setCellStyle(cellStyle);

                    wSheet.setColumnWidth(i, 5000);
                    cellStyle.setBorderBottom(BorderStyle.THIN);
                    cellStyle.setBorderTop(BorderStyle.THIN);
                    cellStyle.setBorderRight(BorderStyle.THIN);
                    cellStyle.setBorderLeft(BorderStyle.THIN);
                    cell.setCellValue(headers.get(i));
                }

                // The returned next-row index is not needed here because nothing is written after
                // it.
                exportSingleCapacity(sessionBoard, teamsCapacity, teamCapacity, type, teamId, wSheet, index, teamList,
                    filteredColumns, globalCellStyle);
            } else if (type.equals("All")) {

                index = 2;
                HSSFRow titleRow = wSheet.createRow(0);
                HSSFCell titleCell = titleRow.createCell(0);
                HSSFCellStyle titleCellStyle = workbook.createCellStyle();
                titleCell.setCellStyle(sHeaderStyle);
                wSheet.setColumnWidth(0, 5000);
                height = 500;
                titleRow.setHeight(height);
                titleCell.setCellValue("Program Level Capacity");

                // The program table is written only on the first pass. When teamsCapacity is
                // empty, the sheet holds just the title row.
                for (int i = 0; i < teamsCapacity.size(); i++) {
                    if (i == 0) {
                        ArrayList<String> headers = new ArrayList<>();
                        headers.add("Team");
                        for (Container container : sessionBoard.getContainers()) {
                            headers.add(container.getTitle());
                        }
                        headers.add("Total");

                        HSSFRow wRow = wSheet.createRow(1);
                        for (int j = 0; j < headers.size(); j++) {
                            HSSFCell cell = wRow.createCell((short) j);
                            HSSFCellStyle cellStyle = workbook.createCellStyle();
                            cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
                            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                            cell.setCellStyle(cellStyle);
                            wSheet.setColumnWidth(j, 5000);
                            cellStyle.setBorderBottom(BorderStyle.THIN);
                            cellStyle.setBorderTop(BorderStyle.THIN);
                            cellStyle.setBorderRight(BorderStyle.THIN);
                            cellStyle.setBorderLeft(BorderStyle.THIN);
                            cell.setCellValue(headers.get(j));
                        }

                        // Null capacity and null teamId select program-level rows. The returned
                        // value is the next free row.
                        index = exportSingleCapacity(sessionBoard, teamsCapacity, null, "team", null, wSheet, index, teamList, filteredColumns,
                            globalCellStyle);

                        // Leaves two blank rows between sections.
                        index += 2;

                        // The "Teams Capacity" subtitle is written only when there is at least one
                        // team.
                        if (teamList.size() > 0) {
                            titleRow = wSheet.createRow(index);
                            titleCell = titleRow.createCell(0);
                            titleCellStyle = workbook.createCellStyle();
                            titleCellStyle.setBorderBottom(BorderStyle.THIN);
                            titleCellStyle.setBorderTop(BorderStyle.THIN);
                            titleCellStyle.setBorderRight(BorderStyle.THIN);
                            titleCellStyle.setBorderLeft(BorderStyle.THIN);
                            titleCellStyle.setFont(fontextBold);
                            titleCell.setCellStyle(titleCellStyle);
                            wSheet.setColumnWidth(0, 5000);
                            titleRow.setHeight(height);
                            titleCell.setCellValue("Teams Capacity");
                            index++;
                        }
                    }

                    // Teams are matched by title, not id. Two teams sharing a title each produce a
                    // block for this capacity entry. Each block is a team row, a header row, the
                    // member rows, and then two blank rows.
                    for (int j = 0; j < teamList.size(); j++) {
                        if (teamList.get(j).getTitle().equals(teamsCapacity.get(i).getTeam().getTitle())) {

                            String tLoc = "";
                            HSSFRow tRow = wSheet.createRow(index);
                            HSSFCell tCell = tRow.createCell(0);
                            HSSFCell lCell = tRow.createCell(1);
                            HSSFCellStyle tCellStyle = workbook.createCellStyle();
                            tCellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
                            tCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                            tCell.setCellStyle(tCellStyle);

                            tCellStyle.setBorderBottom(BorderStyle.THIN);
                            tCellStyle.setBorderTop(BorderStyle.THIN);
                            tCellStyle.setBorderRight(BorderStyle.THIN);
                            tCellStyle.setBorderLeft(BorderStyle.THIN);

                            // The header loop below resets column 0 to 5000, so this width does
                            // not survive to the written file.
                            wSheet.setColumnWidth(0, 15000);

                            for (int k = 0; k < teamsCapacity.get(i).getSites().size(); k++) {
                                tLoc = tLoc + "   [ " + ((PiSite) teamsCapacity.get(i).getSites().get(k)).getCity() + ", "
                                    + ((PiSite) teamsCapacity.get(i).getSites().get(k)).getCountry() + ", "
                                    + ((PiSite) teamsCapacity.get(i).getSites().get(k)).getTimeZone() + " ]";
                            }

                            tCell.setCellValue(teamsCapacity.get(i).getTeam().getTitle());
                            lCell.setCellValue(tLoc);

                            index++;
                            HSSFRow wRow = wSheet.createRow(index);
                            ArrayList<String> headers = new ArrayList<>();
                            headers.add("Name");
                            for (Container container : sessionBoard.getContainers()) {
                                headers.add(container.getTitle());
                            }
                            headers.add("Sum");

                            for (String f : filteredColumns) {
                                if (f.equals("Role")) {
                                    headers.add("Role");
                                }
                                if (f.equals("Location")) {
                                    headers.add("Location");
                                }
                            }

                            for (int k = 0; k < headers.size(); k++) {
                                HSSFCell cell = wRow.createCell((short) k);
                                HSSFCellStyle cellStyle = workbook.createCellStyle();
                                cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
                                cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                                cell.setCellStyle(cellStyle);
                                cellStyle.setBorderBottom(BorderStyle.THIN);
                                cellStyle.setBorderTop(BorderStyle.THIN);
                                cellStyle.setBorderRight(BorderStyle.THIN);
                                cellStyle.setBorderLeft(BorderStyle.THIN);
                                wSheet.setColumnWidth(k, 5000);
                                cell.setCellValue(headers.get(k));
                            }

                            index++;

                            // Continues from the row after this block's header. The next block
                            // starts two rows after the returned index.
                            index = exportSingleCapacity(sessionBoard, teamsCapacity, teamsCapacity.get(i), "team",
                                teamsCapacity.get(i).getTeam().getId(), wSheet, index, teamList, filteredColumns, globalCellStyle);

                            index += 2;
                        }
                    }
                }
            }

            FileOutputStream file = new FileOutputStream(filePath);
            workbook.write(file);
            file.close();

            return filePath;

        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
            return null;
        }
    }

    /**
     * Appends the number without a fractional part when it is whole: 3.0 gives "3" and 2.5 gives
     * "2.5". A value outside the int range, such as 1.0E10, saturates in intValue, fails the
     * comparison, and is appended as "1.0E10". A null number throws.
     */
    private void convertDoubleToInt(ArrayList<String> rowData, Double number) {
        int intSumValue = number.intValue();
        if (number.doubleValue() == intSumValue) {
            rowData.add(String.valueOf(intSumValue));
        } else {
            rowData.add(String.valueOf(number));
        }
    }
}
