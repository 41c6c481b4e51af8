/*
 * Validates a gateway call and sends it as a signed request through the CSB HTTP SDK, returning
 * the raw response text or a parsed WrapperResponse. The connection settings, held as strings, are
 * pushed into the SDK's static configuration by init. init must run before invoke, because invoke
 * uses the user serializer that init creates. invoke picks the URL, checks the credentials and
 * required fields, copies headers, parameters and body into the SDK builder, adds the current user
 * as a header, and calls the SDK. invokeWR parses the JSON that invoke returns.
 */
package cn.melreza.hsaf.ali.gateway.csb;

import cn.melreza.hsaf.core.framework.context.HsafContextHolder;
import cn.melreza.hsaf.core.framework.util.CurrentUser;
import cn.melreza.hsaf.core.framework.util.SerialUtil;
import cn.melreza.hsaf.core.framework.web.WrapperResponse;
import cn.melreza.hsaf.core.gateway.ApiCaller;
import cn.melreza.hsaf.core.gateway.ApiCallerException;
import cn.melreza.hsaf.core.gateway.ContentBody;
import cn.melreza.hsaf.core.gateway.HttpParameters;

import com.alibaba.csb.sdk.HttpCaller;
import com.alibaba.csb.sdk.HttpCallerException;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * CSB流量代理封装类
 * 对接，阿里中间件CSB产品
 */
public class CSBApiCaller implements ApiCaller {

	private static Logger logger = LoggerFactory.getLogger(CSBApiCaller.class);

	/**
	 * The method check uppercases the request method before comparing, so "get" or "Post" match
	 * these constants.
	 */
	static String METHOD_GET = "GET";
	static String METHOD_POST = "POST";

	/**
	 * Header that carries the Base64 current user and a millisecond id to the downstream service.
	 */
	private static String HTTP_HEAD_GATEWAY_USER = "EagleEye-UserData";

	private String name;

	/**
	 * Default endpoint, used only when the request parameters give no URL of their own.
	 */
	private String csburl;
	private String accessKey;
	private String securityKey;

	// Connection Management
	private String connectionMax = "200";
	private String connectionTimeout = "-1";
	private String connectionSoTimeout = "-1";
	private String connectionCrTimeout = "-1";
	private String skipConnectionPool = "false";
	private String connectionAsync = "false";

	// 序列化currentUser到Base64格式
	private SerialUtil<CurrentUser> currentUserUtil = null;

	/**
	 * The SDK settings are applied through static HttpCaller calls, so they are shared by every
	 * instance in the JVM and the last init to run decides them.
	 */
	public void init()  {
        // 预加载sdk
        HttpCaller.warmup();

        Map<String, String> sysParams = new HashMap<String, String>();
        sysParams.put("http.caller.connection.max", connectionMax);
        sysParams.put("http.caller.connection.timeout", connectionTimeout);
        sysParams.put("http.caller.connection.so.timeout", connectionSoTimeout);
        sysParams.put("http.caller.connection.cr.timeout", connectionCrTimeout);
        sysParams.put("http.caller.connection.async", connectionAsync);

        // 初始化连接属性
        HttpCaller.setConnectionParams(sysParams);

        currentUserUtil = new SerialUtil<CurrentUser>();
	}

	/**
	 * Holds no resources of its own; the connection settings stay as init left them.
	 */
	public void close() {
	}

