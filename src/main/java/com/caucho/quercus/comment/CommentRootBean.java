/*
 * Implements the CommentRoot CMP entity, which anchors one comment thread. A root is created
 * either for a URL, in which case the service id is fixed at 1, or for a pair of service id and
 * object id. reply creates a comment with no parent under this root, and getTopLevelComments wraps
 * the container-generated select.
 */
package com.caucho.quercus.comment;

import com.caucho.ejb.AbstractEntityBean;
import com.caucho.quercus.text.StructuredText;
import com.caucho.quercus.text.TextFilter;
import com.caucho.quercus.user.User;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

/**
 * `CommentRoot` entity bean implement.
 */
public abstract class CommentRootBean extends AbstractEntityBean {

  public abstract int getId();

  public abstract int getServiceId();
  public abstract void setServiceId(int serviceId);

  public abstract int getObjectId();
  public abstract void setObjectId(int objectId);

  public abstract String getUrl();
  public abstract void setUrl(String url);

  public abstract Collection getComments();

  public abstract Collection ejbSelectTopLevelComments() throws FinderException;

  public int ejbCreate(String url) throws CreateException
  {
    setUrl(url);
    // Roots keyed by URL always get service id 1, and their object id is not set here.
    setServiceId(1);

    return 0;
  }
  
  public void ejbPostCreate(String url)
  {
  }
  
  public int ejbCreate(int serviceId, int objectId) throws CreateException
  {
    setServiceId(serviceId);
    setObjectId(objectId);

    return 0;
  }
  
  public void ejbPostCreate(int serviceId, int objectId)
  {
  }
  
  /**
   * Creates a top-level comment under this root.
   */
  public Comment reply(String title, String body, User owner)
    throws CreateException, NamingException
  {
    CommentRoot root = (CommentRoot) entityContext.getEJBLocalObject();

    // The create path taken here is CommentBean's root variant, which sets the root but no parent,
    // so the new comment is top-level.
    return CommentCMPHomes.getCommentHome().create(root,owner,title,body);
  }

  /**
   * Returns the top-level comments, or null if the select fails.
   */
  public Collection getTopLevelComments()
  {
    // When the select throws, the stack trace is printed and null is returned instead of an empty
    // collection, so callers must check for null.
    Collection topLevelComments = null;

    try {
      topLevelComments = ejbSelectTopLevelComments();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return topLevelComments;
  }

  // Comment bodies are always rendered as structured text.
  public TextFilter getTextFilter()
  {
    // A new StructuredText is made on every call; nothing is cached.
    return new StructuredText();
  }
  
  public boolean equals(Object o)
  {
    if (! (o instanceof CommentRoot))
      return false;

    CommentRoot commentRoot = (CommentRoot) o;

    // Like CommentBean.equals, two roots are equal when their ids match.
    return commentRoot.getId() == getId();
  }

  public String toString()
  {
    return "[CommentRoot id=" + getId() + " url=\"" + getUrl() + "\"]";
  }
}
