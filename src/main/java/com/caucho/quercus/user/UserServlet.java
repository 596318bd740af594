/*
 * A servlet that runs account and access-control actions chosen by the request's "cmd" parameter.
 * It covers creating, finding, editing and deleting users, assigning their roles, and managing a
 * realm's policies, role names and permission names. init fills the command table, whose positions
 * must match the CMD_ constants, and loads one default policy that every handler uses for its
 * permission check. service resolves the current user, maps the command to its index and calls one
 * handler. Each handler validates parameters, changes the entities and ends with a redirect or a
 * forward that carries an error or message attribute.
 */
package com.caucho.quercus.user;

import com.caucho.http.security.PasswordDigest;
import com.caucho.http.security.ServletAuthenticator;
import com.caucho.quercus.util.ArrayUtils;
import com.caucho.quercus.util.EmailUtils;
import com.caucho.quercus.util.RedirectUrl;
import com.caucho.quercus.util.RequestUtils;
import com.caucho.util.L10N;
import com.caucho.vfs.LogStream;
import com.caucho.vfs.Vfs;
import com.caucho.vfs.WriteStream;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalObject;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserServlet extends HttpServlet
{
  /**
   * Debug log stream shared by all instances; userModify writes to it when a confirmation mail
   * cannot be sent.
   */
  private static WriteStream dbg = LogStream.open("/caucho.com/quercus/user");

  // I18N
  private static L10N L = new L10N(UserServlet.class);

  /**
   * Classpath resource read by EmailUtils.getTextFromClasspathFile; its text is cached in the
   * static field below on the first mail sent.
   */
  public static final String NEW_EMAIL_CONFIRMATION_TEMPLATE_FILE = 
    "com/caucho/quercus/user/new_email_confirmation.txt";
  /**
   * Null until sendEmailConfirmationMail first runs, then kept for the life of the class.
   */
  private static String newEmailConfirmationTemplate;

  public static final String MODIFIED_EMAIL_CONFIRMATION_TEMPLATE_FILE = 
    "com/caucho/quercus/user/modified_email_confirmation.txt";
  private static String modifiedEmailConfirmationTemplate;

  /**
   * Default policy of the global realm, loaded in init. Every handler's canCreate/canAdmin check
   * goes through this object, even when the handler also loads another Policy from the request.
   */
  private Policy policy;

  /**
   * Each value is the position of its name in commands, and service switches on that position, so
   * the two must be kept in the same order.
   */
  public static final int CMD_CREATE = 0;
  public static final int CMD_FIND = 1;
  public static final int CMD_ADMIN_EDIT_USER = 2;
  public static final int CMD_ASSIGN_ROLES = 3;
  public static final int CMD_CHANGE_POLICY = 4;
  public static final int CMD_CHANGE_POLICY_NAME = 5;
  public static final int CMD_ADD_POLICY = 6;
  public static final int CMD_DELETE_POLICY = 7;
  public static final int CMD_EDIT_ROLE = 8;
  public static final int CMD_DELETE_ROLE = 9;
  public static final int CMD_ADD_PERMISSION = 10;
  public static final int CMD_DELETE_PERMISSION = 11;
  public static final int CMD_USER_MODIFY = 12;
  public static final int CMD_DELETE_USER = 13;

  /**
   * Filled in init; the position of the matching name becomes the switch key in service.
   */
  private static String[] commands;

  /**
   * Set in init and passed to the authenticator's login call in createUser.
   */
  private static ServletContext context;

  public void init()
    throws ServletException
  {
    commands = new String[]{
      "user_create",
      "find_user",
      "edit_user",
      "assign_roles",
      "change_policy",
      "change_policy_name",
      "add_policy",
      "delete_policy",
      "edit_role",
      "delete_role",
      "add_permission",
      "delete_permission",
      "user_modify",
      "delete_user"
    };

    context = getServletContext();

    try
    {
      // A failure here is rethrown as ServletException, so init fails and no request is served
      // with a null policy.
      policy = UserCMPHomes.getRealmHome().getGlobal().getDefaultPolicy();
    }
    catch (Exception e)
    {
      throw new ServletException(e);
    }
  }

  public void service(HttpServletRequest req,
		     HttpServletResponse res)
    throws IOException, ServletException
  {
    // Creates the session before any handler runs; findUser later reads and writes session
    // attributes, and a session cannot be created once the response is committed.
    req.getSession();
    res.getWriter();

    User currentUser = UserUtils.getCurrentUser(req);

    String command = RequestUtils.getStringParam("cmd", req);

    // Returns -1 for an unknown or missing name; for example cmd=edit_role gives 8, which is
    // CMD_EDIT_ROLE.
    int index = ArrayUtils.getStringArrayIndex(command, commands);
    if (index == -1)
      throw new ServletException("no such command: "+command);

    try
    {
      switch (index)
      {
        case CMD_CREATE:
          createUser(req, res, currentUser);
          break;
        case CMD_FIND:
          findUser(req, res, currentUser);
          break;
        case CMD_ADMIN_EDIT_USER:
          adminEditUser(req, res, currentUser);
          break;
        case CMD_ASSIGN_ROLES:
          assignUserRoles(req, res, currentUser);
          break;
        case CMD_CHANGE_POLICY:
          changePolicy(req, res, currentUser);
          break;
        case CMD_CHANGE_POLICY_NAME:
          changePolicyName(req, res, currentUser);
          break;
        case CMD_ADD_POLICY:
          addPolicy(req, res, currentUser);
          break;
        case CMD_DELETE_POLICY:
          deletePolicy(req, res, currentUser);
          break;
        case CMD_EDIT_ROLE:
          editRole(req, res, currentUser);
          break;
        case CMD_DELETE_ROLE:
          deleteRole(req, res, currentUser);
          break;
        case CMD_ADD_PERMISSION:
          addPermission(req, res, currentUser);
          break;
        case CMD_DELETE_PERMISSION:
          deletePermission(req, res, currentUser);
          break;
        case CMD_USER_MODIFY:
          userModify(req, res, currentUser);
          break;
        case CMD_DELETE_USER:
          deleteUser(req, res, currentUser);
          break;
      }
    }
    catch (ServletException e)
    {
      // ServletException and unchecked exceptions pass through unchanged; only the checked
      // exceptions from the handlers, such as FinderException, are wrapped below.
      throw e;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new ServletException(e);
    }
  }
  
  private final void createUser(HttpServletRequest req, HttpServletResponse res, User currentUser)
    throws Exception
  {
    String email = RequestUtils.getStringParam("user_email", req, false);
    String password = RequestUtils.getStringParam("user_password", req, false);
    String passwordRepeat = RequestUtils.getStringParam("user_password_repeat", req, false);
    String publicName = RequestUtils.getStringParam("user_public_name", req, false);

    // The submitted values are echoed as request attributes so that a forwarded error page can
    // refill the form.
    req.setAttribute("user_email", email);
    req.setAttribute("user_public_name", publicName);
    req.setAttribute("target_url", new RedirectUrl(req));


    // The permission check comes first, then the field checks in a fixed order, and only the first
    // failure is reported. For example, an empty email with mismatched passwords reports only the
    // email error.
    if (!policy.canCreate(currentUser, null, req.isSecure()))
    {
      forwardError("/user/create_error.xtp", req, res, L.l("Error: `{0}' does not have permission to create a user.", currentUser.getName()));
      return;
    }

    if (email.equals(""))
    {
      forwardError("/user/create_error.xtp", req, res, L.l("Error: email is a required field"));
      return;
    }

    // The repeat field is checked before the password, so a form with both empty reports the
    // repeat message.
    if (passwordRepeat.equals(""))
    {
      forwardError("/user/create_error.xtp", req, res, L.l("Error: You need to repeat your password"));
      return;
    }
    if (password.equals(""))
    {
      forwardError("/user/create_error.xtp", req, res, L.l("Error: password is a required field"));
      return;
    }
    if (!password.equals(passwordRepeat))
    {
      forwardError("/user/create_error.xtp", req, res, L.l("Error: Passwords don't match"));
      return;
    }

    User user = null;

    try
    {
      // On CreateException the email is looked up to explain the failure. If that user exists the
      // email is taken. If not, the public name is blamed, unless it equals the email, in which
      // case the original exception is wrapped and thrown.
      user = UserCMPHomes.getUserHome().create(email, publicName, password);
    }
    catch (CreateException e)
    {
      try
      {
        UserCMPHomes.getUserHome().findByEmail(email);
        forwardError("/user/create_error.xtp", req, res, L.l("Error: The email address `{0}' is already used" +
                     "by another user. ", email));
        return;
      }
      catch (FinderException eF)
      {
        if(!publicName.equals(email))
        {
          forwardError("/user/create_error.xtp", req, res, L.l("Error: The public name `{0}' is already used" +
                       "by another user. ", publicName));
          return;
        }
        throw new ServletException(e);
      }
    }
    // A blank public name is replaced with the email address after creation.
    if (user.getPublicName().equals(""))
    {
      user.setPublicName(user.getEmail());
    }


    ((ServletAuthenticator )
     getServletContext().getAttribute("caucho.authenticator")).login(req, res, context, email, password);
    // Reached only after the new user has been logged in through the authenticator stored under
    // the context attribute "caucho.authenticator"; the user_id parameter selects the detail view
    // of the new account.
    forwardToPage("/user/userdetail.xtp?" + "link=&user_id=" + user.getId(), req, res);
  }

  private final void findUser(HttpServletRequest req, HttpServletResponse res, User currentUser)
    throws Exception
  {
    if (!policy.canAdmin(currentUser, null, req.isSecure()))
    {
      forwardError("/user/findusers.xtp", req, res, L.l("Error: `{0}' does not have permission to search for users.", currentUser.getName()));
      return;
    }

    // -1 marks a search that is not by numeric id; in that case substring is set instead.
    int searchId = -1;
    String substring = null;

    User user = null;
    Collection col = null;

    try
    {
      // When getIntParam throws ServletException, for instance on "smith", the same parameter is
      // used as text for a substring search.
      searchId = RequestUtils.getIntParam("search_string", req);
    }
    catch (ServletException e)
    {
      substring = RequestUtils.getStringParam("search_string", req);
    }

    if (searchId != -1)
    {
      try
      {
        user = UserCMPHomes.getUserHome().findByPrimaryKey(searchId);

        // Clears a list left in the session by an earlier multi-match search, so the detail page
        // does not show stale results.
        req.getSession().removeAttribute("all_found_users");

        req.setAttribute("user_public_name", user.getPublicName());
        req.setAttribute("user_email", user.getEmail());

        forwardToPage(
            "/user/userdetail.xtp?" + "user_id=" + searchId,
            req, res);
      }
      catch (FinderException e) // user with searchId does not exist
      {
        forwardError(
            "/user/findusers.xtp", req, res,
            L.l("Error: `{0}' is not a valid user id.", "" + searchId));
      }
    }
    else
    {
      try
      {
        col = UserCMPHomes.getUserHome().findBySubstring(substring);

        // The outcome depends on the size of the result set. With no match the list is removed and
        // an error is shown. With several matches the list stays in the session and the browser is
        // redirected to the list page. With exactly one match the request is forwarded to that
        // user's detail page.
        req.getSession().setAttribute("all_found_users", col);

        if (col.size() == 0)
        {
          req.getSession().removeAttribute("all_found_users");
          forwardError("/user/findusers.xtp", req, res, L.l("Error: `{0}' returned no matches.", substring));
        }
        else if (col.size() > 1)
        {
          req.getSession().setAttribute("all_found_users", col);
          req.setAttribute("search_string", substring);
          res.sendRedirect(req.getContextPath() + "/user/findusers.xtp");
        }
        else
        {
          user = (User) col.iterator().next();
          req.setAttribute("user_public_name", user.getPublicName());
          req.setAttribute("user_email", user.getEmail());

          forwardToPage(
              "/user/userdetail.xtp?link=&" + "user_id=" + user.getId(), req, res);
        }
      }
      catch (FinderException e)
      {
        throw new ServletException(e);
      }
    }
  }

  private final void assignUserRoles(HttpServletRequest req,
                               HttpServletResponse res,
                               User currentUser)
    throws Exception
  {
    if (!policy.canAdmin(currentUser, null, req.isSecure()))
    {
      forwardError("/user/userdetail.xtp", req, res, L.l("Error: `{0}' does not have permission to search for users.", currentUser.getName()));
      return;
    }

    // The target user and realm are resolved from request parameters by UserUtils.
    User user = UserUtils.getUser(req);
    Realm realm = UserUtils.getRealm(req);

    String[] roles = req.getParameterValues("roles");

    // no roles checked: every role is cleared
    if (roles == null)
      roles = new String[0];

    // clear all 16 role slots before setting the selected ones
    for (int i = 0; i < Configuration.MAX_ROLES; i++)
      user.setInRole(realm, i, false);

    if (roles != null)
    {
      for (int i = 0; i < roles.length; i++)
      {
        // Each checked value is a numeric role index; roles=2&roles=5 leaves only slots 2 and 5
        // set after the clearing loop. A non-numeric value throws NumberFormatException, which
        // service rethrows unchanged.
        user.setInRole(realm, Integer.parseInt(roles[i]), true);
      }
    }

    res.sendRedirect(req.getContextPath() + "/user/findusers.xtp");
    return;
  }

  private final void changePolicyName(HttpServletRequest req,
                                HttpServletResponse res,
                                User currentUser)
    throws Exception
  {
    // This local policy is the one being edited and hides the field. The permission check uses
    // this.policy with the edited policy's owner.
    Policy policy = UserUtils.getPolicy(req);

    if (!this.policy.canAdmin(currentUser, policy.getOwner(), req.isSecure()))
    {
      forwardError("/user/editpolicy.xtp", req, res, L.l("Error: `{0}' does not have permission to change the name of policy `{1}'", currentUser.getName(), policy.getName()));
      return;
    }

    String name = RequestUtils.getStringParam("policy_name", req);

    if (name.equals(""))
    {
      forwardError("/user/changepolicyname.xtp", req, res, L.l("Error: You must enter a name for the policy"));
      return;
    }

    policy.setName(name);
    res.sendRedirect(req.getContextPath() + "/user/editpolicy.xtp?policy_id=" + policy.getId());
  }


  private final void changePolicy(HttpServletRequest req,
                                HttpServletResponse res,
                                User currentUser)
    throws Exception
  {
    Policy policy = UserUtils.getPolicy(req);

    if (!this.policy.canAdmin(currentUser, policy.getOwner(), req.isSecure()))
    {
      forwardError("/user/editpolicy.xtp", req, res, L.l("Error: `{0}' does not have permission to change permissions for policy `{1}'", currentUser.getName(), policy.getName()));
      return;
    }

    Realm realm = policy.getRealm();

    Iterator i = policy.getDefinedPermissionNames();

    String permName;
    int roleMask;
    String[] roles;

    // Runs once per permission the policy defines. The request parameter named after the
    // permission lists the checked role names, and each role name sets bit 1 << its role index.
    // For example, roles at indexes 0 and 3 give 0x1 | 0x8 = 0x9.
    while (i.hasNext())
    {
      permName = (String) i.next();
      int index = realm.getPermissionIndex(permName);
      roles = req.getParameterValues(permName);
      roleMask = 0x0;

      if (roles != null)
      {
        for (int j = 0; j < roles.length; j++)
          roleMask |= 0x1 << realm.getRoleIndex(roles[j]);
      }

      // The whole mask is replaced, so a permission with no checked roles is stored as 0 and no
      // role keeps it.
      policy.setRoleMask(index, roleMask);
    }

    res.sendRedirect(req.getContextPath() + "/user/editpolicy.xtp?policy_id=" + policy.getId());
  }





  private final void deletePolicy(HttpServletRequest req, HttpServletResponse res, User currentUser)
    throws Exception
  {
    Policy policy = UserUtils.getPolicy(req);
    Realm realm = policy.getRealm();

    // The default-policy check runs before the permission check, so even an authorised admin
    // cannot delete the default policy.
    if (realm.getDefaultPolicy().equals(policy))
    {
      forwardError("/user/createpolicy.xtp?realm_id=" + realm.getId(), req, res, L.l("Error: Policy `{0}' is the default policy for realm `{1}'. Default policies for any Realm may not be deleted", policy.getName(), realm.getName()));
      return;
    }

    if (!this.policy.canAdmin(currentUser, policy.getOwner(), req.isSecure()))
    {
      forwardError("/user/createpolicy.xtp?realm_id=" + realm.getId(), req, res, L.l("Error: `{0}' does not have permission to delete policy `{1}'", currentUser.getName(), policy.getName()));
      return;
    }

    try
    {
      // RemoveException is wrapped here; any other failure reaches service's handler.
      policy.remove();
    }
    catch (RemoveException e)
    {
      throw new ServletException(e);
    }

    res.sendRedirect(req.getContextPath() + "/user/createpolicy.xtp?realm_id=" + realm.getId());
  }





  private final void addPolicy(HttpServletRequest req, HttpServletResponse res, User currentUser)
    throws Exception
  {
    Realm realm = UserUtils.getRealm(req);

    // Presence-only checkbox: any value, including an empty one, makes the new policy the realm
    // default.
    boolean isDefault = (req.getParameter("is_default") != null);

    if (!this.policy.canAdmin(currentUser, realm.getOwner(), req.isSecure()))
    {
      forwardError("/user/createpolicy.xtp?realm_id=" + realm.getId(), req, res, L.l("Error: `{0}' does not have permission to add a policy to Realm `{1}'", currentUser.getName(), realm.getName()));
      return;
    }

    String name = RequestUtils.getStringParam("policy_name", req);

    if (name.equals(""))
    {
      forwardError("/user/createpolicy.xtp?realm_id=" + realm.getId(), req, res, L.l("Error: You must enter a name for the policy"));
      return;
    }

    try
    {
      // The new policy is owned by the requesting user, added to the realm's collection, and then
      // made the default if the box was checked.
      Policy policy = UserCMPHomes.getPolicyHome().create(UserUtils.getCurrentUser(req), realm, name);
      realm.getPolicies().add(policy);
      if (isDefault)
        realm.setDefaultPolicy(policy);
    }
    catch (CreateException e)
    {
      throw new ServletException(e);
    }

    res.sendRedirect(req.getContextPath() + "/user/createpolicy.xtp?realm_id=" + realm.getId());
  }

  private final void adminEditUser(HttpServletRequest req, HttpServletResponse res, User currentUser)
    throws Exception
  {
    User user = UserUtils.getUser(req);

    if (!policy.canAdmin(currentUser, user, req.isSecure()))
    {
      forwardError("/user/userdetail.xtp", req, res, L.l("Error: `{0}' does not have permission to change user `{1}'", currentUser.getName(), user.getName()));
      return;
    }

    // Both values are trimmed, so whitespace-only input counts as empty.
    String publicName = RequestUtils.getStringParam("user_public_name", req).trim();
    String email = RequestUtils.getStringParam("user_email", req).trim();

    boolean confirmed = (req.getParameter("email_confirmed") != null);

    if (email.equals(""))
    {
      forwardError("/user/userdetail.xtp", req, res, L.l("You must specify an email address"));
      return;
    }


    // Each setter runs only when the value changed, so an unchanged value never hits the in-use
    // error. Email is applied before the public name, so it stays changed if the public-name step
    // then fails.
    if (!user.getEmail().equals(email))
    {
      try
      {
        // Any exception from setEmail is reported as an email already in use.
        user.setEmail(email);
      }
      catch (Exception e)
      {
        forwardError(
            "/user/userdetail.xtp", req, res,
            L.l("Email `{0}' is already in use by another user.", email));
        return;
      }
    }

    if (!user.getPublicName().equals(publicName))
    {
      try
      {
        user.setPublicName(publicName);
      }
      catch (Exception e)
      {
        forwardError(
            "/user/userdetail.xtp", req, res,
            L.l("Public name `{0}' is already in use by another user.", publicName));
        return;
      }
    }

    // Written on every save from the checkbox's presence, so an unchecked box clears the confirmed
    // flag.
    user.setEmailConfirmed(confirmed);

    res.sendRedirect(req.getContextPath() + "/user/findusers.xtp");
  }

  private final void userModify(HttpServletRequest req, HttpServletResponse res, User currentUser)
    throws Exception
  {
    // Missing parameters fall back to the user's current values, so a form without these fields
    // leaves them as they are.
    String newEmail = RequestUtils.getStringParam("new_email", req, currentUser.getEmail());
    String newPublicName = RequestUtils.getStringParam("new_public_name", req, currentUser.getPublicName());

    String currentPassword = RequestUtils.getStringParam("current_password", req);
    String newPassword = RequestUtils.getStringParam("new_password", req);
    String newPasswordRepeat = RequestUtils.getStringParam("new_password_repeat", req);

    // The anonymous user is refused before any form state is set.
    if (currentUser.isAnonymous())
    {
      forwardError("/user/usermodify.xtp", req, res, L.l("Error: The Anonymous User is immuatable"));
      return;
    }

    req.setAttribute("new_email", newEmail);
    req.setAttribute("new_public_name", newPublicName);
    // The URL is captured before any change and is the redirect target once the update succeeds.
    RedirectUrl url = new RedirectUrl(req);
    req.setAttribute("target_url", url);



    // A submit labelled "Confirm Email" resends the confirmation for the current address and stops
    // there. Any other request without new_email is a first view of the form and is just forwarded
    // to it.
    if (!RequestUtils.getStringParam("submit", req, false).equals("Confirm Email"))
    {
      if (req.getParameter("new_email") == null)
      {
        forwardToPage("/user/usermodify.xtp", req, res);
        return;
      }
    }
    else
    {

      // isNew true selects the new-address template.
      sendEmailConfirmationMail(currentUser, req, true);

      forwardMessage(
          "/user/usermodify.xtp", req, res,
          "An Email has been sent to you with instructions on how to confirm your email address");
      return;
    }



    if (newEmail.equals(""))
    {
      forwardError("/user/usermodify.xtp", req, res, L.l("You must specify an email address"));
      return;
    }

    // Either both new password fields are filled or neither is; filling one alone is rejected.
    if ((newPassword.equals("") && !newPasswordRepeat.equals(""))
        || (!newPassword.equals("") && newPasswordRepeat.equals("")))
    {
      forwardError("/user/usermodify.xtp", req, res, L.l("Error: You must enter a new password *and* a repeat the new password if you want to change your password."));
      return;
    }

    // Two empty fields are equal and pass, which means the password is left unchanged.
    if (!newPassword.equals(newPasswordRepeat))
    {
      forwardError("/user/usermodify.xtp", req, res, L.l("Error: passwords don't match."));
      return;
    }

    PasswordDigest passwordDigest = new PasswordDigest();

    // The current password is checked by digesting it with the current email and comparing the
    // result to the stored digest.
    if (!passwordDigest.getPasswordDigest(currentUser.getEmail(), currentPassword).equals(currentUser.getPassword()))
    {
      forwardError("/user/usermodify.xtp", req, res, L.l("Error: Current password incorrect"));
      return;
    }

    String oldEmail = currentUser.getEmail();


    if (!oldEmail.equals(newEmail))
    {
      try
      {
        // If the lookup succeeds, the address belongs to someone else. Any exception from the
        // lookup is taken to mean it is free, and the email is changed.
        UserCMPHomes.getUserHome().findByEmail(newEmail);
        forwardError("/user/usermodify.xtp", req, res, L.l("Error: Email address `{0}' is already taken by another user.", newEmail));
        return;
      }
      catch (Exception e)
      {
        currentUser.setEmail(newEmail);
      }
    }


    if (!oldEmail.equals(newEmail))
    {
      // need email confirmation
      try
      {
        // The modified-address template is used. The new email is already stored when this runs,
        // so a send failure leaves the address changed but unconfirmed.
        sendEmailConfirmationMail(currentUser, req, false);
      }
      catch (Exception e)
      {
        dbg.log(e);
        forwardError("/user/usermodify.xtp", req, res, L.l("Error: Could not send email confirmation message. Please inform the site operator. "));
        // in the worst case, you can set your email address again, and hope it works
        return;
      }
    }

    currentUser.setPublicName(newPublicName);

    // The digest uses currentUser.getEmail(), which is already the new address at this point, so
    // this must stay after the email update.
    if (!newPassword.equals(""))
      currentUser.setPassword(passwordDigest.getPasswordDigest(currentUser.getEmail(), newPassword));

    res.sendRedirect(req.getContextPath() + url.toString());
  }

  private final void editRole(HttpServletRequest req, HttpServletResponse res, User currentUser)
    throws Exception
  {
    Realm realm = UserUtils.getRealm(req);

    if (!policy.canAdmin(currentUser, realm.getOwner(), req.isSecure()))
    {
      forwardError("/user/addrole.xtp", req, res, L.l("Error: `{0}' does not have permission to add a role to realm `{1}'", currentUser.getName(), realm.getName()));
      return;
    }

    String name;

    // Every role slot is rewritten from the form. A missing or empty role_i_name clears slot i, so
    // the form must post all slots.
    for (int i = 0; i < Configuration.MAX_ROLES; i++)
    {
      name = req.getParameter("role_" + i + "_name");
      if (name == null || name.equals(""))
        realm.setRoleName(i, null);
      else
        realm.setRoleName(i, name);
    }
    res.sendRedirect(req.getContextPath() + "/user/addrole.xtp" + "?realm_id=" + realm.getId());
  }

  private final void deleteRole(HttpServletRequest req, HttpServletResponse res, User currentUser)
    throws Exception
  {
    Realm realm = UserUtils.getRealm(req);

    if (!policy.canAdmin(currentUser, realm.getOwner(), req.isSecure()))
    {
      forwardError("/user/addrole.xtp", req, res, L.l("Error: `{0}' does not have permission to delete roles from realm `{1}'", currentUser.getName(), realm.getName()));
      return;
    }

    int roleIndex = RequestUtils.getIntParam("role_index", req);

    // Clearing the role's name is how deletion is done; users' role bits for that slot are not
    // touched here.
    realm.setRoleName(roleIndex, null);

    res.sendRedirect(req.getContextPath() + "/user/addrole.xtp?realm_id=" + realm.getId());
  }

  private final void addPermission(HttpServletRequest req, HttpServletResponse res, User currentUser)
    throws Exception
  {
    Realm realm = UserUtils.getRealm(req);

    int permIndex = RequestUtils.getIntParam("permission_index", req);
    String permName = RequestUtils.getStringParam("permission_name", req);


    if (!policy.canAdmin(currentUser, realm.getOwner(), req.isSecure()))
    {
      forwardError("/user/createpermission.xtp", req, res, L.l("Error: `{0}' does not have permission to add permissions to realm `{1}'", currentUser.getName(), realm.getName()));
      return;
    }

    // The duplicate-name check runs before the blank check. A name already in the realm gets the
    // uniqueness error even if the new index differs.
    if (realm.getPermissionIndex(permName) != -1)
    {
      forwardError("/user/createpermission.xtp", req, res, L.l("`{0}' is the name of another permission. Permission names must be unique.", permName));
      return;
    }

    if (permName.trim().equals(""))
    {
      forwardError("/user/createpermission.xtp", req, res, L.l("You must specify a name for the new permission"));
      return;
    }

    // The name is written at the index given by the client, replacing any name already there.
    realm.setPermissionName(permIndex, permName);

    res.sendRedirect(req.getContextPath() + "/user/createpermission.xtp?realm_id=" + realm.getId());
  }

  private final void deletePermission(HttpServletRequest req, HttpServletResponse res, User currentUser)
    throws Exception
  {
    Realm realm = UserUtils.getRealm(req);

    int permIndex = RequestUtils.getIntParam("permission_index", req);

    if (!policy.canAdmin(currentUser, realm.getOwner(), req.isSecure()))
    {
      forwardError("/user/createpermission.xtp", req, res, L.l("Error: `{0}' does not have permission to delete permissions from realm `{1}'", currentUser.getName(), realm.getName()));
      return;
    }

    // A null name clears the permission slot at that index.
    realm.setPermissionName(permIndex, null);

    res.sendRedirect(req.getContextPath() + "/user/createpermission.xtp?realm_id=" + realm.getId());
  }

  private final void deleteUser(HttpServletRequest req, HttpServletResponse res, User currentUser)
    throws Exception
  {
    // Typed as EJBLocalObject because only remove is needed; the lookup happens before the
    // permission check.
    EJBLocalObject user = UserUtils.getUser(req);

    if (!policy.canAdmin(currentUser, null, req.isSecure()))
    {
      forwardError("/user/findusers.xtp", req, res, L.l("Error: `{0}' does not have permission to delete users.", currentUser.getName()));
      return;
    }

    user.remove();

    res.sendRedirect(req.getContextPath() + "/user/findusers.xtp");
  }

  private final void forwardError(String uri,
                                  HttpServletRequest req,
                                  HttpServletResponse res,
                                  String error)
    throws Exception
  {
    // Target pages read the message from the "quercus.error" request attribute; the forward is
    // used so that attribute survives.
    req.setAttribute("quercus.error", error);
    req.getRequestDispatcher(uri).forward(req, res);
  }

  private final void forwardMessage(String uri,
                                  HttpServletRequest req,
                                  HttpServletResponse res,
                                  String msg)
    throws Exception
  {
    // Same as forwardError but sets "quercus.message" for informational text.
    req.setAttribute("quercus.message", msg);
    req.getRequestDispatcher(uri).forward(req, res);
  }


  private final void forwardToPage(String uri,
                                   HttpServletRequest req,
                                   HttpServletResponse res)
    throws Exception
  {
    req.getRequestDispatcher(uri).forward(req, res);
  }
  
  public static void sendEmailConfirmationMail(User user, HttpServletRequest req, boolean isNew)
    throws ServletException, IOException
  {
    // Both templates are loaded on the first call, whichever one is requested, and then reused.
    if (newEmailConfirmationTemplate == null)
      newEmailConfirmationTemplate = EmailUtils.getTextFromClasspathFile(
	  NEW_EMAIL_CONFIRMATION_TEMPLATE_FILE);
    if (modifiedEmailConfirmationTemplate == null)
      modifiedEmailConfirmationTemplate = EmailUtils.getTextFromClasspathFile(
	  MODIFIED_EMAIL_CONFIRMATION_TEMPLATE_FILE);

    
    String template = 
      isNew ? newEmailConfirmationTemplate : modifiedEmailConfirmationTemplate;

    // The mail is sent through the Vfs mailto scheme, with the recipient and subject in the URL.
    WriteStream mailOut = 
      Vfs.openWrite("mailto: " + user.getEmail() +
	  "?subject=Email Confirmation");

    String confirmationURL = "http://" +
	req.getServerName() +
	":" +
	req.getServerPort() +
	req.getContextPath() +
	"/user/confirm_email.xtp?email=" + user.getEmail();
    
    // Only the confirmation_url placeholder is filled into the template.
    HashMap params = new HashMap(2);
    params.put("confirmation_url", confirmationURL);

    mailOut.println(EmailUtils.personalizeMessage(template, params));

    // The message is written out when the stream is closed.
    mailOut.close();
  }
}
