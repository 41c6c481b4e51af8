/*
 * Runs CSBApiCaller end to end against a loopback HTTP server and prints what comes back. It sets
 * the caller's URL and keys, then puts a user into this thread's context. Then it makes a POST
 * through invoke, a GET through invokeWR, and a call refused for its empty version. The server is
 * stopped in the finally block.
 */
package cn.melreza.hsaf.example;

import cn.melreza.hsaf.ali.gateway.csb.CSBApiCaller;
import cn.melreza.hsaf.core.framework.context.HsafContextHolder;
import cn.melreza.hsaf.core.framework.util.CurrentUser;
import cn.melreza.hsaf.core.framework.web.WrapperResponse;
import cn.melreza.hsaf.core.gateway.ApiCallerException;
import cn.melreza.hsaf.core.gateway.ContentBody;
import cn.melreza.hsaf.core.gateway.HttpParameters;
import cn.melreza.hsaf.stubs.StubHttpServer;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls APIs through CSBApiCaller, against the gateway stand-in on loopback.
 */
public class CsbExample {

    public static void main(String[] args) throws Exception {
        // Port 0 picks a free loopback port.
        StubHttpServer gateway = new StubHttpServer(0);
        try {
            CSBApiCaller caller = new CSBApiCaller();
            caller.setCsburl(gateway.getUrl() + "CSB");
            caller.setAccessKey("example-access-key");
            caller.setSecurityKey("example-security-key");
            caller.init();

            CurrentUser user = new CurrentUser();
            user.setUserId("u001");
            user.setUserName("Zhang San");
            // Set on the main thread before any call, so the requests below carry this user in
            // their EagleEye-UserData header.
            HsafContextHolder.getContext().setCurrentUser(user);

            HttpParameters post = new HttpParameters();
            post.setMethod("POST");
            post.setApi("orderCreate");
            post.setVersion("1.0.0");
            Map<String, String> params = new HashMap<String, String>();
            params.put("orderNo", "A1001");
            params.put("amount", "25");
            post.setParamsMap(params);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("X-Channel", "example");
            post.setHeaderParamsMap(headers);
            post.setContentBody(new ContentBody("{\"item\":\"book\",\"count\":2}"));
            // invoke returns the answer body as text; here that is the server's JSON echo of API,
            // version, query, body and user header.
            System.out.println("POST invoke answered: " + caller.invoke(post, null));

            HttpParameters get = new HttpParameters();
            // Lower case is accepted, as CSBApiCallerTest checks; no body is set for this GET.
            get.setMethod("get");
            get.setApi("orderQuery");
            get.setVersion("1.0.0");
            // The same map is reused, so the GET sends orderNo and amount as query parameters.
            get.setParamsMap(params);
            WrapperResponse response = caller.invokeWR(get, null);
            System.out.println("GET invokeWR answered: code=" + response.getCode() + ", message="
                    + response.getMessage() + ", data=" + response.getData());

            // With an empty version the caller refuses before sending, and the exception message
            // is printed instead of an answer.
            get.setVersion("");
            try {
                caller.invoke(get, null);
            } catch (ApiCallerException e) {
                System.out.println("Empty version refused: " + e.getMessage());
            }
        } finally {
            gateway.stop();
        }
    }
}
