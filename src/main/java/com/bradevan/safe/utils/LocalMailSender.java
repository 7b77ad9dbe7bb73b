/*
 * Sends templated or prebuilt HTML mail and renders HTML to PDF files in the temp.file.location
 * directory. Each sendMail overload hands its arguments to a new thread. That thread's run method
 * calls init, which rebuilds a JavaMailSenderImpl from the first stored Config's mail settings
 * and, through getConfig, refreshes the shared from field read when the message is addressed.
 * Templates come from the StringTemplate group file stemplates/mail_template_group.stg, with each
 * kvMap entry added as a template attribute. sendTestMail instead sends synchronously with a
 * supplied MailConfig. The application context must be set before init runs, because the
 * repository and Environment are looked up from it.
 */
package com.bradevan.safe.utils;

import com.amazonaws.util.IOUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.codec.Base64;
import com.itextpdf.tool.xml.XMLWorkerHelper;
import com.bradevan.safe.controller.PlanController;
import com.bradevan.safe.persistence.entity.Config;
import com.bradevan.safe.persistence.entity.MailConfig;
import com.bradevan.safe.persistence.repository.ConfigRepository;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;
import org.springframework.core.io.FileSystemResource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;

@Component
public class LocalMailSender implements ApplicationContextAware {
	private ConfigRepository configRepository;
	private Environment env;
	private String from;
	/**
	 * Shared by the static generateHtml methods, which are synchronized on the class so only one
	 * thread renders from this group at a time.
	 */
	static final STGroup templateGroup = new STGroupFile("stemplates/mail_template_group.stg");
	private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);
	/**
	 * Set by setApplicationContext and used by init to look up the repository and Environment when
	 * they were not assigned.
	 */
	private ApplicationContext context;

	/**
	 * Builds a sender from an inline MailConfig and starts 1000 background sends of the
	 * voteResultsEmail template, each with a numbered testString attribute.
	 */
	public static void main(String[] args) {
		MailConfig config = new MailConfig();
		config.setHost("host");
		config.setPort(33);
		config.setUserName("userName");
		config.setPassword("password");

		LocalMailSender sender = new LocalMailSender(config);

		for (int i = 0; i < 1000; i++) {
			Map map = new HashMap();
			map.put("testString", "mynamecom@" + i);
			sender.sendMail("mynamecom@" + i, "asdfd", "voteResultsEmail", map, true);
			LOGGER.debug("======================================================================");
		}

	}

	public LocalMailSender() {

	}

	/**
	 * Runs getConfig on the given settings so the from field is filled; the returned sender is not
	 * kept.
	 */
	public LocalMailSender(MailConfig mc) {
		initMailSender(mc);
	}

	/**
	 * Runs once after injection and again on every send and getJavaMailSender call, so each
	 * message uses the currently stored config. With no Config rows it returns an unconfigured
	 * sender; any exception is logged and null is returned.
	 */
	@PostConstruct
	public JavaMailSenderImpl init() {
		try {

			if (configRepository == null)
				configRepository = context.getBean(ConfigRepository.class);
			if (env == null)
				env = context.getBean(Environment.class);

			if (!PropertyValidator.isValid(configRepository.findAll())) {
				return new JavaMailSenderImpl();
			}

			// Only the first stored Config is used when several exist.
			Config config = configRepository.findAll().get(0);
			return getConfig(config.getMailConfig());
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return null;
	}

	/**
	 * Builds a new sender on each call and also overwrites the shared from field, so the last
	 * configuration built decides the sender address of messages addressed afterwards.
	 */
	public JavaMailSenderImpl getConfig(MailConfig mc) {

		JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
		
			mailSender.setHost(mc.getHost());
			mailSender.setPort(mc.getPort());
			mailSender.setUsername(mc.getUserName());
		
			// A failed decryption is logged and the sender keeps no password, so the build still
			// completes.
			try {
				mailSender.setPassword(mc.getDecryptedPasswordIfEncrypt());
			} catch (Exception e) {
				LOGGER.error("error while decryption :" + StringUtils.getTraceString(e));
			}
		

			from = mc.getFrom();

			Properties props = mailSender.getJavaMailProperties();
			
			// These three values are copied unchanged from MailConfig into the JavaMail session
			// properties.
			props.put("mail.transport.protocol", mc.getMail_transport_protocol());
			props.put("mail.smtp.auth", mc.getMail_smtp_auth());
			props.put("mail.smtp.starttls.enable", mc.getMail_smtp_starttls_enable());
			
			props.setProperty("mail.smtp.allow8bitmime", "true");
			props.setProperty("mail.smtps.allow8bitmime", "true");
			// The isLocalDeployment property must be set; only the exact text true turns on
			// JavaMail debug output.
			if (env.getProperty("isLocalDeployment").equals("true")) {
				props.put("mail.debug", "true");
			} else {
				props.put("mail.debug", "false");
			}

		return mailSender;
	}

	public JavaMailSenderImpl initMailSender(MailConfig mc) {
		return getConfig(mc);
	}

	public JavaMailSenderImpl getJavaMailSender() {
		return init();
	}

	/**
	 * Returns as soon as the thread starts; rendering and sending happen in the background, and
	 * failures are only logged there. A non-null bcc adds one blind-copy address.
	 */
	public void sendMail(String to, String bcc, String subject, String template, Map<String, Object> kvMap,
			boolean isHtml) {
		SendMailThread smt = new SendMailThread(this, to, bcc, subject, template, kvMap, isHtml, null);
		Thread t = new Thread(smt);

		t.start();
	}

	/**
	 * Same as above, but attaches the given file under its own file name.
	 */
	public void sendMail(String to, String bcc, String subject, String template, Map<String, Object> kvMap,
			boolean isHtml, FileSystemResource fileSystemResource) {
		SendMailThread smt = new SendMailThread(this, to, bcc, subject, template, kvMap, isHtml, fileSystemResource);
		Thread t = new Thread(smt);

		t.start();
	}

	public void sendMail(String to, String subject, String template, Map<String, Object> kvMap, boolean isHtml) {
		SendMailThread smt = new SendMailThread(this, to, null, subject, template, kvMap, isHtml, null);
		Thread t = new Thread(smt);
		t.start();
	}

	/**
	 * Sends html as given, with no template rendering, through GroupSendMailThread.
	 */
	public void sendMail(String to, String subject, String html, boolean isHtml) {
		GroupSendMailThread smt = new GroupSendMailThread(this, to, null, subject, html, isHtml, null);
		Thread t = new Thread(smt);
		t.start();
	}

	/**
	 * Puts every listed recipient in one message; the list must be non-empty, since otherwise the
	 * unset single address is used.
	 */
	public void sendMail(List<String> to, String subject, String template, Map<String, Object> kvMap, boolean isHtml) {
		SendMailThread smt = new SendMailThread(this, to, null, subject, template, kvMap, isHtml, null);

		Thread t = new Thread(smt);
		t.start();
	}

	/**
	 * Sends on the calling thread with the given settings instead of the stored ones, so rendering
	 * and transport errors reach the caller. It also replaces the shared from field with mc's
	 * sender address.
	 */
	public void sendTestMail(String to, String subject, String template, Map<String, Object> kvMap, boolean isHtml,
			MailConfig mc) throws Exception {

		JavaMailSender javaMailSender = initMailSender(mc);

		MimeMessage message = javaMailSender.createMimeMessage();
		MimeMessageHelper helper = new MimeMessageHelper(message, true);
		helper.setTo(new InternetAddress(to));
		helper.setFrom(new InternetAddress(from));
		helper.setSubject(subject);

		// Uses the static generateHtml, which returns null when kvMap is null.
		String html = generateHtml(template, kvMap);

		helper.setText(html, isHtml);

		javaMailSender.send(helper.getMimeMessage());
	}

	/**
	 * Each call writes a new sos*.pdf file under temp.file.location, so concurrent calls, and
	 * generateDescriptionPDF, do not share one file. Errors are printed and rethrown.
	 */
	public String generateSosPDF(String html) throws Exception {

		String fileName = File.createTempFile("sos", ".pdf", new File(env.getProperty("temp.file.location"))).getPath();
		try {
			OutputStream file = new FileOutputStream(new File(fileName));
			Document document = new Document(PageSize.A4.rotate());
			PdfWriter writer = PdfWriter.getInstance(document, file);

			InputStream iss = null;

			// The stylesheet is read from the classpath and wrapped in a style element placed
			// before the html, so XMLWorker applies it to the whole document.
			iss = this.getClass().getResourceAsStream("/static/assets/css/sos-a.css");

			String cssContent = IOUtils.toString(iss);
			iss.close();

			String css = "<style>";
			css += cssContent;
			css += "</style>";
			css += html;

			document.open();
			InputStream is = new ByteArrayInputStream(css.getBytes());
			XMLWorkerHelper.getInstance().parseXHtml(writer, document, is);
			document.close();
			file.close();
		} catch (Exception ex) {

			System.out.println(ex);
			throw ex;
		}

		return fileName;
	}

	/**
	 * Same A4 landscape layout as generateSosPDF, but without the stylesheet. It also uses the sos
	 * prefix, so both kinds of file share one naming scheme in the temp directory.
	 */
	public String generateDescriptionPDF(String html) throws Exception {

		String fileName = File.createTempFile("sos", ".pdf", new File(env.getProperty("temp.file.location"))).getPath();
		try {
			OutputStream file = new FileOutputStream(new File(fileName));
			Document document = new Document(PageSize.A4.rotate());
			PdfWriter writer = PdfWriter.getInstance(document, file);

			document.open();
			InputStream is = new ByteArrayInputStream(html.getBytes());
			XMLWorkerHelper.getInstance().parseXHtml(writer, document, is);
			document.close();
			file.close();
		} catch (Exception ex) {

			LOGGER.error(ex.toString());
			throw ex;
		}

		return fileName;
	}

	/**
	 * Writes to a fixed name built from _fileName, so a second call with the same name replaces
	 * the earlier file. kvMap must not be null, because generateHtml then returns null.
	 */
	public String generatePDF(String template, Map<String, Object> kvMap, String _fileName) throws Exception {

		String html = generateHtml(template, kvMap);

		String fileName = env.getProperty("temp.file.location") + "/" + _fileName + ".pdf";
		OutputStream file = new FileOutputStream(new File(fileName));

		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, file);

		// The logo is placed at absolute page coordinates (30, 750) in points and scaled to 100 by
		// 22 points before the rendered html flows onto the page.
		Image image1 = Image.getInstance("classpath:/static/assets/imgs/logo-new.png");

		image1.setAbsolutePosition(30, 750);
		image1.scaleAbsolute(100f, 22f);

		document.open();
		document.add(image1);
		InputStream is = new ByteArrayInputStream(html.getBytes());
		XMLWorkerHelper.getInstance().parseXHtml(writer, document, is);
		document.close();
		file.close();

		return fileName;
	}

	/**
	 * Only the imgData entry of kvMap is used. Its Base64 text is decoded, and the raw bytes
	 * become the whole file content, with no PDF structure added here.
	 */
	public String generatePDFWithImage(String template, Map<String, Object> kvMap, String _fileName) throws Exception {

		String imgData = (String) kvMap.get("imgData");

		String fileName = env.getProperty("temp.file.location") + "/" + _fileName + ".pdf";
		OutputStream file = new FileOutputStream(new File(fileName));

		byte[] fileBytes = Base64.decode(imgData);

		file.write(fileBytes);
		file.close();

		return fileName;
	}

	// key is parameter name and object is field value in template
	public static synchronized String generateHtml(String template, Map<String, Object> kvMap) {
		ST st = templateGroup.getInstanceOf(template);

		if (PropertyValidator.isValid(kvMap)) {
			Iterator<Entry<String, Object>> it = kvMap.entrySet().iterator();
			String objectMapper = new String();
			try {

				objectMapper = new ObjectMapper().writeValueAsString(kvMap);
				while (it.hasNext()) {
					Entry<String, Object> kv = it.next();
					st.add(kv.getKey(), kv.getValue());
				}
				return st.render();
			} catch (Exception ex) {
				LOGGER.error("Template : " + template);
				LOGGER.error(" Object : " + objectMapper);
			}
			return null;
		}
		// if object is null there is no meaning of send mail return null
		return null;
	}

	/**
	 * Renders a template that needs no attributes.
	 */
	public static synchronized String generateHtml(String template) {
		ST st = templateGroup.getInstanceOf(template);

		return st.render();
	}

	/**
	 * Carries one send's arguments to a background thread; the constructor used decides which one
	 * of to or tos is filled.
	 */
	class SendMailThread implements Runnable {
		private LocalMailSender localMailSender;
		private String to;
		private String bcc;
		private List<String> tos;
		private String subject;
		private String template;
		private Map<String, Object> kvMap;
		private boolean isHtml;
		private FileSystemResource fileSystemResource;
		/**
		 * Each instance loads its own copy of the template group, separate from the static one.
		 */
		private STGroup templateGroup = new STGroupFile("stemplates/mail_template_group.stg");

		public SendMailThread(LocalMailSender localMailSender, String to, String bcc, String subject, String template,
				Map<String, Object> kvMap, boolean isHtml, FileSystemResource fileSystemResource) {
			this.localMailSender = localMailSender;
			this.to = to;
			this.bcc = bcc;
			this.subject = subject;
			this.template = template;
			this.kvMap = kvMap;
			this.isHtml = isHtml;
			this.fileSystemResource = fileSystemResource;
		}

		public SendMailThread(LocalMailSender localMailSender, List<String> tos, String bcc, String subject,
				String template, Map<String, Object> kvMap, boolean isHtml, FileSystemResource fileSystemResource) {
			this.localMailSender = localMailSender;
			this.tos = tos;
			this.bcc = bcc;
			this.subject = subject;
			this.template = template;
			this.kvMap = kvMap;
			this.isHtml = isHtml;
			this.fileSystemResource = fileSystemResource;
		}

		@Override
		public void run() {
			try {

				// Resolves to this class's own generateHtml, which renders even when kvMap is
				// null, unlike the static version.
				String html = generateHtml(template, kvMap);

				// Config is re-read for every message, and this call also refreshes the from field
				// read below.
				JavaMailSender javaMailSender = localMailSender.init();

				MimeMessage message = javaMailSender.createMimeMessage();
				// Multipart mode with UTF-8 allows the optional attachment and non-ASCII text.
				MimeMessageHelper helper = new MimeMessageHelper(message, true, "UTF-8");

				// A non-empty tos list wins; otherwise the single to address is used.
				if (PropertyValidator.isValid(tos)) {

					InternetAddress[] add = new InternetAddress[tos.size()];
					for (int i = 0; i < tos.size(); i++) {
						add[i] = new InternetAddress(tos.get(i));
					}

					helper.setTo(add);
				} else {
					helper.setTo(new InternetAddress(to));
				}

				if (bcc != null) {
					helper.setBcc(new InternetAddress(bcc));
				}
				helper.setFrom(new InternetAddress(from));
				helper.setSubject(subject);
				helper.setText(html, isHtml);

				if (fileSystemResource != null) {
					helper.addAttachment(fileSystemResource.getFilename(), fileSystemResource);
				}

				javaMailSender.send(helper.getMimeMessage());

				String tosArrString = "";
				if (PropertyValidator.isValid(tos)) {
					tosArrString = Arrays.toString(tos.toArray());
				}

				LOGGER.debug("single email send to  :" + to + "-" + tosArrString);
			} catch (Exception e) {
				LOGGER.error("Error while sending email :" + StringUtils.getTraceString(e));
			}
		}

		// key is parameter name and object is field value in template
		public synchronized String generateHtml(String template, Map<String, Object> kvMap) {
			ST st = templateGroup.getInstanceOf(template);

			if (PropertyValidator.isValid(kvMap)) {
				Iterator<Entry<String, Object>> it = kvMap.entrySet().iterator();
				while (it.hasNext()) {
					Entry<String, Object> kv = it.next();
					st.add(kv.getKey(), kv.getValue());
				}
			}

			return st.render();
		}

	}

	/**
	 * Sends a prebuilt html body. Its constructor never sets tos, so messages always go to the
	 * single to address.
	 */
	class GroupSendMailThread implements Runnable {
		private LocalMailSender localMailSender;
		private String to;
		private String bcc;
		private List<String> tos;
		private String subject;
		private String html;
		private boolean isHtml;
		private FileSystemResource fileSystemResource;
		private STGroup templateGroup = new STGroupFile("stemplates/mail_template_group.stg");

		public GroupSendMailThread(LocalMailSender localMailSender, String to, String bcc, String subject, String html,
				boolean isHtml, FileSystemResource fileSystemResource) {
			this.localMailSender = localMailSender;
			this.to = to;
			this.bcc = bcc;
			this.subject = subject;
			this.html = html;
			this.isHtml = isHtml;
			this.fileSystemResource = fileSystemResource;
		}

		@Override
		public void run() {
			try {

				String html = this.html;

				// As in SendMailThread, the settings and the from field are refreshed for each
				// message.
				JavaMailSender javaMailSender = localMailSender.init();

				MimeMessage message = javaMailSender.createMimeMessage();
				MimeMessageHelper helper = new MimeMessageHelper(message, true, "UTF-8");

				if (PropertyValidator.isValid(tos)) {

					InternetAddress[] add = new InternetAddress[tos.size()];
					for (int i = 0; i < tos.size(); i++) {
						add[i] = new InternetAddress(tos.get(i));
					}

					helper.setTo(add);
				} else {
					helper.setTo(new InternetAddress(to));
				}

				if (bcc != null) {
					helper.setBcc(new InternetAddress(bcc));
				}
				helper.setFrom(new InternetAddress(from));
				helper.setSubject(subject);
				helper.setText(html, isHtml);

				if (fileSystemResource != null) {
					helper.addAttachment(fileSystemResource.getFilename(), fileSystemResource);
				}

				javaMailSender.send(helper.getMimeMessage());

				LOGGER.debug("group email send to  :" + to);
			} catch (Exception e) {
				LOGGER.error("Error while sending email :" + StringUtils.getTraceString(e));
			}
		}

		// key is parameter name and object is field value in template
		public synchronized String generateHtml(String template, Map<String, Object> kvMap) {
			ST st = templateGroup.getInstanceOf(template);

			if (PropertyValidator.isValid(kvMap)) {
				Iterator<Entry<String, Object>> it = kvMap.entrySet().iterator();
				while (it.hasNext()) {
					Entry<String, Object> kv = it.next();
					st.add(kv.getKey(), kv.getValue());
				}
			}

			return st.render();
		}

	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.context = applicationContext;
	}

}
