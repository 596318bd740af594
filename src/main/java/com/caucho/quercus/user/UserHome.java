/*
 * Local home for users. It finds one by int key, by email, by public name, or by a substring of
 * either, creates one from plain fields with the password stored as a digest, and returns the
 * shared anonymous user.
 */
package com.caucho.quercus.user;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/**
 * Local home for User.
 */
public interface UserHome extends EJBLocalHome {
  public User findByPrimaryKey(int userId)
    throws FinderException;

  /**
   * Creates a user; the password is stored as its digest.
   */
  public User create(String email, String publicName, String password)
    throws CreateException;

  /**
   * A second user with the same email is refused at creation, as CmpContextTest shows, so at most
   * one user matches.
   */
  public User findByEmail(String email)
    throws FinderException;

  public User findByPublicName(String publicName)
    throws FinderException;

  /**
   * Finds the users whose email or public name contains the text.
   */
  public Collection findBySubstring(String text)
    throws FinderException;

  /**
   * Returns the anonymous user.
   */
  public User getAnonymous()
    throws FinderException, UserException;
}
