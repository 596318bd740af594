/*
 * Dispatches each request by its cmd parameter to one handler for bug reports, categories or
 * report comments, and passes every handler the current user. Each handler follows the same
 * pattern. It reads the form parameters and stores them as request attributes so the xtp page can
 * fill the form in again. It then checks a permission, mostly against the shared default policy.
 * Finally it either forwards to an xtp page (first visit, Preview, or an error placed in
 * quercus.error) or changes the entity beans and sends a redirect. The command table and the
 * policy are set in init, which must run before service.
 */
package com.caucho.quercus.bugtrack;

import com.caucho.quercus.category.Category;
import com.caucho.quercus.category.CategoryCMPHomes;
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
 * This class is a permission aware controller for a bugtracking database
 * in which one can register reports, assign the bug a status and get feedback
 * in the form of comments from the Quercus team (and registered users).
 *
 * The major aspects that are covered is described in
 * Bugreport and BugreportComment:
 *   o Story with the history of the bug
 *   o Posting of the bug (created)
 *   o Working on the bug (status change)
 *   o Resolving the bug
 *   o Interaction
 *
 * The servlet works as a controller to handle the requests and do any database
 * work necessary to satisfy the request. The differenct views is in the
 * folder /bugtrack.
 */
public class BugtrackServlet extends HttpServlet
{
  private static WriteStream dbg =
    LogStream.open("/caucho.com/quercus/user");

  /**
   * Localizes the error messages; each L.l call fills {0} and {1} in the pattern with the
   * arguments that follow it.
   */
  private static L10N L = new L10N(BugtrackServlet.class);
	
  /**
   * Each CMD value is the position of its cmd string in commands, and service dispatches by that
   * position. A new command must be added to both, in the same order.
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
   * Filled in init, in the same order as the CMD constants; for example, "add_comment" sits at
   * index 6, which is CMD_ADD_COMMENT.
   */
  private static String[] commands;
  private static ServletContext context;
  
  /**
   * Default policy of the global realm, loaded once in init. Every permission check uses it,
   * except that editBugreport also reads a per-report policy chosen on the form.
   */
  private Policy policy;

  /**
   * Builds the command table and loads the default policy. A failure to load the policy becomes a
   * ServletException, so the servlet is not put into service without a policy.
   */
  public void init() throws ServletException
  {
    commands = new String[] {
	"compose_bugreport", "delete_bugreport", "edit_bugreport",
	"add_category", "delete_category", "edit_category",
	"add_comment", "delete_comment", "edit_comment"
    };

    context = getServletContext();
    
    try {
        policy = UserCMPHomes.getRealmHome().getGlobal().getDefaultPolicy();
    }
    catch (Exception e) {
        throw new ServletException(e);
    }
  }
  
