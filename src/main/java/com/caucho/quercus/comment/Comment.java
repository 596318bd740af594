/*
 * Local view of a threaded comment entity. Every comment belongs to one CommentRoot and may hang
 * under a parent comment, so the replies form a tree reached through getChildren. reply adds a new
 * child under this comment, owned by the given user.
 */
package com.caucho.quercus.comment;

import com.caucho.quercus.user.User;

import java.util.Collection;
import java.util.Date;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalObject;

/**
 * A comment: the first of a thread under a CommentRoot, or a reply to
 * another comment.
 */
public interface Comment extends EJBLocalObject {
  public int getId();

  public String getTitle();
  public void setTitle(String title);

  public String getBody();
  public void setBody(String body);

  public Date getCreateTime();

  /**
   * Returns the root of the comment's thread.
   */
  public CommentRoot getRoot();

  public User getOwner();

  /**
   * Returns the comment this one replies to, null for a thread's first.
   */
  public Comment getParent();

  /**
   * Returns the replies.
   */
  public Collection getChildren();

  public int getPriority();
  public void setPriority(int priority);

  /**
   * Creates a reply to this comment.
   */
  public Comment reply(String title, String body, User owner)
    throws CreateException;
}
