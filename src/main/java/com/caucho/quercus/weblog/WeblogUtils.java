package com.caucho.quercus.weblog;

import com.caucho.quercus.comment.Comment;
import com.caucho.quercus.comment.CommentCMPHomes;
import com.caucho.quercus.util.RequestUtils;

import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * Utility functions use for Weblog part of the web site.
 */
public class WeblogUtils extends HttpServlet {
  public static final String WEBLOG_ID_PARAM = "weblog_id";
  public static final String POSTING_ID_PARAM = "article_id";
  public static final String REPLY_ID_PARAM = "comment_id";

  /**
   * Lower numbers mean higher priority: 0 is the highest and 10 the lowest.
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

  public static final int NORMAL_PRIORITY = PRIORITY_5;
  public static final int LOWEST_PRIORITY = PRIORITY_10;
  public static final int HIGHEST_PRIORITY = PRIORITY_0;

  /**
   * Indexed by the PRIORITY_ constants, so its order and length (11 entries, 0 to 10) must stay in
   * step with them. For example, index 5, NORMAL_PRIORITY, maps to "Normal".
   */
  private static String[] priorityName = {
    "Highest",
    "1",
    "2",
    "3",
    "4",
    "Normal",
    "6",
    "7",
    "8",
    "9",
    "Lowest"
  };

  /**
   * Returns a String array containing the text names of the priorities.
   *
   * Example:
   *
   * <pre>
   * String[] prioNames = WeblogUtils.getPriorityNames();
   * </pre>
   *
   * @return the String[] of all the priority enumeration names.
   *
   */
  public static String[] getPriorityNames() { return priorityName; }

  /**
   * Get the descriptive name of a priority constant.
   *
   * Example:
   *
   * <pre>
   * String normalName = WeblogUtils.getPriorityName(WeblogUtils.PRIORITY_5);
   * </pre>
   *
   * @param priority an enumerated value of type WeblogUtils.PRIORITY_
   *
   * @return the String {@link String} of a descriptive name of the priority enumeration
   *
   * @throws com.caucho.quercus.weblog.WeblogException if the enumerated priority isn't handled
   *
   */
  public static String getPriorityName(int priority)
    throws WeblogException
  {
    String name = null;

    try {
      // Any value outside 0..10, for example -1 or 11, throws WeblogException instead of the array
      // exception.
      name = priorityName[priority];
    }
    catch (ArrayIndexOutOfBoundsException e) {
      throw new WeblogException("no such priority: " + priority);
    }

    if (name == null) {
      throw new WeblogException("no such priority: " + priority);
    }

    return name;
  }

  /**
   * Get the weblog that the current request is working on.
   *
   * @param request the current request.
   *
   * @return the {@link Weblog}.
   *
   * @throws javax.servlet.ServletException if the weblog can't be found
   */
  public static Weblog getWeblog(HttpServletRequest request) throws ServletException {
    return getWeblog(request, true);
  }

  /**
   * Get the weblog that the current request is working on.
   *
   * @param request the current request.
   * @param required if true the parameter is required
   *
   * @return the {@link Weblog}.
   *
   * @throws javax.servlet.ServletException if the weblog can't be found
   */
  public static Weblog getWeblog(HttpServletRequest request, boolean required)
    throws ServletException
  {
    // An id of -1 is treated as no id given and yields null. With required set to false, callers
    // must handle a null weblog.
    int weblogId = RequestUtils.getIntParam(WEBLOG_ID_PARAM, request, required);

    if (weblogId == -1) return null;

    try {
      WeblogHome weblogHome = WeblogCMPHomes.getWeblogHome();

      return weblogHome.findByPrimaryKey(weblogId);
    }
    catch (ObjectNotFoundException e) {
      throw new ServletException("Can't find weblog id='" + weblogId + "'");
    }
    catch (FinderException e) {
      throw new ServletException(e);
    }
    catch (NamingException e) {
      throw new ServletException(e);
    }
  }

  /**
   * Get the current article from the HttpServletRequest.
   *
   * @param request the {@link HttpServletRequest} for the current article.
   *
   * @return the {@link Article}
   */
  public static Article getArticle(HttpServletRequest request)
    throws ServletException
  {
    return getArticle(request, true);
  }

  public static Article getArticle(HttpServletRequest request, boolean required)
    throws ServletException
  {
    // As with getWeblog, an id of -1 returns null. Here a missing article is wrapped like any
    // other finder failure.
    int articleId = RequestUtils.getIntParam(POSTING_ID_PARAM, request, required);

    if (articleId == -1) return null;

    try {
      ArticleHome articleHome = WeblogCMPHomes.getArticleHome();

      return articleHome.findByPrimaryKey(articleId);
    }
    catch (FinderException e) {
      throw new ServletException(e);
    }
    catch (NamingException e) {
      throw new ServletException(e);
    }
  }

  /**
   * Gets the current comment from the HttpServletRequest.
   *
   * @return current comment
   */
  public static Comment getComment(HttpServletRequest request)
    throws ServletException
  {
    return getComment(request, true);
  }

  /**
   * Gets the current comment from the HttpServletRequest.
   *
   * @param request the HttpServletRequest for the current comment
   *
   * @return current comment
   */
  public static Comment getComment(HttpServletRequest request, boolean required)
    throws ServletException
  {
    // Uses the comment_id parameter. An id of -1 returns null, which addComment takes to mean a
    // new thread under the article.
    int replyId = RequestUtils.getIntParam(REPLY_ID_PARAM, request, required);

    if (replyId == -1) return null;

    try {
      return CommentCMPHomes.getCommentHome().findByPrimaryKey(replyId);
    }
    catch (FinderException e) {
      throw new ServletException(e);
    }
    catch (NamingException e) {
      throw new ServletException(e);
    }
  }
}
