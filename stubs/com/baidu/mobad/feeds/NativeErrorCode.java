package com.baidu.mobad.feeds;

/** Stand-in for the Baidu Mobads SDK (an ad service, not rebuilt): why a native request failed. */
public enum NativeErrorCode {
    CONFIG_ERROR
}
