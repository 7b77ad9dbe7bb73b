/*
 * Builds a board directly in MongoDB, imports two items onto it from a generated spreadsheet, and
 * checks the reports, exports, dashboard, time-series and chart routes computed from them. start()
 * runs once: it signs in a new company admin, creates the board with newBoard and imports RP-1 as
 * Done and RP-2 as To Do, so every test reads the same two items. report() builds the request that
 * the filter and export tests share, and download() fetches the files those routes write, by the
 * srcPath they answer. Background tests poll until a completion flag is seen or a retry limit runs
 * out.
 */
package com.bradevan.safe.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.entity.AppInitConfig;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.repository.AppInitConfigRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DBRef;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

/** Items imported from a spreadsheet onto a board, and the reports and exports computed from them. */
public class ReportsTest {

	static final String EMAIL = "reports@example.com", PASSWORD = "Secret#123";
	static RestTemplate rest;
	/**
	 * companyId is needed by the download route; tenant stamps the entities newBoard saves
	 * directly.
	 */
	static String tenant, companyId;
	static SessionBoard board;
	/**
	 * The import answer, kept only as the failure message in importsItemsFromSpreadsheet.
	 */
	static Map<?, ?> imported;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		User admin = TestApp.newCompanyAdmin(EMAIL, PASSWORD);
		tenant = admin.getTenant();
		companyId = admin.getUserCompanies().get(0).getCompany().getId();
		rest = TestApp.client();
		TestApp.signIn(rest, EMAIL, PASSWORD);
		board = newBoard("Reports board");
		imported = importItems(board.getId(), new String[][] { { "Key", "Summary", "Status" },
				{ "RP-1", "Checkout page", "Done" }, { "RP-2", "Search box", "To Do" } });
	}

	/** A board with one team, one sprint and a workflow of three statuses, as the board set-up leaves it. */
	static SessionBoard newBoard(String title) {
		// The workflow is saved before its statuses so each status can reference it.
		WorkFlow workFlow = new WorkFlow();
		workFlow.setTitle(title + " workflow");
		workFlow.setTenant(tenant);
		workFlow = TestApp.bean(WorkFlowRepository.class).save(workFlow);
		// Titles match the spreadsheet's Status cells ("Done", "To Do"), and the categories are
		// the keys the chart progress is grouped by in computesBoardChartsInBackground.
		for (String[] s : new String[][] { { "To Do", "ToDo" }, { "In Progress", "InProgress" }, { "Done", "Done" } }) {
			Status status = new Status();
			status.setTitle(s[0]);
			status.setCategory(s[1]);
			status.setWorkFlow(workFlow);
			status.setTenant(tenant);
			TestApp.bean(StatusRepository.class).save(status);
		}
		Session session = new Session();
		session.setTitle(title);
		session.setItemWorkFlow(workFlow);
		session.setSubItemWorkFlow(workFlow);
		session.setTenant(tenant);
		// The session is saved before the board, which holds a reference to it.
		session = TestApp.bean(SessionRepository.class).save(session);
		Team team = new Team();
		team.setTitle("Team A");
		team.setTenant(tenant);
		Container sprint = new Container();
		sprint.setTitle("Sprint 1");
		sprint.setTenant(tenant);
		SessionBoard board = new SessionBoard();
		board.setSession(session);
		// Team and sprint are saved first so the board refers to stored entities, wrapped in
		// mutable lists.
		board.setTeams(new ArrayList<>(Collections.singletonList(TestApp.bean(TeamRepository.class).save(team))));
		board.setContainers(new ArrayList<>(Collections.singletonList(TestApp.bean(ContainerRepository.class).save(sprint))));
		board.setTenant(tenant);
		return TestApp.bean(SessionBoardRepository.class).save(board);
	}

	/** Uploads the rows as an .xlsx file and imports them as items of the board, as the import page does. */
	static Map<?, ?> importItems(String boardId, String[][] rows) throws Exception {
		XSSFWorkbook workbook = new XSSFWorkbook();
		XSSFSheet sheet = workbook.createSheet();
		for (int r = 0; r < rows.length; r++) {
			org.apache.poi.ss.usermodel.Row row = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				row.createCell(c).setCellValue(rows[r][c]);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		workbook.write(bytes);
		LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		// ByteArrayResource has no filename by default; overriding it makes the multipart part go
		// as a file upload.
		form.add("file", new ByteArrayResource(bytes.toByteArray()) {
			@Override
			public String getFilename() {
				return "items-" + boardId + ".xlsx";
			}
		});
		form.add("fileName", "items.xlsx");
		form.add("csvType", "");
		// The upload answers the stored file's path and type, which the import request passes
		// back.
		Map<?, ?> upload = rest.postForObject(TestApp.base + "/upload", form, Map.class);
		Map<String, Object> request = new HashMap<>();
		request.put("sessionBoardId", boardId);
		request.put("filePath", upload.get("filePath"));
		request.put("csvType", upload.get("csvType"));
		// Each item property is mapped to the header in the same column: kendisKey to "Key", title
		// to "Summary", status to "Status"; keys and values get the same header text.
		Map<String, String> keys = new HashMap<>(), values = new HashMap<>();
		String[] properties = { "kendisKey", "title", "status" };
		for (int c = 0; c < properties.length; c++) {
			keys.put(properties[c], rows[0][c]);
			values.put(properties[c], rows[0][c]);
		}
		request.put("headerKeys", keys);
		request.put("headerValues", values);
		return rest.postForObject(TestApp.base + "/import/items", request, Map.class);
	}

	@Test
	public void importsItemsFromSpreadsheet() {
		Map<String, String> statusByTitle = new HashMap<>();
		MongoTemplate mongo = TestApp.bean(MongoTemplate.class);
		// Finds the board's items by the id inside their sessionBoards references, then resolves
		// each status reference with a second lookup to get its title.
		for (DBObject item : mongo.getCollection("item").find(new BasicDBObject("sessionBoards.$id", new ObjectId(board.getId())))) {
			Object statusId = ((DBRef) item.get("status")).getId();
			statusByTitle.put((String) item.get("title"),
					(String) mongo.getCollection("status").findOne(new BasicDBObject("_id", statusId)).get("title"));
		}
		// Exactly two items means the header row was not imported as an item.
		assertEquals(imported.toString(), 2, statusByTitle.size());
		assertEquals("Done", statusByTitle.get("Checkout page"));
		assertEquals("To Do", statusByTitle.get("Search box"));
	}

	/** A board report over the imported items: their titles and statuses. */
	static Map<String, Object> report() {
		Map<String, Object> report = new HashMap<>();
		report.put("title", "Board report");
		// Type 0 and comparison state key "0" are sent as they stand; the filter limits the report
		// to this board.
		report.put("type", 0);
		report.put("filters", Collections.singletonMap("sessionBoards", Collections.singletonList(board.getId())));
		report.put("comparisonStateKeys", Collections.singletonList("0"));
		List<Map<String, String>> columns = new ArrayList<>();
		// Each column pairs a header with an item property; the exports below expect these headers
		// in this order.
		for (String[] column : new String[][] { { "Title", "title" }, { "Status", "status" } }) {
			Map<String, String> c = new HashMap<>();
			c.put("header", column[0]);
			c.put("value", column[1]);
			columns.add(c);
		}
		report.put("selectedColumns", columns);
		return report;
	}

	/** Fetches a produced file through the download route, as the page's download link does. */
	static byte[] download(Map<?, ?> file) {
		// URI.create sends srcPath exactly as answered; a String url would go through
		// RestTemplate's template expansion and encoding first.
		return rest.getForObject(java.net.URI.create(TestApp.base + "/download?cid=" + companyId + "&srcPath="
				+ file.get("srcPath") + "&name=report"), byte[].class);
	}

	@Test
	public void readsReportOfCreatedItems() {
		Map<?, ?> result = rest.postForObject(TestApp.base + "/reports/filters", report(), Map.class);
		Map<String, String> statusByTitle = new HashMap<>();
		for (Map<?, ?> item : (List<Map<?, ?>>) result.get("parent")) {
			// Only the titles are checked; the status is answered as an object with an id.
			statusByTitle.put((String) item.get("title"), (String) ((Map<?, ?>) item.get("status")).get("id"));
		}
		assertEquals(2, statusByTitle.size());
		assertTrue(statusByTitle.containsKey("Checkout page") && statusByTitle.containsKey("Search box"));
	}

	@Test
	public void exportsReportToSpreadsheet() throws Exception {
		Map<?, ?> file = rest.postForObject(TestApp.base + "/reports/export/xls", report(), Map.class);
		// Parsed with HSSFWorkbook, so the export must be in the older .xls format.
		HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(download(file))).getSheetAt(0);
		assertEquals("Title", sheet.getRow(0).getCell(0).getStringCellValue());
		Map<String, String> rows = new HashMap<>();
		// Rows from 1 to getLastRowNum skip the header and are keyed by title, so row order does
		// not matter.
		for (int r = 1; r <= sheet.getLastRowNum(); r++) {
			rows.put(sheet.getRow(r).getCell(0).getStringCellValue(), sheet.getRow(r).getCell(1).getStringCellValue());
		}
		assertEquals("Done", rows.get("Checkout page"));
		assertEquals("To Do", rows.get("Search box"));
	}

	@Test
	public void exportsReportToCsv() {
		Map<?, ?> file = rest.postForObject(TestApp.base + "/reports/export/csv", report(), Map.class);
		String csv = new String(download(file), java.nio.charset.StandardCharsets.UTF_8);
		assertTrue(csv, csv.startsWith("Title,Status"));
		assertTrue(csv, csv.contains("Checkout page,Done") && csv.contains("Search box,To Do"));
	}

	@Test
	public void exportsReportChartToPdf() throws Exception {
		// A blank 120 by 80 image is enough, since the test checks only page size and that an
		// image is present.
		BufferedImage chart = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(chart, "png", png);
		LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("file", new ByteArrayResource(png.toByteArray()) {
			@Override
			public String getFilename() {
				return "chart.png";
			}
		});
		form.add("fileName", "Board report");
		// The width sent is 120, and the page width asserted below is 120.
		form.add("width", "120");
		form.add("height", "80");
		Map<?, ?> file = rest.postForObject(TestApp.base + "/reports/pdf", form, Map.class);
		assertEquals("Board report.pdf", file.get("name"));
		try (PDDocument pdf = PDDocument.load(download(file))) {
			assertEquals(1, pdf.getNumberOfPages());
			assertEquals(120f, pdf.getPage(0).getMediaBox().getWidth(), 0.01);
			// The page's resources must hold at least one XObject, i.e. the embedded image.
			assertTrue(pdf.getPage(0).getResources().getXObjectNames().iterator().hasNext());
		}
	}

	@Test
	public void readsDashboardOfBoardItems() {
		Map<String, Object> dashboard = new HashMap<>();
		dashboard.put("name", "Delivery");
		Map<?, ?> saved = (Map<?, ?>) rest.postForObject(TestApp.base + "/dashboard/saveDashboard", dashboard, Map.class)
				.get("dashboard");
		Map<String, Object> widget = new HashMap<>();
		widget.put("name", "Board items");
		widget.put("graphCriteria", Collections.singletonMap("sessionBoardId", board.getId()));
		// The dashboard key fills the {key} template variable.
		rest.postForObject(TestApp.base + "/dashboard/{key}/widget/save", widget, Map.class, saved.get("key"));

		Map<?, ?> read = rest.postForObject(TestApp.base + "/dashboard/getAllDashboardWidgets",
				Collections.singletonMap("dashboardId", saved.get("key")), Map.class);
		// The user who saved the dashboard reads it back as Owner.
		assertEquals("Owner", read.get("myRole"));
		assertEquals("Board items", ((Map<?, ?>) ((List<?>) read.get("widgetMap")).get(0)).get("name"));

		List<String> itemIds = new ArrayList<>();
		Map<?, ?> report = rest.postForObject(TestApp.base + "/reports/filters", report(), Map.class);
		((List<Map<?, ?>>) report.get("parent")).forEach(item -> itemIds.add((String) item.get("id")));
		List<Map<?, ?>> details = rest.postForObject(TestApp.base + "/dashboard/fetch-all-item-details/",
				Collections.singletonMap("itemIds", itemIds), List.class);
		List<Object> titles = new ArrayList<>();
		details.forEach(item -> titles.add(item.get("title")));
		assertTrue(titles.toString(), titles.contains("Checkout page") && titles.contains("Search box"));
	}

	@Test
	public void unknownDashboardIdAnswersError() {
		Map<?, ?> answer = rest.getForObject(TestApp.base + "/dashboard/5f0000000000000000000000", Map.class);
		assertEquals("Couldn't Find Dashboard with Id: 5f0000000000000000000000", answer.get("error"));
	}

	@Test
	public void itemsOfALevelThatIsNoNumberAnswerError() {
		// The level "Epic" is not a number, so the route must answer 400.
		assertEquals(org.springframework.http.HttpStatus.BAD_REQUEST, rest.postForEntity(TestApp.base + "/dashboard/5f0000000000000000000001/retrieveItems",
				Collections.singletonMap("hierachLevel", "Epic"), String.class).getStatusCode());
	}

	@Test
	public void readsTimeSeriesOfBoardItems() {
		MongoTemplate mongo = TestApp.bean(MongoTemplate.class);
		DBObject item = mongo.getCollection("item").findOne(new BasicDBObject("sessionBoards.$id", new ObjectId(board.getId()))
				.append("title", "Checkout page"));
		String itemId = item.get("_id").toString();
		// the entry the change-stream logger writes when the item's status changes
		mongo.getCollection("itemTimeSeries").insert(new BasicDBObject("eventTime", new java.util.Date())
				.append("itemId", itemId).append("tenant", tenant).append("archive", false)
				.append("meta", new BasicDBObject("tenant", tenant).append("sessionBoardId", board.getId()))
				.append("changes", new BasicDBObject("status", new BasicDBObject("id", ((DBRef) item.get("status")).getId().toString()))));
		// Both date bounds are today, which covers the eventTime set to now just above.
		String today = java.time.LocalDate.now().toString();
		Map<?, ?> logs = rest.getForObject(TestApp.base + "/timeSeries/items?startDate={d}&endDate={d}&sessionBoardId={b}",
				Map.class, today, today, board.getId());
		// The answer is keyed by item id, with a list of entries each holding its changes.
		Map<?, ?> changes = (Map<?, ?>) ((Map<?, ?>) ((List<?>) logs.get(itemId)).get(0)).get("changes");
		assertEquals("Done", ((Map<?, ?>) changes.get("status")).get("title"));
	}

	@Test
	public void exportsPageToPdfThroughExportServer() throws Exception {
		int port;
		// Opening a socket on port 0 lets the system pick a free port, which is then released for
		// the local export server.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		com.sun.net.httpserver.HttpServer server = stubs.ExportServerStandIn.start(port);
		try {
			// The first stored app config is pointed at the local server, so the /export route
			// forwards there.
			AppInitConfig config = TestApp.bean(AppInitConfigRepository.class).findAll().get(0);
			config.setExportServerUrl("http://127.0.0.1:" + port + "/export");
			TestApp.bean(AppInitConfigRepository.class).save(config);
			String page = "{\"fileFormat\":\"pdf\",\"fileName\":\"Board report\",\"html\":[{\"body\":\"<h1>Checkout page</h1><p>Done</p>\"}]}";
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.TEXT_PLAIN);
			// The page JSON is URL-encoded and posted as text/plain; the answer is a
			// Base64-encoded PDF.
			String answer = rest.postForObject(TestApp.base + "/export",
					new HttpEntity<>(java.net.URLEncoder.encode(page, "UTF-8"), headers), String.class);
			try (PDDocument pdf = PDDocument.load(java.util.Base64.getDecoder().decode(answer))) {
				assertTrue(new PDFTextStripper().getText(pdf).contains("Checkout page Done"));
			}
		} finally {
			// Stopped in finally so a failed assertion does not leave the server holding the port.
			server.stop(0);
		}
	}

	@Test
	public void computesBoardChartsInBackground() throws Exception {
		// The requestId is both the suffix of the syncId and the key the poll route is read with.
		String requestId = "charts-" + board.getId();
		// All four range bounds are set to today, in dd-MMM-yyyy form.
		String today = new java.text.SimpleDateFormat("dd-MMM-yyyy").format(new java.util.Date());
		Map<String, String> request = new HashMap<>();
		request.put("boardId", board.getId());
		request.put("syncId", "sync#" + requestId);
		request.put("pathCode", board.getId());
		request.put("selectedTabIndex", "-1");
		for (String range : new String[] { "currentRangeStart", "currentRangeEnd", "lastRangeStart", "lastRangeEnd" }) {
			request.put(range, today);
		}
		rest.postForObject(TestApp.base + "/reports/charts", request, String.class);
		List<Map<?, ?>> pushes = new ArrayList<>();
		// Polls up to 50 times, 200 ms apart (about 10 s), keeping only polls with status 0, and
		// stops once the last one kept has completed true.
		for (int i = 0; i < 50 && (pushes.isEmpty() || !Boolean.TRUE.equals(pushes.get(pushes.size() - 1).get("completed"))); i++) {
			Thread.sleep(200);
			Map<?, ?> poll = rest.getForObject(TestApp.base + "/poll/{id}", Map.class, requestId);
			if (Integer.valueOf(0).equals(poll.get("status"))) {
				pushes.add(poll);
			}
		}
		com.google.gson.Gson gson = new com.google.gson.Gson();
		Map<?, ?> progress = (Map<?, ?>) ((Map<?, ?>) gson.fromJson((String) pushes.get(0).get("content"), Map.class)
				.get("progress")).get("unPlanProgressFeature");
		assertEquals(1, ((List<?>) progress.get("Done")).size());
		assertEquals(1, ((List<?>) progress.get("ToDo")).size());
		// The last push names the file holding the computed charts, which reports/read returns.
		Map<?, ?> done = gson.fromJson((String) pushes.get(pushes.size() - 1).get("content"), Map.class);
		String charts = rest.postForObject(TestApp.base + "/reports/read", Collections.singletonMap("filePath", done.get("filePath")), String.class);
		assertTrue(charts, charts.contains("\"currentRange\"") && charts.contains("\"lastRange\""));
	}

	@Test
	public void returnsBoardChartsWithoutSyncId() {
		String today = new java.text.SimpleDateFormat("dd-MMM-yyyy").format(new java.util.Date());
		Map<String, String> request = new HashMap<>();
		request.put("boardId", board.getId());
		request.put("selectedTabIndex", "-1");
		for (String range : new String[] { "currentRangeStart", "currentRangeEnd", "lastRangeStart", "lastRangeEnd" }) {
			request.put(range, today);
		}
		// Without a syncId the charts come back directly in the answer rather than through pushes.
		Map<?, ?> charts = rest.postForObject(TestApp.base + "/reports/charts", request, Map.class);
		assertTrue(String.valueOf(charts), charts != null && charts.containsKey("progress"));
	}
}
