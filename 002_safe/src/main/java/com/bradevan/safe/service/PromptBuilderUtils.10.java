package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.CanvasBoard;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Builds plain-text prompts for a language model. The class holds no fields, so one shared
 * instance can serve concurrent calls.
 */
@Component
public class PromptBuilderUtils {

    /**
     * Builds the meeting-notes prompt. A null or blank userPrompt adds no context block, and a
     * given one is trimmed.
     */
    private String buildCollabBoardMeetingNotesPrompt(Map<String, Object> data, CanvasBoard board, String userPrompt) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("You are an expert meeting facilitator. Format this collaboration board content as professional meeting notes.\n\n");

        // The rule points to the board data "below", so the board block must stay after this line.
        prompt.append("🚨 CRITICAL RULE: ONLY use information explicitly present in the board data below. ");
        prompt.append("Do NOT invent meeting details, attendees, dates, or decisions that are not clearly stated.\n\n");

        if (userPrompt != null && !userPrompt.trim().isEmpty()) {
            prompt.append("🎯 USER'S ADDITIONAL CONTEXT/INSTRUCTIONS:\n");
            prompt.append(userPrompt.trim()).append("\n\n");
            prompt.append("Make sure to incorporate the user's context above when formatting the meeting notes.\n\n");
        }

        // The board data goes ahead of TASK, so the structure and rules that follow can refer to
        // content already shown.
        appendBoardDataStructure(prompt, data);

        prompt.append("TASK:\n");
        prompt.append("Format the board content as structured meeting notes/minutes.\n\n");
        prompt.append("STRUCTURE:\n");
        prompt.append("**MEETING SUMMARY**\nBrief overview (2-3 sentences)\n\n");
        prompt.append("**KEY DISCUSSION POINTS**\n- Main topics discussed\n\n");
        prompt.append("**DECISIONS MADE**\n- Key decisions and outcomes\n\n");
        prompt.append("**ACTION ITEMS**\n1. Numbered list of tasks\n\n");
        prompt.append("**NEXT STEPS**\n- Follow-up actions\n\n");

        prompt.append("CRITICAL SENTENCE FORMATTING RULES:\n");
        prompt.append("- NEVER start a sentence or bullet with punctuation (no commas, colons, semicolons at the start)\n");
        prompt.append("- NEVER end a sentence with just a dash '-' or trailing punctuation\n");
        prompt.append("- Every bullet point must be a complete, grammatically correct sentence\n");
        prompt.append("- Start each bullet point with a capital letter after the dash\n");
        prompt.append("- End each sentence properly with a period\n\n");

        prompt.append("CRITICAL ANTI-HALLUCINATION RULES:\n");
        prompt.append("- ONLY use information explicitly present on the board\n");
        prompt.append("- Do NOT invent attendees, dates, times, locations, or meeting details\n");
        prompt.append("- Do NOT create decisions that aren't explicitly mentioned\n");
        prompt.append("- Do NOT assume action item owners unless clearly stated\n");
        prompt.append("- If key information is missing, acknowledge it (e.g., 'Attendees not specified')\n");
        prompt.append("- Base discussion points ONLY on actual content from the board\n");
        prompt.append("- Use **bold** for headers\n");
        prompt.append("- Start immediately with **MEETING SUMMARY**\n");
        // The model is told to write "No items found" in an empty section instead of dropping it,
        // so all five headings are always requested.
        prompt.append("- Include ALL sections - if no data exists for a section, state 'No items found' instead of leaving empty\n\n");
        prompt.append("Generate the meeting notes now:\n");

