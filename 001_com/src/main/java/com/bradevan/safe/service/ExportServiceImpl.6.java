package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.utils.PropertyValidator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("ExportService")
@Transactional
public class ExportServiceImpl implements ExportService {

	/**
	 * Pattern uses a 12-hour clock with an AM/PM marker, so a time of 14:05 is written as "02:05
	 * PM". Only due dates are formatted with it.
	 */
	private SimpleDateFormat dateExportFormate = new SimpleDateFormat("dd MMM yyyy hh:mm aa");

	/**
	 * Writes one export row for an item at sheet row position + 1. A top-level item produces a row
	 * only when its "nochild" value is Boolean.TRUE. A child item gets feature columns from its
	 * parent and story columns from itself. Returns true only when a row was created.
	 */
	private boolean getRowServiceNow(Map<String, String> headerMap, Item item, int position,
			HSSFSheet worksheet, Map<String, Integer> columnPositionMap, SessionBoard sessionBoard) {
		HSSFRow row = null;
		HSSFCell cell = null;
		if (item.getParent() == null) {
			if (Boolean.TRUE.equals(item.getLastUpdatedValue("nochild"))) {
				// The short cast applies to position before the addition, so position 0 lands on
				// row 1 and row 0 stays free for the header.
				row = worksheet.createRow((short) position + 1);
					// Every fixed label looked up here must exist in columnPositionMap, otherwise
					// intValue() throws a NullPointerException.
					cell = row.createCell((short) columnPositionMap.get("Feature Key").intValue());
					// Key preference is the Kendis key, then the Jira key, then an empty string.
					if (PropertyValidator.isValid(item.getKendisKey())) {
						cell.setCellValue(item.getKendisKey());
					} else if (PropertyValidator.isValid(item.getJiraKey())) {
						cell.setCellValue(item.getJiraKey());
					}  else {
						cell.setCellValue("");
					}
					// When the URL is not valid, the cell is still created but holds no value.
					cell = row.createCell((short) columnPositionMap.get("Feature Link").intValue());
					if (PropertyValidator.isValid(item.getExternalReferenceURL())) {
						cell.setCellValue(item.getExternalReferenceURL());
					}
					cell = row.createCell((short) columnPositionMap.get("Feature Summary").intValue());
					if (PropertyValidator.isValid(item.getTitle())) {
						cell.setCellValue(item.getTitle());
					}
					cell = row.createCell((short) columnPositionMap.get("Feature Status").intValue());
					if (PropertyValidator.isValid(item.getStatus()) && item.getStatus().getTitle() != null) {
						cell.setCellValue(item.getStatus().getTitle());
					}
					cell = row.createCell((short) columnPositionMap.get("Wsjf Score").intValue());
					if (PropertyValidator.isValid(item.getScore()) && item.getScore() != null) {
						cell.setCellValue(item.getScore().doubleValue());
					}
					cell = row.createCell((short) columnPositionMap.get("Feature Due Date").intValue());
					if (PropertyValidator.isValid(item.getDueDate()) && item.getDueDate() != null) {
						cell.setCellValue(dateExportFormate.format(item.getDueDate()));
					} else {
						cell.setCellValue("");
					}
					// Only fields whose key maps to a header that also has a column are written.
					// Any other fields are dropped.
					if (PropertyValidator.isValid(item.getFields())) {
						Set<String> keys = item.getFields().keySet();
						for (String key : keys) {
							if (headerMap.containsKey(key) && columnPositionMap.containsKey(headerMap.get(key))) {
								cell = row.createCell((short) columnPositionMap.get(headerMap.get(key)).intValue());
								if(PropertyValidator.isValid(item.getFields().get(key))) {
									if(item.getFields().get(key) instanceof String) {
										String str = (String)item.getFields().get(key);
										// Tags are stripped first, then each &nbsp; becomes a line
										// break. For example, "<p>a</p>&nbsp;b" is written as
										// "a\nb".
										str = str.replaceAll("<[^>]*>","");
										str = str.replaceAll("&nbsp;","\n");
										cell.setCellValue(str);
									}
									else if(item.getFields().get(key) instanceof List) {
										@SuppressWarnings("unchecked")
										ArrayList<HashMap<String, Object>> objs = (ArrayList<HashMap<String, Object>>) item.getFields().get(key);
										String str = "";
										for (int i = 0;i<objs.size();i++) {
											@SuppressWarnings("unchecked")
											Map obj = (Map) objs.get(i);
											str = str+obj.get("title");
											if(i<(objs.size()-1)) {
												str = str+", ";
											}
										}
										cell.setCellValue(str);
									}
									else if(item.getFields().get(key) instanceof Object) {
										@SuppressWarnings("unchecked")
										HashMap<String, Object> obj = (HashMap<String, Object>) item.getFields().get(key);
										// Display preference is title, then fullName, then "name :
										// url". A name with no url gives "name : ". If none of
										// these is valid, the cell stays empty.
										if(PropertyValidator.isValid(obj.get("title"))) {
											String str = (String) obj.get("title");
											cell.setCellValue(str);
										} else if(PropertyValidator.isValid(obj.get("fullName"))) {
											String str = (String) obj.get("fullName");
											cell.setCellValue(str);
										} else if(PropertyValidator.isValid(obj.get("name"))) {
											String str = (String) obj.get("name");
											String url = "";
											if(PropertyValidator.isValid(obj.get("url"))) {
												url = (String) obj.get("url");
											}
											cell.setCellValue(str + " : " + url );
										}
									}
								} else {
									cell.setCellValue("");
								}
							}
						}
					}
			}
		} else {
			// Child rows take Feature Key, Link, Summary, Status and Due Date from the parent, and
			// the Story columns from the item itself.
			row = worksheet.createRow((short) position + 1);
			cell = row.createCell((short) columnPositionMap.get("Feature Key").intValue());
			if (PropertyValidator.isValid(item.getParent().getKendisKey())) {
				cell.setCellValue(item.getParent().getKendisKey());
			} else if (PropertyValidator.isValid(item.getParent().getJiraKey())) {
				cell.setCellValue(item.getParent().getJiraKey());
			}  else {
				cell.setCellValue("");
			}
			cell = row.createCell((short) columnPositionMap.get("Feature Link").intValue());
			if (PropertyValidator.isValid(item.getParent().getExternalReferenceURL())) {
				cell.setCellValue(item.getParent().getExternalReferenceURL());
			}
			cell = row.createCell((short) columnPositionMap.get("Feature Summary").intValue());
			if (PropertyValidator.isValid(item.getParent().getTitle())) {
				cell.setCellValue(item.getParent().getTitle());
			}
			cell = row.createCell((short) columnPositionMap.get("Feature Status").intValue());
			if (PropertyValidator.isValid(item.getParent().getStatus()) && item.getParent().getStatus().getTitle() != null) {
				cell.setCellValue(item.getParent().getStatus().getTitle());
			}
			// Only the parent's due date is exported. The child's own due date is not written.
			cell = row.createCell((short) columnPositionMap.get("Feature Due Date").intValue());
			if (PropertyValidator.isValid(item.getParent().getDueDate()) && item.getParent().getDueDate() != null) {
				cell.setCellValue(dateExportFormate.format(item.getParent().getDueDate()));
			} else {
				cell.setCellValue("");
			}
			cell = row.createCell((short) columnPositionMap.get("Story Key").intValue());
			if (PropertyValidator.isValid(item.getKendisKey())) {
				cell.setCellValue(item.getKendisKey());
			} else if (PropertyValidator.isValid(item.getJiraKey())) {
				cell.setCellValue(item.getJiraKey());
			}  else {
				cell.setCellValue("");
			}
			cell = row.createCell((short) columnPositionMap.get("Story Link").intValue());
			if (PropertyValidator.isValid(item.getExternalReferenceURL())) {
				cell.setCellValue(item.getExternalReferenceURL());
			}
			cell = row.createCell((short) columnPositionMap.get("Story Summary").intValue());
			if (PropertyValidator.isValid(item.getTitle())) {
				cell.setCellValue(item.getTitle());
			}
			cell = row.createCell((short) columnPositionMap.get("Story Status").intValue());
			if (PropertyValidator.isValid(item.getStatus()) && item.getStatus().getTitle() != null) {
				cell.setCellValue(item.getStatus().getTitle());
			}
			cell = row.createCell((short) columnPositionMap.get("Story Points").intValue());
			if (PropertyValidator.isValid(item.getStoryPoints()) && item.getStoryPoints() != null) {
				cell.setCellValue(item.getStoryPoints().doubleValue());
			}
			// The WSJF score here is the child's own score, not the parent's.
			cell = row.createCell((short) columnPositionMap.get("Wsjf Score").intValue());
			if (PropertyValidator.isValid(item.getScore()) && item.getScore() != null) {
				cell.setCellValue(item.getScore().doubleValue());
			}
			if (PropertyValidator.isValid(item.getFields())) {
				Set<String> keys = item.getFields().keySet();
				for (String key : keys) {
					if (headerMap.containsKey(key) && columnPositionMap.containsKey(headerMap.get(key))) {
						cell = row.createCell((short) columnPositionMap.get(headerMap.get(key)).intValue());
						if(PropertyValidator.isValid(item.getFields().get(key))) {
							if(item.getFields().get(key) instanceof String) {
								String str = (String)item.getFields().get(key);
								str = str.replaceAll("<[^>]*>","");
								str = str.replaceAll("&nbsp;","\n");
								cell.setCellValue(str);
							}
							else if(item.getFields().get(key) instanceof List) {
								@SuppressWarnings("unchecked")
								ArrayList<HashMap<String, Object>> objs = (ArrayList<HashMap<String, Object>>) item.getFields().get(key);
								String str = "";
								for (int i = 0;i<objs.size();i++) {
									@SuppressWarnings("unchecked")
									Map obj = (Map) objs.get(i);
									str = str+obj.get("title");
									if(i<(objs.size()-1)) {
										str = str+", ";
									}
								}
								cell.setCellValue(str);
							}
							else if(item.getFields().get(key) instanceof Object) {
								@SuppressWarnings("unchecked")
								HashMap<String, Object> obj = (HashMap<String, Object>) item.getFields().get(key);
								if(PropertyValidator.isValid(obj.get("title"))) {
									String str = (String) obj.get("title");
									cell.setCellValue(str);
								} else if(PropertyValidator.isValid(obj.get("fullName"))) {
									String str = (String) obj.get("fullName");
									cell.setCellValue(str);
								} else if(PropertyValidator.isValid(obj.get("name"))) {
									String str = (String) obj.get("name");
									String url = "";
									if(PropertyValidator.isValid(obj.get("url"))) {
										url = (String) obj.get("url");
									}
									cell.setCellValue(str + " : " + url );
								}
							}
						} else {
							cell.setCellValue("");
						}
					}
				}
			}
		}
		// Sprint and team columns are filled only when a row was written. A container entry counts
		// only if it has both a container and a team.
		if (row != null && PropertyValidator.isValid(item.getTeamContainers())) {
			// Sets drop repeated titles, and the joined text follows HashSet order, not input
			// order. Two entries in the same sprint give one sprint title. The two lists are not
			// paired by position and may differ in length.
			Set<String> sprintTitles = new HashSet<>();
			Set<String> teamTitles = new HashSet<>();
			for (TeamContainer teamCont : item.getTeamContainers()) {
				if (teamCont != null && teamCont.getContainer() != null && teamCont.getTeam() != null) {
					sprintTitles.add(teamCont.getContainer().getTitle());
					teamTitles.add(teamCont.getTeam().getTitle());
				}
			}
			// "Sprint Name" and "Team Name" must be present in columnPositionMap whenever the item
			// has team containers.
			cell = row.createCell((short) columnPositionMap.get("Sprint Name").intValue());
			cell.setCellValue(sprintTitles.stream().collect(Collectors.joining(",")));
			cell = row.createCell((short) columnPositionMap.get("Team Name").intValue());
			cell.setCellValue(teamTitles.stream().collect(Collectors.joining(",")));
		}
		if (row == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Writes one dependency row at sheet row position + 1. Each column is written only when
	 * headerMap holds a valid value for its label, and that same label must then exist in
	 * columnPositionMap.
	 */
	public void createDepWorksheetRow(Map<String, String> headerMap, Map<String, String> rowData, int position,
			HSSFSheet worksheet, Map<String, Integer> columnPositionMap, HSSFWorkbook workbook) {
		HSSFRow row = worksheet.createRow((short) position + 1);
		if (PropertyValidator.isValid(headerMap.get("#"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("#").intValue());
			// Sequence number is 1-based, so position 0 shows as 1.
			cell.setCellValue(position+1);
		}
		if (PropertyValidator.isValid(headerMap.get("Id"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Id").intValue());
			if (PropertyValidator.isValid(rowData.get("Id")) && rowData.get("Id") != null) {
				cell.setCellValue(rowData.get("Id"));
			}
		}
		if (PropertyValidator.isValid(headerMap.get("From"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("From").intValue());
			if (PropertyValidator.isValid(rowData.get("From")) && rowData.get("From") != null) {
				cell.setCellValue(rowData.get("From"));
			}
		}
		if (PropertyValidator.isValid(headerMap.get("To"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("To").intValue());
			if (PropertyValidator.isValid(rowData.get("To")) && rowData.get("To") != null) {
				cell.setCellValue(rowData.get("To"));
			}
		}
		if (PropertyValidator.isValid(headerMap.get("From Item"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("From Item").intValue());
			if (PropertyValidator.isValid(rowData.get("From Item")) && rowData.get("From Item") != null) {
				// Rich text lets parts of the cell be styled: sprint and team in bold green,
				// feature key in bold blue. Each part must occur in the item text, and only its
				// first occurrence is styled.
				HSSFRichTextString rts = new HSSFRichTextString(rowData.get("From Item"));
				// Two new workbook fonts are created for every styled cell. The sprint and team
				// highlights share the first one.
				HSSFFont my_font_1 = workbook.createFont();
				HSSFFont my_font_2 = workbook.createFont();
				if (PropertyValidator.isValid(rowData.get("sSprint"))) {
					my_font_1.setColor(IndexedColors.GREEN.index);
					my_font_1.setBold(true);
					int startIndex = rowData.get("From Item").indexOf(rowData.get("sSprint"));
					int endIndex = startIndex  + rowData.get("sSprint").length();
					rts.applyFont(startIndex, endIndex, my_font_1);
				}
				if (PropertyValidator.isValid(rowData.get("sTeam"))) {
					my_font_1.setColor(IndexedColors.GREEN.index);
					my_font_1.setBold(true);
					int startIndex = rowData.get("From Item").indexOf(rowData.get("sTeam"));
					int endIndex = startIndex + rowData.get("sTeam").length();
					rts.applyFont(startIndex, endIndex, my_font_1);
				}
				if (PropertyValidator.isValid(rowData.get("sFeatureKey"))) {
					my_font_2.setColor(IndexedColors.BLUE.index);
					my_font_2.setBold(true);
					int startIndex = rowData.get("From Item").indexOf(rowData.get("sFeatureKey"));
					int endIndex = startIndex + rowData.get("sFeatureKey").length();
					rts.applyFont(startIndex, endIndex, my_font_2);
				}
				cell.setCellValue(rts);
			}
		}
		if (PropertyValidator.isValid(headerMap.get("To Item"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("To Item").intValue());
			if (PropertyValidator.isValid(rowData.get("To Item")) && rowData.get("To Item") != null) {
				// Same highlighting as the From Item column, using the t-prefixed keys.
				HSSFRichTextString rts = new HSSFRichTextString(rowData.get("To Item"));
				HSSFFont my_font_1 = workbook.createFont();
				HSSFFont my_font_2 = workbook.createFont();
				if (PropertyValidator.isValid(rowData.get("tSprint"))) {
					my_font_1.setColor(IndexedColors.GREEN.index);
					my_font_1.setBold(true);
					int startIndex = rowData.get("To Item").indexOf(rowData.get("tSprint"));
					int endIndex = startIndex + rowData.get("tSprint").length();
					rts.applyFont(startIndex, endIndex, my_font_1);
				}
				if (PropertyValidator.isValid(rowData.get("tTeam"))) {
					my_font_1.setColor(IndexedColors.GREEN.index);
					my_font_1.setBold(true);
					int startIndex = rowData.get("To Item").indexOf(rowData.get("tTeam"));
					int endIndex = startIndex + rowData.get("tTeam").length();
					rts.applyFont(startIndex, endIndex, my_font_1);
				}
				if (PropertyValidator.isValid(rowData.get("tFeatureKey"))) {
					my_font_2.setColor(IndexedColors.BLUE.index);
					my_font_2.setBold(true);
					int startIndex = rowData.get("To Item").indexOf(rowData.get("tFeatureKey"));
					int endIndex = startIndex + rowData.get("tFeatureKey").length();
					rts.applyFont(startIndex, endIndex, my_font_2);
				}
				cell.setCellValue(rts);
			}
		}
		if (PropertyValidator.isValid(headerMap.get("From Item Status"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("From Item Status").intValue());
			if (PropertyValidator.isValid(rowData.get("From Item Status")) && rowData.get("From Item Status") != null) {
				cell.setCellValue(rowData.get("From Item Status"));
			}
		}
		if (PropertyValidator.isValid(headerMap.get("To Item Status"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("To Item Status").intValue());
			if (PropertyValidator.isValid(rowData.get("To Item Status")) && rowData.get("To Item Status") != null) {
				cell.setCellValue(rowData.get("To Item Status"));
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Link Type"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Link Type").intValue());
			if (PropertyValidator.isValid(rowData.get("Link Type")) && rowData.get("Link Type") != null) {
				cell.setCellValue(rowData.get("Link Type"));
			}
		}
		// The Status cell is created only when both the header and the value are present, unlike
		// the other columns, which create an empty cell.
		if (PropertyValidator.isValid(headerMap.get("Status")) && PropertyValidator.isValid(rowData.get("Status")) && rowData.get("Status") != null) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Status").intValue());
			// Matching is case-insensitive, so "resolved" and "RESOLVED" also get the solid light
			// green fill. A new cell style is created for each such row.
			if ("Resolved".equalsIgnoreCase(rowData.get("Status"))) {
				HSSFCellStyle cellStyle = workbook.createCellStyle();
				cellStyle.setFillForegroundColor(HSSFColor.LIGHT_GREEN.index);
				cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				cell.setCellStyle(cellStyle);
			}
			cell.setCellValue(rowData.get("Status"));
		}
		if (PropertyValidator.isValid(headerMap.get("Summary"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Summary").intValue());
			if (PropertyValidator.isValid(rowData.get("Summary")) && rowData.get("Summary") != null) {
				cell.setCellValue(rowData.get("Summary"));
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Description"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Description").intValue());
			if (PropertyValidator.isValid(rowData.get("Description")) && rowData.get("Description") != null) {
				cell.setCellValue(rowData.get("Description"));
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Raised On"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Raised On").intValue());
			if (PropertyValidator.isValid(rowData.get("Raised On")) && rowData.get("Raised On") != null) {
				cell.setCellValue(rowData.get("Raised On"));
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Target Resolution Date"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Target Resolution Date").intValue());
			if (PropertyValidator.isValid(rowData.get("Target Resolution Date")) && rowData.get("Target Resolution Date") != null) {
				cell.setCellValue(rowData.get("Target Resolution Date"));
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Reporter"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Reporter").intValue());
			if (PropertyValidator.isValid(rowData.get("Reporter")) && rowData.get("Reporter") != null) {
				cell.setCellValue(rowData.get("Reporter"));
			}
		}
		if (PropertyValidator.isValid(headerMap.get("Responsible"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("Responsible").intValue());
			if (PropertyValidator.isValid(rowData.get("Responsible")) && rowData.get("Responsible") != null) {
				cell.setCellValue(rowData.get("Responsible"));
			}
		}
		// Lower-case "description" is a key separate from "Description", so both columns can
		// appear in the same row.
		if (PropertyValidator.isValid(headerMap.get("description"))) {
			HSSFCell cell = row.createCell((short) columnPositionMap.get("description").intValue());
			if (PropertyValidator.isValid(rowData.get("description")) && rowData.get("description") != null) {
				cell.setCellValue(rowData.get("description"));
			}
		}
	}
}
