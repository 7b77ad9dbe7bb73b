package com.bradevan.safe.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.PaymentDetails;
import com.bradevan.safe.persistence.entity.VatCountry;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.service.PaymentService;
import com.bradevan.safe.vos.PaymentChargeVO;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

import stubs.StripeStandIn;

/** Payments go to the billing stand-in: refused while unpaid; the card shown to the admin comes from it. */
public class PaymentTest {

	private static StripeStandIn stripe;
	private static Company company;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		stripe = new StripeStandIn(0);
		System.setProperty("stripe.apiBase", stripe.getBaseUrl());
		company = TestApp.newCompanyAdmin("acc-payer@example.com", "Secret#123").getUserCompanies().get(0).getCompany();
		PaymentDetails details = new PaymentDetails();
		details.setCustomerId((String) stripeCall("customers", "email", "acc-payer@example.com").get("id"));
		details.setIntent_id((String) stripeCall("payment_methods", "card[number]", "4242424242424242").get("id"));
		details.setEmail("acc-payer@example.com");
		details.setBillingCompanyName("Payer Ltd");
		VatCountry country = new VatCountry();
		country.setCode("US");
		details.setVatCountry(country);
		company.setPaymentDetails(details);
		company.setPlanPrice(5000);
		company.setTotalPrice(5000);
		company.setDuration(1);
		company.setUserCount(5);
		// save returns the stored company, which replaces the local reference so later calls use
		// the saved state.
		company = TestApp.bean(CompanyRepository.class).save(company);
	}

	@AfterClass
	public static void stop() {
		stripe.stop();
	}

	@Test
	public void paymentIsRefusedByBillingStandIn() throws Exception {
		// The last arguments are null, false, false. The result reports the decline through its
		// error and date fields rather than by throwing.
		PaymentChargeVO result = TestApp.bean(PaymentService.class).charge(company,
				company.getPaymentDetails().getCustomerId(), null, false, false);
		assertTrue(result.getError(), result.getError().contains("declined"));
		assertNull(result.getDate());
		// The last recorded attempt is the one just made; its amount is compared as a long.
		Map<String, Object> attempt = stripe.getAttempts().get(stripe.getAttempts().size() - 1);
		assertEquals("requires_payment_method", attempt.get("status"));
		assertEquals(5000L, attempt.get("amount"));
	}

	@Test
	public void paymentSucceedsOnlyWhenTestSetsPaid() throws Exception {
		stripe.setPaid(true);
		try {
			PaymentChargeVO result = TestApp.bean(PaymentService.class).charge(company,
					company.getPaymentDetails().getCustomerId(), null, false, false);
			assertNull(result.getError());
			assertNotNull(result.getDate());
		} finally {
			stripe.setPaid(false);
		}
	}

	@Test
	public void adminSeesCardHeldByBillingStandIn() {
		RestTemplate admin = TestApp.client();
		TestApp.signIn(admin, "acc-payer@example.com", "Secret#123");
		String card = admin.getForObject(TestApp.base + "/admin/getPaymentDetails", String.class);
		assertTrue(card, card.contains("\"last4\":\"4242\"") && card.contains("\"brand\":\"visa\""));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> stripeCall(String kind, String key, String value) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("Authorization", "Bearer sk_test_local");
		LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add(key, value);
		return new RestTemplate().postForObject(stripe.getBaseUrl() + "/v1/" + kind, new HttpEntity<>(form, headers), Map.class);
	}
}
