/*
 * Checks MQProducerByCMQ and MQConsumerByCMQ together through one Properties object and a handler
 * that queues what it receives. The producer starts before each test, while each test configures
 * and starts the consumer itself. The cases cover delivery order, redelivery until a message is
 * acknowledged, unsubscribe and empty topics, payload class filtering, and restarting.
 */
package cn.melreza.hsaf.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.melreza.hsaf.core.mq.MQBusinessHandler;
import cn.melreza.hsaf.core.mq.MQMessage;

import java.io.Serializable;
import java.net.URI;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MQByCMQTest {

    /**
     * JUnit makes a new instance per test, so these fields start fresh each time.
     */
    private MQProducerByCMQ producer = new MQProducerByCMQ();

    private MQConsumerByCMQ consumer = new MQConsumerByCMQ();

    private BlockingQueue<MQMessage<?>> handled = new LinkedBlockingQueue<MQMessage<?>>();

    /**
     * Changes made before startConsumer, such as ALLOWED_PAYLOAD_CLASSES, still take effect, as
     * the tests below rely on.
     */
    private Properties properties = new Properties();

    @Before
    public void startProducer() {
        properties.setProperty("NAME_SERVER_ADDRESS", "http://localhost");
        properties.setProperty("SECRET_ID", "id");
        properties.setProperty("SECRET_KEY", "key");
        properties.setProperty("PULL_WAIT_SECONDS", "1");
        producer.setProperties(properties);
        producer.start();
        consumer.setProperties(properties);
    }

    @After
    public void shutdown() {
        consumer.shutdown();
        producer.shutdown();
    }

    private void startConsumer(String topic, MQBusinessHandler handler) {
        MQConsumerInfo info = new MQConsumerInfo();
        info.setTopic(topic);
        info.setBusinessService(handler);
        consumer.setListTopic2Handler(Collections.singletonList(info));
        consumer.start();
    }

    private static <T> MQMessage<T> message(String topic, T payload) {
        MQMessage<T> message = new MQMessage<T>();
        message.setTopic(topic);
        message.setTag("new||paid");
        message.setPayload(payload);
        return message;
    }

    @Test
    public void sentMessagesReachTheConfiguredHandler() throws Exception {
        // BlockingQueue.add returns true, so each message is acknowledged on first delivery.
        startConsumer("orders", handled::add);
        assertTrue(producer.send(message("orders", "A1 created")));
        assertTrue(producer.send(message("orders", "A1 paid")));
        // Messages are expected in send order.
        for (String payload : new String[]{"A1 created", "A1 paid"}) {
            MQMessage<?> got = handled.poll(5, TimeUnit.SECONDS);
            assertEquals("orders", got.getTopic());
            assertEquals("new||paid", got.getTag());
            assertEquals(payload, got.getPayload());
        }
    }

    @Test
    public void onlyAcknowledgedMessagesAreNotDeliveredAgain() throws Exception {
        // the first delivery answers false, the second throws, the third acknowledges
        startConsumer("retries", message -> {
            handled.add(message);
            // size counts deliveries so far, since each is added before this check.
            if (handled.size() == 2) {
                throw new IllegalStateException("handler failed");
            }
            return handled.size() == 3;
        });
        producer.send(message("retries", "A2"));
        // A fixed wait instead of polling, because the count must stop at 3: any fourth delivery
        // would show up in the size.
        Thread.sleep(4500);
        assertEquals(3, handled.size());
        // The head of the queue is the first delivery.
        assertEquals("A2", handled.peek().getPayload());
    }

    @Test
    public void unsubscribedTopicAndEmptyTopicDeliverNothing() throws Exception {
        startConsumer("other", handled::add);
        consumer.subscribe("cancels", handled::add);
        // Subscribed and then removed before sending, so cancels has no handler when A3 is sent.
        consumer.unsubscribe("cancels");
        producer.send(message("cancels", "A3 cancelled"));
        assertNull(handled.poll(2, TimeUnit.SECONDS));
        // An empty topic is refused with false.
        assertFalse(producer.send(message("", "lost")));
    }

    /**
     * A nested class, so getName gives its binary name with a $, which is what
     * ALLOWED_PAYLOAD_CLASSES lists.
     */
    static class Order implements Serializable {
        String id;
    }

    @Test
    public void onlyMQMessageAndAllowedPayloadClassesAreDeserialized() throws Exception {
        properties.setProperty("ALLOWED_PAYLOAD_CLASSES", Order.class.getName());
        startConsumer("typed", handled::add);
        // URI is Serializable but not listed, so this message must not reach the handler.
        producer.send(message("typed", new URI("urn:order:A4")));
        Order order = new Order();
        order.id = "A4";
        producer.send(message("typed", order));
        assertEquals("A4", ((Order) handled.poll(5, TimeUnit.SECONDS).getPayload()).id);
        // The URI message was dropped, so nothing else arrives.
        assertNull(handled.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void consumerThatFailsToStartSaysSoAndStartsAgainLikeAfterShutdown() throws Exception {
        properties.remove("SECRET_KEY");
        // Without SECRET_KEY, start throws IllegalStateException, yet the same instance starts
        // once the key is back.
        assertThrows(IllegalStateException.class, consumer::start);
        properties.setProperty("SECRET_KEY", "key");
        startConsumer("restarts", handled::add);
        consumer.shutdown();
        // Shutdown followed by start on the same instance must resume delivery.
        consumer.start();
        producer.send(message("restarts", "A5"));
        assertEquals("A5", handled.poll(5, TimeUnit.SECONDS).getPayload());
    }
}
