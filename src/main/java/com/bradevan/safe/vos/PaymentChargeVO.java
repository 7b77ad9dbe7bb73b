/*
 * Plain holder; paymentIntent is Stripe's PaymentIntent model, kept as the whole object.
 */
package com.bradevan.safe.vos;

import com.stripe.model.PaymentIntent;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/** Outcome of a charge: the payment intent, the next payment date, the customer, or an error. */
@Getter
@Setter
public class PaymentChargeVO {
	private PaymentIntent paymentIntent;
	private Date date;
	private String customerId;
	private String error;
}
