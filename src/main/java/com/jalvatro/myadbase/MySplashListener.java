/*
 * Abstract callbacks for when a splash ad shows, closes or fails, each given an id.
 */
package com.jalvatro.myadbase;

public abstract class MySplashListener
{
    public abstract void OnShow(String id);
    public abstract void OnClose(String id);
    public abstract void OnFailed(String id);
}
