package com.bradevan.safe.service;

import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

    @Autowired
    private StatusRepository statusRepository;

    private boolean passesFilter(BaseItem objective, FilterContext ctx) throws Exception {
        boolean matchResponsible = true;
        boolean matchStatus = true;
        boolean matchCollections = true;
        boolean matchTeams = true;
        boolean matchSearch = true;

        // The current-theme check runs first and returns false at once, so the remaining filters
        // are never evaluated for an item outside the anchor theme. Items whose type is null or
        // "KR" (any case) are not checked here and go on to the other filters.
        if (ctx.hasCurrentThemeOnlyFilter()) {
            // Only non-KR items are checked against the current theme; KRs skip this check.
            if (objective.getType() != null && !"KR".equalsIgnoreCase(objective.getType())) {
                // Only non-archived OBJ_THEME_LINK links count, and ids are compared as trimmed
                // strings, so a numeric theme id 42 matches an anchor " 42 ".
                boolean belongsToCurrentTheme = PropertyValidator.isValid(objective.getBaseItemLinks())
                        && objective.getBaseItemLinks().stream()
                        .anyMatch(link -> EnumKendis.OBJ_THEME_LINK.getCode().equals(link.getLinkType())
                                && PropertyValidator.isValid(link.getThemeId())
                                && String.valueOf(link.getThemeId()).trim().equals(String.valueOf(ctx.currentThemeId).trim())
                                && !link.isArchive());
                if (!belongsToCurrentTheme) {
                    return false;
                }
            }
        }

        if (ctx.hasResponsibles()) {
            String responsibleId = null;
            // The responsible is read only for type "Objective-Committed" or "KR", matched
            // case-sensitively here. Any other type leaves responsibleId null, so the item fails
            // an active responsibles filter. The field value must be a map carrying an "id" entry.
            if ("Objective-Committed".equals(objective.getType())
                    && PropertyValidator.isValid(objective.getFields())
                    && objective.getFields().containsKey(ctx.responsibleFieldId)) {
                responsibleId = (String) ((Map<?, ?>) objective.getFields().get(ctx.responsibleFieldId)).get("id");
            } else if ("KR".equals(objective.getType())
                    && PropertyValidator.isValid(objective.getFields())
                    && objective.getFields().containsKey(ctx.krResponsibleFieldId)) {
                responsibleId = (String) ((Map<?, ?>) objective.getFields().get(ctx.krResponsibleFieldId)).get("id");
            }

            matchResponsible = responsibleId != null && filterIdListContains(ctx.responsibles, responsibleId);
        }

        if (ctx.hasStatuses()) {
            matchStatus = PropertyValidator.isValid(objective.getStatus());
            if (matchStatus) {
                // Status titles take precedence over ids when the lookup found any. A status with
                // a different id but the same title, ignoring case, also matches. Ids are compared
                // only when the title lookup returned nothing or failed.
                if (PropertyValidator.isValid(ctx.statusFilterTitlesNormalized)) {
                    String objectiveStatusTitle = objective.getStatus().getTitle();
                    matchStatus = PropertyValidator.isValid(objectiveStatusTitle)
                            && filterStatusTitleListContains(ctx.statusFilterTitlesNormalized, objectiveStatusTitle);
                } else {
                    matchStatus = filterIdListContains(ctx.statuses, objective.getStatus().getId());
                }
            }
        }

        if (ctx.hasCollections()) {
            matchCollections = false;
            if (PropertyValidator.isValid(objective.getBaseItemLinks())) {
                for (BaseItemLink link : objective.getBaseItemLinks()) {
                    if (PropertyValidator.isValid(link)
                            && !link.isArchive()
                            && EnumKendis.ART_LINK_OBJECTIVE.getCode().equalsIgnoreCase(link.getLinkType())
                            && PropertyValidator.isValid(link.getSessionId())
                            && filterIdListContains(ctx.collections, link.getSessionId())) {
                        matchCollections = true;
                        break;
                    }
                }
            }
        }

        boolean matchThemes = true;
        if (ctx.hasThemes()) {
            // KRs leave matchThemes true, so they always pass the themes filter. Non-KR items with
            // no links fail it.
            boolean isKr = objective.getType() != null && "KR".equalsIgnoreCase(objective.getType());
            if (!isKr) {
                if (PropertyValidator.isValid(objective.getBaseItemLinks())) {
                    // Compare normalized ids and skip archived links.
                    matchThemes = objective.getBaseItemLinks().stream()
                            .anyMatch(link -> EnumKendis.OBJ_THEME_LINK.getCode().equals(link.getLinkType())
                                    && PropertyValidator.isValid(link.getThemeId())
                                    && filterIdListContains(ctx.themes, link.getThemeId())
                                    && !link.isArchive());
                } else {
                    matchThemes = false;
                }
            }
            LOGGER.debug("[THEME-DEBUG] passesFilter: key={} type={} isKr={} matchThemes={} themesCount={}",
                    objective.getKey(), objective.getType(), isKr, matchThemes,
                    ctx.themes != null ? ctx.themes.size() : 0);
        }

        // Filter by Teams (Equipes)
        if (ctx.hasTeams() && PropertyValidator.isValid(objective.getFields())) {
            Map<String, Object> fields = objective.getFields();

            // Get the appropriate teams field ID based on objective type
            String teamsFieldId = null;
            // Only these two types resolve a teams field. For any other type teamMatched stays
            // false and the item fails the teams filter.
            if (objective.getType() != null && objective.getType().equals("Objective-Committed")) {
                teamsFieldId = ctx.objTeamsFieldId;
            } else if (objective.getType() != null && objective.getType().equals("KR")) {
                teamsFieldId = ctx.krTeamsFieldId;
            }

            boolean teamMatched = false;
            if (PropertyValidator.isValid(teamsFieldId) && fields.containsKey(teamsFieldId)) {
                Object teamsValue = fields.get(teamsFieldId);
                // The field is expected to hold a list of team id strings.
                List<?> teamsList = (List<?>) teamsValue;
                if (PropertyValidator.isValid(teamsList) && !teamsList.isEmpty()) {
                    List<String> objectiveTeams = (List<String>) teamsValue;

                    // Check if any of the objective's teams match the filter
                    teamMatched = objectiveTeams.stream()
                            .anyMatch(teamId -> filterIdListContains(ctx.teams, teamId));
                }
            }

            matchTeams = teamMatched;
        }

        // Search query filter - match title or key containing the search term (case-insensitive)
        if (ctx.hasSearchQuery()) {
            String title = objective.getTitle() != null ? objective.getTitle().toLowerCase() : "";
            String key = objective.getKey() != null ? objective.getKey().toLowerCase() : "";
            // ctx.searchQuery is already trimmed and lowercased when the context is built, so only
            // the item side is lowercased here. For example, the query "okr" matches the key
            // "OKR-12".
            matchSearch = title.contains(ctx.searchQuery) || key.contains(ctx.searchQuery);
        }

        // Custom fields filter
        boolean matchCustomFields = true;
        if (ctx.hasCustomFieldFilters()) {
            matchCustomFields = passesCustomFieldFilters(objective, ctx.customFieldFilters);
        }

        // Item deve passar por todos os filtros aplicados
        return (!ctx.hasResponsibles() || matchResponsible)
                && (!ctx.hasStatuses() || matchStatus)
                && (!ctx.hasCollections() || matchCollections)
                && (!ctx.hasThemes() || matchThemes)
                && (!ctx.hasTeams() || matchTeams)
                && (!ctx.hasSearchQuery() || matchSearch)
                && matchCustomFields;
    }

    /**
     * Traverses from a matched objective up through the parent objective chain
     * and their parent groups, adding all their IDs to the matchedIds set.
     */
    private void bubbleUpMatchedIds(String childId, Map<String, BaseItem> parentObjectiveMap,
                                    Map<String, BaseItem> parentGroupMap, Set<String> matchedIds) {
        String currentId = childId;
        // This caps the walk at 20 parent steps, so a cycle in parentObjectiveMap ends instead of
        // looping forever.
        int safetyLimit = 20; // prevent infinite loops
        while (currentId != null && safetyLimit-- > 0) {
            // parentObjectiveMap maps a child id to its parent. parentGroupMap maps an objective
            // id to its group. The child id itself is never added.
            BaseItem parent = parentObjectiveMap.get(currentId);
            if (parent == null) break;
            matchedIds.add(parent.getId());
            // Also add the parent's own parent group
            BaseItem group = parentGroupMap.get(parent.getId());
            if (group != null) {
                matchedIds.add(group.getId());
            }
            currentId = parent.getId();
        }
    }

    /**
     * Evaluates custom field filters against the objective's fields.
     * Supports date range fields, text filters and select (id list) filters.
     */
    @SuppressWarnings("unchecked")
    private boolean passesCustomFieldFilters(BaseItem objective, Map<String, Object> customFieldFilters) {
        Map<String, Object> fields = objective.getFields();
        if (fields == null) fields = new java.util.HashMap<>();

        for (java.util.Map.Entry<String, Object> entry : customFieldFilters.entrySet()) {
            String key = entry.getKey();
            Object filterValue = entry.getValue();

            // Range custom fields use $field_start and $field_end keys
            if (key.endsWith("_start")) {
                // The field id is the key without its suffix: "cf1_start" gives "cf1", which pairs
                // with "cf1_end". An "_end" key with no matching "_start" key is never evaluated.
                String fieldId = key.substring(0, key.length() - "_start".length());
                String startStr = filterValue instanceof String ? (String) filterValue : null;
                String endStr = customFieldFilters.get(fieldId + "_end") instanceof String
                        ? (String) customFieldFilters.get(fieldId + "_end") : null;

                // When both bounds are empty the range imposes nothing and the item passes this
                // entry.
                if ((startStr != null && !startStr.isEmpty()) || (endStr != null && !endStr.isEmpty())) {
                    Object fieldValue = fields.get(fieldId);
                    String fieldDateStr = fieldValue instanceof String ? (String) fieldValue : null;
                    if (fieldDateStr == null || fieldDateStr.isEmpty()) {
                        return false; // No date set, filter excludes this objective
                    }
                    try {
                        // A new formatter is made per call because SimpleDateFormat is not
                        // thread-safe. Non-lenient parsing rejects out-of-range parts such as
                        // month 13.
                        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");
                        sdf.setLenient(false);
                        // Only the first ten characters, the yyyy-MM-dd part, are parsed, so any
                        // time portion is ignored. Both bounds are inclusive: a date equal to the
                        // start or end still passes.
                        java.util.Date fieldDate = sdf.parse(fieldDateStr.length() > 10 ? fieldDateStr.substring(0, 10) : fieldDateStr);
                        if (startStr != null && !startStr.isEmpty()) {
                            java.util.Date startDate = sdf.parse(startStr.length() > 10 ? startStr.substring(0, 10) : startStr);
                            if (fieldDate.before(startDate)) return false;
                        }
                        if (endStr != null && !endStr.isEmpty()) {
                            java.util.Date endDate = sdf.parse(endStr.length() > 10 ? endStr.substring(0, 10) : endStr);
                            if (fieldDate.after(endDate)) return false;
                        }
                    } catch (Exception ex) {
                        LOGGER.debug("Custom field date parse error for field {}: {}", fieldId, ex.getMessage());
                        return false;
                    }
                }
                continue;
            }

            // Skip _end keys (already handled by _start)
            if (key.endsWith("_end")) continue;

            // Skip null or empty filter values
            if (filterValue == null) continue;
            if (filterValue instanceof String && ((String) filterValue).isEmpty()) continue;

            Object fieldValue = fields.get(key);

            // Only String and List filter values are checked. Other filter types pass without any
            // check.
            if (filterValue instanceof String) {
                // Text / Textarea: case-insensitive contains, strip HTML for textarea
                String filterStr = ((String) filterValue).toLowerCase().trim();
                // A whitespace-only filter is ignored once trimmed.
                if (filterStr.isEmpty()) continue;
                String fieldStr = "";
                if (fieldValue instanceof String) {
                    // HTML tags are stripped before matching, so "<b>Foo</b>" is searched as "foo"
                    // and tag names never match.
                    fieldStr = ((String) fieldValue).replaceAll("<[^>]*>", "").toLowerCase();
                } else if (fieldValue instanceof java.util.Map) {
                    // Link field: search in name and url
                    java.util.Map<?, ?> linkMap = (java.util.Map<?, ?>) fieldValue;
                    Object nameObj = linkMap.get("name");
                    Object urlObj = linkMap.get("url");
                    // A link field is searched as "name url". Field values that are neither String
                    // nor Map leave fieldStr empty, so any non-empty text filter fails.
                    fieldStr = ((nameObj != null ? nameObj.toString() : "") + " " + (urlObj != null ? urlObj.toString() : "")).toLowerCase();
                }
                if (!fieldStr.contains(filterStr)) {
                    return false;
                }
            } else if (filterValue instanceof java.util.List) {
                // Select value: list of ids or of {name, id} maps
                java.util.List<?> filterItems = (java.util.List<?>) filterValue;
                // An empty select filter, or one with no resolvable ids (see the check below),
                // places no constraint on the item.
                if (filterItems.isEmpty()) continue;

                // Extract IDs from the filter values (select items are maps with "id" key)
                java.util.List<String> filterIds = new java.util.ArrayList<>();
                for (Object fi : filterItems) {
                    String resolvedId = resolveSelectId(fi);
                    if (resolvedId != null) {
                        filterIds.add(resolvedId);
                    }
                }
                if (filterIds.isEmpty()) continue;

                boolean anyMatch = false;
                if (fieldValue instanceof java.util.List) {
                    java.util.List<?> fv = (java.util.List<?>) fieldValue;
                    for (Object item : fv) {
                        String itemId = resolveSelectId(item);
                        if (itemId != null && filterIds.contains(itemId)) {
                            anyMatch = true;
                            break;
                        }
                    }
                } else if (fieldValue instanceof java.util.Map) {
                    // Single select: field value is a map {name, id}
                    String fvId = resolveSelectId(fieldValue);
                    if (fvId != null && filterIds.contains(fvId)) {
                        anyMatch = true;
                    }
                } else if (fieldValue instanceof String) {
                    // A plain string field must equal one of the filter ids exactly.
                    anyMatch = filterIds.contains(fieldValue.toString());
                }
                if (!anyMatch) return false;
            }
        }
        return true;
    }

    /**
     * Resolves an ID from select representations:
     * - String: the ID itself
     * - Map: its "id" entry, or "_id" when "id" is missing
     */
    @SuppressWarnings("unchecked")
    private String resolveSelectId(Object item) {
        if (item instanceof String) {
            return (String) item;
        }
        if (item instanceof java.util.Map) {
            java.util.Map<String, Object> m = (java.util.Map<String, Object>) item;
            Object idObj = m.get("id");
            // "_id" is used only when "id" is absent or null.
            if (idObj == null) idObj = m.get("_id");
            if (idObj != null) return idObj.toString();
        }
        return null;
    }

    /**
     * Returns null for a non-list, an empty list, or a list of only nulls, so callers can treat
     * null as "filter not set". Entries are stringified and trimmed: [" 12 ", 7, null] gives
     * ["12", "7"].
     */
    private List<String> normalizeIdListForFilters(Object raw) {
        if (raw == null || !(raw instanceof List)) {
            return null;
        }
        List<?> list = (List<?>) raw;
        if (list.isEmpty()) {
            return null;
        }
        List<String> out = new ArrayList<String>();
        for (Object o : list) {
            if (o != null) {
                out.add(String.valueOf(o).trim());
            }
        }
        return out.isEmpty() ? null : out;
    }

    /**
     * Filtro "apenas tema atual": lê a flag e a âncora do body.
     * Se currentThemeId não vier, usa-se o primeiro item de themes como âncora.
     */
    private void applyCurrentThemeOnlyFromRequest(HashMap<String, Object> requestBody, FilterContext ctx) {
        // Only Boolean TRUE enables the flag. The string "true" does not.
        ctx.currentThemeOnly = Boolean.TRUE.equals(requestBody.get("currentThemeOnly"));
        if (ctx.currentThemeOnly) {
            Object cti = requestBody.get("currentThemeId");
            if (cti != null) {
                ctx.currentThemeId = cti.toString();
            } else if (requestBody.get("themes") instanceof java.util.List<?>) {
                java.util.List<?> themesList = (java.util.List<?>) requestBody.get("themes");
                if (PropertyValidator.isValid(themesList)) {
                    // With no explicit anchor, the first theme in the list becomes the anchor.
                    ctx.currentThemeId = themesList.get(0).toString();
                }
            }
        }
    }

    /**
     * Leitura do flag tema-only com prefixo opcional (ex.: {@code L1-currentThemeOnly}) ou compat. legada sem prefixo.
     */
    private void applyCurrentThemeOnlyFromPrefixedRequest(HashMap<String, Object> requestBody, FilterContext ctx,
                                                          String prefix, boolean legacyFallback) {
        // The prefixed flag must be a Boolean or absent. The unprefixed flag is consulted only
        // when the prefixed key is missing, not when it is false.
        Boolean only = (Boolean) requestBody.get(prefix + "currentThemeOnly");
        if (only == null && legacyFallback) {
            only = Boolean.TRUE.equals(requestBody.get("currentThemeOnly"));
        }
        ctx.currentThemeOnly = Boolean.TRUE.equals(only);
        if (ctx.currentThemeOnly) {
            Object cti = requestBody.get(prefix + "currentThemeId");
            if (cti == null && legacyFallback) {
                cti = requestBody.get("currentThemeId");
            }
            if (cti != null) {
                ctx.currentThemeId = cti.toString();
            } else {
                List<?> themesList = (List<?>) requestBody.get(prefix + "themes");
                // An empty prefixed theme list also falls back to the unprefixed list.
                if ((themesList == null || themesList.isEmpty()) && legacyFallback) {
                    themesList = (List<?>) requestBody.get("themes");
                }
                if (PropertyValidator.isValid(themesList)) {
                    ctx.currentThemeId = themesList.get(0).toString();
                }
            }
        }
    }

    /** Indica se o body usa filtros por nível (flag explícita ou chaves com prefixo L1-/L2-). */
    private boolean requestUsesLeveledObjectiveFilters(HashMap<String, Object> body) {
        if (body == null) {
            return false;
        }
        if (Boolean.TRUE.equals(body.get("useLeveledObjectiveFilters"))) {
            return true;
        }
        for (String k : body.keySet()) {
            if (k == null) {
                continue;
            }
            // Any key starting with L1- or L2- switches on leveled mode, whatever its value.
            if (k.startsWith("L1-") || k.startsWith("L2-")) {
                return true;
            }
        }
        return false;
    }

    private FilterContext buildLeveledFilterContext(HashMap<String, Object> requestBody, String prefix,
                                                    boolean legacyFallback) throws Exception {
        FilterContext ctx = new FilterContext();
        List<String> r = normalizeIdListForFilters(requestBody.get(prefix + "responsibles"));
        // Unprefixed keys fill only level-1 filters, so level 2 sees only its own L2- keys.
        if (r == null && legacyFallback && "L1-".equals(prefix)) {
            r = normalizeIdListForFilters(requestBody.get("responsibles"));
        }
        ctx.responsibles = r;

        List<String> st = normalizeIdListForFilters(requestBody.get(prefix + "statuses"));
        if (st == null && legacyFallback && "L1-".equals(prefix)) {
            st = normalizeIdListForFilters(requestBody.get("statuses"));
        }
        ctx.statuses = st;
        // This must run after ctx.statuses is set, because it derives the title list from those
        // ids.
        resolveStatusFilterTitlesFromIds(ctx);

        List<String> col = normalizeIdListForFilters(requestBody.get(prefix + "collections"));
        if (col == null && legacyFallback && "L1-".equals(prefix)) {
            col = normalizeIdListForFilters(requestBody.get("collections"));
        }
        ctx.collections = col;

        List<String> teams = normalizeIdListForFilters(requestBody.get(prefix + "teams"));
        if (teams == null && legacyFallback && "L1-".equals(prefix)) {
            teams = normalizeIdListForFilters(requestBody.get("teams"));
        }
        ctx.teams = teams;

        List<String> themes = normalizeIdListForFilters(requestBody.get(prefix + "themes"));
        if (themes == null && legacyFallback && "L1-".equals(prefix)) {
            themes = normalizeIdListForFilters(requestBody.get("themes"));
        }
        // "themeAssociationFilter" is a second fallback, used only when both the prefixed and the
        // plain theme lists are missing.
        if (themes == null && legacyFallback && "L1-".equals(prefix)) {
            themes = normalizeIdListForFilters(requestBody.get("themeAssociationFilter"));
        }
        ctx.themes = themes;

        // The field ids are unprefixed and shared by both levels.
        ctx.responsibleFieldId = requestBody.get("responsibleFieldId") != null
                ? requestBody.get("responsibleFieldId").toString() : null;
        ctx.krResponsibleFieldId = requestBody.get("krResponsibleFieldId") != null
                ? requestBody.get("krResponsibleFieldId").toString() : null;
        ctx.objTeamsFieldId = requestBody.get("objTeamsFieldId") != null
                ? requestBody.get("objTeamsFieldId").toString() : null;
        ctx.krTeamsFieldId = requestBody.get("KRTeamsFieldId") != null
                ? requestBody.get("KRTeamsFieldId").toString() : null;

        Object sqObj = requestBody.get(prefix + "searchQuery");
        if (sqObj == null && legacyFallback && "L1-".equals(prefix)) {
            sqObj = requestBody.get("searchQuery");
        }
        if (sqObj != null) {
            String sq = sqObj.toString().trim();
            // A blank query becomes null, so it adds no filter.
            ctx.searchQuery = sq.isEmpty() ? null : sq.toLowerCase();
        }

        Object cf = requestBody.get(prefix + "customFieldFilters");
        if (cf == null && legacyFallback && "L1-".equals(prefix)) {
            cf = requestBody.get("customFieldFilters");
        }
        // A customFieldFilters value that is not a map is dropped.
        ctx.customFieldFilters = cf instanceof Map ? (Map<String, Object>) cf : null;

        // Unlike the list filters, the theme-only settings are read with the unprefixed fallback
        // for either prefix.
        applyCurrentThemeOnlyFromPrefixedRequest(requestBody, ctx, prefix, true);
        return ctx;
    }

    /** O item passa se atender ao filtro L1 ou ao L2; sem nenhum filtro ativo, todos passam. */
    private boolean passesFilterLeveledPi(BaseItem item, FilterContext ctxL1, FilterContext ctxL2) throws Exception {
        // The levels are combined with OR. A level with no active filter is ignored: if only L2 is
        // active, the item must pass L2.
        boolean hasL1 = ctxL1 != null && ctxL1.hasAnyFilter();
        boolean hasL2 = ctxL2 != null && ctxL2.hasAnyFilter();
        if (!hasL1 && !hasL2) {
            return true;
        }
        if (hasL1 && passesFilter(item, ctxL1)) {
            return true;
        }
        if (hasL2 && passesFilter(item, ctxL2)) {
            return true;
        }
        return false;
    }

    private boolean filterIdListContains(List<String> filterIds, Object candidateId) {
        if (!PropertyValidator.isValid(filterIds) || candidateId == null) {
            return false;
        }
        // Both sides are compared as trimmed strings, so the number 12 matches "12".
        String cid = String.valueOf(candidateId).trim();
        for (String f : filterIds) {
            if (cid.equals(String.valueOf(f).trim())) {
                return true;
            }
        }
        return false;
    }

    /** Filtro por nome do status (títulos já normalizados em minúsculas). */
    private boolean filterStatusTitleListContains(List<String> normalizedTitles, String candidateTitle) {
        if (!PropertyValidator.isValid(normalizedTitles) || !PropertyValidator.isValid(candidateTitle)) {
            return false;
        }
        // Only the candidate is normalized here. The list must already be trimmed and lowercased.
        String normalized = candidateTitle.trim().toLowerCase();
        for (String t : normalizedTitles) {
            if (normalized.equals(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolve no banco os títulos dos status filtrados por ID e guarda-os em minúsculas,
     * para que o filtro compare por nome do status.
     */
    private void resolveStatusFilterTitlesFromIds(FilterContext ctx) {
        // This is reset first so that a context whose statuses changed does not keep stale titles.
        ctx.statusFilterTitlesNormalized = null;
        if (!PropertyValidator.isValid(ctx.statuses)) {
            return;
        }
        try {
            List<Status> resolved = statusRepository.findProjectedByIdIn(new ArrayList<>(ctx.statuses));
            if (!PropertyValidator.isValid(resolved)) {
                return;
            }
            // The LinkedHashSet drops duplicate titles and keeps the repository's order.
            LinkedHashSet<String> titles = new LinkedHashSet<>();
            for (Status s : resolved) {
                if (s != null && PropertyValidator.isValid(s.getTitle())) {
                    titles.add(s.getTitle().trim().toLowerCase());
                }
            }
            if (!titles.isEmpty()) {
                ctx.statusFilterTitlesNormalized = new ArrayList<>(titles);
            }
        } catch (Exception e) {
            LOGGER.warn("resolveStatusFilterTitlesFromIds: {}", e.getMessage());
        }
    }

}
