package com.caucho.quercus.weblog;

import com.caucho.quercus.user.User;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/**
 * The home interface thru which weblogs can be created.
 */
public interface WeblogHome extends EJBLocalHome 
{
  /**
   * EJB create method.
   */
  Weblog create(String title, User user)
    throws CreateException;

  /**
   * EJB findByPrimaryKey
   */
  Weblog findByPrimaryKey(int id)
    throws FinderException;

  /**
   * Returns all weblogs.
   */
  Collection findAll()
    throws FinderException;
}
