/*
 * Stand-in for the application server's CharBuffer: a growable character
 * buffer that compares by content, with another CharBuffer or a String.
 */
package com.caucho.util;

public class CharBuffer {
  private final StringBuilder sb = new StringBuilder();

  public CharBuffer()
  {
  }

  public CharBuffer(String value)
  {
    sb.append(value);
  }

  public static CharBuffer allocate()
  {
    return new CharBuffer();
  }

  public CharBuffer append(char ch)
  {
    sb.append(ch);
    return this;
  }

  public CharBuffer append(String s)
  {
    sb.append(s);
    return this;
  }

  public CharBuffer append(CharBuffer cb)
  {
    sb.append(cb.sb);
    return this;
  }

  public int length()
  {
    return sb.length();
  }

  public void setLength(int length)
  {
    sb.setLength(length);
  }

  public void clear()
  {
    sb.setLength(0);
  }

  public char charAt(int i)
  {
    return sb.charAt(i);
  }

  public String substring(int start)
  {
    return sb.substring(start);
  }

  public boolean startsWith(String prefix)
  {
    return sb.indexOf(prefix) == 0;
  }

  /**
   * Returns the contents; the buffer is not used afterwards.
   */
  public String close()
  {
    return sb.toString();
  }

  public String toString()
  {
    return sb.toString();
  }

  /**
   * Same characters as another CharBuffer or a String.
   */
  public boolean equals(Object o)
  {
    if (o instanceof CharBuffer)
      return sb.toString().equals(((CharBuffer) o).sb.toString());
    else if (o instanceof String)
      return sb.toString().equals(o);
    else
      return false;
  }

  /**
   * The hash of the equal String.
   */
  public int hashCode()
  {
    return sb.toString().hashCode();
  }
}
