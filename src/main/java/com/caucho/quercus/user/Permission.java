/*
 * Pairs a Policy with a permission slot number and holds no mask state of its own: every read and
 * write goes through the policy's role mask for that slot. Role checks turn either a role index,
 * or a role name resolved through the policy's realm, into a single bit of that mask.
 */
package com.caucho.quercus.user;

import javax.naming.NamingException;

public class Permission {

  private Policy policy;
  private int     perm;

  Permission(Policy policy, int perm) {
    this.policy = policy;
    this.perm = perm;
  }

  public String getName() throws UserException {
    return policy.getPermissionName(perm);
  }
  
  public Policy getPolicy() {
    return policy;
  }

  void setPolicy(Policy policy) {
    this.policy = policy;
  }

  public int getMask() {
    return policy.getRoleMask(perm);
  }

  public void setMask(int mask) throws UserException {
    policy.setRoleMask(perm, mask); 
  }

  public boolean getRole(int role) {
    // Role index 3 tests bit 8 of the mask.
    return ((policy.getRoleMask(perm) & (1 << role)) != 0);
  }
  
  public void setRole(int role, boolean allowed) throws UserException {
    int mask = policy.getRoleMask(perm);
    // The whole mask is read, one bit changed, and the mask written back, so other role bits are
    // left as they were.
    int flag = 1 << role;
    if (allowed)
      mask |= flag;
    else
      mask &= ~flag;
    policy.setRoleMask(perm, mask);
  }
  
  public boolean getRole(String role) {
    int index = policy.getRealm().getRoleIndex(role);
    if (index >= 0) {
      return ((policy.getRoleMask(perm) & (1 << index)) != 0);
    } else {
      return false;
    }
  }
  
  public void setRole(String role, boolean allowed) throws UserException {
    int mask = policy.getRoleMask(perm);
    int index = policy.getRealm().getRoleIndex(role);
    // An unknown role name leaves the mask unchanged without raising an error.
    if (index < 0)
      return;
    int flag = 1 << index;
    if (allowed)
      mask |= flag;
    else
      mask &= ~flag;
    policy.setRoleMask(perm, mask);
  }

  public boolean getSecure() {
    return (policy.getRoleMask(perm) & RealmBean.IS_SECURE) != 0;
  }

  public void setSecure(boolean isSecure) throws UserException {
    int mask = policy.getRoleMask(perm);
    if (isSecure)
      mask |= RealmBean.IS_SECURE;
    else
      mask &= 0x7fffffff;

    policy.setRoleMask(perm, mask);
  }
 
  public boolean allow(User user, User owner, boolean isSecure)
    throws UserException, NamingException
  {
    return policy.allow(perm, user, owner, isSecure);
  }

  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (! (obj instanceof Permission)) {
      return false;
    } else {
      Permission aPerm = (Permission) obj;
      // Two handles are equal when they name the same slot of equal policies.
      return this.perm == aPerm.perm && this.policy.equals(aPerm.policy);
    }
  }

  public String toString() {
    try {
      return "[Permission name=" + policy.getRealm().getPermissionName(perm) +
                      " value=" +  policy.getRoleMask(perm) + 
                      " set="   +  policy.getName() + "]";
    } catch (UserException ue) {
      // When a name lookup fails, the exception message is returned in place of the description.
      return ue.getMessage();
    }
  }
}
