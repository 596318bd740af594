package com.caucho.quercus.autofaq;

import com.caucho.quercus.category.Category;
import com.caucho.quercus.user.User;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/**
 * Helper home for the question.
 */
public interface QuestionHome extends EJBLocalHome {
  /**
   * Finds a question.
   * 
   * @param questionId the question id
   */
  public Question findByPrimaryKey(int questionId)
    throws FinderException;
  
  /**
   * Creates a new question.
   *
   * @param title question title
   * @param body question body
   * @param category question category
   * @param owner question writer
   */
  public Question create(String title,
                         String body,
                         Category category,
                         User owner)
    throws CreateException;

  /**
   * Finds all questions.
   */
  public Collection findAll()
    throws FinderException;
  
  /**
   * Finds questions in a given category.
   */
  public Collection findByCategory(Category category)
    throws FinderException;
  
  /**
   * Find newest questions.
   */
  public Collection findNewest()
    throws FinderException;
}
