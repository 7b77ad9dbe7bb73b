package com.bradevan.safe.service;

import com.bradevan.safe.dto.KeyResultSummary;
import com.bradevan.safe.dto.ObjectiveValueMetric;
import com.bradevan.safe.dto.ObjectiveValueSignal;
import com.bradevan.safe.enums.ObjectiveValueStage;
import com.bradevan.safe.utils.ObjectiveMetricProgressCalculator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Scorer for the Objective Value Score. It enriches the OVS-relevant fields on the passed
 * signal (metricProgressAvg, rolloutCoverage, objectiveValueScore, valueStage) and leaves
 * the other fields untouched.
 */
@Component
public class ObjectiveValueScorer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveValueScorer.class);

    /** Numeric signal for quantifiable evidence notes. */
    private static final Pattern NUMBER_PATTERN = Pattern.compile(".*(\\d+|\\$|€|£|%|days?).*", Pattern.CASE_INSENSITIVE);

    /**
     * Field injection. If neither Spring nor the setter sets it, score fails on the first value
     * metric, while signals without value metrics still score.
     */
    @Autowired
    private ObjectiveMetricProgressCalculator objectiveMetricProgressCalculator;

    /** Setter for injecting a calculator. */
    public void setMetricProgressCalculator(ObjectiveMetricProgressCalculator calculator) {
        // Replaces whatever Spring injected, for all later score calls on this instance.
        this.objectiveMetricProgressCalculator = calculator;
    }

    /**
     * Compute the Objective Value Score in place. Returns null only when the passed signal is null.
     */
    public ObjectiveValueSignal score(ObjectiveValueSignal signal) {
        if (signal == null) {
            // Nothing is written when the input is null.
            return null;
        }

        // Average progress over the value metrics that yield a progress value.
        List<ObjectiveValueMetric> metrics = signal.getValueMetrics() == null
                ? new ArrayList<ObjectiveValueMetric>() : signal.getValueMetrics();
        List<Double> progresses = new ArrayList<Double>();
        for (ObjectiveValueMetric m : metrics) {
            // A null progress drops the metric from the average rather than counting it as zero.
            Double p = objectiveMetricProgressCalculator.computeProgress(m);
            if (p != null) {
                progresses.add(p);
            }
        }
        Double metricProgressAvg = null;
        if (!progresses.isEmpty()) {
            double sum = 0.0;
            for (Double v : progresses) {
                sum += v;
            }
            // Example: progresses 0.2 and 0.6 give 0.4. This stays null when no metric produced a
            // progress, which selects the KR fallback below.
            metricProgressAvg = sum / progresses.size();
        }
        signal.setMetricProgressAvg(metricProgressAvg);

        // KR progress — fallback when value metrics produce 0 but KRs have actual progress.
        // Formula: avg(KR progressPercent) / 100, clamped [0,1].
        double krProgressScore = computeKrProgressScore(signal.getKeyResults());

        // Value metrics win when they exist, unless they are 0 while KRs show progress.
        // If metricProgressAvg is null (no value metrics at all), default to krProgressScore.
        double metricScore;
        // Example: avg 0.0 with a KR score of 0.6 takes the middle branch and scores 0.6, while
        // avg 0.0 with a KR score of 0.0 stays here as 0.0. A negative average with positive KR
        // progress reaches the last branch.
        if (metricProgressAvg != null && (metricProgressAvg > 0.0 || krProgressScore <= 0.0)) {
            metricScore = metricProgressAvg;
        } else if (metricProgressAvg != null && metricProgressAvg == 0.0 && krProgressScore > 0.0) {
            metricScore = krProgressScore;
            LOGGER.info("[OVS] Objective '{}' | value metrics=0 but KR progress={} — using KR progress",
                    signal.getTitle(), String.format("%.2f%%", krProgressScore * 100));
        } else {
            // metricProgressAvg is null (no value metrics) — fall back to KR progress
            metricScore = krProgressScore;
        }

        // Rollout coverage, clamped to [0,1] and written back to the signal.
        double rolloutScore = sanitizeZeroToOne(signal.getRolloutCoverage());
        // The signal keeps the clamped value, so a null coverage is stored as 0.0.
        signal.setRolloutCoverage(rolloutScore);

        double evidenceScore = computeEvidenceScore(signal.getEvidenceNotes());

        // Weighted sum, clamped to [0,1].
        double ovs = metricScore * 0.5 + rolloutScore * 0.3 + evidenceScore * 0.2;
        // The weights sum to 1.0, so inputs in [0,1] stay in range; only metricScore, which is not
        // clamped here, can push the sum out. Example: 0.6*0.5 + 0.5*0.3 + 1.0*0.2 = 0.65.
        if (ovs < 0.0) {
            ovs = 0.0;
        } else if (ovs > 1.0) {
            ovs = 1.0;
        }
        signal.setObjectiveValueScore(ovs);

        // Value stage thresholds.
        ObjectiveValueStage valueStage;
        // Lower bounds are inclusive: exactly 0.75 is VALUE_DELIVERED and exactly 0.4 is
        // VALUE_EMERGING.
        if (ovs >= 0.75) {
            valueStage = ObjectiveValueStage.VALUE_DELIVERED;
        } else if (ovs >= 0.4) {
            valueStage = ObjectiveValueStage.VALUE_EMERGING;
        } else {
            valueStage = ObjectiveValueStage.VALUE_NOT_YET_REALIZED;
        }
        signal.setValueStage(valueStage);

        String metricSource = metricProgressAvg != null ? "valueMetrics avg" : "KR progress avg";
        LOGGER.info("[OVS] Objective '{}' | metricScore={} (source: {}) | rolloutScore={} | evidenceScore={} | OVS = {}*0.5 + {}*0.3 + {}*0.2 = {} | valueStage={}",
                signal.getTitle(),
                String.format("%.4f", metricScore),
                metricSource,
                String.format("%.4f", rolloutScore),
                String.format("%.4f", evidenceScore),
                String.format("%.4f", metricScore),
                String.format("%.4f", rolloutScore),
                String.format("%.4f", evidenceScore),
                String.format("%.4f", ovs),
                valueStage);

        return signal;
    }

    /**
     * Compute a progress score from Key Results.
     * Returns avg(KR.progressPercent) / 100, clamped to [0,1].
     * KRs with null or 0 progressPercent are EXCLUDED from the average.
     * If all KRs have 0/null progress, returns 0.
     */
    private double computeKrProgressScore(List<KeyResultSummary> keyResults) {
        if (keyResults == null || keyResults.isEmpty()) {
            LOGGER.info("[OVS-KR] No KRs found, krProgressScore=0.0");
            return 0.0;
        }
        double sum = 0.0;
        int count = 0;
        for (KeyResultSummary kr : keyResults) {
            // Every KR is logged, including those excluded below.
            LOGGER.info("[OVS-KR]   KR '{}' | progressPercent={} | status={}",
                    kr.getTitle(),
                    kr.getProgressPercent() != null ? String.format("%.2f%%", kr.getProgressPercent()) : "null",
                    kr.getStatus());
            // Excluding zeros raises the average: KRs at 0, 50 and 100 percent give 75, not 50.
            if (kr.getProgressPercent() != null && kr.getProgressPercent() > 0.0) {
                sum += kr.getProgressPercent();
                count++;
            }
        }
        if (count == 0) {
            LOGGER.info("[OVS-KR] All KR progress is 0 or null, krProgressScore=0.0");
            return 0.0;
        }
        double avg = sum / count;
        // progressPercent is on a 0 to 100 scale, so 75 becomes 0.75, and an average above 100
        // clamps to 1.0.
        double score = avg / 100.0;
        double clamped = sanitizeZeroToOne(score);
        LOGGER.info("[OVS-KR] KR progress: sum={} count={} avg={}% normalized={}",
                String.format("%.2f", sum), count, String.format("%.2f", avg), String.format("%.4f", clamped));
        return clamped;
    }

    /**
     * Evidence-quality heuristic over the signal's evidenceNotes.
     * - 1.0 if any note is a non-blank string containing a digit OR '$' OR '€' OR '£' OR '%'
     *   OR matching /days?/i (case-insensitive).
     * - 0.5 if evidenceNotes is non-null and non-empty but no note matches.
     * - 0.0 if evidenceNotes is null or empty.
     */
    public double computeEvidenceScore(List<String> evidenceNotes) {
        if (evidenceNotes == null || evidenceNotes.isEmpty()) {
            return 0.0;
        }
        for (String note : evidenceNotes) {
            if (isQuantified(note)) {
                return 1.0;
            }
        }
        // Also reached when every note is null or blank, since a non-empty list always scores at
        // least 0.5.
        return 0.5;
    }

    /** True iff {@code note} matches the quantified-evidence pattern. */
    public boolean isQuantified(String note) {
        if (note == null || note.trim().isEmpty()) {
            return false;
        }
        // matches() must cover the whole note; the surrounding .* turn it into a search anywhere
        // in the text, so "1", "%" or "Monday" all qualify.
        return NUMBER_PATTERN.matcher(note).matches();
    }

    private double sanitizeZeroToOne(Double value) {
        if (value == null) {
            return 0.0;
        }
        if (value < 0.0) {
            return 0.0;
        }
        if (value > 1.0) {
            return 1.0;
        }
        return value;
    }
}
