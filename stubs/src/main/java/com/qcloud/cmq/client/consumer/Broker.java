package com.qcloud.cmq.client.consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the CMQ broker (see the README): queues held in memory, shared within the JVM.
 * A message handed out and not deleted becomes visible again after a second.
 */
public final class Broker {

    static final long VISIBILITY_TIMEOUT_MS = 1000;

    private static final Map<String, List<Message>> QUEUES = new HashMap<String, List<Message>>();

    private static long nextReceiptHandle = 1;

    private Broker() {
    }

    public static synchronized void send(String queue, String data) {
        queue(queue).add(new Message(nextReceiptHandle++, data));
        Broker.class.notifyAll();
    }

    /**
     * Waits up to waitSeconds for visible messages and hands them all out.
     */
    static synchronized List<Message> receive(String queue, int waitSeconds) throws InterruptedException {
        long end = System.currentTimeMillis() + waitSeconds * 1000L;
        while (true) {
            long now = System.currentTimeMillis();
            List<Message> batch = new ArrayList<Message>();
            for (Message message : queue(queue)) {
                if (message.visibleAt <= now) {
                    message.visibleAt = now + VISIBILITY_TIMEOUT_MS;
                    batch.add(message);
                }
            }
            if (!batch.isEmpty() || now >= end) {
                return batch;
            }
            // also wakes when a handed-out message becomes visible again
            Broker.class.wait(Math.min(end - now, 100));
        }
    }

    static synchronized void delete(String queue, List<Long> receiptHandles) {
        for (Iterator<Message> it = queue(queue).iterator(); it.hasNext(); ) {
            if (receiptHandles.contains(it.next().getReceiptHandle())) {
                it.remove();
            }
        }
    }

    private static List<Message> queue(String queue) {
        List<Message> messages = QUEUES.get(queue);
        if (messages == null) {
            messages = new LinkedList<Message>();
            QUEUES.put(queue, messages);
        }
        return messages;
    }
}
