package com.caucho.quercus.weblog;

import com.caucho.quercus.category.Category;
import com.caucho.quercus.comment.Comment;
import com.caucho.quercus.comment.CommentRoot;
import com.caucho.quercus.user.User;

import java.util.Collection;
import java.util.Date;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalObject;

/**
 * The local interface of the Article.
 */
public interface Article
  extends EJBLocalObject
{
  /**
   * Getter for the EJB primary key.
   */
  int getId();

  /**
   * Getter for the parent weblog
   */
  Weblog getWeblog();

  /**
   * Getter for the title.
   */
  String getTitle();
  
  /**
   * Setter for the title.
   */
  void setTitle(String title);

  /**
   * Getter for the body.
   */
  String getBody();
  
  /**
   * Setter for the body.
   */
  void setBody(String body);

  /**
   * Getter for the summary.
   */
  String getSummary();
  
  /**
   * Setter for the summary.
   */
  void setSummary(String summary);

  /**
   * Getter for the priority.
   */
  int getPriority();
  
  /**
   * Setter for the priority.
   */
  void setPriority(int pri);

  /**
   * Getter for the create time.
   */
  Date getCreateTime();
  
  /**
   * Setter for the create time.
   */
  void setCreateTime(Date now);
  
  /**
   * Getter for the user.
   */
  User getOwner();

  /**
   * Setter for the user.
   */
  void setOwner(User owner);
  
  /**
   * Getter for the category.
   */
  Category getCategory();

  /**
   * Setter for the category.
   */
  void setCategory(Category category);
  
  /**
   * Getter for the comment root.
   */
  CommentRoot getCommentRoot();

  /**
   * Reply as the specified user.
   */
  Comment reply(String title, String body, User owner)
    throws CreateException;
  
  /**
   * Getter for the comments.
   */
  Collection getTopLevelComments();
  
  /**
   * Getter for the comments.
   */
  Collection getComments();
}
