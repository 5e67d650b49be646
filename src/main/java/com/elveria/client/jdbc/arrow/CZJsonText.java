package com.elveria.client.jdbc.arrow;

/**
 * A value given as text, such as an interval in its HIVE-style form; toString gives the text, which
 * the CZJson* collections write as a JSON string.
 */
public class CZJsonText {
  private final String text;

  public CZJsonText(String text) {
    this.text = text;
  }

  @Override
  public String toString() {
    return text;
  }
}
