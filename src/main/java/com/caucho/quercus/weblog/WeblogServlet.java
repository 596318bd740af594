/*
 * Dispatches weblog commands named by the "cmd" request parameter to handlers that create, edit,
 * delete and reprioritize articles and comments. A handler looks up its target through WeblogUtils
 * and checks the user against the Policy that init loads. It then either forwards to a JSP-style
 * page, for a first display, a preview or an error, or it applies the change and redirects. Most
 * handlers first copy the form values into request attributes so that the forwarded page can show
 * them again. init must complete before service, because every handler relies on the policy field
 * and addComment and redirectToArticle also use articleHome.
 */
package com.caucho.quercus.weblog;

import com.caucho.quercus.comment.Comment;
import com.caucho.quercus.user.Policy;
import com.caucho.quercus.user.User;
import com.caucho.quercus.user.UserCMPHomes;
import com.caucho.quercus.user.UserUtils;
import com.caucho.quercus.util.ArrayUtils;
import com.caucho.quercus.util.RequestUtils;
import com.caucho.util.L10N;
import com.caucho.vfs.LogStream;
import com.caucho.vfs.WriteStream;

import java.io.IOException;

import javax.ejb.CreateException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is responsible for any command related to articles and
 * comments.
 */
public class WeblogServlet extends HttpServlet {
  private static WriteStream dbg =
    LogStream.open("/caucho.com/quercus/user");
  /**
   * Formats the localized permission-error messages, filling the {0} and {1} placeholders from the
   * arguments passed to L.l.
   */
  private static L10N L = new L10N(WeblogServlet.class);

  /**
   * Each command id is the index of its name in the commands array, so CMD_ADD_ARTICLE = 0 matches
   * "add_article" at index 0.
   */
  public static final int CMD_ADD_ARTICLE = 0;
  public static final int CMD_DELETE_ARTICLE = 1;
  public static final int CMD_EDIT_ARTICLE = 2;

  public static final int CMD_ADD_COMMENT = 3;
  public static final int CMD_DELETE_COMMENT = 4;
  public static final int CMD_EDIT_COMMENT = 5;

  public static final int CMD_MODERATE_ARTICLE = 6;
  public static final int CMD_MODERATE_COMMENT = 7;

  /**
   * Position in this array is the command id that service switches on, so reordering or inserting
   * entries changes which handler a cmd value reaches.
   */
  private static String[] commands = {
    "add_article",
    "delete_article",
    "edit_article",

    "add_comment",
    "delete_comment",
    "edit_comment",

    "moderate_article",
    "moderate_comment"
  };

  private static ServletContext context;

  /**
   * Loaded once in init. addComment uses it to find a comment's article, and redirectToArticle
   * does the same.
   */
  private ArticleHome articleHome;
  /**
   * The realm's global default policy. Every permission check in this servlet goes through this
   * one instance, shared by all requests.
   */
  private Policy policy;

  /**
   * Initialize the servlet.
   */
  public void init() throws ServletException {
    context = getServletContext();

    try {
      articleHome = WeblogCMPHomes.getArticleHome();

      // Any lookup failure here is wrapped as a ServletException, so the servlet fails to
      // initialize rather than running with null fields.
      policy = UserCMPHomes.getRealmHome().getGlobal().getDefaultPolicy();

    }
    catch (Exception e) {
      throw new ServletException(e);
    }
  }

  public void service(HttpServletRequest req, HttpServletResponse resp)
    throws IOException, ServletException
  {
    // Creates the session if there is none; this has to happen before the response is committed,
    // since it may need to set a cookie.
    req.getSession();

    resp.getWriter();

    User user = UserUtils.getCurrentUser(req);

    String cmdString = RequestUtils.getStringParam("cmd", req);

    // An unknown or absent command name yields -1 and is rejected. For example, cmd=edit_comment
    // gives index 5, which is CMD_EDIT_COMMENT.
    int cmdId = ArrayUtils.getStringArrayIndex(cmdString, commands);
    if (cmdId == -1)
      throw new ServletException("no such command: " + cmdString);

    try {
      // getStringArrayIndex can only return 0 to 7 here, and each of those values has a case, so
      // no default is needed.
      switch (cmdId) {
      case CMD_ADD_COMMENT:
        addComment(req, resp, user);
        break;

      case CMD_ADD_ARTICLE:
        addArticle(req, resp, user);
        break;

      case CMD_EDIT_COMMENT:
        editComment(req, resp, user);
        break;

      case CMD_EDIT_ARTICLE:
        editArticle(req, resp, user);
        break;

      case CMD_DELETE_COMMENT:
        deleteComment(req, resp, user);
        break;

      case CMD_DELETE_ARTICLE:
        deleteArticle(req, resp, user);
        break;

      case CMD_MODERATE_COMMENT:
        moderateComment(req, resp, user);
        break;

      case CMD_MODERATE_ARTICLE:
        moderateArticle(req, resp, user);
        break;

      }
    }
    catch (ServletException e) {
      throw e;
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      // Any other checked exception from a handler is wrapped. The two catches above keep
      // ServletException and unchecked exceptions from being wrapped again.
      throw new ServletException(e);
    }
  }

