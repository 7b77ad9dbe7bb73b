package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.ItemLinkVO;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("ExportService")
@Transactional
public class ExportServiceImpl implements ExportService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ExportServiceImpl.class);
	private SimpleDateFormat dateExportFormate = new SimpleDateFormat("dd MMM yyyy hh:mm aa");
	
	/**
	 * Builds one CSV row keyed by the column header that headerMap gives for each logical field
	 * name. A field whose header is absent or invalid is usually left out. Any exception is logged
	 * and turns the whole row into null.
	 */
	private HashMap<String, ? super Object> exportItemsCSVRow(Map<String, String> headerMap, Item item, int position, SessionBoard sessionBoard) throws IOException {
		try {
			HashMap<String, ? super Object> rowData = new HashMap<String, Object>();
			String typeText = "Feature";
			// Position 0 means no position, and the cell is omitted rather than left blank.
			if (PropertyValidator.isValid(headerMap.get("Position")) && position != 0) {
				rowData.put(headerMap.get("Position"), position);
			}
			if (PropertyValidator.isValid(headerMap.get("Type"))) {
				// A UserStory type takes precedence over the enabler flag, and a null flag counts
				// as not an enabler.
				if ("UserStory".equals(item.getType())) {
					typeText = "Story";
				} else if (item.getIsEnabler() != null && item.getIsEnabler()) {
					typeText = "Enabler";
				} else {
					typeText = "Feature";
				}
				rowData.put(headerMap.get("Type"), typeText);
			}
			// The TFS id is preferred, and the Jira key is the fallback.
			if (PropertyValidator.isValid(headerMap.get("Key"))) {
				if (PropertyValidator.isValid(item.getTfsId())) {
					rowData.put(headerMap.get("Key"), item.getTfsId());
				} else {
					rowData.put(headerMap.get("Key"), item.getJiraKey());
				}
			}
			if (PropertyValidator.isValid(headerMap.get("Summary"))) {
				if (PropertyValidator.isValid(item.getTitle()) && item.getTitle() != null)
					rowData.put(headerMap.get("Summary"), item.getTitle());
				else
					rowData.put(headerMap.get("Summary"), "");
			}
			if (PropertyValidator.isValid(headerMap.get("Parent Key"))) {
				if (PropertyValidator.isValid(item.getParent())) {
					if (PropertyValidator.isValid(item.getParent().getTfsId()))
						rowData.put(headerMap.get("Parent Key"), item.getParent().getTfsId());
					else
						rowData.put(headerMap.get("Parent Key"), item.getParent().getJiraKey());

					// Parent Title is filled only when the Parent Key column is configured.
					rowData.put(headerMap.get("Parent Title"), item.getParent().getTitle());
				} else {
					rowData.put(headerMap.get("Parent Key"), "");
					rowData.put(headerMap.get("Parent Title"), "");
				}
			}
			if (PropertyValidator.isValid(headerMap.get("Session Board"))) {
				// A board passed in wins. The item's first session board is used only when no
				// board was passed at all.
				if (PropertyValidator.isValid(sessionBoard)) {
					rowData.put(headerMap.get("Session Board"), sessionBoard.getSession().getTitle());
				} else if (sessionBoard == null && item.getSessionBoards() != null && item.getSessionBoards().size() > 0 && item.getSessionBoards().get(0).getSession() != null){
					rowData.put(headerMap.get("Session Board"), item.getSessionBoards().get(0).getSession().getTitle());
				} else {
					rowData.put(headerMap.get("Session Board"), "");
				}
			}
			if (PropertyValidator.isValid(headerMap.get("Story Points"))) {
				rowData.put(headerMap.get("Story Points"), item.getStoryPoints());
			} else {
				rowData.put(headerMap.get("Story Points"), "");
			}
			if (PropertyValidator.isValid(headerMap.get("Created by"))) {
				if (PropertyValidator.isValid(item.getCreatedBy()) && item.getCreatedBy() != null) {
					rowData.put(headerMap.get("Created by"), item.getCreatedBy());
				} else {
					rowData.put(headerMap.get("Created by"), "");
				}
			}
			if (PropertyValidator.isValid(headerMap.get("Created on"))) {
				if (PropertyValidator.isValid(item.getCreatedOn()) && item.getCreatedOn() != null) {
					rowData.put(headerMap.get("Created on"), item.getCreatedOn());
				} else
					rowData.put(headerMap.get("Created on"), "");
			}
			if (PropertyValidator.isValid(headerMap.get("Updated by"))) {
				if (PropertyValidator.isValid(item.getUpdatedBy()) && item.getUpdatedBy() != null) {
					rowData.put(headerMap.get("Updated by"), item.getUpdatedBy());
				} else
					rowData.put(headerMap.get("Updated by"), "");
			}
			if (PropertyValidator.isValid(headerMap.get("Updated on"))) {
				if (PropertyValidator.isValid(item.getUpdatedOn()) && item.getUpdatedOn() != null) {
					rowData.put(headerMap.get("Updated on"), item.getUpdatedOn());
				} else
					rowData.put(headerMap.get("Updated on"), "");
			}
			// A team container adds to Sprints and Teams only when it has both a container and a
			// team. Sets remove duplicates, so the comma-joined order is not fixed. Unlike most
			// columns, Sprints, Teams and Linked Items are written without first checking
			// headerMap.
			if (PropertyValidator.isValid(item.getTeamContainers())) {
				Set<String> sprintTitles = new HashSet<String>();
				Set<String> teamTitles = new HashSet<String>();
				for (TeamContainer teamCont : item.getTeamContainers()) {
					if (teamCont != null && teamCont.getContainer() != null && teamCont.getTeam() != null) {
						sprintTitles.add(teamCont.getContainer().getTitle());
						teamTitles.add(teamCont.getTeam().getTitle());
					}
				}
				rowData.put(headerMap.get("Sprints"), sprintTitles.stream().collect(Collectors.joining(",")));
				rowData.put(headerMap.get("Teams"), teamTitles.stream().collect(Collectors.joining(",")));
			} else {
				rowData.put(headerMap.get("Sprints"), "");
				rowData.put(headerMap.get("Teams"), "");
			}
			// Each link is rendered as "type - title". Repeats collapse, and the entries are
			// joined by "," with no space.
			if (PropertyValidator.isValid(item.getItemLinksVO())) {
				Set<String> linkedTitles = new HashSet<String>();
				for (ItemLinkVO linkedItem : item.getItemLinksVO()) {
					linkedTitles.add(linkedItem.getType() + " - " + linkedItem.getTitle());
				}
				rowData.put(headerMap.get("Linked Items"), linkedTitles.stream().collect(Collectors.joining(",")));
			} else {
				rowData.put(headerMap.get("Linked Items"), "");
			}
			// The pattern uses a 12-hour clock with an AM/PM marker, and the month is abbreviated.
			if (PropertyValidator.isValid(headerMap.get("Due Date"))) {
				if (PropertyValidator.isValid(item.getDueDate()) && item.getDueDate() != null)
					rowData.put(headerMap.get("Due Date"), dateExportFormate.format(item.getDueDate()));
				else
					rowData.put(headerMap.get("Due Date"), "");
			}
			if (PropertyValidator.isValid(headerMap.get("Status"))) {
				if (PropertyValidator.isValid(item.getStatus()) && item.getStatus().getTitle() != null)
					rowData.put(headerMap.get("Status"), item.getStatus().getTitle());
				else
					rowData.put(headerMap.get("Status"), "");
			}
			if (PropertyValidator.isValid(headerMap.get("Wsjf Score"))) {
				if (PropertyValidator.isValid(item.getScore()) && item.getScore() != null) {
					rowData.put(headerMap.get("Wsjf Score"), item.getScore());
				} else
					rowData.put(headerMap.get("Wsjf Score"), "");
			}
			if (PropertyValidator.isValid(headerMap.get("Card Type"))) {
				// The issue type title is used only when it has an id. Otherwise the value follows
				// the item type, but with no Enabler case.
				if (PropertyValidator.isValid(item.getIssueType()) && item.getIssueType().getId() != null)
					rowData.put(headerMap.get("Card Type"), item.getIssueType().getTitle());
				else if ("UserStory".equals(item.getType()))
					rowData.put(headerMap.get("Card Type"), "Story");
				else
					rowData.put(headerMap.get("Card Type"), "Feature");
			}
			// Text fields are copied only for keys that headerMap also defines, and an invalid
			// value gives a blank cell.
			if (PropertyValidator.isValid(item.getJiraFieldTextByKey())) {
				Set<String> keys = item.getJiraFieldTextByKey().keySet();
				for (String key:keys) {
					 if (headerMap.containsKey(key)) {
						 if (PropertyValidator.isValid(item.getJiraFieldTextByKey().get(key)))
							 rowData.put(headerMap.get(key), item.getJiraFieldTextByKey().get(key));
						 else
							 rowData.put(headerMap.get(key), "");
					 }
				}
			}
			// Custom field values are written under the same header name as their field key. They
			// run after the fixed columns above, so a matching key replaces the earlier cell.
			// Iteration and Area Path are written later still, and in turn replace any field value
			// under their headers.
			if (PropertyValidator.isValid(item.getFields())) {
				Set<String> keys = item.getFields().keySet();
				for (String key:keys) {
					 if (headerMap.containsKey(key)) {
						 if (PropertyValidator.isValid(item.getFields().get(key))) {
							 if (item.getFields().get(key) instanceof String) {
								 String str = (String) item.getFields().get(key);
								 // Tags are removed first, then each &nbsp; becomes a newline. For
								 // example, "<p>a</p>&nbsp;b" becomes "a" and "b" on two lines.
								 str = str.replaceAll("<[^>]*>", "");
								 str = str.replaceAll("&nbsp;", "\n");  /*Use &nbsp; tag for new line break*/
						    	 rowData.put(headerMap.get(key), str);
							 } else if (item.getFields().get(key) instanceof List<?>) {
								 // A list value is read as maps, and their "title" entries are
								 // joined with ", ". For example, titles A and B give "A, B". An
								 // element without a title adds the text null.
								 ArrayList<HashMap<String, Object>> objs = (ArrayList<HashMap<String, Object>>) item.getFields().get(key);
								 String str = "";
								 for (int i=0; i<objs.size(); i++) {
									 Map<String, Object> obj = objs.get(i);
									 str += obj.get("title");
									 if (i<objs.size()-1) {
										 str += ", ";
									 }
								 }
								 rowData.put(headerMap.get(key), str);
							 } else if (item.getFields().get(key) instanceof Object) {
								 HashMap<String, Object> obj = (HashMap<String, Object>) item.getFields().get(key);
								 if (PropertyValidator.isValid(obj.get("title"))) {
									 rowData.put(headerMap.get(key), obj.get("title"));
								 } else if (PropertyValidator.isValid(obj.get("fullName"))) {
									 rowData.put(headerMap.get(key), obj.get("fullName"));
								 } else if (PropertyValidator.isValid(obj.get("name"))) {
									 String str = (String) obj.get("name");
									 String url = "";
									 if (PropertyValidator.isValid(obj.get("url")))
										 url = (String) obj.get("url");
						    		 rowData.put(headerMap.get(key), str + " : " + url);
								 }
							 }
						 } else {
							 rowData.put(headerMap.get(key), "");
						 }
					 }
				}
			}
			if (PropertyValidator.isValid(headerMap.get("Iteration"))) {
				if (PropertyValidator.isValid(item.getTfsIterationPath()))
					rowData.put(headerMap.get("Iteration"), item.getTfsIterationPath());
				else
					rowData.put(headerMap.get("Iteration"), "");
			}
			if (PropertyValidator.isValid(headerMap.get("Area Path"))) {
				if (PropertyValidator.isValid(item.getTfsAreaPath()))
					rowData.put(headerMap.get("Area Path"), item.getTfsAreaPath());
				else
					rowData.put(headerMap.get("Area Path"), "");
			}

			return rowData;
		} catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
		return null;
	}
			
	/**
	 * Builds one row for the feature/story export. Every column is first set to blank, so each
	 * returned row has every header. A top-level item yields null unless its last-updated
	 * "nochild" value is TRUE, so a feature with children appears only through its stories' rows.
	 * Exceptions here are not caught.
	 */
	private HashMap<String, ? super Object> getRowServiceNow(Map<String, String> headerMap, Item item, int position, SessionBoard sessionBoard) throws IOException {
		HashMap<String, ? super Object> rowData = new HashMap<String, Object>();
		rowData.put(headerMap.get("Feature Key"),"");
		rowData.put(headerMap.get("Feature Link"),"");
		rowData.put(headerMap.get("Feature Summary"),"");
		rowData.put(headerMap.get("Feature Status"),"");
		rowData.put(headerMap.get("Feature Due Date"),"");
		rowData.put(headerMap.get("Story Key"),"");
		rowData.put(headerMap.get("Story Link"),"");
		rowData.put(headerMap.get("Story Summary"),"");
		rowData.put(headerMap.get("Story Status"),"");
		rowData.put(headerMap.get("Story Points"),"");
		rowData.put(headerMap.get("Team Name"),"");
		rowData.put(headerMap.get("Sprint Name"),"");
		rowData.put(headerMap.get("Wsjf Score"),"");

		if (item.getParent() == null) {
			// Boolean.TRUE.equals treats null, or any value other than TRUE, as false.
			if (Boolean.TRUE.equals(item.getLastUpdatedValue("nochild"))) {
				rowData.put(headerMap.get("Feature Key"), PropertyValidator.isValid(item.getKendisKey()) ? item.getKendisKey() : item.getJiraKey());
				rowData.put(headerMap.get("Feature Link"), item.getExternalReferenceURL());
				rowData.put(headerMap.get("Feature Summary"), item.getTitle());
				rowData.put(headerMap.get("Feature Status"), item.getStatus().getTitle());
				rowData.put(headerMap.get("Wsjf Score"), item.getScore());
				if (PropertyValidator.isValid(item.getDueDate()) && item.getDueDate() != null)
					rowData.put(headerMap.get("Feature Due Date"), dateExportFormate.format(item.getDueDate()));
				else
					rowData.put(headerMap.get("Feature Due Date"), "");
			} else {
				return null;
			}
				
		}
		else {
			// The feature columns come from the parent, and the Kendis key is preferred over the
			// Jira key.
			rowData.put(headerMap.get("Feature Key"),PropertyValidator.isValid(item.getParent().getKendisKey()) ? item.getParent().getKendisKey() : item.getParent().getJiraKey());
			rowData.put(headerMap.get("Feature Link"),item.getParent().getExternalReferenceURL());
			rowData.put(headerMap.get("Feature Summary"),item.getParent().getTitle());
			rowData.put(headerMap.get("Feature Status"),item.getParent().getStatus().getTitle());
			if (PropertyValidator.isValid(item.getParent().getDueDate()) && item.getParent().getDueDate() != null)
				rowData.put(headerMap.get("Feature Due Date"), dateExportFormate.format(item.getParent().getDueDate()));
			else
				rowData.put(headerMap.get("Feature Due Date"), "");
			rowData.put(headerMap.get("Story Key"),PropertyValidator.isValid(item.getKendisKey()) ? item.getKendisKey() : item.getJiraKey());
			rowData.put(headerMap.get("Story Link"),item.getExternalReferenceURL());
			rowData.put(headerMap.get("Story Summary"),item.getTitle());
			rowData.put(headerMap.get("Story Status"),item.getStatus().getTitle());
			rowData.put(headerMap.get("Story Points"),item.getStoryPoints());
			// The score is the story's own, not its parent's.
			rowData.put(headerMap.get("Wsjf Score"), item.getScore());
		}
		
		// Team Name and Sprint Name keep their blank defaults when the item has no team
		// containers.
		if (PropertyValidator.isValid(item.getTeamContainers())) {
			Set<String> sprintTitles = new HashSet<String>();
			Set<String> teamTitles = new HashSet<String>();
			for (TeamContainer teamCont : item.getTeamContainers()) {
				if (teamCont != null && teamCont.getContainer() != null && teamCont.getTeam() != null) {
					sprintTitles.add(teamCont.getContainer().getTitle());
					teamTitles.add(teamCont.getTeam().getTitle());
				}
			}
			rowData.put(headerMap.get("Team Name"), teamTitles.stream().collect(Collectors.joining(",")));
			rowData.put(headerMap.get("Sprint Name"), sprintTitles.stream().collect(Collectors.joining(",")));
		}
		
		if (PropertyValidator.isValid(item.getFields())) {
			Set<String> keys = item.getFields().keySet();
			for (String key:keys) {
				 if (headerMap.containsKey(key)) {
					 if (PropertyValidator.isValid(item.getFields().get(key))) {
						 if (item.getFields().get(key) instanceof String) {
							 String str = (String) item.getFields().get(key);
							 str = str.replaceAll("<[^>]*>", "");
							 str = str.replaceAll("&nbsp;", "\n");  /*Use &nbsp; tag for new line break*/
					    	 rowData.put(headerMap.get(key), str);
						 } else if (item.getFields().get(key) instanceof List<?>) {
							 ArrayList<HashMap<String, Object>> objs = (ArrayList<HashMap<String, Object>>) item.getFields().get(key);
							 String str = "";
							 for (int i=0; i<objs.size(); i++) {
								 Map<String, Object> obj = objs.get(i);
								 str += obj.get("title");
								 if (i<objs.size()-1) {
									 str += ", ";
								 }
							 }
							 rowData.put(headerMap.get(key), str);
						 } else if (item.getFields().get(key) instanceof Object) {
							 HashMap<String, Object> obj = (HashMap<String, Object>) item.getFields().get(key);
							 if (PropertyValidator.isValid(obj.get("title"))) {
								 rowData.put(headerMap.get(key), obj.get("title"));
							 } else if (PropertyValidator.isValid(obj.get("fullName"))) {
								 rowData.put(headerMap.get(key), obj.get("fullName"));
							 } else if (PropertyValidator.isValid(obj.get("name"))) {
								 String str = (String) obj.get("name");
								 String url = "";
								 if (PropertyValidator.isValid(obj.get("url")))
									 url = (String) obj.get("url");
					    		 rowData.put(headerMap.get(key), str + " : " + url);
							 }
						 }
					 } else {
						 rowData.put(headerMap.get(key), "");
					 }
				 }
			}
		}	
		return rowData;
	}
}
