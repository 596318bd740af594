package com.caucho.quercus.bugtrack;

import com.caucho.quercus.user.Policy;
import com.caucho.quercus.user.User;
import com.caucho.quercus.user.UserException;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;
import javax.naming.NamingException;

/**
 * Helper home for the bugreport comment.
 */
public interface BugreportCommentHome extends EJBLocalHome {
  /**
   * Creates a new bugreport comment.
   *
   * @param bugreport the bugreport being commented
   * @param owner comment writer
   * @param type comment type
   * @param body comment body
   */
  public BugreportComment create(Bugreport bugreport,
                                 User owner,
                                 int type,
                                 String body)
    throws CreateException, NamingException;

  /**
   * Finds a comment.
   * 
   * @param commentId the comment key
   */
  public BugreportComment findByPrimaryKey(int commentId)
    throws FinderException;

  /**
   * Returns an array of comment types.
   */
  public String []getCommentTypes();

  /**
   * Returns true if the user can edit the comment.
   */
  public boolean canAlterType(User user, int type,
                              Policy policy, boolean isInGroup)
    throws UserException, NamingException;
  
  /**
   * Returns true if the user can read the comment.
   */
  public boolean canReadType(User user, int type,
                             Policy policy, boolean isInGroup)
    throws UserException, NamingException;
}
