/*
 * Serves an admin HTTP surface under /system/monitor for a local deployment. It relays health and
 * metrics from this server's own /system endpoints, lists log and backup files, runs shell scripts
 * that start MongoDB or take backups, tests and saves database connection settings, and switches
 * debug logging on and off. When the application is ready, onApplicationEvent stores the
 * SpringApplication, context and arguments, and restart later uses them to close the context and
 * run it again, so a restart needs that event to have come first. Debug logging gets a deadline in
 * a static field, and a scheduled check turns it off once that deadline has passed.
 */
package com.bradevan.safe.controller;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;
import com.bradevan.safe.Application;
import com.bradevan.safe.config.filter.SystemAuthenticaitonFilter;
import com.bradevan.safe.persistence.entity.AppInitConfig;
import com.bradevan.safe.persistence.repository.AppInitConfigRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.utils.DateUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.SSLUtil;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.SystemUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

/**
 * The controller is registered only when isLocalDeployment evaluates true; if the property is
 * absent, the default 'true' applies.
 */
@RequestMapping("/system/monitor")
@RestController
@ConditionalOnExpression("${isLocalDeployment:'true'}")
public class HealthController implements ApplicationListener<ApplicationReadyEvent> {

	/**
	 * Command names that getCmdUrl appends after /system/ for the health and metrics relays.
	 */
	static String health = "health";
	static String metrics = "metrics";

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * The application, the ready event, the arguments and the context are filled in by
	 * onApplicationEvent, and restart reads them.
	 */
	private SpringApplication application;

	@Autowired
	private Environment env;

	private ApplicationReadyEvent event;

	private String[] args;

	/**
	 * Collects startdb.sh output lines and error messages. getDBOutput hands it out and resets it,
	 * so each poll sees only what arrived after the previous poll.
	 */
	private String dbConsoleOutput;

	@Autowired
	private ApplicationContext appContext;

	private ConfigurableApplicationContext context;

	/**
	 * Epoch-millisecond deadline for debug logging, set by changeLoggerDebug(true) and cleared by
	 * changeLoggerDebug(false). checkDebug compares it to the current time.
	 */
	private static Long debugTime;

	@Autowired
	private AppInitConfigRepository appInitConfigRepository;

	@Autowired
	private CustomRepository<Object> customRepository;

	@Autowired
	private SystemAuthenticaitonFilter systemAuthenticaitonFilter;

	@Autowired
	private PushResponseRepository pushResponseRepository;

	private static final Logger LOGGER = LoggerFactory.getLogger(HealthController.class);

	@RequestMapping("/health")
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Object monitor(HttpServletRequest request, HttpServletResponse response) throws Exception {
		RestTemplate restTemplate = new RestTemplate();
		Map<String, Object> kv = restTemplate.getForObject(getCmdUrl(request, health), Map.class);
		return kv;
	}

	/**
	 * Runs restart on a separate non-daemon thread, so the calling request can return while the
	 * context is closed and rebuilt, and the JVM does not exit in between.
	 */
	public void restartCmd() throws Exception {
		Thread restartThread = new Thread(() -> restart());
		restartThread.setDaemon(false);
		restartThread.start();
	}

	/**
	 * Closes the current context and runs the stored SpringApplication again with the original
	 * arguments. Any exception is logged, and the old context may already be closed by then.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void restart() {
		try {
			// Clears this thread's security context so no authentication carries into the new run.
			SecurityContextHolder.clearContext();
			Class applicationclass = application.getClass();
			// Hands the old environment to the application before the context closes, so the new
			// run starts from the same property sources.
			application.setEnvironment(context.getEnvironment());
			context.close();
			ClassUtils.overrideThreadContextClassLoader(applicationclass.getClassLoader());
			// Reloads default properties from SystemUtil so settings written since startup, such
			// as saved database details, take effect in the new context.
			application.setDefaultProperties(SystemUtil.getDefaultProperties());
			// Replaces the stored context, so the next restart closes this new one.
			context = application.run(args);
		} catch (Exception ex) {
			HealthController.LOGGER.error(StringUtils.getTraceString(ex));
		}
	}

	/**
	 * Returns every entry in the folder that holds logging.file, sorted by name and mapped to a
	 * /local/resource/ link. URLEncoder turns "app log.txt" into "/local/resource/app+log.txt".
	 */
	@RequestMapping("/logfiles")
	@SuppressWarnings("rawtypes")
	public SortedMap logfiles(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		systemAuthenticaitonFilter.doFilter(request, response);
		File logfile = new File(env.getProperty("logging.file"));

		File folder = new File(logfile.getParent());
		File[] listOfFiles = folder.listFiles();
		SortedMap kv = new TreeMap();
		URLEncoder.encode(folder.getAbsolutePath(), "UTF-8");
		for (File file : listOfFiles) {
			String encodedFileName = URLEncoder.encode(file.getName(), "UTF-8");
			kv.put(file.getName(), "/local/resource/" + encodedFileName);
		}

		return kv;
	}

