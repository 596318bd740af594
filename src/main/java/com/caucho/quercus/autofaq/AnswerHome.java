/*
 * Local EJB home for answers. It creates an answer from a question, an owner and a body. It finds
 * answers by key, by question in priority order, all together, or as the most recent ones.
 */
package com.caucho.quercus.autofaq;

import com.caucho.quercus.user.User;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface AnswerHome
  extends EJBLocalHome
{
  public Answer findByPrimaryKey(int key)
    throws FinderException;
  
  public Answer create(Question question, User owner, String body)
    throws CreateException;

  // returns collection of answers sorted by priority
  public Collection findByPriority(Question question) throws FinderException;

  public Collection findAll() throws FinderException;

  public Collection findMostRecent(int count) throws FinderException;

}
