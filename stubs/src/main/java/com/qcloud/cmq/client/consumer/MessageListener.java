package com.qcloud.cmq.client.consumer;

import java.util.List;

/**
 * Stand-in for the CMQ client's listener (see the README): takes a batch of a queue's messages.
 */
public interface MessageListener {

    /**
     * @return the receipt handles of the messages to delete; the others are delivered again
     */
    List<Long> consumeMessage(String queue, List<Message> msgs);
}