	/**
	 * Has no body beyond the system authentication filter, so the filter alone shapes the
	 * response.
	 */
	@RequestMapping("/login")
	public void login(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		systemAuthenticaitonFilter.doFilter(request, response);

	}

	@RequestMapping("/backupfiles")
	@SuppressWarnings("rawtypes")
	public SortedMap backupFilesCmd(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		systemAuthenticaitonFilter.doFilter(request, response);
		return backupFiles();
	}

	/**
	 * Lists the regular files in backup.location, skipping names that start with upload_ and one
	 * excluded name. Each file maps from its modification time to its length and absolute path.
	 * Reverse key order puts the newest file first and the oldest last, which dump relies on.
	 */
	@SuppressWarnings("rawtypes")
	public SortedMap backupFiles() throws Exception {
		File folder = new File(env.getProperty("backup.location"));
		File[] listOfFiles = folder.listFiles();
		SortedMap kv = new TreeMap(Collections.reverseOrder());

		// listFiles returns null for a missing or unreadable folder, so the isValid check leaves
		// the map empty instead of sorting.
		if (PropertyValidator.isValid(listOfFiles)) {
			// The TreeMap orders the keys itself, so this ascending sort only matters for files
			// with the same timestamp: the file iterated later replaces the earlier one under the
			// shared key.
			Arrays.sort(listOfFiles, Comparator.comparingLong(File::lastModified));
			for (File file : listOfFiles) {
				if (file.isFile() && !file.getName().startsWith("upload_") && !file.getName().equals("kendispass")) {
					Map fileObj = new HashMap();
					fileObj.put("length", file.length());
					fileObj.put("fileName", file.getAbsolutePath());
					kv.put(new Date(file.lastModified()), fileObj);
				}
			}

		}
		return kv;

	}

	@RequestMapping("/dump")
	public void dumpCmd(HttpServletRequest request, HttpServletResponse response) throws Exception {
		systemAuthenticaitonFilter.doFilter(request, response);
		dump();
	}

	/**
	 * Returns the collected console output and empties it, so repeated polls do not show the same
	 * lines twice.
	 */
	@RequestMapping("/dbconsoleoutput")
	public String getDBOutput(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String s = this.dbConsoleOutput;
		dbConsoleOutput = "";
		return s;

	}

	/**
	 * Runs /opt/startdb.sh and returns its standard output under "msg", with lines joined and no
	 * separators. The same text is added to dbConsoleOutput for polling, and any exception message
	 * goes to both places.
	 */
	@RequestMapping("/startmongo")
	public Map startMongo(HttpServletRequest request, HttpServletResponse response) throws Exception {
		systemAuthenticaitonFilter.doFilter(request, response);
		Map map = new HashMap();
		try {
			StringBuffer sb = new StringBuffer();
			Process p = Runtime.getRuntime().exec(new String[] { "/opt/startdb.sh" });
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String s;
			// Reading to end of stream before waitFor keeps the script from blocking on a full
			// output pipe.
			while ((s = br.readLine()) != null) {
				sb.append(s);
				this.dbConsoleOutput += s;
			}
			p.waitFor();
			System.out.println("exit: " + p.exitValue());
			p.destroy();
			map.put("msg", sb.toString());

		} catch (Exception ex) {
			this.dbConsoleOutput += ex.getMessage();
			map.put("msg", ex.getMessage());
		}
		return map;

	}

