/*
 * Gathers static helpers that turn HTTP request parameters into FAQ entities and keep a
 * per-session priority level. Each lookup reads an integer id parameter through RequestUtils, gets
 * the entity home from the CMP home helpers, and wraps FinderException and NamingException in
 * ServletException, so servlets handle one exception type. A priority is an int from 0 to 10, and
 * its display name is the entry at that same index in a fixed table. setPriorityLevel stores the
 * chosen level in the session as a string, and getPriorityLevel reads it back, falling back to 10
 * when it is unset or unparsable.
 */
package com.caucho.quercus.autofaq;

import com.caucho.quercus.category.Category;
import com.caucho.quercus.category.CategoryCMPHomes;
import com.caucho.quercus.category.CategoryHome;
import com.caucho.quercus.util.RequestUtils;

import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.FinderException;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Contains misc utilities for autofaq servlets.
 */
public class AutofaqUtils extends HttpServlet {
  /**
   * Names of the request parameters from which getSection, getQuestion and getAnswer read their
   * integer ids.
   */
  public static final String SECTION_ID_PARAM = "section_id";
  public static final String QUESTION_ID_PARAM = "question_id";
  public static final String ANSWER_ID_PARAM = "answer_id";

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

  /**
   * Priority given to each new question by QuestionBean.ejbCreate.
   */
  public static final int NORMAL_PRIORITY = PRIORITY_5;

  public static final int LOWEST_PRIORITY = PRIORITY_10;
  public static final int HIGHEST_PRIORITY = PRIORITY_0;
  
  /**
   * Level that getPriorityLevel returns when the session holds no usable value.
   */
  public static final int DEFAULT_VIEW_PRIORITY = PRIORITY_10;
  
  /**
   * Indexed by priority value, so priority 0 maps to "Highest", 5 to "Normal" and 10 to "Lowest";
   * getPriorityNames hands out this array itself, not a copy.
   */
  private static String[] priorityName = {"Highest", "1", "2", "3", "4",
                                          "Normal", "6", "7", "8", "9", "Lowest"};

  /**
   * Returns the section that should be viewed.
   * @throws a ServletException if anything goes wrong.
   */
  public static Category getSection(HttpServletRequest request)
    throws ServletException
  {
    // Treats the section id as required by passing true to the two-argument form.
    return getSection(request, true);
  }

  /**
   * Returns the root of the FAQ.
   */
  public static Category getFAQCategory()
    throws FinderException, NamingException
  {
    CategoryHome categoryHome = CategoryCMPHomes.getCategoryHome();

    // The FAQ root is the category stored under this fixed name; getFAQCategories looks up the
    // same name.
    return categoryHome.findByName("#quercus:faq");
  }

  public static Collection getFAQCategories()
    throws FinderException, NamingException
  {
    CategoryHome categoryHome = CategoryCMPHomes.getCategoryHome();

    Category faqCategory;
    try {
      faqCategory = categoryHome.findByName("#quercus:faq");
    } catch (FinderException e) {
      // Replaces the finder error with a message that tells the operator to initialize the
      // database; the original exception is not attached.
      throw new FinderException("FAQ has not been initialized.  " +
                                "Run the InitDatabase servlet.");
    }

    // Return empty list if there are no categories
    if (faqCategory == null)
      return new ArrayList();

    return faqCategory.getChildren();
  }
  
  /**
   * Returns the section that should be viewed.
   *
   * @param request HTTP request
   * @param required true if the section id is really required
   *
   * @throws a ServletException if anything goes wrong.
   */
  public static Category getSection(HttpServletRequest request,
                                    boolean required)
    throws ServletException
  {
    int categoryId = RequestUtils.getIntParam(SECTION_ID_PARAM,
                                              request,
                                              required);
    // A result of -1 is taken to mean that no section id was given, so the caller gets null
    // instead of a lookup.
    if (categoryId == -1)
      return null;
    
    try {
      CategoryHome categoryHome = CategoryCMPHomes.getCategoryHome();
      return categoryHome.findByPrimaryKey(categoryId);
    } catch (FinderException e) {
      throw new ServletException(e);
    } catch (NamingException e) {
      throw new ServletException(e);
    }
  }

  /**
   * Returns the question being modified.
   *
   * @throws ServletException if anything goes wrong.
   */
  public static Question getQuestion(HttpServletRequest request)
    throws ServletException
  {
    // Called without a required flag, unlike getSection, so there is no path that returns null
    // before the lookup.
    int questionId = RequestUtils.getIntParam(QUESTION_ID_PARAM,
                                              request);

    try {
      QuestionHome questionHome = AutofaqCMPHomes.getQuestionHome();
      return questionHome.findByPrimaryKey(questionId);
    } catch (FinderException e) {
      throw new ServletException(e);
    } catch (NamingException e) {
      throw new ServletException(e);
    }
  }

  public static Answer getAnswer(HttpServletRequest request)
    throws ServletException
  {
    int answerId = RequestUtils.getIntParam(ANSWER_ID_PARAM,
                                            request);

    try {
      AnswerHome answerHome = AutofaqCMPHomes.getAnswerHome();
      return answerHome.findByPrimaryKey(answerId);
    } catch (FinderException e) {
      throw new ServletException(e);
    } catch (NamingException e) {
      throw new ServletException(e);
    }
  }

  public static String[] getPriorityNames()
  {
    return priorityName;
  }

  public static String getPriorityName(int priority)
    throws AutofaqException
  {
    String s = null;

    try {
      // The priority is used directly as the index, so getPriorityName(5) gives "Normal", while 11
      // or -1 fall into the catch and become an AutofaqException.
      s = priorityName[priority];
    }
    catch (ArrayIndexOutOfBoundsException e) {
      throw new AutofaqException("no such priority: " + priority);
    }

    if (s == null) {
      throw new AutofaqException("no such priority: " + priority);
    }

    return s;
  }

  /**
   * Sets the current priority from an HTTP request.
   */
  public static void setPriorityLevel(HttpServletRequest request)
    throws ServletException
  {
    // getSession() creates a session if none exists, so the value can be stored even on a first
    // request.
    HttpSession session = request.getSession();
    int customPriority = RequestUtils.getIntParam("priority_level",
                                                  request,
                                                  false);

    // An absent or -1 parameter leaves any level already in the session unchanged.
    if (customPriority == -1)
      return;

    // Stored as a String because getPriorityLevel casts the attribute to String before parsing it.
    session.setAttribute("priority_level", "" + customPriority);
  }

  /**
   * Returns the current priority from an HTTP request.
   */
  public static int getPriorityLevel(HttpServletRequest request)
  {
    HttpSession session = request.getSession();

    String customPriority = (String) session.getAttribute("priority_level");

    int priority = DEFAULT_VIEW_PRIORITY;

    try {
      // A missing attribute (null) or non-numeric text throws and is swallowed, so priority keeps
      // its default: "3" yields 3, and no attribute yields 10.
      priority = new Integer(customPriority).intValue();
    } catch (Exception e) {}

    return priority;
  }
}
