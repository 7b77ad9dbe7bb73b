package com.bradevan.safe.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DBRef;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

/** Items imported from a spreadsheet onto a board, and the reports and exports computed from them. */
public class ReportsTest {

	static final String EMAIL = "reports@example.com", PASSWORD = "Secret#123";
	static RestTemplate rest;
	static String tenant;
	static SessionBoard board;
	static Map<?, ?> imported;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		tenant = TestApp.newCompanyAdmin(EMAIL, PASSWORD).getTenant();
		rest = TestApp.client();
		TestApp.signIn(rest, EMAIL, PASSWORD);
		board = newBoard("Reports board");
		imported = importItems(board.getId(), new String[][] { { "Key", "Summary", "Status" },
				{ "RP-1", "Checkout page", "Done" }, { "RP-2", "Search box", "To Do" } });
	}

	/** A board with one team, one sprint and a workflow of three statuses, as the board set-up leaves it. */
	static SessionBoard newBoard(String title) {
		WorkFlow workFlow = new WorkFlow();
		workFlow.setTitle(title + " workflow");
		workFlow.setTenant(tenant);
		workFlow = TestApp.bean(WorkFlowRepository.class).save(workFlow);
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
		session = TestApp.bean(SessionRepository.class).save(session);
		Team team = new Team();
		team.setTitle("Team A");
		team.setTenant(tenant);
		Container sprint = new Container();
		sprint.setTitle("Sprint 1");
		sprint.setTenant(tenant);
		SessionBoard board = new SessionBoard();
		board.setSession(session);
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
		form.add("file", new ByteArrayResource(bytes.toByteArray()) {
			@Override
			public String getFilename() {
				return "items-" + boardId + ".xlsx";
			}
		});
		form.add("fileName", "items.xlsx");
		form.add("csvType", "");
		Map<?, ?> upload = rest.postForObject(TestApp.base + "/upload", form, Map.class);
		Map<String, Object> request = new HashMap<>();
		request.put("sessionBoardId", boardId);
		request.put("filePath", upload.get("filePath"));
		request.put("csvType", upload.get("csvType"));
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
		for (DBObject item : TestApp.bean(MongoTemplate.class).getCollection("item")
				.find(new BasicDBObject("sessionBoards.$id", new ObjectId(board.getId())))) {
			DBRef status = (DBRef) item.get("status");
			statusByTitle.put((String) item.get("title"), TestApp.bean(StatusRepository.class).findOne(
					String.valueOf(status.getId())).getTitle());
		}
		assertEquals(imported.toString(), 2, statusByTitle.size());
		assertEquals("Done", statusByTitle.get("Checkout page"));
		assertEquals("To Do", statusByTitle.get("Search box"));
	}
}
