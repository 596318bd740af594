package com.caucho.quercus.bugtrack;

import com.caucho.quercus.category.Category;
import com.caucho.quercus.user.User;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/**
 * Helper home for the bugreport.
 */
public interface BugreportHome extends EJBLocalHome {
  /**
   * Creates a new bugreport.
   *
   * @param owner bugreport writer
   * @param title bugreport title
   * @param body bugreport body
   * @param category bugreport category
   * @param brokenVersions broken versions
   */
  public Bugreport create(User owner,
                          String title,
                          String body,
                          Category category,
                          String brokenVersions)
    throws CreateException;

  /**
   * Finds a bugreport.
   * 
   * @param bugreportId the bugreport key
   */
  public Bugreport findByPrimaryKey(int bugreportId)
    throws FinderException;

  /**
   * Finds all bugreports.
   */
  public Collection findAll()
    throws FinderException;

  /**
   * Finds bugreports in a given category.
   */
  public Collection findByCategory(Category category)
    throws FinderException;

  /**
   * Finds bugreports in a given priority.
   */
  public Collection findByPriority(int priority)
    throws FinderException;

  /**
   * Finds bugreports in a given status.
   */
  public Collection findByStatus(int status)
    throws FinderException;

  /**
   * Finds bugreports with a given status and priority.
   */
  public Collection findBugs(int status,
                             int priority)
    throws FinderException;

  /**
   * Finds bugreports in a given category, status and priority.
   */
  public Collection findBugs(int category,
                             int status,
                             int priority)
    throws FinderException;

  /**
   * Finds active bugs.
   */
  public Collection findActiveBugs(int status, int priority)
    throws FinderException;

  /**
   * Returns the priority names.
   */
  public String []getPriorityNames();

  /**
   * Returns the status names.
   */
  public String []getStatusNames();
}
