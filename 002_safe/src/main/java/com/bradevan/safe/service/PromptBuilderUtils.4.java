package com.bradevan.safe.service;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * No fields are kept, and each call builds its own StringBuilder, so one shared bean can serve
 * concurrent calls.
 */
@Component
public class PromptBuilderUtils {

	/**
	 * Build RISK ANALYSIS prompt with COMPLETE data for AI summarization
	 */
	public String buildRiskAnalysisPrompt(Map<String, Object> riskData) {
		// riskData itself must be non-null, but every key in it is optional. Nested values are
		// cast to the expected types without checks, so a wrong type throws ClassCastException
		// instead of being skipped.
		StringBuilder prompt = new StringBuilder();

		// ==================== SYSTEM INSTRUCTIONS ====================
		prompt.append(
				"You are a risk progress reviewer. Your job is simple: look at the risk data and tell the user how this risk is doing overall.\n");
		prompt.append(
				"Compare dates, status, mitigation, linked items, and activity to give a clear picture of progress.\n");
		prompt.append("Write in plain, straightforward language. No jargon. No fluff.\n");
		// This instruction to the model sits before the data so it applies to every section below,
		// including names and URLs copied in from the input.
		prompt.append("RULE: NEVER output database IDs, object IDs, email addresses, or technical identifiers.\n\n");

		// ==================== RISK CONTEXT ====================
		prompt.append("=== RISK OVERVIEW ===\n");
		prompt.append("Risk Title: ")
				.append(riskData.get("riskTitle") != null ? riskData.get("riskTitle") : "Untitled Risk").append("\n");

		// Add risk ID if available
		String riskId = "Unknown";
		if (riskData.get("displayId") != null) {
			// displayId must be a String, since a numeric value throws ClassCastException here.
			// When it is missing, the line still prints with "Unknown".
			riskId = (String) riskData.get("displayId");
		}
		prompt.append("Risk#: ").append(riskId).append("\n\n");

		// Extract description
		if (riskData.get("riskDesc") != null) {
			String desc = stripHTML((String) riskData.get("riskDesc"));
			prompt.append("Description:\n").append(desc).append("\n\n");
		}

		// ==================== RISK ASSESSMENT ====================
		prompt.append("=== CURRENT ASSESSMENT ===\n");

		// Probability extraction
		if (riskData.get("probability") != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> prob = (Map<String, Object>) riskData.get("probability");
			if (prob != null && prob.get("title") != null) {
				prompt.append("Probability: ").append(prob.get("title"));
				if (prob.get("value") != null) {
					prompt.append(" (").append(prob.get("value")).append(")");
				}
				prompt.append("\n");
			}
		}

		// Impact extraction
		if (riskData.get("impact") != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> impact = (Map<String, Object>) riskData.get("impact");
			if (impact != null && impact.get("title") != null) {
				prompt.append("Impact: ").append(impact.get("title"));
				if (impact.get("value") != null) {
					prompt.append(" (").append(impact.get("value")).append(")");
				}
				prompt.append("\n");
			}
		}

		// Add status information with category
		if (riskData.get("status") != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> status = (Map<String, Object>) riskData.get("status");
			if (status != null && status.get("title") != null) {
				prompt.append("Status: ").append(status.get("title"));
				if (status.get("category") != null) {
					prompt.append(" (").append(status.get("category")).append(")");
				}
				prompt.append("\n");
			}
		}
		prompt.append("\n");

		// Add timeline information
		prompt.append("=== TIMELINE ===\n");
		if (riskData.get("raisedOn") != null) {
			// Timestamps must arrive as Long. An Integer or other Number in raisedOn,
			// resolutionDate or a comment's createdOn throws ClassCastException instead of being
			// skipped.
			prompt.append("Raised On: ").append(formatDate((Long) riskData.get("raisedOn"))).append("\n");
		}
		if (riskData.get("resolutionDate") != null) {
			prompt.append("Target Resolution: ").append(formatDate((Long) riskData.get("resolutionDate"))).append("\n");
		}
		prompt.append("\n");

		// ==================== RESPONSIBILITY ====================
		if (riskData.get("responsible") != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> resp = (Map<String, Object>) riskData.get("responsible");
			if (resp != null) {
				prompt.append("=== RESPONSIBILITY ===\n");
				prompt.append("Responsible: ");
				if (resp.get("fullName") != null) {
					prompt.append(resp.get("fullName"));
				} else {
					prompt.append("Unknown");
				}
				prompt.append("\n\n");
			}
		}

		// ==================== MITIGATION PLAN ====================
		if (riskData.get("mitigationActions") != null) {
			String actions = stripHTML((String) riskData.get("mitigationActions"));
			prompt.append("=== MITIGATION ACTIONS ===\n").append(actions).append("\n\n");
		}

		// ==================== LINKED WORK ITEMS (WITH FULL CONTEXT) ====================
		if (riskData.get("linkedItemsCount") != null && ((Number) riskData.get("linkedItemsCount")).intValue() > 0) {
			prompt.append("=== LINKED WORK ITEMS (Features/Stories at Risk) ===\n");

			// Use the enriched context if available
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> linkedItemsContext = (List<Map<String, Object>>) riskData
					.get("linkedItemsContext");

			// The enriched context wins whenever it has at least one entry. The plain linkedItems
			// list is read only when the context is null or empty, so the two formats never appear
			// together.
			if (linkedItemsContext != null && !linkedItemsContext.isEmpty()) {
				// Calculate summary metrics
				int totalStoryPoints = 0;
				int inProgressCount = 0;
				int inCurrentSprintCount = 0;

				for (Map<String, Object> itemContext : linkedItemsContext) {
					if (itemContext == null)
						continue;

					String title = (String) itemContext.get("title");
					String type = (String) itemContext.get("type");
					Number storyPoints = (Number) itemContext.get("storyPoints");
					Boolean isInCurrentSprint = (Boolean) itemContext.get("isInCurrentSprint");

					@SuppressWarnings("unchecked")
					Map<String, Object> status = (Map<String, Object>) itemContext.get("status");
					String statusTitle = status != null ? (String) status.get("title") : "Unknown";
					String statusCategory = status != null ? (String) status.get("category") : "Unknown";

					prompt.append("- ").append(title != null ? title : "Untitled").append(" [")
							.append(type != null ? type : "Unknown").append("]");

					// Add story points if available
					if (storyPoints != null && storyPoints.doubleValue() > 0) {
						prompt.append(" - ").append(storyPoints).append(" pts");
						totalStoryPoints += storyPoints.intValue();
					}

					prompt.append(" - ").append(statusTitle);

					// Highlight in-progress items
					if ("InProgress".equals(statusCategory)) {
						prompt.append(" (IN PROGRESS)");
						inProgressCount++;
					} else if ("ToDo".equals(statusCategory)) {
						prompt.append(" (NOT STARTED)");
					} else if ("Done".equals(statusCategory)) {
						prompt.append(" (DONE)");
					}

					// Check if in current sprint
					if (Boolean.TRUE.equals(isInCurrentSprint)) {
						prompt.append(" ⚠️ IN CURRENT SPRINT");
						inCurrentSprintCount++;
					}

					// Add team information
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> teams = (List<Map<String, Object>>) itemContext.get("teams");
					if (teams != null && !teams.isEmpty()) {
						prompt.append(" - Team: ");
						// Names are comma-separated with no trailing separator. The same pattern
						// is used for sprints below.
						for (int i = 0; i < teams.size(); i++) {
							Map<String, Object> team = teams.get(i);
							prompt.append(team.get("name"));
							if (i < teams.size() - 1)
								prompt.append(", ");
						}
					}

					// Add sprint information
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> sprints = (List<Map<String, Object>>) itemContext.get("sprints");
					if (sprints != null && !sprints.isEmpty()) {
						prompt.append(" - Sprint: ");
						for (int i = 0; i < sprints.size(); i++) {
							Map<String, Object> sprint = sprints.get(i);
							prompt.append(sprint.get("name"));
							if (i < sprints.size() - 1)
								prompt.append(", ");
						}
					}

					prompt.append("\n");
				}

				// Add impact summary
				prompt.append("\n📊 IMPACT SUMMARY:\n");
				prompt.append("- Total Story Points at Risk: ").append(totalStoryPoints).append(" pts\n");
				prompt.append("- Features In Progress: ").append(inProgressCount).append("\n");
				// Total points and in-progress count are always printed, even when both are 0. The
				// current-sprint line appears only when at least one item was flagged.
				if (inCurrentSprintCount > 0) {
					prompt.append("- Features in CURRENT SPRINT: ").append(inCurrentSprintCount)
							.append(" ⚠️ URGENT\n");
				}
				prompt.append("\n");

			} else {
				// Fallback to basic linked items if context is not available
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> linkedItems = (List<Map<String, Object>>) riskData.get("linkedItems");

				if (linkedItems != null) {
					for (Map<String, Object> item : linkedItems) {
						if (item != null) {
							prompt.append("- ");

							if (item.get("title") != null) {
								prompt.append(item.get("title"));
							} else {
								prompt.append("Untitled Item");
							}

							if (item.get("type") != null) {
								prompt.append(" [").append(item.get("type")).append("]");
							}

							if (item.get("status") != null) {
								@SuppressWarnings("unchecked")
								Map<String, Object> itemStatus = (Map<String, Object>) item.get("status");
								if (itemStatus != null && itemStatus.get("title") != null) {
									prompt.append(" - Status: ").append(itemStatus.get("title"));
								}
							}

							prompt.append("\n");
						}
					}
				}
				// This runs even when linkedItems is null, so the header is then followed by an
				// empty section.
				prompt.append("\n");
			}
		}

		// ==================== EXTERNAL LINKS ====================
		if (riskData.get("externalLinks") != null) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> extLinks = (List<Map<String, Object>>) riskData.get("externalLinks");
			if (extLinks != null && !extLinks.isEmpty()) {
				prompt.append("=== EXTERNAL REFERENCES ===\n");
				for (Map<String, Object> link : extLinks) {
					if (link != null) {
						prompt.append("- ");
						if (link.get("description") != null) {
							prompt.append(link.get("description")).append(": ");
						}
						if (link.get("url") != null) {
							prompt.append(link.get("url"));
						}
						prompt.append("\n");
					}
				}
				prompt.append("\n");
			}
		}

