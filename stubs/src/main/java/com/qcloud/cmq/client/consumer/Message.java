package com.qcloud.cmq.client.consumer;

/**
 * Stand-in for the CMQ client's received message (see the README): its data and receipt handle.
 */
public class Message {

    private final long receiptHandle;

    private final String data;

    /** When the message may be handed out (again). */
    long visibleAt;

    Message(long receiptHandle, String data) {
        this.receiptHandle = receiptHandle;
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public long getReceiptHandle() {
        return receiptHandle;
    }
}
