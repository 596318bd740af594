/*
 * Declares the local view of a realm entity, which maps role and permission indices to names and
 * back and holds its policies, one of them the default. Index lookups return -1 and name lookups
 * return null when nothing matches, and setting a name to null frees the index.
 */
package com.caucho.quercus.user;

import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBLocalObject;

/**
 * A realm: the names of its roles and permissions, and its policies.
 */
public interface Realm extends EJBLocalObject {
  public int getId();

  public String getName();

  public User getOwner();
  public void setOwner(User owner);

  public Policy getDefaultPolicy();
  public void setDefaultPolicy(Policy policy);

  public boolean isGlobalRealm();

  /**
   * Returns the name of the role at the index, or null.
   */
  public String getRoleName(int role);

  /**
   * Returns the names of the defined roles.
   */
  public Iterator getDefinedRoleNames();

  /**
   * Returns the index of the named role, or -1.
   */
  public int getRoleIndex(String name);

  /**
   * Names the role at the index; null deletes it.
   */
  public void setRoleName(int role, String name);

  /**
   * Unlike getPermissionIndex, this can throw UserException rather than answer with a sentinel.
   */
  public String getPermissionName(int index)
    throws UserException;

  /**
   * Returns the index of the named permission, or -1.
   */
  public int getPermissionIndex(String name);

  /**
   * Names the permission at the index; null deletes it.
   */
  public void setPermissionName(int index, String name);

  public Collection getPolicies();

  /**
   * Returns the policy with the name, or null.
   */
  public Policy getPolicyByName(String name);
}
