/*
 * Stand-in for the application server's login: the authenticator is a
 * servlet filter. It keeps the logged-in Principal in the session, takes
 * the login form's POST to /j_security_check (j_username, j_password; when
 * refused, back to the page of the init-param form-login-page with the
 * error in the request attribute quercus.error), and wraps each request so
 * getUserPrincipal and isUserInRole answer from that Principal; a removed
 * user's session counts as logged out. Its init
 * puts it in the context attribute caucho.authenticator.
 */
package com.caucho.server.security;

import com.caucho.http.security.PasswordDigest;
import com.caucho.http.security.ServletAuthenticator;

import java.io.IOException;
import java.security.Principal;

import javax.ejb.NoSuchObjectLocalException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class AbstractAuthenticator
  implements ServletAuthenticator, Filter
{
  private static final String PRINCIPAL = "caucho.principal";

  private ServletContext application;
  private String loginPage;

  /**
   * Returns the user whose password digest matches, or null.
   */
  public abstract Principal loginImpl(HttpServletRequest request,
                                      HttpServletResponse response,
                                      ServletContext application,
                                      String user, String password);

  public abstract boolean isUserInRole(Principal user, String role);

  public void init(FilterConfig config)
  {
    application = config.getServletContext();
    loginPage = config.getInitParameter("form-login-page");

    application.setAttribute("caucho.authenticator", this);
  }

  public Principal login(HttpServletRequest request,
                         HttpServletResponse response,
                         ServletContext application,
                         String user, String password)
  {
    String digest = new PasswordDigest().getPasswordDigest(user, password);
    Principal principal = loginImpl(request, response, application,
                                    user, digest);

    if (principal != null)
      request.getSession().setAttribute(PRINCIPAL, principal);

    return principal;
  }

  public void doFilter(ServletRequest request, ServletResponse response,
                       FilterChain chain)
    throws IOException, ServletException
  {
    HttpServletRequest req = new HttpServletRequestWrapper((HttpServletRequest) request) {
      public Principal getUserPrincipal()
      {
        HttpSession session = getSession(false);
        Principal principal = session == null ? null : (Principal) session.getAttribute(PRINCIPAL);

        try {
          if (principal != null)
            principal.getName();

          return principal;
        } catch (NoSuchObjectLocalException e) {
          // the user was removed: the session is logged out
          session.removeAttribute(PRINCIPAL);
          return null;
        }
      }

      public String getRemoteUser()
      {
        Principal principal = getUserPrincipal();

        return principal == null ? null : principal.getName();
      }

      public boolean isUserInRole(String role)
      {
        Principal principal = getUserPrincipal();

        return principal != null && AbstractAuthenticator.this.isUserInRole(principal, role);
      }
    };
    HttpServletResponse res = (HttpServletResponse) response;

    // Only the login POST is handled here. Unlike container form login, no security constraint
    // sends an unauthenticated request to the login page. Success always redirects to the context
    // root rather than to the saved request. Failure forwards to the form-login-page rather than
    // to a form-error-page.
    if (! req.getServletPath().equals("/j_security_check")) {
      chain.doFilter(req, res);
      return;
    }

    String user = req.getParameter("j_username");
    String password = req.getParameter("j_password");

    if (user != null && password != null
        && login(req, res, application, user, password) != null)
      res.sendRedirect(req.getContextPath() + "/");
    else {
      req.setAttribute("quercus.error", "Login failed: unknown user or wrong password.");
      req.getRequestDispatcher(loginPage).forward(req, res);
    }
  }

  public void destroy()
  {
  }
}
