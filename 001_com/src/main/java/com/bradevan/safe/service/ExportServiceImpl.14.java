package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Answer;
import com.bradevan.safe.persistence.entity.ModuleConfiguration;
import com.bradevan.safe.persistence.entity.PiContainerCapacity;
import com.bradevan.safe.persistence.entity.PiTeamCapacity;
import com.bradevan.safe.persistence.entity.PiUserCapacity;
import com.bradevan.safe.persistence.entity.Question;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.repository.ModuleConfigurationRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;

/*
 * Export routines that build question answer sheets and objective reports in Excel and CSV form.
 */
@Component("ExportService")
@Transactional
public class ExportServiceImpl implements ExportService {

	@Autowired
	private Environment env;

	@Autowired
	private ModuleConfigurationRepository objectiveMenuPermissionsRepository;

	private static final Logger LOGGER = LoggerFactory.getLogger(ExportServiceImpl.class);

	private static final DecimalFormat decfor = new DecimalFormat("0.00");

	// Sums all container capacities of the team's users, rounding to two decimals after each step
	Double sumOfTeamCapacity(PiTeamCapacity teamCapacity) {
		Double sum = 0.0;
		for (PiUserCapacity uc : teamCapacity.getUsersCapacity()) {
			for (PiContainerCapacity cc : uc.getContainersCapacity()) {
				sum = sum + cc.getCapacity().floatValue();
				// Rounding after every addition rather than once at the end changes the total. For
				// example, with two capacities of 0.333 the first step stores 0.33 and the second
				// 0.66, whereas one final rounding would give 0.67. The floatValue conversion also
				// adds float noise, such as 0.333 becoming 0.33300000429, and the rounding hides
				// it.
				sum = Double.parseDouble(decfor.format(sum));
			}
		}
		return sum;
	}

	// Formats whole numbers without a decimal part
	public static String fmt(double d) {
		// A whole number prints without a fraction, so 3.0 gives "3" and 2.5 gives "2.5". NaN and
		// values beyond the long range fail this test and print through %s, for example "NaN" or
		// "1.0E20".
		if (d == (long) d) {
			return String.format("%d", Long.valueOf((long) d));
		}
		return String.format("%s", Double.valueOf(d));
	}

