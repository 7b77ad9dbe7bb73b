/*
 * Builds synchronous and asynchronous SQS clients from static region and key properties. It also
 * exposes the two webhook queue names as String beans and a Gson that can read org.json JSONObject
 * values. The whole class is skipped when isLocalDeployment is true or the access key contains the
 * text named in the condition. Beans injecting these clients therefore exist only outside local
 * deployments.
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
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.cloud.aws.messaging.config.annotation.EnableSqs;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableSqs
@ConditionalOnExpression("!('${sqs.aws.accessKey}'.contains('xxxxxx') or ${isLocalDeployment})")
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
        // Both clients get the same static credentials in the same region, each wrapped in its own
        // provider.
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(accessKey, secretKey);
        return AmazonSQSClientBuilder
                .standard()
                .withRegion(region)
                .withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                .build();
    }

    @Bean
    public AmazonSQSAsync amazonSQSAsync() {
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(accessKey, secretKey);
        return AmazonSQSAsyncClientBuilder
                .standard()
                .withRegion(region)
                .withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                .build();
    }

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
        // Re-parses the JSON text of Gson's tree into a JSONObject, so {"a":1} becomes a
        // JSONObject with key a.
        JsonDeserializer<JSONObject> jsonObjectDeserializer = (json, typeOfT, context) -> new JSONObject(json.toString());
        return new GsonBuilder().registerTypeAdapter(JSONObject.class, jsonObjectDeserializer).create();
    }
}