  /**
   * Order of checks: permission, then display (empty op or "Preview"), then "Cancel", then
   * non-empty title and body, and only then creation. As a result, even previewing requires create
   * rights.
   */
  private final void addArticle(HttpServletRequest req,
                                HttpServletResponse resp, User user)
    throws Exception
  {
    Weblog weblog;
    String articleBody = RequestUtils.getStringParam("article_body", req);
    String articleTitle = RequestUtils.getStringParam("article_title", req);
    String op = RequestUtils.getStringParam("op", req, false);

    req.setAttribute("article_title", articleTitle);
    req.setAttribute("article_body", articleBody);
    req.setAttribute("op", op);

    // Resolved from weblog_id; an id with no matching weblog raises a ServletException.
    weblog = WeblogUtils.getWeblog(req);

    // The owner argument is null because the article does not exist yet.
    if (!policy.canCreate(user, null, req.isSecure())) {
      forwardError("/weblog/composearticle.xtp", req, resp,
                   L.l("Error: `{0}' does not have permission to create articles.", user.getName()));
    }

    else if (op.equals("") || op.equals("Preview")) {
      forwardToPage("/weblog/composearticle.xtp", req, resp);
    }

    else if (op.equals("Cancel")) {
      resp.sendRedirect(req.getContextPath() + "/weblog/index.xtp");
    }

    else if (articleTitle.equals("")) {
      forwardError("/weblog/composearticle.xtp", req, resp,
                   "Every article needs a title");
    }

    else if (articleBody.equals("")) {
      forwardError("/weblog/composearticle.xtp", req, resp,
                   "Every article needs a body");
    }

    else {
      try {
        // A CreateException is wrapped here. After a successful create, the user is redirected to
        // the weblog index.
        weblog.createArticle(articleTitle, articleBody, user);
      }
      catch (CreateException e) {
        throw new ServletException(e);
      }
      resp.sendRedirect(req.getContextPath() + "/weblog/index.xtp");
    }
  }

  /**
   * Handles the edit_article command. The permission check comes before any display, so a user
   * without edit rights never sees the form.
   */
  private final void editArticle(HttpServletRequest req,
                                 HttpServletResponse resp, User user)
    throws Exception
  {
    Article article = WeblogUtils.getArticle(req);
    String body = RequestUtils.getStringParam("article_body", req);
    String title = RequestUtils.getStringParam("article_title", req);
    String op = RequestUtils.getStringParam("op", req, false);

    // With no op, the stored title and body replace the submitted values, so the edit page opens
    // with the article's current text. A "Preview" shows the submitted values instead.
    if (op.equals("")) {
      body = article.getBody();
      title = article.getTitle();
    }

    req.setAttribute("article_title", title);
    req.setAttribute("article_body", body);
    req.setAttribute("op", op);

    if (!policy.canEdit(user, article.getOwner(), req.isSecure())) {
      forwardError("/weblog/editarticle.xtp", req, resp,
                   L.l("Error: `{0}' does not have permission to edit this article.", user.getName()));
    }

    else if (op.equals("") || op.equals("Preview")) {
      forwardToPage("/weblog/editarticle.xtp", req, resp);
    }

    else if (op.equals("Cancel")) {
      redirectToArticle(req, resp, "");
    }

    else if (title.equals("")) {
      forwardError("/weblog/editarticle.xtp", req, resp,
                   "Every Article needs a title");
    }

    else if (body.equals("")) {
      forwardError("/weblog/editarticle.xtp", req, resp,
                   "Every Article needs a body");
    }

    else {
      // The changes are applied directly to the article object. redirectToArticle then finds the
      // article again from the request parameters.
      article.setTitle(title);
      article.setBody(body);
      redirectToArticle(req, resp, "");
    }
  }

