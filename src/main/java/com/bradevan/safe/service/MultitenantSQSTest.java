package com.bradevan.safe.service;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Standalone poller that drains each MessageGroupId of a FIFO queue on its own worker, so messages
 * within one group are handled one at a time, in arrival order.
 */
public class MultitenantSQSTest {
    private static final String QUEUE_URL = "https://sqs.us-east-1.amazonaws.com/123456789012/jira.fifo";

    public static void main(String[] args) {
        AmazonSQS sqs = AmazonSQSClientBuilder.standard()
                .withRegion("us-east-1")
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("xxxxxx", "xxxxxxxx")))
                .build();

        // At most ten groups run at once. Workers for further groups wait in the executor's queue.
        ExecutorService executor = Executors.newFixedThreadPool(10); // Limit concurrent groups to 10

        // Tracking active groups (MessageGroupId)
        ConcurrentMap<String, BlockingQueue<Message>> groupQueues = new ConcurrentHashMap<>();
        // A key here means a worker is draining that group. computeIfAbsent submits a new worker
        // only when the key is missing.
        ConcurrentMap<String, Boolean> activeGroups = new ConcurrentHashMap<>();

        while (true) {
            // Read messages from the queue
            ReceiveMessageRequest receiveRequest = new ReceiveMessageRequest(QUEUE_URL)
                    .withMaxNumberOfMessages(10) // Read up to 10 messages
                    .withWaitTimeSeconds(10)     // Use long polling
                    .withAttributeNames("All")  // Ensure we get the message attributes
                    .withMessageAttributeNames("All");

            // Long polling waits up to 10 seconds. An empty batch just repeats the loop.
            List<Message> messages = sqs.receiveMessage(receiveRequest).getMessages();

            // Process messages grouped by MessageGroupId
            for (Message msg : messages) {
                // The MessageGroupId is returned only because "All" attributes are requested.
                // Messages without it are skipped, not deleted, so SQS redelivers them after the
                // visibility timeout.
                String groupId = msg.getAttributes().get("MessageGroupId");
                if (groupId == null) {
                    System.out.println("⚠️ No MessageGroupId for message: " + msg.getMessageId());
                    continue;
                }

                // Initialize queue for this group if not already
                groupQueues.putIfAbsent(groupId, new LinkedBlockingQueue<>());
                groupQueues.get(groupId).offer(msg);

                // If no thread is active for this group, start processing
                activeGroups.computeIfAbsent(groupId, k -> {
                    executor.submit(() -> processGroupMessages(groupId, groupQueues, activeGroups, sqs));
                    return true;
                });
            }
        }
    }

    private static void processGroupMessages(String groupId, ConcurrentMap<String, BlockingQueue<Message>> groupQueues,
                                             ConcurrentMap<String, Boolean> activeGroups, AmazonSQS sqs) {
        try {
            BlockingQueue<Message> queue = groupQueues.get(groupId);

            while (true) {
                // Fetch message from the group's queue (wait for 5 seconds before assuming no more work)
                Message msg = queue.poll(5, TimeUnit.SECONDS);
                if (msg == null) {
                    break; // No more messages, so exit loop for this group
                }

                // Process message
                System.out.println("✅ Processing group " + groupId + " message: " + msg.getBody());
                // A message is deleted only after it has been processed. If processing throws, the
                // loop ends and the undeleted messages are redelivered by SQS.
                sqs.deleteMessage(new DeleteMessageRequest(QUEUE_URL, msg.getReceiptHandle()));
                System.out.println("🗑️ Deleted message from group " + groupId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Removing the flag lets the next message for this group start a fresh worker. The
            // group's local queue stays in groupQueues.
            activeGroups.remove(groupId);
        }
    }
}
