/*
 * A serialisable message of topic, tag text and payload; MQByCMQTest shows it arriving unchanged
 * at the handler, with payloads limited to allowed classes.
 */
package cn.melreza.hsaf.core.mq;

import java.io.Serializable;

/**
 * A message for a topic, with tags joined by "|" and its payload.
 */
public class MQMessage<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String topic;

    private String tag;

    /**
     * The whole message is serialised, so T must be Serializable at run time; the type parameter
     * does not enforce it.
     */
    private T payload;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public T getPayload() {
        return payload;
    }

    public void setPayload(T payload) {
        this.payload = payload;
    }
}
