package com.caucho.quercus.bugtrack;

import com.caucho.quercus.user.Policy;
import com.caucho.quercus.user.User;
import com.caucho.quercus.user.UserException;

import java.util.Date;

import javax.ejb.EJBLocalObject;
import javax.naming.NamingException;

/**
 * Represents a single bugreport comment.
 */
public interface BugreportComment extends EJBLocalObject {
  /**
   * Returns the bugreport_comment id.
   */
  public int getId();
  
  /**
   * Gets the title of the comment.
   */
  public String getTitle();
  
  /**
   * Sets the title.
   */
  public void setTitle(String title);

  
  /**
   * Returns the body of message.
   */
  public String getBody();
  
  /**
   * Sets the body.
   */
  public void setBody(String body);
  
  /**
   * Returns the date created.
   */
  public Date getCreateTime();
  /**
   * Sets the date created.
   */
  public void setCreateTime(Date createTime);
  
  /**
   * Returns the type.
   */
  public int getType();

  /**
   * Sets the type.
   */
  public void setType(int type);

  /**
   * Returns the owner.
   */
  public User getOwner();
  /**
   * Sets the owner.
   */
  public void setOwner(User owner);

  /**
   * Returns the bug that owns this comment.
   */
  public Bugreport getBugreport();

  /**
   * Sets the bug that owns this comment.
   */
  public void setBugreport(Bugreport bugreport);

  /**
   * Returns the filtered body.
   */
  public String getFilteredBody();

  /**
   * Returns the filtered title.
   */
  public String getFilteredTitle();

  /**
   * Returns the type name.
   */
  public String getTypeName();

  /**
   * True if the user can read this comment.
   */
  public boolean canRead(User user, Policy policy, boolean isInGroup)
    throws UserException, NamingException;

  /**
   * True when getType() is BugreportCommentBean.TYPE_USER. At most one of these four checks holds,
   * and a type outside 0 to 3 makes all of them false.
   */
  public boolean isUserComment();

  public boolean isDeveloperComment();

  public boolean isSecretComment();

  public boolean isQAComment();

  /**
   * Implementations compare comments by id.
   */
  public boolean equals(Object object);
  public String toString();
}
