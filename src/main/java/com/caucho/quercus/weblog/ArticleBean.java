package com.caucho.quercus.weblog;

import com.caucho.ejb.AbstractEntityBean;
import com.caucho.ejb.CreateExceptionWrapper;
import com.caucho.quercus.category.Category;
import com.caucho.quercus.comment.Comment;
import com.caucho.quercus.comment.CommentCMPHomes;
import com.caucho.quercus.comment.CommentRoot;
import com.caucho.quercus.user.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

/**
 * The entity bean implementation of the Article.
 */
public abstract class ArticleBean extends AbstractEntityBean {
  /**
   * Passed together with getId() when reply() creates the comment root for this article.
   */
  public static final int ARTICLE_SERVICE_ID = 2;
  
  /**
   * Bodies of at least this many characters get a summary. For example, a 600-character body gives
   * its first 512 characters plus "...", 515 in all.
   */
  public static final int MAX_SUMMARY_LENGTH = 512;
  
  /**
   * Getter for the EJB primary key.
   */
  public abstract int getId();

  /**
   * Getter for the parent weblog
   */
  public abstract Weblog getWeblog();

  /**
   * Setter for the parent weblog
   */
  public abstract void setWeblog(Weblog weblog);

  /**
   * Getter for the title.
   */
  public abstract String getTitle();
  
  /**
   * Setter for the title.
   */
  public abstract void setTitle(String title);

  /**
   * Getter for the body.
   */
  public abstract String getBody();
  
  /**
   * Setter for the body.
   */
  public abstract void setBody(String body);

  /**
   * Getter for the summary.
   */
  public abstract String getSummary();
  
  /**
   * Setter for the summary.
   */
  public abstract void setSummary(String summary);

  /**
   * Getter for the priority.
   */
  public abstract int getPriority();
  
  /**
   * Setter for the priority.
   */
  public abstract void setPriority(int pri);

  /**
   * Getter for the create time.
   */
  public abstract Date getCreateTime();
  
  /**
   * Setter for the create time.
   */
  public abstract void setCreateTime(Date now);
  
  /**
   * Getter for the user.
   */
  public abstract User getOwner();

  /**
   * Setter for the user.
   */
  public abstract void setOwner(User owner);
  
  /**
   * Getter for the category.
   */
  public abstract Category getCategory();

  /**
   * Setter for the category.
   */
  public abstract void setCategory(Category category);
  
  /**
   * Getter for the comment root.
   */
  public abstract CommentRoot getCommentRoot();

  /**
   * Setter for the comment root.
   */
  public abstract void setCommentRoot(CommentRoot root);

  /**
   * Creates a new Article.
   */
  public int ejbCreate(Weblog weblog,
		       String title,
		       String text,
		       User owner)
    throws CreateException
  {
    // Only plain fields are set here. The weblog and owner relations are set in ejbPostCreate,
    // because EJB CMP allows relationship fields only after create.
    setTitle(title);
    setBody(text);

    setCreateTime(new Date());

    return 0;
  }

  /**
   * Updates after create.
   */
  public void ejbPostCreate(Weblog weblog,
			    String title,
			    String text,
			    User owner)
  {
    // Relationship fields are assigned here rather than in ejbCreate.
    setWeblog(weblog);
    setOwner(owner);
  }

  /**
   * Updates the summary.
   */
  public void ejbStore()
    throws EJBException
  {
    String body = getBody();

    // The body must be non-null. Shorter bodies have no summary. A body of exactly 512
    // characters still gets "..." appended.
    if (body.length() >= MAX_SUMMARY_LENGTH)
      setSummary(body.substring(0, MAX_SUMMARY_LENGTH) + "...");
    else
      setSummary(null);
  }

  /**
   * Getter for the comments.
   */
  public Collection getTopLevelComments()
  {
    CommentRoot root = getCommentRoot();

    // The root exists only after the first reply, so an article without replies yields a new empty
    // list.
    if (root != null)
      return root. getTopLevelComments();
    else
      return new ArrayList();
  }

  /**
   * Returns the number of top-level comments under the comment root.
   */
  public int getTopLevelCommentCount()
    throws FinderException
  {
    CommentRoot root = getCommentRoot();

    // Replies are not counted. Without a root the count is 0.
    if (root != null)
      return root.getTopLevelComments().size();
    else
      return 0;
  }
  
  /**
   * Getter for the comments.
   */
  public Collection getComments()
  {
    CommentRoot root = getCommentRoot();

    if (root != null)
      return root.getComments();
    else
      return new ArrayList();
  }
  
  /**
   * Reply as the specified user.
   */
  public Comment reply(String title, String body, User owner)
    throws CreateException
  {
    try {
      CommentRoot root = getCommentRoot();

      // The root is created on the first reply and stored, so later replies reuse it.
      if (root == null) {
	root = CommentCMPHomes.getCommentRootHome().create(ARTICLE_SERVICE_ID,
							   getId());

	setCommentRoot(root);
      }

      return root.reply(title, body, owner);
    } catch (NamingException e) {
      // Home lookup failures reach callers as a CreateException.
      throw new CreateExceptionWrapper(e);
    }
  }
  
  /**
   * Two articles are equal when their ids match; no other field is compared.
   */
  public boolean equals(Object o)
  {
    if (!(o instanceof Article))
      return false;

    Article article = (Article) o;

    return article.getId() == getId();
  }

  public String toString()
  {
    return ("[Article id:" + getId() + "Title: " + getTitle() + "]");
  }
}
