package com.jrummyapps.android.util;

/**
 * The addresses of the maker's web pages, support mail and social pages. The real addresses are
 * not part of these sources: example.com and an "example" account stand in for them.
 */
public class Sites {

  private static final String WEBSITE = "https://www.example.com";

  private Sites() {
    throw new AssertionError("no instances");
  }

  public static String WEBSITE() {
    return WEBSITE;
  }

  public static String FAQS_URL() {
    return WEBSITE + "/faq";
  }

  public static String SUPPORT_URL() {
    return WEBSITE + "/support";
  }

  public static String TUTORIAL_URL() {
    return WEBSITE + "/tutorials";
  }

  public static String PRIVACY_POLICY() {
    return WEBSITE + "/privacy";
  }

  public static String TERMS_OF_SERVICE() {
    return WEBSITE + "/terms";
  }

  public static String SUPPORT_EMAIL() {
    return "support@example.com";
  }

  public static String FACEBOOK_PAGE() {
    return "https://www.facebook.com/example";
  }

  public static String TWITTER_PAGE() {
    return "https://twitter.com/example";
  }

  public static String INSTAGRAM_PAGE() {
    return "https://www.instagram.com/example";
  }

  public static String GOOGLE_PLUS_PAGE() {
    return "https://plus.google.com/+example";
  }

}
