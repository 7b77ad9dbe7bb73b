/*
 * Billing record of a company: payment customer and intent ids, plan, invoice address, VAT country
 * and rate, and prices.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * Billing details of a company: the Stripe customer and the address and VAT data for invoices.
 */
@Getter
@Setter
public class PaymentDetails extends BaseEntity {

	private String customerId;

	private String intent_id;

	private String stripeSource;

	private String planType;

	private String name;

	private String billingCompanyName;

	private String email;

	private String address;

	private String city;

	private String postalCode;

	private String country;

	private String vatNo;

	private VatCountry vatCountry;

	private String vatCountryId;

	/**
	 * Prices are longs, so they hold whole amounts with no fraction, while vatPct is a float.
	 */
	private long planPrice;

	private long totalPrice;

	private float vatPct;
}
