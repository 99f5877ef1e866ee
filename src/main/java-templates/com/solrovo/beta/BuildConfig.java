package com.solrovo.beta;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.solrovo.beta";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "0.1.5-beta";
  public static final String SOLROVO_PUBLIC_SITE_URL = "https://public-site.example";
  public static final String SUPABASE_PUBLISHABLE_KEY = "${SUPABASE_PUBLISHABLE_KEY}";
  public static final String SUPABASE_URL = "${SUPABASE_URL}";
}
