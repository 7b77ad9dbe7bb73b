package com.bradevan.safe.service;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.PiAgendaDay;
import com.bradevan.safe.persistence.entity.PiJourneyEvent;
import com.bradevan.safe.persistence.entity.PiJourneyRoomLink;
import com.bradevan.safe.persistence.entity.PiProgramRole;
import com.bradevan.safe.persistence.entity.PiSite;
import com.bradevan.safe.persistence.entity.PiTeamBreakoutTeam;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.Attachment;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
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
	private SessionBoardRepository sessionBoardRepository;
	
	@Autowired
	private Environment env;

	private static final Logger LOGGER = LoggerFactory.getLogger(ExportServiceImpl.class);

	@Override
	public String exportAuditLogs(List auditLogData, String boardType, String timeZone) {
		String fileName = (new Date()).getTime() + ".xlsx";
		// The configured location is used as a plain prefix, so it must end with a path separator.
		// File names are unique only down to the millisecond.
		String filePath = env.getProperty("temp.file.location") + fileName;
		HashMap<String, String> actionsMap = new HashMap<>();
		// boardType must not be null, since equals is called on it before the try. Any value other
		// than "session" or "pisession" leaves actionsMap empty, so only entries with their own
		// event text are exported.
		if (boardType.equals("session")) {
			actionsMap = auditLogMapSession();
		} else if (boardType.equals("pisession")) {
			actionsMap = auditLogMapPiSession();
		}
		XSSFWorkbook workbook = new XSSFWorkbook();
		XSSFSheet sh = workbook.createSheet("Audit Log");
		try {
			int sNo = 0;
			String[] columnHeadings = { "SNO.", "User", "Action", "Created On", "Time" };
			Font headerFont = workbook.createFont();
			headerFont.setBold(true);
			headerFont.setFontHeightInPoints((short) 15);
			headerFont.setColor(IndexedColors.BLACK.getIndex());
			CellStyle headerStyle = workbook.createCellStyle();
			headerStyle.setFont(headerFont);
			headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			headerStyle.setFillForegroundColor(IndexedColors.GOLD.getIndex());
			// row 0,column Headings passed
			Row headerRow = sh.createRow(0);
			for (int i = 0; i < columnHeadings.length; i++) {
				Cell headerCell = headerRow.createCell(i);
				headerCell.setCellValue(columnHeadings[i]);
				headerCell.setCellStyle(headerStyle);
			}
			// freeze the first 1 row
			sh.createFreezePane(0, 1);
			// fill data
			ArrayList<AuditLog> auditLogs = createAuditLogData(auditLogData);
			CreationHelper creationHelper = workbook.getCreationHelper();
			CellStyle dateStyle = workbook.createCellStyle(); // create a style for the cell representing a
																// date value
			dateStyle.setDataFormat(creationHelper.createDataFormat().getFormat("MM/dd/yyyy")); // set the data format
			SimpleDateFormat sdf = new SimpleDateFormat("EE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
			// sort audit log list by creation date, newest first
			Collections.sort(auditLogs, new Comparator<AuditLog>() {

				@Override
				public int compare(AuditLog o1, AuditLog o2) {
					// Sorts newest first. A null createdOn throws here and the whole export falls
					// into the catch.
					return o2.getCreatedOn().compareTo(o1.getCreatedOn());
				}
			});
			int rownum = 1;
			for (AuditLog i : auditLogs) {
				String eventNarrative = PropertyValidator.isValid(i.getEventText()) ? i.getEventText()
						: actionsMap.get(i.getEventType());
				// Entries with neither event text nor a mapped action are skipped. sNo and rownum
				// advance only for written rows, so numbering has no gaps.
				if (PropertyValidator.isValid(eventNarrative)) {
					sNo++;
					// The sdf pattern has to match the text form of createdOn. Locale.ENGLISH
					// keeps day and month names parseable whatever the server locale is.
					Date parsedDate = sdf.parse(i.getCreatedOn().toString());
					SimpleDateFormat print = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
					// An unknown zone id makes TimeZone.getTimeZone fall back to GMT instead of
					// failing.
					print.setTimeZone(TimeZone.getTimeZone(timeZone.toString()));
					String time = print.format(parsedDate);
					Row row = sh.createRow(rownum++);
					row.createCell(0).setCellValue(sNo);
					row.createCell(1).setCellValue(i.getCreatedBy());
					row.createCell(2).setCellValue(eventNarrative);
					Cell dateCell = row.createCell(3); // new cell for the date value
					// This column holds the stored value under the date-only format, while column
					// 4 is shifted to timeZone, so near midnight the two can refer to different
					// days.
					dateCell.setCellValue(i.getCreatedOn());
					dateCell.setCellStyle(dateStyle); // apply the date style
					// "MM/dd/yyyy " is 11 characters, so substring(11) keeps only the "HH:mm:ss"
					// part of the converted timestamp.
					row.createCell(4).setCellValue(time.substring(11, time.length()));
				}
			}
			for (int i = 0; i < columnHeadings.length; i++) {
				sh.autoSizeColumn(i);
			}
			FileOutputStream fileLocation = new FileOutputStream(filePath);
			workbook.write(fileLocation);
			fileLocation.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The path is returned even when the catch ran, in which case the file may not exist.
		return filePath;
	}

	public static ArrayList<AuditLog> createAuditLogData(List AuditLogData) {
		int dataIndex = 0;
		// The argument must really be an ArrayList or this cast throws ClassCastException. Entries
		// are copied into new AuditLog objects, so sorting never reorders the caller's list.
		ArrayList<AuditLog> auditList = (ArrayList<AuditLog>) AuditLogData;
		ArrayList<AuditLog> finalRecord = new ArrayList<AuditLog>();
		for (int i = 0; i < auditList.size(); i++) {
			finalRecord.add(new AuditLog(auditList.get(i).getCreatedBy(), auditList.get(i).getEventType(),
					auditList.get(i).getCreatedOn(), auditList.get(i).getEventText()));
		}
		return finalRecord;
	}

	/**
	 * Formats decimal hours as "HH:mm", with the sign dropped. For example, 9.5 gives "09:30" and
	 * 1.25 gives "01:15".
	 */
	public String convertTime(Float time) {
		if (time < 0) {
			time = -time;
		}
		int horus = (int) Math.floor(time.floatValue());
		double mins = (time - horus) * 60;
		mins = (int) Math.round(mins);
		String returnTime = "";
		if (horus < 10) {
			returnTime += "0" + horus;
		} else if (horus == 0) {
			returnTime += "00";
		} else {
			returnTime += horus;
		}
		if (mins < 10) {
			returnTime += ":0" + (int) Math.round(mins);

		} else if (mins == 0) {
			returnTime += ":00";
		} else {
			returnTime += ":" + (int) Math.round(mins);
		}
		return returnTime;
	}
	/**
	 * Shifts a time in decimal hours from the default site's zone to the current site's zone. DST
	 * is judged at the present moment, not at the event date, and the useDst flags of both PiSite
	 * objects are overwritten.
	 */
	public HashMap<String, Object> formatedTime(Float time, PiSite defaultTimezone, PiSite currentTimezone) {
		HashMap<String, Object> timeMap = new HashMap<>();
		int currentOffset = currentTimezone.getRawOffset();
		int deafultOffset = defaultTimezone.getRawOffset();
		TimeZone defaultTz = TimeZone.getTimeZone(defaultTimezone.getTimeZone());
		if (defaultTz.inDaylightTime(new Date())) {
			defaultTimezone.setUseDst(true);
		} else {
			defaultTimezone.setUseDst(false);
		}

		TimeZone currentTz = TimeZone.getTimeZone(currentTimezone.getTimeZone());
		if (currentTz.inDaylightTime(new Date())) {
			currentTimezone.setUseDst(true);
		} else {
			currentTimezone.setUseDst(false);
		}
		if (currentTimezone.getUseDst() == true) {
			currentOffset = currentOffset + currentTimezone.getDstSavings();
		}
		if (defaultTimezone.getUseDst() == true) {
			deafultOffset = deafultOffset + defaultTimezone.getDstSavings();
		}
		// calculation for generating diff in hours
		Float diff = (float) (currentOffset - deafultOffset);

		// Offsets are in milliseconds. For example, +19800000 ms minus 0 ms is a 5.5-hour
		// difference.
		diff = diff / 3600000;

		time += diff;
		String dayDiff = "0";
		// For example, 20 + 5.5 = 25.5 wraps to "01:30" with "+1". A time of -3 becomes 3, then
		// -21, which convertTime prints as "21:00" with "-1". Exactly 24 is not wrapped.
		if (time < 0) {
			time = -time;
			if (time < 24) {
				time = time - 24;
				dayDiff = "-1";
			}
		} else if (time > 24) {
			time = time - 24;
			dayDiff = "+1";
		}
		String stime = convertTime(time);
		timeMap.put("stime", stime);
		timeMap.put("dayDiff", dayDiff);
		return timeMap;

	}

	@Override
	public String exportPiAgendaData(List<PiAgendaDay> piAgendaDays, List<String> selectedColumns,
			String sessionBoardId, List<PiSite> piJourneySitesList) {
		try {
			String fileName = (new Date()).getTime() + ".xls";
			String filePath = env.getProperty("temp.file.location") + fileName;

			List<PiJourneyEvent> teamBreakoutList = new ArrayList<>();
			int index = 0;
			SessionBoard sessionBoard = new SessionBoard();
			sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
			// sort sites: default site first, then by sequence
			piJourneySitesList.sort(new Comparator<PiSite>() {
				@Override
				public int compare(PiSite m1, PiSite m2) {
					// The default site must sort first, because piJourneySitesList.get(0) is the
					// reference zone passed to formatedTime below.
					if (m1.getIsDefault()) {
						return -1;
					} else if (m1.getSequence() == m2.getSequence()) {
						return 0;
					} else {
						return m1.getSequence().doubleValue() > m2.getSequence().doubleValue() ? 1 : -1;
					}
				}
			});
			// sort list ends
			List<Team> teams = sessionBoard.getTeams();
			String[] breakoutRoomHeaders = { "Team", "Time", "The Room" };
			HashMap<String, String> breakoutDayMap = new HashMap<>();
			HSSFWorkbook workbook = new HSSFWorkbook();
			for (int i = 0; i < piAgendaDays.size(); i++) {
				index = 0;
				// POI rejects duplicate sheet names, so two days with the same cleaned title end
				// the export with "File Error".
				HSSFSheet sh = workbook.createSheet(AlmUtils.cleanText(piAgendaDays.get(i).getDay().getTitle()));
				HSSFRow wRow = sh.createRow(0);

				for (int j = 0; j < selectedColumns.size(); j++) {
					sh.setColumnWidth(j, 10000);
					HSSFCell cell = wRow.createCell((short) j);
					HSSFCellStyle cellStyle = workbook.createCellStyle();
					cellStyle.setFillForegroundColor(IndexedColors.GOLD.getIndex());
					cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
					cellStyle.setBorderBottom(BorderStyle.THIN);
					cellStyle.setBorderTop(BorderStyle.THIN);
					cellStyle.setBorderRight(BorderStyle.THIN);
					cellStyle.setBorderLeft(BorderStyle.THIN);
					cell.setCellStyle(cellStyle);
					cell.setCellValue(selectedColumns.get(j));
				}

				// Iterate on events
				for (int k = 0; k < piAgendaDays.get(i).getEvents().size(); k++) {
					// Row 0 holds the headers, so event rows start at 1 on each day sheet.
					index++;
					PiJourneyEvent event = (PiJourneyEvent) piAgendaDays.get(i).getEvents().get(k);

					if (event.getType() != null && event.getType().equals("breakout")) {
						teamBreakoutList.add(event);// insert event for teams breakout
						// The day title is kept per event id so the breakout sheet can be named
						// "title (day)".
						breakoutDayMap.put(event.getId(), (AlmUtils.cleanText(piAgendaDays.get(i).getDay().getTitle())));
					}

					HSSFRow dataRow = sh.createRow(index);
					// One style per row is shared by all its cells, so setting borders inside the
					// column loop changes every cell in that row.
					CellStyle cs = (CellStyle) workbook.createCellStyle();
					cs.setWrapText(true);

					// Table Columns
					for (int j = 0; j < selectedColumns.size(); j++) {
						HSSFCell cell = dataRow.createCell((short) j);
						cell.setCellStyle(cs);
						cs.setBorderBottom(BorderStyle.THIN);
						cs.setBorderTop(BorderStyle.THIN);
						cs.setBorderRight(BorderStyle.THIN);
						cs.setBorderLeft(BorderStyle.THIN);

						// time active tab column data
						for (PiSite piSite : piJourneySitesList) {
							if (selectedColumns.get(j).equals(piSite.getCity() + ", " + piSite.getCountry())) {
								// The first column shows times as stored. Other site columns are
								// shifted relative to the default site and tagged with the day
								// offset.
								if (j == 0) {
									String startTime = convertTime(event.getStartTime()) + "";
									String endTime = convertTime(event.getEndTime()) + "";
									cell.setCellValue(startTime + " - " + endTime);
								} else {
									HashMap<String, Object> startTimeMap = formatedTime(
											event.getStartTime(), piJourneySitesList.get(0), piSite);
									HashMap<String, Object> endTimeMap = formatedTime(
											event.getEndTime(), piJourneySitesList.get(0), piSite);
									String startTime = startTimeMap.get("stime") + " ("
											+ startTimeMap.get("dayDiff") + ")";
									String endTime = endTimeMap.get("stime") + " ("
											+ endTimeMap.get("dayDiff") + ")";
									cell.setCellValue(startTime + " - " + endTime);
								}
							}
						}
						// EventName
						if (selectedColumns.get(j).equals("Planning Event") && event.getTitle() != null) {
							cell.setCellValue(event.getTitle());
						}
						// Description
						if (selectedColumns.get(j).equals("Description") && event.getDescription() != null) {
							cell.setCellValue(event.getDescription());
						}
						// Presenters
						if (selectedColumns.get(j).equals("Presenters") && event.getPresenters() != null) {
							String presenters = "";
							for (int presenterIndex = 0; presenterIndex < event.getPresenters()
									.size(); presenterIndex++) {
								int prIndex = presenterIndex;
								// Each name is followed by a newline. The row style wraps text so
								// each name shows on its own line.
								presenters = presenters + ((User) event.getPresenters().get(prIndex)).getFullName() + "\n";
							}
							cell.setCellValue(presenters);
						}
						// Attachments
						if (selectedColumns.get(j).equals("Attachments") && event.getAttachments() != null) {
							String attachments = "";
							for (int attachmentIndex = 0; attachmentIndex < event.getAttachments()
									.size(); attachmentIndex++) {
								int atIndex = attachmentIndex;
								attachments = attachments + ((Attachment) event.getAttachments().get(atIndex)).getFilename() + "\n"
										+ ((Attachment) event.getAttachments().get(atIndex)).getFilepath() + "\n";
							}
							cell.setCellValue(attachments);
						}
						// Virtual Rooms
						if (selectedColumns.get(j).equals("Virtual Rooms") && event.getRooms() != null) {
							String virtualRooms = "";
							for (int roomIndex = 0; roomIndex < event.getRooms().size(); roomIndex++) {
								int rIndex = roomIndex;
								virtualRooms = virtualRooms + ((PiJourneyRoomLink) event.getRooms().get(rIndex)).getTitle() + ("\n")
										+ ((PiJourneyRoomLink) event.getRooms().get(rIndex)).getLink() + "\n";
							}
							cell.setCellValue(virtualRooms);
						}
					}
				}
			}
			// Teams breakout Sheets
			if (selectedColumns.contains("Virtual Rooms")) {
				for (int c = 0; c < teamBreakoutList.size(); c++) {
					index = 0;
					HSSFSheet breakoutSheet = workbook
							.createSheet(teamBreakoutList.get(c).getTitle() + " (" + breakoutDayMap.get(
									teamBreakoutList.get(c).getId()) + ")");
					HSSFRow bRow = breakoutSheet.createRow(0);
					for (int j = 0; j < breakoutRoomHeaders.length; j++) {
						breakoutSheet.setColumnWidth(j, 10000);
						HSSFCell cell = bRow.createCell((short) j);
						HSSFCellStyle cellStyle = workbook.createCellStyle();
						cellStyle.setBorderBottom(BorderStyle.THIN);
						cellStyle.setBorderTop(BorderStyle.THIN);
						cellStyle.setBorderRight(BorderStyle.THIN);
						cellStyle.setBorderLeft(BorderStyle.THIN);
						cellStyle.setFillForegroundColor(IndexedColors.GOLD.getIndex());
						cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
						cell.setCellStyle(cellStyle);
						cell.setCellValue(breakoutRoomHeaders[j]);

					}
					if (teamBreakoutList.get(c).getTeams() != null) {
						for (int y = 0; y < teamBreakoutList.get(c).getTeams().size(); y++) {
							CellStyle wrapCell = (CellStyle) workbook.createCellStyle();
							wrapCell.setBorderBottom(BorderStyle.THIN);
							wrapCell.setBorderTop(BorderStyle.THIN);
							wrapCell.setBorderRight(BorderStyle.THIN);
							wrapCell.setBorderLeft(BorderStyle.THIN);
							wrapCell.setWrapText(true);
							index++;
							HSSFRow dataRow = breakoutSheet.createRow(index);
							PiTeamBreakoutTeam breakoutTeam = (PiTeamBreakoutTeam) teamBreakoutList.get(c).getTeams().get(y);
							// Teams are matched by id against the session board's teams. With no
							// match the Team cell is never created.
							for (int teamIndex = 0; teamIndex < teams.size(); teamIndex++) {
								if (breakoutTeam.getTeamId()
										.equals(teams.get(teamIndex).getId())) {
									HSSFCell cellDataTeam = dataRow.createCell(0);
									cellDataTeam.setCellStyle(wrapCell);
									cellDataTeam.setCellValue(teams.get(teamIndex).getTitle());
								}
							}
							HSSFCell cellDataTime = dataRow.createCell(1);
							cellDataTime.setCellStyle(wrapCell);
							cellDataTime
									.setCellValue(
											convertTime(breakoutTeam.getStartTime())
													+ " - "
													+ convertTime(breakoutTeam.getEndTime()));
							HSSFCell cellDataRoom = dataRow.createCell(2);
							cellDataRoom.setCellStyle(wrapCell);
							// The room cell stays empty unless the room, its title and its link
							// are all present.
							if (breakoutTeam.getRoom() != null
									&& breakoutTeam.getRoom().getLink() != null
									&& breakoutTeam.getRoom().getTitle() != null) {
								cellDataRoom.setCellValue(
										breakoutTeam.getRoom().getTitle() + "\n" + 
										breakoutTeam.getRoom().getLink() + "\n");
							}
						}
					}
				}
			}

			FileOutputStream fileLocation = new FileOutputStream(filePath);
			workbook.write(fileLocation);

			fileLocation.close();
			return filePath;

		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		// Any exception while building or writing the workbook gives this marker instead of a
		// path.
		return "File Error";

	}

	/**
	 * Writes one row per role without a team, starting at ind + 1. It returns the index just past
	 * the last row, or ind unchanged if an exception occurs, even though earlier rows stay
	 * written.
	 */
	@Override
	public int exportProgramRoles(List programRolesData, HSSFSheet wSheet, int ind,
			HSSFCellStyle cellStyle) {
		int index = ind;
		try {

			List<PiProgramRole> columns = programRolesFiltered(programRolesData);
			index++;
			for (PiProgramRole column : columns) {
				HSSFRow wRows = wSheet.createRow(index);
				String rowData[] = { column.getUser().getFullName(), column.getSystemRole().getTitle(),
						column.getUser().getEmail() };
				for (int j = 0; j < rowData.length; j++) {
					HSSFCell cell = wRows.createCell((short) j);
					cell.setCellStyle(cellStyle);
					// Borders are set on the caller's style object, so every other cell using that
					// style gets them too.
					cellStyle.setBorderBottom(BorderStyle.THIN);
					cellStyle.setBorderTop(BorderStyle.THIN);
					cellStyle.setBorderRight(BorderStyle.THIN);
					cellStyle.setBorderLeft(BorderStyle.THIN);
					cell.setCellValue(rowData[j]);
				}
				index++;
			}
			ind = index;
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return ind;
	}

	/**
	 * Keeps only roles with no team id, which are program-level roles.
	 */
	public List<PiProgramRole> programRolesFiltered(List<PiProgramRole> programRolesList) {
		List<PiProgramRole> programRoles = new ArrayList<>();
		for (PiProgramRole programRole : programRolesList) {
			if (programRole.getTeamId() == null) {
				programRoles.add(programRole);
			}
		}
		return programRoles;
	}

	/**
	 * Keeps only roles with a team id, the counterpart of programRolesFiltered.
	 */
	public List<PiProgramRole> teamRolesFiltered(List<PiProgramRole> programRolesList) {
		List<PiProgramRole> programRoles = new ArrayList<>();
		for (PiProgramRole programRole : programRolesList) {
			if (programRole.getTeamId() != null) {
				programRoles.add(programRole);
			}
		}
		return programRoles;
	}

	/**
	 * Writes one row per team, with the Product Owner in column 1 and the Scrum Master in column
	 * 2, starting at ind + 1. It returns a fixed marker, not a row index.
	 */
	@Override
	public String exportTeamRoles(List<PiProgramRole> teamRolesData, List<Team> teams, HSSFSheet wSheet,
			int ind, HSSFCellStyle cellStyle) {
		try {
			int index = ind;
			List<PiProgramRole> piProgramRole = teamRolesFiltered(teamRolesData);
			index++;
			for (Team team : teams) {
				HSSFRow rowData = wSheet.createRow(index);
				HSSFCell teamCell = rowData.createCell(0);
				teamCell.setCellStyle(cellStyle);
				cellStyle.setBorderBottom(BorderStyle.THIN);
				cellStyle.setBorderTop(BorderStyle.THIN);
				cellStyle.setBorderRight(BorderStyle.THIN);
				cellStyle.setBorderLeft(BorderStyle.THIN);
				teamCell.setCellValue(team.getTitle());
				for (PiProgramRole piRole : piProgramRole) {
					if (team.getId().equals(piRole.getTeamId())
							&& piRole.getSystemRole().getTitle().equals("Product Owner")) {
						// If several roles match, createCell replaces the cell, so the last
						// matching role wins. A role without a user leaves the cell blank.
						HSSFCell pCell = rowData.createCell(1);
						pCell.setCellStyle(cellStyle);
						if (piRole.getUser() != null) {
							pCell.setCellValue(piRole.getUser().getFullName());
						} else {
							pCell.setCellValue("");
						}
					}

					else if (team.getId().equals(piRole.getTeamId())
							&& piRole.getSystemRole().getTitle().equals("Scrum Master")) {
						HSSFCell tCell = rowData.createCell(2);
						tCell.setCellStyle(cellStyle);
						if (piRole.getUser() != null) {
							tCell.setCellValue(piRole.getUser().getFullName());
						} else {
							tCell.setCellValue("");
						}
					}
				}
				index++;
			}
			ind = index;
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return "teamroleExport";
	}
}
