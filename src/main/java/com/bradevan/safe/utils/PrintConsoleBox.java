/*
 * Prints the given lines to standard output inside a frame of stars, each line padded to the
 * length of the longest.
 */
package com.bradevan.safe.utils;

/** Prints lines to the console inside a box of stars. */
public class PrintConsoleBox {

	public static void printBox(String... lines) {
		int width = 0;
		for (String line : lines) {
			width = Math.max(width, line.length());
		}
		// Four extra characters for the leading "* " and trailing " *": a longest line of 5 gives
		// 9 stars.
		String border = "*".repeat(width + 4);
		StringBuilder box = new StringBuilder(border).append('\n');
		for (String line : lines) {
			box.append("* ").append(line).append(" ".repeat(width - line.length())).append(" *\n");
		}
		System.out.println(box.append(border));
	}
}
