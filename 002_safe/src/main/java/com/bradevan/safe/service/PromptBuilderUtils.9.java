package com.bradevan.safe.service;

import com.bradevan.safe.dto.PortfolioValueLLMRequest;
import com.bradevan.safe.persistence.entity.CanvasBoard;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class PromptBuilderUtils {
    /**
     * Locale.US keeps the month abbreviation in English whatever the server's default locale is.
     * DateTimeFormatter is immutable and thread-safe, so one shared static instance is enough.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.US);

    /**
     * Build a comprehensive prompt for portfolio performance summary
     * @param payload The portfolio data
     * @return Formatted prompt string
     */
    public String buildPortfolioValueSummaryPrompt(PortfolioValueLLMRequest payload) {
        // The system instructions always come first and the user part second, with one blank line
        // between them. Both are plain strings, so the caller gets a single prompt rather than
        // separate messages.
        return buildPortfolioValueSummarySystemPrompt() + "\n\n" + buildPortfolioValueSummaryUserPrompt(payload);
    }

    /**
     * A null input returns an empty string, so callers never receive null from here.
     */
    public String stripHTML(String html) {
        if (html == null) {
            return "";
        }
        // Simple regex to strip HTML tags
        String stripped = html.replaceAll("<[^>]*>", "").replaceAll("&nbsp;", " ").trim();
        return stripped;
    }

    /**
     * Format timestamp to readable date (MMM dd, yyyy)
     *
     * @param timestamp UTC epoch milliseconds
     * @return Formatted date string, or "Not set" if timestamp is null
     */
    private String formatDate(Long timestamp) {
        // A missing timestamp becomes the literal text "Not set" instead of throwing on unboxing.
        if (timestamp == null)
            return "Not set";
        // The zone is fixed to UTC, so a given instant always formats to its UTC calendar day,
        // whatever the server's time zone.
        return DATE_FORMATTER.format(Instant.ofEpochMilli(timestamp).atZone(ZoneId.of("UTC")));
    }

    /**
     * [COLLAB BOARD] Build comprehensive prompt for collaboration board summaries
     * Supports various prompt types: retrospective, summary, action-items, etc.
     *
     * @param data         Formatted board content
     * @param board        CanvasBoard entity
     * @param promptType   Type of prompt (retrospective, summary, action-items, etc.)
     * @param customPrompt Custom prompt for "custom" type
     * @param userPrompt   Additional user context/instructions
     * @return Formatted prompt string
     */
    public String buildCollabBoardPrompt(Map<String, Object> data, CanvasBoard board, String promptType,
            String customPrompt, String userPrompt) {
        // Build different prompts based on type
        switch (promptType) {
            // Matching is exact and case-sensitive. A null promptType makes the String switch
            // throw NullPointerException before any case is tried.
            case "retrospective":
                return buildCollabBoardRetrospectivePrompt(data, board, userPrompt);
            case "summary":
                return buildCollabBoardSummaryPrompt(data, board, userPrompt);
            case "action-items":
                return buildCollabBoardActionItemsPrompt(data, board, userPrompt);
            case "meeting-notes":
                return buildCollabBoardMeetingNotesPrompt(data, board, userPrompt);
            case "risks":
                return buildCollabBoardRisksPrompt(data, board, userPrompt);
            case "custom":
                // The custom type receives customPrompt in place of userPrompt, so any userPrompt
                // passed with "custom" is not used.
                return buildCollabBoardCustomPrompt(data, board, customPrompt);
            // An unrecognised type, including a different spelling or case, silently produces a
            // retrospective prompt instead of failing.
            default:
                // Fallback to basic retrospective prompt
                return buildCollabBoardRetrospectivePrompt(data, board, userPrompt);
        }
    }

    /**
     * [COLLAB BOARD] Build retrospective-style prompt for Agile retrospectives
     */
    private String buildCollabBoardRetrospectivePrompt(Map<String, Object> data, CanvasBoard board, String userPrompt) {
        StringBuilder prompt = new StringBuilder();

        prompt.append(
                "You are an expert Agile coach and retrospective facilitator. Your task is to analyze a retrospective board and generate a comprehensive, actionable summary following retrospective best practices.\n\n");
        prompt.append(
                "🚨 CRITICAL RULE: ONLY use information explicitly present in the board data below. Do NOT invent, assume, or extrapolate any information not directly provided.\n\n");

        // User's additional context/instructions (if provided)
        if (userPrompt != null && !userPrompt.trim().isEmpty()) {
            // This block is added only when userPrompt has non-whitespace content. The text is
            // trimmed and placed before the board data so the model reads it first.
            prompt.append("🎯 USER'S ADDITIONAL CONTEXT/INSTRUCTIONS:\n");
            prompt.append(userPrompt.trim()).append("\n\n");
            prompt.append("Make sure to incorporate the user's context above when analyzing the board data.\n\n");
        }

        // Board metadata
        prompt.append("RETROSPECTIVE BOARD INFORMATION:\n");
        // StringBuilder.append(Object) writes the text "null" when the key is missing, so the
        // title line is always present.
        prompt.append("- Title: ").append(data.get("boardTitle")).append("\n");
        // The cast throws ClassCastException if the map holds a non-String under this key. Empty
        // strings are skipped, but whitespace-only values are still printed.
        String boardType = (String) data.get("boardType");
        if (boardType != null && !boardType.isEmpty()) {
            prompt.append("- Type: " + boardType + "\n");
        }
        String boardDescription = (String) data.get("boardDescription");
        if (boardDescription != null && !boardDescription.isEmpty()) {
            // This prompt labels the description "Context", while the summary prompt labels it
            // "Description".
            prompt.append("- Context: " + boardDescription + "\n");
        }
        // totalItems is printed exactly as supplied. It is not recounted from the board content.
        prompt.append("- Total Items: ").append(data.get("totalItems")).append("\n\n");

        // Append the board content structure
        appendBoardDataStructure(prompt, data);

        // Additional instructions for retrospective analysis
        prompt.append("\nYOUR ANALYTICAL PROCESS (Think step-by-step to prevent 'parroting' list items):\n");
        // Step 5 refers to the "MAXIMUM 5" caps set on the sections below. Key Insights is capped
        // at 3, so a change to any cap should also be reflected in this wording.
        prompt.append("1. Read the user context and board data completely.\n");
        prompt.append(
                "2. **Cluster** related sticky notes together. If 5 notes mention 'Unit Tests', that is ONE theme, not 5 separate items.\n");
        prompt.append(
                "3. Identify the most significant themes based on frequency (how many people said it) and impact.\n");
        prompt.append(
                "4. **Synthesize** these themes into a concise summary. Do NOT simply list the individual notes.\n");
        prompt.append(
                "5. Generate the response adhering strictly to the 'MAXIMUM 5' limit per section to force prioritization.\n\n");

        prompt.append("YOUR TASK:\n");
        prompt.append(
                "Generate a comprehensive retrospective summary that captures team insights, patterns, and actionable next steps BASED ONLY ON THE DATA PROVIDED ABOVE.\n\n");

        prompt.append("FORMAT YOUR RESPONSE USING THIS STRUCTURE:\n\n");

        prompt.append("## Retrospective Overview\n");
        prompt.append(
                "- Provide a 2-3 sentence executive summary BASED ONLY on the notes/items visible on the board\n");
        prompt.append("- Highlight the single biggest success and the single biggest challenge.\n");
        // Each section has its own fallback sentence for missing data. The generic fallback near
        // the end applies to any section without one.
        prompt.append(
                "- If insufficient data exists, state 'Limited data available for overview'\n\n");

        prompt.append("## What Went Well\n");
        prompt.append("- **MAXIMUM 5 BULLET POINTS.**\n");
        prompt.append("- Summarize the top positive THEMES, not individual notes.\n");
        prompt.append(
                "- Combine related notes into single, strong statements (e.g., 'Team collaboration was high' instead of listing 3 separate collaboration notes).\n");
        prompt.append("- Quote specific sticky notes only to support the theme.\n");
        prompt.append("- If no positive items exist, state 'No positive items found on board'\n\n");

        prompt.append("## What Could Be Improved\n");
        prompt.append("- **MAXIMUM 5 BULLET POINTS.**\n");
        prompt.append("- Summarize the top challenges/improvements THEMES.\n");
        prompt.append("- Prioritize issues mentioned by multiple team members.\n");
        prompt.append("- Quote specific sticky notes only to support the theme.\n");
        prompt.append("- If no improvement items exist, state 'No improvement items found on board'\n\n");

        prompt.append("## Key Insights & Patterns\n");
        prompt.append("- **MAXIMUM 3 BULLET POINTS.**\n");
        prompt.append("- Identify the root causes or recurring patterns across columns.\n");
        prompt.append(
                "- If no clear patterns exist, state 'No recurring patterns identified from available data'\n\n");

        prompt.append("## Action Items & Recommendations\n");
        prompt.append("- **MAXIMUM 5 BULLET POINTS.**\n");
        prompt.append(
                "- If generating suggestions, you **MUST** link them to a specific problem found in the 'What Could Be Improved' section.\n");
        prompt.append(
                "- **Structure:** Write natural sentences that connect the action to the problem (e.g., 'Run a grooming workshop *to resolve* the vague requirements issue').\n");
        prompt.append("- Do NOT use labels like 'Rationale:' or 'Context:'.\n");
        prompt.append("- Do not invent metrics or deadlines.\n\n");

        prompt.append("## Team Sentiment Analysis\n");
        prompt.append("- Base sentiment ONLY on tone/content of actual notes.\n");
        prompt.append(
                "- Describe the general mood (e.g., 'Optimistic but stressed', 'Frustrated', 'Celebratory').\n");
        prompt.append(
                "- If sentiment cannot be determined from notes, state 'Sentiment cannot be determined from available data'\n\n");

        prompt.append("CRITICAL SENTENCE FORMATTING RULES:\n");
        prompt.append(
                "- NEVER start a sentence or bullet point with punctuation marks (no commas, colons, semicolons, or dashes)\n");
        prompt.append("- NEVER end a sentence with just a dash '-' or trailing punctuation like '...' or ',-'\n");
        prompt.append(
                "- Every bullet point must be a complete, grammatically correct sentence or phrase\n");
        prompt.append(
                "- Start each bullet point with a capital letter after the dash\n");
        prompt.append(
                "- End each sentence properly with a period, question mark, or exclamation point\n");
        prompt.append(
                "- Example CORRECT: '- The team identified communication gaps during sprint planning.'\n");
        prompt.append(
                "- Example INCORRECT: ', identified gaps' or ': communication issues' or 'during planning -'\n\n");

        prompt.append("QUALITY GUIDELINES:\n");
        prompt.append(
                "- **NO LAUNDRY LISTS:** Do not simply transcribe every note. You must aggregate and synthesize data.\n");
        prompt.append(
                "- **SYNTHESIZE:** If multiple notes say similar things, merge them into one well-formed point.\n");
        prompt.append(
                "- **CRITICAL:** ONLY summarize information explicitly present in the board data - DO NOT invent or assume content.\n");
        prompt.append("- Be concise yet comprehensive.\n");
        prompt.append("- Use bullet points for clarity, ensuring each is a complete sentence.\n");
        prompt.append("- Focus on actionability - every insight should lead to potential action.\n");
        prompt.append("- Maintain a constructive, forward-looking tone.\n");
        prompt.append("- Use clear section headers for easy scanning.\n");
        prompt.append(
                "- Include ALL sections - if no data exists for a section, state 'No data found for this category' instead of leaving it empty.\n\n");

        // There is no trailing newline, so the model's answer follows directly after the colon.
        prompt.append("Generate the retrospective summary now, using ONLY the data provided above:");

        return prompt.toString();
    }

    /**
     * [COLLAB BOARD] Build summary prompt for collaboration boards
     */
    private String buildCollabBoardSummaryPrompt(Map<String, Object> data, CanvasBoard board, String userPrompt) {
        StringBuilder prompt = new StringBuilder();

        // This prompt lays out containers, ungrouped items and relationships itself instead of
        // using appendBoardDataStructure, so its board layout can differ from the retrospective
        // and action-item prompts.
        prompt.append(
                "You are an expert facilitator and business analyst. Your task is to analyze a collaboration board from a team session and generate a professional, actionable executive summary.\n\n");

        // User's additional context/instructions (if provided)
        if (userPrompt != null && !userPrompt.trim().isEmpty()) {
            prompt.append("🎯 USER'S ADDITIONAL CONTEXT/INSTRUCTIONS:\n");
            prompt.append(userPrompt.trim()).append("\n\n");
            prompt.append("Make sure to incorporate the user's context above when analyzing the board data.\n\n");
        }

        // Board metadata
        prompt.append("BOARD INFORMATION:\n");
        prompt.append("- Title: ").append(data.get("boardTitle")).append("\n");
        String boardType = (String) data.get("boardType");
        if (boardType != null && !boardType.isEmpty()) {
            prompt.append("- Type: " + boardType + "\n");
        }
        String boardDescription = (String) data.get("boardDescription");
        if (boardDescription != null && !boardDescription.isEmpty()) {
            prompt.append("- Description: " + boardDescription + "\n");
        }
        prompt.append("- Total Items: ").append(data.get("totalItems")).append("\n\n");

        // Organized content by containers
        List<Map<String, Object>> containers = (List<Map<String, Object>>) data.get("containers");
        // A null or empty containers list omits the whole ORGANIZED SECTIONS block, including its
        // header.
        if (containers != null && !containers.isEmpty()) {
            prompt.append("ORGANIZED SECTIONS (").append(containers.size())
                    .append(" containers with grouped content):\n\n");

            for (int i = 0; i < containers.size(); i++) {
                Map<String, Object> container = containers.get(i);
                String containerType = (String) container.get("type");
                String containerText = (String) container.get("text");

                // Sections are numbered from 1. A missing "text" prints as "null" inside the
                // quotes.
                prompt.append(i + 1).append(". SECTION: \"").append(containerText).append("\"");
                // The shape name is shown only for containers of type SHAPE. Other container types
                // never show it, even when a shape value is present.
                if ("SHAPE".equals(containerType)) {
                    Object shape = container.get("shape");
                    if (shape != null) {
                        prompt.append(" (").append(shape).append(")");
                    }
                }
                prompt.append("\n");

                List<Map<String, Object>> children = (List<Map<String, Object>>) container.get("children");
                // Children are numbered from 1 within each section and indented three spaces to
                // sit under their section.
                if (children != null && !children.isEmpty()) {
                    prompt.append("   Contains ").append(children.size()).append(" items:\n");
                    for (int j = 0; j < children.size(); j++) {
                        Map<String, Object> child = children.get(j);
                        String childCategory = (String) child.get("category");
                        String childText = (String) child.get("text");

                        prompt.append("   ").append(j + 1).append(". ");
                        // NOTE and TEXT children get a fixed tag. A SHAPE child is tagged only
                        // when it has a shape value, and any other category gets no tag at all.
                        if ("NOTE".equals(childCategory)) {
                            prompt.append("[Note] ");
                        } else if ("TEXT".equals(childCategory)) {
                            prompt.append("[Text] ");
                        } else if ("SHAPE".equals(childCategory)) {
                            Object childShape = child.get("shape");
                            if (childShape != null) {
                                prompt.append("[").append(childShape).append("] ");
                            }
                        }
                        prompt.append(childText).append("\n");
                    }
                }
                prompt.append("\n");
            }
        }

        // Ungrouped content
        List<Map<String, Object>> ungroupedNotes = (List<Map<String, Object>>) data.get("ungroupedNotes");
        List<Map<String, Object>> ungroupedText = (List<Map<String, Object>>) data.get("ungroupedText");
        List<Map<String, Object>> ungroupedShapes = (List<Map<String, Object>>) data.get("ungroupedShapes");

        // A null list counts as zero items. For example, 2 notes, 0 text boxes and a null shapes
        // list give 2, so the header reads "UNGROUPED ITEMS (2 items not in sections)" and only
        // the Sticky Notes subsection appears.
        int totalUngrouped = (ungroupedNotes != null ? ungroupedNotes.size() : 0) +
                (ungroupedText != null ? ungroupedText.size() : 0) +
                (ungroupedShapes != null ? ungroupedShapes.size() : 0);

        // When nothing is ungrouped, the whole block is left out, including its trailing blank
        // line.
        if (totalUngrouped > 0) {
            prompt.append("UNGROUPED ITEMS (").append(totalUngrouped).append(" items not in sections):\n");

            if (ungroupedNotes != null && !ungroupedNotes.isEmpty()) {
                // Each ungrouped subsection restarts its numbering at 1. The header counts
                // therefore add up to totalUngrouped, but the item numbers are not unique across
                // subsections.
                prompt.append("\nSticky Notes (").append(ungroupedNotes.size()).append("):\n");
                for (int i = 0; i < ungroupedNotes.size(); i++) {
                    Map<String, Object> note = ungroupedNotes.get(i);
                    prompt.append(i + 1).append(". ").append(note.get("text")).append("\n");
                }
            }

            if (ungroupedText != null && !ungroupedText.isEmpty()) {
                prompt.append("\nText Boxes (").append(ungroupedText.size()).append("):\n");
                for (int i = 0; i < ungroupedText.size(); i++) {
                    Map<String, Object> text = ungroupedText.get(i);
                    prompt.append(i + 1).append(". ").append(text.get("text")).append("\n");
                }
            }

            if (ungroupedShapes != null && !ungroupedShapes.isEmpty()) {
                prompt.append("\nLabeled Shapes (").append(ungroupedShapes.size()).append("):\n");
                for (int i = 0; i < ungroupedShapes.size(); i++) {
                    Map<String, Object> shape = ungroupedShapes.get(i);
                    Object shapeType = shape.get("shape");
                    prompt.append(i + 1).append(". ").append(shape.get("text"));
                    if (shapeType != null) {
                        prompt.append(" (").append(shapeType).append(")");
                    }
                    prompt.append("\n");
                }
            }
            prompt.append("\n");
        }

        // Relationships/connections between items
        List<Map<String, Object>> relationships = (List<Map<String, Object>>) data.get("relationships");
        if (relationships != null && !relationships.isEmpty()) {
            prompt.append("CONNECTIONS & RELATIONSHIPS (").append(relationships.size()).append(" links):\n");
            for (int i = 0; i < relationships.size(); i++) {
                Map<String, Object> rel = relationships.get(i);
                // The from and to values are printed as given and are not matched to the numbering
                // used above. The label is optional.
                prompt.append(i + 1).append(". Item ").append(rel.get("from")).append(" → Item ").append(rel.get("to"));
                Object label = rel.get("label");
                if (label != null) {
                    prompt.append(" (").append(label).append(")");
                }
                prompt.append("\n");
            }
            prompt.append("\n");
        }

        // Task instruction
        prompt.append("TASK:\n");
        prompt.append(
                "Analyze the above collaboration board content, paying special attention to how items are organized into sections. ");
        // The 400-600 word range is repeated under CRITICAL OUTPUT RULES, so both places need to
        // change together.
        prompt.append(
                "Generate a clear, actionable summary in 400-600 words that reflects this organization.\n\n");

        // Format requirements
        prompt.append("STRICT FORMAT REQUIREMENTS:\n");
        prompt.append("- Use **bold** for section headers (e.g., **EXECUTIVE OVERVIEW**)\n");
        prompt.append("- For bullet lists, use a dash followed by a space and then start with a capital letter (e.g., '- The team discussed...')\n");
        prompt.append("- For numbered lists, use '1. ' format followed by a complete sentence starting with a capital letter\n");
        prompt.append("- Separate sections with blank lines\n");
        prompt.append("- Write in plain text (no HTML, no JSON, no XML tags)\n");
        prompt.append("- Use professional, concise language\n\n");

        prompt.append("CRITICAL SENTENCE FORMATTING RULES:\n");
        prompt.append(
                "- NEVER start a sentence or bullet point with punctuation marks (no commas, colons, semicolons, or dashes at the start)\n");
        prompt.append("- NEVER end a sentence with just a dash '-' or trailing punctuation like '...' or ',-'\n");
        prompt.append(
                "- Every bullet point must be a complete, grammatically correct sentence or phrase\n");
        prompt.append(
                "- Start each bullet point with a capital letter after the dash\n");
        prompt.append(
                "- End each sentence properly with a period, question mark, or exclamation point\n");
        prompt.append(
                "- Example of CORRECT format: '- The team identified three key blockers during the session.'\n");
        prompt.append(
                "- Example of INCORRECT format: ', The team identified' or ': key blockers' or 'during the session -'\n\n");

        // Structure template
        prompt.append("STRUCTURE (include ALL sections, even if empty):\n");
        // There are exactly six sections. The "Include ALL 6 sections" rule and the instruction to
        // start with **EXECUTIVE OVERVIEW** below depend on this list and its order.
        prompt.append(
                "1. **EXECUTIVE OVERVIEW** - 2-3 sentences summarizing the session. If board is sparse, state 'Limited content available for comprehensive overview.'\n");
        prompt.append(
                "2. **KEY THEMES** - Identify 3-5 main themes from the board. If no clear themes exist, state 'No distinct themes identified from the board content.'\n");
        prompt.append(
                "3. **POSITIVE HIGHLIGHTS** - What went well or successes mentioned. If none found, state 'No positive highlights were explicitly captured on this board.'\n");
        prompt.append(
                "4. **CHALLENGES & CONCERNS** - Issues or blockers mentioned. If none found, state 'No challenges or concerns were explicitly captured on this board.'\n");
        // The wording of this fallback sentence is identical to the no-action-items sentence in
        // the action-items prompt.
        prompt.append(
                "5. **ACTION ITEMS** - Specific next steps as numbered list. If none found, state 'No action items were identified on this board.'\n");
        prompt.append(
                "6. **RECOMMENDATIONS** - 3-5 recommendations based ONLY on board content. If insufficient data, state 'Insufficient data to provide specific recommendations.'\n\n");

        // Critical rules
        prompt.append("CRITICAL ANTI-HALLUCINATION RULES:\n");
        prompt.append("- ONLY use information explicitly present in the board data above - do NOT assume or invent any data\n");
        prompt.append("- Do NOT invent team names, dates, metrics, deadlines, or action owners not on the board\n");
        prompt.append("- Do NOT assume context, background, or details not explicitly provided\n");
        prompt.append("- If a section has no relevant content from the board, include the section header but state that no data was found (do NOT skip the section)\n");
        prompt.append("- Do NOT add external knowledge, industry standards, or best practices unless directly referenced in the board\n");
        prompt.append("- Do NOT create specific timelines, sprint numbers, or project phases unless explicitly mentioned on the board\n");
        prompt.append(
                "- Focus on synthesizing what IS actually present on the board, not what SHOULD be present\n");
        prompt.append(
                "- When content is organized in sections/frames, respect that grouping in your analysis\n\n");

        prompt.append("CRITICAL OUTPUT RULES:\n");
        prompt.append("- NO reasoning, thinking, or XML tags in output\n");
        prompt.append("- NO meta-commentary about the analysis process\n");
        prompt.append("- Start immediately with **EXECUTIVE OVERVIEW**\n");
        prompt.append("- Return ONLY the formatted summary text\n");
        prompt.append("- Include ALL 6 sections even if some have 'no data found' messages\n");
        prompt.append("- Ensure every sentence is properly formatted with correct punctuation\n");
        prompt.append("- Length: 400-600 words\n\n");

        // Unlike the retrospective prompt, this one ends with a newline after the final
        // instruction.
        prompt.append("Generate the collaboration board summary now:\n");

        return prompt.toString();
    }

    /**
     * [COLLAB BOARD] Build action items extraction prompt
     */
    private String buildCollabBoardActionItemsPrompt(Map<String, Object> data, CanvasBoard board, String userPrompt) {
        StringBuilder prompt = new StringBuilder();

        // No board metadata is added here. The model sees only the user context and the board
        // structure.
        prompt.append(
                "You are an expert project manager. Extract all actionable tasks and action items from this collaboration board.\n\n");
        prompt.append(
                "🚨 CRITICAL RULE: ONLY extract action items explicitly present in the board data below. Do NOT invent tasks, owners, or deadlines that are not clearly stated.\n\n");

        // User's additional context/instructions (if provided)
        if (userPrompt != null && !userPrompt.trim().isEmpty()) {
            prompt.append("🎯 USER'S ADDITIONAL CONTEXT/INSTRUCTIONS:\n");
            prompt.append(userPrompt.trim()).append("\n\n");
            prompt.append("Make sure to incorporate the user's context above when extracting action items.\n\n");
        }

        // Append the board content structure
        appendBoardDataStructure(prompt, data);

        // Task instruction
        prompt.append("TASK:\n");
        prompt.append("Extract and list all actionable tasks, to-dos, and action items from the board content.\n\n");

        prompt.append("FORMAT:\n");
        prompt.append("Return as a numbered list. For each action item include:\n");
        prompt.append("- Clear action description\n");
        // Owner, priority and deadline are requested only when the board states them. The rules
        // below fill a missing owner with a fixed placeholder.
        prompt.append("- Owner/assignee if mentioned\n");
        prompt.append("- Priority if indicated (High/Medium/Low)\n");
        prompt.append("- Any deadlines or timeframes mentioned\n\n");

        prompt.append("CRITICAL SENTENCE FORMATTING RULES:\n");
        prompt.append(
                "- NEVER start an item with punctuation (no commas, colons, semicolons at the start)\n");
        prompt.append("- NEVER end a sentence with just a dash '-' or trailing punctuation\n");
        prompt.append("- Every numbered item must be a complete, grammatically correct sentence\n");
        prompt.append("- Start each item with a capital letter after the number\n");
        prompt.append("- End each sentence properly with a period\n\n");

        prompt.append("CRITICAL RULES:\n");
        prompt.append("- ONLY extract explicit action items, tasks, or to-dos from the board content\n");
        prompt.append("- Do NOT invent owners, priorities, or deadlines not explicitly mentioned\n");
        // Every item therefore carries an owner field, even when the board names no one.
        prompt.append("- If no owner mentioned, write 'Owner: Unassigned'\n");
        prompt.append("- Start immediately with the numbered list\n");
        prompt.append("- NO reasoning or meta-commentary\n");
        // This sentence is the only output requested when nothing actionable is found, so the
        // response is never an empty list.
        prompt.append("- If no action items found, state 'No action items were identified on this board.'\n\n");

        prompt.append("Generate the action items list now:\n");

        return prompt.toString();
    }

}
