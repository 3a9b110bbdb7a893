package com.quatatia.confluence.kb.utils;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request to bind while rendering outside an HTTP request. It answers the headers and URI set
 * on it; every other method returns null, false or 0.
 */
public class MockHttpServletRequest extends HttpServletRequestWrapper {

	private final Map<String, String> headers = new HashMap<String, String>();
	private String requestURI;

	public MockHttpServletRequest() {
		super((HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> defaultValue(method.getReturnType())));
	}

	private static Object defaultValue(Class<?> type) {
		if (type == boolean.class) {
			return Boolean.FALSE;
		}
		if (type == int.class) {
			return 0;
		}
		if (type == long.class) {
			return 0L;
		}
		return null;
	}

	public void setHeader(String name, String value) {
		headers.put(name.toLowerCase(), value);
	}

	public void setRequestURI(String requestURI) {
		this.requestURI = requestURI;
	}

	@Override
	public String getHeader(String name) {
		return headers.get(name.toLowerCase());
	}

	@Override
	public String getRequestURI() {
		return requestURI;
	}
}
