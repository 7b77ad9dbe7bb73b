/*
 * Turns a raw model reply into a ThemeSummaryContent by trying a fixed cascade in parse. It first
 * binds the whole text with Jackson, then binds a fenced or brace-delimited JSON block, then maps
 * a generic Map shaped as the alternate schema, then one shaped as the standard schema, and last
 * builds a fixed fallback. The typed-binding path runs normalizeNextQuarterOutlook so the outlook
 * fields match what the map-based builder produces. The map-based mappers share extractJsonToMap,
 * getStr and buildNextQuarterOutlookMap. The only shared state is the static ObjectMapper.
 */
package com.bradevan.safe.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.dto.LLMPortfolioSummaryResponse;
import com.bradevan.safe.dto.ThemeLeadershipAttentionItem;
import com.bradevan.safe.dto.ThemeSummaryContent;
import com.bradevan.safe.dto.ThemeTags;
import com.bradevan.safe.dto.ThemeValueDeliveredItem;
import com.bradevan.safe.dto.ThemeValueRemainingItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses theme business value summary response to ThemeSummaryContent model.
 * Supports LLM alternate schema (value_delivered, value_remaining, leadership_attention, next_quarter_outlook).
 */
public final class ThemeSummaryResponseParser {

    /**
     * Left at default settings and shared by all calls; ObjectMapper may be used concurrently once
     * set up, and it is never reconfigured here.
     */
    private static final ObjectMapper OM = new ObjectMapper();

    private ThemeSummaryResponseParser() {}

    /**
     * Parses raw JSON string to ThemeSummaryContent.
     *
     * @param raw raw response content (may include markdown fences)
     * @return parsed content, or null when raw is null/empty/"Unable to generate" prefix
     */
    public static ThemeSummaryContent parse(String raw) {
        // The result is null, not the fallback, for blank input or a reply starting with that
        // phrase, so callers must handle null.
        if (raw == null || raw.trim().isEmpty() || raw.startsWith("Unable to generate")) {
            return null;
        }
        String cleaned = raw.trim();

        // A bound object counts only if isEmpty finds content. For example, "{}" binds to an
        // object with no fields, which is empty, so parsing moves on to the next step.
        ThemeSummaryContent parsed = tryStrictParse(cleaned);
        if (parsed != null && !isEmpty(parsed)) {
            return parsed;
        }

        // This reassigns parsed, so if the fenced or brace span also binds to an empty object,
        // that empty object is what the final line returns instead of the fallback.
        parsed = tryParseFromFenceOrBrace(cleaned);
        if (parsed != null && !isEmpty(parsed)) {
            return parsed;
        }

        // There is no isEmpty check here, because mapAlternateSchema always fills default intent
        // and summary text once it matches.
        ThemeSummaryContent mapped = mapAlternateSchema(cleaned);
        if (mapped != null) {
            return mapped;
        }
        // Reached only when the reply is not alternate-shaped; this returns null unless an intent
        // or summary is present.
        mapped = mapFromStandardMap(cleaned);
        if (mapped != null && !isEmpty(mapped)) {
            return mapped;
        }

        // If no step produced a non-empty object, parsed is the empty object from the fence or
        // brace step if one bound, otherwise the generic fallback.
        return parsed != null ? parsed : createFallback(cleaned);
    }

    /**
     * Any Jackson failure, whether malformed JSON or a field type mismatch, becomes null. The
     * outlook map is normalised in place, so the bound map must be mutable.
     */
    private static ThemeSummaryContent tryStrictParse(String s) {
        try {
            ThemeSummaryContent parsed = OM.readValue(s, ThemeSummaryContent.class);
            if (parsed != null && parsed.getNextQuarterOutlook() != null) {
                normalizeNextQuarterOutlook(parsed.getNextQuarterOutlook());
            }
            return parsed;
        } catch (Exception e) {
            return null;
        }
    }

