package com.bradevan.safe.service;

import com.bradevan.safe.alm.jira.bo.JiraIssueLinkPayload;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraWebhookPayload;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("WebHookSyncService")
@Transactional
public class WebHookSyncServiceImpl implements WebHookSyncService {

	private static final Logger LOGGER = LoggerFactory.getLogger(WebHookSyncServiceImpl.class);

	/**
	 * Finds the Jira id of the issue at the other end of the link from the given
	 * item, by matching the link payload against the known link types.
	 */
	private String getDestinationJiraId(List<JiraIssueLinkType> linkTypesToSearchFrom, JiraIssueLinkPayload link,
			Item item, JiraWebhookPayload jWebHookPayload, AlmAccount almAccount) {
		String destinationJiraId = null;
		// Inward and outward names of every type visited are gathered only for the error message
		// below.
		List<String> availableLinkTypeNames = new ArrayList<>();
		jWebHookPayload.logActivity("PROCESSING_TO_RETRIEVE_DESTINATION_JIRA_ID");

		// The labelled break stops at the first link type that yields an id, so the order of
		// linkTypesToSearchFrom decides which match wins.
		fetchDestinationIdBasedOnLinkTypes: for (JiraIssueLinkType jiraIssueLinkType : linkTypesToSearchFrom) {
			jiraIssueLinkType.getId();
			availableLinkTypeNames.add(jiraIssueLinkType.getInward());
			availableLinkTypeNames.add(jiraIssueLinkType.getOutward());

			// Links are matched by Jira link-type id first. Only when the ids differ does the else
			// branch try the parent and epic fallbacks by name.
			if (jiraIssueLinkType.getJiraId().equals(link.getIssueLinkType().getId())) {
				jWebHookPayload
						.logActivity("Issue link type id successfully matched with id in jira issue link payload.");
				// For an inward type the item must be the destination of the link, so the other
				// end is the source issue.
				if ("IN".equalsIgnoreCase(jiraIssueLinkType.getDirection())
						&& jiraIssueLinkType.getName().equalsIgnoreCase(jiraIssueLinkType.getInward())) {
					jWebHookPayload.logActivity("Inward case matched.");
					if (PropertyValidator.isValid(link.getDestinationIssueId())) {
						jWebHookPayload.logActivity("Destination issue id is present in issue link payload.");
						if (item.getJiraId().equals(link.getDestinationIssueId())) {
							jWebHookPayload.logActivity(
									"Successfully matched item jira id with destination issue id from issue link payload, returning source issue id: "
											+ link.getSourceIssueId());
							destinationJiraId = link.getSourceIssueId();
							break fetchDestinationIdBasedOnLinkTypes;
						}
					}
				} else if ("OUT".equalsIgnoreCase(jiraIssueLinkType.getDirection())
						&& jiraIssueLinkType.getName().equalsIgnoreCase(jiraIssueLinkType.getOutward())) {
					jWebHookPayload.logActivity("Outward case matched.");
					if (PropertyValidator.isValid(link.getSourceIssueId())) {
						jWebHookPayload.logActivity("Source issue id is present in issue link payload.");
						if (item.getJiraId().equals(link.getSourceIssueId())) {
							jWebHookPayload.logActivity(
									"Successfully matched item jira id with destination issue id from issue link payload, returning destination issue id: "
											+ link.getDestinationIssueId());
							destinationJiraId = link.getDestinationIssueId();
							break fetchDestinationIdBasedOnLinkTypes;
						}
					}
				} else if (jiraIssueLinkType.getDirection() == null
						|| "".equalsIgnoreCase(jiraIssueLinkType.getDirection())) {
					jWebHookPayload.logActivity("No direction found.");
					if (PropertyValidator.isValid(link.getSourceIssueId())) {
						jWebHookPayload.logActivity("Source issue id is present in issue link payload.");
						if (item.getJiraId().equals(link.getSourceIssueId())) {
							jWebHookPayload.logActivity(
									"Successfully matched item jira id with destination issue id from issue link payload, returning destination issue id: "
											+ link.getDestinationIssueId());
							destinationJiraId = link.getDestinationIssueId();
							break fetchDestinationIdBasedOnLinkTypes;
						}
					}
					if (PropertyValidator.isValid(link.getDestinationIssueId())) {
						jWebHookPayload.logActivity("Destination issue id is present in issue link payload.");
						if (item.getJiraId().equals(link.getDestinationIssueId())) {
							jWebHookPayload.logActivity(
									"Successfully matched item jira id with destination issue id from issue link payload, returning source issue id: "
											+ link.getSourceIssueId());
							destinationJiraId = link.getSourceIssueId();
							break fetchDestinationIdBasedOnLinkTypes;
						}
					}
				}
			} else {
				String linkName = jiraIssueLinkType.getName().toLowerCase();
				String parentLink = "Parent LINK".toLowerCase();
				boolean isParentChild = link.getIssueLinkType().getName().equals("Parent-Child Link") ? true : false;
				boolean isEpicChild = link.getIssueLinkType().getName().equals("Epic-Story Link") ? true : false;
				// The second clause accepts any type name contained in "parent link", so a type
				// named "parent" matches both Parent-Child and Epic-Story links.
				if ((linkName.equals(parentLink) && isParentChild) || (parentLink.indexOf(linkName) > -1 && (isParentChild || isEpicChild))) {
					jWebHookPayload.logActivity(
							"Issue link type id does not match with id in jira issue link payload, checking for \"Parent-Child Link\"");
					if (item.getJiraId().equals(link.getSourceIssueId())) {
						jWebHookPayload.logActivity(
								"Successfully matched item jira id with destination issue id from issue link payload, returning destination issue id: "
										+ link.getDestinationIssueId());
						destinationJiraId = link.getDestinationIssueId();
						break fetchDestinationIdBasedOnLinkTypes;
					}
				} else if (jiraIssueLinkType.getName().equals(almAccount.getJiraEpicLinkLabel()) && isEpicChild) {
					jWebHookPayload.logActivity(
							"Both Issue link type id and parent link case do not match, checking for \"Epic-Story Link\"");
					if (item.getJiraId().equals(link.getSourceIssueId())) {
						jWebHookPayload.logActivity(
								"Successfully matched item jira id with destination issue id from issue link payload, returning destination issue id: "
										+ link.getDestinationIssueId());
						destinationJiraId = link.getDestinationIssueId();
						break fetchDestinationIdBasedOnLinkTypes;
					}
				}
			}
			// This is logged for each type that yields nothing, including an id match whose ends
			// did not contain the item.
			jWebHookPayload.logActivity(
					"No condition matched inside 'linkTypesToSearchFrom' for jiraIssueLinkType: " + jiraIssueLinkType);
		}

		if (PropertyValidator.isValid(destinationJiraId)) {
			jWebHookPayload.logActivity("Destination Jira ID retrieved: " + destinationJiraId);
		} else {
			jWebHookPayload.logActivity("Could not retrieve Destination Jira ID");
			jWebHookPayload.logActivity(
					"ERROR : Available link types are: [" + availableLinkTypeNames + "], The link type received is: ["
							+ link.getIssueLinkType().getInwardName() + "," + link.getIssueLinkType().getOutwardName()
							+ "]");

		}

		// Returns null when no link type matched.
		return destinationJiraId;
	}

