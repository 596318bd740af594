package com.caucho.quercus.weblog;

import com.caucho.util.ClassLoaderLocal;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The WeblogCMPHomes keeps the statics for the weblog.
 */
public class WeblogCMPHomes {
  /**
   * One set of homes per class loader, so each application gets homes from its own naming
   * environment.
   */
  private static ClassLoaderLocal contextWeblogCMPHomes
    = new ClassLoaderLocal();

  private WeblogHome weblogHome;
  private ArticleHome articleHome;

  /**
   * Returns the article home.
   */
  public static ArticleHome getArticleHome()
    throws NamingException
  {
    return getWeblogCMPHomes().articleHome;
  }

  /**
   * Returns the weblog home.
   */
  public static WeblogHome getWeblogHome()
    throws NamingException
  {
    return getWeblogCMPHomes().weblogHome;
  }

  /**
   * Returns the homes for the current class loader, creating them if needed.
   */
  private static final WeblogCMPHomes getWeblogCMPHomes()
    throws NamingException
  {
    WeblogCMPHomes homes
      = (WeblogCMPHomes) contextWeblogCMPHomes.get();

    // Built on first use. If the constructor throws NamingException, nothing is stored and the
    // next call tries again.
    if (homes == null) {
      homes = new WeblogCMPHomes();
      contextWeblogCMPHomes.set(homes);
    }

    return homes;
  }

  /**
   * Create the weblog homes
   */
  public WeblogCMPHomes()
    throws NamingException
  {
    // Both homes are looked up under java:comp/env/cmp. The names "Weblog" and "Article" must
    // match the bound entries.
    Context env = (Context) (new InitialContext()).lookup("java:comp/env/cmp");

    weblogHome = (WeblogHome) env.lookup("Weblog");
    articleHome = (ArticleHome) env.lookup("Article");
  }
}
