package com.zalsario.instavine;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
