/*
 * Turns HTML into plain text with jsoup, marking line breaks before flattening and then tidying
 * the whitespace around them.
 */
package com.bradevan.safe.utils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HtmlToPlainTextUtil {

	/** The text of the given HTML, with line breaks kept for block elements and <br>. */
	public static String stripHtml(String html) {
		if (html == null) {
			return null;
		}
		Document document = Jsoup.parse(html);
		document.outputSettings(new Document.OutputSettings().prettyPrint(false));
		// A literal backslash-n marker is used because document.text() collapses real newlines;
		// the replace below turns it back into a newline.
		document.select("br").append("\\n");
		document.select("p, div, li, h1, h2, h3, h4, h5, h6, tr").prepend("\\n");
		String text = document.text().replace("\\n", "\n");
		return text.replaceAll("[ \\t]*\\n[ \\t]*", "\n").replaceAll("\\n{3,}", "\n\n").trim();
	}
}
