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
    private String nameServerAddress;
    private String appId;
    private String uin;
    private String signMethod;
    private int pollingWaitSeconds;
    private int requestTimeoutMS;

    private final Map<String, Thread> pollers = new ConcurrentHashMap<String, Thread>();

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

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

    public void setPollingWaitSeconds(int pollingWaitSeconds) {
        this.pollingWaitSeconds = pollingWaitSeconds;
    }

    public void setRequestTimeoutMS(int requestTimeoutMS) {
        this.requestTimeoutMS = requestTimeoutMS;
    }

    public void start() throws MQClientException {
    }

    public void subscribe(final String queue, final MessageListener listener) {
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
        for (Thread poller : pollers.values()) {
            poller.interrupt();
        }
        pollers.clear();
    }
}
