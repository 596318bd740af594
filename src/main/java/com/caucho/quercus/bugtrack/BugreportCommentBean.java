/*
 * Entity bean for a comment on a bug report, with four comment types (0 user, 1 developer, 2
 * secret, 3 QA) that decide who may create and read it. ejbCreate fills the plain fields, and
 * ejbPostCreate then links the owner and the bug report. Permission checks map a type to a Policy
 * method, and canRead applies the read rule to this comment's stored type. The filtered title and
 * body pass through a new StructuredText on each call.
 */
package com.caucho.quercus.bugtrack;

import com.caucho.ejb.AbstractEntityBean;
import com.caucho.quercus.text.StructuredText;
import com.caucho.quercus.user.Policy;
import com.caucho.quercus.user.User;
import com.caucho.quercus.user.UserException;

import java.util.Date;

import javax.ejb.CreateException;
import javax.naming.NamingException;

/**
 * Helper bean for the bugreport comment.
 */
public abstract class BugreportCommentBean extends AbstractEntityBean {
  /**
   * Values stored in the type field, which also serve as indexes into typeName.
   */
  public static final int TYPE_0 = 0;
  public static final int TYPE_1 = 1;
  public static final int TYPE_2 = 2;
  public static final int TYPE_3 = 3;
  
  public static final int TYPE_USER = TYPE_0;
  public static final int TYPE_DEVELOPER = TYPE_1;
  public static final int TYPE_SECRET = TYPE_2;
  public static final int TYPE_QA = TYPE_3;

  /**
   * Position matches the type value, so type 2 names "Secret Comment".
   */
  private String []typeName = { "User Comment",
                                "Developer Comment",
                                "Secret Comment",
                                "QA case" };

  /**
   * Returns the bugreport_comment id.
   */
  public abstract int getId();

  /**
   * Gets the comment's title.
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
   * Gets the comment type.
   */
  public abstract int getType();
  /**
   * Sets the comment type.
   */
  public abstract void setType(int type);

  /**
   * Gets the owner.
   */
  public abstract User getOwner();
  /**
   * Sets the owner.
   */
  public abstract void setOwner(User owner);

  /**
   * Returns the bug that owns this comment.
   */
  public abstract Bugreport getBugreport();

  /**
   * Sets the bug that owns this comment.
   */
  public abstract void setBugreport(Bugreport bugreport);

  /**
   * Sets only the plain persistent fields; the title always starts empty, and the id is read back
   * through the abstract getter.
   */
  public int ejbCreate(Bugreport bugreport,
                       User owner,
                       int type,
                       String body)
    throws CreateException
  {
    setType(type);
    setTitle("");
    setBody(body);
    setCreateTime(new Date());

    return getId();
  }

  /**
   * The owner and bugreport relationships are set here rather than in ejbCreate, because EJB CMP
   * allows relationship fields to be set only once the entity exists.
   */
  public void ejbPostCreate(Bugreport bugreport,
                            User owner,
                            int type,
                            String body)
  {
    setOwner(owner);
    setBugreport(bugreport);
  }

  /**
   * Returns the filtered body.
   */
  public String getFilteredBody()
  {
    // XXX: filtering unsafe HTML, should extend BodyTag?
    StructuredText st = getBodyFilter();
    
    return st.filter(getBody());
  }

  /**
   * Package-private, and builds a new filter on each call instead of sharing one.
   */
  StructuredText getBodyFilter()
  {
    return new StructuredText();
  }

  StructuredText getTitleFilter()
  {
    return new StructuredText();
  }

  /**
   * Returns the filtered title.
   */
  public String getFilteredTitle()
  {
    // XXX: filtering unsafe HTML
    StructuredText st = getTitleFilter();

    return st.filter(getTitle());
  }

  /**
   * By the ejbHome naming rule, the container exposes this as getCommentTypes on
   * BugreportCommentHome.
   */
  public String []ejbHomeGetCommentTypes()
  {
    return typeName;
  }
  
  /**
   * Creating a user comment needs canCreate, developer and QA comments need canModerate, and a
   * secret comment needs canAdmin; any other type is refused.
   */
  public boolean ejbHomeCanAlterType(User user, int type,
                                     Policy policy, boolean isInGroup)
    throws UserException, NamingException
  {
    switch (type) {
      case TYPE_0:
        return policy.canCreate(user, null, isInGroup);
      case TYPE_1:
        return policy.canModerate(user, null, isInGroup);
      case TYPE_2:
        return policy.canAdmin(user, null, isInGroup);
      case TYPE_3:
        return policy.canModerate(user, null, isInGroup);
      default:
        return false;
    }
  }

  /**
   * User and developer comments need only canRead, a secret comment needs canAdmin, and QA needs
   * canModerate. For example, a user who can read but not moderate sees types 0 and 1 only.
   */
  public boolean ejbHomeCanReadType(User user, int type,
                                    Policy policy, boolean isInGroup)
    throws UserException, NamingException
  {
    switch (type) {
      case TYPE_0:
        return policy.canRead(user, null, isInGroup);
      case TYPE_1:
        return policy.canRead(user, null, isInGroup);
      case TYPE_2:
        return policy.canAdmin(user, null, isInGroup);
      case TYPE_3:
        return policy.canModerate(user, null, isInGroup);
      default:
        return false;
    }
  }
  
  /**
   * True if the user can read this comment.
   */
  public boolean canRead(User user, Policy policy, boolean isInGroup)
    throws UserException, NamingException
  {
    // Called by BugreportBean.canReadAnyComment for each comment until one returns true.
    return ejbHomeCanReadType(user, getType(), policy, isInGroup);
  }

  /**
   * Returns the type name.
   */
  public String getTypeName()
  {
    // Looks up the display name by using the stored type directly as the index into typeName.
    return typeName[getType()];
  }

  public boolean isUserComment()
  {
    return getType() == TYPE_USER;
  }

  public boolean isDeveloperComment()
  {
    return getType() == TYPE_DEVELOPER;
  }

  public boolean isSecretComment()
  {
    return getType() == TYPE_SECRET;
  }

  public boolean isQAComment()
  {
    return getType() == TYPE_QA;
  }

  public boolean equals(Object object)
  {
    if (! (object instanceof BugreportComment))
      return false;

    // Two comments are equal when their ids match, whatever the concrete implementing class.
    return ((BugreportComment) object).getId() == getId();
  }

  public String toString()
  {
    return "[Bugreport Comment id=" + getId() +
           " title=\"" + getTitle() + "\"]";
  }
}
