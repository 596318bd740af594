/*
 * Looks up the Weblog and Article home objects under the JNDI context java:comp/env/cmp and caches
 * one instance per class loader through ClassLoaderLocal. The static getters build that instance
 * lazily on first use, so the lookups run once per loader rather than on every call.
 */
package com.caucho.quercus.weblog;

import com.caucho.util.ClassLoaderLocal;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Encapsulates the getting of the weblog cmp homes  in a uniformed manner
 *
 * !!!!!!!!!!!!!!!
 *
 * *** NOTE: not propagable in ejb or jini
 *
 * !!!!!!!!!!!!!
 */

public class WeblogCMPHomes {
  private WeblogHome weblogHome;
  private ArticleHome articleHome;

  private static ClassLoaderLocal contextWeblogCMPHomes = new ClassLoaderLocal();


  /**
   * A failed lookup throws NamingException out of the constructor, so nothing is cached and the
   * next getter call retries all lookups.
   */
  public WeblogCMPHomes() throws NamingException {
    InitialContext ic = new InitialContext();
    Context ejb = (Context) ic.lookup("java:comp/env/cmp");

    weblogHome = (WeblogHome) ejb.lookup("Weblog");
    articleHome  = (ArticleHome) ejb.lookup("Article");
  }

  public static ArticleHome getArticleHome() throws NamingException {
    return getWeblogCMPHomes().articleHome;
  }

  public static WeblogHome getWeblogHome() throws NamingException {
    return getWeblogCMPHomes().weblogHome;
  }

  private static WeblogCMPHomes getWeblogCMPHomes() throws NamingException {
    WeblogCMPHomes cmpHomes = (WeblogCMPHomes) contextWeblogCMPHomes.get();

    if (cmpHomes == null) {
      cmpHomes = new WeblogCMPHomes();
      contextWeblogCMPHomes.set(cmpHomes);
    }

    return cmpHomes;
  }
}
