/*
 * Charges companies for their subscription through Stripe, records each attempt as a payment
 * transaction, and mails invoices or failure notices. The scheduled dayEndPayments selects
 * companies due today or flagged for retry and recomputes their totals with
 * fixPaymentPlanForCompany. It then calls charge in recurring mode and stores either the next
 * billing date or a grace expiry. charge passes successful payments to sendInvoiceEmail, which
 * renders a PDF and mails it. updatePaymentPlan handles a plan change mid-term, using
 * getNewNextPaymentDate to move the billing date in proportion to the price change. When a
 * company's payment format is "new" its amounts are cents; other formats hold whole dollars and
 * are multiplied by 100 when converted.
 */
package com.bradevan.safe.service;

import com.stripe.Stripe;
import com.stripe.model.Charge;
import com.stripe.model.Customer;
import com.stripe.model.PaymentIntent;
import com.stripe.param.PaymentIntentCreateParams;
import com.bradevan.safe.annotations.SchedLock;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.PaymentDetails;
import com.bradevan.safe.persistence.entity.PaymentPackageConfig;
import com.bradevan.safe.persistence.entity.PaymentTransactions;
import com.bradevan.safe.persistence.entity.VatCountry;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.CountersRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.PaymentTransactionsRepository;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.PaymentChargeVO;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.io.FileSystemResource;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component("PaymentService")
public class PaymentServiceImpl implements PaymentService {

    @Autowired
    private CompanyRepository companyRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private LocalMailSender localMailSender;

    @Autowired
    private PaymentTransactionsRepository paymentTransactionsRepository;

    @Autowired
    private CountersRepository countersRepository;

    @Autowired
    private Environment env;

    @Autowired
    private CustomRepository customRepository;

