/*
 * Starts a loopback HTTP server as the monitoring endpoint and loads trace-example.xml. It sets a
 * log context on the main thread and calls the OrderService bean, of which three calls return and
 * one throws. It then waits for the scheduled task to post counts and prints each request the
 * server received.
 */
package cn.melreza.hsaf.example;

import cn.melreza.hsaf.core.framework.context.HsafContextHolder;
import cn.melreza.hsaf.core.log.LogContext;
import cn.melreza.hsaf.stubs.StubHttpServer;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Hosts the trace module in a Spring context: counts calls of OrderService and lets the scheduled
 * task upload them to the monitoring stand-in on loopback.
 */
public class TraceExample {

    public static void main(String[] args) throws Exception {
        StubHttpServer monitor = new StubHttpServer(0);
        // Set before the Spring context loads, so the wiring in trace-example.xml picks up this
        // URL.
        System.setProperty("hsaf.trace.monitorurl", monitor.getUrl() + "monitor");
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("trace-example.xml")) {
            LogContext logContext = new LogContext();
            logContext.setAreaCode("330100");
            logContext.setBizCode("order");
            logContext.setAppSign("shop");
            // Stored on the calling thread; TraceTest shows calls made without it are not counted.
            HsafContextHolder.getContext().setProperty("_logContext", logContext);

            // The bean from the context is used, since its calls are the ones counted, as
            // TraceTest shows.
            OrderService orders = context.getBean(OrderService.class);
            orders.create("book");
            orders.create("pen");
            orders.query("A1");
            try {
                // This call throws, so it is left out of the counts.
                orders.cancel("A1");
            } catch (IllegalStateException e) {
                System.out.println("Not counted, it threw: " + e.getMessage());
            }

            // Polls every 200 ms for up to 30 s until the first upload arrives, then prints
            // whatever was received.
            long deadline = System.currentTimeMillis() + 30000;
            while (monitor.getRequests().isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            for (StubHttpServer.Request request : monitor.getRequests()) {
                System.out.println("Monitor received " + request.method + " " + request.path + ": " + request.bodyText());
            }
        } finally {
            monitor.stop();
        }
    }
}
