/*
 * Builds the AWS SQS clients and polling setup from injected properties. The region and the static
 * access/secret key pair configure both a blocking and an asynchronous client, and the async
 * client drives the listener container factory, whose pollers run on their own thread pool. The
 * two webhook queue names are published as String beans, and a Gson instance is set up to turn
 * JSON into org.json JSONObject values.
 */
package com.bradevan.safe.config;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.AmazonSQSAsyncClientBuilder;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.aws.messaging.config.SimpleMessageListenerContainerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class SQSConfig {

    @Value("${sqs.aws.region}")
    private String region;
    
    @Value("${sqs.aws.accessKey}")
    private String accessKey;
    
    @Value("${sqs.aws.secretKey}")
    private String secretKey;
    
    @Value("${sqs.webhook.jira.queue.name}")
    private String jiraQueueName;
    
    @Value("${sqs.webhook.tfs.queue.name}")
    private String tfsQueueName;

    @Bean
    public AmazonSQS amazonSQS() {
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(accessKey, secretKey);
        return AmazonSQSClientBuilder.standard()
                .withRegion(region)
                .withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                .build();
    }

    @Bean
    public AmazonSQSAsync amazonSQSAsync() {
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(accessKey, secretKey);
        return AmazonSQSAsyncClientBuilder.standard()
                .withRegion(region)
                .withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                .build();
    }

    @Bean
    public SimpleMessageListenerContainerFactory simpleMessageListenerContainerFactory() {
        SimpleMessageListenerContainerFactory factory = new SimpleMessageListenerContainerFactory();
        // Listener containers built by this factory receive messages through the async client, not
        // the blocking one.
        factory.setAmazonSqs(amazonSQSAsync());
        // Up to 10 messages per receive call, which is the SQS per-request maximum, and each
        // receive waits up to 10 seconds for messages to arrive (long polling).
        factory.setMaxNumberOfMessages(10);
        factory.setWaitTimeOut(10);
        
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // ThreadPoolTaskExecutor adds threads beyond the 10 core ones only after 100 tasks are
        // queued, and it grows to at most 50. Past that point, tasks are rejected.
        executor.setCorePoolSize(10);
        executor.setMaxPoolSize(50);
        executor.setQueueCapacity(100);
        executor.setThreadNamePrefix("sqs-poller-");
        // The executor is created here rather than as a bean, so initialize must be called by
        // hand; without it there is no pool and submitting work fails.
        executor.initialize();
        
        factory.setTaskExecutor(executor);
        return factory;
    }
    
    /**
     * There are two String beans in the context, so consumers must select these by bean name.
     */
    @Bean
    public String jiraQueueName() {
        return jiraQueueName;
    }
    
    @Bean
    public String tfsQueueName() {
        return tfsQueueName;
    }

    @Bean
    public Gson gson() {
        // Writes the parsed element back out as JSON text and reparses it as a JSONObject; only
        // deserialization is customized.
        JsonDeserializer<JSONObject> jsonObjectDeserializer = (json, typeOfT, context) -> new JSONObject(json.toString());
        return new GsonBuilder()
                .registerTypeAdapter(JSONObject.class, jsonObjectDeserializer)
                .create();
    }
}
