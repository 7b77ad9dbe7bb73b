/*
 * Read-only Gson payload for confirming a payment, carrying payment method and intent ids, payer
 * and billing details, seat count, duration and price figures. Its values come only from
 * deserialisation, since the class has getters and no setters.
 */
package com.bradevan.safe.persistence.entity;

import com.google.gson.annotations.SerializedName;

public class ConfirmPaymentRequest {


    /**
     * Gson uses the implicit no-argument constructor, so keys missing from the JSON keep these ""
     * and 0 defaults.
     */
    @SerializedName("payment_method_id")
    private String paymentMethodId="";

    @SerializedName("payment_intent_id")
    private String paymentIntentId="";
    @SerializedName("email")
    String Email="";
    @SerializedName("amount")
    private long amount=0;
    @SerializedName("userCount")
    long userCount=0;
    @SerializedName("name")
    private String name="";
    @SerializedName("address")
    private String address="";
    @SerializedName("country")
    private String country="";
    @SerializedName("vatNo")
    private String vatNo="";
    /**
     * Gson matches keys case-sensitively, so "Country" fills this field and "country" fills the
     * lowercase one. getCountry returns only the lowercase value.
     */
    @SerializedName("Country")
    private String Country="";
    @SerializedName("vatCountryId")
    private String vatCountryId="";
    @SerializedName("duration")
    private long duration=0;
    @SerializedName("planPrice")
    private long planPrice=0;
    @SerializedName("totalPrice")
    private long totalPrice=0;
    /**
     * Held as a whole number here, unlike the float vatPct on Company.
     */
    @SerializedName("vatPct")
    private long vatPct=0;


    /**
     * These two fields have no initialiser, so they stay null when their key is absent.
     */
    @SerializedName("billingCompanyName")
    private String billingCompanyName;

    @SerializedName("planType")
    private String planType;


    public String getPlantype() { return planType; }
    public String getBillingCompanyName() {
        return billingCompanyName;
    }


    public String getVatCountryId(){ return  vatCountryId;}

    public String getVAtNo(){ return  vatNo;}

    public String getName(){ return  name;}

    public String getAddress(){ return  address;}
    public String getCountry(){ return  country;}

    public long getUserCount(){ return  userCount;}


    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public String getPaymentIntentId() {
        return paymentIntentId;
    }

    public String getemail(){ return Email;}

    /**
     * Boxes the primitive, so the result is never null.
     */
    public Long getAmount() {
        return amount;
    }
    public long getDuration(){ return duration;}

    public long getPlanPrice() {return  planPrice;}

    public long getTotalPrice() {return  totalPrice;}

    public long getVatPct() {return  vatPct;}

}
