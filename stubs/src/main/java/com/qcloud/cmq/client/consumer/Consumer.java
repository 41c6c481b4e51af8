package com.qcloud.cmq.client.consumer;

import com.qcloud.cmq.client.exception.MQClientException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the CMQ client's consumer (see the README): polls the in-memory {@link Broker} on one
 * daemon thread per subscribed queue.
 */
public class Consumer {

    private String instanceName;
    /**
     * This stub stores the name server address, sign method and request timeout but never reads
     * them, and polls the in-memory broker instead of a server, unlike the CMQ client, which
     * connects to the service at that address.
     */
    private String nameServerAddress;
    private String secretId;
    private String secretKey;
    private String signMethod;
    private int pollingWaitSeconds;
    private int requestTimeoutMS;
    private volatile boolean started;

    private final Map<String, Thread> pollers = new ConcurrentHashMap<String, Thread>();

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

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

    public void setPollingWaitSeconds(int pollingWaitSeconds) {
        this.pollingWaitSeconds = pollingWaitSeconds;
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

    public void subscribe(final String queue, final MessageListener listener) throws MQClientException {
        if (!started) {
            throw new MQClientException("consumer is not started");
        }
        Thread poller = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        List<Message> msgs = Broker.receive(queue, pollingWaitSeconds);
                        if (!msgs.isEmpty()) {
                            Broker.delete(queue, listener.consumeMessage(queue, msgs));
                        }
                    }
                } catch (InterruptedException e) {
                    // unsubscribed
                }
            }
        }, "cmq-" + instanceName + "-" + queue);
        poller.setDaemon(true);
        Thread previous = pollers.put(queue, poller);
        if (previous != null) {
            previous.interrupt();
        }
        poller.start();
    }

    public void unSubscribe(String queue) throws MQClientException {
        Thread poller = pollers.remove(queue);
        if (poller != null) {
            poller.interrupt();
        }
    }

    public void shutdown() {
        started = false;
        for (Thread poller : pollers.values()) {
            poller.interrupt();
        }
        pollers.clear();
    }
}
