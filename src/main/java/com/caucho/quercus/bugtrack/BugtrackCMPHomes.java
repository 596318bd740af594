package com.caucho.quercus.bugtrack;

import com.caucho.util.ClassLoaderLocal;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Application context for the CMP homes.
 */
public class BugtrackCMPHomes {
  /**
   * Holds one instance for each class loader, so each web app keeps its own homes.
   */
  private static ClassLoaderLocal contextBugtrackCMPHomes
    = new ClassLoaderLocal();

  private BugreportHome bugreportHome;
  private BugreportCommentHome bugreportCommentHome;

  /**
   * Returns the bugreport home.
   */
  public static BugreportHome getBugreportHome()
    throws NamingException
  {
    return getBugtrackCMPHomes().bugreportHome;
  }

  /**
   * Returns the bugreport comment home.
   */
  public static BugreportCommentHome getBugreportCommentHome()
    throws NamingException
  {
    return getBugtrackCMPHomes().bugreportCommentHome;
  }

  /**
   * Returns the web app's BugtrackCMPHomes, creating it on first use.
   */
  private static final BugtrackCMPHomes getBugtrackCMPHomes()
    throws NamingException
  {
    BugtrackCMPHomes homes
      = (BugtrackCMPHomes) contextBugtrackCMPHomes.get();
    if (homes == null) {
      homes = new BugtrackCMPHomes();
      // The instance is cached only after its constructor succeeds. A failed JNDI lookup is
      // therefore retried on the next call.
      contextBugtrackCMPHomes.set(homes);
    }

    return homes;
  }

  public BugtrackCMPHomes()
    throws NamingException
  {
    // Looks up the homes in the JNDI cmp context.
    InitialContext ic = new InitialContext();
    // Both homes must be bound under this context. A missing name throws NamingException.
    Context cmp = (Context) ic.lookup("java:comp/env/cmp");

    bugreportHome = (BugreportHome) cmp.lookup("Bugreport");
    bugreportCommentHome
      = (BugreportCommentHome) cmp.lookup("BugreportComment");
  }
}
