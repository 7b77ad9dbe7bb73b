/*
 * Gathers what one webhook run did, per thread: log lines, reasons an update was not applied,
 * mismatched fields with their error texts, condition flags and the work item id. Callers get the
 * thread's instance, add entries while processing, then call extractMismatchLogForTfs to turn
 * failed fields into reasons and saveTfsError to store one WebhookActivity. reset drops the
 * thread's instance, so the next getInstance starts empty. A reference taken before reset still
 * points at the old data.
 */
package com.bradevan.safe.utils;

import com.bradevan.safe.alm.jira.bo.JiraIssueLink;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.WebhookActivity;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.WebhookActivityRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects what one webhook run did (log lines, reasons an update was not applied, fields that did
 * not match) and stores it as a WebhookActivity. One instance per thread, cleared by reset().
 */
public class WebhookActivityUtil {

	/**
	 * A ThreadLocal gives each thread its own collector, so concurrent webhook runs never mix
	 * their entries.
	 */
	private static final ThreadLocal<WebhookActivityUtil> INSTANCE = ThreadLocal.withInitial(WebhookActivityUtil::new);

	private List<String> logs = new ArrayList<>();
	private List<String> tfsCausedReasons = new ArrayList<>();
	private List<String> tfsFailedFields = new ArrayList<>();
	/**
	 * Maps a field name to the error text used for it in extractMismatchLogForTfs.
	 */
	private Map<String, String> tfsErrorLookup = new HashMap<>();
	private Map<String, Boolean> conditionChecker = new HashMap<>();
	private String tfsId;

	public static WebhookActivityUtil getInstance() {
		return INSTANCE.get();
	}

	public void reset() {
		INSTANCE.remove();
	}

	public void logActivity(String message) {
		logs.add(message);
	}

	public void addOneTfsCausedBy(String reason) {
		tfsCausedReasons.add(reason);
	}

	public void putInConditionChecker(String condition, boolean value) {
		conditionChecker.put(condition, value);
	}

	public boolean getConditionCheckerValue(String condition) {
		// A condition that was never set, or was set to null, reads as false.
		return Boolean.TRUE.equals(conditionChecker.get(condition));
	}

	public void putTfsErrorLookup(String field, String error) {
		tfsErrorLookup.put(field, error);
	}

	public void addTfsFailedField(String field) {
		tfsFailedFields.add(field);
	}

	public List<String> getTfsFailedFields() {
		// Returns the live list, so changes made by a caller change what extractMismatchLogForTfs
		// reads.
		return tfsFailedFields;
	}

	public void setTfsId(String tfsId) {
		this.tfsId = tfsId;
	}

	public void setSharedSprintField(ItemJiraFieldMap sharedSprintField) {
		if (sharedSprintField != null) {
			logActivity("Shared sprint field: " + sharedSprintField.getName());
		}
	}

	/** The distinct link type names of the given Jira issue links, comma separated. */
	public String getUniqueLinkTypes(Collection<JiraIssueLink> issueLinks) {
		// LinkedHashSet drops repeats and keeps the first-seen order; for example, Blocks,
		// Relates, Blocks gives "Blocks, Relates", and no links give "". issueLinks must not be
		// null.
		Set<String> types = new LinkedHashSet<>();
		for (JiraIssueLink issueLink : issueLinks) {
			if (issueLink != null && issueLink.getType() != null) {
				types.add(issueLink.getType().getName());
			}
		}
		return String.join(", ", types);
	}

	/** Turns each mismatched field into a reason, with the error noted for it where there is one. */
	public void extractMismatchLogForTfs() {
		// Each call appends again, so calling it twice lists every reason twice.
		for (String field : tfsFailedFields) {
			String error = tfsErrorLookup.get(field);
			tfsCausedReasons.add(error != null ? error : field + " does not match the value received from TFS webhook.");
		}
	}

	/** Stores the collected reasons and logs of this run for the given ALM account. */
	public void saveTfsError(AlmAccount almAccount, ItemRepository itemRepository, WebhookActivityRepository webhookActivityRepository) {
		String tenant = almAccount.getTenant();
		String tfsKey = null;
		// tfsKey is the Jira key of the item with this TFS id in the account's tenant; it stays
		// null when no id was set or no item matches.
		if (tfsId != null) {
			Item item = itemRepository.findByTfsIdAndTenant(tfsId, tenant);
			if (item != null) {
				tfsKey = item.getJiraKey();
			}
		}
		// The lists are copied into the activity, so entries added after saving do not change the
		// stored record.
		WebhookActivity activity = new WebhookActivity.Builder()
				.causedReasons(new ArrayList<>(tfsCausedReasons))
				.logs(new ArrayList<>(logs))
				.almAccId(almAccount.getId())
				.tenant(tenant)
				.tfsId(tfsId)
				.tfsKey(tfsKey)
				.webhookEventType("workitem.updated")
				.build();
		webhookActivityRepository.save(activity);
	}
}
