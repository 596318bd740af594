package com.caucho.quercus.weblog;

import com.caucho.quercus.category.Category;
import com.caucho.quercus.text.StructuredText;
import com.caucho.quercus.user.Policy;
import com.caucho.quercus.user.User;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalObject;

/**
 * A Weblog
 */
public interface Weblog extends EJBLocalObject {
  /**
   * Getter for the EJB primary key.
   */
  int getId();
  
  /**
   * Getter for the title.
   */
  String getTitle();
  
  /**
   * Setter for the title.
   */
  void setTitle(String title);

  /**
   * Getter for the description.
   */
  String getDescription();
  
  /**
   * Setter for the description.
   */
  void setDescription(String text);

  /**
   * Getter for the category.
   */
  Category getCategory();

  /**
   * Setter for the category.
   */
  void setCategory(Category category);

  /**
   * Getter for the policy.
   */
  Policy getPolicy();

  /**
   * Setter for the policy.
   */
  void setPolicy(Policy policy);

  /**
   * Getter for the user.
   */
  User getOwner();

  /**
   * Setter for the user.
   */
  void setOwner(User owner);

  /**
   * Getter for the articles.
   */
  Collection getArticles();

  /**
   * Returns the text filter for the entry.
   */
  StructuredText getTextFilter();

  /**
   * Creates a new article for the weblog.
   */
  Article createArticle(String title, String body, User owner)
    throws CreateException;

  /**
   * Returns articles ordered by date.
   */
  public Collection getArticlesOrderedByDate(int limit);
}