  private final void deleteArticle(HttpServletRequest req,
                                   HttpServletResponse resp, User user)
    throws Exception
  {
    Article article = WeblogUtils.getArticle(req);
    String op = RequestUtils.getStringParam("op", req, false);

    // Cancel is checked before permission, so any user can back out of the delete page.
    if (op.equals("Cancel")) {
      redirectToArticle(req, resp, "" + article.getId());
    }

    else if (!policy.canDelete(user, article.getOwner(), req.isSecure())) {
      forwardError("/comment/delete.xtp", req, resp,
                   L.l("Error: `{0}' does not have permission to delete this article.",
                       user.getName()));
    }

    else {
      try {
        // Any failure while removing is wrapped as a ServletException.
        article.remove();
      }
      catch (Exception e) {
        throw new ServletException(e);
      }
      resp.sendRedirect(req.getContextPath() + "/weblog/index.xtp");
    }
  }

  /**
   * Add a comment.
   */
  private final void addComment(HttpServletRequest req,
                                HttpServletResponse resp, User user)
    throws Exception
  {
    // Both lookups are optional: a comment_id makes this a reply to that comment, otherwise the
    // reply goes to the article. A reply without article_id finds it through its thread's root.
    Comment parent = WeblogUtils.getComment(req, false);
    Article article = WeblogUtils.getArticle(req, false);
    if (article == null && parent != null)
      article = articleHome.findByPrimaryKey(parent.getRoot().getObjectId());
    // Only a reply made directly to the article starts a thread. Replies to a comment may leave
    // the title empty.
    boolean isNewThread = (parent == null);
    String title = RequestUtils.getStringParam("comment_title", req);
    String body = RequestUtils.getStringParam("comment_body", req);

    String op = RequestUtils.getStringParam("op", req, false);

    req.setAttribute("comment_title", title);
    req.setAttribute("comment_body", body);
    req.setAttribute("op", op);

    // Permission is judged against the article owner, even when the reply is to a comment.
    if (!policy.canCreate(user, article.getOwner(), req.isSecure())) {
      forwardError("/weblog/composecomment.xtp", req, resp,
                   L.l("Error: `{0}' does not have permission to comment to article `{1}'",
                       user.getName(), article.toString()));
    }

    else if (op.equals("") || op.equals("Preview")) {
      forwardToPage("/weblog/composecomment.xtp", req, resp);
    }

    else if (op.equals("Cancel")) {
      redirectToArticle(req, resp, "" + article.getId());
    }

    else if (isNewThread && title.equals("")) {
      forwardError("/weblog/composecomment.xtp", req, resp,
                   "You are starting a new Thread and must therefore submit a title");
    }

    else if (body.equals("")) {
      forwardError("/weblog/composecomment.xtp", req, resp,
                   "Every comment needs a body");
    }
    else {
      try {
        // The new comment is attached to the parent comment when comment_id was given, and to the
        // article otherwise.
        if (parent != null) {
          parent.reply(title, body, user);
        }

        else {
          article.reply(title, body, user);
        }
      }
      catch (CreateException e) {
        throw new ServletException(e);
      }
      // The destination depends on the sourcepage parameter.
      redirectToArticle(req, resp, null);
    }
  }

  /**
   * Handles the edit_comment command. It mirrors editArticle, but the title is read as optional
   * and is only required for a comment with no parent.
   */
  private final void editComment(HttpServletRequest req,
                                 HttpServletResponse resp, User user)
    throws Exception
  {
    Comment comment = WeblogUtils.getComment(req);
    String body = RequestUtils.getStringParam("comment_body", req);
    String title = RequestUtils.getStringParam("comment_title", req, false);
    String op = RequestUtils.getStringParam("op", req, false);

    // With no op, the stored text replaces the submitted values, so the first display shows the
    // comment as saved.
    if (op.equals("")) {
      body = comment.getBody();
      title = comment.getTitle();
    }

    req.setAttribute("comment_title", title);
    req.setAttribute("comment_body", body);
    req.setAttribute("op", op);

    if (!policy.canEdit(user, comment.getOwner(), req.isSecure())) {
      forwardError("/weblog/editcomment.xtp", req, resp,
                   L.l("Error: `{0}' does not have permission to edit this comment.",
                       user.getName()));
    }
    else if (op.equals("") || op.equals("Preview")) {
      forwardToPage("/weblog/editcomment.xtp", req, resp);
    }
    else if (op.equals("Cancel")) {
      redirectToArticle(req, resp, "");
    }
    else if (title.equals("") && (comment.getParent() == null)) {
      forwardError("/comment/create.xtp", req, resp,
                   "You are starting a thread. " +
                   "Every new comment in a thread needs a title");
    }
    else if (body.equals("")) {
      forwardError("/comment/create.xtp", req, resp,
                   "Every comment needs a body");
    }
    else {
      comment.setTitle(title);
      comment.setBody(body);
      redirectToArticle(req, resp, "");
    }
  }

