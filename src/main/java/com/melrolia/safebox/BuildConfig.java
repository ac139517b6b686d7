package com.melrolia.safebox;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
