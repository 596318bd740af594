package com.caucho.quercus.weblog;

import com.caucho.quercus.user.User;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/**
 * The primary home interface for EJBs.
 */
public interface ArticleHome
  extends EJBLocalHome
{
  /**
   * EJBHome create method.
   */
  Article create(Weblog weblog,
		 String title,
		 String body,
		 User user)
    throws CreateException;

  /**
   * EJB findByPrimaryKey
   */
  Article findByPrimaryKey(int id)
    throws FinderException;
}
