/*
 * Replaces delimiter-wrapped variable names in a text with values from a map, and reads a resource
 * from the context class loader into one string with a newline after every line. The two static
 * helpers are independent of each other, and the class extends HttpServlet without overriding
 * anything here.
 */
package com.caucho.quercus.util;

import com.caucho.vfs.ReadStream;
import com.caucho.vfs.Vfs;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * Email & general quercusnet utilities
 */

public class EmailUtils extends HttpServlet
{
  public static String personalizeMessage(String text, HashMap vars)
  {
    return personalizeMessage(text, vars, "!!!");
  }
  
  public static String personalizeMessage(String text, HashMap vars,
					  String delim)
  {
    String ret = "", before = "", var = "";

    // With the default delimiter, "Hi !!!name!!!" and name mapped to "Ann" gives "Hi Ann"; a name
    // missing from the map is emitted bare without its delimiters, and a lone trailing "!!!" stays
    // as text.
    for (int delimPos = text.indexOf(delim);delimPos != -1;delimPos = text.indexOf(delim)) {
      // get text before var
      before = text.substring(0, delimPos);
      text = text.substring(delimPos + delim.length());
      ret += before;
      delimPos = text.indexOf(delim);
      if (delimPos == -1) {
	// an unmatched delimiter is kept as text
	ret += delim;
	break;
      }

      var = text.substring(0, delimPos);
      if (vars.containsKey(var)) {
	// Map values are cast to String, so the map must hold only String values for matched names.
	var = (String) vars.get(var);
      } 
      ret += var;
      text = text.substring(delimPos + delim.length());
    }
    ret += text;
    return ret;
  }
  
  public static String getTextFromClasspathFile(String filename)
    throws ServletException, IOException
  {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    InputStream iStream = loader.getResourceAsStream(filename);

    if (iStream == null)
      throw new ServletException("Cannot find " + filename);

    String template = "";
    String line = "";

    // a single buffered stream, so no buffered lines are lost between reads
    ReadStream is = Vfs.openRead(iStream);

    try {
      // Every line, including the last, gets "\n" appended, so an empty resource yields "" and a
      // one-line resource ends with a newline.
      while ((line = is.readln()) != null)
	template += line + "\n";
    } finally {
      is.close();
    }

    return template;
  }
}
