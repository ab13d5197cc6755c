package com.eltatix.ledi;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
