/*
 * Stand-in for the application server's AbstractEntityBean: the base of the
 * CMP entity beans, keeping the EntityContext the container gives it.
 */
package com.caucho.ejb;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.RemoveException;

public abstract class AbstractEntityBean implements EntityBean {
  protected EntityContext entityContext;

  public void setEntityContext(EntityContext context)
  {
    entityContext = context;
  }

  public EntityContext getEntityContext()
  {
    return entityContext;
  }

  public void unsetEntityContext()
  {
    entityContext = null;
  }

  public void ejbActivate()
  {
  }

  public void ejbPassivate()
  {
  }

  public void ejbLoad()
  {
  }

  public void ejbStore()
  {
  }

  public void ejbRemove()
    throws RemoveException
  {
  }
}
