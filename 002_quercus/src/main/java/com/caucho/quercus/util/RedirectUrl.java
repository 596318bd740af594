/*
 * Holds a redirect target made of a base URL, an optional anchor and a map of query parameters,
 * and renders it with toString as base?key=value&...#anchor, with keys and values URL-encoded as
 * UTF-8. The target can be filled from a request's reserved _final_* or default_final_*
 * parameters, from a request's parameters with optional prefix filtering, or through the setters.
 * moveDown strips one level of the '_' prefix, so parameters saved under reserved names can be
 * carried forward one request and then restored.
 */
package com.caucho.quercus.util;

import com.caucho.vfs.LogStream;
import com.caucho.vfs.WriteStream;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Encapsulates capabilities for storing a url and
 * associated parameters for the purpose of redirection
 *
 * Note, though there is support for keyword based parameters,
 * it is discouraged, except for saving original requests
 * (using saveRequest(HttpServletRequest) or RedirectUrl(HttpServletRequest))
 *
 * Some of it's features include,
 * - storing/restoring redirect url and associated parameters
 */
public class RedirectUrl
{
  private static WriteStream dbg
    = LogStream.open("/caucho.com/quercus/user");

  /**
   * Reserved prefix for url request parameters. Used when
   * internal state needs to be reset in a new url request.
   */
  public static final char PREFIX_TAG = '_';
  
  /**
   * the redirect url
   */ 
  private String baseName;

  /**
   * optional page anchor
   */
  private String anchor;
  /**
   * anchorId starts empty while anchor starts null; only anchor is written into the URL by
   * toString.
   */
  private String anchorId = "";

  /**
   * attached parameters
   */
  private HashMap params = new HashMap();


  public RedirectUrl()
  {
  }

  public RedirectUrl(String baseName)
  {
    this.baseName = baseName;
  }

  public RedirectUrl(HttpServletRequest request)
  {
    this(request, true);
  }

  public RedirectUrl(HttpServletRequest request, boolean restoreParams)
  {
    // restore redirect uri from request
    
    Enumeration iter = request.getParameterNames();
    String param;

    // If _final_page is present, only the _final_* names and other '_'-prefixed parameters are
    // read; otherwise only the three default_final_* names are read and every other parameter is
    // ignored.
    boolean defaultVals = true;
    if (request.getParameter("_final_page") != null) {
      defaultVals = false;
    }

    while (iter.hasMoreElements()) {
      param = (String) iter.nextElement();

      // variables start with specials chars of the PREFIX_TAG

      if (defaultVals) {
	if (param.equals("default_final_page")) {
	  setBaseName(request.getParameter(param));
	} else if (param.equals("default_final_anchor")) {
	  setAnchor(request.getParameter(param));
	} else if (param.equals("default_final_anchor_id")) {
	  setAnchorId(request.getParameter(param));
	}
      } else {
	if (param.equals("_final_page")) {
	  setBaseName(request.getParameter(param));
	} else if (param.equals("_final_anchor")) {
	  setAnchor(request.getParameter(param));
	} else if (param.equals("_final_anchor_id")) {
	  setAnchorId(request.getParameter(param));
	} else if (param.indexOf(PREFIX_TAG) == 0) {
	  // With restoreParams the leading '_' is stripped, so _id=7 becomes id=7; without it the name
	  // stays _id. The _final_* names match earlier branches and are never copied as parameters.
	  if (restoreParams)
	    setParam(param.substring(1),request.getParameter(param));
	  else
	    setParam(param,request.getParameter(param));
	}
      }
    }
    
  }

  /**
   * Gets the original request page. This is specifically for
   * restoring a page not originating from a form post:
   * <br><blockquote>
   * Because the $ prefixed parameters have been evaluated upon
   * arriving on the current page, they need to be verbatim
   * redisplayed, along with the requesting page.
   * <p>This only works if the previous page's params have already been
   * saved. If not, then the URI link should contain the page in the
   * origin_page param
   *
   */
  public void getOriginPage(HttpServletRequest request)
  {
    Enumeration iter = request.getParameterNames();

    // Names that appear in this map are copied with their first character dropped, so $q=x becomes
    // q=x; $first is never copied.
    HashMap originalParams = RequestUtils.getParams(request, "$");
    String param;

    while (iter.hasMoreElements()) {
      param = (String) iter.nextElement();

      if (param.equals("origin_page")) {
	setBaseName(request.getParameter(param));
      } else if (originalParams.containsKey(param)
		 && !param.equals("$first")) {
	  // retain $ eliminated params

	setParam(param.substring(1),request.getParameter(param));
      }
    }
  }

