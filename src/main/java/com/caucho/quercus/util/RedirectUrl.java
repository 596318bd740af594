/*
 * Builds a redirect target from a base URL, a parameter map and an optional anchor, mostly filled
 * from the current request's parameters. The constructors and getOriginPage read control
 * parameters such as "_final_page" or "origin_page". saveRequest and preserveParameters copy
 * request parameters into the map, and moveDown promotes the underscore-tagged ones. toString then
 * joins everything into the final URL. All setters write to one shared map, so a later call
 * overwrites an earlier value of the same name.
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

public class RedirectUrl
{
  private static WriteStream dbg = LogStream.open("/caucho.com/quercus/user");
	
  /**
   * Leading character that tags a parameter for the next hop; moveDown and the request constructor
   * strip it.
   */
  public final static char PREFIX_TAG = '_';
	
  private String baseName;
  private String anchor;
  /**
   * Stored by the constructor and accessors, but toString uses only anchor.
   */
  private String anchorId="";

  /**
   * Untyped map of String names to String values. Every constructor and clearParameters create it,
   * so setParam and toString use it directly.
   */
  private HashMap params;
	
  public void getOriginPage(HttpServletRequest request)
  {
    HashMap origParams;
    // With "$" as the prefix, only names starting with "$" are kept, so the containsKey test below
    // selects exactly those.
    origParams = RequestUtils.getParams(request, "$");

    Enumeration paramNames = request.getParameterNames();

    while (paramNames.hasMoreElements())
    {
      String name = (String) paramNames.nextElement();

      if (name.equals("origin_page"))
        setBaseName(request.getParameter(name));
      else
      {
        if(origParams.containsKey(name)) {
          // "$first" is skipped, and any other "$x" is saved as "x"; for example "$id=7" becomes
          // parameter id=7.
          if(!name.equals("$first")) {
            setParam(name.substring(1), request.getParameter(name));
          }
        }
      }
    }
  }

  public void saveRequest(HttpServletRequest request)
  {
    saveRequest(request, "", "");
  }

  public void saveRequest(HttpServletRequest request, String prefix)
  {
    saveRequest(request, prefix, "");
  }
	
  /**
   * Saves all request parameters starting with paramPrefix under
   * the tag prefix
   */
  public void saveRequest(HttpServletRequest request,
                          String prefix,
                          String paramPrefix)
  {
    HashMap reqParams = null;
		
    // An empty paramPrefix copies every parameter. Otherwise only names starting with paramPrefix
    // are copied, and they keep that prefix in the saved name.
    if (paramPrefix.equals(""))
      reqParams = RequestUtils.getParams(request);
    else
      reqParams = RequestUtils.getParams(request, paramPrefix);
		
    Set set = reqParams.keySet();
		
    for (String name: (Set<String>) set)
    {
      // prefix is prepended to each name. For example, prefix "_" turns request parameter "q" into
      // "_q", which moveDown later turns back into "q".
      setParam(prefix+name,(String) reqParams.get(name));
		}
	}

  /**
   * Saves all request parameters prefixed with '_', with their names
   * and values.
   * @param request
    */
  public void preserveParameters(HttpServletRequest request)
  {
    // Names keep their leading '_', so a later moveDown strips it.
    saveRequest(request, "", "_");
  }

    /**
   * Setting only 'special' tags scheduled for action
   * i.e. those that are prefixed with '_'
   */
  public void moveDown()
  {
    Iterator it = params.keySet().iterator();
    HashMap newparams = new HashMap();
		
    while (it.hasNext())
    {
      String paramName = (String) it.next();
			
      // Only names whose first character is '_' survive, without that character; all others are
      // dropped. Example: {"_a":"1","b":"2"} becomes {"a":"1"}.
      if (paramName.indexOf(PREFIX_TAG) == 0)
      {
        newparams.put(paramName.substring(1), (String) params.get(paramName));
      }
    }
		
    params = newparams;
  }

  /**
   * Returns the url of the page.
   * @return The url of the page.
   */
  public String getBaseName()
  {
    return baseName;
  }

  /**
   * Sets the url of the page.
   * @param baseName The url of the page.
   */
  public void setBaseName(String baseName)
  {
    this.baseName = baseName;
  }
	
  /**
   * Returns the anchor
   */
  public String getAnchor()
  {
    return anchor;
  }
	
  /**
   * Sets an anchor for the jump.
   */
  public void setAnchor(String anchor)
  {
    this.anchor = anchor;
  }

  /**
   * Sets an anchor for the jump.
   */
  public void setAnchor(int anchorNumber)
  {
    // For example, 3 becomes anchor "3".
    this.anchor=anchorNumber+"";
  }
	
  public String getAnchorId() {
    return anchorId;
  }

  public void setAnchorId(String anchorId) {
    this.anchorId = anchorId;
  }

  /**
   * Clears all parameters of the URL
   */
  public void clearParameters()
  {
    this.params = new HashMap();
  }

  /**
   * Sets a name/value pair parameter of the URL.
   * @param paramName The name of the parameter.
   * @param value The value of the parameter.
   */
  public void setParam(String paramName, String value)
  {
    params.put(paramName, value);
  }

  /**
   * Removes a name/value pair parameter of the URL.
   * @param paramName The name of the parameter.
   */
  public void removeParam(String paramName)
  {
    params.remove(paramName);
  }

  /**
   * Gets a parameter value.
   * @param paramName The name of the parameter.
   * @return The value of the parameter.
   */
  public String getParam(String paramName)
  {
    return (String) params.get(paramName);
  }

  /**
   * Builds a string representation of the Url.
   * @return The string representation of the Url.
   */
  public String toString()
  {
    String str = baseName;
    int i = 0;
		
    // Iteration follows HashMap order, so parameters appear in the URL in no set order.
    Set set = params.keySet();

    for (String paramName: (Set<String>) set)
    {
      String paramValue = (String) params.get(paramName);
      // The first parameter is introduced by '?' and the rest by '&'. Names and values are
      // URL-encoded as UTF-8, while baseName and anchor are appended unchanged.
      str+=(i++ == 0 ? '?' :'&');
      str+=URLEncoder.encode(paramName, StandardCharsets.UTF_8)+"="+
        URLEncoder.encode(paramValue, StandardCharsets.UTF_8);
    }
    if (anchor!=null)
      str+="#"+anchor;
    return str;
  }
	
  public Iterator getParamNames()
  {
    return params.keySet().iterator();
  }
	
  /**
   * Constructs an object.
   */
  public RedirectUrl()
  {
    params = new HashMap();
  }
	
  /**
   * Constructs an object with a first page, or a page to return to.
   */
  public RedirectUrl(String baseName)
  {
    params = new HashMap();
    this.baseName = baseName;
  }

  /**
   * Constructs an object, tries to get the next page
   * from the request
   */
  public RedirectUrl(HttpServletRequest request)
  {
    this(request, true);
  }
	
  public RedirectUrl(HttpServletRequest request, boolean stripPrefix)
  {
    params = new HashMap();
    Enumeration paramNames = request.getParameterNames();

    String paramName;
    boolean gotDefaults = true; 
    // The presence of "_final_page" chooses the mode. Without it, only the "default_final_*"
    // parameters are read and underscore parameters are ignored. With it, the "_final_*"
    // parameters and every other underscore parameter are used.
    if (request.getParameter("_final_page")!=null)
      gotDefaults=false;

    // Setting up parameters for this object
    while (paramNames.hasMoreElements())
    {
      paramName = (String) paramNames.nextElement();
			
      if (gotDefaults)
      {
        if (paramName.equals("default_final_page"))
        {
          setBaseName(request.getParameter(paramName));
        } else if (paramName.equals("default_final_anchor"))
        {
          setAnchor(request.getParameter(paramName));
        } else if (paramName.equals("default_final_anchor_id"))
        {
          setAnchorId(request.getParameter(paramName));
        } 
      }
      else
      {
        // These names are tested before the general prefix check, so "_final_page",
        // "_final_anchor" and "_final_anchor_id" never end up in params.
        if (paramName.equals("_final_page"))
          setBaseName(request.getParameter(paramName));
        else if (paramName.equals("_final_anchor"))
        {
          setAnchor(request.getParameter(paramName));
        } else if (paramName.equals("_final_anchor_id"))
        {
          setAnchorId(request.getParameter(paramName));
        } else if (paramName.indexOf(PREFIX_TAG)==0) {
          // With stripPrefix true, the default for the one-argument constructor, "_id" is saved as
          // "id"; otherwise the name keeps its '_'.
          if(stripPrefix) {
            setParam(paramName.substring(1), request.getParameter(paramName));
          } else {
            setParam(paramName, request.getParameter(paramName));
          }
        }
      }  
    }
  }
}
