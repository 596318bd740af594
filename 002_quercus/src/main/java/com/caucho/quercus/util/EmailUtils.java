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
    String ret = "", temp2 = "", var = "";
    int count = 0;

    for (int temp = text.indexOf(delim);temp != -1;temp = text.indexOf(delim)) {
      // get text before var
      temp2 = text.substring(0, temp);
      text = text.substring(temp + delim.length());
      ret += temp2;
      temp = text.indexOf(delim);
      if (temp == -1) {
	// an unmatched delimiter is kept as text
	ret += delim;
	break;
      }

      temp2 = text.substring(0, temp);
      var = temp2;
      count = 0;
      if (vars.containsKey(var)) {
	var = (String) vars.get(var);
      } 
      ret += var;
      text = text.substring(temp + delim.length());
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
    String temp = "";

    // a single buffered stream, so no buffered lines are lost between reads
    ReadStream is = Vfs.openRead(iStream);

    try {
      while ((temp = is.readln()) != null)
	template += temp + "\n";
    } finally {
      is.close();
    }

    return template;
  }
}
