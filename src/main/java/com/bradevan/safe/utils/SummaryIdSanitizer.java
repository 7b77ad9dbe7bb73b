/*
 * Strips 24-hex-digit and hyphenated UUID tokens from the free-text fields of portfolio and theme
 * summaries, and separately rewrites known ids in theme summaries as quoted titles. Both paths
 * walk the same shape: the top-level strings, then the nested section lists, then the loosely
 * typed quarter-snapshot and next-quarter-outlook maps, changing objects in place through setters
 * and map puts. Title replacement first collects id-to-title pairs from the referenced items of
 * value-delivered and value-remaining entries, then applies them to every text field. Nothing here
 * enforces an order, but running sanitizeThemeSummary first deletes any ObjectId- or UUID-shaped
 * id before it could be turned into a title.
 */
package com.bradevan.safe.utils;

import com.bradevan.safe.dto.LLMPortfolioSummaryResponse;
import com.bradevan.safe.dto.PortfolioLeadershipAttentionItem;
import com.bradevan.safe.dto.ThemeLeadershipAttentionItem;
import com.bradevan.safe.dto.ThemeSummaryContent;
import com.bradevan.safe.dto.ThemeValueDeliveredItem;
import com.bradevan.safe.dto.ThemeValueRemainingItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Removes ObjectId- and UUID-shaped identifiers from summary text fields,
 * and replaces ids of referenced items with their titles.
 */
public final class SummaryIdSanitizer {

    /**
     * Word boundaries on both ends mean exactly 24 hex digits standing alone match, while a
     * 25-digit hex run, or 24 digits joined to other letters, digits or underscores, is left
     * intact.
     */
    private static final Pattern OBJECT_ID_PATTERN = Pattern.compile(
            "\\b[a-fA-F0-9]{24}\\b");

    /**
     * Matches the 8-4-4-4-12 hyphenated layout in either letter case; only the outer ends need a
     * word boundary, since the hyphens fix the inner structure.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile(
            "\\b[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}\\b");

    /**
     * All members are static, so the class is never instantiated.
     */
    private SummaryIdSanitizer() {}

    /**
     * Null and empty input come back unchanged. Any other input is whitespace-normalised even if
     * no id is found, so newlines and tabs become single spaces. For example, "Epic 1a2b…(24 hex)
     * , , done" becomes "Epic , , done" after removal and then "Epic, done" after cleanup.
     */
    public static String sanitize(String text) {
        if (text == null || text.isEmpty()) return text;
        String out = OBJECT_ID_PATTERN.matcher(text).replaceAll("");
        out = UUID_PATTERN.matcher(out).replaceAll("");
        out = cleanupWhitespace(out);
        return out;
    }

    /**
     * A null list becomes a new empty list and an empty list is returned as the same instance.
     * Otherwise a new list is built, keeping null elements in their positions.
     */
    public static List<String> sanitizeList(List<String> list) {
        if (list == null || list.isEmpty()) return list != null ? list : new ArrayList<>();
        List<String> out = new ArrayList<>(list.size());
        for (String s : list) {
            out.add(s != null ? sanitize(s) : s);
        }
        return out;
    }

