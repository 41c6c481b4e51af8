/*
 * Contract for calling gateway APIs: invoke gives the answer as text, invokeWR as a
 * WrapperResponse, and both throw ApiCallerException when a call is refused or fails.
 */
package cn.melreza.hsaf.core.gateway;

import cn.melreza.hsaf.core.framework.web.WrapperResponse;

import java.util.Map;

/**
 * Calls an API published on a gateway.
 */
public interface ApiCaller {

    void init();

    void close();

    String invoke(HttpParameters httpParameters, Map<String, String> extMap) throws ApiCallerException;

    WrapperResponse invokeWR(HttpParameters httpParameters, Map<String, String> extMap) throws ApiCallerException;
}