    /**
     * Blind-copy recipient added to every mail this class sends. It is reassigned after
     * construction and again in sendInvoiceEmail, and being an instance field, the value carries
     * over to all later calls.
     */
    private String bcc = "qa-inbox@mail.example";

    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentServiceImpl.class);

    /**
     * Runs once after injection, so the copy recipient depends on the configured server.domain
     * property.
     */
    @PostConstruct
    private void PostConstruct() {
        if ("saas.example".equals(env.getProperty("server.domain"))) {
            bcc = "finance@saas.example";
        }
    }

    /**
     * Takes one payment for the company's totalPrice and returns a PaymentChargeVO carrying the
     * intent, the next billing date, the customer id or an error. There are three paths: no stored
     * intent id uses the legacy Charge API on the customer's default source; a stored id with no
     * payment_intent_id creates and confirms a new PaymentIntent; a non-empty payment_intent_id
     * confirms an intent again after the customer finished authentication. With isRecurring, a
     * transaction is recorded even when the intent still requires action.
     */
    @Override
    public PaymentChargeVO charge(Company company, String customerId, String payment_intent_id, boolean isRecurring, boolean isRenew) {
        PaymentIntent intent = null;
        Date nextPaymentDate = null;
        String paymentMethodId = "";
        PaymentChargeVO pcVO = new PaymentChargeVO();
        Charge charge = null;
        String error = null;
        // Built before the try so both the success path and the catch block fill and save the same
        // record; format "new" marks its amounts as cents.
        PaymentTransactions paymentTransactions = new PaymentTransactions();
        paymentTransactions.setFormat("new");
        try {
            // Key and base URL are set on Stripe's static configuration on every call, so each
            // request uses the current environment properties; stripe.apiBase falls back to the
            // live endpoint.
            Stripe.apiKey = env.getProperty("stripe.apiKey");
            Stripe.overrideApiBase(env.getProperty("stripe.apiBase", Stripe.LIVE_API_BASE));

            // The next billing date is the company's current one, or now if it has none, pushed
            // forward by duration months with seconds zeroed. For example, a date on the 10th with
            // duration 3 becomes the 10th three months later.
            Calendar cal = Calendar.getInstance();
            if (company.getNextPaymentDate() != null) {
                cal.setTime(company.getNextPaymentDate());
            }
            cal.add(Calendar.MONTH, Integer.parseInt(company.getDuration() + ""));
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            nextPaymentDate = cal.getTime();

            // getIntent_id holds the saved payment method id that the new-customer branch passes
            // to setPaymentMethod.
            paymentMethodId = company.getPaymentDetails().getIntent_id();
            // The VAT-inclusive amount that fixPaymentPlanForCompany stores in cents; Stripe reads
            // amount in the currency's smallest unit.
            long totalPriceInUSDLong = company.getTotalPrice();

            // The branches are tested in order, so a null stored id always takes the legacy path
            // even when a payment_intent_id is given.
            if (company.getPaymentDetails().getIntent_id() == null) {
                // old customer
                Customer customer = Customer.retrieve(customerId);
                Map<String, Object> chargeParams = new HashMap<String, Object>();
                chargeParams.put("amount", totalPriceInUSDLong);
                chargeParams.put("currency", "usd");
                chargeParams.put("customer", customer.getId());
                chargeParams.put("source", customer.getDefaultSource());

                // The Charge result is only used later to pick the success mail. The recording
                // branch below tests the intent, not the charge, so this path writes a transaction
                // only when isRecurring is set.
                charge = Charge.create(chargeParams);
            }
            else if (company.getPaymentDetails().getIntent_id() != null && payment_intent_id == null) {
                // new customer
                Stripe.apiKey = env.getProperty("stripe.apiKey");
                // Confirms at once with manual confirmation and off-session future usage, so the
                // scheduler can charge the saved method again without the customer present. A card
                // needing authentication comes back with status requires_action.
                PaymentIntentCreateParams createParams = PaymentIntentCreateParams.builder()
                .setAmount(totalPriceInUSDLong)
                .setCurrency("usd")
                .setConfirm(true)
                .setPaymentMethod(paymentMethodId)
                .setConfirmationMethod(PaymentIntentCreateParams.ConfirmationMethod.MANUAL)
                .setCustomer(customerId)
                .setSetupFutureUsage(PaymentIntentCreateParams.SetupFutureUsage.OFF_SESSION)
                .build();

                intent = PaymentIntent.create(createParams);
            }
            else if (payment_intent_id != null && !payment_intent_id.isEmpty()) {
                // confirm payment
                intent = PaymentIntent.retrieve(payment_intent_id);
                // Confirms again after the client completed authentication; the resulting status
                // drives the same branches below as a new intent does.
                intent = intent.confirm();
            }

            // For an interactive caller with authentication pending, returns only the intent, with
            // no date, transaction or mail, so the client can finish authentication and call again
            // with payment_intent_id.
            if (intent != null && intent.getStatus().equals("requires_action") && !isRecurring) {
                pcVO.setPaymentIntent(intent);
                return pcVO;
            }
            else if ((intent != null && intent.getStatus().equals("succeeded")) || isRecurring) {
                // Recurring runs reach here even when authentication is pending or when intent is
                // null on the legacy path, and they always write a record.
                pcVO.setPaymentIntent(intent);
                paymentTransactions.setEndDate(((intent != null && intent.getStatus().equals("requires_action")) ? null : nextPaymentDate)); // Remove end date for 3DS failed payments
                paymentTransactions.setIsError(intent != null && intent.getStatus().equals("requires_action")); // Update is error if intent had a 3DS error else set to false
                paymentTransactions.setError((intent != null) ? intent.getStatus() : null); // Set error info from intent
                paymentTransactions.setPlanPrice(company.getPlanPrice());
                paymentTransactions.setVatPct(company.getVatPct());
                paymentTransactions.setDuration(company.getDuration());
                paymentTransactions.setUsersCount(company.getUserCount());
                paymentTransactions.setVatCode(company.getPaymentDetails().getVatCountry().getCode());
                paymentTransactions.setCompany(company);
                paymentTransactions.setChargedAmount(company.getTotalPrice());
                paymentTransactions.setTenant(company.getTenant());
                paymentTransactions.setEmail(company.getPaymentDetails().getEmail());
                paymentTransactions.setBillingCompanyName(company.getPaymentDetails().getBillingCompanyName());
                paymentTransactions.setAddress(company.getPaymentDetails().getAddress());
                paymentTransactions.setCountry(company.getPaymentDetails().getCountry());
                paymentTransactions.setVatNo(company.getPaymentDetails().getVatNo());
                paymentTransactions.setPackageType(company.getPaymentDetails().getPlanType());
                // The id returned from CustomRepository.getNextSeq becomes the invoice number in
                // the mail, where it is parsed as a long.
                paymentTransactions.setGeneratedId(customRepository.getNextSeq("PaymentTransactions", (int)new Date().getTime(), 120));
                LOGGER.debug("save payment transaction ...........");
                paymentTransactionsRepository.save(paymentTransactions);
            }

        } catch(Exception ex) {

            // Any exception from Stripe or from building the record lands here. The customer is
            // mailed a failure notice, an error transaction is saved, and the VO returns with the
            // error text and no date, which dayEndPayments treats as a failed renewal.
            Map<String, Object> varsFailer = new HashMap<String, Object>();
            String baseUrl = getHttpScheme() + "://" + company.getUrlPrefix() + "." + env.getProperty("server.domain");
            varsFailer.put("paymentURL", baseUrl + "/administration#billing");
            varsFailer.put("name", company.getPaymentDetails().getBillingCompanyName());
            String emal = company.getPaymentDetails().getEmail();
            localMailSender.sendMail(emal, bcc, "Kendis Subscription Failed", "failInvoiceTemplate", varsFailer, true);
            LOGGER.error("Email for Other failer");
            // Falls back to the exception's toString when PropertyValidator rejects the message,
            // so the caller always gets some error text.
            error = PropertyValidator.isValid(ex.getMessage()) ? ex.getMessage() : ex.toString();

            // The intent, if one was created before the failure, is still returned so the caller
            // can inspect it.
            pcVO.setPaymentIntent(intent);

            // Save payment failer transaction
            paymentTransactions.setEndDate(null);
            paymentTransactions.setIsError(true);
            paymentTransactions.setError(ex.getMessage());
            paymentTransactions.setPlanPrice(company.getPlanPrice());
            paymentTransactions.setVatPct(company.getVatPct());
            paymentTransactions.setDuration(company.getDuration());
            paymentTransactions.setUsersCount(company.getUserCount());
            paymentTransactions.setVatCode(company.getPaymentDetails().getVatCountry().getCode());
            paymentTransactions.setCompany(company);
            paymentTransactions.setChargedAmount(company.getTotalPrice());
            paymentTransactions.setTenant(company.getTenant());
            paymentTransactions.setEmail(company.getPaymentDetails().getEmail());
            paymentTransactions.setBillingCompanyName(company.getPaymentDetails().getBillingCompanyName());
            paymentTransactions.setAddress(company.getPaymentDetails().getAddress());
            paymentTransactions.setCountry(company.getPaymentDetails().getCountry());
            paymentTransactions.setVatNo(company.getPaymentDetails().getVatNo());
            paymentTransactions.setPackageType(company.getPaymentDetails().getPlanType());
            // The failure record takes its id from the same "PaymentTransactions" sequence, so
            // failed and successful attempts share one numbering.
            paymentTransactions.setGeneratedId(customRepository.getNextSeq("PaymentTransactions", 19145210, 120));
            paymentTransactionsRepository.save(paymentTransactions);

            pcVO.setError(error);

            return pcVO;
        }

        // Mail preparation runs in its own try, so a template or mail error is only logged and
        // never changes the payment result returned below.
        try {
            Map vars = new HashMap<String, Object>();
            Map varsFailer = new HashMap<String, Object>();
            // The transaction's generated id is parsed as a long to serve as the invoice number.
            vars.put("invId", Long.parseLong(paymentTransactions.getGeneratedId()));
            vars.put("users", company.getUserCount());
            vars.put("duration", company.getDuration());
            // The singular unit word is used only for a one-month duration.
            if(company.getDuration() == 1)
                vars.put("monthCount", "month");
            else
                vars.put("monthCount", "months");
            BigDecimal roundedplanPrice = null;
            BigDecimal roundedChargedAmount = null;

            // Prices are cents, so dividing by 100.0 gives dollars, rounded half-up to two places.
            // For example, planPrice 10000 and totalPrice 12000 give 100.00 and 120.00.
            roundedplanPrice = new BigDecimal(company.getPlanPrice() / 100.0);
            roundedplanPrice = roundedplanPrice.setScale(2, RoundingMode.HALF_UP);
            float resultplanPrice = roundedplanPrice.floatValue();

            roundedChargedAmount = new BigDecimal(company.getTotalPrice() / 100.0);
            roundedChargedAmount = roundedChargedAmount.setScale(2, RoundingMode.HALF_UP);
            float resultChargedAmount = roundedChargedAmount.floatValue();

            // VAT is not stored on the company, so it is derived as total minus plan price after
            // both are rounded; with the numbers above it is 20.00.
            BigDecimal roundedVat = new BigDecimal(resultChargedAmount - resultplanPrice);
            roundedVat = roundedVat.setScale(2, RoundingMode.HALF_UP);
            float resultVat = roundedVat.floatValue();

            vars.put("planPrice", roundedplanPrice);
            vars.put("totalPrice", resultChargedAmount);    
            // startDate is written as MM-dd-yyyy because sendInvoiceEmail parses it back with that
            // exact pattern to name the PDF.
            SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy");

            vars.put("startDate", formatter.format(new Date()));
            // End date is null for recurring records whose authentication is pending, so the key
            // is left out rather than formatted from null.
            if(paymentTransactions.getEndDate() != null) {
                vars.put("endDate", formatter.format(paymentTransactions.getEndDate()));
            }
            vars.put("name", company.getPaymentDetails().getBillingCompanyName());
            varsFailer.put("name", company.getPaymentDetails().getBillingCompanyName());
            vars.put("email", company.getPaymentDetails().getEmail());
            vars.put("address", company.getPaymentDetails().getAddress());
            vars.put("country", company.getPaymentDetails().getCountry());
            vars.put("vat", resultVat);

            // Chooses the invoice label. An OrgView plan type wins; otherwise the package config's
            // live-chat flag separates the two cloud tiers, and a company with no package config
            // is labelled Legacy.
            if (PropertyValidator.isValid(company.getPaymentDetails()) &&
                    PropertyValidator.isValid(company.getPaymentDetails().getPlanType()) &&
                    company.getPaymentDetails().getPlanType().equals("OrgView")) {
                vars.put("planType", "Org View");
            }
            else {
                if (company.getPaymentPackageConfig() != null) {
                    if (company.getPaymentPackageConfig().getLiveChat()) {
                        vars.put("planType", "Premium Cloud");
                    }
                    else {
                        vars.put("planType", "Basic Cloud");
                    }
                }
                else {
                    vars.put("planType", "Legacy");
                }
            }

            // A blank is used instead of null so the template always gets a vatNo value.
            if (company.getPaymentDetails().getVatNo() != null) {
                vars.put("vatNo", company.getPaymentDetails().getVatNo());
            }
            else {
                vars.put("vatNo", " ");
            }

            // The billing link points at the tenant's subdomain of server.domain, or at the
            // company's own URL when isLocalDeployment is "true".
            String baseUrl = getHttpScheme() + "://" + company.getUrlPrefix() + "." + env.getProperty("server.domain");
            if (env.getProperty("isLocalDeployment").equals("true")) {
                baseUrl = company.getUrl();
            }

            String emal = company.getPaymentDetails().getEmail();
            vars.put("paymentURL", baseUrl + "/administration#billing");
            varsFailer.put("paymentURL", baseUrl + "/administration#billing");

            // The mail depends on the outcome. Success on either API sends the invoice with a PDF;
            // pending authentication sends the authentication-failure template; anything else,
            // such as a recurring charge that did not succeed, sends the generic failure mail.
            if ((intent != null && intent.getStatus().equals("succeeded")) || (charge != null && charge.getStatus().equals("succeeded"))) {
                LOGGER.error("Email for Success");
                sendInvoiceEmail(vars, company.getId(), isRenew);
            }
            else if (intent != null && intent.getStatus().equals("requires_action")) {
                LOGGER.error("Email for 3Ds fail");
                localMailSender.sendMail(emal, bcc, "Kendis Subscription Failed", "failthreedsInvoiceTemplate", varsFailer, true);
            }
            else {
                LOGGER.error("Email for Other failer");
                localMailSender.sendMail(emal, bcc, "Kendis Subscription Failed", "failInvoiceTemplate", varsFailer, true);
            }
        }
        catch(Exception ex) {
            LOGGER.error("3 Error while sending email :");
            LOGGER.error(StringUtils.getTraceString(ex));
        }

        // The date is withheld while authentication is pending, and dayEndPayments then sets an
        // expiry instead of a new billing date.
        pcVO.setDate((intent != null && intent.getStatus().equals("requires_action") ? null : nextPaymentDate));
        // Uses the customer Stripe attached to the intent, falling back to the id passed in on the
        // legacy path.
        pcVO.setCustomerId((intent != null ? intent.getCustomer() : customerId));
        return pcVO;
    }

    /**
     * Applies a plan change requested by the current user to the stored company. It builds
     * before-and-after mail data, moves the next payment date, copies package flags and plan
     * fields, mails the change, then saves. The argument only carries the requested values, and
     * its prices are read as cents.
     */
    @Override
    public void updatePaymentPlan(Company company) {
        // The stored record of the user context's current company is the one updated; the
        // argument's own id is not used.
        Company pCompany = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
        BigDecimal oldPlanPrice = null;
        // How the old price converts depends on the stored format: "new" holds cents, so 2500
        // shows as 25.00, while other formats hold dollars already, so 25 shows as 25.00.
        if(PropertyValidator.isValid(pCompany.getPaymentFormat()) && pCompany.getPaymentFormat().equals("new")) {
            oldPlanPrice = new BigDecimal(pCompany.getPlanPrice() / 100.0);
            oldPlanPrice = oldPlanPrice.setScale(2, RoundingMode.HALF_UP);
        }
        else {
            oldPlanPrice = new BigDecimal(pCompany.getPlanPrice());
            oldPlanPrice = oldPlanPrice.setScale(2, RoundingMode.HALF_UP);
        }
        float resultOldPlanPrice = oldPlanPrice.floatValue();

        // Computed before any field of pCompany is overwritten, because it needs the old price,
        // format and duration.
        Date newNextPaymentDate = getNewNextPaymentDate(pCompany, company);

        Map<String, Object> mailData = new HashMap<String, Object>();

        mailData.put("oldPrice", resultOldPlanPrice);

        mailData.put("oldUsers", pCompany.getUserCount());
        mailData.put("oldDuration", pCompany.getDuration());
        if(pCompany.getDuration() == 1)
            mailData.put("oldMonth", "month");
        else
            mailData.put("oldMonth", "months");

        BigDecimal newPlanPrice = new BigDecimal(company.getPlanPrice() / 100.0);
        newPlanPrice = newPlanPrice.setScale(2, RoundingMode.HALF_UP);
        float resultNewPlanPrice = newPlanPrice.floatValue();

        SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy");
        // The stored company's next payment date is formatted here unconditionally, so it has to
        // be set.
        String strDate = formatter.format(pCompany.getNextPaymentDate());
        mailData.put("oldNextDate", strDate);
        mailData.put("oldPlanType", pCompany.getPaymentDetails().getPlanType());
        mailData.put("fullName", UserContextUtil.getUserContext().getLoggedInUser().getFullName());

        mailData.put("newPrice", resultNewPlanPrice);
        mailData.put("newUsers", company.getUserCount());
        mailData.put("newDuration", company.getDuration());
        if(company.getDuration() == 1)
            mailData.put("newMonth", "month");
        else
            mailData.put("newMonth", "months");

        String newDate = formatter.format(newNextPaymentDate);
        mailData.put("newNextDate", newDate);
        mailData.put("newPlanType", company.getPaymentDetails().getPlanType());
        mailData.put("currency", "$");
        String baseUrl = getHttpScheme() + "://" + pCompany.getUrlPrefix() + "." + env.getProperty("server.domain");
        if (env.getProperty("isLocalDeployment").equals("true")) {
            baseUrl = pCompany.getUrl();
        }
        mailData.put("paymentURL", baseUrl + "/administration#billing");


        // Package flags are copied one by one onto the stored config, creating one if the company
        // has none, so the stored config's other fields are kept.
        if (PropertyValidator.isValid(company.getPaymentPackageConfig())) {
            if (!PropertyValidator.isValid(pCompany.getPaymentPackageConfig())) {
                pCompany.setPaymentPackageConfig(new PaymentPackageConfig());
            }
            pCompany.getPaymentPackageConfig().setLDAP(company.getPaymentPackageConfig().getLDAP());
            pCompany.getPaymentPackageConfig().setLiveChat(company.getPaymentPackageConfig().getLiveChat());
            pCompany.getPaymentPackageConfig().setoAuth(company.getPaymentPackageConfig().getoAuth());
            pCompany.getPaymentPackageConfig().setSAML(company.getPaymentPackageConfig().getSAML());
            pCompany.getPaymentPackageConfig().setMFA(company.getPaymentPackageConfig().getMFA());
            pCompany.getPaymentPackageConfig().setSecurity(company.getPaymentPackageConfig().getSecurity());
            pCompany.getPaymentPackageConfig().setSolutionBoard(company.getPaymentPackageConfig().getSolutionBoard());
        }

        // Plan types default to empty strings so a missing type on either side can still be
        // compared without null checks.
        String newPlan = "";
        String oldPlan = "";
        if (PropertyValidator.isValid(company.getPaymentDetails()) &&
                PropertyValidator.isValid(company.getPaymentDetails().getPlanType())) {
            newPlan = company.getPaymentDetails().getPlanType();
        }

        if (PropertyValidator.isValid(pCompany.getPaymentDetails()) &&
            PropertyValidator.isValid(pCompany.getPaymentDetails().getPlanType())) {
            oldPlan = pCompany.getPaymentDetails().getPlanType();
        }
        
        // Only a change of plan type touches the Art flag. A new type other than OrgView turns it
        // off; otherwise (OrgView, or no type given) the requested flag is taken, and an enabled
        // flag clears its expiry date.
        if (!newPlan.equals(oldPlan)) {
            if (PropertyValidator.isValid(company.getPaymentDetails()) && 
                    PropertyValidator.isValid(company.getPaymentDetails().getPlanType()) &&
                    !company.getPaymentDetails().getPlanType().equals("OrgView")) {
                pCompany.setEnableArt(false);
            }
            else {
                pCompany.setEnableArt(company.isEnableArt());

                if (pCompany.isEnableArt()) {
                    pCompany.setArtExpiryDate(null);
                }
            }
        }

        // Stored prices are cents from now on, so the format is set to "new".
        pCompany.setNextPaymentDate(newNextPaymentDate);
        pCompany.setDuration(company.getDuration());
        pCompany.setUserCount(company.getUserCount());
        pCompany.setPlanPrice(company.getPlanPrice());
        pCompany.setTotalPrice(company.getTotalPrice());
        pCompany.setPaymentFormat("new");

        PaymentDetails paymentDetails = pCompany.getPaymentDetails();
        paymentDetails.setPlanType(company.getPaymentDetails().getPlanType());

        // The billing contact always gets the mail, and the logged-in user gets a copy too when
        // their address differs, compared case-insensitively.
        if (paymentDetails.getEmail().equalsIgnoreCase(UserContextUtil.getUserContext().getLoggedInUser().getEmail())) {
         localMailSender.sendMail(paymentDetails.getEmail(), bcc, "Your Kendis Plan has been updated", "updatePaymentTemplate", mailData, true);
        }
        else {
            localMailSender.sendMail(paymentDetails.getEmail(), bcc, "Your Kendis Plan has been updated", "updatePaymentTemplate", mailData, true);
            localMailSender.sendMail(UserContextUtil.getUserContext().getLoggedInUser().getEmail(), bcc, "Your Kendis Plan has been updated", "updatePaymentTemplate", mailData, true);
        }

        // Saved after the mails are sent, so if the save fails the mails have already gone out.
        companyRepository.save(pCompany);

    }

    /**
     * Renders an invoice PDF from the template variables and returns its file location, or null
     * when parsing or rendering fails. vars is changed in place: fullName is added from the user
     * context, or set to "User" when there is none.
     */
    @Override
    public String createInvoice(Map vars) {
        String invoiceTemplate = "invoicePDFTemplate";

        // The AI token package switches the template and removes packageType from vars before
        // rendering.
        if (vars.containsKey("packageType") && vars.get("packageType").equals("AI_TOKENS")) {
            invoiceTemplate = "aiTokensPurchaseTemplate";
            vars.remove("packageType");
        }

        String pdfFileLoc = null;
        try {
            if (UserContextUtil.getUserContext() != null) {
                vars.put("fullName", UserContextUtil.getUserContext().getLoggedInUser().getFullName());
            }
            else {
                vars.put("fullName", "User");
            }

            SimpleDateFormat dt = new SimpleDateFormat("dd MMM yyyy");
            // This caller's startDate must be in dd MMM yyyy form, unlike sendInvoiceEmail's. A
            // mismatch throws, is logged and yields null; the file name ends with the start date's
            // MM-yyyy.
            java.util.Date date = dt.parse((String) vars.get("startDate"));
            dt = new SimpleDateFormat("MM-yyyy");
            String fileName = "Kendis-invoice-for" + dt.format(date);
            pdfFileLoc = localMailSender.generatePDF(invoiceTemplate, vars, fileName);
        }
        catch(Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }

        if (pdfFileLoc == null) {
            return null;
        }
        else {
            return pdfFileLoc;
        }
    }

    /**
     * Turns the value left on the current plan into days on the new plan, counted from today:
     * remaining days times the old daily cost, divided by the new daily cost. Daily cost assumes
     * 31 days per month of duration, and a legacy old price is scaled to cents first. Example: 10
     * remaining days with old 3100 and new 6200 cents, both monthly, gives daily costs 100 and
     * 200, a balance of 1000 and a date 5 days from now.
     */
    public Date getNewNextPaymentDate(Company beforeCompany, Company afterCompany) {
        Date currentNextPaymentDate = beforeCompany.getNextPaymentDate();
        if (currentNextPaymentDate == null) {
            return null;
        }

        // The +1 counts today itself, so a date nine whole days ahead gives 10 remaining days. A
        // date a full day or more in the past gives zero or less and returns the current date
        // unchanged.
        int newRemainingDays = Days.daysBetween(new DateTime(), new DateTime(currentNextPaymentDate)).getDays() + 1;

        long afterPlanPrice = afterCompany.getPlanPrice();
        long beforPlanPrice = beforeCompany.getPlanPrice();

        if (!PropertyValidator.isValid(beforeCompany.getPaymentFormat()) ||
            !beforeCompany.getPaymentFormat().equals("new")) {
            // Legacy prices are whole dollars, so they are scaled to cents to compare with the new
            // price.
            beforPlanPrice = beforPlanPrice * 100;
        }

        int prorataCost = Math.round((afterPlanPrice - beforPlanPrice) * newRemainingDays / (beforeCompany.getDuration() * 31));
        if (prorataCost < 0) {
            prorataCost = 0;
        }

        if (newRemainingDays <= 0) {
            return currentNextPaymentDate;
        }

        // Both divisions are on whole numbers, so a daily cost keeps only whole cents; for
        // example, 1000 over 31 gives 32.
        double newCostPerDay = afterPlanPrice / (afterCompany.getDuration() * 31);
        double oldCostPerDay = beforPlanPrice / (beforeCompany.getDuration() * 31);

        double remainingBalance = newRemainingDays * oldCostPerDay;
        double daystoadd = remainingBalance / newCostPerDay;
        // Rounded to the nearest day, so 4.5 days becomes 5 days from now.
        return new DateTime().plusDays((int)Math.round(daystoadd)).toDate();
    }

    /**
     * Mails the success invoice with a PDF attached to up to two recipients. The first is the
     * logged-in user, or the company's updatedBy value when there is no user context; the second
     * is the billing email from the payment details. isRenew picks the renewal mail template,
     * while the PDF template is the same either way. Errors are logged and not rethrown.
     */
    public void sendInvoiceEmail(Map vars, String cid, boolean isRenew) {
        Company company = companyRepository.findById(cid);
        String email = "";
        if(UserContextUtil.getUserContext() != null) {
            email = UserContextUtil.getUserContext().getLoggedInUser().getEmail();
            vars.put("fullName", UserContextUtil.getUserContext().getLoggedInUser().getFullName());
        }
        else if(company.getUpdatedBy() != null) {
            email = company.getUpdatedBy();
            vars.put("fullName", "User");
        }

        String secondEmail = null;

        if(company.getPaymentDetails() != null) {
            // The company is read again to get the billing email, which is skipped when it exactly
            // equals the first recipient so one address is not mailed twice.
            secondEmail = companyRepository.findById(cid).getPaymentDetails().getEmail();
        }

        String emailTemplate = isRenew ? "renewPaymentTemplate" : "invoiceTemplate";
        String pdfTemplate = "invoicePDFTemplate";

        try {
            SimpleDateFormat dt = new SimpleDateFormat("MM-dd-yyyy");
            // startDate must be MM-dd-yyyy, as charge writes it; a parse failure stops both mails
            // and is only logged.
            java.util.Date date = dt.parse((String) vars.get("startDate"));
            dt = new SimpleDateFormat("MM-yyyy");
            String fileName = "Kendis-invoice-for" + dt.format(date);
            String pdfFileLoc = localMailSender.generatePDF(pdfTemplate, vars, fileName);

            // Repeats the post-construction check, reassigning the bcc field.
            if ("saas.example".equals(env.getProperty("server.domain"))) {
                bcc = "finance@saas.example";
            }

            // An empty first address, left when there was neither a user context nor updatedBy,
            // skips that mail but still lets the billing contact receive one.
            if (!email.isEmpty()) {
                localMailSender.sendMail(email, bcc, "Your Kendis subscription has been successful", emailTemplate, vars, true, new FileSystemResource(new File(pdfFileLoc)));
            }
            if(secondEmail != null && !secondEmail.equals(email)) {
                localMailSender.sendMail(secondEmail, bcc, "Your Kendis subscription has been successful", emailTemplate, vars, true, new FileSystemResource(new File(pdfFileLoc)));
            }
        }
        catch(Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    /**
     * Decides whether VAT applies, computes the VAT-inclusive total in cents, converts legacy
     * dollar prices to cents, sets the format to "new" and saves the company before returning it.
     * GB never gets VAT and FI always does. Any other country with a VAT number gets it only when
     * the country marks the number mandatory. With no country, a VAT number exempts the company,
     * and VAT is in any case only added when a country with a positive rate is set. Payment
     * details are read below without a null check.
     */
    @Override
    public Company fixPaymentPlanForCompany(Company company) throws Exception {
    	// Flag to check if the vat need to be applied
        boolean applyVat = true;

        // This flag is to check the customer has entered VAT No or not
        boolean hasVatNumber = false;

        // 1. Check has a vat number
        if (PropertyValidator.isValid(company.getPaymentDetails()) &&
        	PropertyValidator.isValid(company.getPaymentDetails().getVatNo()) &&
        	company.getPaymentDetails().getVatNo().length() > 0) {
        	hasVatNumber = true;
        }

        // 2. Check selected VAT Country requires a VAT number
        if (PropertyValidator.isValid(company.getPaymentDetails()) &&
        	PropertyValidator.isValid(company.getPaymentDetails().getVatCountry())) {	
        	VatCountry vatcountry = company.getPaymentDetails().getVatCountry();
        	boolean isMandatory = false;

        	// A missing flag counts as not mandatory.
        	if (PropertyValidator.isValid(vatcountry.getIsMandatory())) {
        		isMandatory = vatcountry.getIsMandatory();
        	}
        	if (vatcountry.getCode().equals("GB")) {
        		applyVat = false;
        	}
        	else if (vatcountry.getCode().equals("FI")) {
        		applyVat = true;
        	}
        	else {
        		if (hasVatNumber) {
        			// Since hasVatNumber is true here, this reduces to isMandatory: a country that
        			// marks the number mandatory keeps VAT, and others exempt a customer who has a
        			// number.
        			applyVat = (isMandatory ? true : !hasVatNumber);	 
        		}
    		}        	
        }
        else {
        	// No country selected: a VAT number exempts from VAT
        	if (hasVatNumber) {
        		applyVat = false;
        	}
        }

        // New-format prices are already cents: planPrice 10000 with a 20 percent rate gives VAT
        // 2000 and a total of 12000.
        if(company.getPaymentFormat() != null && company.getPaymentFormat().equals("new")) {
            long planPrice = company.getPlanPrice();
            double vatPrice = 0;
            long resultVatPrice = 0;

            if(PropertyValidator.isValid(company.getPaymentDetails().getVatCountry()) && applyVat) {
                float vatRate = company.getPaymentDetails().getVatCountry().getVatRate();
                if(vatRate > 0) {
                    // The rate is a percentage, and the float product is rounded half-up to whole
                    // cents.
                    vatPrice = (vatRate / 100f) * planPrice;
                    BigDecimal roundedVatPrice = new BigDecimal(vatPrice);
                    roundedVatPrice = roundedVatPrice.setScale(0, RoundingMode.HALF_UP);
                    resultVatPrice = roundedVatPrice.longValue();
                }
            }

            // The total saved here is the amount charge later sends to Stripe.
            long totalPrice = planPrice + resultVatPrice;
            company.setTotalPrice(totalPrice);
            company.setPaymentFormat("new");
            companyRepository.save(company);
        }
        else {
            long planPrice = company.getPlanPrice();
            double vatPrice = 0;
            long resultVatPrice = 0;
            // Legacy prices are whole dollars, so 100 becomes 10000 cents and is stored back as
            // the plan price. A second call then takes the new-format branch without scaling
            // again.
            planPrice = planPrice * 100;

            if(PropertyValidator.isValid(company.getPaymentDetails().getVatCountry()) && applyVat) {
                float vatRate = company.getPaymentDetails().getVatCountry().getVatRate();
                if(vatRate > 0) {
                    vatPrice = (vatRate / 100f) * planPrice;
                    BigDecimal roundedVatPrice = new BigDecimal(vatPrice);
                    roundedVatPrice = roundedVatPrice.setScale(0, RoundingMode.HALF_UP);
                    resultVatPrice = roundedVatPrice.longValue();
                }
            }

            long totalPrice = planPrice + resultVatPrice;
            company.setPlanPrice(planPrice);
            company.setTotalPrice(totalPrice);
            company.setPaymentFormat("new");
            companyRepository.save(company);
        }
        return company;
    }

    /**
     * Renewal run on the cron in payment.cronExpression, skipped on local deployments. It
     * authenticates as a system ADMIN user for the whole run, charges every company that is due or
     * retrying, and stores the next billing date or an expiry date on each. Returns false when
     * skipped and true otherwise, even if charging failed.
     */
    @SchedLock(name="dayEndPayments")
    @Scheduled(cron = "${payment.cronExpression}")
    public Boolean dayEndPayments() {
        if (env.getProperty("isLocalDeployment").equals("true")) {
            return false;
        }

        SecureUser systemUser = new SecureUser("system", "system");
        systemUser.setSkipTenant(true);
        // Installed on this thread's security context so the code it calls sees an authenticated
        // ADMIN; the context is cleared in the finally block.
        UsernamePasswordAuthenticationToken authToken = new UsernamePasswordAuthenticationToken(systemUser, null, AuthorityUtils.createAuthorityList("ADMIN"));

        SecurityContext ctx = SecurityContextHolder.createEmptyContext();
        ctx.setAuthentication(authToken);
        SecurityContextHolder.setContext(ctx);

        try
        {
            LOGGER.debug(" ======== Running process dayEndPayments ============== ");

            // Only on the replica with this server.replica value, the run first sleeps 120000 ms;
            // an interrupt is printed and the run goes on.
            if (env.getProperty("server.replica").equals("36-82")) {
                try {
                    Thread.sleep(120000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            LOGGER.debug("********************************");
            LOGGER.debug("payment schedule started ...... ");
            LOGGER.debug("********************************");

            try {
                PaymentIntent paymentIntent = null;
                // The window runs from today's midnight GMT to the next midnight, both ends
                // inclusive, whatever the server's own time zone.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                Date startDate = cal.getTime(); //to get start date
                cal.add(Calendar.HOUR, 24);
                Date endDate = cal.getTime(); //to get tomorrow's midnight 

                Query query = new Query();

                // A company qualifies either by the retry flag, whatever its date, or by a next
                // payment date inside that window.
                Criteria OR = new Criteria().orOperator(
                                Criteria.where("retry").is(true),
                                Criteria.where("nextPaymentDate").gte(startDate).andOperator(
                                    Criteria.where("nextPaymentDate").lte(endDate)
                                )
                );

                query.addCriteria(OR);
                List<Company> companies = mongoTemplate.find(query, Company.class);
                // The try surrounds the whole loop, so an exception for one company stops the run
                // for the companies after it.
                for (Company company : companies) {
                    Date nextPaymentDate = null;
                    LOGGER.debug("company charging payment... :" + company.getUrlPrefix());

                    // Companies without a Stripe customer id are skipped and keep their retry flag
                    // and date.
                    if (company.getPaymentDetails() != null && company.getPaymentDetails().getCustomerId() != null) {
                        PaymentChargeVO pcVO = null;
                        // Totals are recomputed and saved before charging so the amount follows
                        // the current VAT rules and the cents format.
                        company = fixPaymentPlanForCompany(company);
                        // Passes no payment_intent_id, uses recurring mode and the renewal
                        // template, and takes the customer id from the stored payment details.
                        pcVO = charge(company, company.getPaymentDetails().getCustomerId(), null, true, true);
                        nextPaymentDate = pcVO.getDate();

                        // A date comes back unless the charge threw or still needs authentication.
                        // A null date gives the company an expiry 15 days after today's GMT
                        // midnight instead of a new billing date.
                        if (nextPaymentDate != null) {
                            company.setNextPaymentDate(nextPaymentDate);
                            company.setExpiryDate(null);
                        }
                        else {
                            cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MILLISECOND, 0);
                            cal.add(Calendar.DATE, 15);
                            company.setExpiryDate(cal.getTime());
                        }
                        // Retry is cleared whichever way the charge went, and the complimentary
                        // token count is reset to zero for the new period.
                        company.setRetry(false);
                        company.setUsedComplimentaryTokens(0L);

                        companyRepository.save(company);
                    }
                }
            } catch(Exception ex) {
                LOGGER.error("Error while recurring payments :" + StringUtils.getTraceString(ex));
            }
        }
        finally
        {
            //Clear the security context
            SecurityContextHolder.clearContext();
        }
        return true;
    }

    /**
     * Returns https when redirect.from.http.server.port is set at all, whatever its value, and
     * http otherwise.
     */
    private String getHttpScheme() {
        if(env.getProperty("redirect.from.http.server.port") != null) {
         return "https";
        }
        else {
            return "http";
        }
    }
}
