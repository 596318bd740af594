/*
 * Local home that creates the role mask of a user in a realm; its arguments reach
 * UserRolesBean.ejbCreate and ejbPostCreate.
 */
package com.caucho.quercus.user;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * Local home for UserRoles.
 */
public interface UserRolesHome extends EJBLocalHome {
  public UserRoles create(Realm realm, User user, int roleMask)
    throws CreateException;
}
