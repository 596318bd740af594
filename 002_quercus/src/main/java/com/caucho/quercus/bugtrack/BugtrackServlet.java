/*
 * Handles every bug-tracker form submission through one servlet: service reads the cmd parameter,
 * maps it to an index in the commands table and dispatches to a handler for bug reports, comments
 * or categories. Each handler reads its form fields and copies them into request attributes so the
 * page can redisplay them. It then checks the default Policy loaded in init and either forwards to
 * an .xtp page or applies the change and redirects; it forwards for a first display, a preview or
 * an error set through forwardError. The op parameter drives this: Cancel leaves at once, a
 * missing op or Preview only redisplays, and other values save. init must run before service,
 * since it fills the static commands table and the policy.
 */
package com.caucho.quercus.bugtrack;

import com.caucho.quercus.category.Category;
import com.caucho.quercus.category.CategoryCMPHomes;
import com.caucho.quercus.category.CategoryHome;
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
import java.util.Date;

import javax.ejb.FinderException;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for bugtrack component
 */
public class BugtrackServlet extends HttpServlet {
  private static WriteStream dbg = LogStream.open("/caucho.com/quercus/user");
  /**
   * Localizes the error messages; the {0} and {1} markers in a pattern take the extra arguments
   * passed to l.
   */
  private static L10N L = new L10N(BugtrackServlet.class);

  /**
   * Each command number must equal the position of its name in the array built by init, because
   * service switches on that array index.
   */
  public static final int CMD_COMPOSE_BUGREPORT = 0;
  public static final int CMD_DELETE_BUGREPORT = 1;
  public static final int CMD_EDIT_BUGREPORT = 2;

  public static final int CMD_ADD_CATEGORY = 3;
  public static final int CMD_DELETE_CATEGORY = 4;
  public static final int CMD_EDIT_CATEGORY = 5;

  public static final int CMD_ADD_COMMENT = 6;
  public static final int CMD_DELETE_COMMENT = 7;
  public static final int CMD_EDIT_COMMENT = 8;

  /**
   * Filled by init and shared by every instance, as is context; its order must match the CMD_
   * constants.
   */
  private static String []commands;

  private static ServletContext context;
  /**
   * Default policy of the global realm, used for every permission check in the handlers below.
   */
  private Policy policy;

  /**
   * called when the servlet is initialized.
   */
  public void init() throws ServletException {
    // Position in this array is the command number: for example cmd=add_comment is found at index
    // 6, which is CMD_ADD_COMMENT.
    commands = new String []
      {
	"compose_bugreport",
	"delete_bugreport", 
	"edit_bugreport",

	"add_category",
	"delete_category",
	"edit_category",

	"add_comment",
	"delete_comment",
	"edit_comment",
      };

    context = getServletContext();

    try {
      // Any failure while loading the policy is wrapped, so the container sees the servlet as
      // unable to start.
      policy = UserCMPHomes.getRealmHome().getGlobal().getDefaultPolicy();
    }
    catch (Exception e) {
      throw new ServletException(e);
    }
  }

