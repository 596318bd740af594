/*
 * Local home that looks comments up by their int key and creates them. A comment can start a
 * thread under a given root, start a thread under the root for a url, or reply to a parent
 * comment. Only the url form can also fail with a JNDI NamingException.
 */
package com.caucho.quercus.comment;

import com.caucho.quercus.user.User;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;
import javax.naming.NamingException;

/**
 * Local home for Comment; each create form maps to the CommentBean
 * ejbCreate and ejbPostCreate with the same arguments.
 */
public interface CommentHome extends EJBLocalHome {
  public Comment findByPrimaryKey(int commentId)
    throws FinderException;

  /**
   * Creates the first comment of a thread under the root.
   */
  public Comment create(CommentRoot root, User owner, String title, String body)
    throws CreateException;

  /**
   * Creates the first comment of a thread under the root of the url.
   */
  public Comment create(String url, User owner, String title, String body)
    throws CreateException, NamingException;

  /**
   * Creates a reply to the parent comment.
   */
  public Comment createReply(Comment parent, User owner, String title, String body)
    throws CreateException;
}
