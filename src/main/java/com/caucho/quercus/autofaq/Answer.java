/*
 * Local EJB view of an answer entity. It exposes the stored fields plus a filtered body, a
 * priority label, and an operation that promotes this answer to top priority.
 */
package com.caucho.quercus.autofaq;

import com.caucho.quercus.user.User;

import java.util.Date;

import javax.ejb.EJBLocalObject;

public interface Answer
  extends EJBLocalObject
{
  public int getId();
  
  public String getBody();
  
  public void setBody(String newBody);
  
  public Date getCreateTime();
  
  public void setCreateTime(Date newCreateTime);
  
  public int getPriority();
  
  public void setPriority(int newPriority);
  
  public Question getQuestion();
  
  public User getOwner();
  
  public void setOwner(User newOwner);
  
  public String getFilteredBody();
  
  /**
   * Also demotes any answer to the same question that already holds the top priority.
   */
  public void setHighestPriority();
  
  public String getPriorityName() throws AutofaqException;

}
