/*
 * Static helpers for an ALM integration: they resolve the current user's AlmAccount from the
 * Spring Security principal, tidy strings and build Jira URLs, report the server's time-zone
 * offset, check Jira issue keys, index Status records, map Jira status categories to
 * EnumStatusCategory codes, and build a WIQL work-item query. The only shared state is the
 * compiled JIRA_KEY_PATTERN. The account getters require an authenticated SecureUser principal in
 * the security context, and the query builder requires a parameter map whose value types match the
 * chosen operators.
 */
package com.bradevan.safe.utils;

import com.bradevan.safe.enums.EnumStatusCategory;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.security.core.context.SecurityContextHolder;

public class AlmUtils {

    /**
     * Reads the account cached under "alm" in the principal's context map and returns a fresh,
     * empty AlmAccount rather than null when none is cached; a principal that is not a SecureUser
     * fails the cast.
     */
    public static AlmAccount getALMAcount() {
        final SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        AlmAccount doc = (AlmAccount) secureUser.getUserContextDTO().getContextMap().get("alm");

        if (doc == null) {
            return new AlmAccount();
        }

        return doc;
    }

    public static AlmAccount getALMAcount(String almAccId, AlmAccountRepository almAccountRepository) {
        final SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        AlmAccount doc = (AlmAccount) secureUser.getUserContextDTO().getContextMap().get("alm");

        // The cached account is reused only when its name equals the requested id; any other case,
        // including no cached account, goes to the repository.
        if (doc != null && doc.getName() != null && doc.getName().equals(almAccId)) {
            return doc;
        }

        doc = almAccountRepository.findOne(almAccId);
        return doc;
    }

    public static String cleanText(String text) {

        // Runs of characters other than letters, digits, underscore, hyphen and caret collapse to
        // one underscore, since ^ inside the class is literal; "My Team!" becomes "My_Team_";
        // invalid input is returned unchanged.
        if (PropertyValidator.isValid(text)) {
            return text.replaceAll("[^a-zA-Z^0-9^_\\^-]+", "_");
        }

        return text;
    }

    public static String replaceWhiteSpaces(String text, String replacement) {

        if (PropertyValidator.isValid(text)) {
            // Each run of whitespace becomes one replacement, so "a  \tb" with "-" gives "a-b".
            return text.replaceAll("\\s+", replacement);
        }

        return text;
    }

    public static String getJiraBrowseURL(String baseURL) {

        if (PropertyValidator.isValid(baseURL)) {
            // All trailing slashes are stripped before "/browse" is added, so "base//" becomes
            // "base/browse".
            return baseURL.replaceAll("(\\/)+$", "") + "/browse";
        }

        return baseURL;
    }

