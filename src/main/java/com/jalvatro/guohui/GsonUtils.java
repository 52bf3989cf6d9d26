/*
 * One shared Gson instance converts objects to JSON and JSON to a given class; Gson is
 * thread-safe, so this static instance can be used from any thread.
 */
package com.jalvatro.guohui;

import com.google.gson.Gson;

/**
 * Gson 转换
 */
public class GsonUtils {
	private static final Gson gson = new Gson();

	public static String GsonString(Object object) {
		return gson.toJson(object);
	}

	public static <T> T GsonToBean(String gsonString, Class<T> cls) {
		return gson.fromJson(gsonString, cls);
	}
}
