package com.caucho.quercus.bugtrack;

import com.caucho.quercus.QuercusException;
import com.caucho.quercus.category.Category;
import com.caucho.quercus.user.Policy;
import com.caucho.quercus.user.User;
import com.caucho.quercus.user.UserException;

import java.util.Collection;
import java.util.Date;

import javax.ejb.EJBLocalObject;
import javax.naming.NamingException;

/**
 * Represents a single bugreport.
 */
public interface Bugreport extends EJBLocalObject {
  /**
   * Gets the bugreport id.
   */
  public int getId();
  
  /**
   * Gets the date created.
   */
  public Date getCreateTime();

  /**
   * Sets the date created.
   */
  public void setCreateTime(Date createTime);

  /**
   * Returns the bugreport's status.
   */
  public int getStatus();

  /**
   * Sets the bugreport's status.
   */
  public void setStatus(int status);

  /**
   * Returns the bugreport's priority.
   */
  public int getPriority();

  /**
   * Sets the bugreport's priority.
   */
  public void setPriority(int priority);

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
   * Returns the fixed version.
   */
  public String getVersionFixed();

  /**
   * Sets the fixed version.
   */
  public void setVersionFixed(String version);

  /**
   * Returns the fixed time.
   */
  public Date getFixedTime();

  /**
   * Sets the fixed time.
   */
  public void setFixedTime(Date fixedTime);

  /**
   * Returns the broken versions list.
   */
  public String getBrokenVersions();

  /**
   * Sets the broken versions string.
   */
  public void setBrokenVersions(String brokenVersions);

  /**
   * Returns the summary.
   */
  public String getSummary();

  /**
   * Sets the summary.
   */
  public void setSummary(String summary);
  
  /**
   * Returns the bug's owner.
   */
  public User getOwner();
  /**
   * Sets the bug's owner.
   */
  public void setOwner(User owner);

  /**
   * Returns the bug's developer.
   */
  public User getDeveloper();
  /**
   * Sets the bug's developer.
   */
  public void setDeveloper(User developer);

  /**
   * Returns the bug's policy.
   */
  public Policy getPolicy();
  /**
   * Sets the bug's policy.
   */
  public void setPolicy(Policy policy);

  /**
   * Gets the bug's comments
   */
  public Collection getComments();

  /**
   * Gets the bug's category.
   */
  public Category getCategory();

  /**
   * Sets the bug's category.
   */
  public void setCategory(Category category);

  /**
   * Returns the filtered body.
   */
  public String getFilteredBody();

  /**
   * Returns the filtered title.
   */
  public String getFilteredTitle();

  /**
   * Returns the filtered summary.
   */
  public String getFilteredSummary();

  /**
   * Returns true if the bug is fixed.
   */
  public boolean isFixed();

  /**
   * Returns the status string.
   */
  public String getStatusString();

  /**
   * Returns the priority string.
   */
  public String getPriorityString();

  /**
   * Adds a vote.
   */
  public void addVote(User user)
    throws QuercusException;

  /**
   * True if the user can read at least one of the comments.
   */
  public boolean canReadAnyComment(User user, Policy policy, boolean isInGroup)
    throws UserException, NamingException;
}
