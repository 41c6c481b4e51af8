package cn.melreza.hsaf.core.mq;

/**
 * Handles the messages of a topic.
 */
public interface MQBusinessHandler {

    /**
     * @return true when the message is done with and may be acknowledged
     */
    boolean doBusiness(MQMessage<?> message);
}