    public static Integer getServerTimeZone() {
        // Get current calendar using default time zone and locale
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // The offset in milliseconds, DST included, is turned into minutes and negated: a zone at
        // UTC+02:00 gives 7,200,000 ms, 120 minutes, and a result of -120.
        return ((calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) / 1000) / 60) * -1;
    }

    /**
     * The whole key must match: one or more letters or digits, a hyphen, then digits, so
     * "PMPT21-78" passes and "PMPT-7a" does not.
     */
    private static final Pattern JIRA_KEY_PATTERN = Pattern.compile("[A-Za-z0-9]+-\\d+");

    public static Boolean isValidJiraKey(String jKey) {
        // A null key throws NullPointerException from Pattern.matcher.
        final Matcher matcher = JIRA_KEY_PATTERN.matcher(jKey);
        return matcher.matches();
    }

    public static void main(String[] args) {
        // Prints the check result for a sample key to standard error.
        System.err.println(AlmUtils.isValidJiraKey("PMPT21-78"));
    }

    public static Map<String, Status> convertStatusListToMap(List<Status> statuses) {
        final Map<String, Status> statusMap = new HashMap<String, Status>();
        if (PropertyValidator.isValid(statuses)) {
            for (Status st : statuses) {
                // The key joins item type, Jira project key, issue type id, status id and tenant
                // with underscores; null fields appear as the text "null", and a later status with
                // the same key replaces the earlier one.
                String key = st.getItemType() + "_"
                        + st.getJiraProjKey() + "_"
                        + st.getJiraIssueTypeId() + "_"
                        + st.getJiraStatusId() + "_"
                        + st.getTenant();
                statusMap.put(key, st);
            }
        }

        return statusMap;
    }

    /**
     * Case-insensitive: "indeterminate" maps to the in-progress code, "done" to the done code, and
     * everything else, null included, to the open code.
     */
    public static String getMappedStatusCategory(String key) {
        if (key != null) {
            if (key.equalsIgnoreCase("indeterminate")) {
                return EnumStatusCategory.INPROGRESS.getCode();
            } else if (key.equalsIgnoreCase("done")) {
                return EnumStatusCategory.DONE.getCode();
            } else if (key.equalsIgnoreCase("undefined")) {
                return EnumStatusCategory.OPEN.getCode();
            } else {
                return EnumStatusCategory.OPEN.getCode();
            }
        } else {
            return EnumStatusCategory.OPEN.getCode();
        }
    }

    // Doubles single quotes so a value cannot break out of a WIQL string literal
    private static String escapeWiqlValue(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Each of iterationPathOp, areaPathOp and stateOp defaults to "="; with "IN" or "NOTIN" the
     * matching value must be a List<String>, otherwise a String, or the cast fails.
     */
    public static String createWIQLQuery(Map<String, Object> params) {
        StringBuilder wiqlQuery = new StringBuilder();

        String iterationPathOp = (String) params.get("iterationPathOp");
        String areaPathOp = (String) params.get("areaPathOp");
        String stateOp = (String) params.get("stateOp");

        if (iterationPathOp == null) {
            iterationPathOp = "=";
        }
        if (areaPathOp == null) {
            areaPathOp = "=";
        }
        if (stateOp == null) {
            stateOp = "=";
        }

        String iterationPath = "";
        if (iterationPathOp.equals("IN") || iterationPathOp.equals("NOTIN")) {
            final List<String> _iterationPath = (List<String>) params.get("iterationPath");
            iterationPath = "";
            // List values become a parenthesised, quoted list: ["A","B"] gives ('A','B'), and an
            // empty list gives just ")".
            for (String ip : _iterationPath) {
                if (iterationPath.length() == 0) {
                    iterationPath = "('" + escapeWiqlValue(ip) + "'";
                } else {
                    iterationPath = iterationPath + ",'" + escapeWiqlValue(ip) + "'";
                }
            }
            iterationPath = iterationPath + ")";
        } else {
            final String _iterationPath = (String) params.get("iterationPath");
            iterationPath = "'" + escapeWiqlValue(_iterationPath) + "'";
        }
        String areaPath = null;
        // Area path and state filters are built only when their value is present; iterationPath is
        // always used.
        if (areaPathOp != null && params.get("areaPath") != null) {
            if (areaPathOp.equals("IN") || areaPathOp.equals("NOTIN")) {
                final List<String> _areaPath = (List<String>) params.get("areaPath");
                areaPath = "";
                for (String ip : _areaPath) {
                    if (areaPath.length() == 0) {
                        areaPath = "('" + escapeWiqlValue(ip) + "'";
                    } else {
                        areaPath = areaPath + ",'" + escapeWiqlValue(ip) + "'";
                    }
                }
                areaPath = areaPath + ")";
            } else {
                final String _areaPath = (String) params.get("areaPath");
                areaPath = "'" + escapeWiqlValue(_areaPath) + "'";
            }

        }

        String state = null;
        if (stateOp != null && params.get("state") != null) {
            if (stateOp.equals("IN") || stateOp.equals("NOTIN")) {
                final List<String> _state = (List<String>) params.get("state");
                state = "";
                for (String ip : _state) {
                    if (state.length() == 0) {
                        state = "('" + escapeWiqlValue(ip) + "'";
                    } else {
                        state = state + ",'" + escapeWiqlValue(ip) + "'";
                    }
                }
                state = state + ")";
            } else {
                final String _state = (String) params.get("state");
                state = "'" + escapeWiqlValue(_state) + "'";
            }
        }

        String teamProject = (String) params.get("teamProject");
        String workItemType = (String) params.get("workItemType");

        wiqlQuery.append("SELECT\n");
        wiqlQuery.append("        [System.Id],\n");
        wiqlQuery.append("        [System.WorkItemType],\n");
        wiqlQuery.append("        [System.Title],\n");
        wiqlQuery.append("        [System.AssignedTo],\n");
        wiqlQuery.append("        [System.State],\n");
        wiqlQuery.append("        [System.AreaPath],\n");
        wiqlQuery.append("        [System.Tags],\n");
        wiqlQuery.append("        [System.CommentCount]\n");
        wiqlQuery.append("      FROM workitems\n");
        wiqlQuery.append("      WHERE\n");
        wiqlQuery.append("        [System.WorkItemType] = ").append("'").append(escapeWiqlValue(workItemType)).append("'");
        // An iteration operator other than the five handled adds no iteration clause; NOT is
        // placed before the field because the negated operators are written as "AND NOT ...
        // IN/UNDER".
        if (iterationPathOp.equals("NOTIN")) {
            wiqlQuery.append("\n        ").append("AND NOT [System.IterationPath] IN ").append(iterationPath);
        } else if (iterationPathOp.equals("IN")) {
            wiqlQuery.append("\n        ").append("AND [System.IterationPath] IN ").append(iterationPath);
        } else if (iterationPathOp.equals("UNDER")) {
            wiqlQuery.append("\n        ").append("AND [System.IterationPath] UNDER ").append(iterationPath);
        } else if (iterationPathOp.equals("NOTUNDER")) {
            wiqlQuery.append("\n        ").append("AND NOT [System.IterationPath] UNDER ").append(iterationPath);
        } else if (iterationPathOp.equals("=")) {
            wiqlQuery.append("\n        ").append("AND [System.IterationPath] = ").append(iterationPath);
        }

        // PropertyValidator decides whether the built area path is usable, so a missing value
        // skips the clause.
        if (PropertyValidator.isValid(areaPath)) {
            if (areaPathOp.equals("NOTIN")) {
                wiqlQuery.append("\n        ").append("AND NOT [System.AreaPath] IN ").append(areaPath);
            } else if (areaPathOp.equals("IN")) {
                wiqlQuery.append("\n        ").append("AND [System.AreaPath] IN ").append(areaPath);
            } else if (areaPathOp.equals("UNDER")) {
                wiqlQuery.append("\n        ").append("AND [System.AreaPath] UNDER ").append(areaPath);
            } else if (areaPathOp.equals("NOTUNDER")) {
                wiqlQuery.append("\n        ").append("AND NOT [System.AreaPath] UNDER ").append(areaPath);
            } else if (areaPathOp.equals("=")) {
                wiqlQuery.append("\n        ").append("AND [System.AreaPath] = ").append(areaPath);
            }
        }
        // State accepts only NOTIN, IN and "="; UNDER-style operators add no state clause.
        if (PropertyValidator.isValid(state)) {
            if (stateOp.equals("NOTIN")) {
                wiqlQuery.append("\n        ").append("AND NOT [System.State] IN ").append(state);
            } else if (stateOp.equals("IN")) {
                wiqlQuery.append("\n        ").append("AND [System.State] IN ").append(state);
            } else if (stateOp.equals("=")) {
                wiqlQuery.append("\n        ").append("AND [System.State] = ").append(state);
            }
        }

        // The team-project filter is always last, and results are ordered by last change, oldest
        // first.
        wiqlQuery.append("\n        ").append("AND [System.TeamProject] = ").append("'").append(escapeWiqlValue(teamProject)).append("'");
        wiqlQuery.append("\n      ORDER BY [System.ChangedDate] ASC");
        return wiqlQuery.toString();
    }
}
