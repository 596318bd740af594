/*
 * Declares the local view of a user entity, which is also the Principal a logged-in request
 * carries, so UserUtils can cast the request principal straight to it. It holds identity fields, a
 * password digest and email confirmation. It answers role questions per realm, either by index or
 * as a whole bit mask; isInRole by name and setGlobalRoleMask work on the global realm.
 */
package com.caucho.quercus.user;

import java.security.Principal;
import java.util.Collection;

import javax.ejb.EJBLocalObject;
import javax.naming.NamingException;

/**
 * A user of the site; also the Principal of a logged-in request.
 */
public interface User extends EJBLocalObject, Principal {
  public int getId();

  public String getEmail();
  public void setEmail(String email);

  public String getPublicName();
  public void setPublicName(String publicName);

  /**
   * Returns the password digest.
   */
  public String getPassword();

  /**
   * Sets the password digest.
   */
  public void setPassword(String password);

  public void setCookie(String cookie);

  /**
   * Returns the public name, or the email if no public name is set.
   */
  public String getName();

  public boolean isAnonymous();

  public boolean isModerator()
    throws UserException, NamingException;

  /**
   * Checks the named role in the global realm.
   */
  public boolean isInRole(String roleName)
    throws UserException, NamingException;

  /**
   * Checks the role with the given index in the realm.
   */
  public boolean isInRole(Realm realm, int roleIndex)
    throws UserException, NamingException;

  /**
   * Sets or clears the role with the given index in the realm.
   */
  public void setInRole(Realm realm, int roleIndex, boolean pred)
    throws UserException, NamingException;

  /**
   * Returns the roles the user has in the realm as a bit mask.
   */
  public int getRoleMask(Realm realm)
    throws UserException, NamingException;

  /**
   * Replaces the whole global mask at once, unlike setInRole, which changes one index in a given
   * realm.
   */
  public void setGlobalRoleMask(int roles);

  public boolean isEmailConfirmed();

  public void setEmailConfirmed(boolean isConfirmed);

  /**
   * Returns the FAQ questions the user follows.
   */
  public Collection getSubscribedQuestions();
}