	/**
	 * Builds the SDK request from httpParameters, checks the fields in a fixed order and throws
	 * ApiCallerException on the first failure, then returns the response body as a string.
	 */
	public String invoke(HttpParameters httpParameters, Map<String, String> extMap) throws ApiCallerException {

		logger.debug("Call CSBApiCaller.invoke");

		if (httpParameters == null) {
			throw new ApiCallerException("HttpParameters is mandatory");
		}

		// The request URL wins when it is non-empty. Otherwise csburl is used, and if both are
		// empty the result is "", which the URL check below rejects.
		String requestUrl = StringUtils.isEmpty(httpParameters.getRequestUrl())
				? (StringUtils.isEmpty(this.getCsburl()) ? "" : this.getCsburl())
				: httpParameters.getRequestUrl();
		String requestMethod = httpParameters.getMethod();
		String apiName = httpParameters.getApi();
		Map<String, String> requestHeaderParamsMap = httpParameters.getHeaderParamsMap();
		Map<String, String> requestParamsMap = httpParameters.getParamsMap();
		String version = httpParameters.getVersion();
		ContentBody contentBody = httpParameters.getContentBody();

		logger.debug("Http Url => {}", requestUrl);
		logger.debug("Http Methond => {}", requestMethod);
		logger.debug("Api => {}", apiName);
		logger.debug("Http Header Params => {}", requestHeaderParamsMap);
		logger.debug("Http Params => {}", requestParamsMap);
		logger.debug("Version => {}", version);
		logger.debug("ContentBody => {}", contentBody);
		logger.debug("Ext Map => {}", extMap);

		logger.debug("ConnectionParams,connectionMax => {}", this.connectionMax);
		logger.debug("ConnectionParams,connectionTimeout => {}", this.connectionTimeout);
		logger.debug("ConnectionParams,connectionSoTimeout => {}", this.connectionSoTimeout);
		logger.debug("ConnectionParams,connectionCrTimeout => {}", this.connectionCrTimeout);
		logger.debug("ConnectionParams,skipConnectionPool => {}", this.skipConnectionPool);
		logger.debug("ConnectionParams,connectionAsync => {}", this.connectionAsync);

		// mandatory check
		if (StringUtils.isEmpty(this.getAccessKey())) {
			logger.error("AccessKey is mandatory");
			throw new ApiCallerException("AccessKey is mandatory");
		}

		if (StringUtils.isEmpty(this.getSecurityKey())) {
			logger.error("SecurityKey is mandatory");
			throw new ApiCallerException("SecurityKey is mandatory");
		}

		if (StringUtils.isEmpty(requestUrl)) {
			logger.error("Http Url is mandatory");
			throw new ApiCallerException("Http Url is mandatory");
		}

		if (StringUtils.isEmpty(requestMethod)) {
			logger.error("Http Method is mandatory");
			throw new ApiCallerException("Http Method is mandatory");
		}

		if (StringUtils.isEmpty(apiName)) {
			logger.error("ApiName is mandatory");
			throw new ApiCallerException("ApiName is mandatory");
		}

		if (StringUtils.isEmpty(version)) {
			logger.error("Version is mandatory");
			throw new ApiCallerException("Version is mandatory");
		}

		// Only GET and POST are accepted, in any case; for example "PUT" or "delete" are rejected
		// here.
		if (!(METHOD_GET.equals(requestMethod.toUpperCase()) || METHOD_POST.equals(requestMethod.toUpperCase()))) {
			logger.error("Http Method is '{}', it should be 'POST' or 'GET'", requestMethod);
			throw new ApiCallerException("Http Method should be 'POST' or 'GET'");
		}

		// 构建httpParameter
		com.alibaba.csb.sdk.HttpParameters.Builder builder = com.alibaba.csb.sdk.HttpParameters.newBuilder();
		// The SDK gets the method in lowercase, so "Post" is sent as "post".
		builder.requestURL(requestUrl) // 代理请求地址
				.api(apiName).version(version).method(requestMethod.toLowerCase()) // Methond转小写
				.accessKey(this.getAccessKey()).secretKey(this.getSecurityKey());
		// Null or empty maps are skipped, so the builder only gets entries that exist.
		if (!CollectionUtils.isEmpty(requestHeaderParamsMap)) {
			builder.putHeaderParamsMapAll(requestHeaderParamsMap);
		}
		if (!CollectionUtils.isEmpty(requestParamsMap)) {
			builder.putParamsMapAll(requestParamsMap);
		}

		// 提取污点标记中的当前用户，传递到下游服务
		CurrentUser currentUser = HsafContextHolder.getContext().getCurrentUser();
		String user = null;
		if (currentUser != null) {
			// Uses the serializer created by init to turn the user into Base64 text.
			user = this.currentUserUtil.serialToBase64(currentUser);

			// 流量ID为当前毫秒数
			Long id = System.currentTimeMillis();

			// 传污点标记原始信息到下游服务
			builder.putHeaderParamsMap(HTTP_HEAD_GATEWAY_USER, "userData=" + user + "&aid=" + id);
			logger.debug("gateway add header:userData={},aid={}", user, id);
		} else {
			logger.debug("gateway add header:currentUser is null");
		}

		// contentBody
		if (!(METHOD_GET.equals(requestMethod.toUpperCase())) && contentBody != null) {

			// A JSON body is cast to String and any other type to byte[], so a body object of the
			// wrong Java type fails with ClassCastException.
			if (contentBody.getContentType() == ContentBody.Type.JSON) {

				com.alibaba.csb.sdk.ContentBody cb = new com.alibaba.csb.sdk.ContentBody((String) contentBody.getContentBody());
				builder.contentBody(cb);

			} else {
				// byte[]类型内容体
				com.alibaba.csb.sdk.ContentBody cb = new com.alibaba.csb.sdk.ContentBody((byte[]) contentBody.getContentBody());
				builder.contentBody(cb);
			}
		}

		// Asks the SDK to add a nonce to each signed request.
		builder.nonce(true);

		String ret = null;

		try {
			logger.info("HttpParameters => {}, ExtMap => {}", builder.toString(), extMap);

			StringBuffer resHttpHeaders = null;
			ret = HttpCaller.invoke(builder.build(), resHttpHeaders);
			logger.info("Invoke Return => {}", ret);
		} catch (HttpCallerException e) {
			logger.error(e.getMessage());
			throw new ApiCallerException(e);
		}

		logger.debug("Leave CSBApiCaller.invoke");

		return ret;
	}

