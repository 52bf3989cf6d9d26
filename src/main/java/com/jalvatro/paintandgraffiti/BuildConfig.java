package com.jalvatro.paintandgraffiti;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
