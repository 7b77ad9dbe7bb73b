/*
 * Serves strategic themes portfolios to callers and saves their changes through several
 * repositories, limiting what each user can read. Reads first work out which portfolio ids the
 * current user may see, where null means an admin who sees all. They then attach each portfolio's
 * access rows and derive a canEdit flag from restriction sets merged across the user's roles.
 * Writes build a fresh entity from the request, keep the strategicThemePortfolios back-links on
 * ObjectiveCustomView records in step with the portfolio's linkedCustomViews, and replace the
 * portfolio's access rows wholesale. Deletion archives the portfolio instead of removing it.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.dto.ThemesPortfolioRequest;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Role;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.StrategicThemesPortfolio;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.StrategicThemesPortfolioRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ThemesPortfolioServiceImpl implements ThemesPortfolioService {

    private final StrategicThemesPortfolioRepository strategicThemesPortfolioRepository;
    private final ObjectiveCustomViewRepository objectiveCustomViewRepository;
    private final WorkSpaceAccessRoleRepository workSpaceAccessRoleRepository;
    private final WorkSpaceRepository workSpaceRepository;
    private final UserRepository userRepository;
    private final CustomRepository customRepository;
    private final StatusRepository statusRepository;

    /**
     * Spring supplies every repository through this single constructor; each is held in a final
     * field and shared by the read and write paths.
     */
    public ThemesPortfolioServiceImpl(StrategicThemesPortfolioRepository strategicThemesPortfolioRepository,
                                      ObjectiveCustomViewRepository objectiveCustomViewRepository,
                                      WorkSpaceAccessRoleRepository workSpaceAccessRoleRepository,
                                      WorkSpaceRepository workSpaceRepository,
                                      UserRepository userRepository,
                                      CustomRepository customRepository,
                                      StatusRepository statusRepository) {
        this.strategicThemesPortfolioRepository = strategicThemesPortfolioRepository;
        this.objectiveCustomViewRepository = objectiveCustomViewRepository;
        this.workSpaceAccessRoleRepository = workSpaceAccessRoleRepository;
        this.workSpaceRepository = workSpaceRepository;
        this.userRepository = userRepository;
        this.customRepository = customRepository;
        this.statusRepository = statusRepository;
    }

    /**
     * Attaches the {@link WorkSpaceAccessRole} rows linked to the portfolio (empty list if none).
     */
    private void loadAccessRolesOntoPortfolio(StrategicThemesPortfolio portfolio) {
        // Portfolios without a valid id are left untouched because the role lookup is keyed by
        // that id; a null repository result becomes an empty list so the portfolio never carries
        // null roles.
        if (portfolio == null || !PropertyValidator.isValid(portfolio.getId())) {
            return;
        }
        List<WorkSpaceAccessRole> roles = workSpaceAccessRoleRepository.findByStrategicThemesPortfolioId(portfolio.getId());
        portfolio.setAccessRoles(roles != null ? roles : new ArrayList<>());
    }

    /**
     * Builds a map for the current non-admin user from portfolio id to the restriction strings
     * that apply there, which setCanEditFromUserInfoRestrictions reads later. A missing user
     * context, logged-in user or stored user yields an empty map, so every portfolio is checked
     * with no restrictions. Admins and super admins yield null instead, which the caller treats as
     * full edit rights.
     */
    private Map<String, Set<String>> getPortfolioRestrictionsMapFromUserInfoLogic() {
        if (!PropertyValidator.isValid(UserContextUtil.getUserContext())) {
            return new HashMap<>();
        }

        User contextUser = UserContextUtil.getUserContext().getLoggedInUser();
        if (!PropertyValidator.isValid(contextUser)) {
            return new HashMap<>();
        }

        // The user is reloaded from the repository so the admin flags and groups come from stored
        // data rather than from the context object.
        User user = userRepository.findOne(contextUser.getId());
        if (user == null) {
            return new HashMap<>();
        }

        // Admins: skip restrictions fetching; treat as Admin Role in kendis.
        if (Boolean.TRUE.equals(user.getIsAdmin()) || Boolean.TRUE.equals(user.getIsSuperAdmin())) {
            return null;
        }

        List<String> groups = user.getGroups() != null ? new ArrayList<>(user.getGroups()) : new ArrayList<>();
        // Rows granted either directly to the user or to any of the user's groups are fetched in
        // one query.
        List<WorkSpaceAccessRole> workSpaceAccessRolesNonAdmin =
                workSpaceAccessRoleRepository.findByUserOrGroupIn(user, groups);

        Map<String, Set<String>> portfolioRestrictionsMap = new HashMap<>();
        if (!PropertyValidator.isValid(workSpaceAccessRolesNonAdmin)) {
            return portfolioRestrictionsMap;
        }

        for (WorkSpaceAccessRole workSpaceAccessRole : workSpaceAccessRolesNonAdmin) {
            if (!PropertyValidator.isValid(workSpaceAccessRole.getStrategicThemesPortfolioId())) {
                continue;
            }

            Set<String> restrictions = null; // stays null until a restricted role is seen
            boolean unrestrictedRoleExists = false;

            // Within one access row the restrictions of all its roles are intersected, but a
            // single role with null or empty restrictions stops the loop and makes the row
            // unrestricted. Example: roles holding {a, b} and {a} give {a}; adding a role with {}
            // gives {}.
            if (PropertyValidator.isValid(workSpaceAccessRole.getRoles())) {
                for (Role role : workSpaceAccessRole.getRoles()) {
                    Set<String> roleRestrictions = role.getRestrictions();
                    if (!PropertyValidator.isValid(roleRestrictions) || roleRestrictions.isEmpty()) {
                        unrestrictedRoleExists = true;
                        break;
                    }

                    if (restrictions == null) {
                        restrictions = new HashSet<>(roleRestrictions);
                    } else {
                        restrictions.retainAll(roleRestrictions);
                    }
                }
            }

            if (unrestrictedRoleExists) {
                restrictions = new HashSet<>();
            }

            // An access row with no roles leaves restrictions null and adds nothing, so its
            // portfolio may stay absent from the map.
            if (restrictions != null) {
                String portfolioId = workSpaceAccessRole.getStrategicThemesPortfolioId();
                // Several rows can target the same portfolio: each further row narrows the stored
                // set by intersection, and a row with an empty set clears it. Example: rows giving
                // {a, b} then {b, c} store {b}; a third row giving {} leaves {}.
                if (portfolioRestrictionsMap.containsKey(portfolioId)) {
                    Set<String> existing = portfolioRestrictionsMap.get(portfolioId);
                    if (PropertyValidator.isValid(restrictions)) {
                        existing.retainAll(restrictions);
                    } else {
                        existing.clear();
                    }
                } else {
                    // A separate set is stored so later retainAll or clear calls on the map entry
                    // change only that entry.
                    portfolioRestrictionsMap.put(portfolioId, new HashSet<>(restrictions));
                }
            }
        }

        return portfolioRestrictionsMap;
    }

    /**
     * Sets canEdit on one portfolio from the map built by
     * getPortfolioRestrictionsMapFromUserInfoLogic.
     */
    private void setCanEditFromUserInfoRestrictions(StrategicThemesPortfolio portfolio, Map<String, Set<String>> portfolioRestrictionsMap) {
        if (portfolio == null || !PropertyValidator.isValid(portfolio.getId())) {
            return;
        }

        // Admin: treat as Admin Role in kendis.
        if (portfolioRestrictionsMap == null) {
            // A null map means the user is an admin or super admin, so editing is granted without
            // looking at restrictions.
            portfolio.setCanEdit(Boolean.TRUE);
            return;
        }

        // A portfolio missing from the map is checked against an empty list; the set is turned
        // into a list because that is what KendisUtils.isActionAllowed takes for the edit-item
        // action.
        Set<String> restrictions = portfolioRestrictionsMap.getOrDefault(portfolio.getId(), Collections.emptySet());
        List<String> restrictionList = new ArrayList<>(restrictions);
        portfolio.setCanEdit(KendisUtils.isActionAllowed("edit-item", restrictionList));
    }

    /**
     * Replaces a portfolio's access rows. All existing rows for the id are deleted first, so null
     * or an empty list leaves the portfolio with none, and new rows are never saved alongside old
     * ones.
     */
    private void syncPortfolioAccessRoles(String portfolioId, List<WorkSpaceAccessRole> accessRoles) {
        workSpaceAccessRoleRepository.deleteByStrategicThemesPortfolioId(portfolioId);
        if (!PropertyValidator.isValid(accessRoles)) {
            return;
        }
        for (WorkSpaceAccessRole role : accessRoles) {
            // Each incoming row is bound to this portfolio and has its workspace cleared before
            // the batch save, so findByStrategicThemesPortfolioId finds it again.
            role.setStrategicThemesPortfolioId(portfolioId);
            role.setWorkSpace(null);
        }
        workSpaceAccessRoleRepository.save(accessRoles);
    }

	@Override
	public List<StrategicThemesPortfolio> getThemesPortfolios() throws Exception {

		// All stored portfolios are loaded; when PropertyValidator rejects the result it is
		// returned as is, skipping the per-user work.
		List<StrategicThemesPortfolio> list = strategicThemesPortfolioRepository.findAll();
		if (!PropertyValidator.isValid(list)) {
			return list;
		}

		// Null means an admin who sees everything. Any set, including the empty one returned when
		// there is no user context, keeps only portfolios whose id it holds and drops entries
		// without an id.
		Set<String> allowedIds = getAllowedPortfolioIdsForCurrentUser();
		if (allowedIds != null) {
			list = list.stream()
					.filter(portfolio -> portfolio != null && portfolio.getId() != null
							&& allowedIds.contains(portfolio.getId()))
					.collect(Collectors.toList());
		}

		// The restrictions map depends only on the current user, so it is built once and shared by
		// every portfolio in the loop.
		Map<String, Set<String>> portfolioRestrictionsMap = getPortfolioRestrictionsMapFromUserInfoLogic();

		for (StrategicThemesPortfolio p : list) {
			loadAccessRolesOntoPortfolio(p);
			setCanEditFromUserInfoRestrictions(p, portfolioRestrictionsMap);
		}

		return list;
	}

    /**
     * @return {@code null} if the current user should see all portfolios (admin / super admin); otherwise the
     *         set of portfolio ids granted by {@link WorkSpaceAccessRole} for user or group membership.
     */
    private Set<String> getAllowedPortfolioIdsForCurrentUser() {
        if (!PropertyValidator.isValid(UserContextUtil.getUserContext())) {
            return Collections.emptySet();
        }
        User contextUser = UserContextUtil.getUserContext().getLoggedInUser();
        if (!PropertyValidator.isValid(contextUser)) {
            return Collections.emptySet();
        }
        User user = userRepository.findOne(contextUser.getId());
        if (user == null) {
            return Collections.emptySet();
        }
        if (Boolean.TRUE.equals(user.getIsAdmin()) || Boolean.TRUE.equals(user.getIsSuperAdmin())) {
            return null;
        }
        List<String> groups = user.getGroups() != null ? new ArrayList<>(user.getGroups()) : new ArrayList<>();
        List<WorkSpaceAccessRole> accessRoles = workSpaceAccessRoleRepository.findByUserOrGroupIn(user, groups);
        // The set merges duplicates when the user and several groups grant the same portfolio;
        // rows without a portfolio id are skipped.
        Set<String> ids = new HashSet<>();
        if (PropertyValidator.isValid(accessRoles)) {
            for (WorkSpaceAccessRole role : accessRoles) {
                if (PropertyValidator.isValid(role.getStrategicThemesPortfolioId())) {
                    ids.add(role.getStrategicThemesPortfolioId());
                }
            }
        }
        return ids;
    }

	@Override
	public StrategicThemesPortfolio getThemesPortfolio(String key) throws Exception {
		// The lookup is by key, but the visibility check and restriction lookup use the
		// portfolio's id.
		StrategicThemesPortfolio portfolio = strategicThemesPortfolioRepository.findByKey(key);
		if (portfolio == null) {
			return null;
		}
		Set<String> allowedIds = getAllowedPortfolioIdsForCurrentUser();
		// A portfolio hidden from the user returns null, the same result as an unknown key, so
		// callers cannot tell the two apart.
		if (allowedIds != null && !allowedIds.contains(portfolio.getId())) {
			return null;
		}
		loadAccessRolesOntoPortfolio(portfolio);
		Map<String, Set<String>> portfolioRestrictionsMap = getPortfolioRestrictionsMapFromUserInfoLogic();
		setCanEditFromUserInfoRestrictions(portfolio, portfolioRestrictionsMap);
		return portfolio;
	}

    @Override
    public List<StrategicThemesPortfolio> getPortfoliosContainingTheme(String themeId) throws Exception {
        // A null or blank theme id returns an empty list without a query; otherwise the trimmed id
        // is matched against linkedCustomViews, with no user filtering or access-role loading.
        if (themeId == null || themeId.trim().isEmpty()) {
            return Collections.emptyList();
        }
        return strategicThemesPortfolioRepository.findByLinkedCustomViewsContaining(themeId.trim());
    }

    private StrategicThemesPortfolio createThemesPortfolioObject(ThemesPortfolioRequest themesPortfolioRequest) throws Exception {
        // The fields map is copied before date formatting so the request's own map is not
        // rewritten. This copy and the list copies below need getFields, getOwners,
        // getLinkedCollections and getLinkedCustomViews to be non-null, since copying a null
        // collection throws NullPointerException.
        Map<String, Object> fields = new HashMap<>(themesPortfolioRequest.getFields());

        // Convert date fields to yyyy-MM-dd'T'HH:mm:ss.SSS'Z' format
        formatDateField(fields, "startDate");
        formatDateField(fields, "endDate");

        // Resolve status object from DB using status id from the request
        Status status = themesPortfolioRequest.getStatus();
        // A status with a valid id is swapped for the stored one when found; otherwise the
        // request's status object is used as given, including null.
        if (status != null && PropertyValidator.isValid(status.getId())) {
            Status resolvedStatus = statusRepository.findOne(status.getId());
            if (resolvedStatus != null) {
                status = resolvedStatus;
            }
        }

        StrategicThemesPortfolio strategicThemesPortfolio = new StrategicThemesPortfolio(
                themesPortfolioRequest.getId(),
                themesPortfolioRequest.getKey(),
                themesPortfolioRequest.getSummary(),
                themesPortfolioRequest.getDescription(),
                themesPortfolioRequest.getTitle(),
                themesPortfolioRequest.getColor(),
                new ArrayList<>(themesPortfolioRequest.getOwners()),
                null,
                themesPortfolioRequest.getOwnerCollection(),
                new ArrayList<>(themesPortfolioRequest.getLinkedCollections()),
                new ArrayList<>(themesPortfolioRequest.getLinkedCustomViews()),
                fields,
                status
        );

        // Set textColor and backgroundPattern from the request
        strategicThemesPortfolio.setTextColor(themesPortfolioRequest.getTextColor());
        strategicThemesPortfolio.setBackgroundPattern(themesPortfolioRequest.getBackgroundPattern());
        return strategicThemesPortfolio;
    }

    /**
     * Asks CustomRepository for the next raw PORTFOLIO key and turns it into the lowercase
     * portfolio-N form used for new portfolios.
     */
    private String generateNextPortfolioKey() {
        // Example raw key: "PORTFOLIO-123" → "portfolio-123"
        String rawKey = customRepository.generateKey("PORTFOLIO");
        // A null or blank raw key falls back to portfolio-1.
        if (rawKey == null || rawKey.trim().isEmpty()) {
            return "portfolio-1";
        }
        String trimmed = rawKey.trim();

        // Extract trailing numeric suffix (e.g. "123" from "PORTFOLIO-123")
        String numericPart = null;
        int idx = trimmed.lastIndexOf('-');
        // The text after the last dash is used only if it is all digits. Example: PORTFOLIO-0042
        // gives portfolio-0042 with its leading zeros kept, while ABC, PORTFOLIO- and X-12a have
        // no numeric suffix and come back as abc, portfolio- and x-12a.
        if (idx >= 0 && idx < trimmed.length() - 1) {
            String candidate = trimmed.substring(idx + 1);
            if (candidate.matches("\\d+")) {
                numericPart = candidate;
            }
        }
        if (numericPart == null) {
            // Fallback: just return lowercased raw key
            return trimmed.toLowerCase(Locale.ROOT);
        }
        return "portfolio-" + numericPart;
    }

    /**
     * Converts date fields to yyyy-MM-dd'T'HH:mm:ss.SSS'Z' format
     */
    private void formatDateField(Map<String, Object> fields, String fieldName) throws Exception {
        // Does nothing when the field is absent or null. Values that are neither a Date nor a
        // String leave date null and stay in the map unchanged.
        if (fields != null && fields.containsKey(fieldName)) {
            Object dateValue = fields.get(fieldName);
            if (dateValue == null) return;

            Date date = null;

            // Handle different input formats
            if (dateValue instanceof Date) {
                date = (Date) dateValue;
            } else if (dateValue instanceof String) {
                String dateStr = (String) dateValue;
                if (dateStr.trim().isEmpty()) return;

                // Strings that contain T and end in Z go through Instant.parse. Anything else must
                // be a plain ISO date, so a string with T but another ending reaches
                // LocalDate.parse and its DateTimeParseException escapes from the create or update
                // call.
                if (dateStr.contains("T") && dateStr.endsWith("Z")) {
                    // Already in ISO format, parse directly
                    Instant instant = Instant.parse(dateStr);
                    date = Date.from(instant);
                } else {
                    // Assume it's a date in yyyy-MM-dd format, set time to start of day UTC
                    LocalDate localDate = LocalDate.parse(dateStr);
                    // A bare date becomes midnight UTC, so it is written back as the same date
                    // followed by T00:00:00.000Z.
                    ZonedDateTime zonedDateTime = localDate.atStartOfDay(ZoneId.of("UTC"));
                    date = Date.from(zonedDateTime.toInstant());
                }
            }

            // Convert to target format
            if (date != null) {
                // A new SimpleDateFormat is made on each call because that class is not
                // thread-safe. It is set to UTC so the literal Z in the pattern matches the time
                // written.
                SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String formattedDate = isoFormat.format(date);
                fields.put(fieldName, formattedDate);
            }
        }
    }

	@Override
	@Transactional
	public StrategicThemesPortfolio createThemesPortfolios(ThemesPortfolioRequest themesPortfolioRequest)
			throws Exception {

        // New portfolios get a generated key of the form portfolio-{incrementer number}
        if (themesPortfolioRequest.getId() == null || themesPortfolioRequest.getId().trim().isEmpty()) {
            // Only requests without an id get a generated key; a request that carries an id keeps
            // the key it sent.
            String generatedKey = generateNextPortfolioKey();
            themesPortfolioRequest.setKey(generatedKey);
        }

		// Create and save the strategic themes portfolio object from the request
		StrategicThemesPortfolio strategicThemesPortfolio = strategicThemesPortfolioRepository.save(createThemesPortfolioObject(themesPortfolioRequest));

        // The portfolio is saved before the back-links are written because each linked
        // ObjectiveCustomView records the saved portfolio's id. Requested view ids that match no
        // stored view are skipped.
        if (PropertyValidator.isValid(themesPortfolioRequest.getLinkedCustomViews())) {
            List<ObjectiveCustomView> addedViewObjs = objectiveCustomViewRepository.findAllByIdIn(themesPortfolioRequest.getLinkedCustomViews());
                if (PropertyValidator.isValid(addedViewObjs)) {
                    for (ObjectiveCustomView addedViewObj : addedViewObjs) {
                        List<String> portfolioIds = addedViewObj.getStrategicThemePortfolios();
                        if (!PropertyValidator.isValid(portfolioIds)) {
                            // A view whose portfolio list PropertyValidator rejects gets a new
                            // list before the id is appended.
                            portfolioIds = new ArrayList<>();
                        }
                        portfolioIds.add(strategicThemesPortfolio.getId());

                        addedViewObj.setStrategicThemePortfolios(portfolioIds);
                    }
                }
            objectiveCustomViewRepository.save(addedViewObjs);
        }

		// Access rows are replaced after the save so they can be keyed by the saved id, then read
		// back so the returned entity carries the stored rows.
		syncPortfolioAccessRoles(strategicThemesPortfolio.getId(), themesPortfolioRequest.getAccessRoles());
		loadAccessRolesOntoPortfolio(strategicThemesPortfolio);
        return strategicThemesPortfolio;
	}

	@Override
	@Transactional
	public StrategicThemesPortfolio updateThemesPortfolios(String id, ThemesPortfolioRequest themesPortfolioRequest)
			throws Exception {

		// Update the portfolio links of added and removed custom views
        if (PropertyValidator.isValid(themesPortfolioRequest) && themesPortfolioRequest.getLinkedCustomViews() != null) {
            // Back-links are reconciled only when the request carries a linkedCustomViews list;
            // with a null list no view is touched, though the portfolio is still overwritten
            // below.
            StrategicThemesPortfolio oldPortfolio = strategicThemesPortfolioRepository.findOne(id);
            if (PropertyValidator.isValid(oldPortfolio)) {
                List<String> oldCustomViews = oldPortfolio.getLinkedCustomViews();
                List<String> linkedCustomViews = themesPortfolioRequest.getLinkedCustomViews();
                Set<String> removedViews = new HashSet<>();
                Set<String> addedViews = new HashSet<>();

                // The old and new view lists are compared to find removed and added ids. Example:
                // old [a, b] and new [b, c] give removed {a} and added {c}; when only one side is
                // valid, all of its ids go to the matching set.
                if (PropertyValidator.isValid(oldCustomViews) && PropertyValidator.isValid(linkedCustomViews)) {
                    for (String oldViewId : oldCustomViews) {
                        if (!linkedCustomViews.contains(oldViewId)) {
                            removedViews.add(oldViewId);
                        }
                    }

                    for (String newViewId : linkedCustomViews) {
                        if (!oldCustomViews.contains(newViewId)) {
                            addedViews.add(newViewId);
                        }
                    }
                } else if (!PropertyValidator.isValid(oldCustomViews) && PropertyValidator.isValid(linkedCustomViews)) {
                    addedViews.addAll(linkedCustomViews);
                } else if (PropertyValidator.isValid(oldCustomViews) && !PropertyValidator.isValid(linkedCustomViews)) {
                    removedViews.addAll(oldCustomViews);
                }

                // Views that lost the link have the portfolio id removed from their list; views
                // that gained it have the id appended, with a new list when the old one is
                // rejected.
                if (PropertyValidator.isValid(removedViews)) {
                    List<ObjectiveCustomView> removedViewObjs = objectiveCustomViewRepository.findAllByIdIn(removedViews);
                    if (PropertyValidator.isValid(removedViewObjs)) {
                        for (ObjectiveCustomView removedViewObj : removedViewObjs) {
                            List<String> portfolioIds = removedViewObj.getStrategicThemePortfolios();
                            if (PropertyValidator.isValid(portfolioIds)) {
                                portfolioIds.remove(themesPortfolioRequest.getId());
                            }
                            removedViewObj.setStrategicThemePortfolios(portfolioIds);
                        }
                    }
                    objectiveCustomViewRepository.save(removedViewObjs);
                }

                if (PropertyValidator.isValid(addedViews)) {
                    List<ObjectiveCustomView> addedViewObjs = objectiveCustomViewRepository.findAllByIdIn(addedViews);
                    if (PropertyValidator.isValid(addedViewObjs)) {
                        for (ObjectiveCustomView addedViewObj : addedViewObjs) {
                            List<String> portfolioIds = addedViewObj.getStrategicThemePortfolios();
                            if (PropertyValidator.isValid(portfolioIds)) {
                                portfolioIds.add(themesPortfolioRequest.getId());
                            } else {
                                portfolioIds = new ArrayList<>();
                                portfolioIds.add(themesPortfolioRequest.getId());
                            }
                            addedViewObj.setStrategicThemePortfolios(portfolioIds);
                        }
                    }
                    objectiveCustomViewRepository.save(addedViewObjs);
                }
            }
        }

        // The stored portfolio is replaced by a fresh object built only from the request, so
        // values the request leaves out are not taken from oldPortfolio; access rows are then
        // resynced under the path id.
        StrategicThemesPortfolio saved = strategicThemesPortfolioRepository.save(createThemesPortfolioObject(themesPortfolioRequest));
        syncPortfolioAccessRoles(id, themesPortfolioRequest.getAccessRoles());
        loadAccessRolesOntoPortfolio(saved);
        return saved;
	}

	@Override
    public void deleteThemesPortfolios(String id) throws Exception {
        // Unlink the portfolio from its custom views, drop its access roles and archive it
        if (PropertyValidator.isValid(id)) {
            // Soft delete: an invalid or unknown id does nothing. Otherwise the id is removed from
            // every linked view's portfolio list, the portfolio's access rows are deleted, and the
            // entity is saved with archive set to true.
            StrategicThemesPortfolio strategicThemesPortfolio = strategicThemesPortfolioRepository.findOne(id);
            if (PropertyValidator.isValid(strategicThemesPortfolio)) {
                List<String> linkedCustomViews = strategicThemesPortfolio.getLinkedCustomViews();
                if (PropertyValidator.isValid(linkedCustomViews)) {
                    List<ObjectiveCustomView> customViews = objectiveCustomViewRepository.findAllByIdIn(linkedCustomViews);
                    if (PropertyValidator.isValid(customViews)) {
                        for (ObjectiveCustomView customView : customViews) {
                            List<String> portfolios = customView.getStrategicThemePortfolios();
                            if (PropertyValidator.isValid(portfolios)) {
                                portfolios.remove(id);
                            }
                        }
                    }
                    objectiveCustomViewRepository.save(customViews);
                }
                workSpaceAccessRoleRepository.deleteByStrategicThemesPortfolioId(id);
                strategicThemesPortfolio.setArchive(true);
                strategicThemesPortfolioRepository.save(strategicThemesPortfolio);
            }
        }
	}
}
