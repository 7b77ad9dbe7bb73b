package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the page export server (a headless-browser renderer) that POST /export forwards to: it takes
 * the ExportPageRequest as JSON (html: list of {name: markup}, fileFormat "pdf" or "png", fileName) and
 * answers the rendered page as bytes. Here the page's text (markup without tags) is laid out one line per
 * html entry, in a one-page PDF or a PNG. The program reaches it through AppInitConfig.exportServerUrl.
 * The requests are kept in memory.
 */
public class ExportServerStandIn {

	/** The requests received, newest last. */
	public static final List<JsonObject> requests = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8906;
		start(port);
		System.out.println("Export server stand-in listening on 127.0.0.1:" + port);
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ExportServerStandIn::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		JsonObject request = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
				JsonObject.class);
		requests.add(request);
		List<String> lines = new ArrayList<>();
		if (request.has("html") && request.get("html").isJsonArray()) {
			for (JsonElement entry : request.getAsJsonArray("html")) {
				for (java.util.Map.Entry<String, JsonElement> part : entry.getAsJsonObject().entrySet()) {
					lines.add(part.getValue().getAsString().replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
				}
			}
		}
		boolean png = request.has("fileFormat") && "png".equals(request.get("fileFormat").getAsString());
		byte[] body = png ? png(lines) : pdf(lines);
		exchange.getResponseHeaders().set("Content-Type", png ? "image/png" : "application/pdf");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** A one-page PDF (A4) with one text line per entry, in Helvetica. */
	static byte[] pdf(List<String> lines) {
		StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 790 Td 14 TL");
		for (String line : lines) {
			text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
		}
		text.append(" ET");
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
				"<< /Length " + text.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + text + "\nendstream" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<>();
		for (int i = 0; i < objects.length; i++) {
			offsets.add(pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length);
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			pdf.append(String.format("%010d 00000 n \n", offset));
		}
		pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
				.append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/** A PNG with one text line per entry. */
	static byte[] png(List<String> lines) throws IOException {
		BufferedImage image = new BufferedImage(600, 20 + 16 * lines.size(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		for (int i = 0; i < lines.size(); i++) {
			g.drawString(lines.get(i), 10, 20 + 16 * i);
		}
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}
}
