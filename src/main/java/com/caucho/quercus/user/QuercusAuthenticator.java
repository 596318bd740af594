/*
 * Authenticates logins against the user entity home. A login name is matched first as an email and
 * then as a public name, and the stored password is compared with the supplied one. Cookie login
 * always fails, a cookie update is stored on the user, and role checks are passed to the user
 * entity.
 */
package com.caucho.quercus.user;

import com.caucho.log.Log;
import com.caucho.server.security.AbstractAuthenticator;

import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.FinderException;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Quercus authenticator
 */
public class QuercusAuthenticator extends AbstractAuthenticator {
  private static Logger log = Log.open(QuercusAuthenticator.class);

  /**
   * Cookie authentication is not supported; always returns null.
   */
  public Principal authenticateCookie(String cookieValue)
  {
    return null;
  }

  /**
   * Custom login
   */
  public Principal loginImpl(HttpServletRequest request,
                             HttpServletResponse response,
                             ServletContext application,
                             String loginName, String password)
  {
    // look up the user home directly
    UserHome userHome = null;
    try {
      // Without the home no lookup is possible, so a naming failure is logged and the login fails.
      userHome = UserCMPHomes.getUserHome();
    } catch (NamingException ne) {
      log.log(Level.WARNING, ne.toString(), ne);
      return null;
    }
    User user = null;

    try {
      // A finder failure on the email lookup is ignored so that the public-name lookup still runs.
      user = userHome.findByEmail(loginName);
    } catch (FinderException fe) {
    }
    
    if (user == null) {
      try {
        user = userHome.findByPublicName(loginName);
      } catch (FinderException f) {
        // A finder failure on the public-name lookup ends the login.
        return null;
      }
    }
    if (user == null) {
      return null; 
    }

    // password stored for the user
    String dbPassword = user.getPassword();   
    // add padding
    if (!dbPassword.endsWith("==") && password.endsWith("==")) {
      // If the supplied password ends in == and the stored one does not, == is appended to the
      // stored value, so a stored abc matches a supplied abc==.
      dbPassword += "==";
    } 
    
    log.finer("quercus-login " + loginName + " -> " + user);

    // check if the dbPassword matches the user supplied password
    if (passwordMatches(dbPassword, password))
      return user;
    else
      return null;
  }

  /**
   * Compares two passwords in time independent of where they differ.
   */
  private static boolean passwordMatches(String expected, String actual)
  {
    // A length mismatch returns at once; equal lengths always scan every character.
    if (expected.length() != actual.length())
      return false;

    // XOR is zero only for equal characters, so comparing 'b' with 'c' leaves diff at 1 and the
    // result false.
    int diff = 0;
    for (int i = 0; i < expected.length(); i++)
      diff |= expected.charAt(i) ^ actual.charAt(i);

    return diff == 0;
  }

  public boolean updateCookie(Principal user, String cookieValue)
  {
    User quser = (User) user;
    quser.setCookie(cookieValue);
    // The cookie is kept on the user, but false is always returned.
    return false;
  }

  /**
   * Returns true if the user has the role
   */
  public boolean isUserInRole(Principal user, String role)
  {
    boolean userInRole  = false;
    User    quser       = (User) user;

    // check if the user has the role specified
    try {
      if (quser.isInRole(role))
        userInRole = true;
      else
        userInRole = false;
    } catch (Exception e) {
      // Failures are logged, and the user is then treated as not being in the role.
      log.log(Level.WARNING, e.toString(), e);
    }
    
    return userInRole;
  }
}