    /**
     * Sanitizes portfolio summary content in-place.
     */
    public static void sanitizePortfolioSummary(LLMPortfolioSummaryResponse r) {
        // A null response is a no-op; every nested part is checked before use because any of them
        // may be absent.
        if (r == null) return;
        r.setBusinessIntentInterpretation(sanitize(r.getBusinessIntentInterpretation()));
        r.setExecutiveSummary(sanitize(r.getExecutiveSummary()));
        // The snapshot map is modified through its own put calls rather than replaced, so the
        // response keeps the same map instance.
        if (r.getQuarterSnapshot() != null) {
            sanitizeQuarterSnapshot(r.getQuarterSnapshot());
        }
        if (r.getValueDelivered() != null) {
            for (LLMPortfolioSummaryResponse.ValueSection vs : r.getValueDelivered()) {
                // Each list is replaced only when present, so an absent list stays null instead of
                // becoming the empty list sanitizeList would return for null.
                if (vs.getHighlights() != null) vs.setHighlights(sanitizeList(vs.getHighlights()));
                if (vs.getEvidence() != null) vs.setEvidence(sanitizeList(vs.getEvidence()));
            }
        }
        if (r.getValueRemaining() != null) {
            for (LLMPortfolioSummaryResponse.ValueRemainingSection vrs : r.getValueRemaining()) {
                if (vrs.getWhatLeft() != null) vrs.setWhatLeft(sanitizeList(vrs.getWhatLeft()));
                if (vrs.getBlockers() != null) vrs.setBlockers(sanitizeList(vrs.getBlockers()));
                // No guard is needed here because sanitize passes null straight through.
                vrs.setQuarterRisk(sanitize(vrs.getQuarterRisk()));
            }
        }
        if (r.getLeadershipAttention() != null) {
            for (PortfolioLeadershipAttentionItem la : r.getLeadershipAttention()) {
                la.setItem(sanitize(la.getItem()));
                la.setWhy(sanitize(la.getWhy()));
                la.setRecommendedAction(sanitize(la.getRecommendedAction()));
                // Portfolio leadership items carry an evidence list; the theme variant below has
                // none to clean.
                if (la.getEvidence() != null) la.setEvidence(sanitizeList(la.getEvidence()));
            }
        }
        if (r.getNextQuarterOutlook() != null) {
            sanitizeNextQuarterOutlook(r.getNextQuarterOutlook());
        }
    }

    /**
     * Replaces ids of the theme's referenced items with their quoted titles
     * throughout the theme summary content, in-place.
     */
    public static void replaceIdsWithTitlesInThemeSummary(ThemeSummaryContent c) {
        if (c == null) return;
        // If no referenced item has both an id and a non-empty title, the map is empty and the
        // content is left untouched.
        Map<String, String> idToTitle = buildThemeIdToTitleMap(c);
        if (idToTitle.isEmpty()) return;

        c.setBusinessIntentInterpretation(replaceIdsInString(c.getBusinessIntentInterpretation(), idToTitle));
        c.setExecutiveSummary(replaceIdsInString(c.getExecutiveSummary(), idToTitle));

        if (c.getQuarterSnapshot() != null) {
            replaceIdsInQuarterSnapshot(c.getQuarterSnapshot(), idToTitle);
        }
        if (c.getValueDelivered() != null) {
            for (ThemeValueDeliveredItem vd : c.getValueDelivered()) {
                if (vd.getHighlights() != null) vd.setHighlights(replaceIdsInList(vd.getHighlights(), idToTitle));
                if (vd.getEvidence() != null) vd.setEvidence(replaceIdsInList(vd.getEvidence(), idToTitle));
            }
        }
        if (c.getValueRemaining() != null) {
            for (ThemeValueRemainingItem vr : c.getValueRemaining()) {
                if (vr.getWhatLeft() != null) vr.setWhatLeft(replaceIdsInList(vr.getWhatLeft(), idToTitle));
                if (vr.getBlockers() != null) vr.setBlockers(replaceIdsInList(vr.getBlockers(), idToTitle));
                vr.setQuarterRisk(replaceIdsInString(vr.getQuarterRisk(), idToTitle));
            }
        }
        if (c.getLeadershipAttention() != null) {
            for (ThemeLeadershipAttentionItem la : c.getLeadershipAttention()) {
                la.setItem(replaceIdsInString(la.getItem(), idToTitle));
                la.setWhy(replaceIdsInString(la.getWhy(), idToTitle));
                la.setRecommendedAction(replaceIdsInString(la.getRecommendedAction(), idToTitle));
            }
        }
        if (c.getNextQuarterOutlook() != null) {
            replaceIdsInNextQuarterOutlook(c.getNextQuarterOutlook(), idToTitle);
        }
    }

