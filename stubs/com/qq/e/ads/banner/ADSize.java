package com.qq.e.ads.banner;

/** Stand-in for the GDT ad SDK (an ad service, not rebuilt): the banner size, 50dp high. */
public enum ADSize {
    BANNER
}
