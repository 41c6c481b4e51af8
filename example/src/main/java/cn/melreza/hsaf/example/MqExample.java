/*
 * Configures a producer and a consumer from one Properties object and routes topic order-events to
 * a handler that prints each message and counts it down. It sends two messages and waits up to ten
 * seconds for both. It then shows that an empty topic is answered with false, and shuts both ends
 * down.
 */
package cn.melreza.hsaf.example;

import cn.melreza.hsaf.core.mq.MQMessage;
import cn.melreza.hsaf.mq.MQConsumerByCMQ;
import cn.melreza.hsaf.mq.MQConsumerInfo;
import cn.melreza.hsaf.mq.MQProducerByCMQ;

import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sends two messages with MQProducerByCMQ and consumes them with MQConsumerByCMQ, on the CMQ
 * client stand-in.
 */
public class MqExample {

    public static void main(String[] args) throws Exception {
        // The same object configures both ends.
        Properties properties = new Properties();
        properties.setProperty("NAME_SERVER_ADDRESS", "http://localhost");
        properties.setProperty("SECRET_ID", "example-secret-id");
        properties.setProperty("SECRET_KEY", "example-secret-key");
        properties.setProperty("CLIENT_INSTANCE_NAME", "example");
        properties.setProperty("PULL_WAIT_SECONDS", "1");

        MQProducerByCMQ producer = new MQProducerByCMQ();
        producer.setProperties(properties);
        producer.start();

        // One count per handled message, so await returns once both sends have arrived.
        CountDownLatch received = new CountDownLatch(2);
        MQConsumerInfo orders = new MQConsumerInfo();
        orders.setTopic("order-events");
        orders.setBusinessService(message -> {
            System.out.println("Handler got topic=" + message.getTopic() + ", tag=" + message.getTag()
                    + ", payload=" + message.getPayload());
            received.countDown();
            // true marks the message done so it may be acknowledged and is not delivered again.
            return true;
        });
        MQConsumerByCMQ consumer = new MQConsumerByCMQ();
        consumer.setProperties(properties);
        consumer.setListTopic2Handler(Collections.singletonList(orders));
        // start reads the properties and topic list, so both are set first; MQByCMQTest shows
        // start throwing when SECRET_KEY is missing.
        consumer.start();

        System.out.println("Sent: " + producer.send(message("order-events", "order A1 created")));
        System.out.println("Sent: " + producer.send(message("order-events", "order A1 paid")));
        // await's result is ignored, so the program goes on after ten seconds even if a message is
        // late.
        received.await(10, TimeUnit.SECONDS);

        // send answers false for an empty topic rather than throwing.
        System.out.println("Send with an empty topic answered: " + producer.send(message("", "lost")));
        consumer.shutdown();
        producer.shutdown();
    }

    private static MQMessage<String> message(String topic, String payload) {
        MQMessage<String> message = new MQMessage<String>();
        message.setTopic(topic);
        // The tag text is carried unchanged; the handler sees the same string.
        message.setTag("new||paid");
        message.setPayload(payload);
        return message;
    }
}
