/*
 * Exercises the file routes end to end with one company admin whose client signs in once for the
 * whole class. Files go up through /binary-file, /upload, /attachment and /picture, and each is
 * read back through the matching route, the attachment folder on disk, or UserRepository. Every
 * multipart body starts from form, which wraps text bytes in a resource that reports a file name.
 * The tests share the static client and its session, so start must have run before any of them.
 */
package com.bradevan.safe.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.repository.UserRepository;

import java.util.Base64;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

/** A signed-in user uploads files (/binary-file, GridFS images, attachments) and gets them back. */
public class FileTest {

	/**
	 * Client whose sign-in session every test reuses; it is set once in start.
	 */
	private static RestTemplate user;

	@BeforeClass
	public static void start() throws Exception {
		// Runs first because base, bean and client all need the running application.
		TestApp.start();
		TestApp.newCompanyAdmin("acc-files@example.com", "Secret#123");
		user = TestApp.client();
		// After sign-in the client carries the session, so later calls act as this admin.
		TestApp.signIn(user, "acc-files@example.com", "Secret#123");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void uploadedFileIsDownloaded() {
		// The answer wraps the saved record under "uploadedFile", and its id is the key the get
		// route takes.
		Map<String, Object> uploaded = user.postForObject(TestApp.base + "/binary-file/upload", form("image", "hello.txt", "hello file"), Map.class);
		String id = (String) ((Map<String, Object>) uploaded.get("uploadedFile")).get("id");
		Map<String, Object> file = (Map<String, Object>) user
				.getForObject(TestApp.base + "/binary-file/get?fileId=" + id, Map.class).get("file");
		assertEquals("hello.txt", file.get("fileName"));
		// The bytes come back as Base64 text inside the JSON, so they are decoded before being
		// compared with the uploaded content.
		assertEquals("hello file", new String(Base64.getDecoder().decode((String) file.get("data"))));
	}

	@Test
	public void imageIsStoredInGridFsAndRetrieved() {
		// This route answers with the bare id as the body, which retrieve-image then takes as a
		// path segment; it returns raw bytes, not JSON.
		String id = user.postForObject(TestApp.base + "/upload/upload-image", form("file", "img.png", "png bytes"), String.class);
		assertEquals("png bytes", new String(user.getForObject(TestApp.base + "/upload/retrieve-image/" + id, byte[].class)));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void attachmentIsWrittenToAttachmentFolder() throws Exception {
		LinkedMultiValueMap<String, Object> form = form("file", "notes.txt", "attached text");
		// Besides the file part, the attachment route reads the name and the extension as separate
		// form fields.
		form.add("fileName", "notes.txt");
		form.add("fileExt", "txt");
		Map<String, Object> answer = user.postForObject(TestApp.base + "/attachment", form, Map.class);
		// The answer's filepath is relative; it is joined with the attachment.location property to
		// find the file written on disk.
		String path = (String) ((Map<String, Object>) answer.get("attachment")).get("filepath");
		String folder = TestApp.bean(org.springframework.core.env.Environment.class).getProperty("attachment.location");
		assertEquals("attached text", new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(folder, path))));
	}

	/**
	 * Builds a one-part multipart body. getFilename is overridden because the resource otherwise
	 * carries no file name, and the routes store the name they receive: the first test expects
	 * "hello.txt" back.
	 */
	private static LinkedMultiValueMap<String, Object> form(String part, String name, String content) {
		LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add(part, new ByteArrayResource(content.getBytes()) {
			@Override
			public String getFilename() {
				return name;
			}
		});
		return form;
	}

	@Test
	public void onlyTheUserOrAnAdminChangesAPicture() {
		// The admin's id comes from the repository, because sign-in does not hand it back.
		String adminId = TestApp.bean(UserRepository.class).findByUserName("acc-files@example.com").getId();
		// The second user is created by the signed-in admin through the admin route.
		user.postForObject(TestApp.base + "/admin/save/user", Map.of("email", "acc-files-mate@example.com", "password", "Secret#123"), Map.class);
		String mateId = TestApp.bean(UserRepository.class).findByUserName("acc-files-mate@example.com").getId();
		RestTemplate mate = TestApp.client();
		TestApp.signIn(mate, "acc-files-mate@example.com", "Secret#123");
		// The admin may set a picture both for itself and for the second user; both calls must
		// answer 200.
		assertEquals(HttpStatus.OK, user.postForEntity(TestApp.base + "/picture", picture(adminId), Map.class).getStatusCode());
		assertEquals(HttpStatus.OK, user.postForEntity(TestApp.base + "/picture", picture(mateId), Map.class).getStatusCode());
		// Kept so the admin's picture path can be compared after the second user's attempts.
		String adminPicture = TestApp.bean(UserRepository.class).findById(adminId).getPicturePath();
		assertTrue(adminPicture != null && TestApp.bean(UserRepository.class).findById(mateId).getPicturePath() != null);

		// Neither answer is checked here; the test only checks that the admin's stored path is
		// still the same afterwards.
		mate.postForEntity(TestApp.base + "/picture", picture(adminId), String.class);
		mate.postForEntity(TestApp.base + "/removepicture", "{\"uid\":\"" + adminId + "\"}", String.class);
		assertEquals(adminPicture, TestApp.bean(UserRepository.class).findById(adminId).getPicturePath());
		// The second user removing its own picture must answer with success true.
		assertEquals(true, mate.postForObject(TestApp.base + "/removepicture", "{\"uid\":\"" + mateId + "\"}", Map.class).get("success"));
	}

	/**
	 * Adds uid, naming whose picture the file part is for.
	 */
	private static LinkedMultiValueMap<String, Object> picture(String userId) {
		LinkedMultiValueMap<String, Object> form = form("file", "me.png", "png bytes");
		form.add("uid", userId);
		return form;
	}

	@Test
	public void unknownFileIdGivesNoFile() {
		ResponseEntity<String> answer = user.getForEntity(TestApp.base + "/binary-file/get?fileId=000000000000000000000000", String.class);
		assertEquals(HttpStatus.OK, answer.getStatusCode());
		// The body is also the failure message. The route answers 200 with a null file instead of
		// an error status, so callers must check for null.
		assertTrue(answer.getBody(), answer.getBody().contains("\"file\":null"));
	}
}
