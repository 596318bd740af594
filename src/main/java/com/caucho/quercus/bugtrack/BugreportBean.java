package com.caucho.quercus.bugtrack;

import com.caucho.ejb.AbstractEntityBean;
import com.caucho.ejb.CreateExceptionWrapper;
import com.caucho.quercus.QuercusException;
import com.caucho.quercus.category.Category;
import com.caucho.quercus.text.StructuredText;
import com.caucho.quercus.user.Policy;
import com.caucho.quercus.user.User;
import com.caucho.quercus.user.UserCMPHomes;
import com.caucho.quercus.user.UserException;
import com.caucho.vfs.LogStream;
import com.caucho.vfs.WriteStream;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.naming.NamingException;

/**
 * Helper bean for the bugtrack.
 */
public abstract class BugreportBean extends AbstractEntityBean {
  private static WriteStream dbg
    = LogStream.open("/caucho.com/quercus/bugtrack");
  
  /**
   * Priorities run from 0 (highest) to 10 (lowest) and index priorityName.
   */
  public static final int PRIORITY_0 = 0;
  public static final int PRIORITY_1 = 1;
  public static final int PRIORITY_2 = 2;
  public static final int PRIORITY_3 = 3;
  public static final int PRIORITY_4 = 4;
  public static final int PRIORITY_5 = 5;
  public static final int PRIORITY_6 = 6;
  public static final int PRIORITY_7 = 7;
  public static final int PRIORITY_8 = 8;
  public static final int PRIORITY_9 = 9;
  public static final int PRIORITY_10 = 10;

  public static final int PRIORITY_SUPERHIGH = PRIORITY_0;
  public static final int PRIORITY_NORMAL = PRIORITY_5;
  public static final int PRIORITY_DISREGARD = PRIORITY_10;

  /**
   * Status values index statusName, so the order of the two must match.
   */
  public static final int STATUS_NEW = 0;
  public static final int STATUS_ACCEPTED = 1;
  public static final int STATUS_CANT_DUP = 2;
  public static final int STATUS_NOT_BUG = 3;
  public static final int STATUS_FIXED = 4;
  public static final int STATUS_DUPLICATE = 5;
  
  /**
   * Eleven entries, one for each priority 0 to 10. For example, priority 10 gives "Disregard".
   */
  private String []priorityName = { "Super High", "1", "2", "3", "4",
                                    "Normal", "6", "7", "8", "9", "Disregard" };

  private String []statusName = { "new", "accepted", "can't reproduce",
                                  "not bug", "fixed", "duplicate"};

  /**
   * Returns the bugreport id.
   */
  public abstract int getId();

  /**
   * Gets the date created.
   */
  public abstract Date getCreateTime();

  /**
   * Sets the date created.
   */
  public abstract void setCreateTime(Date createTime);

  /**
   * Returns the bugreport's status.
   */
  public abstract int getStatus();

  /**
   * Sets the bugreport's status.
   */
  public abstract void setStatus(int status);

  /**
   * Returns the bugreport's priority.
   */
  public abstract int getPriority();

  /**
   * Sets the bugreport's priority.
   */
  public abstract void setPriority(int priority);

  /**
   * Returns the title message.
   */
  public abstract String getTitle();
  
  /**
   * Sets the title.
   */
  public abstract void setTitle(String title);

  /**
   * Returns the body of message.
   */
  public abstract String getBody();
  
  /**
   * Sets the body.
   */
  public abstract void setBody(String body);

  /**
   * Returns the fixed version.
   */
  public abstract String getVersionFixed();

  /**
   * Sets the fixed version.
   */
  public abstract void setVersionFixed(String version);

  /**
   * Returns the fixed time.
   */
  public abstract Date getFixedTime();

  /**
   * Sets the fixed time.
   */
  public abstract void setFixedTime(Date fixedTime);

  /**
   * Returns the broken versions list.
   */
  public abstract String getBrokenVersions();

  /**
   * Sets the broken versions list.
   */
  public abstract void setBrokenVersions(String brokenVersions);

  /**
   * Returns the number of votes.
   */
  public abstract int getVotes();
  
  /**
   * Sets the number of votes.
   */
  public abstract void setVotes(int votes);

  /**
   * Returns the summary.
   */
  public abstract String getSummary();

  /**
   * Sets the summary.
   */
  public abstract void setSummary(String summary);
  
  /**
   * Returns the owner.
   */
  public abstract User getOwner();
  /**
   * Sets the owner.
   */
  public abstract void setOwner(User owner);

  /**
   * Returns the bug's developer.
   */
  public abstract User getDeveloper();
  /**
   * Sets the bug's developer.
   */
  public abstract void setDeveloper(User developer);