		// ==================== CONVERSATIONS/COMMENTS (WITH TIMESTAMPS) ====================
		if (riskData.get("conversationsCount") != null && ((Number) riskData.get("conversationsCount")).intValue() > 0) {
			prompt.append("=== TEAM COMMENTS & DISCUSSIONS ===\n");

			@SuppressWarnings("unchecked")
			List<Map<String, Object>> conversations = (List<Map<String, Object>>) riskData.get("conversations");

			if (conversations != null) {
				for (Map<String, Object> conv : conversations) {
					if (conv != null) {
						// Add date/time first for context
						String date = "Unknown date";
						if (conv.get("createdOn") != null) {
							date = formatDate((Long) conv.get("createdOn"));
						}

						// Get user name
						String userName = "Unknown user";
						if (conv.get("user") != null) {
							@SuppressWarnings("unchecked")
							Map<String, Object> user = (Map<String, Object>) conv.get("user");
							if (user != null && user.get("fullName") != null) {
								userName = (String) user.get("fullName");
							}
						}

						// Get text (stripped of HTML)
						String text = "";
						if (conv.get("text") != null) {
							text = stripHTML((String) conv.get("text"));
						}

						// Format: [Date] User: Comment text
						prompt.append("[").append(date).append("] ");
						prompt.append(userName).append(": ");
						prompt.append(text).append("\n");
					}
				}
			}
			prompt.append("\n");
		}

