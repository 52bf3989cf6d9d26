/*
 * Gson serializes these private fields under their exact names, so renaming one changes the key
 * the server receives; GuohuiTools.getAppInfo fills them from the app and device.
 */
package com.jalvatro.guohui;

/**
 * 广告请求数据, posted as JSON by DownloadImage
 */
public class RequestDate {
	private String app_id;// 应用id
	private String slot_id;// 广告位id
	private String ad_size;// 广告尺寸
	private String package_name;
	private String app_version;
	private String os_version;
	private String device_model;

	public RequestDate(String app_id, String slot_id, String ad_size,
			String package_name, String app_version, String os_version,
			String device_model) {
		this.app_id = app_id;
		this.slot_id = slot_id;
		this.ad_size = ad_size;
		this.package_name = package_name;
		this.app_version = app_version;
		this.os_version = os_version;
		this.device_model = device_model;
	}
}
