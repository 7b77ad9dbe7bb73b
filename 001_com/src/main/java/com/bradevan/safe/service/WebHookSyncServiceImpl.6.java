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
	 * Returns the Jira id at the other end of the link from the item, or null when no link type
	 * leads to the item. The first matching link type wins.
	 */
	private String getDestinationJiraId(List<JiraIssueLinkType> linkTypesToSearchFrom, JiraIssueLinkPayload link,
			Item item, JiraWebhookPayload jWebHookPayload, AlmAccount almAccount) {

		String destinationJiraId = null;
		List<String> availableLinkTypeNames = new ArrayList<>();

		jWebHookPayload.logActivity("PROCESSING_TO_RETRIEVE_DESTINATION_JIRA_ID");
		for (JiraIssueLinkType jiraIssueLinkType : linkTypesToSearchFrom) {
			jiraIssueLinkType.getId();
			availableLinkTypeNames.add(jiraIssueLinkType.getInward());
			availableLinkTypeNames.add(jiraIssueLinkType.getOutward());

			if(jiraIssueLinkType.getJiraId().equals(link.getIssueLinkType().getId())) {
				jWebHookPayload
						.logActivity("Issue link type id successfully matched with id in jira issue link payload.");
				// An inward type counts only when its name equals its inward label. The item must
				// then be the link's destination, and the source id is returned.
				if ("IN".equalsIgnoreCase(jiraIssueLinkType.getDirection())
						&& jiraIssueLinkType.getName().equalsIgnoreCase(jiraIssueLinkType.getInward())) {
					jWebHookPayload.logActivity("Inward case matched.");

					if (PropertyValidator.isValid(link.getDestinationIssueId())) {
						jWebHookPayload.logActivity("Destination issue id is present in issue link payload.");
						if (item.getJiraId().equals(link.getDestinationIssueId())) {
							jWebHookPayload
									.logActivity(
											"Successfully matched item jira id with destination issue id from issue link payload, returning source issue id: "
													+ link.getSourceIssueId());
							destinationJiraId = link.getSourceIssueId();
							break;
						}
					}
				} else if ("OUT".equalsIgnoreCase(jiraIssueLinkType.getDirection())
						&& jiraIssueLinkType.getName().equalsIgnoreCase(jiraIssueLinkType.getOutward())) {
					jWebHookPayload.logActivity("Outward case matched.");
					if (PropertyValidator.isValid(link.getSourceIssueId())) {
						jWebHookPayload.logActivity("Source issue id is present in issue link payload.");
						if (item.getJiraId().equals(link.getSourceIssueId())) {
							jWebHookPayload
									.logActivity(
											"Successfully matched item jira id with destination issue id from issue link payload, returning destination issue id: "
													+ link.getDestinationIssueId());
							destinationJiraId = link.getDestinationIssueId();
							break;
						}
					}
				} else if (jiraIssueLinkType.getDirection() == null
						|| "".equalsIgnoreCase(jiraIssueLinkType.getDirection())) {
					jWebHookPayload.logActivity("No direction found.");

					if (PropertyValidator.isValid(link.getSourceIssueId())) {
						jWebHookPayload.logActivity("Source issue id is present in issue link payload.");
						if (item.getJiraId().equals(link.getSourceIssueId())) {
							jWebHookPayload
									.logActivity(
											"Successfully matched item jira id with destination issue id from issue link payload, returning destination issue id: "
													+ link.getDestinationIssueId());
							destinationJiraId = link.getDestinationIssueId();
							break;
						}
					}
					if (PropertyValidator.isValid(link.getDestinationIssueId())) {
						jWebHookPayload.logActivity("Destination issue id is present in issue link payload.");
						if (item.getJiraId().equals(link.getDestinationIssueId())) {
							jWebHookPayload
									.logActivity(
											"Successfully matched item jira id with destination issue id from issue link payload, returning source issue id: "
													+ link.getSourceIssueId());
							destinationJiraId = link.getSourceIssueId();
							break;
						}
					}
				}
			}
			else
			{
				// Fall back to the parent link and epic link cases when the link type ids differ
				String linkName = jiraIssueLinkType.getName().toLowerCase();
				String parentLink = "Parent LINK".toLowerCase();
				boolean isParentChild = link.getIssueLinkType().getName().equals("Parent-Child Link");
				boolean isEpicChild = link.getIssueLinkType().getName().equals("Epic-Story Link");
				// Because && binds tighter than ||, this matches a type named exactly "parent
				// link" for Parent-Child links, or any type whose lower-cased name is contained in
				// "parent link" (for example "parent") for either Parent-Child or Epic-Story
				// links.
				if(linkName.equals(parentLink) && isParentChild
						|| parentLink.indexOf(linkName) > -1 && (isParentChild || isEpicChild)
				){
					jWebHookPayload.logActivity("Issue link type id does not match with id in jira issue link payload, checking for \"Parent-Child Link\"");
					// Here the item must always be the link's source, whatever the type's
					// direction.
					if (item.getJiraId().equals(link.getSourceIssueId())) {
						jWebHookPayload.logActivity("Successfully matched item jira id with destination issue id from issue link payload, returning destination issue id: " + link.getDestinationIssueId());
						destinationJiraId = link.getDestinationIssueId();
						break;
					}
				}
				else if(jiraIssueLinkType.getName().equals(almAccount.getJiraEpicLinkLabel()) && isEpicChild)
				{
					jWebHookPayload.logActivity("Both Issue link type id and parent link case do not match, checking for \"Epic-Story Link\"");
					if (item.getJiraId().equals(link.getSourceIssueId())) {
						jWebHookPayload.logActivity("Successfully matched item jira id with destination issue id from issue link payload, returning destination issue id: " + link.getDestinationIssueId());
						destinationJiraId = link.getDestinationIssueId();
						break;
					}
				}
			}
			// This is logged for every type that did not end the loop, including types whose id
			// matched but whose ids did not lead to the item.
			jWebHookPayload.logActivity("No condition matched inside 'linkTypesToSearchFrom' for jiraIssueLinkType: " + jiraIssueLinkType);
		}
		if (PropertyValidator.isValid(destinationJiraId)) {
			jWebHookPayload.logActivity("Destination Jira ID retrieved: " + destinationJiraId);
		} else {
			jWebHookPayload.logActivity("Could not retrieve Destination Jira ID");
			// Lists the inward and outward labels of every type scanned, to show why none matched.
			jWebHookPayload.logActivity("ERROR : Available link types are: [" + availableLinkTypeNames
					+ "], The link type received is: [" + link.getIssueLinkType().getInwardName() + ","
					+ link.getIssueLinkType().getOutwardName() + "]");
		}
		return destinationJiraId;
	}

	/**
	 * Utility method to determine if a link type should be processed
	 * @param linkTypesToSearchFrom link types to search in
	 * @param link the link type to check
	 * @param linkType name of the link type, parent link or epic link label
	 * @param almAccount account holding the epic link label
	 * @return true if the link should be processed
	 */
	private boolean shouldProcessLink(List<JiraIssueLinkType> linkTypesToSearchFrom, JiraIssueLinkType link, String linkType, AlmAccount almAccount) {
		// Case-sensitive. Any other name goes to the account's epic link label, and if that also
		// differs the link is not processed.
		if ("Parent LINK".equals(linkType)) {
			return shouldProcessParentLink(linkTypesToSearchFrom, link);
		} else if(almAccount.getJiraEpicLinkLabel().equals(linkType)){
			return shouldProcessEpicLink(linkTypesToSearchFrom, link, almAccount);
		}
		return false;
	}

	private boolean shouldProcessEpicLink(List<JiraIssueLinkType> linkTypesToSearchFrom, JiraIssueLinkType link, AlmAccount almAccount) {
		boolean processEpicLink = false;
		for (JiraIssueLinkType jiraIssueLinkType : linkTypesToSearchFrom) {
			// An entry with the special jiraId "+1" or "parent" enables epic processing when the
			// link's name matches the epic label, ignoring case. The loop never stops early.
			if("+1".equals(jiraIssueLinkType.getJiraId()) && almAccount.getJiraEpicLinkLabel().equalsIgnoreCase(link.getName())){
				processEpicLink = true;
			} else if("parent".equals(jiraIssueLinkType.getJiraId()) && almAccount.getJiraEpicLinkLabel().equalsIgnoreCase(link.getName())) {
				processEpicLink = true;
			}
		}
		return processEpicLink;
	}

	private boolean shouldProcessParentLink(List<JiraIssueLinkType> linkTypesToSearchFrom, JiraIssueLinkType link) {
		boolean processEpicLink = false;
		for (JiraIssueLinkType jiraIssueLinkType : linkTypesToSearchFrom) {
			LOGGER.info("Link :" + link.toString());
			LOGGER.info("Link jiraId :" + link.getJiraId());
			// Either the Jira id or the internal id may match. One matching entry is enough.
			if (jiraIssueLinkType.getJiraId().equals(link.getJiraId())
						|| jiraIssueLinkType.getId().equals(link.getId())) {
				processEpicLink = true;
			}
		}
		return processEpicLink;
	}

}
