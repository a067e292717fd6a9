package com.evtato.rallycrew;

/**
 * Costanti di build dell'applicazione.
 * Accesso dal codice: BuildConfig.CAMPO
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.evtato.rallycrew";
  public static final String BUILD_TYPE = "prova";
  public static final String VERSION_NAME = "0.9.8";
  public static final int VERSION_CODE = 27;
  public static final boolean DEBUG = false;
  public static final String ADMOB_BANNER_ID = "ca-app-pub-3940256099942544/9214589741";
  public static final String CONTACT_EMAIL = "contact@studio.example";
  public static final String TELEGRAM_BOT = "RallyCrew_Bot";
}