  /**
   * Returns the policy.
   */
  public abstract Policy getPolicy();
  /**
   * Sets the policy.
   */
  public abstract void setPolicy(Policy policy);

  /**
   * Gets the comments.
   */
  public abstract Collection getComments();

  /**
   * Gets the category.
   */
  public abstract Category getCategory();

  /**
   * Sets the category.
   */
  public abstract void setCategory(Category category);

  /**
   * New reports start with status new, priority 5 and the default policy.
   */
  public int ejbCreate(User owner,
                       String title,
                       String body,
                       Category category,
                       String brokenVersions)
    throws CreateException
  {
    setOwner(owner);
    setTitle(title);
    setBody(body);
    setBrokenVersions(brokenVersions);
    setCreateTime(new Date());
    setCategory(category);
    setStatus(BugreportBean.STATUS_NEW);
    setPriority(BugreportBean.PRIORITY_NORMAL);
    // The summary starts empty rather than null.
    setSummary("");

    // A lookup failure is rethrown as a CreateException, so no bug is created without a policy.
    try {
      // XXX: create policy.
      setPolicy(UserCMPHomes.getDefaultPolicy());
    }
    catch (NamingException e) {
      throw new CreateExceptionWrapper(e);
    }

    return getId();
  }

  /**
   * Runs after ejbCreate, once the entity exists, and sets the owner again.
   */
  public void ejbPostCreate(User owner,
                            String title,
                            String body,
                            Category category,
                            String brokenVersions)
  {
    setOwner(owner);
  }

  /**
   * Returns true if the bug is fixed.
   */
  public boolean isFixed()
  {
    // Only STATUS_FIXED counts. Statuses such as duplicate or not bug return false.
    return getStatus() == STATUS_FIXED;
  }

  /**
   * The container exposes this as getPriorityNames() on BugreportHome. It returns the array
   * itself.
   */
  public String []ejbHomeGetPriorityNames()
  {
    return priorityName;
  }

  /**
   * The container exposes this as getStatusNames() on BugreportHome.
   */
  public String []ejbHomeGetStatusNames()
  {
    return statusName;
  }

  /**
   * Returns the status name.
   */
  public String getStatusString()
  {
    try {
      // A status outside 0 to 5, including a negative one, gets the fallback text instead of an
      // exception.
      return statusName[getStatus()];
    }
    catch (ArrayIndexOutOfBoundsException e) {
      return "Status not defined";
    }
  }
  
  /**
   * Returns the priority name.
   */
  public String getPriorityString()
  {
    try {
      // A priority outside 0 to 10 gets the fallback text.
      return priorityName[getPriority()];
    }
    catch (ArrayIndexOutOfBoundsException e) {
      return "Priority not defined";
    }
  }

  /**
   * Adds a vote.
   */
  public void addVote(User user)
    throws QuercusException
  {
  }

  /**
   * Returns the filtered body.
   */
  public String getFilteredBody()
  {
    // XXX: filtering unsafe HTML
    StructuredText st = new StructuredText();
    
    return st.filter(getBody());
  }
  
  /**
   * Returns the filtered title.
   */
  public String getFilteredTitle()
  {
    // XXX: filtering unsafe HTML
    StructuredText st = new StructuredText();
    
    return st.filter(getTitle());
  }

  /**
   * Returns the filtered summary.
   */
  public String getFilteredSummary()
  {
    // XXX: filtering unsafe HTML, should it be the same as the body
    StructuredText st = new StructuredText();

    return st.filter(getSummary());
  }
    

  /**
   * True if the user can read at least one of the comments.
   */
  public boolean canReadAnyComment(User user, Policy policy, boolean isInGroup)
    throws UserException, NamingException
  {
    // Stops at the first readable comment. A bug with no comments returns false.
    Iterator i = getComments().iterator();
    while (i.hasNext()) {
      BugreportComment comment = (BugreportComment) i.next();
      if (comment.canRead(user, policy, isInGroup))
        return true;
    }

    return false;
  }
  
  /**
   * Two reports are equal when their ids match.
   */
  public boolean equals(Object object)
  {
    if (! (object instanceof Bugreport))
      return false;

    return ((Bugreport) object).getId() == getId();
  }

  /**
   * Pretty prints the bugreport.
   */
  public String toString()
  {
    // Expects a non-null owner.
    return "[Bugreport ID: " + getId() +
           " Title: " + getTitle() +
           " Owner: " + getOwner().getPublicName() +
           " Created: " + getCreateTime() +
           "]";
  }
}
