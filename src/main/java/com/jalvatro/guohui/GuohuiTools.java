/*
 * Builds the RequestDate for an ad request from the app's package name and versionName plus the OS
 * release and device model, and reads a response body into a UTF-8 string.
 */
package com.jalvatro.guohui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 请求信息和读取工具
 */
public class GuohuiTools {

	/**
	 * 获取应用和设备信息
	 */
	public static RequestDate getAppInfo(Context context, String appID,
			String slotID, String adSize) {
		// versionName stays "" when the package lookup fails, so the request is still built.
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return new RequestDate(appID, slotID, adSize,
				context.getPackageName(), version, Build.VERSION.RELEASE,
				Build.MODEL);
	}

	/**
	 * 读取返回内容 (UTF-8)
	 */
	public static String read(InputStream is) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		// Copies the body in 4 KB chunks until end of stream and closes it; the bytes are decoded
		// only once at the end, so a multi-byte character split across chunks still decodes
		// correctly.
		while ((count = is.read(buffer)) != -1) {
			output.write(buffer, 0, count);
		}
		is.close();
		return output.toString("UTF-8");
	}
}
