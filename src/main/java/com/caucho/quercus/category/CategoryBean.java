/*
 * Abstract container-managed entity for a category, whose field and relation accessors the EJB
 * container implements. Creation runs in two steps. ejbCreate sets only the name, and
 * ejbPostCreate then links the parent and the owner.
 */
package com.caucho.quercus.category;

import com.caucho.ejb.AbstractEntityBean;
import com.caucho.quercus.user.Policy;
import com.caucho.quercus.user.User;

import java.util.Collection;

import javax.ejb.CreateException;

/**
 * Entity bean of a category.
 */
public abstract class CategoryBean extends AbstractEntityBean {
  public abstract int getId();

  public abstract String getName();
  public abstract void setName(String name);

  public abstract Category getParent();
  public abstract void setParent(Category parent);

  public abstract User getOwner();
  public abstract void setOwner(User owner);

  public abstract Policy getPolicy();
  public abstract void setPolicy(Policy policy);

  public abstract Collection getChildren();

  /**
   * Only the plain name field is written here; the parent and owner relations wait for
   * ejbPostCreate, which gets the same arguments.
   */
  public int ejbCreate(String name, Category parent, User owner)
    throws CreateException
  {
    setName(name);

    return 0;
  }

  /**
   * The parent and owner relations are set once the entity exists.
   */
  public void ejbPostCreate(String name, Category parent, User owner)
  {
    setParent(parent);
    setOwner(owner);
  }

  /**
   * For example, id 3 named Core prints as [Category id=3 name="Core"].
   */
  public String toString()
  {
    return "[Category id=" + getId() + " name=\"" + getName() + "\"]";
  }
}
