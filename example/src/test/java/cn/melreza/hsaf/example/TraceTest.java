/*
 * Drives the trace module through trace-example.xml with system properties chosen per test and a
 * LogContext on the test thread. One test reads the counter directly to check which calls count.
 * The other runs the upload task by hand, first against a closed port, to check that a failed
 * upload is saved as a file and sent again by the next run.
 */
package cn.melreza.hsaf.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.melreza.hsaf.core.framework.context.HsafContextHolder;
import cn.melreza.hsaf.core.log.LogContext;
import cn.melreza.hsaf.core.trace.HsafRpcCounter;
import cn.melreza.hsaf.core.trace.HsafRpcCounterUploadTask;
import cn.melreza.hsaf.core.trace.MonitorDTO;
import cn.melreza.hsaf.stubs.StubHttpServer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The trace module through the example's Spring wiring, with the schedule off so that the test runs the task.
 */
public class TraceTest {

    private static final String SERVICE = OrderService.class.getName();

    /**
     * Counter key prefix: area code, business code and application sign from the LogContext below,
     * joined by underscores with ep-example and the class name; the method follows a dot, e.g. KEY
     * + ".create".
     */
    private static final String KEY = "330100_order_shop_ep-example_" + SERVICE;

    @Rule
    public TemporaryFolder userDir = new TemporaryFolder();

    /**
     * Sets the system properties before the context is built, since its wiring reads them when
     * loading; each call overwrites the previous test's values.
     */
    private static ClassPathXmlApplicationContext load(String monitorUrl, boolean sampling) {
        System.setProperty("hsaf.trace.job_scheduled", "-");
        System.setProperty("hsaf.trace.monitorurl", monitorUrl);
        System.setProperty("hsaf.trace.sampling", String.valueOf(sampling));
        LogContext logContext = new LogContext();
        logContext.setAreaCode("330100");
        logContext.setBizCode("order");
        logContext.setAppSign("shop");
        // Set on the test thread, which is the thread that calls OrderService.
        HsafContextHolder.getContext().setProperty("_logContext", logContext);
        return new ClassPathXmlApplicationContext("trace-example.xml");
    }

    @Test
    public void countsReturningCallsPerServiceMethod() {
        // An unreachable URL; the task is not run here, and only the counter is read.
        try (ClassPathXmlApplicationContext context = load("http://127.0.0.1:1/", true)) {
            OrderService orders = context.getBean(OrderService.class);
            orders.create("book");
            orders.create("pen");
            orders.query("A1");
            assertThrows(IllegalStateException.class, () -> orders.cancel("A1"));
            // Clearing the log context makes the next call uncounted, so create stays at 2.
            HsafContextHolder.getContext().setProperty("_logContext", null);
            orders.create("uncounted");

            // Two keys result, create at 2 and query at 1; cancel threw, and the last create had
            // no log context.
            Map<String, MonitorDTO> counts = context.getBean(HsafRpcCounter.class).popupCounter();
            assertEquals(2, counts.size());
            assertEquals(2, counts.get(KEY + ".create").getCountSuccess());
            assertEquals(1, counts.get(KEY + ".query").getCountSuccess());
        }
        // load sets the log context again, so the empty counter is due only to sampling being
        // false.
        try (ClassPathXmlApplicationContext context = load("http://127.0.0.1:1/", false)) {
            context.getBean(OrderService.class).create("book");
            assertTrue(context.getBean(HsafRpcCounter.class).popupCounter().isEmpty());
        }
    }

    @Test
    public void uploadsCountsAndRetriesFailedUploads() throws Exception {
        String oldUserDir = System.getProperty("user.dir");
        // Failure files go under user.dir, so the test points it at a temp folder and restores it
        // in finally.
        System.setProperty("user.dir", userDir.getRoot().getPath());
        File failures = new File(userDir.getRoot(), "hsaf-rpc-counter/failures");
        // Starting and stopping a server yields a port with nothing listening, so the first upload
        // fails to connect.
        StubHttpServer monitor = new StubHttpServer(0);
        int port = monitor.getPort();
        monitor.stop();
        try (ClassPathXmlApplicationContext context = load("http://127.0.0.1:" + port + "/monitor", true)) {
            OrderService orders = context.getBean(OrderService.class);
            HsafRpcCounterUploadTask task = context.getBean(HsafRpcCounterUploadTask.class);
            orders.query("A1");
            // The query count cannot be sent and is kept as a single .err file.
            task.execute();
            assertEquals(1, failures.list().length);
            assertTrue(failures.list()[0].endsWith(".err"));

            // A new server on the same port, so the second run can reach it.
            monitor = new StubHttpServer(port);
            orders.create("book");
            orders.create("pen");
            // This run posts the new create count, then resends the saved query count and removes
            // its file, giving two requests in that order.
            task.execute();

            assertEquals(0, failures.list().length);
            assertEquals(2, monitor.getRequests().size());
            JSONObject current = upload(monitor, 0);
            assertEquals(SERVICE + ".create", current.getString("serviceName"));
            assertEquals(2, current.getIntValue("countSuccess"));
            JSONObject retried = upload(monitor, 1);
            assertEquals(SERVICE + ".query", retried.getString("serviceName"));
            assertEquals(1, retried.getIntValue("countSuccess"));
        } finally {
            monitor.stop();
            System.setProperty("user.dir", oldUserDir);
        }
    }

    /**
     * Each POST carries a JSON array holding exactly one count; for area code 330100 the count
     * carries provinceCode 330000 and a stt time.
     */
    private static JSONObject upload(StubHttpServer monitor, int index) {
        StubHttpServer.Request request = monitor.getRequests().get(index);
        assertEquals("POST", request.method);
        assertEquals("/monitor", request.path);
        JSONArray counts = JSON.parseArray(request.bodyText());
        assertEquals(1, counts.size());
        JSONObject count = counts.getJSONObject(0);
        assertEquals(330000, count.getIntValue("provinceCode"));
        assertNotNull(count.getDate("sttTime"));
        return count;
    }
}
