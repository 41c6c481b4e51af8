package com.qcloud.cmq.client.producer;

import com.qcloud.cmq.client.consumer.Broker;
import com.qcloud.cmq.client.exception.MQClientException;
import com.qcloud.cmq.client.exception.MQServerException;

import java.util.List;

/**
 * Stand-in for the CMQ client's producer (see the README): publishes to the in-memory {@link Broker}.
 */
public class Producer {

    private String nameServerAddress;
    private String secretId;
    private String secretKey;
    private String signMethod;
    private int retryTimesWhenSendFailed;
    private int requestTimeoutMS;
    private volatile boolean started;

    public void setNameServerAddress(String nameServerAddress) {
        this.nameServerAddress = nameServerAddress;
    }

    public void setSecretId(String secretId) {
        this.secretId = secretId;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setSignMethod(String signMethod) {
        this.signMethod = signMethod;
    }

    public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
        this.retryTimesWhenSendFailed = retryTimesWhenSendFailed;
    }

    public void setRequestTimeoutMS(int requestTimeoutMS) {
        this.requestTimeoutMS = requestTimeoutMS;
    }

    /**
     * Requests are signed with the secret id and key, so the client cannot start without them.
     */
    public void start() throws MQClientException {
        if (secretId == null || secretId.isEmpty() || secretKey == null || secretKey.isEmpty()) {
            throw new MQClientException("secretId and secretKey are required");
        }
        started = true;
    }

    public void shutdown() {
        started = false;
    }

    /**
     * Stores the data on the queue; tags are accepted and not filtered on.
     */
    public PublishResult publish(String queue, String data, List<String> tags) throws MQClientException, MQServerException {
        if (!started) {
            throw new MQClientException("producer is not started");
        }
        if (queue == null || queue.isEmpty()) {
            return new PublishResult(4000, "queue name is empty");
        }
        Broker.send(queue, data);
        return new PublishResult(0, null);
    }
}
