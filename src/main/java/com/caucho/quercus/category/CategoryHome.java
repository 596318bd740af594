package com.caucho.quercus.category;

import com.caucho.quercus.user.User;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/**
 * Local home for Category.
 */
public interface CategoryHome extends EJBLocalHome {
  /**
   * Finds a category.
   */
  public Category findByPrimaryKey(int categoryId)
    throws FinderException;

  /**
   * Finds the category with the given name.
   */
  public Category findByName(String name)
    throws FinderException;

  /**
   * Creates a category under parent, or a root when parent is null.
   */
  public Category create(String name, Category parent, User owner)
    throws CreateException;
}
