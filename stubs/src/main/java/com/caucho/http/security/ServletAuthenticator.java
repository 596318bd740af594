/*
 * Stand-in for the application server's ServletAuthenticator: logs a user
 * in for the session of a request.
 */
package com.caucho.http.security;

import java.security.Principal;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ServletAuthenticator {
  /**
   * Returns the user, kept in the session, or null when refused.
   */
  public Principal login(HttpServletRequest request,
                         HttpServletResponse response,
                         ServletContext application,
                         String user, String password);
}
