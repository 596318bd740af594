/*
 * Static helpers that read servlet request parameters as strings or integers, either required or
 * with a default, and collect parameters into a map by name prefix. The defaulting variants call
 * the required variants and turn their ServletException into the default value.
 */
package com.caucho.quercus.util;

import com.caucho.vfs.LogStream;
import com.caucho.vfs.WriteStream;

import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public class RequestUtils extends HttpServlet {
  private static WriteStream dbg = LogStream.open("/caucho.com/quercus/user");
  public static int getIntParam(String key, HttpServletRequest req, int default_value)
    throws ServletException
  {
    try
    {
      return getIntParam(key, req, true);
    }
    catch (ServletException e)
    {
      // Reached both when the parameter is absent and when it is not an integer; for example "abc"
      // with default 5 returns 5.
      return default_value;
    }
  }

  public static String getStringParam(String key, HttpServletRequest req, String default_value)
    throws ServletException
  {
    try
    {
      return getStringParam(key, req, true);
    }
    catch (ServletException e)
    {
      return default_value;
    }
  }

  public static String getStringParam(String key, HttpServletRequest req)
    throws ServletException
  {
    return getStringParam(key, req, false);
  }

  public static String getRequiredString(String key, HttpServletRequest req)
    throws ServletException
  {
    return getStringParam(key, req, true);
  }
	
  public static int getIntParam(String key, HttpServletRequest req)
    throws ServletException
  {
    return getIntParam(key, req, true);
  }
	
  public static String getStringParam(String key, HttpServletRequest req, boolean required)
    throws ServletException
  {
    String value = null;

    // A required parameter that is missing fails, while an optional one yields "" instead of null.
    if (required && req.getParameter(key) == null)
    {
      throw new ServletException("no " + key + " request parameter specified.");
    }

    value = req.getParameter(key);

    if (value == null)
    {
      return "";
    }
    else
    {
      return value;
    }
  }

  public static int getIntParam(String key, HttpServletRequest req, boolean required)
    throws ServletException
  {
    // An optional missing parameter returns this -1, which a caller cannot tell apart from a sent
    // "-1".
    int finalValue = -1;

    if (req.getParameter(key) == null)
    {
      if (required)
      {
        throw new ServletException("no " + key + " request parameter specified.");
      }
    }
    else
    {
      try
      {
        finalValue = Integer.parseInt(req.getParameter(key));
      }
      catch (NumberFormatException e)
      {
        // The parse failure is wrapped, so callers see only ServletException.
        throw new ServletException(key + "must be an integer");
      }
    }

    return finalValue;
  }
	
  public static HashMap getParams(HttpServletRequest req) {
    return getParams(req, null);
  }

  public static HashMap getParams(HttpServletRequest req, String prefix) {
    HashMap hm = new HashMap();
		
    Enumeration paramNames = req.getParameterNames();
    String name;
		
    while(paramNames.hasMoreElements()) {
      name = (String) paramNames.nextElement();
			
      if (prefix==null)
        hm.put(name,req.getParameter(name));
      else if (name.indexOf(prefix)==0) {
        hm.put(name,req.getParameter(name));
        if(dbg.canWrite()) dbg.log("==> kept "+name);
      }
    }
		
    return hm;
  }
	
}
