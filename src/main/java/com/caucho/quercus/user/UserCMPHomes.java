/*
 * Looks up the User, Realm, Policy and UserRoles home objects under the JNDI context
 * java:comp/env/cmp once per class loader, caching them in a ClassLoaderLocal that the static
 * getters fill on first use. getDefaultPolicy builds on the realm home to reach the global realm's
 * default policy.
 */
package com.caucho.quercus.user;

import com.caucho.util.ClassLoaderLocal;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Encapsulates the getting of the user management cmp homes
 * in a uniformed manner
 *
 * !!!!!!!!!!!!!!!
 *
 * *** NOTE: not propagable in ejb or jini
 *
 * !!!!!!!!!!!!!
 */

public class UserCMPHomes
{
  private UserHome userHome;
  private RealmHome realmHome;
  private PolicyHome policyHome;
  private UserRolesHome userRolesHome;

  private static ClassLoaderLocal contextUserCMPHomes
    = new ClassLoaderLocal();


  /**
   * All four lookups must succeed; a NamingException from any of them leaves nothing cached, so
   * the next getter call repeats every lookup.
   */
  public UserCMPHomes()
    throws NamingException
  {
    InitialContext ic = new InitialContext();
    Context ejb = (Context) ic.lookup("java:comp/env/cmp");
    
    userHome = (UserHome) ejb.lookup("User");
    realmHome = (RealmHome) ejb.lookup("Realm");
    policyHome = (PolicyHome) ejb.lookup("Policy");
    userRolesHome = (UserRolesHome) ejb.lookup("UserRoles");
  }

  public static UserHome getUserHome()
    throws NamingException
  {
    return getUserCMPHomes().userHome;
  }

  public static RealmHome getRealmHome()
    throws NamingException
  {
    return getUserCMPHomes().realmHome;
  }

  public static PolicyHome getPolicyHome()
    throws NamingException
  {
    return getUserCMPHomes().policyHome;
  }

  
  public static UserRolesHome getUserRolesHome()
    throws NamingException
  {
    return getUserCMPHomes().userRolesHome;
  }

  private static UserCMPHomes getUserCMPHomes()
    throws NamingException
  {
    // Each class loader sees its own cached instance, so separate loaders do their own lookups.
    UserCMPHomes cmpHomes = (UserCMPHomes) contextUserCMPHomes.get();
    if (cmpHomes == null) {
      cmpHomes = new UserCMPHomes();
      contextUserCMPHomes.set(cmpHomes);
    }

    return cmpHomes;
  }

  /**
   * Gets default policy. 
   */
  public static Policy getDefaultPolicy()
    throws NamingException
  {
    try {
      // A UserException from getGlobal or getDefaultPolicy becomes a null result, so callers must
      // handle null, while a NamingException from the lookups still propagates.
      return getRealmHome().getGlobal().getDefaultPolicy();
    }
    catch (UserException ue) {
      return null;
    }
  }
}
