/*
 * Builds the request sent to a language model for a value summary, either for a whole portfolio
 * (buildPayload) or for one strategic theme (buildPayloadForTheme). Both follow one path: resolve
 * the portfolio and its themes, batch-load each theme's objectives and server-side completion
 * figures, turn each objective into a scored ObjectiveValueSignal with its key results, then count
 * stages per theme, roll up, and attach a time context, lifecycle directive and business intent.
 * Database reads filter by the tenant of the SecureUser in the Spring security context, so calls
 * need an authenticated request. Progress-criteria template fields are loaded once and cached per
 * instance.
 */
package com.bradevan.safe.utils;

import com.bradevan.safe.dto.KeyResultSummary;
import com.bradevan.safe.dto.ObjectiveBusinessIntent;
import com.bradevan.safe.dto.ObjectiveValueMetric;
import com.bradevan.safe.dto.ObjectiveValueSignal;
import com.bradevan.safe.dto.PortfolioRollup;
import com.bradevan.safe.dto.PortfolioValueLLMRequest;
import com.bradevan.safe.dto.StrategicThemeSummary;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.enums.PortfolioThemeMetricDirection;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.FieldTemplate;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.StrategicThemesPortfolio;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.persistence.repository.StrategicThemesPortfolioRepository;
import com.bradevan.safe.service.ObjectiveService;
import com.bradevan.safe.service.ObjectiveValueScorer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * As a Spring component this is one shared instance by default, so the only state kept between
 * calls is the progress-criteria cache, which is a ConcurrentHashMap; everything else lives in
 * local variables of each call.
 */