    /**
     * When the same id appears twice, the later put wins, so a value-remaining title replaces a
     * value-delivered one. Entries with a null or empty title are skipped, so a quoted title is
     * never empty.
     */
    private static Map<String, String> buildThemeIdToTitleMap(ThemeSummaryContent c) {
        Map<String, String> idToTitle = new LinkedHashMap<>();
        if (c.getValueDelivered() != null) {
            for (ThemeValueDeliveredItem vd : c.getValueDelivered()) {
                if (vd.getReferencedItems() != null) {
                    for (LLMPortfolioSummaryResponse.ReferencedItem ref : vd.getReferencedItems()) {
                        if (ref.getId() != null && ref.getTitle() != null && !ref.getTitle().isEmpty()) {
                            idToTitle.put(ref.getId(), ref.getTitle());
                        }
                    }
                }
            }
        }
        if (c.getValueRemaining() != null) {
            for (ThemeValueRemainingItem vr : c.getValueRemaining()) {
                if (vr.getReferencedItems() != null) {
                    for (LLMPortfolioSummaryResponse.ReferencedItem ref : vr.getReferencedItems()) {
                        if (ref.getId() != null && ref.getTitle() != null && !ref.getTitle().isEmpty()) {
                            idToTitle.put(ref.getId(), ref.getTitle());
                        }
                    }
                }
            }
        }
        return idToTitle;
    }

    /**
     * Replacement is plain substring matching with no word boundaries, so an id is replaced
     * wherever its characters appear, including inside a longer token.
     */
    private static String replaceIdsInString(String text, Map<String, String> idToTitle) {
        if (text == null || text.isEmpty() || idToTitle == null || idToTitle.isEmpty()) return text;
        String out = text;
        // Sort by ID length descending so longer IDs are replaced first
        List<String> idsByLengthDesc = new ArrayList<>(idToTitle.keySet());
        // Longest ids go first: with ids "ab12" and "ab123", doing "ab12" first would leave
        // "ab123" as "'T'3" and the longer id could no longer be found. The sort is stable, so
        // equal-length ids keep the map's order.
        idsByLengthDesc.sort(Comparator.comparingInt(String::length).reversed());
        for (String id : idsByLengthDesc) {
            if (id == null || id.isEmpty()) continue;
            String title = idToTitle.get(id);
            // Single quotes inside the title are doubled before wrapping, so the title Bob's plan
            // is inserted as 'Bob''s plan'.
            String replacement = "'" + (title != null ? title.replace("'", "''") : "") + "'";
            out = out.replace(id, replacement);
        }
        return out;
    }

    /**
     * Mirrors sanitizeList. When the map is empty, the given list instance is returned unchanged
     * rather than copied.
     */
    private static List<String> replaceIdsInList(List<String> list, Map<String, String> idToTitle) {
        if (list == null || list.isEmpty() || idToTitle == null || idToTitle.isEmpty()) {
            return list != null ? list : new ArrayList<>();
        }
        List<String> out = new ArrayList<>(list.size());
        for (String s : list) {
            out.add(s != null ? replaceIdsInString(s, idToTitle) : s);
        }
        return out;
    }

    /**
     * Only these snake_case keys are rewritten. A missing key, or a value of another type, is left
     * alone. List values are taken to hold strings; a non-string element would throw
     * ClassCastException when iterated.
     */
    @SuppressWarnings("unchecked")
    private static void replaceIdsInQuarterSnapshot(Map<String, Object> snapshot, Map<String, String> idToTitle) {
        if (snapshot == null || idToTitle == null || idToTitle.isEmpty()) return;
        Object v = snapshot.get("key_observation");
        if (v instanceof String) snapshot.put("key_observation", replaceIdsInString((String) v, idToTitle));
        v = snapshot.get("planned_this_quarter");
        if (v instanceof List) snapshot.put("planned_this_quarter", replaceIdsInList((List<String>) v, idToTitle));
        v = snapshot.get("achieved_this_quarter");
        if (v instanceof List) snapshot.put("achieved_this_quarter", replaceIdsInList((List<String>) v, idToTitle));
        v = snapshot.get("at_risk_this_quarter");
        if (v instanceof List) snapshot.put("at_risk_this_quarter", replaceIdsInList((List<String>) v, idToTitle));
    }

    /**
     * Same approach as the snapshot, with the outlook's own key set: one string field and two
     * string lists.
     */
    @SuppressWarnings("unchecked")
    private static void replaceIdsInNextQuarterOutlook(Map<String, Object> nqo, Map<String, String> idToTitle) {
        if (nqo == null || idToTitle == null || idToTitle.isEmpty()) return;
        Object v = nqo.get("recommended_focus");
        if (v instanceof String) nqo.put("recommended_focus", replaceIdsInString((String) v, idToTitle));
        v = nqo.get("carryover_risks");
        if (v instanceof List) nqo.put("carryover_risks", replaceIdsInList((List<String>) v, idToTitle));
        v = nqo.get("momentum_areas");
        if (v instanceof List) nqo.put("momentum_areas", replaceIdsInList((List<String>) v, idToTitle));
    }

