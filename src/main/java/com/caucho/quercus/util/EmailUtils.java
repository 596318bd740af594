/*
 * Fills a template by replacing each key enclosed between a pair of marker strings ("!!!" unless
 * another marker is given) with its value from a map. Loads class-path text resources the same way
 * ArrayUtils does.
 */
package com.caucho.quercus.util;

import com.caucho.vfs.ReadStream;
import com.caucho.vfs.Vfs;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class EmailUtils extends HttpServlet {

  public static String personalizeMessage(String message,
                                          HashMap replacements) {
    return personalizeMessage(message, replacements, "!!!");
  }

  public static String personalizeMessage(String message,
                                          HashMap replacements,
                                          String replacementCode) {
    String input = message;
    String nextToReplace = "";
    String keyword = "";
    String output = "";

    int firstReplacePos, finalReplacePos;

    // Each pass consumes one marker pair: it copies the text before the pair, swaps in the value
    // for the enclosed key, and cuts input to what follows the closing marker. Example: "Hi
    // !!!name!!!." with name mapped to "Bob" gives "Hi Bob", and the remaining "." is appended
    // after the loop.
    while ((firstReplacePos = input.indexOf(replacementCode)) != -1) {
      String beforeReplacement = input.substring(0, firstReplacePos);
      String afterFirstReplacement = input.substring(firstReplacePos + replacementCode.length());
      output = output + beforeReplacement;
      finalReplacePos = afterFirstReplacement.indexOf(replacementCode);
      if (finalReplacePos == -1) {
        // an unmatched marker is kept as text
        input = input.substring(firstReplacePos);
        break;
      }
      nextToReplace = afterFirstReplacement.substring(0, finalReplacePos);
      // A key not in the map is written out as its own name without markers, and map values must
      // be Strings or the cast fails.
      if (replacements.containsKey(nextToReplace)) {
        keyword = (String) replacements.get(nextToReplace);
      } else {
        keyword = nextToReplace;
      }
      output = output + keyword;
      input = afterFirstReplacement.substring(finalReplacePos + replacementCode.length());
    }
    output = output + input;
    return output;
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
        text += line + "\n";
      }
    } finally {
      // The stream is closed even when a read throws.
      reader.close();
    }

    return text;
  }

}