		// ==================== TEAMS IMPACTED ====================
		if (riskData.get("teamsImpacted") != null) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> teams = (List<Map<String, Object>>) riskData.get("teamsImpacted");
			if (teams != null && !teams.isEmpty()) {
				prompt.append("=== TEAMS IMPACTED ===\n");
				for (Map<String, Object> team : teams) {
					if (team != null && team.get("name") != null) {
						prompt.append("- ").append(team.get("name")).append("\n");
					}
				}
				prompt.append("\n");
			}
		}

		// ==================== SPRINTS IMPACTED ====================
		if (riskData.get("sprintsImpacted") != null) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> sprints = (List<Map<String, Object>>) riskData.get("sprintsImpacted");
			if (sprints != null && !sprints.isEmpty()) {
				prompt.append("=== SPRINTS IMPACTED ===\n");
				boolean hasCurrentSprint = false;
				for (Map<String, Object> sprint : sprints) {
					if (sprint != null && sprint.get("name") != null) {
						prompt.append("- ").append(sprint.get("name"));

						// Add sprint dates if available
						if (sprint.get("startDate") != null && sprint.get("endDate") != null) {
							// Sprint dates are appended as given, unlike raisedOn and
							// resolutionDate, and only when both start and end are present.
							prompt.append(" (").append(sprint.get("startDate"))
									.append(" - ").append(sprint.get("endDate")).append(")");
						}

						// Check if it's the current sprint
						if (sprint.get("isCurrent") != null && Boolean.TRUE.equals(sprint.get("isCurrent"))) {
							prompt.append(" **[CURRENT SPRINT - URGENT]**");
							hasCurrentSprint = true;
						}
						prompt.append("\n");
					}
				}
				// The critical line is printed once after the list, however many sprints are
				// flagged current.
				if (hasCurrentSprint) {
					prompt.append("⚠️ CRITICAL: Risk impacts current sprint - requires immediate attention\n");
				}
				prompt.append("\n");
			}
		}

		// ==================== ACTIVITY CONTEXT ====================
		if (riskData.get("activityContext") != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> activityContext = (Map<String, Object>) riskData.get("activityContext");

			prompt.append("=== RISK ACTIVITY & MANAGEMENT HEALTH ===\n");

			// activityContext must be a Map. Each metric line is optional and appears only when
			// its key is present.
			if (activityContext.get("daysSinceRaised") != null) {
				prompt.append("Days Since Risk Raised: ").append(activityContext.get("daysSinceRaised"))
						.append(" days\n");
			}

			if (activityContext.get("daysSinceLastUpdate") != null) {
				Number daysSinceUpdate = (Number) activityContext.get("daysSinceLastUpdate");
				prompt.append("Last Updated: ").append(daysSinceUpdate).append(" day(s) ago");

				// The thresholds are exclusive and compare the truncated integer. 31 days or more
				// prints STAGNANT, 15 to 30 prints Stale, and 14 or fewer adds nothing, so a value
				// of 30.9 still counts as 30 and prints Stale.
				if (daysSinceUpdate.intValue() > 30) {
					prompt.append(" ⚠️ STAGNANT - No updates for over a month");
				} else if (daysSinceUpdate.intValue() > 14) {
					prompt.append(" ⚠️ Stale - No recent updates");
				}
				prompt.append("\n");
			}

			if (activityContext.get("activityPattern") != null) {
				prompt.append("Activity Pattern: ").append(activityContext.get("activityPattern"))
						.append("\n");
			}

			if (activityContext.get("totalComments") != null) {
				Number totalComments = (Number) activityContext.get("totalComments");
				prompt.append("Total Comments: ").append(totalComments).append("\n");

				if (totalComments.intValue() == 0) {
					prompt.append("⚠️ NO DISCUSSION - Risk has no comments or updates from team\n");
				}

				// The owner warning needs totalComments present, at least one comment, and
				// hasOwnerCommented explicitly false. A missing flag prints no warning, and if
				// totalComments is absent the flag is never read.
				if (activityContext.get("hasOwnerCommented") != null) {
					Boolean hasOwnerCommented = (Boolean) activityContext.get("hasOwnerCommented");
					if (Boolean.FALSE.equals(hasOwnerCommented) && totalComments.intValue() > 0) {
						prompt.append("⚠️ Owner has NOT commented despite ongoing discussion\n");
					}
				}
			}

			// Add recent comments timeline if available
			if (activityContext.get("recentComments") != null) {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> recentComments = (List<Map<String, Object>>) activityContext
						.get("recentComments");

				if (recentComments != null && !recentComments.isEmpty()) {
					prompt.append("\nRecent Discussion:\n");
					for (Map<String, Object> comment : recentComments) {
						if (comment != null) {
							String author = (String) comment.get("author");
							String snippet = (String) comment.get("snippet");
							Number daysAgo = (Number) comment.get("daysAgo");

							prompt.append("- ");
							if (daysAgo != null) {
								// The branches compare truncated days, so 0.7 reads as Today and
								// 1.9 as Yesterday. Any other value, including negatives or 2.5,
								// prints unchanged before "days ago".
								if (daysAgo.intValue() == 0) {
									prompt.append("Today");
								} else if (daysAgo.intValue() == 1) {
									prompt.append("Yesterday");
								} else {
									prompt.append(daysAgo).append(" days ago");
								}
								prompt.append(" - ");
							}
							if (author != null) {
								prompt.append(author).append(": ");
							}
							if (snippet != null) {
								prompt.append("\"").append(snippet).append("\"");
							}
							prompt.append("\n");
						}
					}
				}
			}
			prompt.append("\n");
		}

		// ==================== ANALYSIS INSTRUCTIONS ====================
		prompt.append("=== YOUR TASK ===\n");
		prompt.append(
				"Review this risk and give a clear, simple progress report. Compare the fields to paint a picture of where this risk stands.\n");
		// This word budget has to fit the three sections requested below, which each carry their
		// own sentence or bullet counts.
		prompt.append("Write 150-250 words. Keep it short and useful.\n\n");

		prompt.append("=== OUTPUT (follow this order) ===\n\n");

		prompt.append("**Overall State** (2-3 sentences)\n");
		prompt.append(
				"Look at the status, probability, impact, dates, and activity together. What do they tell you?\n");
		prompt.append("Examples of what to surface:\n");
		prompt.append("- Status is Open but raised 60 days ago with no resolution date = stale, needs attention\n");
		prompt.append("- High probability + High impact but mitigation is vague = under-managed\n");
		prompt.append("- Status is Mitigated and activity is recent = healthy, on track\n");
		prompt.append("- Raised 5 days ago, active discussion, clear mitigation = well-handled so far\n\n");

		prompt.append("**Progress Signals** (bullet points)\n");
		prompt.append("Compare the data fields against each other to highlight progress or lack of it:\n");
		prompt.append("- Dates: How long has it been open? Is the resolution date approaching or past?\n");
		prompt.append(
				"- Mitigation: Are the actions specific enough for the risk level? Any gaps?\n");
		prompt.append(
				"- Linked items: Are work items blocked or progressing despite the risk? How many are affected?\n");
		prompt.append("- Activity: Is the team discussing it? Has the owner engaged? Or has it gone quiet?\n");
		prompt.append(
				"Only mention linked items that actually exist in the data. If none, skip that part.\n\n");

		prompt.append("**What To Do Next** (2-3 bullet points)\n");
		prompt.append(
				"Simple, clear actions based on the gaps you found. Be specific.\n");
		prompt.append(
				"Example: \"Update the mitigation plan with specific deadlines\" or \"Escalate - no activity in 30 days.\"\n\n");

		prompt.append("=== RULES ===\n");
		// The bold header names in the output section are the only markup the model is told to
		// produce, so those headers must stay in step with this rule.
		prompt.append("- Plain text with **bold** headers only. No JSON.\n");
		prompt.append("- Do not repeat raw field values back. Interpret them.\n");
		prompt.append("- Do not invent work item names or data not in the input.\n");
		prompt.append("- If the risk is well-managed, say so clearly.\n\n");

		// This must stay the last line so the model's reply follows directly after the
		// instructions.
		prompt.append("Write now:\n\n");

		return prompt.toString();
	}

}
