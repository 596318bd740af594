/*
 * Local home for comment roots. A root is created either for a url or for an object of a service,
 * given by two ints, and roots can be found again by url.
 */
package com.caucho.quercus.comment;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/**
 * Local home for CommentRoot.
 */
public interface CommentRootHome extends EJBLocalHome {
  /**
   * Creates the root of the comments on a url.
   */
  public CommentRoot create(String url)
    throws CreateException;

  /**
   * Creates the root of the comments on an object of a service.
   */
  public CommentRoot create(int serviceId, int objectId)
    throws CreateException;

  public CommentRoot findByUrl(String url)
    throws FinderException;
}
