/*
 * Holds four public compile-time string constants, named after outside data and news services.
 */
package com.talberen.maak;

public class Keys {
  public static final String FOOTBALL_DATA = "YOUR_FOOTBALL_DATA_KEY";
  public static final String THESPORTSDB = "YOUR_THESPORTSDB_KEY";
  public static final String API_FOOTBALL = "YOUR_API_FOOTBALL_KEY";
  public static final String GNEWS = "YOUR_GNEWS_KEY";
}
