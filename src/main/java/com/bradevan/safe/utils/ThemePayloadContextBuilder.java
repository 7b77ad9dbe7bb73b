/*
 * Builds a map of date facts about the current calendar quarter and an optional theme, then turns
 * the theme's lifecycle state into a fixed instruction text for an LLM prompt.
 * buildThemeTimeContext reads the clock once and derives the quarter bounds, progress and
 * next-quarter label. When the theme has an end date, it also classifies the theme as completed,
 * overdue, final_period or active. buildThemeLifecycleDirective takes that state string and the
 * same map, so the two are meant to be called in that order.
 */
package com.bradevan.safe.utils;

import com.bradevan.safe.persistence.entity.ObjectiveCustomView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Computes {@code currentQuarter}, {@code nextQuarter}, {@code quarterStart},
 * {@code quarterEnd}, {@code quarterProgressPercent}, {@code daysToThemeDeadline},
 * {@code isFinalPeriod}, and {@code themeLifecycleState}
 * (active / final_period / overdue / completed), and produces the matching LLM
 * directive for each state.
 */
@Component
public class ThemePayloadContextBuilder {

	/**
	 * Shared formatter for every date written into the map; SimpleDateFormat is not thread-safe,
	 * so each call works on a clone rather than on this instance.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("MMM dd, yyyy", Locale.ROOT);

	public Map<String, Object> buildThemeTimeContext(ObjectiveCustomView theme) {
		Map<String, Object> ctx = new HashMap<>();
		Calendar now = Calendar.getInstance();
		SimpleDateFormat sdf = (SimpleDateFormat) SDF.clone();
		ctx.put("today", sdf.format(now.getTime()));

		// Current calendar quarter label e.g. "Q2 2026"
		int month = now.get(Calendar.MONTH);
		// Calendar.MONTH is zero-based, so May (4) gives 4 / 3 + 1 = 2, i.e. Q2, and qStartMonth
		// below becomes 3, April.
		int quarter = (month / 3) + 1;
		int year    = now.get(Calendar.YEAR);
		ctx.put("currentQuarter", "Q" + quarter + " " + year);

		// ── Quarter START and END dates ────────────────────────────────────
		int qStartMonth = (quarter - 1) * 3;
		Calendar qStart = Calendar.getInstance();
		qStart.set(year, qStartMonth, 1, 0, 0, 0);
		Calendar qEnd   = Calendar.getInstance();
		qEnd.set(year, qStartMonth + 2, 1, 23, 59, 59);
		// Day 1 of the quarter's last month is set first so that getActualMaximum reads the right
		// month; for Q2 that is June, which moves the date to June 30 at 23:59:59.
		qEnd.set(Calendar.DATE, qEnd.getActualMaximum(Calendar.DATE));
		ctx.put("quarterStart", sdf.format(qStart.getTime()));
		ctx.put("quarterEnd",   sdf.format(qEnd.getTime()));

		// ── Days elapsed / remaining in quarter ───────────────────────────
		long msPerDay            = 24L * 60 * 60 * 1000;
		// Whole days come from integer division: Q2 spans Apr 1 00:00:00 to Jun 30 23:59:59, 90
		// days plus just under one, so totalDaysInQuarter is 90. At May 16 noon, daysElapsed is 45
		// and daysRemaining is 45.
		long totalDaysInQuarter  = (qEnd.getTimeInMillis() - qStart.getTimeInMillis()) / msPerDay;
		long daysElapsed         = (now.getTimeInMillis() - qStart.getTimeInMillis()) / msPerDay;
		long daysRemaining       = Math.max(0, totalDaysInQuarter - daysElapsed);
		// Rounded share of elapsed days, so 45 of 90 gives 50; the zero check avoids dividing by
		// zero, and the stored value is capped at 100.
		int  quarterProgressPct  = totalDaysInQuarter > 0
				? (int) Math.round((double) daysElapsed / totalDaysInQuarter * 100) : 0;
		ctx.put("daysElapsedInQuarter",       daysElapsed);
		ctx.put("daysRemainingInQuarter",      daysRemaining);
		ctx.put("quarterProgressPercent",      Math.min(100, quarterProgressPct));

		// Next quarter label e.g. "Q3 2026"
		int nextQ    = quarter < 4 ? quarter + 1 : 1;
		// Q4 wraps to Q1 of the following year.
		int nextQYear = quarter < 4 ? year : year + 1;
		ctx.put("nextQuarter", "Q" + nextQ + " " + nextQYear);

		// Theme end date and days until deadline
		if (theme != null && theme.getFields() != null) {
			// startDate and endDate may be a Date, epoch millis or text; toDate yields null for
			// anything it cannot read.
			Date parsedStart = toDate(theme.getFields().get("startDate"));
			Date parsedEnd   = toDate(theme.getFields().get("endDate"));
			if (parsedStart != null) ctx.put("themeStartDate", sdf.format(parsedStart));
			if (parsedEnd != null) {
				ctx.put("themeEndDate", sdf.format(parsedEnd));
				// Division truncates toward zero, so an end date 12 hours behind now gives 0 and
				// does not count as passed below, while one 36 hours behind gives -1.
				long daysToDeadline = (parsedEnd.getTime() - now.getTimeInMillis()) / msPerDay;
				ctx.put("daysToThemeDeadline", daysToDeadline);
				// Extract theme status early — needed for completion check
				String themeStatusTitle    = "";
				boolean isStatusDone       = false;
				if (theme.getStatus() != null) {
					themeStatusTitle = theme.getStatus().getTitle() != null ? theme.getStatus().getTitle() : "";
					ctx.put("themeStatus", themeStatusTitle);
					String category = theme.getStatus().getCategory() != null ? theme.getStatus().getCategory() : "";
					ctx.put("themeStatusCategory", category);
					// A status counts as done if its title passes isThemeCompletedStatus or its
					// trimmed category equals done in any case. With no status the flag stays
					// false, so a passed end date then reads as overdue.
					isStatusDone = isThemeCompletedStatus(themeStatusTitle) || "done".equalsIgnoreCase(category.trim());
				}
				// ── Lifecycle state determination (priority order) ─────────
				// 1. COMPLETED : end date passed AND status = Done/Achieved
				// 2. OVERDUE   : end date passed AND status NOT Done
				// 3. FINAL_PERIOD : end date on or before the end of the current quarter
				// 4. ACTIVE    : end date beyond the current quarter
				boolean endDatePassed = daysToDeadline < 0;
				// This is also true for end dates already passed, but those are classified by the
				// earlier branches. So final_period covers only end dates less than a full day
				// past and no later than the quarter's last second.
				boolean isFinalPeriod = !parsedEnd.after(qEnd.getTime());
				ctx.put("isFinalPeriod", isFinalPeriod);

				if (endDatePassed && isStatusDone) {
					// Case 1: Theme closed — retrospective mode
					ctx.put("themeLifecycleState", "completed");
					ctx.put("isThemeComplete", true);
					ctx.put("isThemeOverdue", false);
				} else if (endDatePassed && !isStatusDone) {
					// Case 2: End date passed but theme never marked done — critical gap
					ctx.put("themeLifecycleState", "overdue");
					ctx.put("isThemeComplete", false);
					ctx.put("isThemeOverdue", true);
					// Stores a positive day count, e.g. -3 becomes 3; buildThemeLifecycleDirective
					// reads this key.
					ctx.put("daysOverdue", Math.abs(daysToDeadline));
				} else if (isFinalPeriod) {
					// Case 3: Theme end within current quarter — closing-period framing
					ctx.put("themeLifecycleState", "final_period");
					ctx.put("isThemeComplete", false);
					ctx.put("isThemeOverdue", false);
				} else {
					// Case 4: Normal active theme
					ctx.put("themeLifecycleState", "active");
					ctx.put("isThemeComplete", false);
					ctx.put("isThemeOverdue", false);
				}
				// Remove nextQuarter from payload when it must not be used by the LLM
				String lifecycleVal = String.valueOf(ctx.get("themeLifecycleState"));
				// Every non-active state drops nextQuarter, matching the directives for those
				// states, which tell the model the field is absent.
				if (!"active".equals(lifecycleVal)) {
					ctx.remove("nextQuarter");
				}
			} else {
				// No end date — default active
				ctx.put("themeLifecycleState", "active");
			}
		} else {
			ctx.put("themeLifecycleState", "active");
		}
		return ctx;
	}

	/**
	 * Returns an explicit, strongly-worded LLM instruction for the theme lifecycle
	 * state.
	 */
	public String buildThemeLifecycleDirective(String themeLifecycleState,
			Map<String, Object> timeCtx) {
		// Matches the exact lowercase values set by buildThemeTimeContext.
		if ("completed".equals(themeLifecycleState)) {
			return "COMPLETED THEME — Frame the ENTIRE analysis as a retrospective. "
					+ "The theme end date has passed and its status is Done/Achieved. "
					+ "There is NO nextQuarter field in the payload — no future quarter exists. "
					+ "DO NOT use future-tense language (no 'next quarter', 'should focus on', 'before the quarter ends'). "
					+ "All leadership_attention urgency values MUST be 'Post-theme action'. "
					+ "The next_quarter_outlook section MUST be titled 'Theme Completion Summary': "
					+ "carryover_risks = unresolved gaps despite closure, "
					+ "momentum_areas = key achievements delivered, "
					+ "recommended_focus = what to leverage or watch going forward (retrospective, NOT future planning). "
					+ "executive_summary MUST open with 'The theme has concluded' or similar retrospective framing.";
		}
		if ("overdue".equals(themeLifecycleState)) {
			// A null map, or a missing daysOverdue key as in a map built for a non-overdue theme,
			// renders the count as unknown.
			Object daysOverdue = timeCtx != null ? timeCtx.get("daysOverdue") : null;
			String daysStr = daysOverdue != null ? String.valueOf(daysOverdue) : "unknown";
			return "OVERDUE THEME — The theme is " + daysStr + " days PAST its planned end date "
					+ "and remains INCOMPLETE. Frame the analysis with URGENCY. "
					+ "There is NO nextQuarter field in the payload — no future quarter exists for this theme. "
					+ "DO NOT use casual future language ('next quarter should focus on'). "
					+ "All leadership_attention urgency values MUST be 'Immediate'. "
					+ "The next_quarter_outlook section MUST be titled 'Overdue Theme Recovery': "
					+ "carryover_risks = what remains unfinished and the business cost of delay, "
					+ "momentum_areas = what WAS delivered despite the overdue status, "
					+ "recommended_focus = immediate recovery actions to close gaps or formally document what will not be delivered. "
					+ "executive_summary MUST open with urgency: 'The theme is now " + daysStr + " days past its planned end date and remains incomplete'. "
					+ "tags.quarter_pacing_label MUST be 'Critical'. "
					+ "tags.attention_required MUST be true.";
		}
		if ("final_period".equals(themeLifecycleState)) {
			return "FINAL PERIOD — This is the last period before the theme end date. "
					+ "There is NO next quarter for this theme. "
					+ "There is NO nextQuarter field in the payload — the theme ends this period. "
					+ "DO NOT say 'next quarter should focus on' or 'carry into the next quarter'. "
					+ "Use 'before the theme closes', 'in the remaining weeks', 'before the theme deadline'. "
					+ "All leadership_attention urgency values MUST be 'Before theme closes'. "
					+ "The next_quarter_outlook section MUST be titled 'Theme Closing Outlook': "
					+ "carryover_risks = what will remain UNFINISHED, "
					+ "momentum_areas = what was successfully delivered, "
					+ "recommended_focus = priorities for the remaining weeks before deadline.";
		}
		// Any other value, null included, gets the active text.
		return "ACTIVE THEME — Normal quarter-based analysis. Use future-oriented language for next_quarter_outlook.";
	}

