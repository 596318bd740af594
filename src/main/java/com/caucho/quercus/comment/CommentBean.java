/*
 * Implements the logic of the Comment CMP entity; the container supplies the abstract accessors. A
 * comment can be created in three ways: under a given CommentRoot, under the root for a URL, which
 * is found or created, or as a reply that takes its root from its parent. Each ejbCreate sets only
 * plain fields and the creation time, and the matching ejbPostCreate sets the owner, root and
 * parent relationships.
 */
package com.caucho.quercus.comment;

import com.caucho.ejb.AbstractEntityBean;
import com.caucho.ejb.CreateExceptionWrapper;
import com.caucho.quercus.user.User;

import java.util.Collection;
import java.util.Date;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;
import javax.naming.NamingException;

/**
 * `Comment` entity bean implement.
 */
public abstract class CommentBean extends AbstractEntityBean {
  private static CommentRootHome commentRootHome = null;

  public abstract int getId();

  public abstract String getTitle();
  public abstract void setTitle(String title);

  public abstract String getBody();
  public abstract void setBody(String body);

  public abstract Date getCreateTime();
  public abstract void setCreateTime(Date date);

  public abstract CommentRoot getRoot();
  public abstract void setRoot(CommentRoot root);

  public abstract User getOwner();
  public abstract void setOwner(User owner);

  public abstract Comment getParent();
  public abstract void setParent(Comment parent);

  public abstract Collection getChildren();

  public abstract int getPriority();
  public abstract void setPriority(int priority);

  public int ejbCreate(CommentRoot root,
		       User owner,
		       String title,
		       String body)
    throws CreateException
  {
    setTitle(title);
    setBody(body);
    // The creation time is stamped here on every creation path.
    setCreateTime(new Date());

    return getId();
  }

  public void ejbPostCreate(CommentRoot root,
			    User owner,
			    String title,
			    String body)
  {
    setOwner(owner);
    setRoot(root);
  }

  /**
   * The url argument is not stored on the comment; ejbPostCreate uses it to locate the
   * CommentRoot.
   */
  public int ejbCreate(String url,
		       User owner,
		       String title,
		       String body)
    throws CreateException
  {
    setTitle(title);
    setBody(body);
    setCreateTime(new Date());

    return getId();
  }

  public void ejbPostCreate(String url,
			    User owner,
			    String title,
			    String body)
    throws CreateException, NamingException
  {
    CommentRoot commentRoot = null;

    try {
      // The first comment on a URL creates that URL's root here; later comments on the same URL
      // find the existing root.
      commentRoot = CommentCMPHomes.getCommentRootHome().findByUrl(url);
    } catch (FinderException fe) {
      try {
	commentRoot = CommentCMPHomes.getCommentRootHome().create(url);
      } catch (CreateException ce) {
	try {
	  if (commentRoot != null)
	    commentRoot.remove();
	} catch (RemoveException re) {
	  new CreateExceptionWrapper(re);
	}

	// The original CreateException is rethrown, so the comment creation fails as a whole.
	throw ce;
      }
    }

    setOwner(owner);
    setRoot(commentRoot);
  }

  /**
   * Reached through CommentHome.createReply, which reply calls with this comment as parent.
   */
  public int ejbCreateReply(Comment parent,
			    User owner,
			    String title,
			    String body)
    throws CreateException
  {
    setTitle(title);
    setBody(body);
    setCreateTime(new Date());

    return 0;
  }

  public void ejbPostCreateReply(Comment parent,
				 User owner,
				 String title,
				 String body)
  {
    setOwner(owner);
    setParent(parent);
    // A reply takes its parent's root, so an entire thread shares one CommentRoot.
    setRoot(parent.getRoot());
  }

  /**
   * Creates a reply to this comment.
   */
  public Comment reply(String title, String body, User owner)
    throws CreateException
  {
    CommentHome home = (CommentHome) getEntityContext().getEJBLocalHome();
    // This bean's own local object becomes the parent passed to createReply, and the arguments are
    // reordered to match its signature.
    Comment comment = (Comment) entityContext.getEJBLocalObject();

    return home.createReply(comment, owner, title, body);
  }

  public boolean equals(Object o)
  {
    if (! (o instanceof Comment))
      return false;

    Comment comment = (Comment) o;

    // Equality compares ids only, so any Comment view of the same row is equal to this bean.
    return comment.getId() == getId();
  }

  public String toString()
  {
    return "[Comment id=" + getId() + " title=\"" + getTitle() + "\"]";
  }
}
