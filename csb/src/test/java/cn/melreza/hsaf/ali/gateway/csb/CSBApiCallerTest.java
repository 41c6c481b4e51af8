/*
 * Exercises CSBApiCaller against an HTTP server on loopback whose recorded requests show what went
 * out and whose JSON answer shows what came back. One server serves the whole class, while each
 * test builds a fresh caller pointed at its /CSB path. The tests cover header, query, body and
 * user transport, the validation messages, URL priority, and connection failure.
 */
package cn.melreza.hsaf.ali.gateway.csb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.melreza.hsaf.core.framework.context.HsafContextHolder;
import cn.melreza.hsaf.core.framework.util.CurrentUser;
import cn.melreza.hsaf.core.framework.web.WrapperResponse;
import cn.melreza.hsaf.core.gateway.ApiCallerException;
import cn.melreza.hsaf.core.gateway.ContentBody;
import cn.melreza.hsaf.core.gateway.HttpParameters;
import cn.melreza.hsaf.stubs.StubHttpServer;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CSBApiCallerTest {

    /**
     * Shared by all tests, so its request list has to be cleared before each use.
     */
    private static StubHttpServer gateway;

    private CSBApiCaller caller;

    @BeforeClass
    public static void startGateway() throws Exception {
        // Port 0 takes a free port, which getUrl then carries.
        gateway = new StubHttpServer(0);
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }

    @Before
    public void newCaller() {
        // Clearing lets each test count requests from zero, e.g. exactly one after a single
        // invokeWR.
        gateway.getRequests().clear();
        caller = new CSBApiCaller();
        caller.setCsburl(gateway.getUrl() + "CSB");
        caller.setAccessKey("ak");
        caller.setSecurityKey("sk");
        caller.init();
    }

    /**
     * A minimal valid request with no URL of its own, so the caller's csburl is used.
     */
    private static HttpParameters request(String method) {
        HttpParameters parameters = new HttpParameters();
        parameters.setMethod(method);
        parameters.setApi("orderCreate");
        parameters.setVersion("1.0.0");
        return parameters;
    }

    @Test
    public void postCarriesApiParamsBodyAndCurrentUser() throws Exception {
        CurrentUser user = new CurrentUser();
        user.setUserId("u7");
        user.setUserName("Li Si");
        // The user header asserted below is built from this thread's context, so the user is set
        // on the test thread before the call.
        HsafContextHolder.getContext().setCurrentUser(user);
        HttpParameters post = request("POST");
        Map<String, String> params = new HashMap<String, String>();
        params.put("orderNo", "A1");
        params.put("amount", "25");
        post.setParamsMap(params);
        post.setHeaderParamsMap(Collections.singletonMap("X-Channel", "test"));
        post.setContentBody(new ContentBody("{\"item\":\"book\"}"));

        WrapperResponse response = caller.invokeWR(post, null);

        assertEquals(1, gateway.getRequests().size());
        StubHttpServer.Request received = gateway.getRequests().get(0);
        assertEquals("POST", received.method);
        assertEquals("/CSB", received.path);
        assertEquals("orderCreate", received.headers.get("_api_name"));
        assertEquals("1.0.0", received.headers.get("_api_version"));
        assertEquals("ak", received.headers.get("_api_access_key"));
        assertEquals("test", received.headers.get("X-Channel"));
        // Params go in the query string even for POST; contains is used because the order of the
        // two HashMap pairs is not fixed.
        assertTrue(received.query, received.query.contains("orderNo=A1"));
        assertTrue(received.query, received.query.contains("amount=25"));
        assertEquals("{\"item\":\"book\"}", received.bodyText());

        String userHeader = received.headers.get("EagleEye-UserData");
        // The header has the form userData=<Base64>&aid=<digits>; the Base64 part between the two
        // markers is cut out and deserialised back to a CurrentUser.
        assertTrue(userHeader, userHeader.matches("userData=[A-Za-z0-9+/=]+&aid=\\d+"));
        String userData = userHeader.substring("userData=".length(), userHeader.indexOf("&aid="));
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(userData)))) {
            CurrentUser sent = (CurrentUser) in.readObject();
            assertEquals("u7", sent.getUserId());
            assertEquals("Li Si", sent.getUserName());
        }

        // The stub answers code 0 and "method path received", so these values show invokeWR
        // mapping the JSON answer onto WrapperResponse.
        assertEquals(0, response.getCode());
        assertEquals("POST /CSB received", response.getMessage());
    }

    @Test
    public void requestRules() throws Exception {
        // Each key is the exact message expected when its change is applied to an otherwise valid
        // GET; the caller-level changes ignore their argument.
        Map<String, Consumer<HttpParameters>> faults = new HashMap<String, Consumer<HttpParameters>>();
        faults.put("AccessKey is mandatory", p -> caller.setAccessKey(""));
        faults.put("SecurityKey is mandatory", p -> caller.setSecurityKey(null));
        faults.put("Http Url is mandatory", p -> caller.setCsburl(null));
        faults.put("Http Method is mandatory", p -> p.setMethod(""));
        faults.put("ApiName is mandatory", p -> p.setApi(null));
        faults.put("Version is mandatory", p -> p.setVersion(""));
        faults.put("Http Method should be 'POST' or 'GET'", p -> p.setMethod("PUT"));
        for (Map.Entry<String, Consumer<HttpParameters>> fault : faults.entrySet()) {
            // A fresh caller per case, because earlier cases changed the caller's keys or URL.
            newCaller();
            HttpParameters parameters = request("GET");
            fault.getValue().accept(parameters);
            // The messages show empty and null values refused alike, for keys and for request
            // fields.
            ApiCallerException e = assertThrows(ApiCallerException.class, () -> caller.invoke(parameters, null));
            assertEquals(fault.getKey(), e.getMessage());
        }
        assertEquals(0, gateway.getRequests().size());

        // a URL on the request wins over csburl; the method matches in any case; bytes arrive as sent
        newCaller();
        // A URL that cannot be reached, so a passing call proves the request's own URL was used.
        caller.setCsburl("http://127.0.0.1:1/unused");
        HttpParameters post = request("post");
        post.setRequestUrl(gateway.getUrl() + "direct");
        // Includes 0 and 0xff, which a text round trip could alter, so equality shows the body
        // went out as raw bytes.
        byte[] bytes = {0, 1, 2, (byte) 0xff, 'x'};
        post.setContentBody(new ContentBody(bytes));
        caller.invoke(post, null);
        StubHttpServer.Request received = gateway.getRequests().get(0);
        assertEquals("POST", received.method);
        assertEquals("/direct", received.path);
        assertArrayEquals(bytes, received.body);
    }

    @Test
    public void unansweredGatewayGivesApiCallerException() throws Exception {
        // Opening and then closing a ServerSocket yields a port with no listener left, so
        // connecting there is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        caller.setCsburl("http://127.0.0.1:" + closedPort + "/CSB");
        // The refused connection surfaces as the checked ApiCallerException.
        assertThrows(ApiCallerException.class, () -> caller.invoke(request("GET"), null));
    }
}
