/*
 * Container-managed entity bean for an FAQ answer, whose abstract accessors the container
 * implements. Creation sets the body, the time and normal priority, then returns the generated id.
 * The question and owner relations are set only afterwards, in post-create. Raising an answer to
 * top priority first demotes every answer to the same question that held it.
 */
package com.caucho.quercus.autofaq;

import com.caucho.ejb.AbstractEntityBean;
import com.caucho.quercus.text.StructuredText;
import com.caucho.quercus.user.User;
import com.caucho.vfs.LogStream;
import com.caucho.vfs.WriteStream;

import java.util.Date;
import java.util.Iterator;

import javax.ejb.CreateException;

public abstract class AnswerBean extends AbstractEntityBean {
  static private WriteStream dbg
    = LogStream.open("/caucho.com/quercus/faq");

  // cmp
  public abstract int getId();

  public abstract Date getCreateTime();

  public abstract void setCreateTime(Date v);

  public abstract String getBody();

  public abstract void setBody(String v);

  public abstract int getPriority();

  public abstract void setPriority(int v);

  public abstract Question getQuestion();

  public abstract void setQuestion(Question v);

  public abstract User getOwner();

  public abstract void setOwner(User v);

  /**
   * Only the body is stored here. Question and owner are applied in ejbPostCreate, because
   * container-managed relationship fields can be set only once the entity exists.
   */
  public int ejbCreate(Question question, User owner, String body)
    throws CreateException
  {
    setBody(body);
    setCreateTime(new Date());
    setPriority(AutofaqUtils.NORMAL_PRIORITY);

    return getId();
  }

  public void ejbPostCreate(Question question, User owner, String body)
  {
    setQuestion(question);
    setOwner(owner);
  }

  /**
   * Compares ids against any Answer, so a bean can equal its own local interface or another
   * instance with the same id.
   */
  public boolean equals(Object obj)
  {
    if (obj instanceof Answer)
      return ((Answer) obj).getId() == getId();
    else
      return false;
  }

  public String getFilteredBody()
  {
    return getBodyFilter().filter(getBody());
  }

  private final StructuredText getBodyFilter()
  {
    return new StructuredText();
  }

  public void setHighestPriority()
  {
    Question question = getQuestion();

    Iterator answers = question.getAnswers().iterator();

    // This answer may be in the collection too and get bumped to 1; the final setPriority must
    // stay after the loop.
    while (answers.hasNext()) {
      Answer answer = (Answer) answers.next();

      // Example: if answer A is at HIGHEST_PRIORITY and B calls this, A drops to PRIORITY_1 and B
      // ends at HIGHEST_PRIORITY.
      if (answer.getPriority() == AutofaqUtils.HIGHEST_PRIORITY)
        answer.setPriority(AutofaqUtils.PRIORITY_1);
    }

    setPriority(AutofaqUtils.HIGHEST_PRIORITY);
  }

  public String getPriorityName() throws AutofaqException
  {
    return AutofaqUtils.getPriorityName(getPriority());
  }

  /**
   * Dereferences the question, its category and the owner, so this throws if any of them is unset,
   * for example before ejbPostCreate.
   */
  public String toString()
  {
    return "[Answer ID: " + getId() + " Question ID: " +
            getQuestion().getId() + " Category ID: " +
            getQuestion().getCategory().getId() +
            " Owner: " + getOwner().getPublicName() + " Created: " +
            getCreateTime() + "]";
  }
}