	/**
	 * Case-insensitive substring test against four words, so a title such as Goal Achieved counts;
	 * titles rejected by PropertyValidator return false.
	 */
	private static boolean isThemeCompletedStatus(String statusTitle) {
		if (!PropertyValidator.isValid(statusTitle)) {
			return false;
		}
		String lower = statusTitle.toLowerCase(Locale.ROOT);
		return lower.contains("done") || lower.contains("completed")
			|| lower.contains("achieved") || lower.contains("closed");
	}

	private static Date toDate(Object value) {
		if (value == null) return null;
		if (value instanceof Date) return (Date) value;
		if (value instanceof Number) {
			long millis = ((Number) value).longValue();
			// Zero and negative epoch values are treated as absent.
			return millis > 0 ? new Date(millis) : null;
		}
		if (value instanceof String) {
			String str = ((String) value).trim();
			if (str.isEmpty()) return null;
			String[] patterns = new String[] {
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
				"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
				"yyyy-MM-dd'T'HH:mm:ss'Z'",
				"yyyy-MM-dd'T'HH:mm:ss",
				"yyyy-MM-dd",
				"MMM dd, yyyy"
			};
			// Patterns are tried from most to least specific with lenient parsing off. The first
			// one that parses wins, and a failing one just moves on, so text no pattern accepts
			// falls through to null.
			for (String pattern : patterns) {
				try {
					SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ROOT);
					sdf.setLenient(false);
					return sdf.parse(str);
				} catch (Exception ignored) {
					// try the next pattern
				}
			}
		}
		// Reached for unparseable text and for any other type.
		return null;
	}
}
