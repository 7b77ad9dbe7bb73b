package com.bradevan.safe.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audit trail for backlog mutations, sprint/bucket assignments, and archival paths.
 *
 * Writes to the "freshen_audit" named SLF4J logger.
 *
 * Every public method wraps its work in try/catch and swallows errors,
 * so logging never aborts the caller.
 */
public final class FreshenAuditLogger {

    /**
     * Logging configuration selects these entries by this name; renaming it detaches them from any
     * appender set up for "freshen_audit".
     */
    private static final Logger AUDIT = LoggerFactory.getLogger("freshen_audit");

    // Upper bound for any single free-text argument.
    private static final int MAX_FIELD_LEN = 500;

    private FreshenAuditLogger() {
    }

    public static void logImport(String companyPrefix, String boardId, String featureKey,
                                 String itemId, String jiraKey, String reason) {
        try {
            // Tags are space-padded to the width of ARCHIVE so the fields after them line up
            // across entry kinds.
            AUDIT.info("[{}] IMPORT  board={} feature={} itemId={} jiraKey={} reason={}",
                    safe(companyPrefix), safe(boardId), safe(featureKey),
                    safe(itemId), safe(jiraKey), safe(reason));
        } catch (Exception ignore) {
            // logging must never abort callers
        }
    }

    public static void logUpdate(String companyPrefix, String boardId, String itemId,
                                 String jiraKey, String diffs) {
        try {
            // Diffs are wrapped in quotes so text containing spaces still reads as one field.
            AUDIT.info("[{}] UPDATE  board={} itemId={} jiraKey={} diffs=\"{}\"",
                    safe(companyPrefix), safe(boardId), safe(itemId),
                    safe(jiraKey), safe(diffs));
        } catch (Exception ignore) {
        }
    }

    /**
     * Binding an item to a team / container.
     */
    public static void logSprintBind(String companyPrefix, String itemId, String jiraKey,
                                     String teamId, String containerId, String reason) {
        try {
            AUDIT.info("[{}] BIND    itemId={} jiraKey={} team={} container={} reason={}",
                    safe(companyPrefix), safe(itemId), safe(jiraKey),
                    safe(teamId), safe(containerId), safe(reason));
        } catch (Exception ignore) {
        }
    }

    /**
     * Assigning an item to a bucket item.
     */
    public static void logBucketAssign(String companyPrefix, String boardId, String itemId,
                                       String jiraKey, String bucketItemId, String reason) {
        try {
            AUDIT.info("[{}] BUCKET  board={} itemId={} jiraKey={} bucket={} reason={}",
                    safe(companyPrefix), safe(boardId), safe(itemId),
                    safe(jiraKey), safe(bucketItemId), safe(reason));
        } catch (Exception ignore) {
        }
    }

    public static void logArchive(String companyPrefix, String boardId, String itemId,
                                  String jiraKey, String reason) {
        try {
            AUDIT.info("[{}] ARCHIVE board={} itemId={} jiraKey={} reason={}",
                    safe(companyPrefix), safe(boardId), safe(itemId),
                    safe(jiraKey), safe(reason));
        } catch (Exception ignore) {
        }
    }

    public static void logOrphan(String companyPrefix, String boardId, String itemId,
                                 String jiraKey, String reason) {
        try {
            AUDIT.info("[{}] ORPHAN  board={} itemId={} jiraKey={} reason={}",
                    safe(companyPrefix), safe(boardId), safe(itemId),
                    safe(jiraKey), safe(reason));
        } catch (Exception ignore) {
        }
    }

    /**
     * Replace control characters with spaces and truncate. Prevents log injection + pathological sizes.
     */
    private static String safe(String s) {
        // Null becomes "-" so an absent value still leaves a visible placeholder in its field.
        if (s == null) return "-";
        // \p{Cntrl} covers ASCII control characters including CR, LF and tab, so every entry stays
        // on one line.
        String cleaned = s.replaceAll("\\p{Cntrl}", " ");
        if (cleaned.length() > MAX_FIELD_LEN) {
            // Output is at most 501 characters. For example, a 600-character input keeps its first
            // 500 and gains one ellipsis character.
            cleaned = cleaned.substring(0, MAX_FIELD_LEN) + "\u2026";
        }
        return cleaned;
    }
}
