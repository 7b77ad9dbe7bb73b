/*
 * Turns one metric's baseline, current and target values into a progress fraction between 0 and 1,
 * writing the progress and a status back onto the metric and also returning the progress. If any
 * of the three values is missing, progress is null and the status is INSUFFICIENT_DATA. When
 * target equals baseline, only an exact hit counts. Otherwise the metric's direction picks a
 * linear formula whose result is clamped.
 */
package com.bradevan.safe.utils;

import com.bradevan.safe.dto.ObjectiveValueMetric;
import com.bradevan.safe.enums.PortfolioThemeMetricDirection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveMetricProgressCalculator {

	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveMetricProgressCalculator.class);

	/**
	 * Mutates the metric it is given as well as returning the value; a null metric returns null
	 * and changes nothing.
	 */
	public Double computeProgress(ObjectiveValueMetric metric) {
		if (metric == null) {
			return null;
		}

		if (metric.getBaseline() == null || metric.getCurrent() == null || metric.getTarget() == null) {
			metric.setProgress(null);
			metric.setStatus("INSUFFICIENT_DATA");
			LOGGER.debug("[MetricProgress] Metric '{}' — INSUFFICIENT_DATA (baseline={}, current={}, target={})",
					metric.getName(), metric.getBaseline(), metric.getCurrent(), metric.getTarget());
			return null;
		}

		double baseline = metric.getBaseline();
		double current = metric.getCurrent();
		double target = metric.getTarget();

		// Target equal to baseline would make either formula divide by zero, so this case is
		// settled directly: baseline=target=5 with current 5 gives 1.0, and current 6 gives 0.0.
		if (Double.compare(target, baseline) == 0) {
			double resolved = Double.compare(current, target) == 0 ? 1.0 : 0.0;
			metric.setProgress(resolved);
			metric.setStatus("OK");
			LOGGER.debug("[MetricProgress] Metric '{}' — target==baseline={}, current={}, progress={}",
					metric.getName(), baseline, current, resolved);
			return resolved;
		}

		PortfolioThemeMetricDirection direction = metric.getDirection();
		// A metric with no direction is scored as higher-is-better.
		if (direction == null) {
			direction = PortfolioThemeMetricDirection.HIGHER_IS_BETTER;
		}

		double raw;
		if (direction == PortfolioThemeMetricDirection.LOWER_IS_BETTER) {
			// Example: baseline 100, target 60, current 80 gives (100-80)/(100-60) = 0.5.
			raw = (baseline - current) / (baseline - target);
			LOGGER.debug("[MetricProgress] Metric '{}' — LOWER_IS_BETTER | formula: ({} - {}) / ({} - {}) = {}",
					metric.getName(), baseline, current, baseline, target, String.format("%.4f", raw));
		} else {
			// Example: baseline 10, target 20, current 25 gives 1.5, which clamp cuts to 1.0; a
			// current below baseline gives a negative value that clamps to 0.
			raw = (current - baseline) / (target - baseline);
			LOGGER.debug("[MetricProgress] Metric '{}' — HIGHER_IS_BETTER | formula: ({} - {}) / ({} - {}) = {}",
					metric.getName(), current, baseline, target, baseline, String.format("%.4f", raw));
		}

		double clamped = clamp(raw);
		metric.setProgress(clamped);
		metric.setStatus("OK");
		LOGGER.debug("[MetricProgress] Metric '{}' — raw={} clamped={}",
				metric.getName(), String.format("%.4f", raw), String.format("%.4f", clamped));
		return clamped;
	}

	/**
	 * Bounds the value to [0, 1]; NaN passes through unchanged because both comparisons are false
	 * for it.
	 */
	private double clamp(double x) {
		if (x < 0.0) {
			return 0.0;
		}
		if (x > 1.0) {
			return 1.0;
		}
		return x;
	}
}
