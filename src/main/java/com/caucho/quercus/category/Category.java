package com.caucho.quercus.category;

import com.caucho.quercus.user.Policy;
import com.caucho.quercus.user.User;

import java.util.Collection;

import javax.ejb.EJBLocalObject;

/**
 * A category: a FAQ section, a bug category, or the root of one of them.
 */
public interface Category extends EJBLocalObject {
  /**
   * Returns the category id.
   */
  public int getId();

  /**
   * Returns the name.
   */
  public String getName();

  /**
   * Sets the name.
   */
  public void setName(String name);

  /**
   * Returns the owner.
   */
  public User getOwner();

  /**
   * Returns the policy, null when the default policy applies.
   */
  public Policy getPolicy();

  /**
   * Returns the child categories.
   */
  public Collection getChildren();
}