  /**
   * Every request must name a known cmd; the chosen handler then writes the whole response itself,
   * either by forwarding or by redirecting.
   */
  public void service(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
  {
    // getSession() creates a session if the request has none, before the current user is read.
    request.getSession();
    
    response.getWriter();

    // get the user tied to the session
    User user = UserUtils.getCurrentUser(request);

    // use parameter 'cmd' to identify the operation (calls uniquely identify
    // the method), use 'op' to identify the submitted form
    // (create_bugreport, delete_bugreport etc)

    String cmd = RequestUtils.getStringParam("cmd", request);

    // For example, cmd=delete_comment gives 7, which the switch sends to deleteComment. An unknown
    // or absent cmd gives -1, which is rejected just below.
    int commandNumber = ArrayUtils.getStringArrayIndex(cmd, commands);

    if (commandNumber == -1)
    {
	// incorrect function, throw servlet exception with message

	throw new ServletException("no such command: " + cmd);
    }
    
    try
    {
	switch (commandNumber)
	{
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
	}
    }
    catch (ServletException e)
    {
	// These two catches come before the catch of Exception, so ServletException and runtime errors
	// pass through unwrapped and only checked exceptions get wrapped.
	throw e;
    }
    catch (RuntimeException e)
    {
	throw e;	
    }
    catch (Exception e)
    {
	// need to wrap the exception so the error directive in web.xml works
	throw new ServletException(e);
    }
  }

  /**
   * Adds a new bugreport
   */
  private final void composeBugreport(HttpServletRequest request,
        	HttpServletResponse response, User user)
        	throws Exception
  {
    // op tells Cancel, Preview and a real submit apart; the branches below compare it with equals.
    String op = RequestUtils.getStringParam("op", request);
    String bugreport_title, bugreport_body, versions;
    Category category;
    Bugreport bugreport;
    
    // see if user cancelled by clicking the cancel button
    if (op.equals("Cancel"))
    {
        redirectToIndex(request, response);
        return;
    }
    
    // get info needed to create bugreport
    bugreport_title = RequestUtils.getStringParam("bugreport_title", request,
        false);
    bugreport_body = RequestUtils.getStringParam("bugreport_body", request,
        false);
    versions = RequestUtils.getStringParam("bugreport_versions", request,
        false);
    RequestUtils.getIntParam("category_id", request, false);
    
    // get Category from id
    category = BugtrackUtils.getCategory(request, false);

    // store submitted values from form in request so it can be inserted
    // into the form again.
    request.setAttribute("bugreport_title", bugreport_title);
    request.setAttribute("bugreport_body", bugreport_body);
    request.setAttribute("category_id", category);
    request.setAttribute("bugreport_versions", versions);

    // The permission check runs after the attributes are stored, so the error page can still show
    // what the user typed. canCreate gets no owner because the report does not exist yet.
    if (!policy.canCreate(user, null, request.isSecure()))
    {
        // user can't see page or is not allowed to create a bugreport
	forwardError("/bugtrack/create_report.xtp", request, response, 
	    L.l("Error: `{0}' does not have permission to create a bug report.",
	    user.getName()));
            return;
    }

    // The form is validated and saved only on a submit whose op is not Preview. A request without
    // op, or with Preview, takes the else branch and shows the form again. Checks run in the order
    // title, body, category, versions, and the first failure ends the request.
    if ((request.getParameter("op") != null) && !op.equals("Preview"))
    {
        if (bugreport_title.equals(""))
        {
            forwardError("/bugtrack/create_report.xtp", request, response,  
		L.l("Error: All bug reports need a title."));
            return;
        }

        if (bugreport_body.equals(""))
        {
	    forwardError("/bugtrack/create_report.xtp", request, response,
		L.l("Error: All bug reports need a body."));
            return;
        }
        
        if (category == null)
        {
	    forwardError("/bugtrack/create_report.xtp", request, response,
		L.l("Error: You need to identify the category that has a " 
		+ " bug."));
            return;
        }
        
        if (versions.equals(""))
        {
	    forwardError("/bugtrack/create_report.xtp", request, response,
		L.l("Error: You need to indicate in which versions of the" 
		+ " category you observed the bug."));
            return;
        }

	// everything is in order, create the bugreport

	bugreport = BugtrackCMPHomes.getBugreportHome().create(
		user, bugreport_title, bugreport_body, category, versions);
	// A new report starts with an empty summary; only an admin save in editBugreport writes it
	// later.
	bugreport.setSummary("");

	// Only the exact value yes switches the new report to the global policy named Confidential;
	// any other value leaves the policy that create gave it.
	String confidential_check = RequestUtils.getStringParam(
		"confidential", request);
	
	if (confidential_check.equals("yes"))
	{
	    bugreport.setPolicy(UserCMPHomes.getRealmHome().getGlobal().
		getPolicyByName("Confidential"));
	}
        
	// The redirect keeps category_id when the request had one, as redirectToIndex shows.
	redirectToIndex(request, response);
    }
    else // no user input or preview, show the form
    {
        forwardToPage("/bugtrack/create_report.xtp", request, response);
    }
  }

  /**
   * Used to update information about the bugreport.
   * (updating official status from changes done by developers)
   */
  private final void editBugreport(HttpServletRequest request,
        	HttpServletResponse response, User user)
        	throws Exception
  {
    Bugreport bugreport;
    String op, bugreport_title, bugreport_body, versions_broken,
        versions_fixed, developer_name, summary;
    int priority, status;
    boolean isFixed;

    // get Bugreport from id
    bugreport = BugtrackUtils.getBugreport(request);

    // see if user cancelled by clicking the cancel button
    op = RequestUtils.getStringParam("op", request);
    // Cancel returns to where the edit started, chosen by the source parameter in
    // redirectToBugreport.
    if (op.equals("Cancel"))
    {
      redirectToBugreport(request, response);
      return;
    }
    
    // get info needed to update the bugreport
    bugreport_title = RequestUtils.getStringParam("bugreport_title", request,
        false);
    bugreport_body = RequestUtils.getStringParam("bugreport_body", request,
        false);
    versions_broken = RequestUtils.getStringParam("bugreport_broken_versions",
        request, false);
    versions_fixed = RequestUtils.getStringParam("bugreport_version_fixed",
        request, false);
    RequestUtils.getIntParam("category_id", request, false);
    Category category = BugtrackUtils.getCategory(request, false);

    // Priority and status are read for every user, but only an admin save writes them to the
    // report.
    priority = RequestUtils.getIntParam("bugreport_priority", request, false);
    status = RequestUtils.getIntParam("bugreport_status", request, false);

    // The mere presence of set_fixeddate marks the fix. The flag is passed on to the page as the
    // attribute set_fix_date.
    isFixed = (request.getParameter("set_fixeddate") == null) ? false : true;
    if (isFixed)
        request.setAttribute("set_fix_date", "");

    summary = RequestUtils.getStringParam("bugreport_summary", request, false);

    // Stays null unless a developer name is submitted and found.
    User developer = null;
    
    // store current values to the page ui widgets so user only modifies widgets
    // that needs to be modified.
    request.setAttribute("bugreport_title", bugreport.getTitle());
    // The stored values are what the permission error page and the first visit show. A submit
    // replaces them only after the permission check.
    request.setAttribute("bugreport_body", bugreport.getBody());
    request.setAttribute("category", bugreport.getCategory() + "");
    request.setAttribute("bugreport_broken_versions",
        bugreport.getBrokenVersions() + "");
    // A null fixed version is shown as an empty field.
    request.setAttribute("bugreport_version_fixed",
        (bugreport.getVersionFixed() != null) ? 
        bugreport.getVersionFixed() : "");
    request.setAttribute("bugreport_priority", bugreport.getPriority() + "");
    request.setAttribute("bugreport_status", bugreport.getStatus() + "");
    request.setAttribute("developer", bugreport.getDeveloper());
    request.setAttribute("bugreport_policy", bugreport.getPolicy());
    request.setAttribute("bugreport_summary", bugreport.getSummary());

    // Edit rights depend on the report's owner as well as on the user and on whether the
    // connection is secure.
    if (!policy.canEdit(user, bugreport.getOwner(), request.isSecure()))
    {
	// user can't see page or is not allowed to edit this bugreport
	forwardError("/bugtrack/edit_bugreport.xtp", request, response,
	  L.l("Error: `{0}' does not have permission to edit this bug report.",
	  user.getName()));
      return;
    }

    // No op means the edit page was just opened, so the stored values are shown without any
    // validation.
    if (request.getParameter("op") == null)
    {
      forwardToPage("/bugtrack/edit_bugreport.xtp", request, response);
      return;
    }
    
    // store submitted values from form in request so it can be inserted
    // into the form again.
    request.setAttribute("bugreport_title", bugreport_title);
    request.setAttribute("bugreport_body", bugreport_body);
    request.setAttribute("category", category);
    request.setAttribute("bugreport_broken_versions", versions_broken);
    request.setAttribute("bugreport_version_fixed", versions_fixed);
    request.setAttribute("bugreport_priority", priority + "");
    request.setAttribute("bugreport_status", status + "");
    request.setAttribute("developer", developer);
    request.setAttribute("bugreport_summary", summary);

    // An empty name leaves developer null, and an admin save then stores null as the report's
    // developer.
    developer_name = RequestUtils.getStringParam("developer", request, false);
    if (!developer_name.equals(""))
    {
        try
        {
            // A name with no match stops the edit with an error, instead of saving a null
            // developer.
            developer = UserCMPHomes.getUserHome().findByPublicName(
        		developer_name);
        }
        catch (FinderException e)
        {
            forwardError("/bugtrack/edit_bugreport.xtp", request, response,
		L.l("Error: Cannot find a user to match developer name `{0}'.",
		developer_name));
            return;
        }

    }
    // Replaces the attribute with the developer that was looked up, or with null when no name was
    // given.
    request.setAttribute("developer", developer);

    // This local policy shadows the field. It is the policy chosen on the form for this report,
    // while this.policy below still decides admin rights.
    Policy policy;
    try
    {
        // Any failure to read the chosen policy ends the edit with an error page.
        policy = UserUtils.getPolicy(request);
    }
    catch (Exception e)
    {
        forwardError("/bugtrack/edit_bugreport.xtp", request, response,
            	L.l("Error: Policy could not be found."));
        return;
    }
    request.setAttribute("bugreport_policy", policy);

    // Preview shows the submitted values again without validating or saving them.
    if (op.equals("Preview"))
    {
	forwardToPage("/bugtrack/edit_bugreport.xtp", request, response);
    }
    else if (bugreport_title.equals(""))
    {
	forwardError("/bugtrack/edit_bugreport.xtp", request, response,
	    L.l("Error: All bug reports need a title."));
    }
    else if (bugreport_body.equals(""))
    {
	forwardError("/bugtrack/edit_bugreport.xtp", request, response,
	  L.l("Error: All bug reports need a body."));
    }
    else if (category == null)
    {
	forwardError("/bugtrack/edit_bugreport.xtp", request, response,
	    L.l("Error: You need to identify the category that has a bug."));
    }
    else if (versions_broken.equals(""))
    {
	forwardError("/bugtrack/edit_bugreport.xtp", request, response,
	    L.l("Error: You need to indicate in which versions of the" 
	    	+ " category you observed the bug."));
    }
    else
    {
	// Any user allowed to edit may change the title, body, category and broken versions.
	bugreport.setTitle(bugreport_title);
	bugreport.setBody(bugreport_body);
	bugreport.setCategory(category);
	bugreport.setBrokenVersions(versions_broken);
        
	// privileged user, update all fields
	if (this.policy.canAdmin(user, null, request.isSecure()))
        {
            // Status, priority, fixed version, summary, developer, policy and fix time are written
            // only for admins. For other users these submitted fields are dropped without an
            // error.
            bugreport.setStatus(status);
            bugreport.setPriority(priority);
            bugreport.setVersionFixed(versions_fixed);
            bugreport.setSummary(summary);
            bugreport.setDeveloper(developer);

	    // A null chosen policy leaves the report's current policy in place.
	    if (policy != null)
	    {
		bugreport.setPolicy(policy);
	    }	
            
            // The fix time is the server's time at this save, and it is set only when
            // set_fixeddate was sent.
            if (isFixed)
                bugreport.setFixedTime(new Date());
        }
        
	redirectToBugreport(request, response);
    }
    return;
  }

  /**
   * This method deletes a Bugreport.
   */
  private final void deleteBugreport(HttpServletRequest request,
        	HttpServletResponse response, User user)
        	throws Exception
  {
    // The report is fetched first, because the permission check needs its owner and the error page
    // needs its id.
    Bugreport bugreport = BugtrackUtils.getBugreport(request);

    // The error forward puts bugreport_id in the query string, so view.xtp receives it as a
    // request parameter.
    if (!policy.canDelete(user, bugreport.getOwner(), 
        	request.isSecure()))
    {
      // no delete permission
		forwardError("/bugtrack/view.xtp?bugreport_id="+bugreport.getId(), 
			request, response,
			L.l("Error: `{0}' does not have permission to delete this bugreport.",
			user.getName()));
		return;
    }
    
    // After removal, the redirect to the index keeps category_id if the request had one.
    bugreport.remove();

    redirectToIndex(request, response);
  }

  /**
   * Adds a new BugreportComment to an existing Bugreport.
   */
  private final void addComment(HttpServletRequest request,
  	HttpServletResponse response, User user) throws Exception
  {
    // Redirects are built from the context path, so they work wherever the application is
    // deployed.
    String contextPath = request.getContextPath();
    Bugreport bugreport = BugtrackUtils.getBugreport(request);
    String op;
    String body;

    // see if user cancelled by clicking the cancel button
    op = RequestUtils.getStringParam("op", request);
    // Cancel goes straight back to the report's view page, without any permission check.
    if (op.equals("Cancel"))
    {
        response.sendRedirect(contextPath + "/bugtrack/view.xtp?bugreport_id="+
        	bugreport.getId());
        return;
    }

    int type;
    
    body = RequestUtils.getStringParam("comment_body", request, false);
    type = RequestUtils.getIntParam("comment_type", request, false);

    // -1 is taken to mean that no type was chosen. Moderators then default to a developer comment
    // and everyone else to a user comment.
    if (type == -1)
    {
        if (user.isModerator())
            type = BugreportCommentBean.TYPE_DEVELOPER;
        else
            type = BugreportCommentBean.TYPE_USER;
    }
    
    // store fields in request so they can be inserted again
    request.setAttribute("comment_body", body);
    request.setAttribute("comment_type", type+"");
    
    BugreportCommentHome commentHome =
	BugtrackCMPHomes.getBugreportCommentHome();
    // Checks whether this user may post a comment of this type. The error names the type from
    // getCommentTypes when type is a valid index, and otherwise shows the number; with three
    // types, type 1 shows the second name and type 5 shows 5.
    if (!commentHome.canAlterType(user,type,policy,request.isSecure()))
    {
	// user can't see page or is not allowed to alter comment type
	forwardError("/bugtrack/create_comment.xtp", request, response,
	    L.l("Error: `{0}' does not have permission to create a comment of" +
	    " type " + (type >= 0 && type < commentHome.getCommentTypes().length
	    ? commentHome.getCommentTypes()[type] : "" + type),
	    user.getName()));
	return;
    }

    // The general comment permission is checked after the type check, and its failure forwards to
    // create_report.xtp.
    if (!policy.canComment(user, null, request.isSecure()))
    {
        // user can't see page or is not allowed to comment on a bugreport
	forwardError("/bugtrack/create_report.xtp", request, response,   
	    L.l("Error: `{0}' does not have permission to comment on a bug report.",
	    user.getName()));
        return;
    }

    // Only a submit that is not Preview validates the body and creates the comment; otherwise the
    // form is shown again with the stored fields.
    if ((request.getParameter("op") != null) && !op.equals("Preview"))
    {
        if (body.equals(""))
        {
	    forwardError("/bugtrack/create_comment.xtp", request, response,   
	    L.l("Error: All comments need a body."));
            return;
        }

	// everything is in order, create the comment
	BugtrackCMPHomes.getBugreportCommentHome().create(bugreport,
		user, type, body);
        
        // After creating the comment, the user returns to the report's view page.
        response.sendRedirect(contextPath + "/bugtrack/view.xtp?bugreport_id="+
        	bugreport.getId());
    }
    else // no user input or preview, show the form
    {
        forwardToPage("/bugtrack/create_comment.xtp", request, response);
    }

  }

  /**
   * Deletes a BugreportComment from its owner.
   */
  private final void deleteComment(HttpServletRequest request, 
  	HttpServletResponse response, User user) throws Exception
  {
    BugreportComment comment = BugtrackUtils.getComment(request);
    // The report is read before the comment is removed, because its id is needed for the redirect
    // afterwards.
    Bugreport bugreport = comment.getBugreport();

    // Delete rights depend on the comment's owner, not on the report's owner.
    if (!policy.canDelete(user, comment.getOwner(), 
        	request.isSecure())) {
      // no delete permission
		forwardError("/bugtrack/view.xtp?bugreport_id="+bugreport.getId(), 
		request, response,
		L.l("Error: `{0}' does not have permission to delete this comment.",
		user.getName()));
		return;
    }
      
    comment.remove();

    response.sendRedirect(request.getContextPath() + "/bugtrack/view.xtp?bugreport_id="+bugreport.getId());
  }

  /**
   * Edits the body and type of a BugreportComment.
   */
  private final void editComment(HttpServletRequest request, 
  	HttpServletResponse response, User user) throws Exception
  {
    BugreportComment comment = BugtrackUtils.getComment(request);
    String op;

    // see if user cancelled by clicking the cancel button
    op = RequestUtils.getStringParam("op", request);
    // Cancel returns through redirectToBugreport. With source=view and no report named in the
    // request, that method finds the report through this comment.
    if (op.equals("Cancel"))
    {
      redirectToBugreport(request, response);
      return;
    }

    String body;
    int type;
    
    type = RequestUtils.getIntParam("comment_type", request, false);

    // -1 means the form gave no type, so the comment keeps its current type; a form without
    // comment_type leaves a developer comment as a developer comment.
    if (type == -1)
        type = comment.getType();
    
    body = RequestUtils.getStringParam("comment_body", request, false);

    // store fields in request so they can be inserted again
    request.setAttribute("comment_body", body);
    request.setAttribute("comment_type", type+"");
    
    // Edit rights are checked after the fields are stored, so the error page still shows the typed
    // text.
    if (!policy.canEdit(user, comment.getOwner(), request.isSecure()))
    {
	// user can't see page or is not allowed to edit this comment
	forwardError("/bugtrack/edit_comment.xtp", request, response,
	    L.l("Error: `{0}' does not have permission to edit this comment.",
	    user.getName()));
        return;
    }

    if (request.getParameter("op") == null)
    {
	// did not read any operation, therefore first request, fill in form with
	// values from the comment object
	request.setAttribute("comment_title", comment.getTitle());
	// On the first display this replaces the submitted body stored above with the comment's own
	// text.
	request.setAttribute("comment_body", comment.getBody());

	// then forward to the page so the form can be filled in
	forwardToPage("/bugtrack/edit_comment.xtp", request, response);
    }
    else if (request.getParameter("op").equals("Preview"))
    {
	forwardToPage("/bugtrack/edit_comment.xtp", request, response);
    }
    else if (body.equals(""))
    {
	forwardError("/bugtrack/edit_comment.xtp", request, response,
	    L.l("Error: All comments need a body."));
    }
    else
    {
	// Any user allowed to edit may change the body.
	comment.setBody(body);

	// only privileged users can update the type of comments
	if (policy.canAdmin(user, comment.getOwner(), request.isSecure()))
            comment.setType(type);
        
	redirectToBugreport(request, response);
    }
    
    return;
  }

  /**
   * Adds a new Category for Bugreports.
   */
  private final void addCategory(HttpServletRequest request,
  	HttpServletResponse response, User user) throws Exception
  {
    // Missing admin rights and a blank name both forward back to manage_categories.xtp; admin
    // rights are checked first.
    String category_name = RequestUtils.getStringParam("category_name", request, false);
    
    if (!policy.canAdmin(user, null, request.isSecure())) {
		forwardError("/bugtrack/manage_categories.xtp", request, response,
			L.l("Error: `{0}' does not have permission to add a category.",
			user.getName()));
    }
    else if (category_name.equals("")) {
		forwardError("/bugtrack/manage_categories.xtp", request, response, 
			L.l("Error: All categories need to have a name."));
    }
	else
	{  
		// The new category becomes a child of the category returned by
		// BugtrackUtils.getBugCategory, and the current user owns it.
		CategoryCMPHomes.getCategoryHome()
			.create(category_name, BugtrackUtils.getBugCategory(), user);
		response.sendRedirect(request.getContextPath() + "/bugtrack/manage_categories.xtp");
    }
  }

  /**
   * Deletes a Category.
   */
  private final void deleteCategory(HttpServletRequest request,
  	HttpServletResponse response, User user) throws Exception
 {
    // Admin rights are checked against this category's owner.
    Category category = BugtrackUtils.getCategory(request);

    if (!policy.canAdmin(user, category.getOwner(), request.isSecure())) {
		forwardError("/bugtrack/manage_categories.xtp", request, response,
			L.l("Error: `{0}' does not have permission to delete a category.",
			user.getName()));
		return;
    }

    // After removal, the user returns to the category management page.
    category.remove();
    response.sendRedirect(request.getContextPath() + "/bugtrack/manage_categories.xtp");
  }

  /**
   * Edits the attributes of a category.
   */
  private final void editCategory(HttpServletRequest request,
  	HttpServletResponse response, User user) throws Exception
  {
    // Cancel is handled before the category is loaded or any permission is checked.
    String op = RequestUtils.getStringParam("op", request, false);
    
    if (op.equals("Cancel"))
    {
        response.sendRedirect(request.getContextPath() + "/bugtrack/manage_categories.xtp");
        return;
    }
      
    Category category = BugtrackUtils.getCategory(request);
    String category_name;
    
    // When op is empty, this value is replaced by the category's current name just below.
    category_name = RequestUtils.getStringParam("category_name", request, false);
    
    // page still hasn't been read, therefore first time and we need to prefill
    // category_name with what is already set
    if (op.equals(""))
        category_name = category.getName();
    
    // set in request so they can be inserted again
    request.setAttribute("category_name", category_name);
    
    if (!policy.canAdmin(user, category.getOwner(), request.isSecure()))
    {
        // The forward URL carries category_id in its query string, so the page receives the id as
        // a parameter.
        forwardError("/bugtrack/edit_category.xtp?category_id=" +
	   category.getId(), request, response,
	    L.l("Error: `{0}' does not have permission to edit category `{1}'.",
	    user.getName(), category.getName()));
        return;
    }

    // page not read yet, forward to page so user can fill in the blank values
    if (op.equals(""))
    {
        forwardToPage("/bugtrack/edit_category.xtp?category_id=" + 
            category.getId(), request, response);
        return;
    }
    
    // An emptied name is rejected; clearing the field and saving shows the error instead of
    // renaming the category.
    if (category_name.equals(""))
    {
        forwardError("/bugtrack/edit_category.xtp?category_id=" + 
	   category.getId(), request, response,
	    L.l("Error: All categories need to have a name."));
    }
    else
    {
	// The rename is written only after the permission and name checks have passed.
	category.setName(category_name);

        response.sendRedirect(request.getContextPath() + "/bugtrack/manage_categories.xtp");
    }
    return;
  }

  /**
   * Helper function for forwarding the request to a new page.
   */
  private final void forwardToPage(String url,
    HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    // The forward must happen before the response is committed; the target page then writes the
    // whole reply.
    RequestDispatcher dispatcher = request.getRequestDispatcher(url);
    dispatcher.forward(request, response);
  }

  /**
   * Helper function for forwarding a request to a new page with an associated
   * error message.
   */
  private final void forwardError(String url, HttpServletRequest request,
    HttpServletResponse response, String error_message) throws Exception
  {
    RequestDispatcher dispatcher;
    
    // The target page reads the message from the quercus.error request attribute.
    request.setAttribute("quercus.error", error_message);

    dispatcher = request.getRequestDispatcher(url);
    dispatcher.forward(request, response);
  }

  /**
   * Redirects the user to the index page.
   */
  private final void redirectToIndex(HttpServletRequest request,
        HttpServletResponse response) throws Exception
  {
    String contextPath = request.getContextPath();
    String index_url = "/bugtrack/index.xtp";

    // Keeps the category filter; for example, category_id=4 gives
    // /bugtrack/index.xtp?category_id=4 after the context path.
    if (request.getParameter("category_id") != null)
        index_url += "?category_id=" + request.getParameter("category_id");

    response.sendRedirect(contextPath + index_url);
  }
  
  /**
   * Redirects the user to the originating page (view or index).
   */
  private final void redirectToBugreport(HttpServletRequest request,
        HttpServletResponse response) throws Exception
  {
    // An empty source counts as index.
    String source = RequestUtils.getStringParam("source", request);
    if (source.equals(""))
        source = "index";

    String contextPath = request.getContextPath();

    if (source.equals("view"))
    {
        contextPath += "/bugtrack/view.xtp";

	// When this lookup yields null, the report of the comment named in the request is used
	// instead, as happens when returning from editComment.
	Bugreport bugreport = BugtrackUtils.getBugreport(request, false);
        if (bugreport == null)
            bugreport = BugtrackUtils.getComment(request, false).getBugreport();

	contextPath += "?bugreport_id=" + bugreport.getId();
    }
    else if (source.equals("index"))
    {
        // Like redirectToIndex, this keeps category_id when the request had one.
        contextPath += "/bugtrack/index.xtp";
        
        if (request.getParameter("category_id") != null)
            contextPath += "?category_id=" + request.getParameter("category_id");
    }

    // Any source other than view or index sends the user to the bare context path.
    response.sendRedirect(contextPath);
  }
}