    /**
     * Sanitizes theme summary content in-place.
     */
    public static void sanitizeThemeSummary(ThemeSummaryContent c) {
        // Same traversal as sanitizePortfolioSummary, adapted to theme types. Leadership items
        // here are cleaned only in their three string fields.
        if (c == null) return;
        c.setBusinessIntentInterpretation(sanitize(c.getBusinessIntentInterpretation()));
        c.setExecutiveSummary(sanitize(c.getExecutiveSummary()));
        if (c.getQuarterSnapshot() != null) {
            sanitizeQuarterSnapshot(c.getQuarterSnapshot());
        }
        if (c.getValueDelivered() != null) {
            for (ThemeValueDeliveredItem vd : c.getValueDelivered()) {
                if (vd.getHighlights() != null) vd.setHighlights(sanitizeList(vd.getHighlights()));
                if (vd.getEvidence() != null) vd.setEvidence(sanitizeList(vd.getEvidence()));
            }
        }
        if (c.getValueRemaining() != null) {
            for (ThemeValueRemainingItem vr : c.getValueRemaining()) {
                if (vr.getWhatLeft() != null) vr.setWhatLeft(sanitizeList(vr.getWhatLeft()));
                if (vr.getBlockers() != null) vr.setBlockers(sanitizeList(vr.getBlockers()));
                vr.setQuarterRisk(sanitize(vr.getQuarterRisk()));
            }
        }
        if (c.getLeadershipAttention() != null) {
            for (ThemeLeadershipAttentionItem la : c.getLeadershipAttention()) {
                la.setItem(sanitize(la.getItem()));
                la.setWhy(sanitize(la.getWhy()));
                la.setRecommendedAction(sanitize(la.getRecommendedAction()));
            }
        }
        if (c.getNextQuarterOutlook() != null) {
            sanitizeNextQuarterOutlook(c.getNextQuarterOutlook());
        }
    }

    /**
     * The caller checks the map for null, so this helper assumes a non-null snapshot.
     */
    @SuppressWarnings("unchecked")
    private static void sanitizeQuarterSnapshot(Map<String, Object> snapshot) {
        Object v = snapshot.get("key_observation");
        if (v instanceof String) snapshot.put("key_observation", sanitize((String) v));
        v = snapshot.get("planned_this_quarter");
        if (v instanceof List) snapshot.put("planned_this_quarter", sanitizeList((List<String>) v));
        v = snapshot.get("achieved_this_quarter");
        if (v instanceof List) snapshot.put("achieved_this_quarter", sanitizeList((List<String>) v));
        v = snapshot.get("at_risk_this_quarter");
        if (v instanceof List) snapshot.put("at_risk_this_quarter", sanitizeList((List<String>) v));
    }

    /**
     * The caller also guarantees a non-null map here; key handling matches
     * sanitizeQuarterSnapshot.
     */
    @SuppressWarnings("unchecked")
    private static void sanitizeNextQuarterOutlook(Map<String, Object> nqo) {
        Object v = nqo.get("recommended_focus");
        if (v instanceof String) nqo.put("recommended_focus", sanitize((String) v));
        v = nqo.get("carryover_risks");
        if (v instanceof List) nqo.put("carryover_risks", sanitizeList((List<String>) v));
        v = nqo.get("momentum_areas");
        if (v instanceof List) nqo.put("momentum_areas", sanitizeList((List<String>) v));
    }

    /**
     * Cleans up the gaps left by removed ids. Runs of whitespace become one space, then a pair of
     * commas or periods separated only by whitespace collapses to one, and the ends are trimmed.
     * Each replaceAll is a single left-to-right pass over non-overlapping matches, so "a, , , b"
     * becomes "a, , b" rather than "a, b".
     */
    private static String cleanupWhitespace(String s) {
        if (s == null) return s;
        s = s.replaceAll("\\s+", " ");
        s = s.replaceAll("\\s*,\\s*,", ",");
        s = s.replaceAll("\\s*\\.\\s*\\.", ".");
        return s.trim();
    }
}
