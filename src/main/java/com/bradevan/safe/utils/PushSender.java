/*
 * Delivers push messages through a Spring STOMP message broker, either on this node or, in
 * multi-node mode, by posting the message over HTTP to each known peer node. The constructor
 * stores the injected broker and Environment in static fields, and a setter stores the repository,
 * so the static send methods work once Spring has built the bean. sendMsg picks the path from
 * multiNode: single-node sends straight to the broker topic for cid, and multi-node starts one
 * PushThread per peer IP other than 127.0.0.1. Each thread posts to the peer's /peer/push path
 * with the Base64-encoded cid. It counts failures per peer in mapCount and, after more than three
 * failures, drops that peer from appInitConfig and saves it.
 */
package com.bradevan.safe.utils;

import com.bradevan.safe.persistence.entity.AppInitConfig;
import com.bradevan.safe.persistence.repository.AppInitConfigRepository;
import com.bradevan.safe.vos.PushMessage;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Component;

@Component
public class PushSender {

    @Autowired
    private static SimpMessagingTemplate broker;

    @Autowired
    static AppInitConfigRepository appInitConfigRepository;

    /**
     * Setter injection fills the static repository field, which PushThread uses to save the node
     * list after dropping a failing peer.
     */
    @Autowired
    public void setInitConfigRepository(AppInitConfigRepository appInitConfigRepository) {
        PushSender.appInitConfigRepository = appInitConfigRepository;
    }

    /**
     * Peer addresses visited by sendMsg in multi-node mode; an entry without a port gets
     * server.port appended inside PushThread.
     */
    public static List<String> ipList = new ArrayList<>();
    /**
     * When false, sendMsg delivers only through the local broker and ipList is ignored.
     */
    public static boolean multiNode = false;
    /**
     * Must be set before any peer is dropped, because PushThread removes the address from its node
     * list and saves it through the repository.
     */
    public static AppInitConfig appInitConfig;
    /**
     * Failure count per peer address including port; it is not reset on success, only cleared when
     * the peer is removed, so four failures in total, however far apart, drop a peer.
     */
    public static Map<String, Integer> mapCount = new HashMap<>();
    private static final Logger LOGGER = LoggerFactory.getLogger(PushSender.class);

    // Initialize clients once during class loading
    private static CloseableHttpClient httpclient;
    private static PoolingHttpClientConnectionManager connManager;
    @Autowired
    private static Environment env;

    static {
        // Builds one pooled HTTP client at class load, shared by every PushThread; if building
        // fails the error is only logged and httpclient stays null, so each later peer post throws
        // and is counted as a failure.
        try {
            // Build SSL context with the default trust material
            SSLContext sslContext = SSLContexts.createDefault();

            // Verify host names against the certificates
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext,
                    SSLConnectionSocketFactory.getDefaultHostnameVerifier());

            // The registry maps the http and https schemes to socket factories; the peer posts in
            // this class use http URLs.
            connManager = new PoolingHttpClientConnectionManager(
                    RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("http", PlainConnectionSocketFactory.getSocketFactory())
                            .register("https", new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier()))
                            .build());

            // Set connection pool settings
            connManager.setMaxTotal(1000);
            // At most 1000 pooled connections overall and 50 per peer route, so a 51st concurrent
            // post to one peer waits for a free connection, up to the connection-request timeout.
            connManager.setDefaultMaxPerRoute(50);

            // Timeout settings
            int timeout = 5;
            // timeout * 1000 turns 5 seconds into the milliseconds used for connecting, waiting on
            // the pool and reading the socket.
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(timeout * 1000)
                    .setConnectionRequestTimeout(timeout * 1000)
                    .setSocketTimeout(timeout * 1000)
                    .build();

