/*
 * Checks the invitation routes for a company admin whose mail settings point at a local SMTP
 * server created in start. start raises the first company's user count to 10 so it has seats for
 * invitees, creates a second admin whose company is left as newCompanyAdmin made it, and signs in
 * the first admin. It then saves mail settings built from the server's port. Tests read the mail
 * the server collected through getMails and check answers as raw JSON text.
 */
package com.bradevan.safe.accounts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.repository.CompanyRepository;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

import stubs.SmtpStandIn;

/** An admin invites a user by e-mail: the invitation is kept and mailed with its link, through the SMTP stand-in. */
public class InvitationTest {

	/**
	 * Shared by every test and stopped in stop.
	 */
	private static SmtpStandIn smtp;
	private static RestTemplate admin;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		// Created before mailConfig reads its port, since the saved settings must name it.
		smtp = new SmtpStandIn(0);
		Company company = TestApp.newCompanyAdmin("acc-inviter@example.com", "Secret#123").getUserCompanies().get(0).getCompany();
		// The count is set on the company entity and saved directly through the repository, so the
		// invite route sees room for new users.
		company.setUserCount(10);
		TestApp.bean(CompanyRepository.class).save(company);
		// This company gets no extra count; companyWithoutSeatsCannotInvite signs in as its admin.
		TestApp.newCompanyAdmin("acc-noseats@example.com", "Secret#123");
		admin = TestApp.client();
		TestApp.signIn(admin, "acc-inviter@example.com", "Secret#123");
		admin.getForObject(TestApp.base + "/config/saveMailConfig", String.class);
		String saved = admin.postForObject(TestApp.base + "/admin/save/emailconfig", json(mailConfig()), String.class);
		// Fails the whole class early if the settings were not saved, because every mail check
		// depends on them.
		assertTrue(saved, saved.contains("\"success\":true"));
	}

	@AfterClass
	public static void stop() throws Exception {
		smtp.stop();
	}

	@Test
	public void invitedUserIsMailedTheLink() throws Exception {
		String answer = admin.postForObject(TestApp.base + "/admin/invite/user",
				json("{\"email\":\"acc-invitee@example.com\",\"groups\":\"[]\",\"notifyUser\":\"false\"}"), String.class);
		// The status sits inside a JSON string field of the answer, so its quotes arrive escaped
		// and are matched that way.
		assertTrue(answer, answer.contains("\\\"status\\\":1"));
		String pending = admin.getForObject(TestApp.base + "/admin/invite/getPending", String.class);
		assertTrue(pending, pending.contains("acc-invitee@example.com"));
		SmtpStandIn.Mail mail = null;
		// Polls up to 100 times, 100 ms apart (about 10 s), because the mail can arrive after the
		// route has answered; the last matching mail is kept.
		for (int i = 0; i < 100 && mail == null; i++) {
			for (SmtpStandIn.Mail m : smtp.getMails()) {
				if (m.to.contains("acc-invitee@example.com")) {
					mail = m;
				}
			}
			Thread.sleep(100);
		}
		assertTrue("no mail", mail != null);
		// Drops quoted-printable soft line breaks ("=" then CRLF), which can split the link across
		// lines of the mail body.
		assertTrue(mail.data, mail.data.replaceAll("=\r\n", "").contains("/welcome?token="));
	}

	@Test
	public void addressInsideAnInvitedAddressIsStillInvited() {
		// The first address contains the second as text ("xacc-inner..." includes "acc-inner..."),
		// so the second must not be reported as already invited on that account.
		String answer = admin.postForObject(TestApp.base + "/admin/invite/user",
				json("{\"email\":\"xacc-inner@example.com,acc-inner@example.com\",\"groups\":\"[]\",\"notifyUser\":\"false\"}"), String.class);
		assertFalse(answer, answer.contains("already invited"));
	}

	@Test
	public void adminTestsMailSettings() {
		String answer = admin.postForObject(TestApp.base + "/admin/test/emailconfig", json(mailConfig()), String.class);
		assertTrue(answer, answer.contains("\"success\":true"));
		boolean mailed = false;
		// Unlike the invite test, this reads without waiting, so the test mail must already be
		// delivered when the route answers.
		for (SmtpStandIn.Mail m : smtp.getMails()) {
			mailed |= m.to.contains("acc-inviter@example.com") && m.data.contains("SMTP settings");
		}
		assertTrue("no test mail", mailed);
	}

	@Test
	public void invalidEmailIsNotInvited() {
		String answer = admin.postForObject(TestApp.base + "/admin/invite/user",
				json("{\"email\":\"not-an-email\",\"groups\":\"[]\",\"notifyUser\":\"false\"}"), String.class);
		// An address that fails validation is answered with status -1 in the same escaped form.
		assertTrue(answer, answer.contains("\\\"status\\\":-1"));
	}

	@Test
	public void companyWithoutSeatsCannotInvite() {
		RestTemplate rest = TestApp.client();
		TestApp.signIn(rest, "acc-noseats@example.com", "Secret#123");
		String answer = rest.postForObject(TestApp.base + "/admin/invite/user",
				json("{\"email\":\"acc-noseat-invitee@example.com\",\"groups\":\"[]\"}"), String.class);
		assertTrue(answer, answer.contains("User limit exceeded"));
	}

	/**
	 * Host and port of the local server, with SMTP auth and STARTTLS both off.
	 */
	private static String mailConfig() {
		return "{\"host\":\"127.0.0.1\",\"port\":" + smtp.getPort()
				+ ",\"from\":\"noreply@example.com\",\"mail_smtp_auth\":\"false\",\"mail_smtp_starttls_enable\":\"false\"}";
	}

	/**
	 * Sets the JSON content type so the server parses the raw string as a JSON body instead of
	 * plain text.
	 */
	static HttpEntity<String> json(String body) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		return new HttpEntity<>(body, headers);
	}
}
