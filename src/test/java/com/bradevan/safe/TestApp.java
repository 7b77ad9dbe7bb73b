/*
 * Starts the application once per JVM against an in-process MongoDB server and gives the tests the
 * running Spring context. It also provides helpers for beans, seeded company admins and HTTP
 * clients that keep a session. start() must run before bean, newCompanyAdmin or signIn, since they
 * read the context and the base URL it sets.
 */
package com.bradevan.safe;

import com.bradevan.safe.persistence.entity.User;

import de.bwaldvogel.mongo.MongoServer;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClients;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

import stubs.SignUpStandIn;

/**
 * The program as the tests see it: started once per test run, as Application.main starts it,
 * against mongo-java-server in-process; users are signed in through the program's login form.
 */
public final class TestApp {

	public static String base;
	private static ConfigurableApplicationContext context;

	/**
	 * Synchronized and guarded by context, so repeated or concurrent callers start the app only
	 * once.
	 */
	public static synchronized void start() throws Exception {
		if (context != null) {
			return;
		}
		MongoServer mongo = new MongoServer(new stubs.MongoStandIn.Backend());
		// bind() picks a free port for the in-process database. It is passed as a system property,
		// which must be set before Application.main reads its configuration.
		System.setProperty("mongo.port", String.valueOf(mongo.bind().getPort()));
		// A socket on port 0 gets a free port from the OS; it is closed again so the app can bind
		// that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("server.port", String.valueOf(socket.getLocalPort()));
		}
		// Points the application's home at the system temp directory.
		System.setProperty("app.home", System.getProperty("java.io.tmpdir"));
		base = "http://127.0.0.1:" + System.getProperty("server.port");
		Application.main(new String[0]);
		// Application keeps its context in a private static field named context; reflection reads
		// it so bean() can look up beans.
		Field field = Application.class.getDeclaredField("context");
		field.setAccessible(true);
		context = (ConfigurableApplicationContext) field.get(null);
	}

	public static <T> T bean(Class<T> type) {
		return context.getBean(type);
	}

	/** A company with one active admin user, made by the sign-up stand-in; returns the user. */
	public static User newCompanyAdmin(String email, String password) {
		return SignUpStandIn.signUp(bean(MongoTemplate.class), email, password, "Company " + email);
	}

	/** A client that keeps its session cookie and never throws on an error status. */
	public static RestTemplate client() {
		// Each client has its own cookie store, so sessions never mix between clients. Redirects
		// are not followed, so a login answers FOUND rather than the page it points to.
		RestTemplate rest = new RestTemplate(new HttpComponentsClientHttpRequestFactory(
				HttpClients.custom().setDefaultCookieStore(new BasicCookieStore()).disableRedirectHandling().build()));
		rest.setErrorHandler(new DefaultResponseErrorHandler() {
			@Override
			public boolean hasError(ClientHttpResponse response) {
				// Treating every status as success returns error answers as normal responses
				// instead of exceptions.
				return false;
			}
		});
		return rest;
	}

	/** Signs in through the login form; the client then holds the session. */
	public static HttpStatus signIn(RestTemplate rest, String user, String password) {
		LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("u", user);
		form.add("p", password);
		// Returns the status of the login POST; since redirects are off, a successful login gives
		// FOUND, as SignUpTest asserts.
		return rest.postForEntity(base + "/login", form, String.class).getStatusCode();
	}
}
