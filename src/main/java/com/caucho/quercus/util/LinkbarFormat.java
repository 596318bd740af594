/*
 * Collects up to ten labelled links or plain-text items in order, then renders them as one
 * bracketed, bar-separated line of HTML.
 */
package com.caucho.quercus.util;

import javax.servlet.ServletException;

public class LinkbarFormat
{
  public final static int MAX_ITEMS = 10;
  
  /**
   * Row i holds the text in [0] and the URL in [1]. A null URL marks a plain-text item.
   */
  private String links[][] = new String[MAX_ITEMS][2];
  
  /**
   * Holds the number of filled rows, which is also the index of the next row. It only grows.
   */
  int count = 0;

  public LinkbarFormat()
  {
  }

  public void addLink(String text, String url)
    throws ServletException
  {
    if (count >= MAX_ITEMS)
    {
      throw new ServletException("Cannot assign more than " + MAX_ITEMS + 
                                 " items.");
    }
    else
    {
      links[count][0] = text;
      links[count][1] = url;
      count += 1;
    }
  }

  public void addText(String text)
    throws ServletException
  {
    if (count >= MAX_ITEMS)
    {
      throw new ServletException("Cannot assign more than " + MAX_ITEMS +
                                 " items.");
    }
    else
    {
      links[count][0] = text;
      count += 1;
    }
  }

  public String toString()
  {
    if (count == 0)
    {
      return "";
    }
    else
    {
      String value = "[";

      for (int i = 0; i < count; i += 1)
      {
        if (links[i][1] != null)
        {
          value += " <a href=\"" + links[i][1] + "\">" + links[i][0] + "</a> |";
        }
        else
        {
          value += " " + links[i][0] + " |";
        }
      }
      
      // Removes the trailing " |" left by the last item. Example: a link ("Home", "/") followed by
      // the text "Now" builds "[ <a href="/">Home</a> | Now |", which ends as "[ <a
      // href="/">Home</a> | Now ]".
      value = value.substring(0, value.length() - 2);
      value += " ]";
      return value;
    }
  }
}

/* End com/caucho/quercus/util/LinkbarFormat.java */
