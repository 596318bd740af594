package com.caucho.quercus.autofaq;

import com.caucho.ejb.AbstractEntityBean;
import com.caucho.quercus.category.Category;
import com.caucho.quercus.text.StructuredText;
import com.caucho.quercus.user.User;

import java.util.Collection;
import java.util.Date;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

/**
 * Represents an AutoFAQ Question.
 */
public abstract class QuestionBean extends AbstractEntityBean {
  /**
   * Gets the question id.
   */
  public abstract int getId();

  /**
   * Gets the title message.
   */
  public abstract String getTitle();

  /**
   * Sets the title.
   */
  public abstract void setTitle(String title);

  /**
   * Gets the body of message.
   */
  public abstract String getBody();

  /**
   * Sets the body.
   */
  public abstract void setBody(String body);

  /**
   * Gets the date created.
   */
  public abstract Date getCreateTime();

  /**
   * Sets the date created.
   */
  public abstract void setCreateTime(Date createTime);

  /**
   * Gets the priority.
   */
  public abstract int getPriority();

  /**
   * Sets the priority.
   */
  public abstract void setPriority(int priority);

  /**
   * Gets the list of answers (responses).
   */
  public abstract Collection getAnswers();

  /**
   * Gets the users who follow the question.
   */
  public abstract Collection getSubscribers();

  /**
   * Gets the category.
   */
  public abstract Category getCategory();

  /**
   * Sets the category.
   */
  public abstract void setCategory(Category category);

  /**
   * Gets the owner.
   */
  public abstract User getOwner();

  /**
   * Sets the owner.
   */
  public abstract void setOwner(User owner);

  /**
   * Counts the number of answers.
   */
  public abstract int ejbSelectAnswerCount()
    throws FinderException;

  /**
   * Counts the number of answers at the requested priority.
   */
  public abstract int ejbSelectAnswerCountByPriority(int priority)
    throws FinderException;

  /**
   * Returns the last answer.
   */
  public abstract Answer ejbSelectLastAnswer()
    throws FinderException;

  /**
   * Only plain fields are set here. The relationship fields owner and category are set in
   * ejbPostCreate, since EJB CMP allows relationship fields to be set only after creation.
   */
  public int ejbCreate(String title, String body, Category category, User owner)
    throws CreateException
  {
    setTitle(title);
    setBody(body);
    setCreateTime(new Date());
    // New questions start at priority 5.
    setPriority(AutofaqUtils.NORMAL_PRIORITY);

    return getId();
  }

  public void ejbPostCreate(String title, String body, Category category, User owner)
  {
    setOwner(owner);
    setCategory(category);
  }

  /**
   * Returns the filtered body.
   */
  public String getFilteredBody()
  {
    return getBodyFilter().filter(getBody());
  }

  /**
   * Returns the filtered title.
   */
  public String getFilteredTitle()
  {
    return getTitleFilter().filter(getTitle());
  }

  /**
   * Creates an answer to the question.
   */
  public Answer createAnswer(User user, String body)
    throws CreateException, NamingException
  {
    AnswerHome home = AutofaqCMPHomes.getAnswerHome();
    // The answer must reference this entity's local interface, not the bean instance.
    Question q = (Question) entityContext.getEJBLocalObject();

    return home.create(q, user, body);
  }

  ///
  /// statistics
  ///

  /**
   * Returns the number of answers to this question.
   */
  public int getAnswerCount()
    throws FinderException
  {
    return ejbSelectAnswerCount();
  }

  /**
   * Returns the number of answers at the requested priority.
   *
   * @param priority answer priority level requested
   */
  public int getAnswerCount(int priority)
    throws FinderException
  {
    return ejbSelectAnswerCountByPriority(priority);
  }

  /**
   * Returns the most recent answer.
   */
  public Answer getLastAnswer()
  {
    try {
      // Any FinderException yields null, so callers must handle a null answer.
      return ejbSelectLastAnswer();
    }
    catch (FinderException e) {
      return null;
    }
  }

  /**
   * Pretty prints the question.
   */
  public String toString()
  {
    // Expects a non-null category and owner. The "Category id" label is followed by the category's
    // name.
    return "[Question id=" + getId() +
           " Category id=" + getCategory().getName() +
           " Owner: " + getOwner().getPublicName() +
           " Created: " + getCreateTime() +
           " title: \"" + getTitle() + "\"" +
           "]";
  }

  /**
   * A new filter is built on every call.
   */
  private final StructuredText getTitleFilter()
  {
    // XXX: filtering unsafe HTML.
    return new StructuredText();
  }
  
  private final StructuredText getBodyFilter()
  {
    // XXX: filtering unsafe HTML.
    return new StructuredText();
  }

  /**
   * Two questions are equal when their ids match, whatever their implementation class.
   */
  public boolean equals(Object object)
  {
    if (! (object instanceof Question))
      return false;

    return ((Question) object).getId() == getId();
  }
}
