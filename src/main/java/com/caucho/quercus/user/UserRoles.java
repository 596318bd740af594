/*
 * Local view of one user's role bit mask in one non-global realm, read and replaced as a whole.
 */
package com.caucho.quercus.user;

import javax.ejb.EJBLocalObject;

/**
 * The roles of a user in a realm other than the global one.
 */
public interface UserRoles extends EJBLocalObject {
  public int getRoleMask();
  public void setRoleMask(int roleMask);
}
