package com.caucho.quercus.weblog;

import com.caucho.ejb.AbstractEntityBean;
import com.caucho.ejb.CreateExceptionWrapper;
import com.caucho.quercus.category.Category;
import com.caucho.quercus.text.StructuredText;
import com.caucho.quercus.user.Policy;
import com.caucho.quercus.user.User;

import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

/**
 * A Weblog
 */
public abstract class WeblogBean extends AbstractEntityBean {
  /**
   * Getter for the EJB primary key.
   */
  public abstract int getId();
  
  /**
   * Getter for the title.
   */
  public abstract String getTitle();
  
  /**
   * Setter for the title.
   */
  public abstract void setTitle(String title);

  /**
   * Getter for the description.
   */
  public abstract String getDescription();
  
  /**
   * Setter for the description.
   */
  public abstract void setDescription(String text);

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
   * Getter for the policy.
   */
  public abstract Policy getPolicy();

  /**
   * Setter for the policy.
   */
  public abstract void setPolicy(Policy policy);

  /**
   * Getter for the articles.
   */
  public abstract Collection getArticles();

  /**
   * Select for ordered by date.
   */
  public abstract Collection ejbSelectOrderedByDate(int limit)
    throws FinderException;

  /**
   * Creates a new Weblog.
   */
  public int ejbCreate(String title,
		       User owner)
    throws CreateException
  {
    // Only the title is set here. The owner relation must wait for ejbPostCreate under EJB CMP
    // rules.
    setTitle(title);

    return 0;
  }

  /**
   * Updates after create.
   */
  public void ejbPostCreate(String title,
			    User owner)
  {
    // The owner relationship is assigned after create, once the entity has its identity.
    setOwner(owner);
  }

  /**
   * Returns the text filter for the entry.
   */
  public StructuredText getTextFilter()
  {
    // Each call returns a new StructuredText, so callers share no filter state.
    return new StructuredText();
  }

  /**
   * Creates a new article for the weblog.
   */
  public Article createArticle(String title, String body, User owner)
    throws CreateException
  {
    try {
      // The article home needs the Weblog local object, so this passes the container's client view
      // of this entity, not the bean instance.
      return WeblogCMPHomes.getArticleHome().create(((Weblog) getEntityContext().getEJBLocalObject()),
						    title, body, owner);
    } catch (NamingException e) {
      throw new CreateExceptionWrapper(e);
    }
  }

  /**
   * Returns articles ordered by date.
   */
  public Collection getArticlesOrderedByDate(int limit)
  {
    try {
      // Any failure, including FinderException, returns an empty list. Callers cannot tell an
      // error from a weblog with no articles.
      return ejbSelectOrderedByDate(limit);
    } catch (Exception e) {
      return new ArrayList();
    }
  }

  /**
   * Weblogs are equal when their ids match.
   */
  public boolean equals(Object o)
  {
    if (!(o instanceof Weblog))
      return false;

    Weblog blog = (Weblog) o;

    return blog.getId() == getId();
  }

  public String toString()
  {
    return ("[Weblog id:" + getId() + " Title: " + getTitle() + "]");
  }
}