    /** Builds next quarter outlook map from LLM next_quarter_outlook (title, description, carryover_risks, momentum_areas, recommended_focus). */
    private static Map<String, Object> buildNextQuarterOutlookMap(Map<String, Object> nqoMap) {
        // Builds a fresh map, so only the five known keys can appear. The description is never
        // stored under its own key; it serves only as a fallback for recommended_focus.
        Map<String, Object> outlook = new HashMap<>();
        String title = getStr(nqoMap, "title");
        if (title != null) {
            outlook.put("title", title);
        }
        String desc = getStr(nqoMap, "description");
        Object carryover = nqoMap.get("carryover_risks");
        // For a list, items are trimmed and null items become "", so the list length is kept. A
        // non-blank scalar becomes a one-element list, and a blank or missing value leaves the key
        // out.
        if (carryover instanceof List) {
            List<String> list = new ArrayList<>();
            for (Object o : (List<?>) carryover) {
                list.add(o != null ? o.toString().trim() : "");
            }
            outlook.put("carryover_risks", list);
        } else if (carryover != null && carryover.toString().trim().length() > 0) {
            outlook.put("carryover_risks", Collections.singletonList(carryover.toString().trim()));
        }
        // Follows the same list-or-scalar rule as carryover_risks.
        Object momentum = nqoMap.get("momentum_areas");
        if (momentum instanceof List) {
            List<String> list = new ArrayList<>();
            for (Object o : (List<?>) momentum) {
                list.add(o != null ? o.toString().trim() : "");
            }
            outlook.put("momentum_areas", list);
        } else if (momentum != null && momentum.toString().trim().length() > 0) {
            outlook.put("momentum_areas", Collections.singletonList(momentum.toString().trim()));
        }
        Object focus = nqoMap.get("recommended_focus");
        // For a list, blank items are dropped and the rest are joined with single spaces. For
        // example, ["Ship A", " ", "Fix B "] becomes "Ship A Fix B". An all-blank list stores null
        // and does not fall back to description.
        if (focus instanceof List) {
            List<String> parts = new ArrayList<>();
            for (Object o : (List<?>) focus) {
                if (o != null && o.toString().trim().length() > 0) {
                    parts.add(o.toString().trim());
                }
            }
            outlook.put("recommended_focus", parts.isEmpty() ? null : String.join(" ", parts));
        } else if (focus != null && focus.toString().trim().length() > 0) {
            outlook.put("recommended_focus", focus.toString().trim());
        } else if (desc != null) {
            outlook.put("recommended_focus", desc);
        }
        return outlook;
    }

    /**
     * Changes the bound map in place and keeps any other keys. Only a list recommended_focus is
     * collapsed; a scalar one is left unchanged.
     */
    private static void normalizeNextQuarterOutlook(Map<String, Object> outlook) {
        Object focus = outlook.get("recommended_focus");
        if (focus instanceof List<?>) {
            List<String> parts = new ArrayList<>();
            for (Object o : (List<?>) focus) {
                if (o != null && o.toString().trim().length() > 0) {
                    parts.add(o.toString().trim());
                }
            }
            outlook.put("recommended_focus", parts.isEmpty() ? null : String.join(" ", parts));
        }
        Object carryover = outlook.get("carryover_risks");
        // A non-blank scalar is wrapped in a one-element list. Existing lists are kept without
        // trimming, and blank scalars stay as they are.
        if (carryover != null && !(carryover instanceof List) && carryover.toString().trim().length() > 0) {
            outlook.put("carryover_risks", Collections.singletonList(carryover.toString().trim()));
        }
        Object momentum = outlook.get("momentum_areas");
        if (momentum != null && !(momentum instanceof List) && momentum.toString().trim().length() > 0) {
            outlook.put("momentum_areas", Collections.singletonList(momentum.toString().trim()));
        }
    }

