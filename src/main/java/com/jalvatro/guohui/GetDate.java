/*
 * Gson maps the ad server's JSON onto these private fields by name, so each field must match its
 * JSON key exactly and needs no setter; a missing key leaves the field null, or 0 for ret.
 */
package com.jalvatro.guohui;

import java.util.List;

/**
 * 广告返回数据: {"ret":..,"msg":..,"ad_list":[{"image_src":[..],"click_url":"..","track":{"imp":[..],"clk":[..]}}]}
 */
public class GetDate {
	private int ret;
	private String msg;
	private List<Ad> ad_list;

	public List<Ad> getAd_list() {
		return ad_list;
	}

	public static class Ad {
		private String[] image_src;
		private String click_url;
		private Track track;

		public String[] getImage_src() {
			return image_src;
		}

		public String getClick_url() {
			return click_url;
		}

		public Track getTrack() {
			return track;
		}
	}

	public static class Track {
		private String[] imp;// 展示报道地址
		private String[] clk;// 点击报道地址

		public String[] getImp() {
			return imp;
		}

		public String[] getClk() {
			return clk;
		}
	}
}
