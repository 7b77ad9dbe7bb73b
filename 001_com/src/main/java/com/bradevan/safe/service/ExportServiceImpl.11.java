package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.PiProgramRole;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.utils.StringUtils;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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

@Component("ExportService")
@Transactional
public class ExportServiceImpl implements ExportService {

	@Autowired
	private Environment env;

	private static final Logger LOGGER = LoggerFactory.getLogger(ExportServiceImpl.class);

	@Override
	public String exportProgramAndTeamRoles(List<PiProgramRole> programRolesData, List<Team> teamList, String type, String[] teamSequence) {
		try {
			// The file name is the current time in milliseconds, so two exports started in the
			// same millisecond get the same path.
			String fileName = new Date().getTime() + ".xls";
			// The property value is joined to the file name with no separator, so it must end with
			// a path separator for the file to land inside that directory.
			String filePath = env.getProperty("temp.file.location") + fileName;
			
			HashMap<String,Team> teamListMap = new HashMap<>();
			List<Team> teams = new ArrayList<>();
			for (Team team : teamList) {
				// With duplicate ids, the team that comes later in teamList replaces the earlier
				// one.
				teamListMap.put(team.getId(), team);
			}
			// Rows follow the order of teamSequence, not teamList. An id that is absent from
			// teamList adds a null entry here.
			for (int i = 0; i < teamSequence.length; i++) {
				teams.add(teamListMap.get(teamSequence[i]));
			}

			HSSFWorkbook workbook = new HSSFWorkbook();
			HSSFSheet wSheet = workbook.createSheet("Program Roles");
			// This single style is passed to every data row, so the number of rows never adds
			// styles to the workbook.
			HSSFCellStyle globalCellStyle = workbook.createCellStyle();
			int index = 0;

			String[] programRoleHeader = { "Name", "Role", "Email" };
			String[] completeHeader = { "Team", "Product Owner", "Scrum Master" };

			// This style is the one put on the "Program Roles" and "Team Roles" title cells. Each
			// branch adds its borders.
			HSSFCellStyle cellHeaderStyleFont = workbook.createCellStyle();
			HSSFFont font = workbook.createFont();
			font.setBold(true);
			font.setFontName("Arial");
			font.setFontHeightInPoints((short) 12);
			cellHeaderStyleFont.setFont(font);
			// Row height is in twentieths of a point, so 500 gives rows 25 points tall.
			short height = 500;

			// Only "all", "programrole" and "teamrole" add content. Any other type still writes a
			// workbook whose sheet is empty.
			if (type.equals("all")) {
				// Add program role header
				HSSFRow pRRow = wSheet.createRow(index);
				HSSFCell programHeaderCell = pRRow.createCell(0);
				HSSFCellStyle cellHeaderStyle = workbook.createCellStyle();
				cellHeaderStyle.setFillForegroundColor(IndexedColors.GOLD.index);
				cellHeaderStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				cellHeaderStyle.setFont(font);
				pRRow.setHeight(height);
				cellHeaderStyle.setBorderBottom(BorderStyle.THIN);
				cellHeaderStyle.setBorderTop(BorderStyle.THIN);
				cellHeaderStyle.setBorderRight(BorderStyle.THIN);
				cellHeaderStyle.setBorderLeft(BorderStyle.THIN);
				// Borders set on the style after this line still show, because the cell refers to
				// the style object rather than a copy.
				programHeaderCell.setCellStyle(cellHeaderStyleFont);
				cellHeaderStyleFont.setBorderBottom(BorderStyle.THIN);
				cellHeaderStyleFont.setBorderTop(BorderStyle.THIN);
				cellHeaderStyleFont.setBorderRight(BorderStyle.THIN);
				cellHeaderStyleFont.setBorderLeft(BorderStyle.THIN);
				programHeaderCell.setCellValue("Program Roles");
				index++;

				// Add program role data header
				HSSFRow wRow = wSheet.createRow(index);
				for (int j = 0; j < programRoleHeader.length; j++) {
					HSSFCell cell = wRow.createCell((short) j);
					HSSFCellStyle cellStyle = workbook.createCellStyle();
					cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
					cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
					cell.setCellStyle(cellStyle);
					cellStyle.setBorderBottom(BorderStyle.THIN);
					cellStyle.setBorderTop(BorderStyle.THIN);
					cellStyle.setBorderRight(BorderStyle.THIN);
					cellStyle.setBorderLeft(BorderStyle.THIN);
					// Width is in 1/256 of a character, so 8000 is about 31 characters. The team
					// header loop later resets the same three columns.
					wSheet.setColumnWidth(j, 8000);
					cellStyle.setBorderBottom(BorderStyle.THIN);
					cellStyle.setBorderTop(BorderStyle.THIN);
					cellStyle.setBorderRight(BorderStyle.THIN);
					cellStyle.setBorderLeft(BorderStyle.THIN);
					cell.setCellValue(programRoleHeader[j]);
				}

				// Add program role data
				index = exportProgramRoles(programRolesData, wSheet, index, globalCellStyle);
				// The team section starts two rows past the index returned for the program-role
				// data, keeping the two blocks apart.
				index = index + 2;

				// Add teams data header
				HSSFRow mainHeader = wSheet.createRow(index);
				HSSFCell mainHeaderCell = mainHeader.createCell(0);
				HSSFCellStyle mainHeaderCellStyle = workbook.createCellStyle();
				mainHeaderCellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
				mainHeaderCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				HSSFFont txtFont = workbook.createFont();
				txtFont.setFontName("Arial");
				txtFont.setFontHeightInPoints((short) 10);
				mainHeaderCellStyle.setFont(txtFont);
				mainHeaderCell.setCellStyle(cellHeaderStyleFont);
				mainHeader.setHeight(height);
				mainHeaderCellStyle.setBorderBottom(BorderStyle.THIN);
				mainHeaderCellStyle.setBorderTop(BorderStyle.THIN);
				mainHeaderCellStyle.setBorderRight(BorderStyle.THIN);
				mainHeaderCellStyle.setBorderLeft(BorderStyle.THIN);
				mainHeaderCell.setCellValue("Team Roles");
				index++;

				// Add team data header
				HSSFRow tRow = wSheet.createRow(index);
				for (int j = 0; j < completeHeader.length; j++) {
					HSSFCell cell = tRow.createCell((short) j);
					HSSFCellStyle cellStyle = workbook.createCellStyle();
					cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
					cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
					cell.setCellStyle(cellStyle);
					wSheet.setColumnWidth(j, 8000);
					cellStyle.setBorderBottom(BorderStyle.THIN);
					cellStyle.setBorderTop(BorderStyle.THIN);
					cellStyle.setBorderRight(BorderStyle.THIN);
					cellStyle.setBorderLeft(BorderStyle.THIN);
					cell.setCellValue(completeHeader[j]);
				}

				// Add team data
				exportTeamRoles(programRolesData, teams, wSheet, index, globalCellStyle);
			} else if (type.equals("programrole")) {
				// Add program role header
				HSSFRow pRRow = wSheet.createRow(index);
				HSSFCell programHeaderCell = pRRow.createCell(0);
				HSSFCellStyle cellHeaderStyle = workbook.createCellStyle();
				cellHeaderStyle.setFillForegroundColor(IndexedColors.GOLD.index);
				cellHeaderStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				HSSFFont fontTwo = workbook.createFont();
				fontTwo.setFontName("Arial");
				fontTwo.setFontHeightInPoints((short) 10);
				fontTwo.setBold(true);
				cellHeaderStyle.setFont(fontTwo);
				programHeaderCell.setCellStyle(cellHeaderStyleFont);
				pRRow.setHeight(height);
				cellHeaderStyleFont.setBorderBottom(BorderStyle.THIN);
				cellHeaderStyleFont.setBorderTop(BorderStyle.THIN);
				cellHeaderStyleFont.setBorderRight(BorderStyle.THIN);
				cellHeaderStyleFont.setBorderLeft(BorderStyle.THIN);
				programHeaderCell.setCellValue("Program Roles");
				index++;

				// Add program role data header
				HSSFRow wRow = wSheet.createRow(index);
				for (int j = 0; j < programRoleHeader.length; j++) {
					HSSFCell cell = wRow.createCell((short) j);
					HSSFCellStyle cellStyle = workbook.createCellStyle();
					cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
					cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
					cell.setCellStyle(cellStyle);
					wSheet.setColumnWidth(j, 8000);
					cellStyle.setBorderBottom(BorderStyle.THIN);
					cellStyle.setBorderTop(BorderStyle.THIN);
					cellStyle.setBorderRight(BorderStyle.THIN);
					cellStyle.setBorderLeft(BorderStyle.THIN);
					cell.setCellValue(programRoleHeader[j]);
				}

				// Add program role data
				exportProgramRoles(programRolesData, wSheet, index, globalCellStyle);

			} else if (type.equals("teamrole")) {
				// Add team data header
				HSSFRow mainHeader = wSheet.createRow(index);
				HSSFCell mainHeaderCell = mainHeader.createCell(0);
				HSSFCellStyle mainHeaderCellStyle = workbook.createCellStyle();
				mainHeaderCellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
				mainHeaderCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				HSSFFont txtFont = workbook.createFont();
				txtFont.setFontName("Arial");
				txtFont.setFontHeightInPoints((short) 10);
				mainHeaderCellStyle.setFont(txtFont);
				mainHeaderCell.setCellStyle(cellHeaderStyleFont);
				mainHeader.setHeight(height);
				cellHeaderStyleFont.setBorderBottom(BorderStyle.THIN);
				cellHeaderStyleFont.setBorderTop(BorderStyle.THIN);
				cellHeaderStyleFont.setBorderRight(BorderStyle.THIN);
				cellHeaderStyleFont.setBorderLeft(BorderStyle.THIN);
				mainHeaderCell.setCellValue("Team Roles");
				index++;

				// Add team data header
				HSSFRow tRow = wSheet.createRow(index);
				for (int j = 0; j < completeHeader.length; j++) {
					HSSFCell cell = tRow.createCell((short) j);
					HSSFCellStyle cellStyle = workbook.createCellStyle();
					cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
					cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
					cell.setCellStyle(cellStyle);
					wSheet.setColumnWidth(j, 8000);
					cellStyle.setBorderBottom(BorderStyle.THIN);
					cellStyle.setBorderTop(BorderStyle.THIN);
					cellStyle.setBorderRight(BorderStyle.THIN);
					cellStyle.setBorderLeft(BorderStyle.THIN);
					cell.setCellValue(completeHeader[j]);
				}

				// Add team data
				exportTeamRoles(programRolesData, teams, wSheet, index, globalCellStyle);
			}

			// The workbook exists only in memory until this write, so a failure before it leaves
			// no file behind.
			FileOutputStream file = new FileOutputStream(filePath);
			workbook.write(file);
			file.close();

			return filePath;
		} catch (Exception ex) {
			// Any failure, including an unknown team id or a null type, is logged, and the caller
			// receives null instead of a path.
			LOGGER.error(StringUtils.getTraceString(ex));
			return null;
		}
	}
}