	private boolean shouldProcessLink(List<JiraIssueLinkType> linkTypesToSearchFrom, JiraIssueLinkType link,
			String linkType, AlmAccount almAccount) {
		// The parent check runs before the epic label check, so a linkType of "Parent LINK" never
		// reaches the epic rule.
		if ("Parent LINK".equals(linkType)) {
			return shouldProcessParentLink(linkTypesToSearchFrom, link);
		}
		if (almAccount.getJiraEpicLinkLabel().equals(linkType)) {
			return shouldProcessEpicLink(linkTypesToSearchFrom, link, almAccount);
		}
		return false;
	}

	private boolean shouldProcessEpicLink(List<JiraIssueLinkType> linkTypesToSearchFrom, JiraIssueLinkType link,
			AlmAccount almAccount) {
		boolean processEpicLink = false;
		// There is no break, so the result is true if any type has Jira id "+1" or "parent" and
		// the link name equals the epic label, ignoring case.
		for (JiraIssueLinkType jiraIssueLinkType : linkTypesToSearchFrom) {
			if ("+1".equals(jiraIssueLinkType.getJiraId())
					&& almAccount.getJiraEpicLinkLabel().equalsIgnoreCase(link.getName())) {
				processEpicLink = true;
			} else if ("parent".equals(jiraIssueLinkType.getJiraId())
					&& almAccount.getJiraEpicLinkLabel().equalsIgnoreCase(link.getName())) {
				processEpicLink = true;
			}
		}
		return processEpicLink;
	}

	private boolean shouldProcessParentLink(List<JiraIssueLinkType> linkTypesToSearchFrom, JiraIssueLinkType link) {
		boolean processEpicLink = false;
		// True if any configured type matches the link by Jira id or by id.
		for (JiraIssueLinkType jiraIssueLinkType : linkTypesToSearchFrom) {
			LOGGER.info("Link :" + link.toString());
			LOGGER.info("Link jiraId :" + link.getJiraId());
			if (jiraIssueLinkType.getJiraId().equals(link.getJiraId())) {
				processEpicLink = true;
			} else if (jiraIssueLinkType.getId().equals(link.getId())) {
				processEpicLink = true;
			}
		}
		return processEpicLink;
	}

}
