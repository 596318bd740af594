package com.caucho.quercus.text;

/**
 * Turns user-written text into the HTML a page shows.
 */
public abstract class TextFilter {
  /**
   * Returns the filtered text.
   */
  public abstract String filter(String value);
}
