package cn.melreza.hsaf.core.mq;

/**
 * Sends messages to a message queue.
 */
public interface MQProducer {

    void start();

    void shutdown();

    /**
     * Answers a boolean; MqExample prints what it gives for an empty topic.
     */
    boolean send(MQMessage<?> mqMessage);
}