	/**
	 * Only a MongoException gives false; any other exception from getStats reaches the caller.
	 */
	@RequestMapping("/checkmongo")
	public boolean checkMongo(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			mongoTemplate.getDb().getStats();
			return true;
		} catch (MongoException e) {
			return false;
		}
	}

	/**
	 * Supplies a String bean named getCronValue that the dump schedule reads. It holds the first
	 * stored AppInitConfig's backup cron, or a fresh AppInitConfig's default when none is stored
	 * or the read fails. It is computed once when the bean is created, so a cron saved later
	 * applies only after the context is rebuilt.
	 */
	@Bean
	public String getCronValue() {
		// Read the DB Value on Dump Cron
		try {
			List<AppInitConfig> appInitList = appInitConfigRepository.findAll();
			if (PropertyValidator.isValid(appInitList)) {
				return appInitList.get(0).getBackupJobCron();
			} else {
				return new AppInitConfig().getBackupJobCron();
			}
		} catch (Exception ex) {
			HealthController.LOGGER.error(StringUtils.getTraceString(ex));
			return new AppInitConfig().getBackupJobCron();
		}

	}

	/**
	 * Runs /opt/backup.sh on the configured cron, but only if that path exists and is not a
	 * directory. Failures are logged and never thrown.
	 */
	@Scheduled(cron = "#{@getCronValue}")
	public void dump() throws Exception {

		try {

			String backupScript = "/opt/backup.sh";
			File f = new File(backupScript);
			if (f.exists()) {
				if (!f.isDirectory()) {
					SortedMap kv = backupFiles();
					// With more than 14 backups listed, the oldest (the last key under reverse
					// order) is deleted before the script runs. Only one file goes per run: 16
					// files become 15, and the script then adds a new one.
					if (kv.size() > 14) {
						String filePath = ((Map) kv.get(kv.lastKey())).get("fileName").toString();
						new File(filePath).delete();
					}
					Process p = Runtime.getRuntime().exec(new String[] { backupScript });
					p.waitFor();

				}
			}
		} catch (Exception ex) {
			HealthController.LOGGER.error(StringUtils.getTraceString(ex));
		}

	}

	/**
	 * Same loopback relay as monitor, using the metrics command.
	 */
	@RequestMapping("/stats")
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map stats(HttpServletRequest request, HttpServletResponse response) throws Exception {
		RestTemplate restTemplate = new RestTemplate();
		Map<String, Object> kv = restTemplate.getForObject(getCmdUrl(request, metrics), Map.class);
		return kv;
	}

	/**
	 * Builds a MongoClient from dbParams and any uploaded certificates, then checks write access
	 * by creating and dropping a collection in the target database. The answer is always HTTP 200
	 * with "result" true or false, and "error" holding the trace on failure.
	 */
	@RequestMapping("/testdbconnection")
	@SuppressWarnings("rawtypes")
	public ResponseEntity<Object> testDBConnection(@RequestPart("caCertFile") Optional<MultipartFile> caCertFile,
			@RequestPart("certFile") Optional<MultipartFile> certFile,
			@RequestPart("keyFile") Optional<MultipartFile> keyFile,
			@RequestPart("dbParams") Map<String, String> dbParams, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		systemAuthenticaitonFilter.doFilter(request, response);
		HashMap<String, Object> responseResult = new HashMap<String, Object>();
		MongoClient mongoClient = null;
		String caCertPath = null, certPath = null, keyFilePath = null;
		// isSave is missing on a plain test, so parseBoolean gives false and the upload paths stay
		// out of the response.
		boolean isSaveAction = Boolean.parseBoolean(dbParams.get("isSave"));

		try {
			String dbHost = dbParams.get("host");
			String dbPort = dbParams.get("port");
			String dbUser = dbParams.get("user");
			String dbPassword = dbParams.get("password");
			String dbName = dbParams.get("name");
			String sslPassword = dbParams.get("sslPassword");

			MultipartFile caCert = caCertFile.orElse(null);
			MultipartFile cert = certFile.orElse(null);
			MultipartFile pemKey = keyFile.orElse(null);
			SSLContext sslContext = null;

			MongoClientOptions mongoClientOptions;

			// TLS is used only when all three files are present. They are first written to the
			// server, and the resulting paths build the SSLContext. Every options builder sets a
			// 2000 ms server selection timeout, so an unreachable host fails after about two
			// seconds.
			if (PropertyValidator.isValid(caCert) && PropertyValidator.isValid(cert) && PropertyValidator.isValid(pemKey)) {

				caCertPath = SystemUtil.uploadFileToServer(caCert);
				certPath = SystemUtil.uploadFileToServer(cert);
				keyFilePath = SystemUtil.uploadFileToServer(pemKey);

				sslContext = SSLUtil.getSSLContext(caCertPath, certPath, keyFilePath, sslPassword);

				MongoClientOptions.Builder builder = MongoClientOptions.builder();

				mongoClientOptions = builder.sslEnabled(true).sslInvalidHostNameAllowed(true).sslContext(sslContext)
						.serverSelectionTimeout(2000).build();

			} else {
				mongoClientOptions = MongoClientOptions.builder().serverSelectionTimeout(2000).build();
			}

			if (PropertyValidator.isValid(dbUser) && PropertyValidator.isValid(dbPassword) && dbHost.contains("://")) {

				StringBuilder str = new StringBuilder(dbHost.toString());
				str = new StringBuilder(str.toString().replace("<user>", dbUser));
				str = new StringBuilder(str.toString().replace("<password>", dbPassword));
				str = new StringBuilder(str.toString().replace("<db>", dbName));
				MongoClientURI uri;
				// When TLS files were given, the URI is parsed with a builder that carries the
				// SSLContext, so certificate authentication also applies to the string form.
				if (PropertyValidator.isValid(sslContext)) {
					MongoClientOptions.Builder builder = MongoClientOptions.builder();
					builder.sslEnabled(true).sslInvalidHostNameAllowed(true).sslContext(sslContext)
							.serverSelectionTimeout(2000);
					uri = new MongoClientURI(str.toString(), builder);
				} else {
					uri = new MongoClientURI(str.toString());
				}

				mongoClient = new MongoClient(uri);

			} else if (PropertyValidator.isValid(dbUser) && PropertyValidator.isValid(dbPassword)
					&& PropertyValidator.isValid(dbName) && !dbHost.contains("://")) {
				MongoCredential credential = MongoCredential.createCredential(dbUser.toString(), dbName.toString(),
						dbPassword.toString().toCharArray());

				mongoClient = new MongoClient(
						Arrays.asList(new ServerAddress(dbHost.toString(), Integer.parseInt(dbPort.toString())),
								new ServerAddress(dbHost.toString(), Integer.parseInt(dbPort.toString()))),
						Arrays.asList(credential), mongoClientOptions);

			} else {
				mongoClient = new MongoClient(Arrays.asList(new ServerAddress(dbHost.toString(), Integer.parseInt(dbPort.toString())),
						new ServerAddress(dbHost.toString(), Integer.parseInt(dbPort.toString()))), mongoClientOptions);
			}

			// Creating and then dropping a collection proves both the connection and write
			// permission, not just reachability.
			mongoClient.getDatabase(dbName).createCollection("contest");
			mongoClient.getDatabase(dbName).getCollection("contest").drop();

		} catch (Exception ex) {
			HealthController.LOGGER.error(StringUtils.getTraceString(ex));
			responseResult.put("error", StringUtils.getTraceString(ex));
			// An error whose message contains NamespaceExists means the collection already
			// existed. That still proves the connection, so the method goes on to report success.
			if (ex.getMessage() == null || !ex.getMessage().contains("NamespaceExists")) {
				responseResult.put("result", false);
				return new ResponseEntity<>(responseResult, HttpStatus.OK);
			}
		} finally {
			// The client is closed on every path, including the early failure return.
			if (mongoClient != null) {
				mongoClient.close();
			}
		}

		responseResult.put("result", true);

		if (isSaveAction) {
			responseResult.put("caCertPath", caCertPath);
			responseResult.put("certPath", certPath);
			responseResult.put("keyFilePath", keyFilePath);
		}

		return new ResponseEntity<>(responseResult, HttpStatus.OK);

	}

	/**
	 * Marks the request as a save and reuses testDBConnection. If the test fails, its response is
	 * returned unchanged. Otherwise the parameters and the uploaded file paths go to
	 * SystemUtil.updateDBSettings.
	 */
	@RequestMapping(value = "/savedbconnection", method = RequestMethod.POST)
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ResponseEntity<Object> saveDBConnection(@RequestPart("caCertFile") Optional<MultipartFile> caCertFile,
			@RequestPart("certFile") Optional<MultipartFile> certFile,
			@RequestPart("keyFile") Optional<MultipartFile> keyFile,
			@RequestPart("dbParams") Map<String, String> dbParams, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		systemAuthenticaitonFilter.doFilter(request, response);
		// dbParams is changed here, so the bound map must accept put.
		dbParams.put("isSave", "true");
		ResponseEntity<Object> responseResult = testDBConnection(caCertFile, certFile, keyFile, dbParams, request, response);

		HashMap respons = (HashMap<String, Object>) responseResult.getBody();

		if (respons.get("result") != null && respons.get("result").equals(false)) {
			return new ResponseEntity<>(respons, HttpStatus.OK);
		}

		try {

			String dbHost = dbParams.get("host");
			String dbPort = dbParams.get("port");
			String dbUser = dbParams.get("user");
			String dbPassword = dbParams.get("password");
			String dbName = dbParams.get("name");
			String sslPassword = dbParams.get("sslPassword");
			String caCert = (String) respons.get("caCertPath");
			String cert = (String) respons.get("certPath");
			String pemKey = (String) respons.get("keyFilePath");

			HashMap<String, Object> responseData = SystemUtil.updateDBSettings(dbHost, dbPort, dbUser, dbPassword, dbName,
					sslPassword, caCert, cert, pemKey);

			if (PropertyValidator.isValid(responseData.get("success"))) {
				Boolean isSucceeded = (Boolean) responseData.get("success");
				// A success starts an asynchronous restart, and the test response, including the
				// file paths, goes back while the context is rebuilt. A failure that has an error
				// returns updateDBSettings' own map marked false.
				if (isSucceeded) {
					restartCmd();
				} else if (PropertyValidator.isValid(responseData.get("error"))) {
					responseData.put("result", false);
					return new ResponseEntity<>(responseData, HttpStatus.OK);
				}
			}

		} catch (Exception ex) {
			HealthController.LOGGER.error(StringUtils.getTraceString(ex));
			respons.put("error", StringUtils.getTraceString(ex));
			respons.put("result", false);
		}

		return new ResponseEntity<>(respons, HttpStatus.OK);
	}

	/**
	 * Sets the multi-node flag on the first stored AppInitConfig. If there is no config or the
	 * save fails, the error is logged and an empty map is returned.
	 */
	@RequestMapping("/updateappconfig/{enable}")
	public HashMap<String, Object> updateAppInitConfig(@PathVariable("enable") Boolean enableMultiNode,
			HttpServletRequest request, HttpServletResponse servletResponse) throws Exception {
		systemAuthenticaitonFilter.doFilter(request, servletResponse);

		HashMap<String, Object> response = new HashMap<>();

		try {
			AppInitConfig appInitConfig = appInitConfigRepository.findAll().get(0);
			appInitConfig.setEnableMultiNode(enableMultiNode);
			appInitConfigRepository.save(appInitConfig);

			response.put("appInit", appInitConfig);
		} catch (Exception ex) {
			HealthController.LOGGER.error(StringUtils.getTraceString(ex));
		}

		return response;

	}

	/**
	 * Returns four values: host, port (or "" when unset), database name, and "auth" when both user
	 * and password are set, otherwise "anonymous". The credentials themselves are not returned.
	 * The first stored AppInitConfig is added when one exists.
	 */
	@RequestMapping("/dbhost")
	public HashMap<String, Object> getDbUrl() {
		HashMap<String, Object> response = new HashMap<>();
		String[] configDetails = new String[4];

		String dbHost = env.getProperty("mongo.url1");
		String dbPort = env.getProperty("mongo.port");
		String dbName = env.getProperty("mongo.db");
		String dbUser = env.getProperty("mongo.user");
		String dbPassword = env.getProperty("mongo.pass");

		configDetails[0] = dbHost;
		if (PropertyValidator.isValid(dbPort)) {
			configDetails[1] = dbPort;
		} else {
			configDetails[1] = "";
		}

		configDetails[2] = dbName;

		if (dbUser != null && dbPassword != null) {
			configDetails[3] = "auth";
		} else {
			configDetails[3] = "anonymous";
		}

		response.put("dbdata", configDetails);

		try {
			if (appInitConfigRepository != null) {
				List<AppInitConfig> appInitConfigList = appInitConfigRepository.findAll();
				if (PropertyValidator.isValid(appInitConfigList)) {
					response.put("appConfig", appInitConfigList.get(0));
				}
			}
		} catch (Exception ex) {
			HealthController.LOGGER.error(StringUtils.getTraceString(ex));
		}

		return response;
	}

	@RequestMapping("/resetpass")
	public void resetPass(@RequestBody String password, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// the first password is set freely; a set one is changed only with it
		if (SystemUtil.getDefaultProperties().getProperty("sys.pass") != null) {
			systemAuthenticaitonFilter.doFilter(request, response);
		}

		// A failure to store the password is only logged, so the request still completes normally.
		try {
			SystemUtil.setSysPass(password);
		} catch (Exception ex) {
			HealthController.LOGGER.error(StringUtils.getTraceString(ex));
		}
	}

	/**
	 * Acts only when isLocalDeployment is exactly "true". The session is invalidated, and the
	 * method returns a null body.
	 */
	@RequestMapping("/logout")
	public String logoutMonitor(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (env.getProperty("isLocalDeployment").equals("true")) {
			request.getSession().invalidate();
			response.sendError(401, "logged out");
			response.sendRedirect("/signout");
		}
		return null;
	}

	/**
	 * Enabling sets a deadline ten minutes ahead and sets DEBUG; disabling sets ERROR and clears
	 * the deadline. Only loggers whose names contain one of the three listed fragments change
	 * level.
	 */
	public static void changeLoggerDebug(boolean enabled) {
		LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		List<ch.qos.logback.classic.Logger> loggerList = loggerContext.getLoggerList();
		Level lvl = Level.ERROR;
		if (enabled) {
			Calendar date = Calendar.getInstance();
			long t = date.getTimeInMillis();
			// 60 * 10000 = 600,000 ms, which is ten minutes. The Date object only passes the same
			// millisecond value through.
			Date afterAddingTenMins = new Date(t + (60 * 10000));
			debugTime = afterAddingTenMins.getTime();
			lvl = Level.DEBUG;

		} else
			debugTime = null;
		for (ch.qos.logback.classic.Logger logger : loggerList) {
			if (logger.getName().contains("com.bradevan") || logger.getName().contains("com.google.api.client.auth.oauth")
					|| logger.getName().contains("onsite")) {
				logger.setLevel(lvl);
			}
		}

	}

	/**
	 * Every matching logger overwrites the flag, so the result reflects the last match in the
	 * logger context's list order.
	 */
	public static boolean isDebug() {
		LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		List<ch.qos.logback.classic.Logger> loggerList = loggerContext.getLoggerList();
		boolean isDebug = false;
		for (ch.qos.logback.classic.Logger logger : loggerList) {
			if (logger.getName().contains("com.bradevan") || logger.getName().contains("com.google.api.client.auth.oauth")
					|| logger.getName().contains("onsite")) {
				if (Level.DEBUG.equals(logger.getLevel())) {
					isDebug = true;
				} else {
					isDebug = false;
				}
			}
		}
		return isDebug;

	}

	/**
	 * With a fixed two-minute delay, debug logging can stay on up to about two minutes past its
	 * deadline. Account debug mode in the repository is turned off at the same moment.
	 */
	@Scheduled(fixedDelay = 2 * 60 * 1000)
	public void checkDebug() {
		if (null != debugTime && debugTime < new java.util.Date().getTime()) {
			HealthController.changeLoggerDebug(false);
			customRepository.enableAlmAccountsDebugMode(false);
		}
	}

	/**
	 * Returns the configured connection settings, with the database stats document's fields merged
	 * in. If getStats fails, "status" is set to "failed" in their place.
	 */
	@RequestMapping("/mongo")
	@SuppressWarnings("unchecked")
	public Map<String, Object> mongo(HttpServletRequest request, HttpServletResponse response) throws Exception {
		systemAuthenticaitonFilter.doFilter(request, response);
		String dbUser = env.getProperty("mongo.user");
		String dbPassword = env.getProperty("mongo.pass");
		String dbName = env.getProperty("mongo.db");
		String dbHost = env.getProperty("mongo.url1");
		String dbPort = env.getProperty("mongo.port");

		Map kv = new HashMap();
		kv.put("dbUser", dbUser);
		kv.put("dbPassword", dbPassword);
		kv.put("dbName", dbName);
		kv.put("dbHost", dbHost);
		kv.put("dbPort", dbPort);

		CommandResult cr = null;
		try {
			cr = mongoTemplate.getDb().getStats();
			kv.putAll(cr);
		} catch (Exception ex) {
			kv.put("status", "failed");
			HealthController.LOGGER.error("error while connecting to mongo ", ex);
		}
		return kv;
	}

	/**
	 * Always targets loopback, but keeps the incoming request's scheme and port, so the relay uses
	 * the same connector the caller reached.
	 */
	public String getCmdUrl(HttpServletRequest request, String cmd) {
		String url = request.getScheme() + "://127.0.0.1:" + request.getServerPort() + "/system/" + cmd;
		return url;
	}

	/**
	 * "webhook" is the sum of the two webhook collections' document counts, and "others" is the
	 * issue collection's count.
	 */
	@RequestMapping("/cachesize")
	public Map<String, Object> getCacheSize(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		systemAuthenticaitonFilter.doFilter(request, response);
		Map kv = new HashMap();
		long whsize = mongoTemplate.getDb().getCollection("jiraWebhookMappedData").getCount();
		whsize += mongoTemplate.getDb().getCollection("tFSWebhookMappedData").getCount();
		long others = mongoTemplate.getDb().getCollection("jiraIssue").getCount();
		kv.put("webhook", whsize);
		kv.put("others", others);

		return kv;
	}

	/**
	 * Drops all three cached collections outright; MongoDB creates each again on its next insert.
	 */
	@RequestMapping("/clearcache")
	public void clearCache(HttpServletRequest request, HttpServletResponse response) throws Exception {
		systemAuthenticaitonFilter.doFilter(request, response);
		mongoTemplate.getDb().getCollection("jiraWebhookMappedData").drop();
		mongoTemplate.getDb().getCollection("tFSWebhookMappedData").drop();
		mongoTemplate.getDb().getCollection("jiraIssue").drop();
	}

	/**
	 * Each index is created in its own try block, so one failure is logged and the rest still run.
	 * Errors from the filter or the file read are logged by the outer catch.
	 */
	@RequestMapping("/indexes")
	public void createIndexes(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		try {
			systemAuthenticaitonFilter.doFilter(request, response);

			List<Map> indexList = readIndexFile();

			for (Map indexMap : indexList) {

				try {
					mongoTemplate.getDb().getCollection(indexMap.get("collection").toString())
							.createIndex((BasicDBObject) indexMap.get("index_attrib"));
				} catch (Exception ex) {
					HealthController.LOGGER.error(ex.getMessage());
				}
			}
		} catch (Exception ex) {
			HealthController.LOGGER.error(StringUtils.getTraceString(ex));
		}
	}

	/**
	 * Reads /db_index/index.json from the classpath, one JSON object per line. Each line needs a
	 * "collection" name and a "key" object. Every key field becomes ascending (1) whatever its
	 * given value, so {"collection":"a","key":{"x":-1,"y":1}} gives index {x:1, y:1} on collection
	 * a.
	 */
	@SuppressWarnings({ "rawtypes" })
	private List<Map> readIndexFile() throws JsonSyntaxException, IOException {
		InputStream inputStream = HealthController.class.getResourceAsStream("/db_index/index.json");
		InputStreamReader streamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
		BufferedReader reader = new BufferedReader(streamReader);
		String line;
		List<Map> indexList = new ArrayList<>();
		while ((line = reader.readLine()) != null) {
			Gson gson = new Gson();
			Map map = gson.fromJson(line, Map.class);
			Map<String, Object> map2 = (Map<String, Object>) map.get("key");
			DBObject indexOptions = new BasicDBObject();
			for (String key : map2.keySet()) {
				indexOptions.put(key, 1);
			}
			Map<String, Object> indexFileMap = new HashMap<>();
			indexFileMap.put("collection", map.get("collection"));
			indexFileMap.put("index_attrib", indexOptions);
			indexList.add(indexFileMap);
		}

		return indexList;
	}

	/**
	 * Always stores the event, but takes the context, the arguments and the application only while
	 * no context is held. A context that restart has already set is therefore kept.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onApplicationEvent(ApplicationReadyEvent input) {
		this.event = input;
		if (this.context == null) {
			this.context = event.getApplicationContext();
			this.args = event.getArgs();
			this.application = event.getSpringApplication();
		}

	}
	
	@ResponseBody
	public ResponseEntity<Object> uploadJarFile(@RequestParam("file") MultipartFile file, HttpServletRequest request, HttpServletResponse response) {
		try {
			systemAuthenticaitonFilter.doFilter(request, response);
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (ServletException e1) {
			e1.printStackTrace();
		}
		
		// The path is relative to the process working directory. Files.write with no options
		// creates the file or truncates an existing one, so each upload replaces the last one.
		File folder = new File("./target");
		try {
			String backupFolderLoc = folder.getAbsolutePath();
            String fileName = "kendis-1.0.jar";
            Path path = Paths.get(backupFolderLoc + "/" + fileName);
            Files.write(path, file.getBytes());					            
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return null;

	}

	/**
	 * Hands the restart to Application.restart on a non-daemon thread, so the request can return
	 * first.
	 */
	public void restartServer(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		systemAuthenticaitonFilter.doFilter(request, response);
		Thread restartThread = new Thread(() -> Application.restart());
		restartThread.setDaemon(false);
		restartThread.start();
	}
	
	/**
	 * Only "setjobcron" goes through the authentication filter; "getjobcron" reads without it. Any
	 * other request type returns a null body.
	 */
	@RequestMapping("/save-scheduler-time")
	@SuppressWarnings("rawtypes")
	public ResponseEntity<Object> saveSchedulerTime(@RequestBody HashMap<String, Object> reqBody,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		if ("setjobcron".equals(reqBody.get("requesttype"))) {
			systemAuthenticaitonFilter.doFilter(request, response);
		}

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			// An empty config list makes get(0) throw, and the catch turns that into a 500
			// response.
			AppInitConfig appInitConfig = appInitConfigRepository.findAll().get(0);
			String backupJobCron = PropertyValidator.isValid(reqBody.get("backupJobCron")) ? reqBody.get("backupJobCron").toString() : "";
			String requesttype = PropertyValidator.isValid(reqBody.get("requesttype")) ? reqBody.get("requesttype").toString() : "";
			if(PropertyValidator.isValid(DateUtils.getCurrentTimezoneOffset())){
				responseJson.put("gmtTimeZoneToNotify", DateUtils.getCurrentTimezoneOffset());
			}
			if (requesttype.equals("setjobcron")) {
				String backupJobCronTimer = "";
				String oldBackUpJobCron = "";
				if (PropertyValidator.isValid(appInitConfig)) {
					oldBackUpJobCron = appInitConfig.getBackupJobCron();
					// A blank backupJobCron keeps the old value, so the response's oldCron and
					// newCron are then equal. The saved cron reaches dump only once getCronValue
					// is evaluated again when the context is rebuilt.
					backupJobCronTimer = PropertyValidator.isValid(backupJobCron) ? backupJobCron : oldBackUpJobCron;
					appInitConfig.setBackupJobCron(backupJobCronTimer);
					appInitConfig = appInitConfigRepository.save(appInitConfig);
				}
				responseJson.put("oldCron", oldBackUpJobCron);
				responseJson.put("newCron", backupJobCronTimer);
				responseJson.put("messageStatus", "Scheduler Saved");
				responseJson.put("serverStatus", HttpStatus.OK);
				return new ResponseEntity<>(responseJson, HttpStatus.OK);
			} else if (requesttype.equals("getjobcron")) {
				if (PropertyValidator.isValid(appInitConfig)) {
					responseJson.put("oldCron", appInitConfig.getBackupJobCron());
					return new ResponseEntity<>(responseJson, HttpStatus.OK);
				}
			}
		} catch (Exception e) {
			responseJson.put("messageStatus", "An Error occured while saving");
			responseJson.put("serverStatus", HttpStatus.INTERNAL_SERVER_ERROR);
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return null;
	}

}
