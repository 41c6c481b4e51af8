/*
 * Mutable description of one gateway call that CSBApiCaller reads; per CSBApiCallerTest, method,
 * API and version are mandatory, and empty and null are refused alike before anything is sent.
 */
package cn.melreza.hsaf.core.gateway;

import java.util.Map;

/**
 * One gateway request: where, which API and version, and what it carries.
 */
public class HttpParameters {

    /**
     * When set, the call goes here instead of the caller's csburl, as requestRules checks.
     */
    private String requestUrl;

    /**
     * Only POST or GET are accepted, in any letter case; "post" is sent as POST.
     */
    private String method;

    /**
     * Arrives at the gateway as the _api_name header.
     */
    private String api;

    /**
     * Arrives at the gateway as the _api_version header.
     */
    private String version;

    /**
     * Copied into the request headers as they are.
     */
    private Map<String, String> headerParamsMap;

    /**
     * Sent in the query string, for POST as well as GET.
     */
    private Map<String, String> paramsMap;

    /**
     * May stay null, as in the tests' GET calls.
     */
    private ContentBody contentBody;

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Map<String, String> getHeaderParamsMap() {
        return headerParamsMap;
    }

    public void setHeaderParamsMap(Map<String, String> headerParamsMap) {
        this.headerParamsMap = headerParamsMap;
    }

    public Map<String, String> getParamsMap() {
        return paramsMap;
    }

    public void setParamsMap(Map<String, String> paramsMap) {
        this.paramsMap = paramsMap;
    }

    public ContentBody getContentBody() {
        return contentBody;
    }

    public void setContentBody(ContentBody contentBody) {
        this.contentBody = contentBody;
    }
}
