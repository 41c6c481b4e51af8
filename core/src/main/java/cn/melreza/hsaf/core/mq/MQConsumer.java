package cn.melreza.hsaf.core.mq;

/**
 * Receives messages from a message queue and hands each to its topic's handler.
 */
public interface MQConsumer {

    void start();

    void shutdown();

    /**
     * In MQConsumerByCMQ, subscribe needs start first, and a topic keeps only its last handler.
     */
    void subscribe(String topic, MQBusinessHandler mqBusinessHandler);

    void unsubscribe(String topic);
}
