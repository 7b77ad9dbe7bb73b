/*
 * Builds the application's Spring beans, chiefly a Mongo client assembled from environment
 * properties. That client can use zstd compression, TLS for local deployments, and either a
 * credentialed URI or a plain host list. Around it sit GridFS, auditing, Mongo-backed HTTP
 * sessions and their cookie. postConstruct copies isLocalDeployment, server.domain and app.env
 * into fields that the inner non-static configurations read later, so it must run before mongo()
 * or cookieSerializer(). A STOMP-over-SockJS broker sends every inbound client frame through
 * WebsocketChannelInterceptor, which checks the sender's principal against a token header and
 * saves or deletes SocketConnection records per session. It also exports an RMI push service, an
 * HTTPS-only Tomcat container with an optional HTTP redirect connector, and upload size limits.
 */
package com.bradevan.safe.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.Mongo;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCompressor;
import com.mongodb.ServerAddress;
import com.bradevan.safe.config.interceptor.BacklogItemInterceptor;
import com.bradevan.safe.config.interceptor.EntityInterceptor;
import com.bradevan.safe.persistence.entity.SocketConnection;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.SocketConnectionRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.service.PushRmiService;
import com.bradevan.safe.service.PushRmiServiceImpl;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.SSLUtil;
import com.bradevan.safe.utils.StringUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.net.ssl.SSLContext;
import javax.servlet.MultipartConfigElement;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.embedded.EmbeddedServletContainerFactory;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainerFactory;
import org.springframework.boot.web.servlet.MultipartConfigFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.core.env.Environment;
import org.springframework.data.domain.AuditorAware;
import org.springframework.data.mongodb.config.AbstractMongoConfiguration;
import org.springframework.data.mongodb.config.EnableMongoAuditing;
import org.springframework.data.mongodb.core.MongoExceptionTranslator;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.core.mapping.event.LoggingEventListener;
import org.springframework.data.mongodb.gridfs.GridFsTemplate;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.converter.MessageConverter;
import org.springframework.messaging.handler.invocation.HandlerMethodArgumentResolver;
import org.springframework.messaging.handler.invocation.HandlerMethodReturnValueHandler;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.remoting.rmi.RmiServiceExporter;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.security.authentication.RememberMeAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.session.data.mongo.JdkMongoSessionConverter;
import org.springframework.session.data.mongo.config.annotation.web.http.EnableMongoHttpSession;
import org.springframework.session.web.http.CookieSerializer;
import org.springframework.session.web.http.DefaultCookieSerializer;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketTransportRegistration;

@Configuration
@EnableAsync
public class AppConfig {

	/**
	 * Shared by the outer class and its inner configuration classes, which reach it through the
	 * enclosing instance.
	 */
	@Autowired
	private Environment env;

	/**
	 * Filled once in postConstruct and read later by mongo() to choose the TLS and short-timeout
	 * branch.
	 */
	private boolean isLocalDeployment = false;
	private String domain;

	/**
	 * app.env must be present, because cookieSerializer calls equals on this value.
	 */
	private String appEnv;
	private final static Logger LOGGER = LoggerFactory.getLogger(AppConfig.class);
	private final static Logger LOGGERQUERY = LoggerFactory.getLogger("dbquery");

	@Bean
	public RestTemplate restTemplate() {
		return new RestTemplate();
	}

	@PostConstruct
	public void postConstruct() {
		// The isLocalDeployment property must be set; only the exact text "true" turns local mode
		// on.
		isLocalDeployment = env.getProperty("isLocalDeployment").equals("true");
		domain = env.getProperty("server.domain");
		appEnv = env.getProperty("app.env");
	}

	@Configuration
	@EnableMongoAuditing(modifyOnCreate = false)
	@EnableMongoHttpSession
	public class MongoConfig extends AbstractMongoConfiguration {

		/**
		 * Defaults to true, so mongo() requests zstd compression at level 6 unless this setter is
		 * called first.
		 */
		private boolean enableCompression = true;

		public void setEnableCompression(boolean enableCompression) {
			this.enableCompression = enableCompression;
		}

		@Override
		protected String getDatabaseName() {
			return env.getProperty("mongo.db");
		}

