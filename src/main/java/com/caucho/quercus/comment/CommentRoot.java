/*
 * Local view of the root that gathers the comment threads on one object. The root keeps that
 * object's id, returns the first comment of each thread, and starts a new thread through reply,
 * which can fail with CreateException or NamingException.
 */
package com.caucho.quercus.comment;

import com.caucho.quercus.user.User;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalObject;
import javax.naming.NamingException;

/**
 * The root of the comments on one object, such as an article.
 */
public interface CommentRoot extends EJBLocalObject {
  public int getId();

  /**
   * Returns the id of the object commented on.
   */
  public int getObjectId();

  /**
   * Returns the first comments of the threads.
   */
  public Collection getComments();

  /**
   * Returns the first comments of the threads, or null if the select fails.
   */
  public Collection getTopLevelComments();

  /**
   * Starts a thread.
   */
  public Comment reply(String title, String body, User owner)
    throws CreateException, NamingException;
}