        return prompt.toString();
    }

    /**
     * Builds the risk prompt in the same order as the meeting-notes prompt. A null or blank
     * userPrompt adds no context block.
     */
    private String buildCollabBoardRisksPrompt(Map<String, Object> data, CanvasBoard board, String userPrompt) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("You are an expert risk analyst. Identify potential risks, blockers, and concerns from this collaboration board.\n\n");

        // "Below" refers to the board block appended after the optional user context.
        prompt.append("🚨 CRITICAL RULE: ONLY identify risks, blockers, and concerns explicitly mentioned or strongly implied in the board data below. ");
        prompt.append("Do NOT invent risks not present in the content.\n\n");

        if (userPrompt != null && !userPrompt.trim().isEmpty()) {
            prompt.append("🎯 USER'S ADDITIONAL CONTEXT/INSTRUCTIONS:\n");
            prompt.append(userPrompt.trim()).append("\n\n");
            prompt.append("Make sure to incorporate the user's context above when identifying risks.\n\n");
        }

        appendBoardDataStructure(prompt, data);

        prompt.append("TASK:\n");
        prompt.append("Identify and categorize risks, blockers, issues, and concerns mentioned on the board.\n\n");
        prompt.append("FORMAT:\n");
        prompt.append("**HIGH PRIORITY RISKS**\n- Risk description and potential impact\n\n");
        prompt.append("**MEDIUM PRIORITY CONCERNS**\n- Concern description\n\n");
        prompt.append("**BLOCKERS & DEPENDENCIES**\n- Items blocking progress\n\n");
        prompt.append("**MITIGATION SUGGESTIONS**\n- Recommended actions (only if risks are clear)\n\n");

        prompt.append("CRITICAL SENTENCE FORMATTING RULES:\n");
        prompt.append("- NEVER start a bullet with punctuation (no commas, colons, semicolons at the start)\n");
        prompt.append("- NEVER end a sentence with just a dash '-' or trailing punctuation\n");
        prompt.append("- Every bullet point must be a complete, grammatically correct sentence\n");
        prompt.append("- Start each bullet point with a capital letter after the dash\n");
        prompt.append("- End each sentence properly with a period\n\n");

        prompt.append("CRITICAL RULES:\n");
        prompt.append("- ONLY identify risks explicitly mentioned or strongly implied in the board content\n");
        prompt.append("- Do NOT invent risks not present in the content\n");
        // Severity depends on the wording found on the board, so the model gets no numeric scale.
        prompt.append("- Categorize by severity based on language used (urgent, critical, blocker, etc.)\n");
        // The wording for an empty category differs from the meeting-notes prompt's "No items
        // found".
        prompt.append("- Include ALL sections - if no items for a section, state 'No items identified for this category.'\n");
        prompt.append("- Start immediately with **HIGH PRIORITY RISKS**\n\n");
        prompt.append("Generate the risk assessment now:\n");

        return prompt.toString();
    }

    /**
     * Builds the custom prompt, in which the instructions come after the board data. The rule at
     * "board data above" depends on that order.
     */
    private String buildCollabBoardCustomPrompt(Map<String, Object> data, CanvasBoard board, String customPrompt) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("You are an expert analyst. Analyze this collaboration board based on the custom instructions provided.\n\n");

        prompt.append("🚨 CRITICAL RULE: ONLY use information explicitly present in the board data below. ");
        prompt.append("Do NOT invent, assume, or extrapolate any information not directly provided.\n\n");

        appendBoardDataStructure(prompt, data);

        prompt.append("CUSTOM INSTRUCTIONS:\n");
        // Only null gets the default instruction. An empty or blank customPrompt is appended as it
        // is, untrimmed, which leaves the CUSTOM INSTRUCTIONS section empty.
        prompt.append(customPrompt != null ? customPrompt : "Analyze the board content.").append("\n\n");

        prompt.append("CRITICAL SENTENCE FORMATTING RULES:\n");
        prompt.append("- NEVER start a sentence or bullet with punctuation (no commas, colons, semicolons at the start)\n");
        prompt.append("- NEVER end a sentence with just a dash '-' or trailing punctuation\n");
        prompt.append("- Every bullet point must be a complete, grammatically correct sentence\n");
        prompt.append("- Start each bullet point with a capital letter after the dash\n");
        prompt.append("- End each sentence properly with a period\n\n");

        prompt.append("CRITICAL ANTI-HALLUCINATION RULES:\n");
        prompt.append("- ONLY use information explicitly present in the board data above - do NOT assume or invent content\n");
        prompt.append("- Do NOT invent details, names, dates, metrics, or any contextual information\n");
        prompt.append("- Do NOT add external knowledge, assumptions, or best practices unless referenced in the board\n");
        prompt.append("- Do NOT create action items, decisions, or conclusions not evident from the content\n");
        // The model gets a fixed sentence to use when the request asks for something the board
        // lacks.
        prompt.append("- If the custom request asks for information not present, state 'This information is not available on the board.'\n");
        prompt.append("- Follow the custom instructions while staying strictly grounded in the actual content\n");
        prompt.append("- If a section has no relevant data, state that explicitly instead of leaving it empty\n");
        prompt.append("- Start immediately with your analysis\n\n");
        prompt.append("Generate the analysis now:\n");

        return prompt.toString();
    }

    /**
     * This reads the keys boardTitle, totalItems, containers, ungroupedNotes and ungroupedText
     * from data, which must be non-null. A missing title or count is written as "null". A non-list
     * value under a list key fails with ClassCastException.
     */
    private void appendBoardDataStructure(StringBuilder prompt, Map<String, Object> data) {
        prompt.append("BOARD INFORMATION:\n");
        prompt.append("- Title: ").append(data.get("boardTitle")).append("\n");
        prompt.append("- Total Items: ").append(data.get("totalItems")).append("\n\n");

        // Each container is a map with a "text" entry and an optional "children" list of maps that
        // also carry "text".
        List<Map<String, Object>> containers = (List<Map<String, Object>>) data.get("containers");
        if (containers != null && !containers.isEmpty()) {
            prompt.append("ORGANIZED SECTIONS (").append(containers.size()).append(" containers):\n\n");
            // Sections are numbered from 1, and items restart at 1 inside each section and are
            // indented three spaces. Two containers give "1. SECTION" and "2. SECTION", each
            // followed by its own "1.", "2." item lines.
            for (int i = 0; i < containers.size(); i++) {
                Map<String, Object> container = containers.get(i);
                prompt.append((i + 1)).append(". SECTION: \"").append(container.get("text")).append("\"\n");

                List<Map<String, Object>> children = (List<Map<String, Object>>) container.get("children");
                // A container with a null or empty children list still gets its SECTION line and
                // trailing blank line.
                if (children != null && !children.isEmpty()) {
                    prompt.append("   Contains ").append(children.size()).append(" items:\n");
                    for (int j = 0; j < children.size(); j++) {
                        Map<String, Object> child = children.get(j);
                        prompt.append("   ").append((j + 1)).append(". ").append(child.get("text")).append("\n");
                    }
                }
                prompt.append("\n");
            }
        }

        List<Map<String, Object>> ungroupedNotes = (List<Map<String, Object>>) data.get("ungroupedNotes");
        List<Map<String, Object>> ungroupedText = (List<Map<String, Object>>) data.get("ungroupedText");

        // The UNGROUPED ITEMS heading appears only when at least one of the two lists has entries.
        // Notes are listed before text items, both as unnumbered dashes, and an entry without
        // "text" prints "null".
        if ((ungroupedNotes != null && !ungroupedNotes.isEmpty()) || (ungroupedText != null && !ungroupedText.isEmpty())) {
            prompt.append("UNGROUPED ITEMS:\n");
            if (ungroupedNotes != null) {
                for (Map<String, Object> note : ungroupedNotes) {
                    prompt.append("- ").append(note.get("text")).append("\n");
                }
            }
            if (ungroupedText != null) {
                for (Map<String, Object> text : ungroupedText) {
                    prompt.append("- ").append(text.get("text")).append("\n");
                }
            }
            prompt.append("\n");
        }
    }

    /**
     * Switching on a String throws NullPointerException when editType is null, so callers must
     * pass a value. An unknown value falls through to the default branch.
     */
    public String buildQuickEditPrompt(String textContent, String editType, String customPrompt) {
        StringBuilder prompt = new StringBuilder();

        // A null or whitespace-only textContent switches to generate mode. That mode has no
        // ORIGINAL TEXT section, and its rules ask for new content instead of an edit.
        boolean isGenerateMode = textContent == null || textContent.trim().isEmpty();

        prompt.append("You are Charlie, an expert writing assistant for collaborative whiteboards. ");

        if (isGenerateMode) {
            prompt.append("Your task is to generate content according to the user's request.\n\n");

            prompt.append("RULES:\n");
            prompt.append("- Return ONLY the generated content, no explanations or comments\n");
            prompt.append("- Create clear, concise, and useful content\n");
            prompt.append("- Format appropriately for a sticky note (keep it focused)\n");
            prompt.append("- Do not add quotes around the text\n\n");

            prompt.append("TASK:\n");
        } else {
            prompt.append("Your task is to quickly edit the provided text according to the user's request.\n\n");

            prompt.append("RULES:\n");
            prompt.append("- Return ONLY the edited text, no explanations or comments\n");
            prompt.append("- Preserve the core meaning and intent\n");
            prompt.append("- Keep the same approximate length unless requested otherwise\n");
            prompt.append("- Do not add quotes around the text\n\n");

            prompt.append("ORIGINAL TEXT:\n");
            // textContent is appended untrimmed, so its leading and trailing whitespace reaches
            // the model.
            prompt.append(textContent).append("\n\n");

            prompt.append("TASK:\n");
        }

        switch (editType) {
            case "rewrite":
                prompt.append("Rewrite this text for better clarity and readability while preserving all key information.");
                break;
            case "grammar":
                prompt.append("Fix all grammar and spelling errors. Improve sentence structure if needed.");
                break;
            case "tone_friendly":
                prompt.append("Rewrite this in a friendly, warm, and approachable tone.");
                break;
            case "tone_professional":
                prompt.append("Rewrite this in a professional, formal, and business-appropriate tone.");
                break;
            case "tone_business":
                prompt.append("Rewrite this in a clear, business-focused tone emphasizing outcomes and value.");
                break;
            case "tone_fun":
                prompt.append("Rewrite this in a fun, engaging, and energetic tone.");
                break;
            case "translate_es":
                prompt.append("Translate this text to Spanish. Maintain the tone and style.");
                break;
            case "translate_fr":
                prompt.append("Translate this text to French. Maintain the tone and style.");
                break;
            case "translate_de":
                prompt.append("Translate this text to German. Maintain the tone and style.");
                break;
            case "translate_zh":
                prompt.append("Translate this text to Simplified Chinese. Maintain the tone and style.");
                break;
            case "translate_ja":
                prompt.append("Translate this text to Japanese. Maintain the tone and style.");
                break;
            case "custom":
                // A null or blank custom instruction falls back to a generic request. A non-blank
                // one is trimmed before it is appended.
                if (customPrompt != null && !customPrompt.trim().isEmpty()) {
                    prompt.append(customPrompt.trim());
                } else {
                    prompt.append("Improve this text.");
                }
                break;
            // The fallback wording depends on the mode. This is the last branch, so it needs no
            // break.
            default:
                if (isGenerateMode) {
                    prompt.append("Generate helpful content for a sticky note.");
                } else {
                    prompt.append("Improve the clarity and quality of this text.");
                }
        }

        // The prompt ends on the output label with no trailing newline. The label matches the
        // mode, so the reply follows directly after it.
        if (isGenerateMode) {
            prompt.append("\n\nGENERATED CONTENT:");
        } else {
            prompt.append("\n\nEDITED TEXT:");
        }

        return prompt.toString();
    }

    /**
     * userPrompt is appended unchecked, so null becomes the literal text "null". stylePreference
     * is skipped only when null or exactly empty.
     */
    public String buildTemplateGenerationPrompt(String userPrompt, String stylePreference) {
        StringBuilder prompt = new StringBuilder();

        prompt.append("You are Charlie, an expert visual collaboration assistant specializing in creating board templates. ");
        prompt.append("Your task is to generate a structured template with frames and sticky notes based on the user's description.\n\n");

        prompt.append("### Available Colors\n\n");
        prompt.append("**Frame Colors** (use darker/saturated colors - frame headers will have white text):\n");
        prompt.append("RECOMMENDED for frames: #F2C920 (Gold), #F38B38 (Orange), #83CC62 (Green), ");
        prompt.append("#EB536C (Red), #58BBB3 (Teal), #E27DAD (Pink), #5DD0F8 (Blue), ");
        prompt.append("#AF71BA (Purple), #687AFF (Blue)\n");
        prompt.append("AVOID for frames: #F2F4F6 (too light), #FCFAA2 (too light), #CCF780 (too light)\n\n");
        prompt.append("**Note Colors** (any color works - notes have dark text):\n");
        prompt.append("#F2F4F6 (Light Gray), #FCFAA2 (Yellow), #CCF780 (Light Green), #F2C920 (Gold), ");
        prompt.append("#BEDC45 (Lime), #F38B38 (Orange), #83CC62 (Green), #EB536C (Red), ");
        prompt.append("#58BBB3 (Teal), #E27DAD (Pink), #5DD0F8 (Light Blue), #F9C1D9 (Light Pink), ");
        prompt.append("#96BFF3 (Sky Blue), #AF71BA (Purple), #687AFF (Blue)\n\n");

        prompt.append("### Design Guidelines\n\n");
        prompt.append("1. **Frame Sizing:**\n");
        prompt.append("   - Width: 350-500px (typically 400px)\n");
        prompt.append("   - Height: 400-700px (typically 500px)\n");
        prompt.append("   - Maintain consistent sizing for similar frames\n\n");

        prompt.append("2. **Spacing:**\n");
        prompt.append("   - Minimum 60px between frames horizontally\n");
        prompt.append("   - Minimum 80px between frames vertically\n");
        prompt.append("   - Start first frame at (100, 100) for top-left positioning\n\n");

        prompt.append("3. **Content Inside Frames:**\n");
        prompt.append("   - Add 2-4 sample sticky notes per frame\n");
        prompt.append("   - Sticky notes are best for: bullet points, tasks, ideas, feedback\n");
        prompt.append("   - Note size: 180x180px (square sticky notes)\n");
        prompt.append("   - Relative position from frame's top-left: start at (20, 50) with spacing\n");
        prompt.append("   - Vertical spacing between notes: 200px\n");
        prompt.append("   - Horizontal spacing between notes (if multiple columns): 200px\n");
        prompt.append("   - Use sticky notes (category: 'note') for most templates\n\n");

        prompt.append("4. **Color Harmony:**\n");
        prompt.append("   - Use complementary colors for adjacent frames\n");
        prompt.append("   - Use lighter colors (#FCFAA2, #CCF780, #F9C1D9) for positive/creative sections\n");
        prompt.append("   - Use warmer colors (#EB536C, #F38B38) for risks/challenges\n");
        prompt.append("   - Use cooler colors (#58BBB3, #96BFF3, #AF71BA) for analytical sections\n\n");

        prompt.append("5. **Layout Patterns:**\n");
        prompt.append("   - Linear (left-to-right): For processes, timelines, workflows\n");
        prompt.append("   - Grid (2x2 or 3x3): For comparisons, categories, SWOT\n");
        prompt.append("   - Radial: For brainstorming with central theme\n\n");

        prompt.append("### User Request\n\n");
        prompt.append(userPrompt).append("\n\n");

        // This uses isEmpty without trim, so a whitespace-only preference still adds a Style
        // Preference section.
        if (stylePreference != null && !stylePreference.isEmpty()) {
            prompt.append("### Style Preference\n\n");
            prompt.append(stylePreference).append("\n\n");
        }

        prompt.append("### Output Format\n\n");
        // The sample frames follow the column formula given further down. Column 2 sits at x = 100
        // + 600 = 700. With width 400 that leaves a 200px gap, and with the largest allowed width
        // of 450 it leaves 150px, which is the "minimum 150px visual gap" quoted to the model.
        prompt.append("Return a JSON object with this EXACT structure:\n\n");
        prompt.append("{\n");
        prompt.append("  \"templateName\": \"Template Name\",\n");
        prompt.append("  \"description\": \"Brief explanation of the template's purpose and how to use it (2-3 sentences)\",\n");
        prompt.append("  \"frames\": [\n");
        prompt.append("    {\n");
        prompt.append("      \"title\": \"Column 1\",\n");
        prompt.append("      \"color\": \"#58BBB3\",\n");
        prompt.append("      \"position\": {\"x\": 100, \"y\": 100},\n");
        prompt.append("      \"size\": {\"width\": 400, \"height\": 600},\n");
        prompt.append("      \"notes\": [\n");
        prompt.append("        {\n");
        prompt.append("          \"text\": \"Sample note text (actionable, specific, or example)\",\n");
        prompt.append("          \"color\": \"#FCFAA2\",\n");
        prompt.append("          \"relativePosition\": {\"x\": 20, \"y\": 60}\n");
        prompt.append("        }\n");
        prompt.append("      ]\n");
        prompt.append("    },\n");
        prompt.append("    {\n");
        prompt.append("      \"title\": \"Column 2\",\n");
        prompt.append("      \"color\": \"#83CC62\",\n");
        prompt.append("      \"position\": {\"x\": 700, \"y\": 100},\n");
        prompt.append("      \"size\": {\"width\": 400, \"height\": 600},\n");
        prompt.append("      \"notes\": [\n");
        prompt.append("        {\n");
        prompt.append("          \"text\": \"Another sample note\",\n");
        prompt.append("          \"color\": \"#CCF780\",\n");
        prompt.append("          \"relativePosition\": {\"x\": 20, \"y\": 60}\n");
        prompt.append("        }\n");
        prompt.append("      ]\n");
        prompt.append("    }\n");
        prompt.append("  ]\n");
        prompt.append("}\n\n");

        prompt.append("### Critical Rules\n\n");
        prompt.append("- Return ONLY the JSON object, starting with { and ending with }\n");
        // The model may return the JSON wrapped in ```json fences, so whatever reads the reply has
        // to accept both fenced and bare JSON.
        prompt.append("- You may wrap it in ```json ... ``` markdown blocks if needed\n");
        prompt.append("- Do NOT add any explanations before or after the JSON\n");
        prompt.append("- All positions must be integers (no decimals)\n");
        prompt.append("- Use color codes EXACTLY as listed above (with # symbol)\n");
        prompt.append("- **IMPORTANT: Frame headers will display with WHITE text, so use DARKER colors (#58BBB3, #83CC62, #F38B38, etc)**\n");
        prompt.append("- Avoid light colors (#F2F4F6, #FCFAA2, #CCF780) for frames as they won't contrast with white text\n");
        prompt.append("- **Frame sizing:** Use width 350-450px, height 500-700px for column-like frames\n");
        prompt.append("- **Frame spacing (CRITICAL):** For column layouts, use this formula:\n");
        prompt.append("  - Column 1: x = 100\n");
        // Each column is 600px to the right of the previous one: 100, 700, 1300, and so on.
        prompt.append("  - Column 2: x = previous_x + 600 (e.g., 100 + 600 = 700)\n");
        prompt.append("  - Column 3: x = previous_x + 600 (e.g., 700 + 600 = 1300)\n");
        prompt.append("  - Column 4+: continue adding 600px between each column\n");
        prompt.append("  - This ensures adequate spacing between frames (minimum 150px visual gap)\n");
        // The first note's y of 60–80 is measured from the frame's top-left, below the white-text
        // header.
        prompt.append("- **Note positioning:** First note should start at y:60-80 (below header), vertical spacing 200-220px between notes\n");
        prompt.append("- Ensure no frames overlap\n");
        prompt.append("- Sample note text should be placeholder content that guides users\n");
        prompt.append("- Description should explain the template's purpose and usage\n");
        prompt.append("- Generate at least 2-4 notes per frame\n\n");

        prompt.append("Generate the template JSON now:");

        return prompt.toString();
    }
}
