/*
 * Local home for realms: it finds one by int key, creates one filled from the shared default
 * Configuration, and hands out the global realm. setDefaultConfig sets the configuration that
 * create reads, so it has to be called before realms are created from that configuration.
 */
package com.caucho.quercus.user;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;
import javax.naming.NamingException;

/**
 * Local home for Realm.
 */
public interface RealmHome extends EJBLocalHome {
  public Realm findByPrimaryKey(int realmId)
    throws FinderException;

  /**
   * Creates a realm with the roles, permissions and policies of the default
   * configuration.
   */
  public Realm create(String name, User owner)
    throws CreateException, RemoveException, NamingException;

  /**
   * Returns the global realm.
   */
  public Realm getGlobal()
    throws UserException;

  /**
   * Sets the shared default configuration.
   */
  public void setDefaultConfig(Configuration config)
    throws UserException;
}
