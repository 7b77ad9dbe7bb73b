/*
 * Reads and writes the program's settings and answers questions about the deployment it runs in.
 * Every getter reloads settings.properties from the class path and overlays the local settings
 * file in the install folder, so a value written by setSysPass or updateDBSettings is seen on the
 * next call without a restart. Writers read the local file alone, change some keys and store it
 * whole, which leaves the shipped defaults untouched.
 */
package com.bradevan.safe.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.web.multipart.MultipartFile;

/**
 * The program's settings and its install folder. The settings shipped with the code
 * (settings.properties) are overlaid by the install's own file (settings.local.properties in the
 * home folder), which the /system routes write.
 */
public class SystemUtil {

	/** The install folder: the working folder the program was started in, or -Dapp.home. */
	public static String kendisHomeFolderPath = System.getProperty("app.home", System.getProperty("user.dir"));

	/**
	 * File name under the install folder that overrides the shipped settings and receives every
	 * write.
	 */
	private static final String LOCAL_SETTINGS = "settings.local.properties";

	/** The /system interface answers only once a system password has been set. */
	public static boolean isSysEnabled = getDefaultProperties().getProperty("sys.pass") != null;

	public static Properties getDefaultProperties() {
		Properties properties = new Properties();
		try (InputStream in = SystemUtil.class.getResourceAsStream("/settings.properties")) {
			properties.load(in);
		} catch (IOException ex) {
			throw new IllegalStateException("settings.properties can't be read", ex);
		}
		// putAll makes local values win over shipped ones key by key.
		properties.putAll(readLocalSettings());
		return properties;
	}

	private static Properties readLocalSettings() {
		Properties properties = new Properties();
		File file = new File(kendisHomeFolderPath, LOCAL_SETTINGS);
		// A missing local file just means there are no overrides.
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException ex) {
				throw new IllegalStateException(file + " can't be read", ex);
			}
		}
		return properties;
	}

	private static void writeLocalSettings(Properties properties) throws IOException {
		try (OutputStream out = new FileOutputStream(new File(kendisHomeFolderPath, LOCAL_SETTINGS))) {
			// store replaces the whole file, so callers pass everything already read from it; any
			// key left out is lost.
			properties.store(out, null);
		}
	}

	public static String getAppVersion() {
		return getDefaultProperties().getProperty("app.version");
	}

	/** The scheme, host and port the request was sent to. */
	public static String getOrigin(HttpServletRequest request) {
		String origin = request.getScheme() + "://" + request.getServerName();
		int port = request.getServerPort();
		// Only ports 80 and 443 are left out, whatever the scheme; port 8080 is appended as
		// ":8080".
		if (port != 80 && port != 443) {
			origin += ":" + port;
		}
		return origin;
	}

	/** This node's name and the replica it serves, for the health log. */
	public static String getReplicaState() {
		try {
			return InetAddress.getLocalHost().getHostName() + ":" + getDefaultProperties().getProperty("server.replica");
		} catch (IOException ex) {
			return getDefaultProperties().getProperty("server.replica");
		}
	}

	/** Whether the host is one of the cloud service's domains (server.domain), not a local install. */
	public static boolean isCloudDomain(String serverName) {
		String domain = getDefaultProperties().getProperty("server.domain");
		// False for local deployments or when server.domain fails PropertyValidator; otherwise a
		// plain suffix match, so any host whose name ends with the domain text counts.
		return !"true".equals(getDefaultProperties().getProperty("isLocalDeployment")) && PropertyValidator.isValid(domain)
				&& serverName != null && serverName.endsWith(domain);
	}

	public static boolean isProductionCloudDomain(String serverName) {
		return isCloudDomain(serverName) && isProductionEnv();
	}

	public static boolean isProductionEnv() {
		return "production".equals(getDefaultProperties().getProperty("app.env"));
	}

	public static boolean isProductionCloudEnv() {
		// Production on a non-local deployment, whatever host the request used.
		return isProductionEnv() && !"true".equals(getDefaultProperties().getProperty("isLocalDeployment"));
	}

	public static void setSysPass(String password) throws IOException {
		Properties properties = readLocalSettings();
		// Only the BCrypt hash is stored; each encode uses a new salt, so the stored text differs
		// even for the same password.
		properties.setProperty("sys.pass", new BCryptPasswordEncoder().encode(password));
		writeLocalSettings(properties);
		// Set here so the /system interface answers at once, without a restart.
		isSysEnabled = true;
	}

	public static boolean checkSysPass(String password) {
		String hash = getDefaultProperties().getProperty("sys.pass");
		// Reads the hash fresh on every call, so a password just set is checked at once; a missing
		// hash or a null password gives false.
		return hash != null && password != null && new BCryptPasswordEncoder().matches(password, hash);
	}

	/** Saves the database settings for the next start; the answer holds success, or error. */
	public static HashMap<String, Object> updateDBSettings(String dbHost, String dbPort, String dbUser, String dbPassword,
			String dbName, String sslPassword, String caCert, String cert, String pemKey) {
		HashMap<String, Object> result = new HashMap<>();
		try {
			Properties properties = readLocalSettings();
			// The single host value fills both mongo.url1 and mongo.url2.
			String[][] settings = { { "mongo.url1", dbHost }, { "mongo.url2", dbHost }, { "mongo.port", dbPort },
					{ "mongo.user", dbUser }, { "mongo.pass", dbPassword }, { "mongo.db", dbName },
					{ "ssl.password", sslPassword }, { "ca.certificate.path", caCert }, { "certificate.path", cert },
					{ "key.file.path", pemKey } };
			for (String[] setting : settings) {
				// A value that PropertyValidator rejects removes the key, so an earlier local
				// value does not linger and the shipped default applies again.
				if (PropertyValidator.isValid(setting[1])) {
					properties.setProperty(setting[0], setting[1]);
				} else {
					properties.remove(setting[0]);
				}
			}
			writeLocalSettings(properties);
			result.put("success", true);
		} catch (IOException ex) {
			result.put("success", false);
			result.put("error", ex.getMessage());
		}
		return result;
	}

	/** Stores an uploaded file (a certificate or key) in the install folder and returns its path. */
	public static String uploadFileToServer(MultipartFile file) throws IOException {
		// getName keeps only the last path element of the client's file name, so the file lands
		// directly in the install folder; an existing file of that name is replaced by transferTo.
		File target = new File(kendisHomeFolderPath, new File(file.getOriginalFilename()).getName());
		file.transferTo(target.getAbsoluteFile());
		return target.getAbsolutePath();
	}
}
