/*
 * Abstract CMP entity bean whose accessors the container implements. Creation runs in two steps:
 * ejbCreate stores the role mask, and ejbPostCreate then links the realm and user.
 */
package com.caucho.quercus.user;

import com.caucho.ejb.AbstractEntityBean;

import javax.ejb.CreateException;

/**
 * Entity bean of the roles of a user in a realm.
 */
public abstract class UserRolesBean extends AbstractEntityBean {
  public abstract int getId();

  public abstract Realm getRealm();
  public abstract void setRealm(Realm realm);

  public abstract User getUser();
  public abstract void setUser(User user);

  public abstract int getRoleMask();
  public abstract void setRoleMask(int roleMask);

  public int ejbCreate(Realm realm, User user, int roleMask)
    throws CreateException
  {
    // Only the plain field is set here; the realm and user arguments are used after creation, in
    // ejbPostCreate.
    setRoleMask(roleMask);

    return 0;
  }

  /**
   * The realm and user relations are set once the entity exists.
   */
  public void ejbPostCreate(Realm realm, User user, int roleMask)
  {
    setRealm(realm);
    setUser(user);
  }
}