  /**
   * Stores a request's parameters, for later restoration
   *
   * @see saveRequest(HttpServletRequest, String)
   */
  public void saveRequest(HttpServletRequest request)
  {
    saveRequest(request, "", "");
  }

  /**
   * Saves the a request's parameters via shallow copy.
   */
  public void saveRequest(HttpServletRequest request, String attachPrefix)
  {
    saveRequest(request, attachPrefix, "");
  }

  /**
   *
   * @param attachPrefix the prefix to be attached to each parameter name
   * that is saved
   * @param requirePrefix an optional prefix searches for only a constrained
   * subset of parameters
   */
  public void saveRequest(HttpServletRequest request, String attachPrefix,
			  String requirePrefix)
  {
    HashMap params = null;

    // An empty requirePrefix takes every request parameter; each stored key gets attachPrefix
    // prepended, e.g. "_" turns page into _page, which a later moveDown turns back into page.
    if (requirePrefix.equals(""))
      params  = RequestUtils.getParams(request);
    else
      params = RequestUtils.getParams(request, requirePrefix);
    String curParam = null;
    for (Iterator paramIter = params.keySet().iterator();paramIter.hasNext();) {
      curParam = (String) paramIter.next();
      
      setParam(attachPrefix + curParam,(String) params.get(curParam));
    }
  }

  /**
   * preserve parameters (that is, variables with the reserved prefix PREFIX_TAG)
   */
  public void preserveParameters(HttpServletRequest request)
  {
    // Delegates with requirePrefix "_" and no attached prefix, so only the subset RequestUtils
    // selects for "_" is stored.
    saveRequest(request, "", "_");
  }

  /**
   * Keeps only the parameters that begin with the reserved prefix
   * PREFIX_TAG, stripping one level of the prefix. For example, a
   * __foo_var observed will be converted to a _foo_var. A second call will
   * make a _foo_var into a foo_var
   */
  public void moveDown()
  {
    // Parameters without a leading '_' are dropped; a new map is built instead of removing entries
    // while iterating, which would make the HashMap iterator throw
    // ConcurrentModificationException.
    Iterator paramIter = params.keySet().iterator();
    HashMap newParams = new HashMap();
    String curParam = null;
    while (paramIter.hasNext()) {
      curParam = (String) paramIter.next();
      if (curParam.indexOf(PREFIX_TAG) == 0)
	newParams.put(curParam.substring(1),(String) params.get(curParam));
    }

    // assign to entire new parameter set
    params = newParams;
  }

  public String getBaseName()
  {
    return baseName;
  }

  public void setBaseName(String baseName)
  {
    this.baseName = baseName;
  }

  public String getAnchor()
  {
    return anchor;
  }

  public void setAnchor(String anchor)
  {
    this.anchor = anchor;
  }

  public void setAnchor(int anchor)
  {
    // The int is turned into its decimal text, e.g. 3 becomes "3".
    this.anchor = anchor + "";
  }

  public String getAnchorId()
  {
    return anchorId;
  }

  public void setAnchorId(String anchorId)
  {
    this.anchorId = anchorId;
  }


  public void clearParameters()
  {
    // Replaces the map rather than clearing it, so an iterator taken earlier from getParamNames
    // still walks the old keys.
    params = new HashMap();
  }

  public void setParam(String param, String value)
  {
    params.put(param, value);
  }

  public void removeParam(String param)
  {
    params.remove(param);
  }

  public String getParam(String param)
  {
    return (String) params.get(param);
  }


  /**
   * Creates the complete URL with parameters
   */
  public String toString()
  {
    // init
    String url = baseName;
    
    Set keySet = params.keySet();
    Iterator keyIter = keySet.iterator();
    String key, value;
    // The first parameter is joined with '?' and the rest with '&', so baseName must not already
    // carry a query string; base "/a" with x="1 2" and anchor "top" gives "/a?x=1+2#top".
    int count = 0;

    while (keyIter.hasNext()) {
      key = (String) keyIter.next();
      value = (String) params.get(key);
      url += (count++ == 0 ? '?' : '&') + URLEncoder.encode(key, StandardCharsets.UTF_8)
	+ '=' + URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    // anchor
    if (anchor != null) {
      // The anchor is appended as is, without URL encoding.
      url += ('#' + anchor);
    }

    return url;
  }

  public Iterator getParamNames()
  {
    // Returns a live iterator over the keys, so calling setParam or removeParam while using it
    // makes it fail fast.
    return params.keySet().iterator();
  }
}