            httpclient = HttpClients.custom()
                    .setDefaultRequestConfig(config)
                    .setSSLSocketFactory(sslsf)
                    .setConnectionManager(connManager)
                    .build();

        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }
    }

    /**
     * Spring calls this constructor and it publishes the broker and Environment to the static
     * fields that sendPushMsg and PushThread read.
     */
    @Autowired
    public PushSender(SimpMessagingTemplate broker, Environment env) {
        PushSender.broker = broker;
        PushSender.env = env;
    }

    /**
     * Exceptions here are only logged, so callers never see a delivery failure; each thread
     * handles its own peer errors.
     */
    public static void sendMsg(String cid, String msg) {
        try {
            if (!multiNode)
                sendPushMsg(cid, msg);
            else {
                for (String ip: ipList) {
                    // Loopback entries are skipped, and the local broker is not called directly in
                    // this branch.
                    if (!ip.equals("127.0.0.1")) {
                        PushThread pushThread = new PushThread(cid, msg, env.getProperty("isLocalDeployment"), ip);
                        Thread t = new Thread(pushThread);
                        t.start();
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage());
        }
    }

    /**
     * Does nothing when there is no user context; otherwise it uses that context's current company
     * ID as cid.
     */
    public static void sendMsg(String msg) {
        if (UserContextUtil.getUserContext() != null) {
            sendMsg(UserContextUtil.getUserContext().getCurrentCompanyId(), msg);
        }
    }

    /**
     * The topic is /topic/synitem/ plus cid, e.g. cid "abc" goes to /topic/synitem/abc; a null msg
     * sends nothing.
     */
    public static void sendPushMsg(String cid, String msg) {
        if (msg != null) {
            broker.convertAndSend("/topic/synitem/" + cid, new PushMessage(msg));
        }
    }

    /**
     * Unlike the other senders, this one has no null check and sends to one shared topic rather
     * than a per-cid one.
     */
    public static void sendPushMsgForGamePlay(String msg) {
        broker.convertAndSend("/topic/gameplay/", new PushMessage(msg));
    }

    /**
     * Sends only when msg is non-null and PropertyValidator.isValid accepts the current user
     * context.
     */
    public static void sendPushMsg(String msg) {
        if (msg != null) {
            if (PropertyValidator.isValid(UserContextUtil.getUserContext())) {
                broker.convertAndSend("/topic/synitem/" + UserContextUtil.getUserContext().getCurrentCompanyId(), new PushMessage(msg));
            }
        }
    }

    /**
     * One-shot task that posts a single message to one peer; it reads env, httpclient, mapCount,
     * appInitConfig and the repository from the outer class's static fields.
     */
    static class PushThread implements Runnable {

        private String msg;
        private String cid;
        private String localdep;
        private String pushIp;

        public PushThread(String cid, String msg, String localdep, String pushIp) {
            this.cid = cid;
            this.msg = msg;
            this.localdep = localdep;
            this.pushIp = pushIp;
        }

        public static void main(String[] args) {
            String cid = "5eaa9d111c08b117dbf79c58";
            System.out.println(Base64.getEncoder().withoutPadding().encodeToString(cid.getBytes()));
        }

        @Override
        public void run() {
            // Read on each run, so a peer listed without a port is reached on this node's own
            // server.port.
            String port = env.getProperty("server.port");
            try {
                String encodedString;

                if (!pushIp.contains(":")) {
                    pushIp = pushIp + ":" + port;
                }

                // cid is turned into bytes with the default charset and Base64-encoded without '='
                // padding before it goes into the path.
                encodedString = Base64.getEncoder().withoutPadding().encodeToString(cid.getBytes());
                HttpPost httpPost = new HttpPost("http://" + pushIp + "/peer/push/" + encodedString);

                StringEntity entity = new StringEntity(this.msg, "UTF-8");
                httpPost.setEntity(entity);

                // The response is closed at once so its connection returns to the pool; only
                // exceptions reach the failure branch.
                httpclient.execute(httpPost).close();
            } catch (Exception e) {
                // Remove the node only after repeated errors
                int count = mapCount.containsKey(pushIp) ? mapCount.get(pushIp) : 0;
                // Counts are keyed by the address with its port; the fourth failure raises the
                // count to 4, which passes the > 3 check.
                mapCount.put(pushIp, count + 1);
                if (mapCount.get(pushIp) > 3) {
                    // The stored node list holds addresses without the port, so the appended port
                    // is stripped before removal; ipList itself is not changed here.
                    appInitConfig.getNodeIps().remove(pushIp.replace(":" + port, ""));
                    appInitConfigRepository.save(appInitConfig);
                    // Clearing the count lets the address start again from zero if it is added
                    // back later.
                    mapCount.remove(pushIp);
                    LOGGER.error("==== Host Address" + pushIp + " Removed ====================");
                }
                LOGGER.error("Sending push to IP: " + pushIp + " Error msg:" + e.getMessage());
            }
        }
    }
}
