/*
 * Turns a servlet request into the user, realm or policy it refers to. The current user comes from
 * the request principal; the others come from an int request parameter, looked up through the
 * homes that UserCMPHomes provides. Every lookup failure, whether a naming, finder or user error,
 * is rethrown wrapped in a ServletException, so callers handle one checked exception.
 */
package com.caucho.quercus.user;

import com.caucho.quercus.util.RequestUtils;

import java.security.Principal;

import javax.ejb.FinderException;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Finds the users, realms and policies a request names.
 */
public class UserUtils {
  public static final String USER_ID_PARAM = "user_id";
  public static final String REALM_ID_PARAM = "realm_id";
  public static final String POLICY_ID_PARAM = "policy_id";

  /**
   * Returns the logged-in user, or the anonymous user.
   */
  public static User getCurrentUser(HttpServletRequest request)
    throws ServletException
  {
    // A null principal fails the instanceof test, so a request without a login gets the anonymous
    // user instead of null.
    Principal principal = request.getUserPrincipal();

    if (principal instanceof User)
      return (User) principal;

    try {
      return UserCMPHomes.getUserHome().getAnonymous();
    } catch (FinderException e) {
      throw new ServletException(e);
    } catch (UserException e) {
      throw new ServletException(e);
    } catch (NamingException e) {
      throw new ServletException(e);
    }
  }

  /**
   * Returns the user of the user_id parameter.
   */
  public static User getUser(HttpServletRequest request)
    throws ServletException
  {
    // RequestUtils.getIntParam decides how a missing or non-numeric parameter becomes an int;
    // whatever it yields goes straight to the finder, which throws FinderException if no user has
    // that id.
    int userId = RequestUtils.getIntParam(USER_ID_PARAM, request);

    try {
      return UserCMPHomes.getUserHome().findByPrimaryKey(userId);
    } catch (FinderException e) {
      throw new ServletException(e);
    } catch (NamingException e) {
      throw new ServletException(e);
    }
  }

  /**
   * Returns the realm of the realm_id parameter.
   */
  public static Realm getRealm(HttpServletRequest request)
    throws ServletException
  {
    int realmId = RequestUtils.getIntParam(REALM_ID_PARAM, request);

    try {
      return UserCMPHomes.getRealmHome().findByPrimaryKey(realmId);
    } catch (FinderException e) {
      throw new ServletException(e);
    } catch (NamingException e) {
      throw new ServletException(e);
    }
  }

  /**
   * Returns the policy of the policy_id parameter.
   */
  public static Policy getPolicy(HttpServletRequest request)
    throws ServletException
  {
    int policyId = RequestUtils.getIntParam(POLICY_ID_PARAM, request);

    try {
      return UserCMPHomes.getPolicyHome().findByPrimaryKey(policyId);
    } catch (FinderException e) {
      throw new ServletException(e);
    } catch (NamingException e) {
      throw new ServletException(e);
    }
  }
}