  private final void deleteComment(HttpServletRequest req,
                                   HttpServletResponse resp, User user)
    throws Exception
  {
    // Resolved from comment_id, and the permission check uses that comment's owner.
    Comment comment = WeblogUtils.getComment(req);
    String op = RequestUtils.getStringParam("op", req, false);

    if (op.equals("Cancel")) {
      redirectToArticle(req, resp, "" + comment.getId());
    }

    else if (!policy.canDelete(user, comment.getOwner(), req.isSecure())) {
      forwardError("/weblog/deletecomment.xtp", req, resp,
                   L.l("Error: `{0}' does not have permission to delete this comment.",
                       user.getName()));
    }

    else {
      try {
        comment.remove();
      }
      catch (Exception e) {
        throw new ServletException(e);
      }
      // Removal failures are wrapped. The redirect then works from the request parameters.
      redirectToArticle(req, resp, "");
    }
  }

  private final void moderateArticle(HttpServletRequest req,
                                     HttpServletResponse resp, User user)
    throws Exception
  {
    Article article = WeblogUtils.getArticle(req);
    // The priority is stored as given. WeblogUtils names 0 as Highest, 5 as Normal and 10 as
    // Lowest.
    int priority = RequestUtils.getIntParam("priority", req);

    // Needs moderate rights over the article's owner. A refusal forwards to the weblog index
    // together with the error message.
    if (!policy.canModerate(user, article.getOwner(), req.isSecure())) {
      forwardError("/weblog/index.xtp", req, resp,
                   L.l("Error: `{0}' does not have permission to change the priority of articles.",
                       user.getName()));
    }
    else {
      article.setPriority(priority);
      redirectToArticle(req, resp, "" + article.getId());
    }
  }

  private final void moderateComment(HttpServletRequest req,
                                     HttpServletResponse resp, User user)
    throws Exception
  {
    Comment comment = WeblogUtils.getComment(req);
    // As with articles, the priority comes straight from the request, and the check uses the
    // comment's owner.
    int priority = RequestUtils.getIntParam("priority", req);

    if (!policy.canModerate(user, comment.getOwner(), req.isSecure())) {
      forwardError("/weblog/index.xtp", req, resp,
                   L.l("Error: `{0}' does not have permission to change the priority of comments.", user.getName()));
    }
    else {
      comment.setPriority(priority);
      redirectToArticle(req, resp, "" + comment.getId());
    }
  }

  /**
   * Resolves the article from article_id, or from comment_id through the comment's root. It then
   * redirects according to the sourcepage parameter: "index" goes to the weblog index, "article"
   * to that article's page, and anything else, or an article not found, to the context root.
   */
  private final void redirectToArticle(HttpServletRequest req,
                                       HttpServletResponse resp,
                                       String articleId)
    throws Exception
  {
    String sourcePage = RequestUtils.getStringParam("sourcepage", req, false);
    // Starting from the context path means an unmatched sourcepage redirects to the context root.
    String destination = req.getContextPath();

    Article article = null;
    Comment comment = null;

    // Lookup failures are swallowed so that an absent or unknown id leaves the variable null
    // instead of ending the redirect with an error.
    try {
      article = WeblogUtils.getArticle(req, false);
    }
    catch (Exception e) {
    }

    try {
      comment = WeblogUtils.getComment(req, false);
    }
    catch (Exception e) {
    }

    if (article == null && comment != null) {
      try {
        // the root of a comment thread is its article
        int articlePk = comment.getRoot().getObjectId();
        article = articleHome.findByPrimaryKey(articlePk);
      }
      catch (Exception e) {
      }
    }

    // An error is raised only when neither an article nor a comment could be resolved.
    if (article == null && comment == null)
      throw new ServletException("Neither article_id not comment_id parameter found.");

    // For example, with sourcepage=article and an article whose getId() is 12, the redirect goes
    // to the context path plus "/weblog/article.xtp?article_id=12".
    if (sourcePage.equals("index"))
      destination = destination + "/weblog/index.xtp";
    else if (sourcePage.equals("article") && article != null)
      destination = destination + "/weblog/article.xtp?article_id=" + article.getId();

    resp.sendRedirect(destination);
  }

  private final void forwardToPage(String page,
                                   HttpServletRequest req,
                                   HttpServletResponse resp)
    throws Exception
  {
    // A forward keeps the request attributes the handler set, so the target page can read the
    // title, body and op values.
    req.getRequestDispatcher(page).forward(req, resp);
  }

  private final void forwardError(String page,
                                  HttpServletRequest req,
                                  HttpServletResponse resp,
                                  String message)
    throws Exception
  {
    // The target page can read the message from the "quercus.error" request attribute. It is set
    // before the forward so that the page sees it.
    req.setAttribute("quercus.error", message);

    req.getRequestDispatcher(page).forward(req, resp);
  }
}
