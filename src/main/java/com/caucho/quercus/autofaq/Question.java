package com.caucho.quercus.autofaq;

import com.caucho.quercus.category.Category;
import com.caucho.quercus.user.User;

import java.util.Collection;
import java.util.Date;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalObject;
import javax.ejb.FinderException;
import javax.naming.NamingException;

/**
 * Represents a single question.
 */
public interface Question extends EJBLocalObject {
  /**
   * Returns the question id.
   */
  public int getId();
  
  /**
   * Returns the title message.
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
   * Returns the question's priority.
   */
  public int getPriority();

  /**
   * Sets the question's priority.
   */
  public void setPriority(int priority);

  /**
   * Returns the list of answers (responses).
   */
  public Collection getAnswers();

  /**
   * Returns the users who follow the question.
   */
  public Collection getSubscribers();

  /**
   * Returns the question's category.
   */
  public Category getCategory();

  /**
   * Sets the question's category.
   */
  public void setCategory(Category category);

  /**
   * Returns the question's owner.
   */
  public User getOwner();
  /**
   * Sets the question's owner.
   */
  public void setOwner(User owner);

  /**
   * Creates an answer to the question.
   */
  public Answer createAnswer(User user, String body)
    throws CreateException, NamingException;

  /**
   * Returns the filtered body.
   */
  public String getFilteredBody();

  /**
   * Returns the filtered title.
   */
  public String getFilteredTitle();
  
  ///
  /// Statistics
  ///

  /**
   * Returns the number of answers.
   */
  public int getAnswerCount()
    throws FinderException;
  
  /**
   * Returns the number of answers at a given priority
   */
  public int getAnswerCount(int priority)
    throws FinderException;

  /**
   * Returns the last answer to a question.
   */
  public Answer getLastAnswer();
}
