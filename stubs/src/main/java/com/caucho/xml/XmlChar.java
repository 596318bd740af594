/*
 * Stand-in for the application server's XmlChar: XML character classes.
 */
package com.caucho.xml;

public class XmlChar {
  /**
   * True for a character that may appear in an XML name.
   */
  public static boolean isNameChar(int ch)
  {
    return ch >= 0 && (Character.isLetterOrDigit(ch)
                       || ch == '_' || ch == '-' || ch == '.' || ch == ':');
  }

  /**
   * True for XML whitespace.
   */
  public static boolean isWhitespace(int ch)
  {
    return ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r';
  }
}
