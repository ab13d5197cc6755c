/*
 * HashMap of string pairs whose with method puts one entry and returns the same map for chaining;
 * repeating a key overwrites the earlier value.
 */
package com.eltatix.ledi.data;

import java.util.HashMap;

public class HttpParams extends HashMap<String, String> {

	private static final long serialVersionUID = 4953078103415891693L;

	public HttpParams() {
		super();
	}

	public HttpParams with(String key, String value) {
		this.put(key, value);
		return this;
	}
}
