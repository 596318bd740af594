/*
 * Caches the CommentRoot and Comment homes together, once per class loader. Both are resolved from
 * java:comp/env/cmp in the constructor, so if either lookup fails, nothing is stored and the next
 * call retries both. CommentBean takes the root home from here to find or create roots by URL, and
 * CommentRootBean takes the comment home from here to create top-level comments.
 */
package com.caucho.quercus.comment;

import com.caucho.util.ClassLoaderLocal;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Holds references to Home interfaces for the Comment entity beans.
 */
public class CommentCMPHomes {
  private CommentRootHome commentRootHome;
  private CommentHome commentHome;

  private static ClassLoaderLocal contextCommentCMPHomes
    = new ClassLoaderLocal();
  
  /**
   * Creates the homes.
   */
  public CommentCMPHomes()
    throws NamingException
  {
    Context ejb = (Context) new InitialContext().lookup("java:comp/env/cmp");
    
    commentRootHome = (CommentRootHome) ejb.lookup("CommentRoot");
    commentHome = (CommentHome) ejb.lookup("Comment");
  }
  
  /**
   * Returns the Comment root home.
   */
  public static CommentRootHome getCommentRootHome()
    throws NamingException
  {
    return getCommentCMPHomes().commentRootHome;
  }

  /**
   * Returns the Comment home.
   */
  public static CommentHome getCommentHome()
    throws NamingException
  {
    return getCommentCMPHomes().commentHome;
  }

  /**
   * Returns the CommentCMPHomes.
   */
  private static CommentCMPHomes getCommentCMPHomes()
    throws NamingException
  {
    CommentCMPHomes home
      = (CommentCMPHomes) contextCommentCMPHomes.get();

    if (home == null) {
      home = new CommentCMPHomes();
      contextCommentCMPHomes.set(home);
    }

    return home;
  }
}
