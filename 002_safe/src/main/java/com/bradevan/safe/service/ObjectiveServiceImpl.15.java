package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.FieldTemplate;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.ItemTypeSchemeRepository;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.collections4.ListUtils;
import org.bson.types.ObjectId;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

    @Autowired
    private BaseItemRepository baseItemRepository;

    @Autowired
    private BaseItemLinkRepository baseItemLinkRepository;

    @Autowired
    private ItemTypeSchemeRepository itemTypeSchemeRepository;

    @Autowired
    private ObjectiveCustomViewRepository objectiveCustomViewRepository;

    /**
     * This is idempotent per theme id. An active link leaves everything unchanged. Otherwise the
     * first archived match is revived, and a new link is created only if none exists. A revived
     * link is already in the objective's list, so only linksToSave receives it. Nothing is saved
     * here.
     */
    private void ensureObjectiveThemeLinkForGroup(BaseItem objective, BaseItem group, List<BaseItemLink> linksToSave) {

        if (objective == null || group == null || linksToSave == null) {

            return;

        }

        // Theme id falls back to "-1" when the group has no linked view

        String themeId = PropertyValidator.isValid(group.getLinkedCustomView()) ? group.getLinkedCustomView() : "-1";

        List<BaseItemLink> objLinks = objective.getBaseItemLinks();

        if (objLinks == null) {

            objective.setBaseItemLinks(new ArrayList<>());

            objLinks = objective.getBaseItemLinks();

        }

        BaseItemLink existingThemeLink = null;

        boolean hasActiveThemeLink = false;

        for (BaseItemLink link : objLinks) {

            if (!EnumKendis.OBJ_THEME_LINK.getCode().equals(link.getLinkType()) || !themeId.equals(link.getThemeId())) {

                continue;

            }

            if (!link.isArchive()) {

                hasActiveThemeLink = true;

                break;

            }

            if (existingThemeLink == null) {

                existingThemeLink = link;

            }

        }

        if (hasActiveThemeLink) {

            return;

        }

        // Reuse an archived link for the same theme instead of creating a new one

        if (existingThemeLink != null) {

            existingThemeLink.setArchive(false);

            linksToSave.add(existingThemeLink);

        } else {

            BaseItemLink themeLink = new BaseItemLink();

            themeLink.setId(ObjectId.get().toString());

            themeLink.setLinkType(EnumKendis.OBJ_THEME_LINK.getCode());

            themeLink.setThemeId(themeId);

            objLinks.add(themeLink);

            linksToSave.add(themeLink);

        }

    }

    /**
     * Adds a pair of links: the child gets a CHILD_OKR link to the parent, and the parent gets a
     * CHILD_OBJECTIVE link to the child. The child's id must be non-null, and self-links are
     * skipped. Existing links are not checked, so a repeated call adds duplicates.
     */
    private void linkObjectiveToObjective(BaseItem child, BaseItem parent, List<BaseItemLink> linksToSave, String sessionId, String sessionBoardId, boolean isSessionBased) throws Exception {

        if (child == null || parent == null) {

            return;

        }

        if (child.getId().equals(parent.getId())) {

            return;

        }

        // 1. Link Child -> Parent (ChildOkr)

        BaseItemLink linkToParent = createBaseItemLink("Objective", "0", sessionId, EnumKendis.CHILD_OKR.getCode(), 1.0);

        linkToParent.setBaseItemId(parent.getId());

        linkToParent.setWeightage(1.0);

        if (isSessionBased && PropertyValidator.isValid(sessionBoardId)) {

            linkToParent.setSessionBoardId(sessionBoardId);

        }

        if (child.getBaseItemLinks() == null) {

            child.setBaseItemLinks(new ArrayList<>());

        }

        child.getBaseItemLinks().add(linkToParent);

        linksToSave.add(linkToParent);

        // 2. Link Parent -> Child (ChildObjective)

        BaseItemLink linkToChild;

        if (isSessionBased && PropertyValidator.isValid(sessionBoardId)) {

            // Explicitly create link for session-based child-parent relationship
            linkToChild = new BaseItemLink();
            linkToChild.setId(ObjectId.get().toString());
            linkToChild.setType("Objective");
            linkToChild.setSessionId(sessionId);
            linkToChild.setSessionBoardId(sessionBoardId);
            linkToChild.setLinkType(EnumKendis.CHILD_OBJECTIVE.getCode());
            linkToChild.setBaseItemId(child.getId());
            linkToChild.setWeightage(1.0);

        } else {

            linkToChild = createBaseItemLink("Objective", "0", sessionId, EnumKendis.CHILD_OBJECTIVE.getCode(), 1.0);

            linkToChild.setBaseItemId(child.getId());

            linkToChild.setWeightage(1.0);

        }

        if (parent.getBaseItemLinks() == null) {

            parent.setBaseItemLinks(new ArrayList<>());

        }

        parent.getBaseItemLinks().add(linkToChild);

        linksToSave.add(linkToChild);

    }

    /**
     * Ids that findByIdIn does not return are skipped silently. Links are saved before the
     * objectives, and the group is saved last even when no objective was found.
     */
    private void linkObjectivesToGroup(List<String> objectiveIds, BaseItem group, String sessionId, String sessionBoardId, boolean isSessionBased) throws Exception {

        if (objectiveIds == null || objectiveIds.isEmpty() || group == null) {

            return;

        }

                List<BaseItemLink> links = new ArrayList<>();

                List<BaseItem> objsToUpdate = new ArrayList<>();

    

                List<BaseItem> objectives = baseItemRepository.findByIdIn(objectiveIds);

                for (BaseItem obj : objectives) {

                    if (obj != null) {

                        linkObjectiveToGroup(obj, group, links, sessionId, sessionBoardId, isSessionBased);

                        objsToUpdate.add(obj);

                    }

                }

    

                if (!links.isEmpty()) {

                    // Links are saved in batches of 1000, and each batch goes to save as one list.
                    ListUtils.partition(links, 1000).forEach(baseItemLinkRepository::save);

                }

                if (!objsToUpdate.isEmpty()) {

                    ListUtils.partition(objsToUpdate, 1000).forEach(baseItemRepository::save);

                }

                baseItemRepository.save(group);

            }

    /**
     * This always builds and saves a new group; nothing is looked up. The group links are saved
     * first, then the group. After that, the returned reverse link is appended to the view and the
     * view is saved. A missing session id becomes "-1" in both meta and links.
     */
    private BaseItem findOrCreateDefaultGroup(ItemType groupType, FieldTemplate groupTemplate, ObjectiveCustomView customView, String syncId, String sessionId, String sessionBoardId, boolean isSessionBased) throws Exception {

        // Create new default group

        BaseItem defaultGroup = createBaseItem("Default Group", "Objective-Group", groupType);

        defaultGroup.setHeaderColor("#f9bf3b"); // Distinct gold color for default group

        // Set status to To Do
        ItemTypeScheme scheme = null;
        if (groupType != null) {
            scheme = itemTypeSchemeRepository.findByItemType(groupType);
        }
        Status defaultStatus = getDefaultToDoStatus(scheme);

        if (defaultStatus != null) {

            defaultGroup.setStatus(defaultStatus);

        }

        // Link to same ObjectiveCustomView - store only ID

        if (customView != null) {

            defaultGroup.setLinkedCustomView(customView.getId());

        }

        // Set metaMap with sessionId, boardId, syncId, teamId, viewId

        Map<String, Object> meta = new HashMap<>();

        meta.put("sessionId", sessionId != null ? sessionId : "-1");

        // boardId is the session board only when session-based and valid; otherwise it repeats
        // sessionId or "-1". For session "s1", board "b1" and session-based, this gives
        // {"sessionId":"s1","boardId":"b1","teamId":0}, plus syncId and viewId when present.
        meta.put("boardId", isSessionBased && PropertyValidator.isValid(sessionBoardId) ? sessionBoardId : (sessionId != null ? sessionId : "-1"));

        if (syncId != null) {

            meta.put("syncId", syncId);

        }

        if (isSessionBased) {

            meta.put("teamId", 0);

        }

        if (customView != null) {

            meta.put("viewId", customView.getId());

        }

        defaultGroup.setMetaMap(new Gson().toJson(meta));

        // Group-to-ObjectiveCustomView link (return for batching)

        List<BaseItemLink> links = new ArrayList<>();

        String linkSessionId = sessionId != null ? sessionId : "-1";

        BaseItemLink rev = createGroupBaseItemLinks(defaultGroup, customView, linkSessionId, sessionBoardId, isSessionBased, links);
    if (!links.isEmpty()) {
        baseItemLinkRepository.save(links);
    }

        defaultGroup = baseItemRepository.save(defaultGroup);

        // Managed View Links (Group -> View)

        if (rev != null && customView != null) {

            if (customView.getBaseItemLinks() == null) {

                customView.setBaseItemLinks(new ArrayList<>());

            }

            customView.getBaseItemLinks().add(rev);

            objectiveCustomViewRepository.save(customView);

        }

        return defaultGroup;

    }

    /**
     * linkedGroupIds must be non-null. The label prefers the linked view's title over the group
     * title. viewTitle appears only when that view is in customViewsMap with a valid title.
     * Missing numbers default to 0.0, except linkedCardWeights, which defaults to 1.0;
     * notifyWatchers defaults to true.
     */
    private HashMap<String, Object> buildGroupPayload(BaseItem group, String workspaceId, Set<String> linkedGroupIds, Map<String, ObjectiveCustomView> customViewsMap) throws Exception {

        HashMap<String, Object> groupMap = new HashMap<>();

        groupMap.put("id", group.getId());

        groupMap.put("rowStatus", group.getRowStatus());

        groupMap.put("source", 0);

        groupMap.put("title", group.getTitle());

        groupMap.put("type", group.getType());

        groupMap.put("sequence", group.getSequence() != null ? group.getSequence().doubleValue() : 0.0);

        groupMap.put("bvPlan", group.getBvPlan() != null ? group.getBvPlan().doubleValue() : 0.0);

        groupMap.put("bvActual", group.getBvActual() != null ? group.getBvActual().doubleValue() : 0.0);

        groupMap.put("isDefaultGroup", group.getIsDefaultGroup() != null ? group.getIsDefaultGroup() : false);

        groupMap.put("notifyWatchers", group.getNotifyWatchers() != null ? group.getNotifyWatchers() : true);

        groupMap.put("linkedCardWeights", group.getLinkedCardWeights() != null ? group.getLinkedCardWeights().doubleValue() : 1.0);

        groupMap.put("includeInFilter", false);

        groupMap.put("parentId", workspaceId);

        groupMap.put("disabled", linkedGroupIds.contains(group.getId()));

        String label = group.getTitle();

        if (PropertyValidator.isValid(group.getLinkedCustomView())) {

            ObjectiveCustomView v = customViewsMap.get(group.getLinkedCustomView());

            if (v != null && PropertyValidator.isValid(v.getTitle())) {

                label = v.getTitle();

                groupMap.put("viewTitle", v.getTitle());

            }

        }

        groupMap.put("label", label);

        return groupMap;

    }

    /**
     * Returns null only for null or blank input. Any other input always gives a map with title,
     * selectedYear and monthly, so callers' instanceof Map checks fail only on null.
     */
    private Object buildTimePeriodFieldValue(Object rawValue) throws Exception {

        if (rawValue == null) {

            return null;

        }

        String str = rawValue.toString().trim();

        if (str.isEmpty()) {

            return null;

        }

        // Extract year

        Integer year = null;

        // The year is the last standalone 4-digit number, with digits split apart at any
        // non-digit. "Q3 2024" gives 2024, while "Q1 24" has no 4-digit token and falls back to
        // the current year.
        String[] tokens = str.replaceAll("[^0-9]", " ").split("\\s+");

        for (int i = tokens.length - 1; i >= 0; i--) {

            if (tokens[i].matches("\\d{4}")) {

                year = Integer.valueOf(tokens[i]);

                break;

            }

        }

        // Remove year to get period part

        String title = str;

        if (year != null) {

            // Every occurrence of the year text is removed, then one trailing '-' or '/' is
            // stripped. "H1-2025" becomes "H1", and "2024" alone becomes "Year".
            title = str.replace(String.valueOf(year), "").trim();

            if (title.endsWith("-") || title.endsWith("/")) {

                title = title.substring(0, title.length() - 1).trim();

            }

            if (title.isEmpty()) {

                title = "Year";

            }

        }

        String u = title.toUpperCase();

        boolean matched = false;

        if (u.equals("Q1") || u.equals("Q2") || u.equals("Q3") || u.equals("Q4")) {

            title = "Q" + u.substring(1);

            matched = true;

        } else if (u.equals("H1") || u.equals("H2")) {

            title = "H" + u.substring(1);

            matched = true;

        } else if (u.equals("YEARLY") || u.equals("YEAR")) {

            title = "Year";

            matched = true;

        } else if (u.equals("MONTHLY")) {

            title = "Monthly";

            matched = true;

        } else {

            String[] ma = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };

            String[] mp = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

            for (int i = 0; i < ma.length; i++) {

                if (u.equals(ma[i])) {

                    title = mp[i];

                    matched = true;

                    break;

                }

            }

        }

        // Any unrecognised period collapses to "Year", so the title is always Q1 to Q4, H1, H2,
        // Year, Monthly or a three-letter month.
        if (!matched) {

            title = "Year";

            if (year == null) {

                year = Integer.valueOf(LocalDate.now().getYear());

            }

        }

        if (year == null) {

            year = Integer.valueOf(LocalDate.now().getYear());

        }

        Map<String, Object> map = new HashMap<>();

        map.put("title", title);

        map.put("selectedYear", year);

        // Monthly is true for "Monthly" and for single months, and false for quarters, halves and
        // Year.
        boolean isMonthly = false;

        u = title.toUpperCase();

        if (u.equals("MONTHLY")) {

            isMonthly = true;

        } else if (u.startsWith("Q") || u.startsWith("H") || u.equals("YEAR") || u.equals("YEARLY")) {

            isMonthly = false;

        } else {

            String[] mn = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };

            for (String m : mn) {

                if (u.equals(m)) {

                    isMonthly = true;

                    break;

                }

            }

        }

        map.put("monthly", isMonthly);

        return map;

    }

    /**
     * Months are 0-based Calendar months, so Q2 uses months 3 to 5 and gives Apr 1 to Jun 30. Each
     * range ends at midnight at the start of its last day, in the default time zone. Returns null
     * for a null or unknown title, or if any step throws.
     */
    private Date[] calculateDatesFromTimePeriod(String timePeriodTitle, int year) throws Exception {

        if (timePeriodTitle == null) {

            return null;

        }

        String p = timePeriodTitle.trim().toUpperCase();

        Calendar cal = Calendar.getInstance();

        try {

            if (p.equals("YEAR") || p.equals("YEARLY")) {

                return new Date[] { getDate(year, 0, 1), getDate(year, 11, 31) };

            }

            if (p.equals("H1")) {

                return new Date[] { getDate(year, 0, 1), getDate(year, 5, 30) };

            }

            if (p.equals("H2")) {

                return new Date[] { getDate(year, 6, 1), getDate(year, 11, 31) };

            }

            if (p.equals("Q1")) {

                return new Date[] { getDate(year, 0, 1), getDate(year, 2, 31) };

            }

            if (p.equals("Q2")) {

                return new Date[] { getDate(year, 3, 1), getDate(year, 5, 30) };

            }

            if (p.equals("Q3")) {

                return new Date[] { getDate(year, 6, 1), getDate(year, 8, 30) };

            }

            if (p.equals("Q4")) {

                return new Date[] { getDate(year, 9, 1), getDate(year, 11, 31) };

            }

            // "Monthly" spans the whole year, the same as "Year".
            if (p.equals("MONTHLY")) {

                return new Date[] { getDate(year, 0, 1), getDate(year, 11, 31) };

            }

            String[] mn = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };

            for (int i = 0; i < mn.length; i++) {

                // For Feb 2024 this is set(2024, 2, 0), which gives Feb 29. For Dec, month 12
                // rolls into January of the next year and day 0 lands on Dec 31.
                if (p.equals(mn[i])) {

                    // Day 0 of the next month is the last day of this month
                    cal.set(year, i + 1, 0);

                    return new Date[] { getDate(year, i, 1), cal.getTime() };

                }

            }

        } catch (Exception e) {

            return null;

        }

        return null;

    }

    /**
     * Returns null if either end is unknown. The range runs from the first day of the start period
     * to the last day of the end period, and their order is not checked. Q3 2024 to Q1 2025 gives
     * Jul 1 2024 to Mar 31 2025.
     */
    private Date[] calculateDatesFromTimePeriodRange(String startTitle, int startYear, String endTitle, int endYear) throws Exception {

        Date[] startRange = calculateDatesFromTimePeriod(startTitle, startYear);
        Date[] endRange = calculateDatesFromTimePeriod(endTitle, endYear);

        if (startRange == null || endRange == null) {

            return null;

        }

        // Start with start range begin, end with end range end

        return new Date[] { startRange[0], endRange[1] };

    }

    /**
     * The Calendar is lenient, so an out-of-range day rolls over: (2024, 1, 31) becomes Mar 2.
     * Callers here pass only valid days.
     */
    private Date getDate(int year, int month, int day) throws Exception {

        Calendar c = Calendar.getInstance();

        c.set(year, month, day, 0, 0, 0);

        c.set(Calendar.MILLISECOND, 0);

        return c.getTime();

    }

    /**
     * Sets only the time-period value; unlike the overload below, it does not fill start and end
     * dates.
     */
    private void setDefaultTimePeriod(Map<String, Object> fields, String fieldKey) throws Exception {

        int currentYear = LocalDate.now().getYear();

        Map<String, Object> defaultTimePeriod = new HashMap<>();

        defaultTimePeriod.put("title", "Year");

        defaultTimePeriod.put("selectedYear", currentYear);

        defaultTimePeriod.put("monthly", false);

        fields.put(fieldKey, defaultTimePeriod);

    }

    private void setDefaultTimePeriod(Map<String, Object> fields, String timePeriodFieldId, String startDateFieldId, String endDateFieldId, Map<String, String> labelToId) throws Exception {

        int currentYear = LocalDate.now().getYear();

        Map<String, Object> defaultTimePeriod = new HashMap<>();

        defaultTimePeriod.put("title", "Year");

        defaultTimePeriod.put("selectedYear", currentYear);

        defaultTimePeriod.put("monthly", false);

        fields.put(timePeriodFieldId, defaultTimePeriod);

        // Auto-populate start/end dates for Year period

        Date[] dates = calculateDatesFromTimePeriod("Year", currentYear);

        if (dates != null) {

            // Explicit ids win, and labelToId is read only when an id is null. Its keys must be
            // the lowercase labels "start date" and "end date". A date with no id either way is
            // left unset.
            String sId = startDateFieldId != null ? startDateFieldId : labelToId.get("start date");

            String eId = endDateFieldId != null ? endDateFieldId : labelToId.get("end date");

            // Dates come from getDate at local midnight but are formatted in UTC with a literal
            // 'Z'. In a zone ahead of UTC the string shows the previous day: Jan 1 at UTC+5:30
            // prints as 2024-12-31T18:30:00.000Z.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            if (sId != null) {

                fields.put(sId, sdf.format(dates[0]));

            }

            if (eId != null) {

                fields.put(eId, sdf.format(dates[1]));

            }

        }

    }

    private String cleanAndValidateHtmlDescription(String html) throws Exception {
        if (html == null || html.trim().isEmpty()) {
            return null;
        }

        // Parse the HTML body fragment
        Document doc = Jsoup.parseBodyFragment(html);
        // Set pretty print to false for cleaner one-liner HTML
        doc.outputSettings().prettyPrint(false);

        // Iterate through all elements and remove comments
        for (Element element : doc.getAllElements()) {
            if (element.childNodeSize() == 0) continue;
            
            // The child list is copied first because Node.remove detaches the node from the live
            // list; removing while iterating that list directly would disturb the iteration.
            List<Node> nodes = new ArrayList<>(element.childNodes());
            for (Node node : nodes) {
                if (node instanceof Comment) {
                    node.remove();
                }
            }
        }

        // Remove empty tags that don't have text or children
        Elements emptyElements = doc.select("p, div, span, li, ul, ol, b, strong, i, em, h1, h2, h3, h4, h5, h6, a");
        // This is one pass in document order, and an element with any child element is kept, so
        // "<p><span></span></p>" becomes "<p></p>". Whitespace-only text does not count as text,
        // so "<p> </p>" is dropped. Tags outside the selector, such as br or img, are never
        // removed.
        for (Element el : emptyElements) {
            if (!el.hasText() && el.children().isEmpty()) {
                el.remove();
            }
        }

        // Get body HTML which contains our cleaned content
        String cleaned = doc.body().html().trim();
        
        // The result is null when the input was blank or nothing survived cleaning, so callers get
        // markup or null, never an empty string.
        return cleaned.isEmpty() ? null : cleaned;
    }

    /**
     * Session-based rows are never modified. Otherwise a missing, unparseable, wrong-year or
     * incompatible KR period is replaced by the parent's raw, unnormalised string. A parent of
     * Year returns before the year check, so a KR in any year is accepted under it.
     */
    private void validateAndFixKrTimePeriod(Map<String, Object> krRow, Map<String, Object> parentRow, boolean isSessionBased) throws Exception {

        if (parentRow == null) {

            return;

        }

        Object parentTimePeriodValue = parentRow.get("Time Period");

        if (parentTimePeriodValue == null) {

            return;

        }

        String parentTimePeriodStr = String.valueOf(parentTimePeriodValue).trim();

        // String.valueOf renders null-like values as "null", so that literal text is treated as
        // empty too.
        if (parentTimePeriodStr.isEmpty() || parentTimePeriodStr.equals("null")) {

            return;

        }

        // Normalize parent value to standard format

        Object parentTimePeriodObj = buildTimePeriodFieldValue(parentTimePeriodStr);

        // Any non-blank parent text yields a map. Unreadable text normalises to Year and returns
        // below.
        if (!(parentTimePeriodObj instanceof Map)) {

            return;

        }

        Map<String, Object> parentTimePeriod = (Map<String, Object>) parentTimePeriodObj;

        String parentTitle = (String) parentTimePeriod.get("title");

        Integer parentYear = (Integer) parentTimePeriod.get("selectedYear");

        if (parentTitle == null || parentYear == null) {

            return;

        }

        // If parent is "Year", KR can have any time period (Q1, Q2, Jan, etc.)

        if ("Year".equalsIgnoreCase(parentTitle)) {

            return;

        }

        // Get KR's time period

        Object krTimePeriodValue = krRow.get("Time Period");

        if (krTimePeriodValue == null) {

            if (isSessionBased) {

                return;

            }

            krRow.put("Time Period", parentTimePeriodStr);

            return;

        }

        String krTimePeriodStr = String.valueOf(krTimePeriodValue).trim();

        if (krTimePeriodStr.isEmpty() || krTimePeriodStr.equals("null")) {

            if (isSessionBased) {

                return;

            }

            krRow.put("Time Period", parentTimePeriodStr);

            return;

        }

        Object krTimePeriodObj = buildTimePeriodFieldValue(krTimePeriodStr);

        if (!(krTimePeriodObj instanceof Map)) {

            if (isSessionBased) {

                return;

            }

            krRow.put("Time Period", parentTimePeriodStr);

            return;

        }

        Map<String, Object> krTimePeriod = (Map<String, Object>) krTimePeriodObj;

        String krTitle = (String) krTimePeriod.get("title");

        Integer krYear = (Integer) krTimePeriod.get("selectedYear");

        if (krTitle == null) {

            if (isSessionBased) {

                return;

            }

            krRow.put("Time Period", parentTimePeriodStr);

            return;

        }

        // Validate: KR year must match parent year

        if (krYear == null || !krYear.equals(parentYear)) {

            if (isSessionBased) {

                return;

            }

            krRow.put("Time Period", parentTimePeriodStr);

            return;

        }

        // Validate period compatibility

        boolean isValid = isValidKrTimePeriodForParent(krTitle, parentTitle);

        if (!isValid) {

            // Invalid KR period - fix it by using parent's time period

            if (isSessionBased) {

                // For session-based, don't auto-fix

                return;

            }

            krRow.put("Time Period", parentTimePeriodStr);

        }

    }

    /**
     * Both titles must be non-null, which the caller checks. A parent of Monthly or a single month
     * accepts any KR period, so only the year check limits it.
     */
    private boolean isValidKrTimePeriodForParent(String krTitle, String parentTitle) throws Exception {

        String krUpper = krTitle.toUpperCase();

        String parentUpper = parentTitle.toUpperCase();

        // If parent is Q1, KR can be Q1, Jan, Feb, Mar

        if ("Q1".equals(parentUpper)) {

            return "Q1".equals(krUpper) || "JAN".equals(krUpper) || "FEB".equals(krUpper) || "MAR".equals(krUpper);

        }

        // If parent is Q2, KR can be Q2, Apr, May, Jun

        if ("Q2".equals(parentUpper)) {

            return "Q2".equals(krUpper) || "APR".equals(krUpper) || "MAY".equals(krUpper) || "JUN".equals(krUpper);

        }

        // If parent is Q3, KR can be Q3, Jul, Aug, Sep

        if ("Q3".equals(parentUpper)) {

            return "Q3".equals(krUpper) || "JUL".equals(krUpper) || "AUG".equals(krUpper) || "SEP".equals(krUpper);

        }

        // If parent is Q4, KR can be Q4, Oct, Nov, Dec

        if ("Q4".equals(parentUpper)) {

            return "Q4".equals(krUpper) || "OCT".equals(krUpper) || "NOV".equals(krUpper) || "DEC".equals(krUpper);

        }

        // If parent is H1, KR must be H1, Q1, Q2, Jan, Feb, Mar, Apr, May, Jun

        if ("H1".equals(parentUpper)) {

            // A KR of Year or Monthly is rejected under any quarter or half.
            return "Q1".equals(krUpper) || "Q2".equals(krUpper) || 

                   "JAN".equals(krUpper) || "FEB".equals(krUpper) || "MAR".equals(krUpper) ||

                   "APR".equals(krUpper) || "MAY".equals(krUpper) || "JUN".equals(krUpper) ||

                   "H1".equals(krUpper);

        }

        // If parent is H2, KR must be H2, Q3, Q4, Jul, Aug, Sep, Oct, Nov, Dec

        if ("H2".equals(parentUpper)) {

            return "Q3".equals(krUpper) || "Q4".equals(krUpper) ||

                   "JUL".equals(krUpper) || "AUG".equals(krUpper) || "SEP".equals(krUpper) ||

                   "OCT".equals(krUpper) || "NOV".equals(krUpper) || "DEC".equals(krUpper) ||

                   "H2".equals(krUpper);

        }

        // For other parent periods, any KR period is accepted

        return true;

    }

}