	/**
	 * Runs invoke and then maps the response JSON onto WrapperResponse. A response that is not a
	 * JSON object fails in fastjson with a runtime exception, not ApiCallerException.
	 */
	public WrapperResponse invokeWR(HttpParameters httpParameters, Map<String, String> extMap) throws ApiCallerException {
		String result = this.invoke(httpParameters, extMap);

		JSONObject jsonObject = JSON.parseObject(result);

		WrapperResponse response = JSON.toJavaObject(jsonObject, WrapperResponse.class);

		return response;
	}

	/**
	 * invoke reads this through the getter as the fallback URL.
	 */
	public String getCsburl() {
		return csburl;
	}

	public void setCsburl(String csburl) {
		this.csburl = csburl;
	}

	/**
	 * Required by invoke as the signing access key; null or empty makes every call fail.
	 */
	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	/**
	 * Secret paired with the access key for signing; invoke rejects a null or empty value.
	 */
	public String getSecurityKey() {
		return securityKey;
	}

	public void setSecurityKey(String securityKey) {
		this.securityKey = securityKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getConnectionMax() {
		return connectionMax;
	}

	/**
	 * Changing a connection value takes effect only at the next init, because invoke merely logs
	 * these fields.
	 */
	public void setConnectionMax(String connectionMax) {
		this.connectionMax = connectionMax;
	}

	public String getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(String connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public String getConnectionSoTimeout() {
		return connectionSoTimeout;
	}

	public void setConnectionSoTimeout(String connectionSoTimeout) {
		this.connectionSoTimeout = connectionSoTimeout;
	}

	public String getConnectionCrTimeout() {
		return connectionCrTimeout;
	}

	public void setConnectionCrTimeout(String connectionCrTimeout) {
		this.connectionCrTimeout = connectionCrTimeout;
	}

	public String getSkipConnectionPool() {
		return skipConnectionPool;
	}

	public void setSkipConnectionPool(String skipConnectionPool) {
		this.skipConnectionPool = skipConnectionPool;
	}

	public String getConnectionAsync() {
		return connectionAsync;
	}

	public void setConnectionAsync(String connectionAsync) {
		this.connectionAsync = connectionAsync;
	}

}
