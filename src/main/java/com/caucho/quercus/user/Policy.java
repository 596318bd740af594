/*
 * Declares the local view of a policy entity, which keeps a role mask for each permission index of
 * its realm. The can* checks and allow decide whether a user holds a permission, given the owner
 * of the thing acted on and whether the request is secure. Permission names come from the realm,
 * so a policy is read together with its Realm.
 */
package com.caucho.quercus.user;

import java.util.Iterator;

import javax.ejb.EJBLocalObject;
import javax.naming.NamingException;

/**
 * A policy: for each permission of its realm, the mask of the roles that
 * hold it.
 */
public interface Policy extends EJBLocalObject {
  public int getId();

  public String getName();
  public void setName(String name);

  public User getOwner();

  public Realm getRealm();

  public String getPermissionName(int index)
    throws UserException;

  /**
   * Indexed by the realm's permission index; the int is the mask of roles that hold that
   * permission, in the same form as User.getRoleMask.
   */
  public int getRoleMask(int perm);
  public void setRoleMask(int perm, int mask);

  public boolean canRead(User user, User owner, boolean isSecure)
    throws UserException, NamingException;

  public boolean canComment(User user, User owner, boolean isSecure)
    throws UserException, NamingException;

  public boolean canCreate(User user, User owner, boolean isSecure)
    throws UserException, NamingException;

  public boolean canEdit(User user, User owner, boolean isSecure)
    throws UserException, NamingException;

  public boolean canDelete(User user, User owner, boolean isSecure)
    throws UserException, NamingException;

  public boolean canModerate(User user, User owner, boolean isSecure)
    throws UserException, NamingException;

  public boolean canAdmin(User user, User owner, boolean isSecure)
    throws UserException, NamingException;

  /**
   * Takes the permission as its realm index, like getRoleMask, with the same user, owner and
   * secure-request arguments as the can* checks.
   */
  public boolean allow(int permIndex, User user, User owner, boolean isSecure)
    throws UserException, NamingException;

  /**
   * True if the named role holds the named permission.
   */
  public boolean allow(String roleName, String permName);

  /**
   * Returns the names of the realm's defined permissions.
   */
  public Iterator getDefinedPermissionNames();
}