  /**
   * Service for the page
   */
  public void service(HttpServletRequest request,
		      HttpServletResponse response)
    throws IOException, ServletException
  {
    // Creates a session if there is none yet, before any handler runs.
    request.getSession();
    
    response.getWriter();

    User user = UserUtils.getCurrentUser(request);
  
    String cmd = RequestUtils.getStringParam("cmd", request);

    // An unknown or absent cmd gives -1, and the request fails with a ServletException naming the
    // command.
    int cmdIndex = ArrayUtils.getStringArrayIndex(cmd, commands);
    if (cmdIndex == -1)
      throw new ServletException("no such command: " + cmd);

    try {
      switch (cmdIndex) {
      case CMD_COMPOSE_BUGREPORT:
	composeBugreport(request, response, user);
	break;

      case CMD_DELETE_BUGREPORT:
        deleteBugreport(request, response, user);
	break;

      case CMD_EDIT_BUGREPORT:
	editBugreport(request, response, user);
	break;

      case CMD_ADD_CATEGORY:
        addCategory(request, response, user);
	break;

      case CMD_DELETE_CATEGORY:
        deleteCategory(request, response, user);
	break;

      case CMD_EDIT_CATEGORY:
	editCategory(request, response, user);
	break;

      case CMD_ADD_COMMENT:
        addComment(request, response, user);
	break;

      case CMD_DELETE_COMMENT:
        deleteComment(request, response, user);
	break;

      case CMD_EDIT_COMMENT:
	editComment(request, response, user);
	break;

      default:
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
      // ServletException and runtime exceptions pass through unchanged; any other checked
      // exception from a handler, such as a FinderException, is wrapped so service keeps its
      // declared throws clause.
      throw new ServletException(e);
    }
  }

  /**
   * Creates a new bug report from the compose form, or redisplays the form for a first visit, a
   * preview or a failed check.
   */
  private void composeBugreport(HttpServletRequest request,
				HttpServletResponse response,
				User user)
    throws Exception
  {
    String op = RequestUtils.getStringParam("op", request);

    if (op.equals("Cancel")) {
      redirectToIndex(request, response);
      return;
    }

    // The checks below test these fields against the empty string to decide whether a value was
    // given.
    String title = 
      RequestUtils.getStringParam("bugreport_title", request, false);
    String body =
      RequestUtils.getStringParam("bugreport_body", request, false);
    String versions =
      RequestUtils.getStringParam("bugreport_versions", request, false);
    RequestUtils.getIntParam("category_id", request, false);

    Category category = BugtrackUtils.getCategory(request, false);

    // Stored before any check, so every forwarded page, whether an error or a preview, can refill
    // the form with what was typed.
    request.setAttribute("bugreport_title", title);
    request.setAttribute("bugreport_body", body);
    request.setAttribute("category_id", category);
    request.setAttribute("bugreport_versions", versions);
    
    // Checks run in a fixed order and only the first failure is shown: permission, then preview,
    // then title, body, category and versions; a report is created only when all of them pass.
    if (! policy.canCreate(user, null, request.isSecure()))
      forwardError("/bugtrack/create_report.xtp",
		   request, response,
		   L.l("Error: `{0}' does not have permission to create a bug report.",
		       user.getName()));
    else if (request.getParameter("op") == null || op.equals("Preview")) {
      forwardToPage("/bugtrack/create_report.xtp", request, response);
    }
    else if (title.equals("")) {
      forwardError("/bugtrack/create_report.xtp",
		   request, response,
		   L.l("Error: All bug reports need a title."));
    }
    else if (body.equals("")) {
      forwardError("/bugtrack/create_report.xtp",
		   request, response,
		   L.l("Error: All bug reports need a body."));
    }
    else if (category == null) {
      forwardError("/bugtrack/create_report.xtp",
		   request, response,
		   L.l("Error: You need to identify the category that has a  bug."));
    }
    else if (versions.equals("")) {
      forwardError("/bugtrack/create_report.xtp",
		   request, response,
		   L.l("Error: You need to indicate in which versions of the category you observed the bug."));
    }
    else {
      Bugreport bugreport =
	BugtrackCMPHomes.getBugreportHome().create(user, title, body,
						   category, versions);
      // A new report starts with an empty summary.
      bugreport.setSummary("");

      // Only the exact value yes gives the report the global Confidential policy; any other value
      // leaves the policy as create set it.
      if (RequestUtils.getStringParam("confidential",
				      request).equals("yes")) {
	bugreport.setPolicy(UserCMPHomes.getRealmHome().getGlobal().getPolicyByName("Confidential"));
      }

      redirectToIndex(request, response);
    }
  }

  /**
   * Edits an existing report in two phases: stored values are shown first, and only once
   * permission holds and op is present are the submitted values put in their place and checked.
   */
  private void editBugreport(HttpServletRequest request,
			     HttpServletResponse response,
			     User user)
    throws Exception
  {
    Bugreport bugreport = BugtrackUtils.getBugreport(request);
    String op = RequestUtils.getStringParam("op", request);

    if (op.equals("Cancel")) {
      redirectToBugreport(request, response);
      return;
    }

    String title = RequestUtils.getStringParam("bugreport_title"
					       , request, false);
    String body = RequestUtils.getStringParam("bugreport_body", request, false);

    String brokenVers =
      RequestUtils.getStringParam("bugreport_broken_versions", request, false);

    String versionFixed =
      RequestUtils.getStringParam("bugreport_version_fixed", request, false);
    RequestUtils.getIntParam("category_id", request, false);

    Category category = BugtrackUtils.getCategory(request, false);

    int priority =
      RequestUtils.getIntParam("bugreport_priority", request, false);
    int status =
      RequestUtils.getIntParam("bugreport_status", request, false);
    // The presence of the parameter, not its value, asks for a fixed date; the attribute carries
    // that choice to the forwarded page.
    boolean setFixedDate = request.getParameter("set_fixeddate") != null;
    if (setFixedDate)
      request.setAttribute("set_fix_date", "");

    String summary = RequestUtils.getStringParam("bugreport_summary", request,
						 false);

    User developer = null;

    Policy bugreportPolicy = null;

    // These attributes describe the stored report, so a permission error or a first display with
    // no op shows current values rather than submitted ones.
    request.setAttribute("bugreport_title", bugreport.getTitle());
    request.setAttribute("bugreport_body", bugreport.getBody());
    request.setAttribute("category", ("" + bugreport.getCategory()));
    request.setAttribute("bugreport_broken_versions",
			 ("" + bugreport.getBrokenVersions()));
    request.setAttribute("bugreport_version_fixed",
			 (bugreport.getVersionFixed() != null
			  ? bugreport.getVersionFixed()
			  : ""));
    request.setAttribute("bugreport_priority",
			 ("" + bugreport.getPriority()));
    request.setAttribute("bugreport_status", ("" + bugreport.getStatus()));
    request.setAttribute("developer", bugreport.getDeveloper());
    request.setAttribute("bugreport_policy", bugreport.getPolicy());
    request.setAttribute("bugreport_summary", bugreport.getSummary());

    if (! policy.canEdit(user, bugreport.getOwner(), request.isSecure())) {
      forwardError("/bugtrack/edit_bugreport.xtp", request, response,
		   L.l("Error: `{0}' does not have permission to edit this bug report.",
		       user.getName()));
      return;
    }
    else if (request.getParameter("op") == null) {
      forwardToPage("/bugtrack/edit_bugreport.xtp", request, response);
      return;
    }

    // From here the submitted values replace the stored ones, so a preview or validation error
    // shows what the user typed.
    request.setAttribute("bugreport_title", title);
    request.setAttribute("bugreport_body", body);
    request.setAttribute("category", category);
    request.setAttribute("bugreport_broken_versions", brokenVers);
    request.setAttribute("bugreport_version_fixed", versionFixed);
    request.setAttribute("bugreport_priority", "" + priority);
    request.setAttribute("bugreport_status", "" + status);
    request.setAttribute("developer", developer);
    request.setAttribute("bugreport_summary", summary);

    String developerName = RequestUtils.getStringParam("developer",
						       request,
						       false);

    // An empty developer name clears the developer; a name that matches no public name stops the
    // edit with an error and nothing is saved.
    if (! developerName.equals("")) {
      try {
	developer =
	  UserCMPHomes.getUserHome().findByPublicName(developerName);
      }
      catch (FinderException e) {
	forwardError("/bugtrack/edit_bugreport.xtp", request, response,
		     L.l("Error: Cannot find a user to match developer name `{0}'.",
			 developerName));

	return;
      }
    }
    else
      developer = null;

    request.setAttribute("developer", developer);

    // Any exception from the policy lookup ends the edit with an error page; a null result is
    // allowed and later leaves the report's policy unchanged.
    try {
      bugreportPolicy = UserUtils.getPolicy(request);
    } catch (Exception e) {
      forwardError("/bugtrack/edit_bugreport.xtp", request, response,
		   L.l("Error: Policy could not be found."));
      return;
    }
    request.setAttribute("bugreport_policy", bugreportPolicy);

    // Preview is tested before validation, so a preview with an empty title still redisplays
    // without an error.
    if (op.equals("Preview"))
      forwardToPage("/bugtrack/edit_bugreport.xtp", request, response);
    else if (title.equals("")) {
      forwardError("/bugtrack/edit_bugreport.xtp", request, response,
		   L.l("Error: All bug reports need a title."));
    }
    else if (body.equals("")) {
      forwardError("/bugtrack/edit_bugreport.xtp", request, response,
		   L.l("Error: All bug reports need a body."));
    }
    else if (category == null) {
      forwardError("/bugtrack/edit_bugreport.xtp", request, response,
		   L.l("Error: You need to identify the category that has a bug."));
    }
    else if (brokenVers.equals("")) {
      forwardError("/bugtrack/edit_bugreport.xtp", request, response,
		   L.l("Error: You need to indicate in which versions of the category you observed the bug."));
    }
    else {
      // Any user who may edit can change these four fields; the fields below need admin rights
      // under the global policy, and for other users the submitted values are dropped without a
      // message.
      bugreport.setTitle(title);
      bugreport.setBody(body);
      bugreport.setCategory(category);
      bugreport.setBrokenVersions(brokenVers);

      if (policy.canAdmin(user, null, request.isSecure())) {
	bugreport.setStatus(status);
	bugreport.setPriority(priority);
	bugreport.setVersionFixed(versionFixed);
	bugreport.setSummary(summary);
	bugreport.setDeveloper(developer);

	if (bugreportPolicy != null)
	  bugreport.setPolicy(bugreportPolicy);

	// Stamps the current time as the fixed time only when set_fixeddate was sent with an admin's
	// save.
	if (setFixedDate)
	  bugreport.setFixedTime(new Date());
      }

      redirectToBugreport(request, response);
    }
  }

  /**
   * Removes a report if the policy lets this user delete the owner's content, then returns to the
   * index, keeping category_id if one was given.
   */
  private void deleteBugreport(HttpServletRequest request,
			       HttpServletResponse response,
			       User user)
    throws Exception
  {
    Bugreport bugreport = BugtrackUtils.getBugreport(request);

    if (! policy.canDelete(user, bugreport.getOwner(), request.isSecure())) {
      // On refusal the error is forwarded to the report's view page, with its id in the query
      // string.
      forwardError("/bugtrack/view.xtp?bugreport_id=" + bugreport.getId(),
		   request, response,
		   L.l("Error: `{0}' does not have permission to delete this bugreport.",
		       user.getName()));
      return;
    }

    bugreport.remove();

    redirectToIndex(request, response);
  }

  /**
   * Adds a comment to the report named in the request, using the same Cancel, preview and save
   * flow as composing a report.
   */
  private void addComment(HttpServletRequest request,
			  HttpServletResponse response,
			  User user)
    throws Exception
  {
    String cp = request.getContextPath();
    
    Bugreport bugreport = BugtrackUtils.getBugreport(request);

    String op = RequestUtils.getStringParam("op", request);

    if (op.equals("Cancel")) {
      response.sendRedirect(cp + "/bugtrack/view.xtp?bugreport_id=" + bugreport.getId());
      return;
    }

    String body = RequestUtils.getStringParam("comment_body", request, false);

    int type = RequestUtils.getIntParam("comment_type", request, false);
    
    // A type of -1 is taken as not chosen: moderators default to the developer type and everyone
    // else to the user type.
    if (type == -1) {
      if (user.isModerator())
	type = BugreportCommentBean.TYPE_DEVELOPER;
      else
	type = BugreportCommentBean.TYPE_USER;
    }

    request.setAttribute("comment_body", body);
    request.setAttribute("comment_type", "" + type);

    BugreportCommentHome home =
      BugtrackCMPHomes.getBugreportCommentHome();

    // The type check runs before the general comment permission, so a user asking for a type they
    // may not set sees that error first.
    if (! home.canAlterType(user, type, policy, request.isSecure())) {
      // The message names the type from getCommentTypes when the number is a valid index and
      // prints the raw number otherwise; with five type names, type 7 is printed as 7.
      forwardError("/bugtrack/create_comment.xtp", request, response,
		   L.l("Error: `{0}' does not have permission to create a comment of type "
		       + (type >= 0 && type < home.getCommentTypes().length
			  ? home.getCommentTypes()[type] : "" + type),
		       user.getName()));
      return;
    }

    if (! policy.canComment(user, null, request.isSecure()))
      forwardError("/bugtrack/create_report.xtp", request, response,
		   L.l("Error: `{0}' does not have permission to comment on a bug report.",
		       user.getName()));
    else if (request.getParameter("op") == null || op.equals("Preview")) {
      forwardToPage("/bugtrack/create_comment.xtp", request, response);
    }
    else if (body.equals("")) {
      forwardError("/bugtrack/create_comment.xtp", request, response,
		   L.l("Error: All comments need a body."));
    }
    else {
      // Creates the comment, then returns to the report's view page; the redirect is prefixed with
      // the context path so it resolves under the application's own path.
      BugtrackCMPHomes.getBugreportCommentHome().create(bugreport,
							user,
							type,
							body);
      response.sendRedirect(cp + "/bugtrack/view.xtp?bugreport_id=" + bugreport.getId());
    }
  }

  private void deleteComment(HttpServletRequest request,
			       HttpServletResponse response,
			       User user)
    throws Exception
  {
    BugreportComment comment = BugtrackUtils.getComment(request);
    // The report is read before remove, so its id is still available for the redirect afterwards.
    Bugreport bugreport = comment.getBugreport();

    // Permission is judged against the comment's owner, not the report's owner.
    if (! policy.canDelete(user, comment.getOwner(), request.isSecure())) {
      forwardError("/bugtrack/view.xtp?bugreport_id=" + bugreport.getId(),
		   request, response,
		   L.l("Error: `{0}' does not have permission to delete this comment.",
		       user.getName()));
      return;
    }

    comment.remove();

    response.sendRedirect(request.getContextPath() + "/bugtrack/view.xtp?bugreport_id=" + bugreport.getId());
  }

  private void editComment(HttpServletRequest request,
			   HttpServletResponse response,
			   User user)
    throws Exception
  {
    BugreportComment comment = BugtrackUtils.getComment(request);

    String op = RequestUtils.getStringParam("op", request);

    if (op.equals("Cancel")) {
      redirectToBugreport(request, response);
      return;
    }

    int type = RequestUtils.getIntParam("comment_type"
					, request, false);
    
    // A missing type, given as -1, keeps the comment's current type.
    if (type == -1)
      type = comment.getType();

    String body =
      RequestUtils.getStringParam("comment_body", request, false);

    request.setAttribute("comment_body", body);
    request.setAttribute("comment_type", "" + type);

    if (! policy.canEdit(user, comment.getOwner(), request.isSecure())) {
      forwardError("/bugtrack/edit_comment.xtp", request, response,
		   L.l("Error: `{0}' does not have permission to edit this comment.",
		       user.getName()));
    }
    else if (request.getParameter("op") == null) {
      // With no op the form is filled from the stored comment, replacing the body attribute set
      // above.
      request.setAttribute("comment_title", comment.getTitle());
      request.setAttribute("comment_body", comment.getBody());

      forwardToPage("/bugtrack/edit_comment.xtp", request, response);
    }
    else if (request.getParameter("op").equals("Preview"))
      forwardToPage("/bugtrack/edit_comment.xtp", request, response);
    else if (body.equals(""))
      forwardError("/bugtrack/edit_comment.xtp", request, response,
		   L.l("Error: All comments need a body."));
    else {
      comment.setBody(body);

      // Body changes need only edit permission; the type changes only for users who may admin the
      // comment owner's content.
      if (policy.canAdmin(user, comment.getOwner(), request.isSecure()))
	comment.setType(type);

      redirectToBugreport(request, response);
    }
  }

  private void addCategory(HttpServletRequest request,
			   HttpServletResponse response,
			   User user)
    throws Exception
  {
    // Checks run in order: admin permission first, then a non-empty name.
    String categoryName =
      RequestUtils.getStringParam("category_name", request, false);

    if (! policy.canAdmin(user, null, request.isSecure()))
      forwardError("/bugtrack/manage_categories.xtp", request, response,
		   L.l("Error: `{0}' does not have permission to add a category.",
		       user.getName()));
    else if (categoryName.equals(""))
      forwardError("/bugtrack/manage_categories.xtp",
		   request,
		   response, 
		   L.l("Error: All categories need to have a name.")); 
    else {
      CategoryHome categoryHome = CategoryCMPHomes.getCategoryHome();

      // New categories are created under the bug category returned by BugtrackUtils, owned by the
      // current user.
      Category parent = BugtrackUtils.getBugCategory();

      categoryHome.create(categoryName, parent, user);

      response.sendRedirect(request.getContextPath() + "/bugtrack/manage_categories.xtp");
    }
  }

  private void deleteCategory(HttpServletRequest request,
			      HttpServletResponse response,
			      User user)
    throws Exception
  {
    Category category = BugtrackUtils.getCategory(request);

    // Admin rights are checked against the category's owner; on refusal the category is left in
    // place.
    if (! policy.canAdmin(user, category.getOwner(), request.isSecure())) {
      forwardError("/bugtrack/manage_categories.xtp", request, response,
		   L.l("Error: `{0}' does not have permission to delete a category.",
		       user.getName()));
      return;
    }

    category.remove();

    response.sendRedirect(request.getContextPath() + "/bugtrack/manage_categories.xtp");
  }

  private void editCategory(HttpServletRequest request,
			    HttpServletResponse response,
			    User user)
    throws Exception
  {
    String op = RequestUtils.getStringParam("op", request, false);

    // op is read before the category, so Cancel redirects without looking the category up.
    if (op.equals("Cancel")) {
      response.sendRedirect(request.getContextPath() + "/bugtrack/manage_categories.xtp");
      return;
    }

    Category category = BugtrackUtils.getCategory(request);

    String categoryName = 
      RequestUtils.getStringParam("category_name", request, false);

    // An empty op marks the first display, so the form shows the stored name instead of the
    // request's.
    if (op.equals(""))
      categoryName = category.getName();

    request.setAttribute("category_name", categoryName);

    // The error message names both the user and the category, using the stored name rather than
    // the submitted one.
    if (! policy.canAdmin(user, category.getOwner(), request.isSecure())) {
      forwardError("/bugtrack/edit_category.xtp?category_id=" + category.getId(),
		   request, response,
		   L.l("Error: `{0}' does not have permission to edit category `{1}'.",
		       user.getName(), category.getName()));
      return;
    }

    if (op.equals("")) {
      forwardToPage("/bugtrack/edit_category.xtp?category_id=" + category.getId(), request, response);
      return;
    }

    // A blank name is refused; otherwise the rename is saved and the browser goes back to the
    // category list.
    if (categoryName.equals(""))
      forwardError("/bugtrack/edit_category.xtp?category_id=" + category.getId(),
		   request, response, L.l("Error: All categories need to have a name."));
    else {
      category.setName(categoryName);

      response.sendRedirect(request.getContextPath() + "/bugtrack/manage_categories.xtp");
    }
  }

  /**
   * Forwards on the server side, so the request attributes set by the handlers reach the page.
   */
  private void forwardToPage(String pageName,
			     HttpServletRequest request,
			     HttpServletResponse response)
    throws Exception
  {
    RequestDispatcher disp = request.getRequestDispatcher(pageName);

    disp.forward(request, response);
  }

  private void forwardError(String pageName,
			    HttpServletRequest request,
			    HttpServletResponse response,
			    String errorMsg)
    throws Exception
  {
    // The target page reads the message from the quercus.error attribute.
    request.setAttribute("quercus.error", errorMsg);

    RequestDispatcher disp = request.getRequestDispatcher(pageName);

    disp.forward(request, response);
  }

  /**
   * Sends the browser to the index, keeping any category_id: with context path /app and
   * category_id=3 the target is /app/bugtrack/index.xtp?category_id=3.
   */
  private void redirectToIndex(HttpServletRequest request,
			       HttpServletResponse response)
    throws Exception
  {
    String cp = request.getContextPath();
    String url = "/bugtrack/index.xtp";

    if (request.getParameter("category_id") != null)
      url += "?category_id=" + request.getParameter("category_id");

    response.sendRedirect(cp + url);
  }

  private void redirectToBugreport(HttpServletRequest request,
				   HttpServletResponse response)
    throws Exception
  {
    String source = RequestUtils.getStringParam("source", request);

    // An empty source is handled as index.
    if (source.equals(""))
      source = "index";

    String url = request.getContextPath();

    if (source.equals("view")) {
      url += "/bugtrack/view.xtp";
      // The report comes from the request if it names one, otherwise from the comment it names, so
      // edits to a comment return to that comment's report.
      Bugreport bugreport = BugtrackUtils.getBugreport(request, false);

      if (bugreport == null)
	bugreport = BugtrackUtils.getComment(request, false).getBugreport();

      url += "?bugreport_id=" + bugreport.getId();
    }
    else if (source.equals("index")) {
      url += "/bugtrack/index.xtp";

      // As in redirectToIndex, a given category_id is carried over to the index page.
      if (request.getParameter("category_id") != null)
	url += "?category_id=" + request.getParameter("category_id");
    }

    // Any source other than view or index leaves url as the bare context path, so the browser goes
    // to the application root.
    response.sendRedirect(url);

  }

}
