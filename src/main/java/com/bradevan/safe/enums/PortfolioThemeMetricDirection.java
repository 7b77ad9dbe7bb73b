/*
 * Marks whether larger or smaller metric values count as better.
 */
package com.bradevan.safe.enums;

public enum PortfolioThemeMetricDirection {
    HIGHER_IS_BETTER,
    LOWER_IS_BETTER
}
