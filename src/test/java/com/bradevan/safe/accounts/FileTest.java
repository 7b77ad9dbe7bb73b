/*
 * Seeds one company admin and signs in a shared client, then sends small text contents as
 * multipart uploads to three routes. Each upload is read back through the matching download route
 * or from the attachment folder on disk. The form helper wraps the bytes in a resource that
 * reports a file name, so each part goes out as a named file.
 */
package com.bradevan.safe.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;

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

	private static RestTemplate user;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		TestApp.newCompanyAdmin("acc-files@example.com", "Secret#123");
		user = TestApp.client();
		TestApp.signIn(user, "acc-files@example.com", "Secret#123");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void uploadedFileIsDownloaded() {
		Map<String, Object> uploaded = user.postForObject(TestApp.base + "/binary-file/upload", form("image", "hello.txt", "hello file"), Map.class);
		// The upload answer nests the stored record under uploadedFile; its id is the key for
		// /binary-file/get.
		String id = (String) ((Map<String, Object>) uploaded.get("uploadedFile")).get("id");
		Map<String, Object> file = (Map<String, Object>) user
				.getForObject(TestApp.base + "/binary-file/get?fileId=" + id, Map.class).get("file");
		assertEquals("hello.txt", file.get("fileName"));
		// File data comes back Base64-encoded inside the JSON, so it is decoded before comparing.
		assertEquals("hello file", new String(Base64.getDecoder().decode((String) file.get("data"))));
	}

	@Test
	public void imageIsStoredInGridFsAndRetrieved() {
		// This route answers with the bare id as text, which is appended to the retrieve path.
		String id = user.postForObject(TestApp.base + "/upload/upload-image", form("file", "img.png", "png bytes"), String.class);
		assertEquals("png bytes", new String(user.getForObject(TestApp.base + "/upload/retrieve-image/" + id, byte[].class)));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void attachmentIsWrittenToAttachmentFolder() throws Exception {
		LinkedMultiValueMap<String, Object> form = form("file", "notes.txt", "attached text");
		// Name and extension go as extra form fields beside the file part.
		form.add("fileName", "notes.txt");
		form.add("fileExt", "txt");
		Map<String, Object> answer = user.postForObject(TestApp.base + "/attachment", form, Map.class);
		// filepath is relative and is resolved against the attachment.location property of the
		// running app.
		String path = (String) ((Map<String, Object>) answer.get("attachment")).get("filepath");
		String folder = TestApp.bean(org.springframework.core.env.Environment.class).getProperty("attachment.location");
		assertEquals("attached text", new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(folder, path))));
	}

	private static LinkedMultiValueMap<String, Object> form(String part, String name, String content) {
		LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		// The anonymous subclass supplies the file name that a plain ByteArrayResource does not
		// report.
		form.add(part, new ByteArrayResource(content.getBytes()) {
			@Override
			public String getFilename() {
				return name;
			}
		});
		return form;
	}

	@Test
	public void unknownFileIdGivesNoFile() {
		// An id with no stored file still answers 200; the JSON carries file as null.
		ResponseEntity<String> answer = user.getForEntity(TestApp.base + "/binary-file/get?fileId=000000000000000000000000", String.class);
		assertEquals(HttpStatus.OK, answer.getStatusCode());
		assertTrue(answer.getBody(), answer.getBody().contains("\"file\":null"));
	}
}
