/*
 * Rates how far an objective's value signal can be trusted using four checks worth 40, 20, 20 and
 * 20 points, then maps the 0–100 total to HIGH, MEDIUM or LOW and stores it on the signal. The
 * evidence check is delegated to the injected scorer, so that field must be set before scoring,
 * either by Spring or through the setter.
 */
package com.bradevan.safe.utils;

import com.bradevan.safe.dto.ObjectiveValueMetric;
import com.bradevan.safe.dto.ObjectiveValueSignal;
import com.bradevan.safe.enums.ObjectiveValueConfidence;
import com.bradevan.safe.service.ObjectiveValueScorer;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveValueConfidenceCalculator {

	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveValueConfidenceCalculator.class);

	@Autowired
	private ObjectiveValueScorer objectiveValueScorer;

	/**
	 * Lets the scorer be wired by hand, for example outside a Spring context.
	 */
	public void setObjectiveValueScorer(ObjectiveValueScorer objectiveValueScorer) {
		this.objectiveValueScorer = objectiveValueScorer;
	}

	public ObjectiveValueSignal applyConfidence(ObjectiveValueSignal signal) {
		if (signal == null) {
			return null;
		}

		int score = computeConfidenceScore(signal);
		signal.setValueConfidence(mapConfidence(score));
		return signal;
	}

	/**
	 * Returns the raw total without touching the signal; applyConfidence is the method that stores
	 * the mapped level.
	 */
	public int computeConfidenceScore(ObjectiveValueSignal signal) {
		int score = 0;

		List<ObjectiveValueMetric> metrics = signal.getValueMetrics();
		boolean atLeastOneFullyDefined = false;
		boolean allExistingHaveBaselineAndTarget = true;

		if (metrics == null || metrics.isEmpty()) {
			// With no metrics both flags stay false, so the metric checks add nothing.
			allExistingHaveBaselineAndTarget = false;
		} else {
			for (ObjectiveValueMetric metric : metrics) {
				// A null entry counts as having none of the three values, so it clears the
				// baseline-and-target flag.
				boolean hasBaseline = metric != null && metric.getBaseline() != null;
				boolean hasCurrent = metric != null && metric.getCurrent() != null;
				boolean hasTarget = metric != null && metric.getTarget() != null;
				if (hasBaseline && hasCurrent && hasTarget) {
					atLeastOneFullyDefined = true;
				}
				// The current value is not needed for this flag; only baseline and target are
				// checked.
				if (!hasBaseline || !hasTarget) {
					allExistingHaveBaselineAndTarget = false;
				}
			}
		}

		if (atLeastOneFullyDefined) {
			score += 40;
		}

		// A fully defined metric satisfies this condition too, so one complete metric earns 60
		// points even when other metrics lack a baseline or target.
		if (allExistingHaveBaselineAndTarget || atLeastOneFullyDefined) {
			score += 20;
		}

		// A null coverage fails, and exactly 0.5 passes.
		boolean coverageMet = signal.getRolloutCoverage() != null && signal.getRolloutCoverage() >= 0.5;
		if (coverageMet) {
			score += 20;
		}

		double evidenceScore = objectiveValueScorer.computeEvidenceScore(signal.getEvidenceNotes());
		// Only an evidence score of exactly 1.0 earns the points; any lower score adds nothing.
		boolean evidenceMet = evidenceScore == 1.0;
		if (evidenceMet) {
			score += 20;
		}

		LOGGER.debug(
				"[ObjectiveValueConfidence] Objective '{}' | fullyDefinedMetric={} (+40?) | baselineAndTarget={} (+20?) | rolloutCoverage={} >= 0.5? {} (+20?) | evidenceScore={} == 1.0? {} (+20?) | totalScore={} → {}",
				signal.getTitle(), atLeastOneFullyDefined, allExistingHaveBaselineAndTarget,
				signal.getRolloutCoverage() != null ? String.format("%.4f", signal.getRolloutCoverage()) : "null",
				coverageMet, String.format("%.2f", evidenceScore), evidenceMet, score, mapConfidence(score));

		return score;
	}

	/**
	 * Examples: 40+20+20 = 80 gives HIGH, 40+20 = 60 gives MEDIUM, and 20+20 = 40 gives LOW.
	 */
	public ObjectiveValueConfidence mapConfidence(int score) {
		if (score >= 80) {
			return ObjectiveValueConfidence.HIGH;
		}
		if (score >= 50) {
			return ObjectiveValueConfidence.MEDIUM;
		}
		return ObjectiveValueConfidence.LOW;
	}
}