    private static ThemeSummaryContent tryParseFromFenceOrBrace(String cleaned) {
        // Matches an optional "json" tag after the opening fence. The lazy match stops at the
        // first "}" followed by optional whitespace and a closing fence, so nested braces inside
        // the object still match. For example, "```json\n{\"a\":{\"b\":1}}\n```" gives
        // {"a":{"b":1}}.
        Matcher fence = Pattern.compile("(?s)```(?:json)?\\s*(\\{.*?\\})\\s*```").matcher(cleaned);
        if (fence.find()) {
            ThemeSummaryContent c = tryStrictParse(fence.group(1));
            if (c != null) {
                return c;
            }
        }
        // Takes the span from the first "{" to the last "}", dropping prose around it. For
        // example, "Here: {...} thanks" gives "{...}". The check last > 0 also rules out a "}" at
        // index 0.
        int last = cleaned.lastIndexOf('}');
        if (last > 0) {
            int start = cleaned.indexOf('{');
            if (start >= 0 && start < last) {
                ThemeSummaryContent c = tryStrictParse(cleaned.substring(start, last + 1));
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    /** Maps LLM alternate schema (value_delivered and value_remaining as strings, leadership_attention{}, tags[], next_quarter_outlook{}) to ThemeSummaryContent. */
    private static ThemeSummaryContent mapAlternateSchema(String cleaned) {
        // Reads the reply as a loose Map so that values of any JSON type can be inspected before
        // mapping.
        Map<String, Object> map = extractJsonToMap(cleaned);
        if (map == null) {
            return null;
        }
        Object vd = map.get("value_delivered");
        Object vr = map.get("value_remaining");
        Object la = map.get("leadership_attention");
        Object tags = map.get("tags");
        // A single alternate trait is enough to match. A standard-shaped reply whose tags is a
        // list is therefore handled here rather than by mapFromStandardMap.
        boolean alternate = (vd != null && vd instanceof String) || (vr != null && vr instanceof String)
                || (la != null && la instanceof Map) || (tags != null && tags instanceof List);
        if (!alternate) {
            return null;
        }
        ThemeSummaryContent out = new ThemeSummaryContent();
        out.setBusinessIntentInterpretation(getStr(map, "business_intent_interpretation"));
        out.setExecutiveSummary(getStr(map, "executive_summary"));
        // A map quarter_snapshot is passed through unchanged; any other type becomes null.
        out.setQuarterSnapshot(map.get("quarter_snapshot") instanceof Map ? (Map) map.get("quarter_snapshot") : null);
        // The whole value becomes one highlight under outcome type "Theme". This relies on
        // getValueDelivered returning a non-null, mutable list.
        if (vd != null && vd.toString().length() > 0) {
            ThemeValueDeliveredItem item = new ThemeValueDeliveredItem();
            item.setOutcomeType("Theme");
            List<String> hl = new ArrayList<>();
            hl.add(vd.toString());
            item.setHighlights(hl);
            out.getValueDelivered().add(item);
        }
        if (vr != null && vr.toString().length() > 0) {
            ThemeValueRemainingItem item = new ThemeValueRemainingItem();
            item.setOutcomeType("Theme");
            List<String> wl = new ArrayList<>();
            wl.add(vr.toString());
            item.setWhatLeft(wl);
            out.getValueRemaining().add(item);
        }
        // The single object becomes one attention item. "recommendation" is preferred over
        // "recommended_action", and the why and item keys are not read on this path.
        if (la instanceof Map) {
            Map<String, Object> laMap = (Map<String, Object>) la;
            ThemeLeadershipAttentionItem item = new ThemeLeadershipAttentionItem();
            item.setUrgency(getStr(laMap, "urgency"));
            item.setRecommendedAction(getStr(laMap, "recommendation"));
            if (item.getRecommendedAction() == null) {
                item.setRecommendedAction(getStr(laMap, "recommended_action"));
            }
            out.getLeadershipAttention().add(item);
        }
        Object nqo = map.get("next_quarter_outlook");
        if (nqo instanceof Map) {
            out.setNextQuarterOutlook(buildNextQuarterOutlookMap((Map<String, Object>) nqo));
        }
        // The first list element is the health label, the second is the pacing label, and any
        // further elements are ignored. For example, ["At Risk"] gives health "At Risk" and pacing
        // "On Track" from the defaults below.
        ThemeTags t = new ThemeTags();
        if (tags instanceof List) {
            List<?> list = (List<?>) tags;
            if (!list.isEmpty()) t.setPortfolioHealthLabel(list.get(0).toString());
            if (list.size() > 1) t.setQuarterPacingLabel(list.get(1).toString());
            t.setAttentionRequired(false);
        }
        if (t.getPortfolioHealthLabel() == null) t.setPortfolioHealthLabel("Steady Progress");
        if (t.getQuarterPacingLabel() == null) t.setQuarterPacingLabel("On Track");
        out.setTags(t);
        // These defaults make sure an alternate-shaped result is never empty by isEmpty's rules.
        if (out.getBusinessIntentInterpretation() == null) {
            out.setBusinessIntentInterpretation("Theme business value summary.");
        }
        if (out.getExecutiveSummary() == null) {
            out.setExecutiveSummary("No executive summary provided.");
        }
        return out;
    }

    /** Maps standard LLM response (business_intent_interpretation, executive_summary, value_delivered[], value_remaining[], leadership_attention[], tags{}) to ThemeSummaryContent. */
    private static ThemeSummaryContent mapFromStandardMap(String cleaned) {
        // Re-reads the text into a fresh Map, because mapAlternateSchema's map is not passed
        // along.
        Map<String, Object> map = extractJsonToMap(cleaned);
        if (map == null) {
            return null;
        }
        String intent = getStr(map, "business_intent_interpretation");
        String exec = getStr(map, "executive_summary");
        // At least one of intent or summary must be non-empty after trimming; otherwise null lets
        // parse move to its fallback.
        if ((intent == null || intent.isEmpty()) && (exec == null || exec.isEmpty())) {
            return null;
        }
        ThemeSummaryContent out = new ThemeSummaryContent();
        // Only null is replaced by a default; an empty intent is kept when a summary exists.
        out.setBusinessIntentInterpretation(intent != null ? intent : "Theme business value summary.");
        out.setExecutiveSummary(exec != null ? exec : "No executive summary provided.");
        out.setQuarterSnapshot(map.get("quarter_snapshot") instanceof Map ? (Map) map.get("quarter_snapshot") : null);
        Object vd = map.get("value_delivered");
        Object vr = map.get("value_remaining");
        // Entries that are neither strings nor maps map to null and are skipped.
        if (vd instanceof List) {
            for (Object entry : (List<?>) vd) {
                ThemeValueDeliveredItem item = mapToValueDeliveredItem(entry);
                if (item != null) {
                    out.getValueDelivered().add(item);
                }
            }
        }
        if (vr instanceof List) {
            for (Object entry : (List<?>) vr) {
                ThemeValueRemainingItem item = mapToValueRemainingItem(entry);
                if (item != null) {
                    out.getValueRemaining().add(item);
                }
            }
        }
        Object la = map.get("leadership_attention");
        // Unlike the alternate path, this accepts a list of attention items and also reads why and
        // item. Entries that are not maps are skipped.
        if (la instanceof List) {
            for (Object entry : (List<?>) la) {
                if (entry instanceof Map) {
                    Map<String, Object> laMap = (Map<String, Object>) entry;
                    ThemeLeadershipAttentionItem item = new ThemeLeadershipAttentionItem();
                    item.setUrgency(getStr(laMap, "urgency"));
                    item.setRecommendedAction(getStr(laMap, "recommendation"));
                    if (item.getRecommendedAction() == null) {
                        item.setRecommendedAction(getStr(laMap, "recommended_action"));
                    }
                    String why = getStr(laMap, "why");
                    if (why != null) item.setWhy(why);
                    String topic = getStr(laMap, "item");
                    if (topic != null) item.setItem(topic);
                    out.getLeadershipAttention().add(item);
                }
            }
        }
        Object nqo = map.get("next_quarter_outlook");
        if (nqo instanceof Map) {
            out.setNextQuarterOutlook(buildNextQuarterOutlookMap((Map<String, Object>) nqo));
        }
        Object tagsObj = map.get("tags");
        ThemeTags t = new ThemeTags();
        // attention_required is true only for a JSON boolean true; the string "true" gives false.
        if (tagsObj instanceof Map) {
            Map<String, Object> tagsMap = (Map<String, Object>) tagsObj;
            t.setPortfolioHealthLabel(getStr(tagsMap, "portfolio_health_label"));
            t.setQuarterPacingLabel(getStr(tagsMap, "quarter_pacing_label"));
            Object att = tagsMap.get("attention_required");
            t.setAttentionRequired(Boolean.TRUE.equals(att));
        } else if (tagsObj instanceof List) {
            List<?> list = (List<?>) tagsObj;
            if (!list.isEmpty()) t.setPortfolioHealthLabel(list.get(0).toString());
            if (list.size() > 1) t.setQuarterPacingLabel(list.get(1).toString());
        }
        if (t.getPortfolioHealthLabel() == null) t.setPortfolioHealthLabel("Steady Progress");
        if (t.getQuarterPacingLabel() == null) t.setQuarterPacingLabel("On Track");
        out.setTags(t);
        return out;
    }

    /**
     * A string entry becomes a single highlight under "Theme", a map is mapped field by field, and
     * any other type gives null, which the caller skips.
     */
    private static ThemeValueDeliveredItem mapToValueDeliveredItem(Object entry) {
        if (entry == null) return null;
        if (entry instanceof String) {
            ThemeValueDeliveredItem item = new ThemeValueDeliveredItem();
            item.setOutcomeType("Theme");
            List<String> hl = new ArrayList<>();
            hl.add(entry.toString());
            item.setHighlights(hl);
            return item;
        }
        if (!(entry instanceof Map)) return null;
        Map<String, Object> m = (Map<String, Object>) entry;
        ThemeValueDeliveredItem item = new ThemeValueDeliveredItem();
        item.setOutcomeType(getStr(m, "outcome_type"));
        if (item.getOutcomeType() == null) item.setOutcomeType("Theme");
        // Highlights are not trimmed, unlike getStr values, and null items become "". A scalar
        // becomes a one-element list.
        Object hl = m.get("highlights");
        if (hl instanceof List) {
            List<String> list = new ArrayList<>();
            for (Object o : (List<?>) hl) list.add(o != null ? o.toString() : "");
            item.setHighlights(list);
        } else if (hl != null) {
            List<String> list = new ArrayList<>();
            list.add(hl.toString());
            item.setHighlights(list);
        }
        Object ev = m.get("evidence");
        if (ev instanceof List) {
            List<String> list = new ArrayList<>();
            for (Object o : (List<?>) ev) list.add(o != null ? o.toString() : "");
            item.setEvidence(list);
        }
        // referenced_items is always set, to an empty list when it is absent.
        item.setReferencedItems(parseReferencedItems(m.get("referenced_items")));
        return item;
    }

    /**
     * Mirrors mapToValueDeliveredItem, with what_left in place of highlights and blockers in place
     * of evidence.
     */
    private static ThemeValueRemainingItem mapToValueRemainingItem(Object entry) {
        if (entry == null) return null;
        if (entry instanceof String) {
            ThemeValueRemainingItem item = new ThemeValueRemainingItem();
            item.setOutcomeType("Theme");
            List<String> wl = new ArrayList<>();
            wl.add(entry.toString());
            item.setWhatLeft(wl);
            return item;
        }
        if (!(entry instanceof Map)) return null;
        Map<String, Object> m = (Map<String, Object>) entry;
        ThemeValueRemainingItem item = new ThemeValueRemainingItem();
        item.setOutcomeType(getStr(m, "outcome_type"));
        if (item.getOutcomeType() == null) item.setOutcomeType("Theme");
        Object wl = m.get("what_left");
        if (wl instanceof List) {
            List<String> list = new ArrayList<>();
            for (Object o : (List<?>) wl) list.add(o != null ? o.toString() : "");
            item.setWhatLeft(list);
        } else if (wl != null) {
            List<String> list = new ArrayList<>();
            list.add(wl.toString());
            item.setWhatLeft(list);
        }
        Object bl = m.get("blockers");
        if (bl instanceof List) {
            List<String> list = new ArrayList<>();
            for (Object o : (List<?>) bl) list.add(o != null ? o.toString() : "");
            item.setBlockers(list);
        }
        // quarter_risk is trimmed through getStr and stays null when it is absent.
        item.setQuarterRisk(getStr(m, "quarter_risk"));
        item.setReferencedItems(parseReferencedItems(m.get("referenced_items")));
        return item;
    }

    /**
     * Always returns a non-null list. Entries that are not maps are skipped, and missing id, title
     * or type stay null.
     */
    private static List<LLMPortfolioSummaryResponse.ReferencedItem> parseReferencedItems(Object refObj) {
        List<LLMPortfolioSummaryResponse.ReferencedItem> out = new ArrayList<>();
        if (refObj == null || !(refObj instanceof List)) return out;
        for (Object o : (List<?>) refObj) {
            if (o instanceof Map) {
                Map<String, Object> rm = (Map<String, Object>) o;
                LLMPortfolioSummaryResponse.ReferencedItem ri = new LLMPortfolioSummaryResponse.ReferencedItem();
                ri.setId(getStr(rm, "id"));
                ri.setTitle(getStr(rm, "title"));
                ri.setType(getStr(rm, "type"));
                out.add(ri);
            }
        }
        return out;
    }

    /**
     * Trims the value, and non-strings become their toString text. For example, the number 3
     * becomes "3" and a nested map becomes its map text. Missing or null values give null.
     */
    private static String getStr(Map<String, Object> m, String key) {
        Object o = m.get(key);
        return o != null ? o.toString().trim() : null;
    }

    /** Parses raw string to Map, falling back to the JSON inside a markdown fence or between the outer braces. */
    private static Map<String, Object> extractJsonToMap(String s) {
        // A JSON array or scalar reply throws when read as a Map, which sends it to the same
        // fence-then-brace search that tryParseFromFenceOrBrace uses. Each later failure is
        // swallowed, and null means no object could be read.
        try {
            return OM.readValue(s, Map.class);
        } catch (Exception e) {
            Matcher fence = Pattern.compile("(?s)```(?:json)?\\s*(\\{.*?\\})\\s*```").matcher(s);
            if (fence.find()) {
                try {
                    return OM.readValue(fence.group(1), Map.class);
                } catch (Exception ignored) {}
            }
            int last = s.lastIndexOf('}');
            if (last > 0) {
                int start = s.indexOf('{');
                if (start >= 0 && start < last) {
                    try {
                        return OM.readValue(s.substring(start, last + 1), Map.class);
                    } catch (Exception ignored) {}
                }
            }
        }
        return null;
    }

    /**
     * Empty means intent and summary are blank and both value lists are missing or empty. Tags,
     * outlook and leadership attention are ignored, so an object with only tags counts as empty.
     */
    private static boolean isEmpty(ThemeSummaryContent c) {
        boolean noIntent = c.getBusinessIntentInterpretation() == null
                || c.getBusinessIntentInterpretation().trim().isEmpty();
        boolean noExec = c.getExecutiveSummary() == null
                || c.getExecutiveSummary().trim().isEmpty();
        boolean noVd = (c.getValueDelivered() == null || c.getValueDelivered().isEmpty());
        boolean noVr = (c.getValueRemaining() == null || c.getValueRemaining().isEmpty());
        return noIntent && noExec && noVd && noVr;
    }

    /**
     * Uses fixed text and tags flagged for attention, so the UI shows a needs-review state instead
     * of nothing.
     */
    private static ThemeSummaryContent createFallback(String raw) {
        ThemeSummaryContent f = new ThemeSummaryContent();
        String safeMessage = "Summary could not be generated. Please try again later.";
        f.setBusinessIntentInterpretation(safeMessage);
        f.setExecutiveSummary(safeMessage);
        ThemeTags t = new ThemeTags();
        t.setPortfolioHealthLabel("Needs Review");
        t.setQuarterPacingLabel("Unknown");
        t.setAttentionRequired(true);
        f.setTags(t);
        return f;
    }
}
