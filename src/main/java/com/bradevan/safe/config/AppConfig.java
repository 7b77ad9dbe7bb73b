/*
 * Builds the application's infrastructure from environment properties: a MongoDB client, a
 * MongoTemplate that turns duplicate-key failures into overwrites and sets up unique indexes,
 * Mongo-backed HTTP sessions and their cookie, background thread pools, Jackson settings,
 * STOMP-over-WebSocket messaging behind a channel interceptor, an RMI export and an
 * HTTPS-enforcing Tomcat factory. postConstruct copies the deployment flag, domain and environment
 * name into fields. The nested configuration classes are inner classes, so they read those fields
 * and the outer Environment directly, which means those properties must be set before their beans
 * are built. The WebSocket configuration installs the interceptor on the inbound channel, where it
 * authorizes CONNECT, SEND and SUBSCRIBE frames and records or removes socket connections in
 * Mongo.
 */
package com.bradevan.safe.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BulkWriteResult;
import com.mongodb.Mongo;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCompressor;
import com.mongodb.ServerAddress;
import com.bradevan.safe.config.interceptor.EntityInterceptor;
import com.bradevan.safe.persistence.entity.Item;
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

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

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
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.AuditorAware;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.config.AbstractMongoConfiguration;
import org.springframework.data.mongodb.config.EnableMongoAuditing;
import org.springframework.data.mongodb.core.BulkOperations;
import org.springframework.data.mongodb.core.IndexOperations;
import org.springframework.data.mongodb.core.MongoExceptionTranslator;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.mongodb.gridfs.GridFsTemplate;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.converter.MessageConverter;
import org.springframework.messaging.handler.invocation.HandlerMethodArgumentResolver;
import org.springframework.messaging.handler.invocation.HandlerMethodReturnValueHandler;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.remoting.rmi.RmiServiceExporter;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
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
    @Autowired
    private Environment env;
    /**
     * Stays false until postConstruct runs; when true, mongo() takes the TLS-capable local branch
     * and exporter() returns no exporter.
     */
    private boolean isLocalDeployment=false;
    /**
     * Used as the session cookie domain, but only when appEnv is "prod".
     */
    private String domain;
    private String appEnv;
    private static final Logger LOGGER = LoggerFactory.getLogger(AppConfig.class);
    private static final Logger LOGGERQUERY = LoggerFactory.getLogger("dbquery");

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    /**
     * A separately named client with bounded timeouts: 5 s to connect and 10 s per read. Injection
     * points must ask for this bean name to get it instead of the unnamed RestTemplate above.
     */
    @Bean(name = "langfuseRestTemplate")
    public RestTemplate langfuseRestTemplate() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(5000);
        factory.setReadTimeout(10000);
        return new RestTemplate(factory);
    }

    @PostConstruct
    public void postConstruct() {
        // equals is called on the property value, so isLocalDeployment must be defined; any value
        // other than exactly "true" counts as false.
        isLocalDeployment = env.getProperty("isLocalDeployment").equals("true");
        domain=env.getProperty("server.domain");
        appEnv=env.getProperty("app.env");
    }

    /**
     * AbstractMongoConfiguration builds the database factory and mapping converter from mongo()
     * and getDatabaseName(). Auditing here leaves last-modified fields unset on first insert, and
     * HTTP sessions are stored in Mongo.
     */
    @Configuration
    @EnableMongoAuditing(modifyOnCreate = false)
    @EnableMongoHttpSession
    public class MongoConfig extends AbstractMongoConfiguration {

        /**
         * Defaults to on; the setter only has an effect if it is called before mongo() builds the
         * client options.
         */
        private boolean enableCompression = true;

        public void setEnableCompression(boolean enableCompression) {
            this.enableCompression = enableCompression;
        }

        @Override
        protected String getDatabaseName() {
            // The same mongo.db value is substituted into URI templates and appended to built
            // connection strings in mongo().
            return env.getProperty("mongo.db");
        }

        /**
         * First picks client options, then connects in one of three ways: a URI template in
         * mongo.url1 when it contains a scheme, a built URI with encoded credentials when url1 is
         * a bare host, or a plain seed list without credentials. Exceptions are logged as a stack
         * trace.
         */
        @Override
        public Mongo  mongo() {

            MongoClient mongoClient = null;
            MongoClientOptions.Builder builder = MongoClientOptions.builder();
            MongoClientOptions mongoClientOptions = null;

            if(!enableCompression) {
                mongoClientOptions = builder.serverSelectionTimeout(2000).build();
            } else {
                // zstd at level 6 is offered to the server, with a 2 s server-selection timeout.
                // The builder keeps this compressor list, so later build() calls on the same
                // builder still include it.
                mongoClientOptions = builder.compressorList(Arrays.asList(MongoCompressor.createZstdCompressor().withProperty("level", 6))).serverSelectionTimeout(2000).build();
            }

            try {

                // The builder is reused, so local options keep the compression chosen above. For
                // example, a local run with all three certificate paths ends up with zstd, TLS and
                // a 700 ms selection timeout.
                if(isLocalDeployment) {

                    String caCertFile = env.getProperty("ca.certificate.path");
                    String certFile = env.getProperty("certificate.path");
                    String keyFile = env.getProperty("key.file.path");
                    // A missing or invalid password is passed to SSLUtil as an empty string rather
                    // than null.
                    String sslPassword = (PropertyValidator.isValid(env.getProperty("ssl.password"))) ? env.getProperty("ssl.password") : "";

                    // TLS is enabled only when all three certificate paths are valid; if any one
                    // is missing, the connection is plain with the same 700 ms timeout.
                    if(PropertyValidator.isValid(caCertFile) && PropertyValidator.isValid(certFile) && PropertyValidator.isValid(keyFile)) {
                        SSLContext sslContext = SSLUtil.getSSLContext(caCertFile, certFile, keyFile, sslPassword);
                        mongoClientOptions = builder.sslEnabled(true).sslInvalidHostNameAllowed(true).sslContext(sslContext).serverSelectionTimeout(700).build();
                    }
                    else {
                        mongoClientOptions = builder.serverSelectionTimeout(700).build();
                    }
                }
                else if(env.getProperty("maintenance") != null && env.getProperty("maintenance").equals("true")) {
                    mongoClientOptions = builder.serverSelectionTimeout(100).build();
                }

                if (env.getProperty("mongo.user") != null && env.getProperty("mongo.pass") != null && env.getProperty("mongo.url1") != null && env.getProperty("mongo.url1").contains("://")) {

                    String str = env.getProperty("mongo.url1").toString();
                    str = str.replace("<user>", env.getProperty("mongo.user"));
                    str = str.replace("<password>", env.getProperty("mongo.pass"));
                    str = str.replace("<db>", env.getProperty("mongo.db"));
                    MongoClientURI uri = new MongoClientURI(str, builder);
                    mongoClient = new MongoClient(uri);
                } else if(env.getProperty("mongo.user") != null && env.getProperty("mongo.pass") != null && env.getProperty("mongo.db") != null && env.getProperty("mongo.url1") != null && !env.getProperty("mongo.url1").contains("://")) {

                    // url1 here is a bare host name, and the connection string is built by hand;
                    // authentication goes against mongo.authdb, falling back to "admin".
                    String authDb = PropertyValidator.isValid(env.getProperty("mongo.authdb")) ? env.getProperty("mongo.authdb") : "admin";
                    LOGGER.info("Connecting to MongoDB with credentials, authDb: " + authDb + " user: " + env.getProperty("mongo.user"));
                    String host1 = env.getProperty("mongo.url1");
                    String host2 = env.getProperty("mongo.url2");
                    // One port applies to both hosts, with 27017 used when mongo.port is missing
                    // or invalid.
                    String port = PropertyValidator.isValid(env.getProperty("mongo.port")) ? env.getProperty("mongo.port") : "27017";
                    String user = env.getProperty("mongo.user");
                    String pass = env.getProperty("mongo.pass");
                    String db = env.getProperty("mongo.db");

                    // Encoding keeps reserved characters from breaking the URI: a password
                    // "p@ss:1" becomes "p%40ss%3A1". URLEncoder also turns spaces into '+'. If
                    // encoding throws, the raw values are used.
                    try {
                        user = java.net.URLEncoder.encode(user, "UTF-8");
                        pass = java.net.URLEncoder.encode(pass, "UTF-8");
                    } catch (UnsupportedEncodingException encEx) {
                        LOGGER.error("Failed to URL-encode MongoDB credentials", encEx);
                    }

                    // With host1 "a", host2 "b" and port 27017, this yields "a:27017,b:27017".
                    String hosts = host1 + ":" + port;
                    if (PropertyValidator.isValid(host2)) {
                        hosts += "," + host2 + ":" + port;
                    }
                    String connStr = "mongodb://" + user + ":" + pass + "@" + hosts + "/" + db + "?authSource=" + authDb;

                    String replicaSet = env.getProperty("mongo.replicaset");
                    if (PropertyValidator.isValid(replicaSet)) {
                        connStr += "&replicaSet=" + replicaSet;
                    }

                    // Only host, database and authSource are logged; the user and password are
                    // masked.
                    LOGGER.info("MongoDB connection string (credentials hidden): mongodb://****:****@" + hosts + "/" + db + "?authSource=" + authDb);
                    MongoClientURI uri = new MongoClientURI(connStr, builder);
                    mongoClient = new MongoClient(uri);
                } else {
                    // Reached when the user, password or database is missing, or url1 is absent.
                    // The host is used directly with the already-built options rather than the
                    // builder.
                    LOGGER.info("Connecting to MongoDB without credentials");
                    // A non-numeric mongo.port throws NumberFormatException here, which the catch
                    // below logs.
                    int plainPort = Integer.parseInt(PropertyValidator.isValid(env.getProperty("mongo.port")) ? env.getProperty("mongo.port") : "27017");
                    // Copied into an ArrayList because Arrays.asList is fixed-size and the
                    // optional second seed must be appended.
                    List<ServerAddress> seeds = new java.util.ArrayList<>(Arrays.asList(new ServerAddress(env.getProperty("mongo.url1"), plainPort)));
                    if (PropertyValidator.isValid(env.getProperty("mongo.url2"))) {
                        seeds.add(new ServerAddress(env.getProperty("mongo.url2"), plainPort));
                    }
                    mongoClient= new MongoClient(seeds, mongoClientOptions);
                }

                return mongoClient;

            } catch(Exception ex) {
                LOGGER.error(StringUtils.getTraceString(ex));
            }

            return new MongoClient(new ServerAddress("", 0), mongoClientOptions);
        }

        /**
         * Converts driver exceptions into Spring DataAccessException types such as
         * DuplicateKeyException; the template overrides below rely on catching that type.
         */
        @Bean
        public MongoExceptionTranslator exceptionTranslator(){
            return new MongoExceptionTranslator();
        }

        /**
         * Registered as a mapping event listener, so Spring Data calls it for entity lifecycle
         * events on save and load.
         */
        @Bean
        public org.springframework.data.mongodb.core.mapping.event.LoggingEventListener logginEventListener() {
            return new EntityInterceptor();
        }

        @Bean
        public com.bradevan.safe.config.interceptor.BacklogItemInterceptor backlogItemLoggingEventListener() {
            return new com.bradevan.safe.config.interceptor.BacklogItemInterceptor();
        }

        @Bean
        public GridFsTemplate gridFsTemplate() throws Exception{
            MappingMongoConverter mappingMongoConverter = mappingMongoConverter();
            mappingMongoConverter.setMapKeyDotReplacement("__DOT__");
            return new TenantAwareGridFsTemplate(mongoDbFactory(), mappingMongoConverter);
        }

        /**
         * Sessions are stored using Java serialization, so session attributes must be
         * Serializable.
         */
        @Bean
        public JdkMongoSessionConverter jdkMongoSessionConverter() {
            return new JdkMongoSessionConverter();
        }

        /**
         * Builds an anonymous subclass in which every save and insert path ends in a try that
         * hands DuplicateKeyException to handleDuplicateKey, and bulk operations are wrapped. It
         * then makes sure the unique indexes that produce those exceptions exist.
         */
        @Bean
        public MongoTemplate mongoTemplate() throws Exception {
            MongoTemplate mongoTemplate = new TenantAwareMongoTemplate(mongoDbFactory(), mappingMongoConverter()) {
                @Override
                public void save(Object objectToSave) {
                    // The one-argument form resolves the mapped collection name and forwards to
                    // the overload below, so both forms get the duplicate-key handling.
                    save(objectToSave, getCollectionName(objectToSave.getClass()));
                }

                @Override
                public void save(Object objectToSave, String collectionName) {
                    try {
                        super.save(objectToSave, collectionName);
                    } catch (DuplicateKeyException e) {
                        handleDuplicateKey(objectToSave, collectionName, e);
                    }
                }

                // Same forwarding as save, so single-argument inserts are covered too.
                @Override
                public void insert(Object objectToSave) {
                    insert(objectToSave, getCollectionName(objectToSave.getClass()));
                }

                @Override
                public void insert(Object objectToSave, String collectionName) {
                    try {
                        super.insert(objectToSave, collectionName);
                    } catch (DuplicateKeyException e) {
                        handleDuplicateKey(objectToSave, collectionName, e);
                    }
                }

                // Resolves the collection name and forwards, so every bulk request goes through
                // the wrapper below.
                @Override
                public BulkOperations bulkOps(BulkOperations.BulkMode mode, Class<?> entityType) {
                    return bulkOps(mode, entityType, getCollectionName(entityType));
                }

                @Override
                public BulkOperations bulkOps(BulkOperations.BulkMode mode, Class<?> entityType, String collectionName) {
                    // The wrapper forwards each queued operation to the real BulkOperations and
                    // returns itself, so chained calls stay on the wrapper and end in its
                    // execute().
                    BulkOperations delegate = super.bulkOps(mode, entityType, collectionName);
                    return new BulkOperations() {
                        @Override
                        public BulkOperations insert(Object documents) {
                            delegate.insert(documents);
                            return this;
                        }

                        @Override
                        public BulkOperations insert(List<? extends Object> documents) {
                            delegate.insert(documents);
                            return this;
                        }

                        @Override
                        public BulkOperations updateOne(Query query, Update update) {
                            delegate.updateOne(query, update);
                            return this;
                        }

                        @Override
                        public BulkOperations updateMulti(Query query, Update update) {
                            delegate.updateMulti(query, update);
                            return this;
                        }

                        @Override
                        public BulkOperations upsert(Query query, Update update) {
                            delegate.upsert(query, update);
                            return this;
                        }

                        @Override
                        public BulkOperations remove(Query query) {
                            delegate.remove(query);
                            return this;
                        }

                        @Override
                        public BulkOperations remove(List<Query> queries) {
                            delegate.remove(queries);
                            return this;
                        }

                        @Override
                        public BulkWriteResult execute() {
                            try {
                                // A DuplicateKeyException is logged and the method returns null
                                // instead of a result, so callers must allow for a null return.
                                return delegate.execute();
                            } catch (DuplicateKeyException e) {
                                LOGGER.error("Bulk operation duplicate key error (handled): " + e.getMessage());
                                return null;
                            }
                        }

                        @Override
                        public BulkOperations updateOne(List<org.springframework.data.util.Pair<Query, Update>> updates) {
                            delegate.updateOne(updates);
                            return this;
                        }

                        @Override
                        public BulkOperations updateMulti(List<org.springframework.data.util.Pair<Query, Update>> updates) {
                            delegate.updateMulti(updates);
                            return this;
                        }

                        @Override
                        public BulkOperations upsert(List<org.springframework.data.util.Pair<Query, Update>> updates) {
                            delegate.upsert(updates);
                            return this;
                        }
                    };
                }

                // For an Item with a composite id, it looks up the existing document by that
                // field, fetching only _id, copies that _id onto the incoming object and saves it.
                // For example, an existing _id "abc" makes the save replace document "abc" with
                // the new content. BacklogItem uses compositeAlmId from genCompositeAlmId the same
                // way. Anything else, or a case where no match is found, rethrows the original
                // exception.
                private void handleDuplicateKey(Object objectToSave, String collectionName, DuplicateKeyException e) {
                    if (objectToSave instanceof Item) {
                        Item item = (Item) objectToSave;
                        if (item.getCompositeJiraId() != null) {
                            Query query = new Query(Criteria.where("compositeJiraId").is(item.getCompositeJiraId()));
                            query.fields().include("_id");
                            Item existing = findOne(query, Item.class, collectionName);
                            if (existing != null) {
                                item.setId(existing.getId());
                                // super.save skips the overriding save, so a second failure here
                                // propagates instead of re-entering this handler.
                                super.save(item, collectionName);
                                LOGGER.error("Duplicate key handled by overwrite for: " + item.getCompositeJiraId());
                                return;
                            }
                        }
                    }
                    if (objectToSave instanceof com.bradevan.safe.persistence.entity.BacklogItem) {
                        com.bradevan.safe.persistence.entity.BacklogItem backlogItem = (com.bradevan.safe.persistence.entity.BacklogItem) objectToSave;
                        String compositeAlmId = backlogItem.genCompositeAlmId();
                        if (compositeAlmId != null) {
                            Query query = new Query(Criteria.where("compositeAlmId").is(compositeAlmId));
                            query.fields().include("_id");
                            com.bradevan.safe.persistence.entity.BacklogItem existing =
                                findOne(query, com.bradevan.safe.persistence.entity.BacklogItem.class, collectionName);
                            if (existing != null) {
                                backlogItem.setId(existing.getId());
                                super.save(backlogItem, collectionName);
                                LOGGER.error("Duplicate key handled by overwrite for backlogItem: " + compositeAlmId);
                                return;
                            }
                        }
                    }
                    throw e;
                }
            };

            // Runs while the bean is being created, so the database is contacted at startup. The
            // index is matched by name only, and failures are logged without stopping startup.
            try {
                IndexOperations indexOps = mongoTemplate.indexOps("item");
                boolean indexExists = indexOps.getIndexInfo().stream()
                    .anyMatch(info -> "compositeJiraId".equals(info.getName()));
                if(!indexExists) {
                    LOGGER.debug("creating unique index for item collection");
                    // Unique makes a repeated compositeJiraId raise the DuplicateKeyException
                    // handled above. Sparse leaves out documents without the field, so any number
                    // of items can lack it.
                    indexOps.ensureIndex(new Index().on("compositeJiraId", Sort.Direction.ASC).unique().sparse().named("compositeJiraId"));
                } else {
                    LOGGER.debug("unique index already exists");
                }
            } catch (Exception e) {
                LOGGER.error("Error creating unique index for item collection: " + e.getMessage());
            }

            try {
                IndexOperations backlogIndexOps = mongoTemplate.indexOps("backlogItem");
                boolean backlogIndexExists = backlogIndexOps.getIndexInfo().stream()
                    .anyMatch(info -> "compositeAlmId".equals(info.getName()));
                if(!backlogIndexExists) {
                    LOGGER.debug("creating unique index for backlogItem collection on compositeAlmId");
                    // Same scheme for backlogItem: unique on compositeAlmId, sparse so documents
                    // without it don't collide.
                    backlogIndexOps.ensureIndex(new Index().on("compositeAlmId", Sort.Direction.ASC).unique().sparse().named("compositeAlmId"));
                } else {
                    LOGGER.debug("backlogItem compositeAlmId unique index already exists");
                }
            } catch (Exception e) {
                LOGGER.error("Error creating unique index for backlogItem collection: " + e.getMessage());
            }

            return mongoTemplate;
        }

        @Bean
        public CookieSerializer cookieSerializer() {
            DefaultCookieSerializer serializer = new DefaultCookieSerializer();
            serializer.setCookieName("JSESSIONID");
            serializer.setCookiePath("/");
            // Only in prod is the cookie scoped to the configured domain; elsewhere a null domain
            // leaves it host-only. equals is called on appEnv, so app.env must be set.
            serializer.setDomainName(appEnv.equals("prod")?domain:null);
            return serializer;
        }
    }

    /**
     * Scans the "aspect" package and uses class-based proxies, so advice also applies to beans
     * that implement no interface.
     */
    @Configuration
    @ComponentScan(basePackages = "aspect")
    @EnableAspectJAutoProxy(proxyTargetClass = true)
    public class AspectConfig {
    }

    // Async executors for background work.
    @Configuration
    public class AsyncExecutorsConfig {

        /**
         * Extra threads beyond the 5 core threads start only after the 200-slot queue is full, and
         * the pool grows to at most 20. After that, the default policy rejects new tasks. On
         * shutdown it waits up to 30 s for queued work to finish.
         */
        @Bean(name = "langfuseTaskExecutor")
        public ThreadPoolTaskExecutor langfuseTaskExecutor() {
            ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
            executor.setCorePoolSize(5);
            executor.setMaxPoolSize(20);
            executor.setQueueCapacity(200);
            executor.setThreadNamePrefix("langfuse-async-");
            executor.setWaitForTasksToCompleteOnShutdown(true);
            executor.setAwaitTerminationSeconds(30);
            executor.initialize();
            return executor;
        }

        /**
         * When all 16 threads are busy and 500 tasks are queued, CallerRunsPolicy makes the
         * submitting thread run the task itself. This slows producers down instead of dropping
         * work. Shutdown waits up to 60 s.
         */
        @Bean(name = "almSyncTaskExecutor")
        public ThreadPoolTaskExecutor almSyncTaskExecutor() {
            ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
            executor.setCorePoolSize(4);
            executor.setMaxPoolSize(16);
            executor.setQueueCapacity(500);
            executor.setThreadNamePrefix("alm-sync-");
            executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
            executor.setWaitForTasksToCompleteOnShutdown(true);
            executor.setAwaitTerminationSeconds(60);
            executor.initialize();
            return executor;
        }

        /**
         * Same overflow behaviour as the previous pool: at 10 threads and 500 queued tasks, the
         * caller runs the task.
         */
        @Bean(name = "notificationTaskExecutor")
        public ThreadPoolTaskExecutor notificationTaskExecutor() {
            ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
            executor.setCorePoolSize(3);
            executor.setMaxPoolSize(10);
            executor.setQueueCapacity(500);
            executor.setThreadNamePrefix("notify-async-");
            executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
            executor.setWaitForTasksToCompleteOnShutdown(true);
            executor.setAwaitTerminationSeconds(30);
            executor.initialize();
            return executor;
        }
    }

    @Component
    public class MongoAuditor implements AuditorAware<String> {

        @Override
        public String getCurrentAuditor() {
            // A new UsernameAuditorAware is created on every call and its result returned; nothing
            // is kept between calls.
            return new UsernameAuditorAware().getCurrentAuditor();
        }
    }

    @Configuration
    public class JacksonConfig {

        @Bean
        public ObjectMapper buildObjectMapper(){
            // Null fields are left out of written JSON, and unknown properties in incoming JSON
            // are ignored instead of failing deserialization.
            ObjectMapper mapper=new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return mapper;
        }
    }

    /**
     * Sits on the inbound client channel. Returning null from preSend drops the frame, and
     * returning the message lets it through.
     */
    @Component
    public class WebsocketChannelInterceptor implements org.springframework.messaging.support.ChannelInterceptor {

        @org.springframework.beans.factory.annotation.Autowired
        private UserRepository userRepository;

        @org.springframework.beans.factory.annotation.Autowired
        private SocketConnectionRepository socketConnectionRepository;

        /**
         * The user name comes from the simpUser header when it is one of three authentication
         * types, and the principal is cast to SecureUser in each case. The frame is then judged by
         * its STOMP command. For example, CONNECT from user "alice" with token header "alice"
         * passes, while token "bob" is dropped.
         */
        @Override
        public Message<?> preSend(Message<?> message, MessageChannel messageChannel) {

            String userName = null;

            if (message.getHeaders().get("simpUser") instanceof UsernamePasswordAuthenticationToken) {

                UsernamePasswordAuthenticationToken u = (UsernamePasswordAuthenticationToken) message.getHeaders().get("simpUser");
                userName = ((SecureUser) u.getPrincipal()).getUsername();
            }
            if (message.getHeaders().get("simpUser") instanceof org.springframework.security.authentication.RememberMeAuthenticationToken) {

                org.springframework.security.authentication.RememberMeAuthenticationToken u = (org.springframework.security.authentication.RememberMeAuthenticationToken) message.getHeaders().get("simpUser");
                userName = ((SecureUser) u.getPrincipal()).getUsername();
            }
            if (message.getHeaders().get("simpUser") instanceof org.springframework.security.oauth2.provider.OAuth2Authentication) {

                org.springframework.security.oauth2.provider.OAuth2Authentication u = (org.springframework.security.oauth2.provider.OAuth2Authentication) message.getHeaders().get("simpUser");
                userName = ((SecureUser) u.getPrincipal()).getUsername();
            }

            StompHeaderAccessor headerAccessor = StompHeaderAccessor.wrap(message);
            if (org.springframework.messaging.simp.stomp.StompCommand.CONNECT.equals(headerAccessor.getCommand())) {

                // The client must send its own user name in a "token" native header; an invalid or
                // non-matching value drops the frame.
                String token = headerAccessor.getNativeHeader("token").get(0);
                if(PropertyValidator.isValid(token) && token.equals(userName)) {
                    return message;
                } else {
                    return null;
                }
            } else if (org.springframework.messaging.simp.stomp.StompCommand.SEND.equals(headerAccessor.getCommand())) {

                String token = headerAccessor.getNativeHeader("token").get(0);
                if(PropertyValidator.isValid(token) && token.equals(userName)) {
                    return message;
                } else {
                    return null;
                }
            } else if (org.springframework.messaging.simp.stomp.StompCommand.SUBSCRIBE.equals(headerAccessor.getCommand())) {

                List<String> boardIdList = headerAccessor.getNativeHeader("boardId");
                String destination= String.valueOf(message.getHeaders().get("simpDestination"));
                // The company id is the last path segment of the destination: "/topic/board/c42"
                // gives "c42".
                String cid = destination.substring(destination.lastIndexOf("/")+1, destination.length());

                // A subscription is allowed only if the user belongs to that company; otherwise
                // the frame is dropped and nothing is recorded.
                User user = userRepository.findByUserCompanies_Company_IdAndUserName(cid, userName);
                if(user == null) return null;

                SocketConnection sc = new SocketConnection();
                sc.setSessionId(headerAccessor.getSessionId());
                sc.setCompanyId(cid);
                // Only the first boardId header value is stored, and only when the list is valid.
                if(PropertyValidator.isValid(boardIdList)) sc.setBoardId(String.valueOf(boardIdList.get(0)));
                sc.setCreatedAt(new Date());
                socketConnectionRepository.save(sc);

                return message;
            } else if (org.springframework.messaging.simp.stomp.StompCommand.DISCONNECT.equals(headerAccessor.getCommand())) {

                // Removes every connection record for this session before the disconnect passes
                // through.
                socketConnectionRepository.deleteBySessionId(headerAccessor.getSessionId());

                return message;
            } else {
                // Any other command, UNSUBSCRIBE included, is dropped.
                return null;
            }
        }

        @Override
        public void postSend(Message<?> message, MessageChannel messageChannel, boolean b) {

        }

        @Override
        public void afterSendCompletion(Message<?> message, MessageChannel messageChannel, boolean b, Exception e) {

        }

        @Override

        public boolean preReceive(MessageChannel messageChannel) {
            // Returning true never blocks receive calls on this channel.
            return true;
        }

        @Override
        public Message<?> postReceive(Message<?> message, MessageChannel messageChannel) {
            return message;
        }

        @Override
        public void afterReceiveCompletion(Message<?> message, MessageChannel messageChannel, Exception e) {

        }
    }

    /**
     * A simple in-memory broker serves "/topic" subscriptions, client sends prefixed "/websocket"
     * go to application handlers, and clients connect through the SockJS endpoint
     * "/socket-connection".
     */
    @Configuration
    @EnableWebSocketMessageBroker
    @EnableScheduling
    public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

        @Autowired
        private WebsocketChannelInterceptor websocketChannelInterceptor;

        @Override
        public void configureMessageBroker(MessageBrokerRegistry config) {
            config.enableSimpleBroker("/topic");
            // A frame sent to "/websocket/x" reaches a handler mapped to "/x"; only "/topic/..."
            // destinations are handled by the broker.
            config.setApplicationDestinationPrefixes("/websocket");
        }

        @Override
        public void registerStompEndpoints(StompEndpointRegistry registry) {

            registry.addEndpoint("/socket-connection").withSockJS();
        }

        @Override
        public void configureWebSocketTransport(WebSocketTransportRegistration registry) {

        }

        @Override
        public void configureClientInboundChannel(ChannelRegistration registration) {

            // Every client frame passes through the interceptor's preSend before any handler or
            // the broker sees it.
            registration.setInterceptors(websocketChannelInterceptor);
        }

        @Override
        public void configureClientOutboundChannel(ChannelRegistration registration) {

        }

        @Override
        public void addArgumentResolvers(List<HandlerMethodArgumentResolver> list) {

        }

        @Override
        public void addReturnValueHandlers(List<HandlerMethodReturnValueHandler> list) {

        }

        @Override
        public boolean configureMessageConverters(List<MessageConverter> list) {
            // Returning false keeps Spring's default message converters.
            return false;
        }
    }

    @Bean
    RmiServiceExporter exporter(PushRmiServiceImpl implementation) {

        // Local deployments get no exporter; elsewhere the implementation is published under the
        // name "PushRmiService" on registry port 1099.
        if (env.getProperty("isLocalDeployment").equals("true")) {
            return null;
        } else {

            Class<PushRmiService> serviceInterface = PushRmiService.class;
            RmiServiceExporter exporter = new RmiServiceExporter();
            exporter.setServiceInterface(serviceInterface);
            exporter.setService(implementation);
            exporter.setServiceName(serviceInterface.getSimpleName());
            exporter.setRegistryPort(1099);
            return exporter;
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
        // The extra plain-HTTP connector is added only when a redirect source port is configured.
        if (PropertyValidator.isValid(env.getProperty("redirect.from.http.server.port"))) {
            tomcat.addAdditionalTomcatConnectors(createHttpConnector());
        }

        return tomcat;
    }

    @ConditionalOnProperty(matchIfMissing = false, name = "redirect.from.http.server.port")
    private Connector createHttpConnector() {

        Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
        connector.setScheme("http");
        connector.setSecure(false);
        // The connector listens in plain HTTP on this port and redirects to server.port. For
        // example, a request on 8080 goes to 8443 when those are the two values. A non-numeric
        // value fails at startup.
        connector.setPort(Integer.parseInt(env.getProperty("redirect.from.http.server.port").toString()));
        connector.setRedirectPort(Integer.parseInt(env.getProperty("server.port").toString()));
        return connector;
    }

    @Bean
    public MultipartConfigElement multipartConfigElement() {

        MultipartConfigFactory factory = new MultipartConfigFactory();
        // Both limits are 10MB, so the whole request is capped as well: two 6MB files in one
        // upload are rejected even though each is under the per-file limit.
        factory.setMaxFileSize("10MB");
        factory.setMaxRequestSize("10MB");
        return factory.createMultipartConfig();
    }

/**
 * Checks whether the zstd-jni stream class is on the classpath; the MongoDB driver needs it for
 * the zstd compressor configured in mongo().
 */
public static void main(String[] args) {
    try {
        Class.forName("com.github.luben.zstd.ZstdInputStream");
        System.out.println("ZstdInputStream loaded");
    } catch (ClassNotFoundException e) {
        System.err.println("Class not found: " + e.getMessage());
    }
}
}
