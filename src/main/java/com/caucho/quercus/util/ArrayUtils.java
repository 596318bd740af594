/*
 * Two static helpers: a linear search for the first position of a string in an array, and a reader
 * that loads a class-path resource as text through the current thread's context class loader.
 */
package com.caucho.quercus.util;

import com.caucho.vfs.ReadStream;
import com.caucho.vfs.Vfs;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class ArrayUtils extends HttpServlet {

  /**
   * Return the index of the String in the array, or -1
   */
  public static int getStringArrayIndex(String toFind, String[] candidates) {
    for (int i = 0; i < candidates.length; i++) {
      // Null slots are skipped, so a null toFind never matches, and the first equal entry wins
      // over any later duplicate.
      if (candidates[i] != null && candidates[i].equals(toFind)) {
        return i;
      }
    }

    return -1;
  }

  public static String getTextFromClasspathFile(String path)
    throws ServletException, IOException {

    InputStream content =
      Thread.currentThread().getContextClassLoader().getResourceAsStream(path);

    if (content == null) {
      throw new ServletException("Cannot find "+path);
    }

    String line = "";
    String text = "";

    ReadStream reader = Vfs.openRead(content);

    try {
      while ((line = reader.readln()) != null) {
        // Each line gets a newline appended, so a non-empty result always ends with one.
        text += line + "\n";
      }
    } finally {
      reader.close();
    }

    return text;
  }
}
