/*
 * Caches the Category home once per class loader. The first call to getCategoryHome in a loader
 * runs the constructor, which looks up java:comp/env/cmp and then "Category", and stores the
 * instance; later calls in that loader reuse the stored home.
 */
package com.caucho.quercus.category;

import com.caucho.util.ClassLoaderLocal;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Holds references to Home interfaces for the Category entity beans.
 */
public class CategoryCMPHomes {
  private CategoryHome categoryHome;

  private static ClassLoaderLocal contextCategoryCMPHomes
    = new ClassLoaderLocal();

  /**
   * Creates the homes.
   */
  public CategoryCMPHomes()
    throws NamingException
  {
    Context ejb = (Context) new InitialContext().lookup("java:comp/env/cmp");

    categoryHome = (CategoryHome) ejb.lookup("Category");
  }

  /**
   * Returns the category home.
   */
  public static CategoryHome getCategoryHome()
    throws NamingException
  {
    return getCategoryCMPHomes().categoryHome;
  }

  /**
   * Returns the CategoryCMPHomes.
   */
  private static CategoryCMPHomes getCategoryCMPHomes()
    throws NamingException
  {
    CategoryCMPHomes home
      = (CategoryCMPHomes) contextCategoryCMPHomes.get();

    if (home == null) {
      // If the constructor throws a NamingException, nothing is stored, so the next call tries the
      // lookup again.
      home = new CategoryCMPHomes();
      contextCategoryCMPHomes.set(home);
    }

    return home;
  }
}
