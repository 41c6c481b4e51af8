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
    private String appId;
    private String uin;
    private String signMethod;
    private int retryTimesWhenSendFailed;
    private int requestTimeoutMS;

    public void setNameServerAddress(String nameServerAddress) {
        this.nameServerAddress = nameServerAddress;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setUin(String uin) {
        this.uin = uin;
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

    public void start() throws MQClientException {
    }

    public void shutdown() {
    }

    /**
     * Stores the data on the queue; tags are accepted and not filtered on.
     */
    public PublishResult publish(String queue, String data, List<String> tags) throws MQClientException, MQServerException {
        if (queue == null || queue.isEmpty()) {
            return new PublishResult(4000, "queue name is empty");
        }
        Broker.send(queue, data);
        return new PublishResult(0, null);
    }
}