		/**
		 * Every branch calls build() again on the same mutable builder, so earlier settings carry
		 * forward. For example, a local deployment with all certificates ends up with the zstd
		 * compressor, TLS and a 700 ms timeout together.
		 */
		public Mongo mongo() {
			MongoClient mongoClient = null;
			MongoClientOptions.Builder builder = MongoClientOptions.builder();
			MongoClientOptions mongoClientOptions = null;

			// Without compression only the 2000 ms server-selection timeout is set.
			if (!enableCompression) {
				mongoClientOptions = builder
						.serverSelectionTimeout(2000)
						.build();
			} else {
				mongoClientOptions = builder
						.compressorList(Arrays.asList(
								MongoCompressor
										.createZstdCompressor()
										.withProperty("level", 6)))
						.serverSelectionTimeout(2000)
						.build();
			}

			try {
				// Local deployments cut the timeout to 700 ms. When all three certificate paths
				// are valid, they also enable TLS through an SSLUtil context, with the password
				// defaulting to an empty string and host names not matching the certificate
				// allowed.
				if (isLocalDeployment) {
					String caCertFile = env.getProperty("ca.certificate.path");
					String certFile = env.getProperty("certificate.path");
					String keyFile = env.getProperty("key.file.path");
					String sslPassword =
							PropertyValidator.isValid(env.getProperty("ssl.password")) ?
									env.getProperty("ssl.password") :
									"";

					if (PropertyValidator.isValid(caCertFile) &&
							PropertyValidator.isValid(certFile) &&
							PropertyValidator.isValid(keyFile)) {

						SSLContext sslContext = SSLUtil.getSSLContext(caCertFile, certFile, keyFile, sslPassword);
						mongoClientOptions = builder
								.sslEnabled(true)
								.sslInvalidHostNameAllowed(true)
								.sslContext(sslContext)
								.serverSelectionTimeout(700)
								.build();
					} else {
						mongoClientOptions = builder
								.serverSelectionTimeout(700)
								.build();
					}
				} else if (env.getProperty("maintenance") != null && env.getProperty("maintenance").equals("true")) {
					mongoClientOptions = builder.serverSelectionTimeout(100).build();
				}

				if (env.getProperty("mongo.user") != null &&
						env.getProperty("mongo.pass") != null &&
						env.getProperty("mongo.url1").contains("://")
				) {
					String url = env.getProperty("mongo.url1").toString();
					url = url.replace("<user>", env.getProperty("mongo.user"));
					url = url.replace("<password>", env.getProperty("mongo.pass"));
					url = url.replace("<db>", env.getProperty("mongo.db"));
					MongoClientURI uri = new MongoClientURI(url, builder);
					mongoClient = new MongoClient(uri);
				} else {
					// plain host/port pair without credentials; the second host and the port are optional
					int plainPort = Integer.parseInt(PropertyValidator.isValid(env.getProperty("mongo.port")) ? env.getProperty("mongo.port") : "27017");
					// One or two seed addresses share a single port. With mongo.port unset and
					// mongo.url2 set, both hosts use 27017.
					List<ServerAddress> seeds = new java.util.ArrayList<>(Arrays.asList(new ServerAddress(env.getProperty("mongo.url1"), plainPort)));
					if (PropertyValidator.isValid(env.getProperty("mongo.url2"))) {
						seeds.add(new ServerAddress(env.getProperty("mongo.url2"), plainPort));
					}
					mongoClient = new MongoClient(seeds, mongoClientOptions);
				}

				return mongoClient;
			} catch (Exception ex) {
				// Any failure while building, such as unreadable certificates, a malformed URI or
				// a non-numeric port, is logged. A client aimed at an empty host on port 0 is
				// returned with the last built options, so this method does not throw.
				LOGGER.error(StringUtils.getTraceString(ex));
				return new MongoClient(new ServerAddress("", 0), mongoClientOptions);
			}
		}

		@Bean
		public MongoExceptionTranslator exceptionTranslator() {
			return new MongoExceptionTranslator();
		}

		@Bean
		public LoggingEventListener logginEventListener() {
			// The listener registered under the LoggingEventListener type is an EntityInterceptor.
			return new EntityInterceptor();
		}

		@Bean
		public BacklogItemInterceptor backlogItemLoggingEventListener() {
			return new BacklogItemInterceptor();
		}
		@Bean
		public GridFsTemplate gridFsTemplate() throws Exception {
			// Map keys containing dots are written with the replacement text, so key "a.b" is
			// stored as field "a__DOT__b".
			MappingMongoConverter mappingMongoConverter = mappingMongoConverter();
			mappingMongoConverter.setMapKeyDotReplacement("__DOT__");
			return new GridFsTemplate(mongoDbFactory(), mappingMongoConverter);
		}

		@Bean
		public JdkMongoSessionConverter jdkMongoSessionConverter() {
			return new JdkMongoSessionConverter();
		}

		@Bean
		public CookieSerializer cookieSerializer() {
			DefaultCookieSerializer serializer = new DefaultCookieSerializer();
			// Session cookie keeps the servlet name JSESSIONID with path "/" so it covers every
			// URL.
			serializer.setCookieName("JSESSIONID");
			serializer.setCookiePath("/");
			// A cookie domain is set only when app.env is exactly "prod"; every other environment
			// passes null and sets no domain.
			serializer.setDomainName(appEnv.equals("prod") ? domain : null);
			return serializer;
		}
	}

