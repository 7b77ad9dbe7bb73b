/*
 * Sends a user's custom attributes as JSON by HTTP POST to a remote users endpoint, starting a new
 * thread for each call so the caller does not wait for the request. Spring creates the component
 * and, after injection, copies the API key and the local-deployment flag from the Environment into
 * static fields. The static post methods read those fields, so they rely on that setup having run.
 * The one-argument post takes the user name from the current user context and passes it on.
 */
package com.bradevan.safe.utils;

import com.google.gson.Gson;
import com.bradevan.safe.controller.PIController;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Component;

@Component
public class IntercommUtils {
	
	@Autowired
	private Environment env;
	
	private static String intercommKey;
	private static boolean isLocalDeployment;
	private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);

    @PostConstruct
    public void intercommUtilsPost() {
        // Static state is set from an instance callback, so calls made before Spring builds this
        // bean see a null key and a false flag.
        intercommKey= env.getProperty("intercomm.key");
        // parseBoolean gives false for a missing property, so an unset flag means requests are
        // sent.
        isLocalDeployment=Boolean.parseBoolean(env.getProperty("isLocalDeployment"));
    }
    
	public static void post(Map vars) {
		// The user context is read on the calling thread, before the work moves to a new thread.
		String userName = UserContextUtil.getUserContext().getUsername();
		post(userName, vars);
	}

	public static void post(String userName, Map vars) {
		// On local deployments nothing is sent and no thread is started.
		if (!isLocalDeployment) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String userPostUrl = "https://api.intercom.io/users";
						ClientHttpRequest request = createRequest(new URI(userPostUrl), HttpMethod.POST);
						Map bodyMap = new HashMap();
						bodyMap.put("email", userName);
						// This adds a marker entry to the caller's own map from the worker thread,
						// so the caller should not change that map meanwhile.
						vars.put("updated_by_kendis_schedular", true);
						bodyMap.put("custom_attributes", vars);
						Gson gson = new Gson();
						String body = gson.toJson(bodyMap);
						request.getBody().write(body.getBytes());
						request.getHeaders().add("Content-Type", "application/json");
						request.getHeaders().add("Accept", "application/json");
						request.getHeaders().add("Authorization", "Bearer " + intercommKey);
						ClientHttpResponse response = request.execute();
						if (response.getRawStatusCode() == 200 && response.getRawStatusCode() == 201
								&& response.getRawStatusCode() != 202) {
						}
					} catch (Exception ex) {
						// Failures are only logged, and the caller gets no result or error.
						LOGGER.error(StringUtils.getTraceString(ex));
					}
				}
			}).start();
		}
	}

	public static ClientHttpRequest createRequest(URI url, HttpMethod method) throws IOException {
		ClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
		return factory.createRequest(url, method);
	}
}