	@Override
	public String exportQuestionAnswers(List<Team> selectedTeams, List<Question> questions, List<Answer> answers,
			int totalTeams) {
		// Team ids index the selected teams for the vote count. A duplicate id keeps the last
		// team.
		HashMap<String, Team> selectedTeamMap = new HashMap<String, Team>();
		for (Team team : selectedTeams) {
			selectedTeamMap.put(team.getId(), team);
		}
		String fileName = new java.util.Date().getTime() + ".xls";
		// The file name is the current time in milliseconds. The property is joined without a
		// separator, so it must end with one.
		String filePath = env.getProperty("temp.file.location") + fileName;
		int maxSize = selectedTeams.size();
		try {
			// header has one extra slot, because column 0 holds the questions and team columns
			// start at 1.
			String[] teamRoleHeader = new String[maxSize];
			String[] header = new String[maxSize + 1];
			header[0] = ("SOS Sync Questions");
			for (int i = 0; i < selectedTeams.size(); i++) {
				teamRoleHeader[i] = (String) selectedTeams.get(i).getTitle().toString();
				header[i + 1] = (String) selectedTeams.get(i).getTitle().toString();
			}

			HSSFWorkbook workbook = new HSSFWorkbook();
			HSSFSheet wSheet = workbook.createSheet("Planning SOS");
			HSSFRow wRow = wSheet.createRow(0);
			HSSFCellStyle qCellStyle = workbook.createCellStyle();
			qCellStyle.setFillForegroundColor(IndexedColors.GOLD.getIndex());
			qCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			HSSFCell questionHeader = wRow.createCell((int) 0);
			questionHeader.setCellStyle(qCellStyle);
			qCellStyle.setBorderBottom(BorderStyle.THIN);
			qCellStyle.setBorderTop(BorderStyle.THIN);
			qCellStyle.setBorderRight(BorderStyle.THIN);
			qCellStyle.setBorderLeft(BorderStyle.THIN);
			wSheet.setColumnWidth(0, 15000);
			HashMap<String, String> voteByTeams = new HashMap<String, String>();
			if (selectedTeams.size() > 0) {
				for (int j = 1; j <= teamRoleHeader.length; j++) {
					HSSFCell cell = wRow.createCell((short) j);
					HSSFCellStyle cellStyle = workbook.createCellStyle();
					cellStyle.setFillForegroundColor(IndexedColors.GOLD.getIndex());
					cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
					cell.setCellStyle(cellStyle);
					cellStyle.setBorderBottom(BorderStyle.THIN);
					cellStyle.setBorderTop(BorderStyle.THIN);
					cellStyle.setBorderRight(BorderStyle.THIN);
					cellStyle.setBorderLeft(BorderStyle.THIN);
					cell.setCellValue((String) teamRoleHeader[j - 1]);
				}
			}
			int index = 0;

			for (int k = 0; k < questions.size(); k++) {
				index = k + 1;
				HSSFRow answerDataRow = wSheet.createRow(index);
				for (int j = 0; j < header.length; j++) {
					HSSFCell dataCell = answerDataRow.createCell((short) j);
					HSSFCellStyle cellStyle = workbook.createCellStyle();
					cellStyle.setWrapText(true);
					dataCell.setCellStyle(cellStyle);
					cellStyle.setBorderBottom(BorderStyle.THIN);
					cellStyle.setBorderTop(BorderStyle.THIN);
					cellStyle.setBorderRight(BorderStyle.THIN);
					cellStyle.setBorderLeft(BorderStyle.THIN);
					if (header[j].equals("SOS Sync Questions")) {
						dataCell.setCellValue((String) questions.get(k).getQuestionText());
					} else {
						if (selectedTeams.size() > 0) {
							for (int answer = 0; answer < answers.size(); answer++) {
								// Answers are matched to columns by team title, not id, so teams
								// sharing a title show the same answers. When several answers
								// match one cell, the last one wins.
								if (answers.get(answer).getTeam().getTitle().equals(header[j])
										&& questions.get(k).getId().equals(answers.get(answer).getQuestion().getId())) {
									if (answers.get(answer).getSelectedAnswer() != null) {
										dataCell.setCellValue((String) answers.get(answer).getSelectedAnswer());
									} else {
										dataCell.setCellValue("");
									}

									// Only a non-empty answer counts as a vote. The map acts as a
									// set, so each team counts once however many questions it
									// answered.
									if (answers.get(answer).getSelectedAnswer() != null
											&& !answers.get(answer).getSelectedAnswer().equals("")) {

										voteByTeams.put(answers.get(answer).getTeam().getId(),
												answers.get(answer).getTeam().getId());
									}

								}
							}

						}
					}

				}
			}
			Integer countOfquestionAnsweredByTeam = 0;
			for (String teamId : voteByTeams.keySet()) {
				// Votes from teams outside the selection are not counted.
				if (PropertyValidator.isValid(selectedTeamMap.get(teamId))) {
					countOfquestionAnsweredByTeam = countOfquestionAnsweredByTeam + 1;

				}
			}
			// The header is filled only after all cells are scanned, because the count is known
			// only then, as in "SOS Sync Questions  3/5 Teams".
			questionHeader.setCellValue("SOS Sync Questions  " + countOfquestionAnsweredByTeam + "/"
					+ selectedTeams.size() + " Teams");
			FileOutputStream file = new FileOutputStream(filePath);
			workbook.write(file);
			file.close();
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return filePath;
	}

	@Override
	public String exportNewObjectiveData(int exportAs, List<HashMap<String, Object>> data,
			List<HashMap<String, String>> columns, String sessionId, List<Object> groupIds,
			HashMap<String, Double> groupCompletions) {

		ModuleConfiguration objectiveMenuPermission = objectiveMenuPermissionsRepository.findOneBySessionId(sessionId);
		// Every row needs a non-null groupId, because groupingBy rejects null keys.
		Map<Object, List<HashMap<String, Object>>> groupedData = data.stream()
				.collect(Collectors.groupingBy(item -> item.get("groupId")));

		if (exportAs == 0) {
			return writeNewObjectiveCSVFile(groupedData, columns, objectiveMenuPermission, groupIds);
		} else {
			try {

				String fileName = new java.util.Date().getTime() + ".xls";
				String filePath = env.getProperty("temp.file.location") + fileName;
				FileOutputStream file = new FileOutputStream(filePath);
				HSSFWorkbook workbook = new HSSFWorkbook();
				// The New Format sheet is added only when OKR is enabled. The Old Format sheet is
				// always added.
				if (objectiveMenuPermission.getOkrEnabled()) {
					HSSFSheet worksheet = workbook.createSheet("New Format");
					writeNewObjectiveExcelFile(worksheet, workbook, groupedData, columns, objectiveMenuPermission,
							groupIds, groupCompletions);
				}
				HSSFSheet worksheet2 = workbook.createSheet("Old Format");
				// writeNewObjectiveExcelFile changes the column maps in place. When OKR is
				// enabled, this sheet therefore gets the isShow flags that method already
				// adjusted.
				exportObjectivesOnOldModel(worksheet2, workbook, groupedData, columns, objectiveMenuPermission, groupIds,
						groupCompletions);
				workbook.write(file);
				file.close();
				return filePath;
			} catch (IOException e) {
				LOGGER.error(StringUtils.getTraceString(e));
				return "";
			}
		}
	}

	private String writeNewObjectiveCSVFile(Map<Object, List<HashMap<String, Object>>> list,
			List<HashMap<String, String>> columns, ModuleConfiguration objectiveMenuPermission,
			List<Object> groupIds) {
		ICsvMapWriter csvMapWriter = null;
		String filePath = null;

		if (PropertyValidator.isValid(objectiveMenuPermission)) {
			// These rules change the caller's column maps in place. They only hide columns, except
			// groupName, which is forced visible when OKR BV achievement is enabled.
			columns.forEach(column -> {
				if (!objectiveMenuPermission.getBVAchievementEnabled()
						&& (column.get("key").equals("bvActual") || column.get("key").equals("bvPlan"))) {
					column.put("isShow", "false");
				}
				if (!objectiveMenuPermission.getStatusEnabled()
						&& (column.get("key").equals("objectiveStatus") || column.get("key").equals("objectiveDescription"))) {
					column.put("isShow", "false");
				}

				if (objectiveMenuPermission.isOkrStatusEnabled() == false
						&& (column.get("key").equals("okrStatus") || column.get("key").equals("okrDescription"))) {
					column.put("isShow", "false");
				}

				if (!objectiveMenuPermission.getOkrBVAchievementEnabled()) {
					if (column.get("key").equals("keyResult") || column.get("key").equals("okrBvPlanned")
							|| column.get("key").equals("okrBvActual") || column.get("key").equals("keyResultLinkCardsId")
							|| column.get("key").equals("objectiveIds") || column.get("key").equals("progress")
							|| column.get("key").equals("targetValue")) {
						column.put("isShow", "false");
					}
				} else if (column.get("key").equals("groupName")) {
					column.put("isShow", "true");
				}

				if (!objectiveMenuPermission.getOkrEnabled() && column.get("key").equals("keyResultId")) {
					column.put("isShow", "false");
				}
			});
		}

		// A column stays only if isShow parses as true. A missing or any other value hides it.
		List<HashMap<String, String>> filteredList = columns.stream()
				.filter(map -> Boolean.parseBoolean(map.get("isShow"))).collect(Collectors.toList());

		try {
			{
				String fileName = new java.util.Date().getTime() + ".csv";
				filePath = env.getProperty("temp.file.location") + fileName;
				FileOutputStream os = new FileOutputStream(filePath);
				csvMapWriter = new CsvMapWriter(new OutputStreamWriter(os, "UTF-8"), CsvPreference.EXCEL_PREFERENCE);
				// Headers use each column's display "value". Rows are looked up by those same
				// labels, so a label matching none of the fixed names below leaves that column
				// empty in every row.
				final String[] completeHeader = new String[filteredList.size()];
				for (int j = 0; j < filteredList.size(); j++) {
					final HashMap<String, String> column = filteredList.get(j);
					completeHeader[j] = column.get("value");
				}
				csvMapWriter.writeHeader(completeHeader);

				final ICsvMapWriter finalRowWriter = csvMapWriter;

				// Groups are written in the order of groupIds. Ids with no grouped data add
				// nothing to the CSV.
				groupIds.forEach(groupId -> {
					List<HashMap<String, Object>> data = list.get(groupId);
					List<HashMap<String, String>> rowData = new ArrayList<HashMap<String, String>>();
					if (PropertyValidator.isValid(data)) {
						data.forEach(mp -> {
							HashMap<String, String> rowMap = new HashMap<String, String>();

							mp.forEach((key, value) -> {
								String stringValue = PropertyValidator.isValid(value) ? value.toString() : "";
								// Keys with no visible column (index -1) are dropped from the row.
								int colIndex = findIndexByKey(filteredList, key);
								if (colIndex != -1) {
									// Only "Objective-Committed" maps to "Normal". Every other
									// value, including an empty one, becomes "Uncommitted".
									if (key.equals("objectiveType")) {
										if (stringValue.equals("Objective-Committed")) {
											stringValue = "Normal";
										} else {
											stringValue = "Uncommitted";
										}
									}
									rowMap.put(key, stringValue);
								}
							});
							rowData.add(rowMap);
						});
						try {
							for (final HashMap<String, String> row : rowData) {
								String a = "";
								// The internal keys are renamed to display labels here, and keys
								// left unset are written as empty cells.
								final HashMap<String, String> newRowData = new HashMap<String, String>() {
									{
										if (PropertyValidator.isValid((Object) row.get("groupName"))) {

											put("Objective Group Name", row.get("groupName").toString());
										}

										if (PropertyValidator.isValid((Object) row.get("objectiveId"))) {

											put("Objective Id", (String) row.get("objectiveId").toString());

										}
										if (PropertyValidator.isValid((Object) row.get("objectiveName"))) {

											put("Objective Title", row.get("objectiveName").toString());

										}

										if (PropertyValidator.isValid((Object) row.get("objectiveStatus"))) {
											put("Objective Status", (String) row.get("objectiveStatus"));
										}

										if (PropertyValidator.isValid((Object) row.get("objectiveDescription"))) {
											put("Objective Description", (String) row.get("objectiveDescription"));
										}

										if (PropertyValidator.isValid((Object) row.get("completion"))) {
											put("Completion %", (String) row.get("completion"));
										}

										if (PropertyValidator.isValid((Object) row.get("bvPlan"))) {
											put("BV Plan", (String) row.get("bvPlan"));
										}

										if (PropertyValidator.isValid((Object) row.get("bvActual"))) {
											put("BV Actual", (String) row.get("bvActual"));
										}

										if (PropertyValidator.isValid((Object) row.get("objectiveType"))) {
											put("Objective Type", (String) row.get("objectiveType"));
										}

										if (PropertyValidator.isValid((Object) row.get("linkedItems"))) {
											put("Linked Items", row.get("linkedItems").toString());
										}

										if (PropertyValidator.isValid((Object) row.get("keyResult"))) {
											put("Key Result", row.get("keyResult").toString());
										}

										if (PropertyValidator.isValid((Object) row.get("okrStatus"))) {
											put("KR Status", (String) row.get("okrStatus"));
										}
										if (PropertyValidator.isValid((Object) row.get("okrDescription"))) {
											put("KR Description", (String) row.get("okrDescription"));
										}

										if (PropertyValidator.isValid((Object) row.get("okrBvPlanned"))) {
											put("KR BV Planned", (String) row.get("okrBvPlanned"));
										}

										if (PropertyValidator.isValid((Object) row.get("okrBvActual"))) {
											put("KR BV Actual", (String) row.get("okrBvActual"));
										}

										if (PropertyValidator.isValid((Object) row.get("keyResultLinkCardsId"))) {

											put("Key Result Link Cards Id", row.get("keyResultLinkCardsId").toString());
										}

										if (PropertyValidator.isValid((Object) row.get("objectiveIds"))) {
											put("Objective Ids", row.get("objectiveIds").toString());
										}
										if (PropertyValidator.isValid((Object) row.get("keyResultId"))) {
											put("Key Result Id", row.get("keyResultId").toString());
										}

										if (PropertyValidator.isValid((Object) row.get("targetValue"))) {
											put("Target Value", (String) row.get("targetValue"));
										}

										if (PropertyValidator.isValid((Object) row.get("progress"))) {
											put("Progress %", (String) row.get("progress"));
										}

									}
								};
								finalRowWriter.write(newRowData, completeHeader);
							}
						} catch (IOException e1) {
							// The IOException is wrapped so it can leave the lambda. The outer
							// catch logs it and the method returns null.
							throw new RuntimeException(e1);
						}
					}
				});

				// The writer is closed before the stream so buffered rows are flushed first.
				csvMapWriter.close();
				os.close();
				return filePath;
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return null;
		}
	}

	public int writeNewObjectiveExcelFile(HSSFSheet worksheet, HSSFWorkbook workbook,
			Map<Object, List<HashMap<String, Object>>> list, List<HashMap<String, String>> columns,
			ModuleConfiguration objectiveMenuPermission, List<Object> groupIds, HashMap<String, Double> groupCompletions)
			throws IOException {

		try {
			// Unlike the CSV rules, this list also hides keyResultId when OKR BV achievement is
			// disabled.
			String[] excludedColumns = { "keyResult", "okrBvPlanned", "okrBvActual", "keyResultLinkCardsId",
					"objectiveIds", "progress", "targetValue", "keyResultId" };
			if (PropertyValidator.isValid(objectiveMenuPermission)) {
				columns.forEach(column -> {
					if (!objectiveMenuPermission.getBVAchievementEnabled()
							&& (column.get("key").equals("bvActual") || column.get("key").equals("bvPlan"))) {
						column.put("isShow", "false");
					}
					if (!objectiveMenuPermission.getStatusEnabled() && (column.get("key").equals("objectiveStatus")
							|| column.get("key").equals("objectiveDescription"))) {
						column.put("isShow", "false");
					}
					if (!objectiveMenuPermission.isOkrStatusEnabled()
							&& (column.get("key").equals("okrStatus") || column.get("key").equals("okrDescription"))) {
						column.put("isShow", "false");
					}

					if (!objectiveMenuPermission.getOkrBVAchievementEnabled()) {
						if (Arrays.asList(excludedColumns).contains(column.get("key"))) {
							column.put("isShow", "false");
						}
					} else if (column.get("key").equals("groupName")) {
						column.put("isShow", "true");
					}

					if (!objectiveMenuPermission.getOkrEnabled() && column.get("key").equals("keyResultId")) {
						column.put("isShow", "false");

					}
				});
			}
			List<HashMap<String, String>> filteredList = columns.stream()
					.filter(map -> Boolean.parseBoolean(map.get("isShow"))).collect(Collectors.toList());
			HSSFCellStyle cellStyle = workbook.createCellStyle();
			cellStyle.setBorderBottom(BorderStyle.THIN);
			cellStyle.setBorderTop(BorderStyle.THIN);
			cellStyle.setBorderLeft(BorderStyle.THIN);
			cellStyle.setBorderRight(BorderStyle.THIN);
			cellStyle.setFillForegroundColor(IndexedColors.GOLD.getIndex());
			cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

			HSSFCellStyle rowCellStyle = workbook.createCellStyle();
			rowCellStyle.setBorderBottom(BorderStyle.THIN);
			rowCellStyle.setBorderTop(BorderStyle.THIN);
			rowCellStyle.setBorderLeft(BorderStyle.THIN);
			rowCellStyle.setBorderRight(BorderStyle.THIN);
			rowCellStyle.setFillPattern(FillPatternType.NO_FILL);

			// An AtomicInteger serves as a mutable row counter inside the lambdas. Each group
			// takes a title row, a header row, one row per item and a blank row. A group of 3
			// items fills rows 0 to 5, and the next group starts at 6.
			AtomicInteger rowCount = new AtomicInteger(0);
			groupIds.forEach(groupId -> {
				// A group id with no data still uses two rows, an empty title row and the blank
				// separator.
				List<HashMap<String, Object>> data = list.get(groupId);

				HSSFRow row = worksheet.createRow(rowCount.getAndIncrement());
				HSSFCell cell = row.createCell(0);
				if (PropertyValidator.isValid(data) && data.size() > 0) {
					// The group title comes from the first row of the group.
					cell.setCellValue((String) data.get(0).get("groupName").toString());
					row.createCell(1);
					HSSFCell grpCompletionCell = row.createCell(2);
					// groupCompletions must hold every group id that has data. A missing entry
					// unboxes null and throws, and the catch below ends the sheet at that group.
					grpCompletionCell.setCellValue((double) groupCompletions.get(groupId));

					HSSFRow headerRow = worksheet.createRow((short) rowCount.getAndIncrement());

					filteredList.forEach(column -> {
						HSSFCell headerCell = headerRow.createCell((short) filteredList.indexOf(column));
						headerCell.setCellStyle(cellStyle);
						headerCell.setCellValue(column.get("value").toString());
					});
					data.forEach(mp -> {
						// A data cell is created only for a visible key, so hidden keys leave gaps
						// in no column.
						HSSFRow dataRow = worksheet.createRow((short) rowCount.getAndIncrement());
						mp.forEach((key, value) -> {
							String stringValue = value != null ? value.toString() : "";
							int colIndex = findIndexByKey(filteredList, key);
							if (colIndex != -1) {
								HSSFCell rowCell = dataRow.createCell(colIndex);
								rowCell.setCellStyle(rowCellStyle);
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
				worksheet.createRow((short) rowCount.getAndIncrement());
			});

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		// The return value is always 0.
		return 0;
	}

}
