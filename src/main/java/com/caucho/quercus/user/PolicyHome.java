/*
 * Local home that finds a policy by its int key and creates one for an owner and realm under a
 * name.
 */
package com.caucho.quercus.user;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/**
 * Local home for Policy.
 */
public interface PolicyHome extends EJBLocalHome {
  public Policy findByPrimaryKey(int policyId)
    throws FinderException;

  public Policy create(User owner, Realm realm, String name)
    throws CreateException;
}