	/**
	 * Scans the package named aspect and turns on class-based proxies, so advice also applies to
	 * beans that implement no interface.
	 */
	@Configuration
	@ComponentScan(basePackages = {"aspect"})
	@EnableAspectJAutoProxy(proxyTargetClass = true)
	public
	class AspectConfig {
	}

	/**
	 * Supplies the current auditor for Mongo auditing by delegating each call to a fresh
	 * UsernameAuditorAware.
	 */
	@Component
	public class MongoAuditor implements AuditorAware<String> {

		@Override
		public String getCurrentAuditor() {
			return new UsernameAuditorAware().getCurrentAuditor();
		}
	}

	@Configuration
	public class JacksonConfig {

		@Bean
		public ObjectMapper buildObjectMapper() {
			// Properties whose value is null are left out of serialized JSON.
			return new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);
		}
	}

	/**
	 * Gate for every inbound STOMP frame: returning the message lets it through, while returning
	 * null drops it.
	 */
	@Component
	public class WebsocketChannelInterceptor implements ChannelInterceptor {

		@Autowired
		private UserRepository userRepository;

		@Autowired
		private SocketConnectionRepository socketConnectionRepository;

		@Override
		public Message<?> preSend(Message<?> message, MessageChannel channel) {
			// userName stays null when simpUser is absent or of another authentication type, so
			// token checks then fail. Each branch expects the principal to be a SecureUser.
			String userName = null;
			if (message.getHeaders().get("simpUser") instanceof UsernamePasswordAuthenticationToken) {
				userName = ((SecureUser) ((UsernamePasswordAuthenticationToken) message.getHeaders().get("simpUser")).getPrincipal()).getUsername();
			}
			if (message.getHeaders().get("simpUser") instanceof RememberMeAuthenticationToken) {
				userName = ((SecureUser) ((RememberMeAuthenticationToken) message.getHeaders().get("simpUser")).getPrincipal()).getUsername();
			}
			if (message.getHeaders().get("simpUser") instanceof OAuth2Authentication) {
				userName = ((SecureUser) ((OAuth2Authentication) message.getHeaders().get("simpUser")).getPrincipal()).getUsername();
			}

			StompHeaderAccessor headerAccessor = StompHeaderAccessor.wrap(message);
			// CONNECT and SEND pass only if the frame carries a token header whose first value
			// equals the authenticated user name. For example, user "ann" with token "ann" passes,
			// but token "bob" returns null.
			if (StompCommand.CONNECT.equals(headerAccessor.getCommand())) {
				String token = (String) headerAccessor.getNativeHeader("token").get(0);
				if (PropertyValidator.isValid(token) && token.equals(userName)) {
					return message;
				}
			} else if (StompCommand.SEND.equals(headerAccessor.getCommand())) {
				String token = (String) headerAccessor.getNativeHeader("token").get(0);
				if (PropertyValidator.isValid(token) && token.equals(userName)) {
					return message;
				}
			} else if (StompCommand.SUBSCRIBE.equals(headerAccessor.getCommand())) {
				List<String> boardIdList = headerAccessor.getNativeHeader("boardId");
				String destination = String.valueOf(message.getHeaders().get("simpDestination"));
				// The company id is the last path segment of the destination, e.g. "/topic/x/c42"
				// gives "c42".
				String cid = destination.substring(destination.lastIndexOf("/") + 1, destination.length());
				// Subscription is refused unless the user belongs to the company with that id.
				User user = userRepository.findByUserCompanies_Company_IdAndUserName(cid, userName);
				if (user == null) {
					return null;
				}

				// Records which company, and optionally which board, this session listens to,
				// keyed by session id for the later delete.
				SocketConnection sc = new SocketConnection();
				sc.setSessionId(headerAccessor.getSessionId());
				sc.setCompanyId(cid);

				if (PropertyValidator.isValid(boardIdList)) {
					// Only the first boardId header value is stored.
					sc.setBoardId(String.valueOf(boardIdList.get(0)));
				}

				sc.setCreatedAt(new Date());
				socketConnectionRepository.save(sc);
				return message;
			} else if (StompCommand.DISCONNECT.equals(headerAccessor.getCommand())) {
				// DISCONNECT removes every record for the session and is let through without a
				// user check.
				socketConnectionRepository.deleteBySessionId(headerAccessor.getSessionId());
				return message;
			}
			// Any other command is dropped.
			return null;
		}

		@Override
		public void postSend(Message<?> message, MessageChannel channel, boolean sent) {

		}

		@Override
		public void afterSendCompletion(Message<?> message, MessageChannel channel, boolean sent, Exception ex) {

		}

		@Override
		public boolean preReceive(MessageChannel channel) {
			return true;
		}

		@Override
		public Message<?> postReceive(Message<?> message, MessageChannel channel) {
			return message;
		}

		@Override
		public void afterReceiveCompletion(Message<?> message, MessageChannel channel, Exception ex) {

		}
	}

	@Configuration
	@EnableWebSocketMessageBroker
	@EnableScheduling
	public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

		@Autowired
		private WebsocketChannelInterceptor websocketChannelInterceptor;

		@Override
		public void configureMessageBroker(MessageBrokerRegistry config) {
			// An in-memory broker serves "/topic" destinations; frames sent to "/websocket/..." go
			// to application handlers.
			config.enableSimpleBroker("/topic");
			config.setApplicationDestinationPrefixes("/websocket");
		}

		@Override
		public void registerStompEndpoints(StompEndpointRegistry registry) {
			// SockJS lets clients fall back to other transports when a raw WebSocket is
			// unavailable.
			registry.addEndpoint("/socket-connection").withSockJS();
		}

		@Override
		public void configureWebSocketTransport(WebSocketTransportRegistration registry) {
		}

		@Override
		public boolean configureMessageConverters(List<MessageConverter> messageConverters) {
			// Returning false keeps Spring's default converters; none are added here.
			return false;
		}

		@Override
		public void configureClientInboundChannel(ChannelRegistration registration) {
			// Only the client inbound channel is intercepted; outbound frames pass unchanged.
			registration.setInterceptors(websocketChannelInterceptor);
		}

		@Override
		public void configureClientOutboundChannel(ChannelRegistration registration) {

		}

		@Override
		public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {

		}

		@Override
		public void addReturnValueHandlers(List<HandlerMethodReturnValueHandler> returnValueHandlers) {

		}
	}

	@Bean
	RmiServiceExporter exporter(PushRmiServiceImpl implementation) {
		// exported only when not a local deployment
		if (!env.getProperty("isLocalDeployment").equals("true")) {
			Class<PushRmiService> serviceInterface = PushRmiService.class;

			RmiServiceExporter exporter = new RmiServiceExporter();
			exporter.setServiceInterface(serviceInterface);
			exporter.setService(implementation);
			exporter.setServiceName(serviceInterface.getSimpleName());
			exporter.setRegistryPort(1099);
			return exporter;
		} else {
			return null;
		}
	}

	@ConditionalOnProperty(matchIfMissing = false, name = "server.ssl.keyStore")
	@Bean
	public EmbeddedServletContainerFactory servletContainer() {
		TomcatEmbeddedServletContainerFactory tomcat = new TomcatEmbeddedServletContainerFactory() {
			@Override
			protected void postProcessContext(Context context) {
				SecurityConstraint securityConstraint = new SecurityConstraint();
				securityConstraint.setUserConstraint("CONFIDENTIAL");
				SecurityCollection collection = new SecurityCollection();
				collection.addPattern("/*");
				securityConstraint.addCollection(collection);
				context.addConstraint(securityConstraint);
			}
		};
		// The extra HTTP connector is added only when a redirect port is configured.
		if (env.getProperty("redirect.from.http.server.port") != null) {
			tomcat.addAdditionalTomcatConnectors(createHttpConnector());
		}
		return tomcat;
	}

	@ConditionalOnProperty(matchIfMissing = false, name = "redirect.from.http.server.port")
	private Connector createHttpConnector() {
		// HTTP connector on redirect.from.http.server.port that redirects to server.port; for
		// example, 80 redirects to 443. Both properties must be numeric.
		Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
		connector.setScheme("http");
		connector.setSecure(false);
		connector.setPort(Integer.parseInt(env.getProperty("redirect.from.http.server.port").toString()));
		connector.setRedirectPort(Integer.parseInt(env.getProperty("server.port").toString()));
		return connector;
	}

	// limits the size of uploaded files and requests
	@Bean
	public MultipartConfigElement multipartConfigElement() {

		MultipartConfigFactory factory = new MultipartConfigFactory();

		// Caps each uploaded file and the whole multipart request at 10 MB each.
		factory.setMaxFileSize("10MB");
		factory.setMaxRequestSize("10MB");

		return factory.createMultipartConfig();

	}

	/**
	 * Reports whether the zstd stream class is on the classpath, which the zstd compressor chosen
	 * in mongo() depends on.
	 */
	public static void main(String[] args) {
		try {
			// Try to load the class
			Class.forName("com.github.luben.zstd.ZstdInputStream");
			System.out.println("ZstdInputStream loaded");
		} catch (ClassNotFoundException e) {
			System.err.println("Class not found: " + e.getMessage());
		}
	}
}
