/*
 * Static text helpers: reading a stream into a string, HTML escaping through Commons Lang,
 * stripping control characters and neutralising script tags, and blanking chosen JSON string
 * attributes by regex. They also build error traces tagged with the current user, round numbers
 * and measure serialized size. None keeps state; getTraceString only reads the user context.
 */
package com.bradevan.safe.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;

public class StringUtils {
	public static String convert(InputStream inputStream, Charset charset) throws IOException {

		// Lines are rejoined with the platform separator, so line endings become that separator
		// and a trailing newline is dropped; closing the reader also closes the given stream.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, charset))) {
			return br.lines().collect(Collectors.joining(System.lineSeparator()));
		}

	}



	public static String escapeHTML(String s) {
		String  safe = StringEscapeUtils.escapeHtml(s);
		return safe;
	}
	
	public static String unEscapeHTML(String s) {
		String  safe = StringEscapeUtils.unescapeHtml(s);
		return safe;
	}
	
	private static String replacehtmlElementsByCode(String s) {
		 s=s.replace("\u00a2", "&cent");
		 s=s.replace("\u00a3", "&pound");
		 s=s.replace("\u20ac", "&euro");
		 s=s.replace("\u00a7", "&copy");
		 s=s.replace("\u00ae", "&reg");
		 s=s.replace("\u2122", "&trade");
		return s;
	}
	
	
	public static String removeUnPrintalbeUniCodeChars(String s) {
		if(s != null) {
			// \p{C} removes control, format, unassigned and private-use characters, including
			// newlines and tabs. Then a case-insensitive <script or <noscript opening loses its
			// bracket to &lt;, so <Script> becomes &lt;Script>, and a bare <style> tag with no
			// attributes becomes <style scoped>.
			String result = s.replaceAll("\\p{C}", "")
					.replaceAll("(?i)<(script)", "&lt;$1")
					.replaceAll("(?i)<(noscript)","&lt;$1")
					.replaceAll("\\<(?i)style*?>","<style scoped>");
			return result;
		}
		return null;

	}

	public static String emptyJsonAttribute(String attributeName,  String jsonString) {
		if (jsonString != null) {
			// Matches the quoted attribute name, a colon with at most one space on each side, and
			// a quoted value without quotes or newlines, keeping the parts around the value.
			// Example: "name": "Bob" becomes "name": "".
			String pattern = "(\\n?\\s*\"" + attributeName + "\"\\s?:\\s?\")[^\\n\"]*(\",?\\n?)";
			String replacement = "$1$2";

			jsonString = jsonString.replaceAll(pattern, replacement);
		}
		return jsonString;
	}

	/**
	 * Blanks summary, name and description in that order; a null input passes through as null.
	 */
	public static String emptyJsonAttribute(String jsonString) {
		jsonString = emptyJsonAttribute("summary", jsonString);
		jsonString = emptyJsonAttribute("name", jsonString);
		jsonString = emptyJsonAttribute("description", jsonString);
		return jsonString;
	}
	/**
	 * Prefixes the trace with the company prefix and user name from the user context, or with
	 * "unknown" for both when there is no context or no logged-in user.
	 */
	public static String getTraceString(Throwable ex) {
		StringBuffer sb = new StringBuffer();
		if(UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getLoggedInUser() != null ) {
			sb.append("urlPrefixOnError :"+UserContextUtil.getUserContext().getCurrentCompanyPrefix()+" --> loggedinUserOnError :"+UserContextUtil.getUserContext().getLoggedInUser().getUserName());
		}else {
			sb.append("urlPrefixOnError :"+"unknown"+" --> loggedinUserOnError :"+"unknown");
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		sb.append(sw.toString());// stack trace as a string
		return sb.toString();
	}

	/**
	 * BigDecimal.valueOf works from the double's shortest decimal string, so round(2.675, 2) gives
	 * 2.68 with HALF_UP instead of the 2.67 that binary rounding would give; negative places
	 * throw.
	 */
	public static double round(double value, int places) {
		if (places < 0) throw new IllegalArgumentException();

		BigDecimal bd = BigDecimal.valueOf(value);
		bd = bd.setScale(places, RoundingMode.HALF_UP);
		return bd.doubleValue();
	}

	/**
	 * Returns the Java-serialized size in kilobytes, e.g. 2048 bytes gives 2.0; an object that
	 * cannot be serialized raises an IOException, which is printed, and the method returns 0.
	 */
	public static double getObjectSize(Object obj) {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 ObjectOutputStream oos = new ObjectOutputStream(baos)) {
			oos.writeObject(obj);
			return baos.toByteArray().length / 1024.0;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return 0;
	}
}
