package com.telnevia.gimbal;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
