/*
 * Summarises a list of objective signals into one portfolio rollup. The rollup holds the mean of
 * the objective value scores that are present, counts per value stage, up to five of the most
 * frequent blockers, and a generation timestamp. A single pass builds the sums, counts and blocker
 * tallies, with blockers keyed by normalised text. The helpers then normalise the blocker text and
 * rank the tallies.
 */
package com.bradevan.safe.utils;

import com.bradevan.safe.dto.ObjectiveValueSignal;
import com.bradevan.safe.dto.PortfolioRollup;
import com.bradevan.safe.enums.ObjectiveValueStage;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PortfolioRollupCalculator {

	private static final Logger LOGGER = LoggerFactory.getLogger(PortfolioRollupCalculator.class);

	public PortfolioRollup calculateRollup(List<ObjectiveValueSignal> objectives) {
		PortfolioRollup rollup = new PortfolioRollup();

		// A null list is treated as empty, giving zero counts, 0.0 completion and no blockers.
		if (objectives == null) {
			objectives = new ArrayList<>();
		}

		int delivered = 0;
		int emerging = 0;
		int notYet = 0;
		double scoreTotal = 0.0;
		int scoreCount = 0;

		// Keyed by normalised blocker text, so blockers that differ only in case or spacing are
		// tallied together.
		Map<String, Integer> blockerFrequency = new HashMap<>();
		// Keeps the first trimmed spelling seen for each key, which is what the rollup reports.
		Map<String, String> blockerDisplay = new HashMap<>();

		for (ObjectiveValueSignal objective : objectives) {
			// Null entries are skipped and counted in no stage, though the logged total uses the
			// full list size and still includes them.
			if (objective == null) {
				continue;
			}

			// Objectives without a score are left out of the average but are still counted by
			// stage.
			if (objective.getObjectiveValueScore() != null) {
				scoreTotal += objective.getObjectiveValueScore();
				scoreCount++;
			}

			// Any stage other than delivered or emerging, including null, is counted as not yet.
			ObjectiveValueStage stage = objective.getValueStage();
			if (stage == ObjectiveValueStage.VALUE_DELIVERED) {
				delivered++;
			} else if (stage == ObjectiveValueStage.VALUE_EMERGING) {
				emerging++;
			} else {
				notYet++;
			}

			if (objective.getBlockers() != null) {
				for (String blocker : objective.getBlockers()) {
					String key = normalize(blocker);
					// Null or whitespace-only blockers normalise to an empty key and are ignored.
					if (key.isEmpty()) {
						continue;
					}
					// Example: "Vendor  delay" and " vendor delay" share the key "vendor delay",
					// which reaches a count of 2 and is shown as "Vendor  delay"; repeats within
					// one objective each count.
					blockerFrequency.put(key, blockerFrequency.getOrDefault(key, 0) + 1);
					if (!blockerDisplay.containsKey(key)) {
						blockerDisplay.put(key, blocker.trim());
					}
				}
			}
		}

		// Example: scores 0.8 and 0.4, plus a third objective with no score, give 1.2 / 2 = 0.6.
		double overall = scoreCount == 0 ? 0.0 : scoreTotal / scoreCount;
		rollup.setOverallValueCompletion(overall);
		rollup.setObjectivesDeliveredCount(delivered);
		rollup.setObjectivesEmergingCount(emerging);
		rollup.setObjectivesNotYetCount(notYet);
		List<String> topBlockers = topBlockers(blockerFrequency, blockerDisplay, 5);
		rollup.setTopBlockers(topBlockers);
		// Instant.toString yields an ISO-8601 UTC timestamp.
		rollup.setGeneratedAt(Instant.now().toString());

		LOGGER.info(
				"[PortfolioRollup] totalObjectives={} | OVS scoreTotal={} scoreCount={} | overallValueCompletion = {}/{} = {} | delivered={} emerging={} notYet={} | topBlockers={}",
				objectives.size(), String.format("%.4f", scoreTotal), scoreCount,
				String.format("%.4f", scoreTotal), scoreCount, String.format("%.4f", overall),
				delivered, emerging, notYet, topBlockers);

		return rollup;
	}

	/**
	 * Trims the text, lower-cases it with the root locale so results do not depend on the JVM's
	 * locale, and collapses each run of whitespace to one space.
	 */
	private String normalize(String b) {
		if (b == null) {
			return "";
		}
		return b.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
	}

	private List<String> topBlockers(Map<String, Integer> freq, Map<String, String> display, int limit) {
		if (freq.isEmpty()) {
			return Collections.emptyList();
		}
		List<Map.Entry<String, Integer>> entries = new ArrayList<>(freq.entrySet());
		// Sorted by count, highest first; ties keep the HashMap's iteration order, which is
		// unspecified.
		entries.sort(Comparator.comparing(Map.Entry<String, Integer>::getValue).reversed());
		List<String> out = new ArrayList<>();
		for (Map.Entry<String, Integer> entry : entries) {
			if (out.size() >= limit) {
				break;
			}
			// Falls back to the normalised key if no display form was recorded.
			out.add(display.getOrDefault(entry.getKey(), entry.getKey()));
		}
		return out;
	}
}