@Component
public class PortfolioValuePayloadBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(PortfolioValuePayloadBuilder.class);

    /**
     * Sole key used in progressCriteriaFieldsCache, so the map only ever holds this one entry.
     */
    private static final String CACHE_KEY_OKR_PROGRESS_CRITERIA = "KR";

    /**
     * Holds the progress-criteria group fields that computeKrProgress uses to find KR values. It
     * is filled on first use by getProgressCriteriaFieldsFromTemplate and nothing here clears it,
     * so template changes reach this builder only when the instance is recreated.
     */
    private final Map<String, List<Fields>> progressCriteriaFieldsCache = new ConcurrentHashMap<>();

    @Autowired
    private StrategicThemesPortfolioRepository portfolioRepository;
    @Autowired
    private ObjectiveCustomViewRepository objectiveCustomViewRepository;
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private ObjectiveService objectiveService;
    @Autowired
    private ObjectiveValueScorer objectiveValueScorer;
    @Autowired
    private ObjectiveValueConfidenceCalculator objectiveValueConfidenceCalculator;
    @Autowired
    private PortfolioRollupCalculator rollupCalculator;

    /**
     * Builds the portfolio-level payload. portfolioId may be a database id or a key (see
     * loadPortfolio); when neither matches, the payload still returns with the given id, the name
     * 'Portfolio', no themes or objectives, and the lifecycle state active. timeframe is copied
     * into the portfolio reference as given and takes no part in any calculation here.
     */
    public PortfolioValueLLMRequest buildPayload(String portfolioId, String timeframe) {
        LOGGER.debug("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        LOGGER.debug("║         BUILDING AI SUMMARY PAYLOAD — portfolioId={}        ║", portfolioId);
        LOGGER.debug("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");
        LOGGER.debug("[SERVICE CALL] StrategicThemesPortfolioRepository.findOne({})", portfolioId);
        StrategicThemesPortfolio portfolio = loadPortfolio(portfolioId);
        LOGGER.debug("[SERVICE CALL] Portfolio loaded: name='{}', id={}",
                portfolio != null ? portfolio.getTitle() : "null",
                portfolio != null ? portfolio.getId() : "null");

        PortfolioValueLLMRequest payload = new PortfolioValueLLMRequest();
        PortfolioValueLLMRequest.PortfolioRef portfolioRef = new PortfolioValueLLMRequest.PortfolioRef();
        portfolioRef.setId(portfolio != null ? portfolio.getId() : portfolioId);
        portfolioRef.setName(portfolio != null ? portfolio.getTitle() : "Portfolio");
        portfolioRef.setTimeframe(timeframe);
        if (portfolio != null) {
            // Summary and description are copied only when PropertyValidator accepts them, so
            // absent values stay unset on the reference.
            if (PropertyValidator.isValid(portfolio.getSummary())) portfolioRef.setSummary(portfolio.getSummary());
            if (PropertyValidator.isValid(portfolio.getDescription())) portfolioRef.setDescription(portfolio.getDescription());
        }
        payload.setPortfolio(portfolioRef);

        LOGGER.debug("[SERVICE CALL] ObjectiveCustomViewRepository.findAllByIdIn(linkedCustomViews)");
        // Themes are the ObjectiveCustomView records listed in the portfolio's linkedCustomViews.
        // An unknown portfolio or one with no linked views gives an empty list, and every batch
        // step below then returns empty results.
        List<ObjectiveCustomView> themes = loadThemes(portfolio);
        LOGGER.debug("[SERVICE CALL] Loaded {} themes for portfolio {}", themes.size(), portfolioId);

        // Fetched once before the loop and shared by every objective and KR, so the template
        // lookup is not repeated per item.
        List<Fields> progressCriteriaFields = getProgressCriteriaFieldsFromTemplate();

        List<StrategicThemeSummary> themeSummaries = new ArrayList<>();
        List<ObjectiveValueSignal> objectiveSignals = new ArrayList<>();
        Map<String, Object> evidenceRefs = new HashMap<>();

        // Each theme lands in exactly one of these counters, decided by its status text. At-risk
        // is tested before off-track, so a status mentioning both 'risk' and 'blocked' counts as
        // at risk, and anything matching neither, including a missing status, counts as on track.
        int themesOnTrack = 0;
        int themesAtRisk = 0;
        int themesOffTrack = 0;

        // Collect all valid theme IDs first so objectives and completion can be loaded in batches
        List<String> themeIdsForBatch = new ArrayList<>();
        // Themes without a valid id are left out of the batch; they still get a summary in the
        // loop below, but their objective lookup falls back to the empty default list.
        for (ObjectiveCustomView theme : themes) {
            if (PropertyValidator.isValid(theme.getId())) {
                themeIdsForBatch.add(theme.getId());
            }
        }

        // Single batched DB call for the objectives of all themes
        Map<String, List<BaseItem>> objectivesByThemeId = loadObjectivesForThemes(themeIdsForBatch);

        // Single batched completion call for all themes
        Map<String, Double> completionById = fetchCompletionByIdForThemeIds(themeIdsForBatch);

        // An exception while summarising a theme drops that theme's summary from themeSummaries.
        // Signals already added for its objectives stay in objectiveSignals, and if the failure
        // comes after the status count, the theme also stays in the on-track, at-risk or off-track
        // totals.
        for (ObjectiveCustomView theme : themes) {
            try {
                LOGGER.debug("\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
                LOGGER.debug("│ THEME: '{}' (id={})", theme.getTitle(), theme.getId());

                StrategicThemeSummary ts = new StrategicThemeSummary();
                ts.setThemeId(theme.getId());
                ts.setTitle(theme.getTitle());
                ts.setStatus(resolveStatus(theme.getStatus()));
                // Theme descriptive fields
                if (PropertyValidator.isValid(theme.getDescription()))
                    ts.setDescription(theme.getDescription());
                if (PropertyValidator.isValid(theme.getShortSummary()))
                    ts.setShortSummary(theme.getShortSummary());
                if (theme.getPriority() != null && PropertyValidator.isValid(theme.getPriority().getTitle()))
                    ts.setPriority(theme.getPriority().getTitle());
                // Theme start/end dates from fields map
                if (theme.getFields() != null) {
                    // Theme dates come from the generic fields map under startDate and endDate;
                    // toDate accepts a Date, epoch millis or several string formats, and an
                    // unparseable value leaves the summary date unset.
                    Date tStart = toDate(theme.getFields().get("startDate"));
                    Date tEnd   = toDate(theme.getFields().get("endDate"));
                    if (tStart != null) ts.setStartDate(formatDateISO(tStart));
                    if (tEnd   != null) ts.setEndDate(formatDateISO(tEnd));
                }

                if (isAtRiskStatus(theme.getStatus())) themesAtRisk++;
                else if (isOffTrackStatus(theme.getStatus())) themesOffTrack++;
                else themesOnTrack++;

                // Look up pre-loaded objectives from the in-memory map — no DB call inside the loop
                List<BaseItem> objectives = objectivesByThemeId.getOrDefault(theme.getId(), Collections.emptyList());
                LOGGER.debug("│ Theme '{}' has {} objectives", theme.getTitle(), objectives.size());

                // Stage counters for this theme only, fed by the value stage that
                // ObjectiveValueScorer leaves on each signal.
                int delivered = 0;
                int emerging = 0;
                int notYet = 0;

                for (BaseItem objective : objectives) {
                    // Order matters: the signal is built, then scored, then given a confidence,
                    // and only then stored and counted, so the stage read by the switch is the
                    // scored one. An exception at any step leaves that objective out of
                    // objectiveSignals, evidenceRefs and the stage counts, though it still counts
                    // in objectivesCount below.
                    try {
                        ObjectiveValueSignal signal = toObjectiveSignal(theme, objective, progressCriteriaFields, completionById);
                        objectiveValueScorer.score(signal);
                        objectiveValueConfidenceCalculator.applyConfidence(signal);
                        objectiveSignals.add(signal);
                        // Evidence references are keyed by objective id; an objective linked to
                        // two themes produces two signals but only one entry here, the one written
                        // last.
                        evidenceRefs.put(signal.getObjectiveId(), buildEvidenceRef(signal, objective));
                        // Any stage other than VALUE_DELIVERED or VALUE_EMERGING counts as not
                        // yet. A null stage throws in the switch and the objective is then handled
                        // by the catch below.
                        switch (signal.getValueStage()) {
                            case VALUE_DELIVERED -> delivered++;
                            case VALUE_EMERGING -> emerging++;
                            default -> notYet++;
                        }
                    } catch (Exception ex) {
                    }
                }

                int totalKrs = 0;
                int completedKrs = 0;
                // The scan covers the whole objectiveSignals list, which by now also holds earlier
                // themes' signals, and keeps only those whose themeId matches this theme. A KR
                // counts as completed when its status contains 'completed' or 'done' in any case,
                // or its progress is at least 100: statuses Done, In Progress at 100% and Achieved
                // at 80% give two completed of three, since 'achieved' is not one of the words
                // checked here.
                for (ObjectiveValueSignal sig : objectiveSignals) {
                    if (sig.getThemeId() != null && sig.getThemeId().equals(theme.getId()) && sig.getKeyResults() != null) {
                        totalKrs += sig.getKeyResults().size();
                        for (KeyResultSummary kr : sig.getKeyResults()) {
                            String krStatus = kr.getStatus() != null ? kr.getStatus().toLowerCase(Locale.ROOT) : "";
                            if (krStatus.contains("completed") || krStatus.contains("done")
                                    || (kr.getProgressPercent() != null && kr.getProgressPercent() >= 100.0)) {
                                completedKrs++;
                            }
                        }
                    }
                }
                // objectivesCount is the number of objectives loaded for the theme, not the number
                // that produced signals, so it can exceed the sum of the three stage counts when
                // some objectives fail.
                ts.setObjectivesCount(objectives.size());
                ts.setKrsCount(totalKrs);
                ts.setKrsCompletedCount(completedKrs);
                ts.setDeliveredCount(delivered);
                ts.setEmergingCount(emerging);
                ts.setNotYetCount(notYet);
                themeSummaries.add(ts);
            } catch (Exception ex) {
            }
        }

        // The rollup is computed over all signals of all themes. The theme status counts come from
        // this method, and generatedAt is set to the current instant in ISO-8601 UTC form only
        // when the calculator left it empty.
        PortfolioRollup rollup = rollupCalculator.calculateRollup(objectiveSignals);
        rollup.setThemesOnTrackCount(themesOnTrack);
        rollup.setThemesAtRiskCount(themesAtRisk);
        rollup.setThemesOffTrackCount(themesOffTrack);
        if (rollup.getGeneratedAt() == null)
            rollup.setGeneratedAt(Instant.now().toString());

        // The time context must be built before the lifecycle fields, because lifecycleState is
        // read from its portfolioLifecycleState entry. That entry exists only when the portfolio
        // has a parseable endDate; otherwise the state defaults to active.
        Map<String, Object> timeCtx = buildTimeContext(portfolio, themes);
        payload.setTimeContext(timeCtx);

        // Portfolio lifecycle state
        String lifecycleState = timeCtx.containsKey("portfolioLifecycleState")
                ? String.valueOf(timeCtx.get("portfolioLifecycleState")) : "active";
        payload.setLifecycleState(lifecycleState);
        // The directive text depends on the state and, for an overdue portfolio, on the
        // daysOverdue entry of the same context.
        payload.setLifecycleDirective(buildLifecycleDirective(lifecycleState, timeCtx));
        LOGGER.debug("[Lifecycle] portfolioId={} | lifecycleState={}", portfolioId, lifecycleState);

        // Portfolio dates go into the reference as yyyy-MM-dd, while the time context holds the
        // same dates in the 'MMM dd, yyyy' display format.
        if (portfolio != null && portfolio.getFields() != null) {
            Date pStartDate = toDate(portfolio.getFields().get("startDate"));
            Date pEndDate   = toDate(portfolio.getFields().get("endDate"));
            if (pStartDate != null) portfolioRef.setStartDate(formatDateISO(pStartDate));
            if (pEndDate   != null) portfolioRef.setEndDate(formatDateISO(pEndDate));
        }
        payload.setStrategicThemes(themeSummaries);
        payload.setObjectives(objectiveSignals);
        payload.setRollup(rollup);
        payload.setEvidenceRefs(evidenceRefs);
        // A fixed instruction text for the model; nothing in this class checks signals against
        // these thresholds.
        payload.setValueRules("Value Delivered if OVS>=0.75; Emerging if 0.40-0.74; Not Yet if <0.40. Evidence must be cited from metrics/notes/blockers.");
        // Business intent comes last because its success definitions are built from the finished
        // objective signals and their key results.
        payload.setBusinessIntent(resolveBusinessIntent(portfolio, themes, objectiveSignals));
        return payload;
    }

    /**
     *  Theme-Level Analysis
     * Builds the payload for a single Strategic Theme specifically.
     */
    public PortfolioValueLLMRequest buildPayloadForTheme(String themeId, String timeframe) {
        LOGGER.debug("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        LOGGER.debug("║         BUILDING AI SUMMARY PAYLOAD — themeId={}             ║", themeId);
        LOGGER.debug("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");

        // Load the theme directly
        List<ObjectiveCustomView> themeList = objectiveCustomViewRepository.findAllByIdIn(Collections.singletonList(themeId));
        // Only the first match is used; a missing theme leaves theme null, which gives an empty
        // themes list and a payload with no objectives or theme summaries.
        ObjectiveCustomView theme = (themeList != null && !themeList.isEmpty()) ? themeList.get(0) : null;
        LOGGER.debug("[SERVICE CALL] ObjectiveCustomViewRepository.findAllByIdIn([{}]) → theme={}",
                themeId, theme != null ? theme.getTitle() : "null");

        // Try to find the parent portfolio that contains this theme
        StrategicThemesPortfolio portfolio = null;
        // The parent is any portfolio whose linkedCustomViews contain the theme id; when several
        // portfolios share the theme, the first one returned supplies the name, summary, dates and
        // lifecycle state.
        List<StrategicThemesPortfolio> portfoliosWithTheme = portfolioRepository.findByLinkedCustomViewsContaining(themeId);
        if (PropertyValidator.isValid(portfoliosWithTheme)) {
            portfolio = portfoliosWithTheme.get(0);
            LOGGER.debug("[SERVICE CALL] Portfolio containing theme: id={}, title={}",
                    portfolio.getId(), portfolio.getTitle());
        }

        PortfolioValueLLMRequest payload = new PortfolioValueLLMRequest();
        PortfolioValueLLMRequest.PortfolioRef portfolioRef = new PortfolioValueLLMRequest.PortfolioRef();
        // Use theme name as the portfolio name reference for context
        portfolioRef.setId(portfolio != null ? portfolio.getId() : (theme != null ? themeId : themeId));
        // Without a parent portfolio the reference uses the theme's title, short summary and
        // description instead, and the literal 'Theme' when the theme was not found either; the id
        // stays the given themeId in both cases.
        portfolioRef.setName(portfolio != null ? portfolio.getTitle()
                : (theme != null ? theme.getTitle() : "Theme"));
        portfolioRef.setTimeframe(timeframe);
        if (portfolio != null) {
            if (PropertyValidator.isValid(portfolio.getSummary())) portfolioRef.setSummary(portfolio.getSummary());
            if (PropertyValidator.isValid(portfolio.getDescription())) portfolioRef.setDescription(portfolio.getDescription());
        } else if (theme != null) {
            if (PropertyValidator.isValid(theme.getShortSummary())) portfolioRef.setSummary(theme.getShortSummary());
            if (PropertyValidator.isValid(theme.getDescription())) portfolioRef.setDescription(theme.getDescription());
        }
        payload.setPortfolio(portfolioRef);

        // A one-element or empty list lets the loop below, buildTimeContext and
        // resolveBusinessIntent treat the single theme exactly like a portfolio's theme list.
        List<ObjectiveCustomView> themes = theme != null ? Collections.singletonList(theme) : Collections.emptyList();
        List<Fields> progressCriteriaFields = getProgressCriteriaFieldsFromTemplate();

        List<StrategicThemeSummary> themeSummaries = new ArrayList<>();
        List<ObjectiveValueSignal> objectiveSignals = new ArrayList<>();
        Map<String, Object> evidenceRefs = new HashMap<>();

        int themesOnTrack = 0;
        int themesAtRisk = 0;
        int themesOffTrack = 0;

        // Batched calls for objectives and completion
        List<String> themeIdsForBatch = new ArrayList<>();
        for (ObjectiveCustomView t : themes) {
            if (PropertyValidator.isValid(t.getId())) {
                themeIdsForBatch.add(t.getId());
            }
        }

        // Single batched call for the objectives
        Map<String, List<BaseItem>> objectivesByThemeId = loadObjectivesForThemes(themeIdsForBatch);

        // Single batched completion call for the theme
        Map<String, Double> completionById = fetchCompletionByIdForThemeIds(themeIdsForBatch);

        // Same per-theme processing as buildPayload: objectives are built, scored and given
        // confidence in that order, and an objective or theme whose processing throws is skipped.
        for (ObjectiveCustomView t : themes) {
            try {
                LOGGER.debug("\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
                LOGGER.debug("│ THEME: '{}' (id={})", t.getTitle(), t.getId());

                StrategicThemeSummary ts = new StrategicThemeSummary();
                ts.setThemeId(t.getId());
                ts.setTitle(t.getTitle());
                ts.setStatus(resolveStatus(t.getStatus()));
                // Theme descriptive fields
                if (PropertyValidator.isValid(t.getDescription()))
                    ts.setDescription(t.getDescription());
                if (PropertyValidator.isValid(t.getShortSummary()))
                    ts.setShortSummary(t.getShortSummary());
                if (t.getPriority() != null && PropertyValidator.isValid(t.getPriority().getTitle()))
                    ts.setPriority(t.getPriority().getTitle());
                // Theme start/end dates from fields map
                if (t.getFields() != null) {
                    Date tStart = toDate(t.getFields().get("startDate"));
                    Date tEnd   = toDate(t.getFields().get("endDate"));
                    if (tStart != null) ts.setStartDate(formatDateISO(tStart));
                    if (tEnd   != null) ts.setEndDate(formatDateISO(tEnd));
                }

                if (isAtRiskStatus(t.getStatus())) themesAtRisk++;
                else if (isOffTrackStatus(t.getStatus())) themesOffTrack++;
                else themesOnTrack++;

                // Look up pre-loaded objectives from in-memory map — no DB call inside loop
                List<BaseItem> objectives = objectivesByThemeId.getOrDefault(t.getId(), Collections.emptyList());
                LOGGER.debug("│ Theme '{}' has {} objectives", t.getTitle(), objectives.size());

                int delivered = 0;
                int emerging = 0;
                int notYet = 0;

                for (BaseItem objective : objectives) {
                    try {
                        ObjectiveValueSignal signal = toObjectiveSignal(t, objective, progressCriteriaFields, completionById);
                        objectiveValueScorer.score(signal);
                        objectiveValueConfidenceCalculator.applyConfidence(signal);
                        objectiveSignals.add(signal);
                        evidenceRefs.put(signal.getObjectiveId(), buildEvidenceRef(signal, objective));
                        switch (signal.getValueStage()) {
                            case VALUE_DELIVERED -> delivered++;
                            case VALUE_EMERGING -> emerging++;
                            default -> notYet++;
                        }
                    } catch (Exception ex) { /* skip */}
                }

                // objectiveSignals only ever holds this theme's signals here, so the themeId
                // filter keeps every signal that has key results.
                int totalKrs = 0; int completedKrs = 0;
                for (ObjectiveValueSignal sig : objectiveSignals) {
                    if (sig.getThemeId() != null && sig.getThemeId().equals(t.getId()) && sig.getKeyResults() != null) {
                        totalKrs += sig.getKeyResults().size();
                        for (KeyResultSummary kr : sig.getKeyResults()) {
                            String krStatus = kr.getStatus() != null ? kr.getStatus().toLowerCase(Locale.ROOT) : "";
                            if (krStatus.contains("completed") || krStatus.contains("done") || (kr.getProgressPercent() != null && kr.getProgressPercent() >= 100.0)) completedKrs++;
                        }
                    }
                }
                ts.setObjectivesCount(objectives.size());
                ts.setKrsCount(totalKrs);
                ts.setKrsCompletedCount(completedKrs);
                ts.setDeliveredCount(delivered);
                ts.setEmergingCount(emerging);
                ts.setNotYetCount(notYet);
                themeSummaries.add(ts);
            } catch (Exception ex) { /* skip */ }
        }

        PortfolioRollup rollup = rollupCalculator.calculateRollup(objectiveSignals);
        rollup.setThemesOnTrackCount(themesOnTrack);
        rollup.setThemesAtRiskCount(themesAtRisk);
        rollup.setThemesOffTrackCount(themesOffTrack);
        if (rollup.getGeneratedAt() == null) rollup.setGeneratedAt(Instant.now().toString());

        // With no parent portfolio buildTimeContext adds no lifecycle entries, so the state falls
        // back to active and nextQuarter stays in the context; theme date ranges are still
        // included.
        Map<String, Object> timeCtx = buildTimeContext(portfolio, themes);
        payload.setTimeContext(timeCtx);

        //  Portfolio Lifecycle State — same as portfolio-level method
        String lifecycleState = timeCtx.containsKey("portfolioLifecycleState")
                ? String.valueOf(timeCtx.get("portfolioLifecycleState")) : "active";
        payload.setLifecycleState(lifecycleState);
        payload.setLifecycleDirective(buildLifecycleDirective(lifecycleState, timeCtx));

        // Dates follow the same preference as the name: the portfolio's dates when it exists with
        // a fields map, otherwise the theme's own start and end dates.
        if (portfolio != null && portfolio.getFields() != null) {
            Date pStartDate = toDate(portfolio.getFields().get("startDate"));
            Date pEndDate   = toDate(portfolio.getFields().get("endDate"));
            if (pStartDate != null) portfolioRef.setStartDate(formatDateISO(pStartDate));
            if (pEndDate   != null) portfolioRef.setEndDate(formatDateISO(pEndDate));
        } else if (theme != null && theme.getFields() != null) {
            Date tStart = toDate(theme.getFields().get("startDate"));
            Date tEnd   = toDate(theme.getFields().get("endDate"));
            if (tStart != null) portfolioRef.setStartDate(formatDateISO(tStart));
            if (tEnd   != null) portfolioRef.setEndDate(formatDateISO(tEnd));
        }

        payload.setStrategicThemes(themeSummaries);
        payload.setObjectives(objectiveSignals);
        payload.setRollup(rollup);
        payload.setEvidenceRefs(evidenceRefs);
        payload.setValueRules("Value Delivered if OVS>=0.75; Emerging if 0.40-0.74; Not Yet if <0.40. Evidence must be cited from metrics/notes/blockers.");
        // Here the hypotheses list holds at most one theme, and the north star comes from the
        // parent portfolio's description or summary when present, else from the single theme
        // title.
        payload.setBusinessIntent(resolveBusinessIntent(portfolio, themes, objectiveSignals));
        return payload;
    }

    /**
     * Looks the portfolio up by id first and, only when that finds nothing, by key, so callers may
     * pass either identifier; null means neither matched.
     */
    private StrategicThemesPortfolio loadPortfolio(String portfolioId) {
        StrategicThemesPortfolio portfolio = portfolioRepository.findOne(portfolioId);
        if (portfolio == null) {
            portfolio = portfolioRepository.findByKey(portfolioId);
        }
        return portfolio;
    }

    private List<ObjectiveCustomView> loadThemes(StrategicThemesPortfolio portfolio) {
        // A null portfolio or an empty linkedCustomViews list skips the repository call entirely.
        if (portfolio == null || !PropertyValidator.isValid(portfolio.getLinkedCustomViews())) {
            return Collections.emptyList();
        }
        return objectiveCustomViewRepository.findAllByIdIn(portfolio.getLinkedCustomViews());
    }

    /**
     * Batched objective loader for all given themes.
     *
     * First queries the Objective-Group BaseItems linked to the themes, then
     * loads the objectives those groups link to in a single query. Every theme
     * ID in the input gets an entry in the result (empty when nothing is found).
     */
    private Map<String, List<BaseItem>> loadObjectivesForThemes(List<String> themeIds) {
        // The tenant is read before the empty check and outside any try block, so even an empty
        // call needs a SecureUser principal, and a missing one throws out of the calling build
        // method.
        Map<String, List<BaseItem>> result = new HashMap<>();
        SecureUser secureUser = (SecureUser) SecurityContextHolder
                .getContext().getAuthentication().getPrincipal();
        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

        if (themeIds == null || themeIds.isEmpty()) {
            LOGGER.debug("loadObjectivesForThemes: no themeIds provided");
            return result;
        }

        // Query 1: fetch all Objective-Group BaseItems for all themeIds in one shot
        Query groupQuery = new Query();
        // Groups are matched through their linkedCustomView field. The archive ne(true) criterion
        // also matches documents that have no archive field at all, so only groups explicitly
        // archived are excluded.
        groupQuery.addCriteria(Criteria.where("type").is("Objective-Group"));
        groupQuery.addCriteria(Criteria.where("linkedCustomView").in(themeIds));
        groupQuery.addCriteria(Criteria.where("archive").ne(true));
        groupQuery.addCriteria(Criteria.where("tenant").is(tenant));
        List<BaseItem> groups = mongoTemplate.find(groupQuery, BaseItem.class);
        LOGGER.debug("loadObjectivesForThemes: found {} objective groups for {} themes",
                groups != null ? groups.size() : 0, themeIds.size());

        // Every return path maps each requested theme id to a list, empty when nothing was found,
        // so callers can read entries without null checks.
        if (groups == null || groups.isEmpty()) {
            for (String tid : themeIds) result.put(tid, Collections.emptyList());
            return result;
        }

        // Pre-initialise all themeIds to empty so no null list ever returned
        Map<String, Set<String>> themeIdToObjectiveIds = new HashMap<>();
        // Per-theme sets are LinkedHashSets, so an objective linked twice within a theme's groups
        // is kept once and link order is preserved in the final lists.
        for (String tid : themeIds) themeIdToObjectiveIds.put(tid, new LinkedHashSet<>());

        Set<String> allObjectiveIds = new LinkedHashSet<>();
        // A theme may own several groups; their links merge into the same set. Groups whose
        // linkedCustomView is not among the requested ids are ignored.
        for (BaseItem group : groups) {
            String themeId = group.getLinkedCustomView();
            if (!PropertyValidator.isValid(themeId) || !themeIdToObjectiveIds.containsKey(themeId)) continue;
            if (PropertyValidator.isValid(group.getBaseItemLinks())) {
                for (BaseItemLink link : group.getBaseItemLinks()) {
                    if (link == null || link.isArchive()) continue;
                    String linkType = link.getLinkType();
                    // Only non-archived links of type child_group_objective count. A group with
                    // links child_group_objective to A, linked_item to B and an archived
                    // child_group_objective to C contributes only A.
                    if (PropertyValidator.isValid(linkType)
                            && "child_group_objective".equals(linkType)
                            && PropertyValidator.isValid(link.getBaseItemId())) {
                        themeIdToObjectiveIds.get(themeId).add(link.getBaseItemId());
                        allObjectiveIds.add(link.getBaseItemId());
                    }
                }
            }
        }

        if (allObjectiveIds.isEmpty()) {
            for (String tid : themeIds) result.put(tid, Collections.emptyList());
            return result;
        }

        // Query 2: fetch all Objective BaseItems in one shot
        List<ObjectId> objIds = new ArrayList<>();
        // Ids that are not valid ObjectId hex strings are logged and dropped, so they cannot make
        // the whole query fail; the theme's set still lists them, but the lookup below finds
        // nothing for them.
        for (String id : allObjectiveIds) {
            try { objIds.add(new ObjectId(id)); }
            catch (Exception e) { LOGGER.warn("Invalid ObjectId string '{}' for objective, skipping.", id); }
        }
        if (objIds.isEmpty()) {
            for (String tid : themeIds) result.put(tid, Collections.emptyList());
            return result;
        }

        Query objQuery = new Query();
        objQuery.addCriteria(Criteria.where("_id").in(objIds));
        objQuery.addCriteria(Criteria.where("archive").ne(true));
        objQuery.addCriteria(Criteria.where("tenant").is(tenant));
        // One query loads every objective of every theme, filtered by tenant and archive again; an
        // objective shared by two themes is loaded once and placed in both lists.
        List<BaseItem> allObjectives = mongoTemplate.find(objQuery, BaseItem.class);
        if (allObjectives == null) allObjectives = Collections.emptyList();

        Map<String, BaseItem> objectiveById = new HashMap<>();
        for (BaseItem obj : allObjectives) {
            if (obj != null && obj.getId() != null) {
                objectiveById.put(obj.getId(), obj);
            }
        }

        // Map objectives to their respective theme keys
        for (String themeId : themeIds) {
            // Lists are built from the per-theme id sets rather than from the query result, so
            // each keeps link order and omits ids that were archived, belong to another tenant or
            // do not exist.
            List<BaseItem> list = new ArrayList<>();
            for (String oid : themeIdToObjectiveIds.get(themeId)) {
                BaseItem obj = objectiveById.get(oid);
                if (obj != null) list.add(obj);
            }
            result.put(themeId, list);
        }

        LOGGER.debug("loadObjectivesForThemes: returning objectives for {} themes (total {} objectives)",
                result.size(), allObjectives.size());
        return result;
    }

    /**
     * Batched completion fetcher — one call covers the Objective-Groups of all given themes.
     */
    private Map<String, Double> fetchCompletionByIdForThemeIds(List<String> themeIds) {
        // Returns completion values keyed by item id; toObjectiveSignal and
        // loadKeyResultsForObjective both look up their own ids in it. Any failure, including a
        // missing principal, is logged and becomes an empty map, and progress then comes from the
        // later fallbacks.
        if (themeIds == null || themeIds.isEmpty()) return Collections.emptyMap();
        try {
            SecureUser secureUser = (SecureUser) SecurityContextHolder
                    .getContext().getAuthentication().getPrincipal();
            String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

            // Repeats the group query of loadObjectivesForThemes, because only the group ids are
            // needed here.
            Query groupQuery = new Query();
            groupQuery.addCriteria(Criteria.where("type").is("Objective-Group"));
            groupQuery.addCriteria(Criteria.where("linkedCustomView").in(themeIds));
            groupQuery.addCriteria(Criteria.where("archive").ne(true));
            groupQuery.addCriteria(Criteria.where("tenant").is(tenant));
            List<BaseItem> groups = mongoTemplate.find(groupQuery, BaseItem.class);

            if (groups == null || groups.isEmpty()) return Collections.emptyMap();

            List<String> groupIds = new ArrayList<>();
            for (BaseItem g : groups) {
                if (PropertyValidator.isValid(g.getId())) groupIds.add(g.getId());
            }
            if (groupIds.isEmpty()) return Collections.emptyMap();

            // calculateCompletionForSelectGroups receives the group ids in a request map and
            // answers with a map; only its completionById entry is used.
            HashMap<String, Object> request = new HashMap<>();
            request.put("groupIds", groupIds);
            request.put("sessionId", "-1");
            HashMap<String, Object> response = objectiveService.calculateCompletionForSelectGroups(request);

            Object completionObj = response != null ? response.get("completionById") : null;
            // A response without completionById, or with a value that is not a map, falls through
            // to the empty map at the end.
            if (completionObj instanceof Map<?, ?>) {
                @SuppressWarnings("unchecked")
                Map<String, Double> completionById = (Map<String, Double>) completionObj;
                LOGGER.debug("fetchCompletionByIdForThemeIds: got {} completion entries for {} groups",
                        completionById != null ? completionById.size() : 0, groupIds.size());
                return completionById != null ? completionById : Collections.emptyMap();
            }
        } catch (Exception e) {
            LOGGER.warn("fetchCompletionByIdForThemeIds failed: {}", e.getMessage());
        }
        return Collections.emptyMap();
    }

    /**
     * Maps raw backlog data to a structured ObjectiveValueSignal.
     * completionById is passed in so no completion lookup happens per KR.
     */
    private ObjectiveValueSignal toObjectiveSignal(ObjectiveCustomView theme, BaseItem objective, List<Fields> progressCriteriaFields, Map<String, Double> completionById) {
        // Builds the signal for one objective within one theme; the same objective under two
        // themes yields two separate signals differing in themeId and themeName.
        ObjectiveValueSignal signal = new ObjectiveValueSignal();
        signal.setObjectiveId(objective.getId());
        signal.setThemeId(theme != null ? theme.getId() : null);
        signal.setThemeName(theme != null ? theme.getTitle() : null);
        signal.setTitle(objective.getTitle());
        signal.setStatus(resolveStatus(objective.getStatus()));
        // completionCriteria must be the exact name of an EnumKendis constant: valueOf throws on
        // null or any other string, and the calling loop then skips the objective. The signal
        // stores the constant's code, not the raw string.
        signal.setCompletionCriteria(EnumKendis.valueOf(objective.getCompletionCriteria()).getCode());
        signal.setRolloutCoverage(resolveRolloutCoverage(objective));
        String type = resolveBusinessOutcomeType(objective);
        signal.setBusinessOutcomeType(type);
        signal.setBusinessOutcomeStatement(resolveBusinessOutcomeStatement(objective));
        List<ObjectiveValueMetric> metrics = buildMetrics(objective);
        signal.setValueMetrics(metrics);
        signal.setEvidenceNotes(extractEvidenceNotes(objective));
        signal.setBlockers(extractBlockers(objective));

        // Key results are loaded before progress is decided because their average is the second
        // source of objective progress.
        List<KeyResultSummary> krSummaries = loadKeyResultsForObjective(objective, progressCriteriaFields, completionById);
        signal.setKeyResults(krSummaries);

        // Priority 1: server-calculated completion for the objective (0-1 values are scaled to percent)
        double objProgress = 0.0;
        // Priority 1 takes a non-negative completionById entry for the objective. Values up to 1.0
        // are read as fractions: 0.42 becomes 42 and 1.0 becomes 100, while 63 stays 63. A stored
        // 0 leaves progress at 0, which lets the next source try.
        if (PropertyValidator.isValid(completionById)) {
            Double authProgress = completionById.get(objective.getId());
            if (authProgress != null && authProgress >= 0.0) {
                objProgress = (authProgress <= 1.0) ? authProgress * 100.0 : authProgress;
                LOGGER.debug("[Objective] '{}' | using completionById={}%",
                        objective.getTitle(), String.format("%.2f", objProgress));
            }
        }
        // Priority 2: KR-average formula
        if (objProgress <= 0.0) {
            // Runs whenever progress is still zero or below, such as when no completion entry
            // exists; the KR average can itself be 0, or negative when KR formulas produced
            // negative values.
            objProgress = computeObjectiveProgressFromKrs(krSummaries);
        }
        // Priority 3: Status-based fallback
        if (objProgress <= 0.0 && isCompletedStatus(signal.getStatus())) {
            // Priority 3 applies only when both earlier sources gave nothing positive: a completed
            // status means 100, a partial one 50, and otherwise the earlier value, possibly 0 or
            // negative, is kept.
            objProgress = 100.0;
            LOGGER.debug("[Objective-Fallback] '{}' | status='{}' → completed fallback → 100%",
                    objective.getTitle(), signal.getStatus());
        } else if (objProgress <= 0.0 && isPartialStatus(signal.getStatus())) {
            objProgress = 50.0;
            LOGGER.debug("[Objective-Fallback] '{}' | status='{}' → partial fallback → 50%",
                    objective.getTitle(), signal.getStatus());
        }
        signal.setProgressPercent(objProgress);
        LOGGER.debug("[Objective] '{}' (id={}) | KRs={} | objProgress={}% | status='{}'",
                objective.getTitle(), objective.getId(),
                krSummaries.size(), String.format("%.2f", objProgress), signal.getStatus());
        return signal;
    }

    /**
     * Computes objective overall progress from its KRs.
     * Formula: sum(KR progressPercent) / number of KRs with a progress value, rounded to 2 decimals.
     * Returns 0.0 if no KRs or all KR progress values are null.
     */
    private double computeObjectiveProgressFromKrs(List<KeyResultSummary> krSummaries) {
        // A null or empty list and a list whose KRs all lack progress both return 0, which sends
        // toObjectiveSignal on to its status fallback.
        if (!PropertyValidator.isValid(krSummaries)) {
            LOGGER.debug("[ObjProgress] No KRs, objProgress=0%");
            return 0.0;
        }
        double total = 0.0;
        int count = 0;
        // KRs without a progress value are left out of both sum and count, so they do not pull the
        // average down: 40, 80 and null average to (40 + 80) / 2 = 60.00.
        for (KeyResultSummary kr : krSummaries) {
            if (kr.getProgressPercent() != null) {
                total += kr.getProgressPercent();
                count++;
            }
        }
        if (count == 0) {
            LOGGER.debug("[ObjProgress] All KR progress null, objProgress=0%");
            return 0.0;
        }
        // Rounds to two decimals: an average of 66.6666 becomes Math.round(6666.66) / 100 = 66.67.
        double avg = total / count;
        // Round to 2 decimal places
        double rounded = Math.round(avg * 100.0) / 100.0;
        LOGGER.debug("[ObjProgress] formula: sum({} KRs progress) / {} = {} / {} = {}%",
                count, count, String.format("%.2f", total), count, String.format("%.2f", rounded));
        return rounded;
    }

    /**
     * Loads Key Results linked to an objective via BaseItem links and computes
     * each KR's progress, falling back through completionById, the progress
     * criteria fields, BaseItem.progress, a fields scan and the KR status.
     */
    private List<KeyResultSummary> loadKeyResultsForObjective(BaseItem objective, List<Fields> progressCriteriaFields, Map<String, Double> completionById) {
        // Summaries follow the order in which the KR query returns documents, not the order of the
        // objective's links.
        List<KeyResultSummary> results = new ArrayList<>();

        // The tenant is read before the null and link checks and outside the try block, so an
        // unauthenticated call throws here; within buildPayload that exception skips the
        // objective.
        SecureUser secureUser = (SecureUser) SecurityContextHolder
                .getContext().getAuthentication().getPrincipal();
        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

        if (objective == null || !PropertyValidator.isValid(objective.getBaseItemLinks())) {
            return results;
        }

        // Collect KR IDs from "parent_okr" and "child_objective" links
        List<String> krIds = new ArrayList<>();
        for (BaseItemLink link : objective.getBaseItemLinks()) {
            if (link == null || link.isArchive()) continue;
            String linkType = link.getLinkType();
            // Both parent_okr and child_objective links are treated as key results. Repeated ids
            // are not removed here, but the $in query returns each document once.
            if (PropertyValidator.isValid(linkType)
                    && ("parent_okr".equals(linkType) || "child_objective".equals(linkType))
                    && PropertyValidator.isValid(link.getBaseItemId())) {
                krIds.add(link.getBaseItemId());
            }
        }

        if (krIds.isEmpty()) {
            LOGGER.debug("loadKeyResultsForObjective: no KR links found for objective {}", objective.getId());
            return results;
        }

        // One query per objective loads all its KRs. Any exception inside the try, such as an
        // unknown completionCriteria name, ends the loop, logs the trace and returns the KRs
        // summarised up to that point.
        try {
            List<ObjectId> objectIds = new ArrayList<>();
            for (String id : krIds) {
                // Invalid ObjectId strings are skipped without logging; if none are valid, no
                // query is made and the list stays empty.
                try { objectIds.add(new ObjectId(id)); } catch (Exception ignored) {}
            }
            if (objectIds.isEmpty()) return results;

            Query query = new Query();
            query.addCriteria(Criteria.where("_id").in(objectIds));
            query.addCriteria(Criteria.where("archive").ne(true));
            query.addCriteria(Criteria.where("tenant").is(tenant));
            List<BaseItem> krItems = mongoTemplate.find(query, BaseItem.class);

            if (PropertyValidator.isValid(krItems)) {
                for (BaseItem kr : krItems) {
                    KeyResultSummary summary = new KeyResultSummary();
                    summary.setKrId(kr.getId());
                    summary.setTitle(kr.getTitle());
                    // As for objectives, the KR's completionCriteria must name an EnumKendis
                    // constant, or the exception ends the KR loop.
                    summary.setCompletionCriteria(EnumKendis.valueOf(kr.getCompletionCriteria()).getCode());
                    String krStatus = resolveStatus(kr.getStatus());
                    summary.setStatus(krStatus);

                    // KR progress is resolved through five sources in order, each consulted only
                    // while the value so far is zero or negative.
                    double krProgress = 0.0;

                    // Priority 1: completionById from calculateCompletionForSelectGroups
                    if (PropertyValidator.isValid(completionById)) {
                        Double authProgress = completionById.get(kr.getId());
                        if (authProgress != null && authProgress >= 0.0) {
                            // Priority 1 scales a completionById entry the same way as for
                            // objectives: 0.8 becomes 80, 1.0 becomes 100, 35 stays 35.
                            krProgress = (authProgress <= 1.0) ? authProgress * 100.0 : authProgress;
                            LOGGER.debug("[KR] '{}' | using completionById={}%",
                                    kr.getTitle(), String.format("%.2f", krProgress));
                        }
                    }

                    // Priority 2: compute from criteria + fields; computeKrProgress() already returns 0-100
                    if (krProgress <= 0.0) {
                        // The formulas behind this call are not clamped: a negative result lets
                        // the later sources replace it, while a value above 100 is kept as the
                        // final progress.
                        krProgress = computeKrProgress(kr, progressCriteriaFields);
                    }

                    // Priority 3: BaseItem.progress float
                    if (krProgress <= 0.0 && kr.getProgress() > 0.0) {
                        // Priority 3 reads BaseItem.progress, scaled like the other fractional
                        // sources: a stored 0.25 gives 25, a stored 30 stays 30.
                        double stored = kr.getProgress();
                        krProgress = (stored <= 1.0) ? stored * 100.0 : stored;
                        LOGGER.debug("[KR-Fallback] KR '{}' | using BaseItem.progress={} → {}%",
                                kr.getTitle(), kr.getProgress(), String.format("%.2f", krProgress));
                    }

                    // Priority 4: Fields map scan
                    if (krProgress <= 0.0 && PropertyValidator.isValid(kr.getFields())) {
                        // Priority 4 takes whichever numeric field looks most like a partial
                        // percentage; scanFieldsForProgress decides which one.
                        Double scanned = scanFieldsForProgress(kr.getFields());
                        if (scanned != null && scanned > 0.0) {
                            krProgress = scanned;
                            LOGGER.debug("[KR-Fallback] KR '{}' | scanned progress from fields → {}%",
                                    kr.getTitle(), String.format("%.2f", krProgress));
                        }
                    }

                    // Priority 5: Status-based fallback
                    if (krProgress <= 0.0 && isCompletedStatus(krStatus)) {
                        krProgress = 100.0;
                        LOGGER.debug("[KR-Fallback] KR '{}' | status='{}' → completed fallback → 100%",
                                kr.getTitle(), krStatus);
                    }
                    // The completed and partial checks exclude each other, because
                    // isCompletedStatus rejects statuses containing 'partially'; a 'Partial'
                    // status ends at 50 and 'Done' at 100.
                    if (krProgress <= 0.0 && isPartialStatus(krStatus)) {
                        krProgress = 50.0;
                        LOGGER.debug("[KR-Fallback] KR '{}' | status='{}' → partial fallback → 50%",
                                kr.getTitle(), krStatus);
                    }

                    // If every source failed, the stored progress is 0 or the negative formula
                    // result, and it feeds the objective average as is.
                    summary.setProgressPercent(krProgress);
                    LOGGER.debug("[KR] '{}' (id={}) | finalProgress={}% | status='{}'",
                            kr.getTitle(), kr.getId(), String.format("%.2f", krProgress), krStatus);
                    results.add(summary);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to load KRs for objective {}: {}", objective.getId(), StringUtils.getTraceString(e));
        }
        LOGGER.debug("loadKeyResultsForObjective: returning {} KRs for objective {}", results.size(), objective.getId());
        return results;
    }

    /**
     * Computes a KR percentage from its custom fields, using progressCriteriaFields to learn which
     * field ids hold the criteria, target, progress and start values. A missing KR, fields map or
     * template returns 0, which sends the caller to its next fallback.
     */
    private double computeKrProgress(BaseItem kr, List<Fields> progressCriteriaFields) {
        if (kr == null
                || !PropertyValidator.isValid(kr.getFields())
                || !PropertyValidator.isValid(progressCriteriaFields)) {
            return 0.0;
        }
        // Defaults apply for absent or non-numeric fields: criteria becomes empty and the three
        // numbers 0, so a KR with only target 200 and progress 50 is computed as if it started at
        // 0.
        String progressCriteria = "";
        Double targetValue = 0.0;
        Double progressValue = 0.0;
        Double startValue = 0.0;

        // Compare using the field title, values are read by field ID
        for (Fields groupField : progressCriteriaFields) {
            // Template fields are matched by title, but values are read from the KR's fields map
            // by the template field id; titles other than the four recognised ones are ignored.
            String fieldId = groupField.getId();
            Object fieldVal = kr.getFields().get(fieldId);
            if ("Progress Criteria".equals(groupField.getTitle())) {
                progressCriteria = fieldVal != null ? fieldVal.toString() : "";
            } else if ("Target Value".equals(groupField.getTitle())) {
                Double parsed = asDouble(fieldVal);
                if (parsed != null) targetValue = parsed;
            } else if ("Progress".equals(groupField.getTitle())) {
                Double parsed = asDouble(fieldVal);
                if (parsed != null) progressValue = parsed;
            } else if ("Start".equals(groupField.getTitle())) {
                Double parsed = asDouble(fieldVal);
                if (parsed != null) startValue = parsed;
            }
        }

        LOGGER.debug("[KR-Progress] KR '{}' | criteria='{}' | start={} | progress={} | target={}",
                kr.getTitle(), progressCriteria, startValue, progressValue, targetValue);

        // With Target criteria, a zero target returns 0 before any formula runs, which also keeps
        // the start == target case from dividing by zero.
        if ("Target".equals(progressCriteria)) {
            // A zero target yields no progress
            if (targetValue == 0.0) {
                LOGGER.debug("[KR-Progress] KR '{}' | TARGET formula: target=0, returning 0%", kr.getTitle());
                return 0.0;
            }

            // Case 1: start == target — simplified formula
            // progress / target * 100
            if (startValue.equals(targetValue)) {
                // When start equals target the range is zero, so progress is measured against the
                // target alone: start 50, target 50 and progress 25 give 25 / 50 * 100 = 50%.
                double result = (targetValue != 0.0) ? (progressValue / targetValue) * 100.0 : 0.0;
                LOGGER.debug("[KR-Progress] KR '{}' | TARGET formula (start==target): ({} / {}) * 100 = {}%",
                        kr.getTitle(), progressValue, targetValue, String.format("%.2f", result));
                return result;
            }

            // Case 2: start < target (e.g. start=10, target=100) — general formula
            // (progress - start) / (target - start) * 100
            if (startValue < targetValue) {
                double denominator = targetValue - startValue;
                if (denominator == 0.0) return 0.0;
                // Start 10, target 100 and progress 55 give (55 - 10) / (100 - 10) * 100 = 50%.
                // Progress below start gives a negative percentage and progress past the target
                // one above 100.
                double result = ((progressValue - startValue) / denominator) * 100.0;
                LOGGER.debug("[KR-Progress] KR '{}' | TARGET formula (higher-is-better): (({} - {}) / ({} - {})) * 100 = ({} / {}) * 100 = {}%",
                        kr.getTitle(), progressValue, startValue, targetValue, startValue,
                        String.format("%.2f", progressValue - startValue),
                        String.format("%.2f", denominator), String.format("%.2f", result));
                return result;
            } else {
                // Case 3: start > target (e.g. start=100, target=10 — lower-is-better)
                // (start - progress) / (start - target) * 100
                double denominator = startValue - targetValue;
                if (denominator == 0.0) return 0.0;
                // Start 100, target 10 and progress 40 give (100 - 40) / (100 - 10) * 100, about
                // 66.67%. As in the rising case, the result is not clamped to 0..100.
                double result = ((startValue - progressValue) / denominator) * 100.0;
                LOGGER.debug("[KR-Progress] KR '{}' | TARGET formula (lower-is-better): (({} - {}) / ({} - {})) * 100 = ({} / {}) * 100 = {}%",
                        kr.getTitle(), startValue, progressValue, startValue, targetValue,
                        String.format("%.2f", startValue - progressValue),
                        String.format("%.2f", denominator), String.format("%.2f", result));
                return result;
            }
        } else if ("By Items".equals(progressCriteria)) {
            // Fetch linked items for this KR and compute status-based completion
            LOGGER.debug("[KR-Progress] KR '{}' | BY ITEMS: computing from linked backlog items", kr.getTitle());
            // By Items ignores the numeric fields and measures the share of linked items with a
            // completed status, at the cost of one more database query per KR.
            double byItemsProgress = computeByItemsProgress(kr);
            LOGGER.debug("[KR-Progress] KR '{}' | BY ITEMS result = {}%",
                    kr.getTitle(), String.format("%.2f", byItemsProgress));
            if (byItemsProgress > 0.0) return byItemsProgress;
            return 0.0;
        } else {
            // Fallback for unknown criteria — use progressValue directly, scaling 0-1 values to percent
            if (progressValue > 0.0) {
                // Any other criteria, including an empty one, uses the Progress field directly,
                // reading values up to 1.0 as fractions: 0.3 becomes 30 and 45 stays 45.
                double result = (progressValue <= 1.0) ? progressValue * 100.0 : progressValue;
                LOGGER.debug("[KR-Progress] KR '{}' | FALLBACK (direct progress): progressValue={} → {}%",
                        kr.getTitle(), progressValue, String.format("%.2f", result));
                return result;
            }
            LOGGER.debug("[KR-Progress] KR '{}' | No progress data, returning 0%", kr.getTitle());
            return 0.0;
        }
    }

    /**
     * Scans the KR fields map for numeric values that look like a progress
     * percentage (0-1 values are scaled to 0-100, values above 100 are skipped).
     * Used as Priority 4 fallback for KR progress.
     *
     * Returns the first value strictly between 0 and 100; otherwise the last
     * qualifying value if it is above 0; otherwise null.
     */
    private Double scanFieldsForProgress(Map<String, Object> fields) {
        // Values are visited in the map's iteration order, so when several fields qualify the
        // choice depends on that order.
        if (fields == null || fields.isEmpty()) return null;
        Double first = null;
        Double fallback = null;
        for (Object val : fields.values()) {
            Double num = asDouble(val);
            // Non-numeric and negative values are skipped; numeric strings count because asDouble
            // parses them.
            if (num == null || num < 0.0) continue;
            // Accept both 0-1 scale and 0-100 scale
            if (num <= 1.0) num = num * 100.0;
            // After scaling, values above 100 are ignored, so larger numbers stored in other
            // fields are never taken as progress.
            if (num > 100.0) continue;
            fallback = num;
            if (num > 0.0 && num < 100.0) {
                first = num;
                break; // take the FIRST partial value (0 < progress < 100)
            }
        }
        // Values 0, 1.0 and 150 give a fallback of 0, then 100, then a skip, so 100 is returned; a
        // lone 0 leaves fallback at 0 and the result is null. A value strictly between 0 and 100
        // would have ended the loop at once.
        return first != null ? first : (fallback != null && fallback > 0.0 ? fallback : null);
    }

    private double computeByItemsProgress(BaseItem kr) {
        // When Progress Criteria = "By Items", completion = % of linked items
        // that are in completed/done status out of total linked items.
        SecureUser secureUser = (SecureUser) SecurityContextHolder
                .getContext().getAuthentication().getPrincipal();
        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

        // The tenant is read first and outside the try block, like the other loaders; a KR without
        // links returns 0.
        if (kr == null || !PropertyValidator.isValid(kr.getBaseItemLinks())) return 0.0;

        List<String> linkedItemIds = new ArrayList<>();
        // Only non-archived links of type linked_item count as items of the KR.
        for (BaseItemLink link : kr.getBaseItemLinks()) {
            if (link == null || link.isArchive()) continue;
            String linkType = link.getLinkType();
            if (PropertyValidator.isValid(linkType)
                    && "linked_item".equals(linkType)
                    && PropertyValidator.isValid(link.getBaseItemId())) {
                linkedItemIds.add(link.getBaseItemId());
            }
        }
        if (linkedItemIds.isEmpty()) {
            LOGGER.debug("  computeByItemsProgress: no linked items for KR {}", kr.getId());
            return 0.0;
        }
        try {
            List<ObjectId> objectIds = new ArrayList<>();
            for (String id : linkedItemIds) {
                try { objectIds.add(new ObjectId(id)); } catch (Exception ignored) {}
            }
            if (objectIds.isEmpty()) return 0.0;

            Query query = new Query();
            query.addCriteria(Criteria.where("_id").in(objectIds));
            query.addCriteria(Criteria.where("archive").ne(true));
            query.addCriteria(Criteria.where("tenant").is(tenant));
            // Only the status field is projected, since the completion count needs nothing else.
            query.fields().include("status");
            List<BaseItem> items = mongoTemplate.find(query, BaseItem.class);

            if (!PropertyValidator.isValid(items)) return 0.0;

            // The denominator is the number of items found, so linked items that are archived,
            // missing or of another tenant are not counted: three found with two completed give 2
            // / 3 * 100, about 66.67%.
            int total = items.size();
            int done = 0;
            for (BaseItem item : items) {
                String status = resolveStatus(item.getStatus());
                if (isCompletedStatus(status)) done++;
            }
            double progress = total > 0 ? ((double) done / total) * 100.0 : 0.0;
            LOGGER.debug("  computeByItemsProgress KR {}: {}/{} done = {}%",
                    kr.getId(), done, total, progress);
            return progress;
        } catch (Exception e) {
            // Failures are logged and yield 0, which makes computeKrProgress return 0 and the KR
            // fall through to its next progress source.
            LOGGER.warn("Failed to compute By Items progress for KR {}: {}", kr.getId(), e.getMessage());
            return 0.0;
        }
    }

    // Cached — the progress criteria template is loaded once per builder instance
    private List<Fields> getProgressCriteriaFieldsFromTemplate() {
        // computeIfAbsent stores whatever the loader returns; an empty list is a non-null value,
        // so a first load that found nothing is cached as well and is not retried by this
        // instance.
        return progressCriteriaFieldsCache.computeIfAbsent(
                CACHE_KEY_OKR_PROGRESS_CRITERIA,
                key -> loadProgressCriteriaFieldsFromTemplateInternal()
        );
    }

    private List<Fields> loadProgressCriteriaFieldsFromTemplateInternal() {
        // Template fields are preferred; the OKR group-fields call on ObjectiveService is
        // consulted only when the template yields nothing, and an empty list results when both do.
        List<Fields> fromTemplate = loadFromObjectiveEditTemplate();
        if (PropertyValidator.isValid(fromTemplate)) {
            LOGGER.debug("getProgressCriteriaFieldsFromTemplate: found {} group fields from template", fromTemplate.size());
            return fromTemplate;
        }

        List<Fields> fromService = loadFromOkrProgressCriteriaGroupFields();
        if (PropertyValidator.isValid(fromService)) {
            LOGGER.info("getProgressCriteriaFieldsFromTemplate: template empty, using getOkrProgressCriteriaGroupFields ({} fields) for KR progress", fromService.size());
            return fromService;
        }

        return Collections.emptyList();
    }

    private List<Fields> loadFromObjectiveEditTemplate() {
        try {
            // Walks the template map from okrTemplate to its ItemTypeScheme and configured fields,
            // returning the group fields of the first field titled Progress Criteria. A missing or
            // wrongly typed step, an exception, or a template without that field all give an empty
            // list.
            HashMap<String, Object> template = objectiveService.getObjectiveEditModalTemplate("-1");
            if (template == null) return Collections.emptyList();
            Object okrTemplateObj = template.get("okrTemplate");
            if (okrTemplateObj == null || !(okrTemplateObj instanceof HashMap)) return Collections.emptyList();
            Object schemeObj = ((HashMap<?, ?>) okrTemplateObj).get("scheme");
            if (schemeObj == null || !(schemeObj instanceof ItemTypeScheme)) return Collections.emptyList();
            ItemTypeScheme scheme = (ItemTypeScheme) schemeObj;
            FieldTemplate fieldsTemplate = scheme.getFieldsTemplate();
            if (fieldsTemplate == null || !PropertyValidator.isValid(fieldsTemplate.getConfiguredFields())) return Collections.emptyList();
            for (Fields field : fieldsTemplate.getConfiguredFields()) {
                if ("Progress Criteria".equals(field.getTitle())) {
                    List<Fields> groupFields = field.getGroupFields();
                    return groupFields != null ? groupFields : Collections.emptyList();
                }
            }
        } catch (Exception e) {
            LOGGER.warn("getProgressCriteriaFieldsFromTemplate: error loading from template: {}", e.getMessage());
        }
        return Collections.emptyList();
    }

    private List<Fields> loadFromOkrProgressCriteriaGroupFields() {
        try {
            // A null answer from the service becomes an empty list, so the caller's isValid check
            // covers both cases.
            List<Fields> fields = objectiveService.getOkrProgressCriteriaGroupFields();
            return fields != null ? fields : Collections.emptyList();
        } catch (Exception e) {
            LOGGER.warn("getProgressCriteriaFieldsFromTemplate: getOkrProgressCriteriaGroupFields failed: {}", e.getMessage());
            return Collections.emptyList();
        }
    }


    /**
     * Produces at most one metric: business value delivered against plan, with baseline 0 and
     * direction HIGHER_IS_BETTER. A null or non-positive plan yields an empty list even when an
     * actual value exists; a missing actual is reported as 0 against a positive plan.
     */
    private List<ObjectiveValueMetric> buildMetrics(BaseItem objective) {
        List<ObjectiveValueMetric> metrics = new ArrayList<>();

        Double bvActual = objective.getBvActual();
        Double bvPlan = objective.getBvPlan();

        // Only include the business value metric when a positive plan is set
        if (bvPlan != null && bvPlan > 0) {
            ObjectiveValueMetric businessObjectiveValueMetric = new ObjectiveValueMetric();
            businessObjectiveValueMetric.setName("Business Value Delivered");
            businessObjectiveValueMetric.setBaseline(0.0);
            businessObjectiveValueMetric.setCurrent(bvActual != null ? bvActual : 0.0);
            businessObjectiveValueMetric.setTarget(bvPlan);
            businessObjectiveValueMetric.setDirection(PortfolioThemeMetricDirection.HIGHER_IS_BETTER);
            metrics.add(businessObjectiveValueMetric);
        }

        return metrics;
    }

    /**
     * Collects plain-text evidence: the description, a business value line and the objective's
     * dates, then trims and de-duplicates them.
     */
    private List<String> extractEvidenceNotes(BaseItem objective) {
        List<String> evidence = new ArrayList<>();
        if (PropertyValidator.isValid(objective.getDescription())) {
            evidence.add(objective.getDescription());
        }
        // The line appears when either value is set, with the missing side printed as N/A: actual
        // 12.5 without a plan gives 'Business value actual 12.50 / plan N/A'.
        if (objective.getBvActual() != null || objective.getBvPlan() != null) {
            evidence.add("Business value actual " + safeNumber(objective.getBvActual())
                    + " / plan " + safeNumber(objective.getBvPlan()));
        }
        Map<String, Object> fields = objective.getFields();
        if (fields != null) {
            Date startDate = toDate(fields.get("startDate"));
            Date endDate   = toDate(fields.get("endDate"));
            if (startDate != null) evidence.add("Start date: " + formatDateISO(startDate));
            if (endDate   != null) evidence.add("End date: " + formatDateISO(endDate));
        }
        return uniqueTrimmed(evidence);
    }

    /**
     * Reads blockers, impediments and risks stored in the objective's fields map
     * and combines them with status-derived flags (At Risk / Off Track/Blocked).
     */
    private List<String> extractBlockers(BaseItem objective) {
        // Each of the three fields may hold a single string or a collection of values; addStrings
        // accepts both and ignores other types.
        List<String> blockers = new ArrayList<>();
        Map<String, Object> fields = objective.getFields();
        if (fields != null) {
            // check blockers field
            addStrings(fields.get("blockers"), blockers);
            // check impediments field
            addStrings(fields.get("impediments"), blockers);
            // check risks field
            addStrings(fields.get("risks"), blockers);
        }
        // Status-derived flags
        if (isAtRiskStatus(objective.getStatus())) {
            // The two status checks are independent, so a status such as 'Blocked - delay' adds
            // both the at-risk and the off-track line.
            blockers.add("Status indicates at risk");
        }
        if (isOffTrackStatus(objective.getStatus())) {
            blockers.add("Status indicates off track");
        }
        // uniqueTrimmed keeps first-seen order, so a blocker written the same way in two fields
        // appears once.
        return uniqueTrimmed(blockers);
    }

    /**
     * Builds the evidence reference for one objective: the names of its value
     * metrics, the objective id and key, and the links from its fields map
     * (empty list when none).
     */
    private Object buildEvidenceRef(ObjectiveValueSignal signal, BaseItem objective) {
        // metricNames lists only named metrics from the signal, which here means at most the
        // business value metric from buildMetrics.
        Map<String, Object> ref = new HashMap<>();
        // Build a list of actual metric names present in this objective's signal
        List<String> metricNames = new ArrayList<>();
        if (signal.getValueMetrics() != null) {
            for (ObjectiveValueMetric m : signal.getValueMetrics()) {
                if (PropertyValidator.isValid(m.getName())) {
                    metricNames.add(m.getName());
                }
            }
        }
        ref.put("metricNames", metricNames);
        ref.put("objectiveId", objective.getId());
        ref.put("objectiveKey", objective.getKey());

        Object linksObj = objective.getFields() != null
                ? objective.getFields().get("links")
                : null;
        // links is passed on as stored, whatever its type; a missing fields map or links entry
        // becomes an empty list, so the key is always present.
        if (linksObj != null) {
            ref.put("links", linksObj);
        } else {
            ref.put("links", Collections.emptyList());
        }
        return ref;
    }

    /**
     * Reads rolloutCoverage / coverage / adoptionRate from the objective's
     * fields map and normalizes to 0.0–1.0 scale.
     * Returns 0.0 if no coverage data found.
     */
    private double resolveRolloutCoverage(BaseItem objective) {
        // The first of the three keys whose value parses as a number wins; a key holding
        // non-numeric text is passed over to the next one.
        Map<String, Object> fields = objective.getFields();
        if (fields == null) return 0.0;

        Double coverage = asDouble(fields.get("rolloutCoverage"));
        if (coverage == null) coverage = asDouble(fields.get("coverage"));
        if (coverage == null) coverage = asDouble(fields.get("adoptionRate"));
        if (coverage == null) return 0.0;

        // Normalize: if user stored 0-100 scale, convert to 0-1
        if (coverage > 1.0) coverage = coverage / 100.0;
        // Values above 1 were divided by 100 as percentages, then the result is clamped to 0..1:
        // 75 gives 0.75, 0.4 stays, 250 gives 2.5 and then 1.0, and -5 gives 0.
        if (coverage < 0.0) return 0.0;
        if (coverage > 1.0) return 1.0;
        return coverage;
    }

    private String resolveBusinessOutcomeType(BaseItem objective) {
        Map<String, Object> fields = objective.getFields();
        // An explicit businessOutcomeType field is used as written; otherwise the type is inferred
        // from keywords.
        String explicit = asString(fields == null ? null : fields.get("businessOutcomeType"));
        if (PropertyValidator.isValid(explicit)) return explicit;

        String tags = asString(fields == null ? null : fields.get("tags"));
        // The keyword text joins title, description and tags (a tag collection is comma-joined by
        // asString), lower-cased with Locale.ROOT so matching does not depend on the server
        // locale.
        String text = ((objective.getTitle() == null ? "" : objective.getTitle()) + " "
                + (objective.getDescription() == null ? "" : objective.getDescription()) + " "
                + (tags == null ? "" : tags)).toLowerCase(Locale.ROOT);

        // Categories are tested in this order and the first hit wins, matching by substring:
        // 'Reduce customer support cost' contains 'customer' and becomes Retention before Cost is
        // checked, and 'timeline' matches Speed through 'time'.
        if (text.contains("revenue") || text.contains("profit") || text.contains("sales"))     return "Revenue";
        if (text.contains("retention") || text.contains("churn") || text.contains("customer")) return "Retention";
        if (text.contains("cost") || text.contains("saving") || text.contains("efficiency"))   return "Cost";
        if (text.contains("risk") || text.contains("security") || text.contains("compliance")) return "Risk";
        if (text.contains("speed") || text.contains("time") || text.contains("cycle"))         return "Speed";
        return "Uncategorized";
    }

    private String resolveBusinessOutcomeStatement(BaseItem objective) {
        Map<String, Object> fields = objective.getFields();
        String statement = asString(fields == null ? null : fields.get("businessOutcomeStatement"));
        if (PropertyValidator.isValid(statement)) return statement;
        // Falls back to the raw completionCriteria string, unlike toObjectiveSignal, which stores
        // the EnumKendis code for the same field.
        if (PropertyValidator.isValid(objective.getCompletionCriteria())) return objective.getCompletionCriteria();
        return "Not provided";
    }

    /**
     * Build the businessIntent payload section.
     *
     * northStar: portfolio description, else summary, else a sentence built
     *     from the theme titles.
     *
     * strategicHypotheses: Uses themes as source (title plus shortSummary).
     *     Theme-Level Analysis sends a single theme; Portfolio-Level sends all
     *     linked themes — both handled.
     *
     * successDefinition: Uses objective titles together with their KR titles.
     */
    private ObjectiveBusinessIntent resolveBusinessIntent(
            StrategicThemesPortfolio portfolio,
            List<ObjectiveCustomView> themes,
            List<ObjectiveValueSignal> objectiveSignals) {
        // Each of the three parts gets a placeholder sentence when nothing usable is found, so
        // none of them is ever empty.
        ObjectiveBusinessIntent intent = new ObjectiveBusinessIntent();

        String northStar = null;
        if (portfolio != null) {
            if (PropertyValidator.isValid(portfolio.getDescription())) {
                northStar = portfolio.getDescription();
            } else if (PropertyValidator.isValid(portfolio.getSummary())) {
                northStar = portfolio.getSummary();
            }
        }
        // The theme-title sentence is used only when the portfolio is missing or has neither
        // description nor summary: themes Growth and Quality give 'Drive business outcomes
        // through: Growth, Quality'.
        if (!PropertyValidator.isValid(northStar) && PropertyValidator.isValid(themes)) {
            StringBuilder sb = new StringBuilder();
            sb.append("Drive business outcomes through: ");
            for (int i = 0; i < themes.size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append(themes.get(i).getTitle());
            }
            northStar = sb.toString();
        }
        intent.setNorthStar(PropertyValidator.isValid(northStar) ? northStar : "Not explicitly defined");

        // Success definitions use both objective titles and their KR titles
        List<String> successDefs = new ArrayList<>();
        // One entry per titled signal, in signal order: an objective with KRs titled A and B
        // becomes 'Objective (KRs: A; B)', KRs without titles are left out, and an objective under
        // two themes appears twice.
        if (PropertyValidator.isValid(objectiveSignals)) {
            for (ObjectiveValueSignal signal : objectiveSignals) {
                if (PropertyValidator.isValid(signal.getTitle())) {
                    StringBuilder objDef = new StringBuilder(signal.getTitle());
                    // Append KRs if available
                    if (PropertyValidator.isValid(signal.getKeyResults())) {
                        List<String> krTitles = new ArrayList<>();
                        for (KeyResultSummary kr : signal.getKeyResults()) {
                            if (PropertyValidator.isValid(kr.getTitle())) {
                                krTitles.add(kr.getTitle());
                            }
                        }
                        if (!krTitles.isEmpty()) {
                            objDef.append(" (KRs: ");
                            for (int k = 0; k < krTitles.size(); k++) {
                                if (k > 0) objDef.append("; ");
                                objDef.append(krTitles.get(k));
                            }
                            objDef.append(")");
                        }
                    }
                    successDefs.add(objDef.toString());
                }
            }
        }
        if (successDefs.isEmpty()) {
            successDefs.add("Not explicitly defined — infer from objectives and KRs in the payload");
        }
        intent.setSuccessDefinition(successDefs);

        // strategicHypotheses from themes (titles + shortSummary)
        List<String> hypotheses = new ArrayList<>();
        // Each titled theme becomes one hypothesis, its title joined to its short summary with a
        // dash when one exists; untitled themes are skipped.
        if (PropertyValidator.isValid(themes)) {
            for (ObjectiveCustomView theme : themes) {
                if (PropertyValidator.isValid(theme.getTitle())) {
                    String hypothesis = theme.getTitle();
                    if (PropertyValidator.isValid(theme.getShortSummary())) {
                        hypothesis = hypothesis + " — " + theme.getShortSummary();
                    }
                    hypotheses.add(hypothesis);
                }
            }
        }
        if (hypotheses.isEmpty()) {
            hypotheses.add("Not explicitly defined — infer from strategic themes in the payload");
        }
        intent.setStrategicHypotheses(hypotheses);

        return intent;
    }

    /**
     * Prefers the status title, then its category; a null status or one with neither gives 'Not
     * Started', which none of the completed or partial checks match.
     */
    private String resolveStatus(Status status) {
        if (status == null) return "Not Started";
        if (PropertyValidator.isValid(status.getTitle())) return status.getTitle();
        if (PropertyValidator.isValid(status.getCategory())) return status.getCategory();
        return "Not Started";
    }

    private boolean isAtRiskStatus(Status status) {
        // Title and category are joined with a space and lower-cased, so a keyword in either
        // counts: category 'At Risk' or title 'Delayed' both return true, and a null status
        // returns false.
        String txt = ((status != null ? status.getTitle() : "") + " "
                + (status != null ? status.getCategory() : "")).toLowerCase(Locale.ROOT);
        return txt.contains("risk") || txt.contains("delay");
    }

    /**
     * Uses the same joined text; 'off track' must contain the space, so a title written
     * 'Off-Track' matches only if it also contains 'blocked'.
     */
    private boolean isOffTrackStatus(Status status) {
        String txt = ((status != null ? status.getTitle() : "") + " "
                + (status != null ? status.getCategory() : "")).toLowerCase(Locale.ROOT);
        return txt.contains("off track") || txt.contains("blocked");
    }

    /**
     * Returns true when the raw DB status string (resolved via resolveStatus) indicates
     * the entity is definitively completed/done.
     *
     * Examines multiple common status keywords:
     * "Done", "Achieved", "Completed", "Closed"
     */
    private boolean isCompletedStatus(String resolvedStatus) {
        if (!PropertyValidator.isValid(resolvedStatus)) return false;
        String lower = resolvedStatus.toLowerCase(java.util.Locale.ROOT).trim();
        // "Partially Achieved" must NOT trigger completed branch
        if (lower.contains("not achieved") || lower.contains("partially")) return false;
        // Matching is by substring on the trimmed, lower-cased text, so 'Closed - Won' and 'Done'
        // are completed, while 'Not Achieved' and 'Partially Achieved' were already rejected
        // above.
        return lower.contains("achieved")
                || lower.contains("completed")
                || lower.contains("done")
                || lower.contains("closed");
    }

    /**
     * Returns true when the status indicates partial completion ("Partially Achieved" or any "partial").
     */
    private boolean isPartialStatus(String resolvedStatus) {
        if (!PropertyValidator.isValid(resolvedStatus)) return false;
        String lower = resolvedStatus.toLowerCase(java.util.Locale.ROOT).trim();
        // The second test already covers the first, since 'partially achieved' contains 'partial';
        // 'Partial' and 'Partially Done' both return true.
        return lower.contains("partially achieved") || lower.contains("partial");
    }

    private Date toDate(Object value) {
        if (value == null) return null;
        if (value instanceof Date) return (Date) value;
        if (value instanceof Number) {
            // Epoch millis must be positive
            long millis = ((Number) value).longValue();
            // Numbers are epoch milliseconds; zero or negative values give no date rather than a
            // date at or before 1970.
            if (millis <= 0L) return null;
            return new Date(millis);
        }
        if (value instanceof String) {
            String str = ((String) value).trim();
            if (str.isEmpty()) return null;
            // Try multiple date formats before giving up
            String[] patterns = {
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                    "yyyy-MM-dd'T'HH:mm:ss'Z'",
                    "yyyy-MM-dd'T'HH:mm:ssZ",
                    "yyyy-MM-dd'T'HH:mm:ss",
                    "yyyy-MM-dd",
                    "MMM dd, yyyy"   // matches the display format used in buildTimeContext
            };
            // Patterns are tried in order and the first strict parse wins; a new formatter per
            // attempt keeps the non-thread-safe SimpleDateFormat out of shared state. A quoted 'Z'
            // is a literal, so those strings are read in the JVM default time zone, while the
            // unquoted Z patterns expect a numeric offset such as +0530.
            for (String pattern : patterns) {
                try {
                    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(pattern, java.util.Locale.ROOT);
                    sdf.setLenient(false); // strict — catches invalid dates like Feb 30
                    return sdf.parse(str);
                } catch (Exception ignored) {}
            }
            LOGGER.debug("toDate: unable to parse date string: {}", str);
            return null;
        }
        return null;
    }

    private Double asDouble(Object value) {
        if (value == null) return null;
        if (value instanceof Number) return ((Number) value).doubleValue();
        // Strings go through Double.parseDouble, so '42.5' gives 42.5 and ' 7 ' gives 7, while
        // '50%' or an empty string give null.
        try { return Double.parseDouble(String.valueOf(value)); }
        catch (Exception e) { return null; }
    }

    private String asString(Object value) {
        if (value == null) return null;
        if (value instanceof String) return (String) value;
        // Collections are joined with ', ' skipping null elements, so a list of a, null and b
        // gives 'a, b'; other types use String.valueOf.
        if (value instanceof Collection<?>) {
            StringBuilder sb = new StringBuilder();
            for (Object obj : (Collection<?>) value) {
                if (obj != null) {
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(obj.toString());
                }
            }
            return sb.toString();
        }
        return String.valueOf(value);
    }

    /**
     * Handles String, Collection (list of values), and skips nulls/blanks.
     * Used for fields which may come back as a String or List<String>.
     */
    private void addStrings(Object source, List<String> destination) {
        if (source == null || destination == null) return;
        if (source instanceof String) {
            if (PropertyValidator.isValid((String) source)) destination.add((String) source);
            return;
        }
        // Collection elements are converted with String.valueOf and kept when PropertyValidator
        // accepts the text; any other source type, such as a map or a number, adds nothing.
        if (source instanceof Collection<?>) {
            for (Object obj : (Collection<?>) source) {
                if (obj != null && PropertyValidator.isValid(String.valueOf(obj))) {
                    destination.add(String.valueOf(obj));
                }
            }
        }
    }

    private List<String> uniqueTrimmed(List<String> values) {
        if (values == null || values.isEmpty()) return Collections.emptyList();
        Set<String> set = new LinkedHashSet<>();
        for (String v : values) {
            // Trimming happens before the validity check and de-duplication, so ' Late ' and
            // 'Late' collapse into one entry, keeping first-seen order.
            if (v != null && PropertyValidator.isValid(v.trim())) set.add(v.trim());
        }
        return new ArrayList<>(set);
    }

    private String safeNumber(Double value) {
        if (value == null) return "N/A";
        // Locale.US fixes the decimal point, so 3 prints as 3.00 whatever the server locale.
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Builds full time/date context for AI summary.
     *
     * quarterProgressPercent  - how much of the current quarter has elapsed (0-100)
     * daysElapsedInQuarter    - days since quarter start
     * daysRemainingInQuarter  - days left in quarter
     * currentQuarter          - e.g. "Q3 2026"
     * nextQuarter             - e.g. "Q4 2026" — removed when the lifecycle state is not active
     * portfolioLifecycleState - active | final_quarter | completed | overdue
     * isPortfolioComplete     - true if portfolio end date passed AND status is Done/Achieved
     * isPortfolioOverdue      - true if portfolio end date has passed but the status is not done
     * isFinalQuarter          - true if the portfolio end date is on or before the current quarter end
     * portfolioStartDate/End  - actual portfolio start and end dates
     * daysToPortfolioDeadline - days until portfolio end date
     * themeDateRanges         - per-theme start/end dates for cross-theme comparison
     */
    private Map<String, Object> buildTimeContext(StrategicThemesPortfolio portfolio, List<ObjectiveCustomView> themes) {
        // All values come from the server clock and default time zone at call time; the lifecycle
        // entries are added only when the portfolio has a parseable end date.
        Map<String, Object> ctx = new HashMap<>();
        Calendar now = Calendar.getInstance();
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MMM dd, yyyy");
        ctx.put("today", sdf.format(now.getTime()));
        // Current quarter
        int month = now.get(Calendar.MONTH);
        // Calendar months are zero-based: August is 7, so 7 / 3 + 1 = 3 gives Q3, whose start
        // month index is (3 - 1) * 3 = 6, July.
        int quarter = (month / 3) + 1;
        int year = now.get(Calendar.YEAR);
        ctx.put("currentQuarter", "Q" + quarter + " " + year);
        // Quarter boundaries (calendar quarters)
        int qStartMonth = (quarter - 1) * 3;
        Calendar qStart = Calendar.getInstance();
        qStart.set(year, qStartMonth, 1, 0, 0, 0);
        Calendar qEnd = Calendar.getInstance();
        // The end is first set to day 1 of the quarter's last month at 23:59:59 and then moved to
        // that month's actual last day, so Q1 ends on March 31 and Q3 on September 30.
        qEnd.set(year, qStartMonth + 2, 1, 23, 59, 59);
        qEnd.set(Calendar.DAY_OF_MONTH, qEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
        ctx.put("quarterStart", sdf.format(qStart.getTime()));
        ctx.put("quarterEnd", sdf.format(qEnd.getTime()));
        // Day counts divide millisecond differences by Constants.ONE_DAY with integer division, so
        // partial days are truncated toward zero.
        long totalDaysInQuarter = (qEnd.getTimeInMillis() - qStart.getTimeInMillis()) / Constants.ONE_DAY;
        long daysElapsed = (now.getTimeInMillis() - qStart.getTimeInMillis()) / Constants.ONE_DAY;
        long daysRemaining = totalDaysInQuarter - daysElapsed;
        if (daysRemaining < 0) daysRemaining = 0;
        // daysRemaining is floored at 0 and the percentage capped at 100; the percentage is
        // elapsed days over total days, rounded to the nearest whole number.
        int quarterProgressPercent = totalDaysInQuarter > 0
                ? (int) Math.round((double) daysElapsed / totalDaysInQuarter * 100) : 0;
        if (quarterProgressPercent > 100) quarterProgressPercent = 100;
        ctx.put("daysElapsedInQuarter", daysElapsed);
        ctx.put("daysRemainingInQuarter", daysRemaining);
        ctx.put("quarterProgressPercent", quarterProgressPercent);

        // Next quarter — default value; may be removed later if lifecycle is not active
        int nextQ = quarter < 4 ? quarter + 1 : 1;
        // Q4 rolls over to Q1 of the following year.
        int nextQYear = quarter < 4 ? year : year + 1;
        ctx.put("nextQuarter", "Q" + nextQ + " " + nextQYear);

        // ── Portfolio-level date context ──────────────────────────────────────
        // Portfolio start/end, days to deadline, lifecycle state
        if (portfolio != null && portfolio.getFields() != null) {
            Date parsedStart = toDate(portfolio.getFields().get("startDate"));
            Date parsedEnd   = toDate(portfolio.getFields().get("endDate"));

            LOGGER.debug("[TimeContext] Raw startDate type={}, endDate type={} | parsed start={}, end={}",
                    portfolio.getFields().get("startDate") != null
                            ? portfolio.getFields().get("startDate").getClass().getSimpleName() : "null",
                    portfolio.getFields().get("endDate") != null
                            ? portfolio.getFields().get("endDate").getClass().getSimpleName() : "null",
                    parsedStart, parsedEnd);

            if (parsedStart != null) {
                ctx.put("portfolioStartDate", sdf.format(parsedStart));
            }
            if (parsedEnd != null) {
                ctx.put("portfolioEndDate", sdf.format(parsedEnd));
                // Negative once the end date is past, but truncation means an end date less than
                // one ONE_DAY behind now still gives 0.
                long daysToDeadline = (parsedEnd.getTime() - now.getTimeInMillis()) / Constants.ONE_DAY;
                ctx.put("daysToPortfolioDeadline", daysToDeadline);

                // ── Portfolio lifecycle state detection ───────────────────────────────
                String portfolioStatusTitle = "";
                // True when the status title passes isCompletedStatus or the category equals
                // 'done' ignoring case and surrounding spaces; a portfolio without a status is
                // never treated as done.
                boolean isStatusDone = false;
                if (portfolio.getStatus() != null) {
                    portfolioStatusTitle = portfolio.getStatus().getTitle() != null
                            ? portfolio.getStatus().getTitle() : "";
                    ctx.put("portfolioStatus", portfolioStatusTitle);
                    String statusCategory = portfolio.getStatus().getCategory() != null
                            ? portfolio.getStatus().getCategory() : "";
                    ctx.put("portfolioStatusCategory", statusCategory);
                    // "Done" category or "Achieved/Completed" title both count as done
                    isStatusDone = isCompletedStatus(portfolioStatusTitle)
                            || "done".equalsIgnoreCase(statusCategory.trim());
                }

                // The end date counts as passed only when daysToDeadline is negative, that is, at
                // least one full ONE_DAY behind now.
                boolean endDatePassed = daysToDeadline < 0;

                // Portfolio end falls before the current quarter end, or on the same calendar day
                boolean isFinalQuarter = parsedEnd.before(qEnd.getTime())
                        || sdf.format(parsedEnd).equals(sdf.format(qEnd.getTime()));

                // isFinalQuarter also holds for past end dates, but those are taken by the
                // completed or overdue branches first, so final_quarter means a deadline not yet a
                // full day past and no later than the end of this quarter.
                ctx.put("isFinalQuarter", isFinalQuarter);

                LOGGER.debug("[TimeContext] endDatePassed={} | isStatusDone={} (title='{}') | isFinalQuarter={}",
                        endDatePassed, isStatusDone, portfolioStatusTitle, isFinalQuarter);

                // The four states are exclusive and checked in this order. An end date 10 days ago
                // with status Done gives completed; the same date with status In Progress gives
                // overdue with daysOverdue 10.
                if (endDatePassed && isStatusDone) {
                    // ── A: Portfolio END DATE passed AND status is completed/done ─────────
                    ctx.put("portfolioLifecycleState", "completed");
                    ctx.put("isPortfolioComplete", true);
                    ctx.put("isPortfolioOverdue", false);
                    ctx.put("portfolioOverdue", false);
                } else if (endDatePassed && !isStatusDone) {
                    // ── B: Portfolio END DATE passed but status is NOT completed/done ─────
                    ctx.put("portfolioLifecycleState", "overdue");
                    ctx.put("isPortfolioComplete", false);
                    ctx.put("isPortfolioOverdue", true);
                    ctx.put("portfolioOverdue", true);
                    // The absolute day count feeds the overdue directive text through
                    // buildLifecycleDirective.
                    long daysOverdue = Math.abs(daysToDeadline);
                    ctx.put("daysOverdue", daysOverdue);
                } else if (isFinalQuarter) {
                    // ── C: Current quarter IS the final quarter ───────────────────────────
                    ctx.put("portfolioLifecycleState", "final_quarter");
                    ctx.put("isPortfolioComplete", false);
                    ctx.put("isPortfolioOverdue", false);
                    ctx.put("portfolioOverdue", false);
                } else {
                    // ── D: Normal active portfolio ────────────────────────────────────────
                    ctx.put("portfolioLifecycleState", "active");
                    ctx.put("isPortfolioComplete", false);
                    ctx.put("isPortfolioOverdue", false);
                    ctx.put("portfolioOverdue", false);
                }

                // For completed/overdue/final_quarter: nextQuarter is meaningless —
                // remove it so the LLM cannot accidentally use "next quarter" language.
                String lifecycleVal = String.valueOf(ctx.get("portfolioLifecycleState"));
                // nextQuarter is dropped for every state except active, matching the directive
                // texts that tell the model no such field exists.
                if (!"active".equals(lifecycleVal)) {
                    ctx.remove("nextQuarter");
                }
            }
        }

        // ── Per-theme date ranges ─────────────────────────────────────────────
        List<Map<String, String>> themeDates = new ArrayList<>();
        if (PropertyValidator.isValid(themes)) {
            for (ObjectiveCustomView theme : themes) {
                if (theme.getFields() != null) {
                    Date tStart = toDate(theme.getFields().get("startDate"));
                    Date tEnd   = toDate(theme.getFields().get("endDate"));
                    // Themes with neither a parseable start nor end date are left out;
                    // daysRemaining is stored as a string and is negative for themes whose end
                    // date has passed.
                    if (tStart != null || tEnd != null) {
                        Map<String, String> td = new HashMap<>();
                        td.put("theme", theme.getTitle());
                        if (tStart != null) td.put("startDate", sdf.format(tStart));
                        if (tEnd != null) {
                            td.put("endDate", sdf.format(tEnd));
                            long daysLeft = (tEnd.getTime() - now.getTimeInMillis()) / Constants.ONE_DAY;
                            td.put("daysRemaining", String.valueOf(daysLeft));
                        }
                        themeDates.add(td);
                    }
                }
            }
        }
        // themeDateRanges is added only when at least one theme has a date, so readers of the
        // context must allow the key to be absent.
        if (!themeDates.isEmpty()) {
            ctx.put("themeDateRanges", themeDates);
        }

        LOGGER.debug("[TimeContext] {} | Quarter progress: {}% | Days remaining: {} | Portfolio deadline days: {}",
                ctx.get("currentQuarter"), quarterProgressPercent, daysRemaining,
                ctx.containsKey("daysToPortfolioDeadline") ? ctx.get("daysToPortfolioDeadline") : "N/A");

        return ctx;
    }

    /**
     * Builds an LLM-ready directive string based on the portfolio lifecycle state.
     * It is set as a top-level payload field so the AI frames its analysis
     * for the portfolio's situation.
     *
     * The directive is self-contained: an LLM reading ONLY this string knows:
     * - What tense/framing to use for all sections
     * - What urgency level findings should carry
     * - What the next_quarter_outlook section should become
     */
    private String buildLifecycleDirective(String lifecycleState, Map<String, Object> timeCtx) {
        // Maps each lifecycle state to a fixed instruction block for the model; active and any
        // unrecognised value get the short active text.
        if ("completed".equals(lifecycleState)) {
            return "COMPLETED PORTFOLIO — Frame the ENTIRE analysis as a retrospective. " +
                    "The portfolio end date has passed and its status is Done/Achieved. " +
                    "There is NO nextQuarter field in the payload — no future quarter exists. " +
                    "DO NOT use future-tense language (no 'next quarter', 'should focus on', 'before the quarter ends'). " +
                    "All leadership_attention urgency values MUST be 'Post-portfolio action'. " +
                    "The next_quarter_outlook section MUST be titled 'Portfolio Completion Summary': " +
                    "carryover_risks = unresolved gaps despite closure, " +
                    "momentum_areas = key achievements delivered, " +
                    "recommended_focus = what to leverage or watch going forward (retrospective, NOT future planning). " +
                    "executive_summary MUST open with 'The portfolio has concluded' or similar retrospective framing.";
        } else if ("overdue".equals(lifecycleState)) {
            // The day count comes from daysOverdue in the time context and is written into the
            // text twice; without it the text says 'unknown'.
            Object daysOverdue = timeCtx.get("daysOverdue");
            String daysStr = daysOverdue != null ? String.valueOf(daysOverdue) : "unknown";
            return "OVERDUE PORTFOLIO — The portfolio is " + daysStr + " days PAST its planned end date and remains INCOMPLETE. " +
                    "Frame the analysis with URGENCY. " +
                    "There is NO nextQuarter field in the payload — no future quarter exists for this portfolio. " +
                    "DO NOT use casual future language ('next quarter should focus on'). " +
                    "All leadership_attention urgency values MUST be 'Immediate'. " +
                    "The next_quarter_outlook section MUST be titled 'Overdue Portfolio Recovery': " +
                    "carryover_risks = what remains unfinished and the business cost of delay, " +
                    "momentum_areas = what WAS delivered despite the overdue status, " +
                    "recommended_focus = immediate recovery actions to close gaps or formally document what will not be delivered. " +
                    "executive_summary MUST open with urgency: 'The portfolio is now " + daysStr + " days past its planned end date and remains incomplete'. " +
                    "tags.quarter_pacing_label MUST be 'Critical'. " +
                    "tags.attention_required MUST be true.";
        } else if ("final_quarter".equals(lifecycleState)) {
            return "FINAL QUARTER — This is the LAST quarter of the portfolio. " +
                    "There is NO next quarter. There is NO nextQuarter field in the payload — the portfolio ends this quarter. " +
                    "DO NOT say 'next quarter should focus on' or 'carry into the next quarter'. " +
                    "Use 'before the portfolio closes', 'in the remaining weeks', 'before the portfolio deadline'. " +
                    "All leadership_attention urgency values MUST be 'Before portfolio closes'. " +
                    "The next_quarter_outlook section MUST be titled 'Portfolio Closing Outlook': " +
                    "carryover_risks = what will remain UNFINISHED, " +
                    "momentum_areas = what was successfully delivered, " +
                    "recommended_focus = priorities for the remaining weeks before deadline.";
        } else {
            return "ACTIVE PORTFOLIO — Normal quarter-based analysis. " +
                    "Use future-oriented language for next_quarter_outlook.";
        }
    }

    /**
     * Formats in the JVM default time zone with a new formatter per call, matching how toDate
     * reads zone-less strings.
     */
    private String formatDateISO(Date date) {
        if (date == null) return null;
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    private String sha256Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(input.hashCode());
        }
    }

}
