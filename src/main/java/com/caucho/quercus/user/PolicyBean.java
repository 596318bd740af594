/*
 * Abstract container-managed entity bean for a policy; the container supplies the abstract
 * accessors, which store a realm, a name, an owner and sixteen int rolemasks, one per permission
 * slot. Slots 0 to 6 have named constants and accessors, while slots 7 to 15 use generic ones.
 * getRoleMask and setRoleMask map a slot number to the matching accessor. Every access check
 * funnels through allowMask, which tests the stored mask against a secure flag, the user's roles
 * in the policy's realm and an owner bit. Removal is refused for the realm's default policy.
 */
package com.caucho.quercus.user;

import com.caucho.ejb.AbstractEntityBean;
import com.caucho.util.L10N;

import java.util.ArrayList;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.RemoveException;
import javax.naming.NamingException;

public abstract class PolicyBean extends AbstractEntityBean {
  private static L10N L = new L10N(PolicyBean.class);

  public abstract int getId();

  public abstract Realm getRealm();
  public abstract void setRealm(Realm realm);

  public abstract String getName();
  public abstract void setName(String name);

  public abstract User getOwner();
  public abstract void setOwner(User owner);

  /**
   * Slot numbers for the named permissions; they must match the cases in getRoleMask and
   * setRoleMask.
   */
  public static final int CAN_READ     = 0;
  public static final int CAN_COMMENT  = 1;
  public static final int CAN_CREATE   = 2;
  public static final int CAN_EDIT     = 3;
  public static final int CAN_DELETE   = 4;
  public static final int CAN_MODERATE = 5;
  public static final int CAN_ADMIN    = 6;
  /**
   * Slots from this number up to 15 are reached only through the generic getPermN and setPermN
   * accessors.
   */
  public static final int FIRST_CUSTOM_PERMISSION = 7;

  public abstract int getReadMask();
  public abstract void setReadMask(int mask);
  
  public abstract int getCommentMask();
  public abstract void setCommentMask(int mask);
  
  public abstract int getCreateMask();
  public abstract void setCreateMask(int mask);
  
  public abstract int getEditMask();
  public abstract void setEditMask(int mask);
  
  public abstract int getDeleteMask();
  public abstract void setDeleteMask(int mask);
  
  public abstract int getModerateMask();
  public abstract void setModerateMask(int mask);
  
  public abstract int getAdminMask();
  public abstract void setAdminMask(int mask);
  
  public abstract int getPerm7();
  public abstract void setPerm7(int mask);
  
  public abstract int getPerm8();
  public abstract void setPerm8(int mask);
  
  public abstract int getPerm9();
  public abstract void setPerm9(int mask);
  
  public abstract int getPerm10();
  public abstract void setPerm10(int mask);
  
  public abstract int getPerm11();
  public abstract void setPerm11(int mask);
 
  public abstract int getPerm12();
  public abstract void setPerm12(int mask);
  
  public abstract int getPerm13();
  public abstract void setPerm13(int mask);
  
  public abstract int getPerm14();
  public abstract void setPerm14(int mask);
  
  public abstract int getPerm15();
  public abstract void setPerm15(int mask);

  /**
   * Only the name is set here, since EJB CMP rules do not allow relationship fields such as realm
   * and owner to be set during ejbCreate; ejbPostCreate sets them.
   */
  public int ejbCreate(User owner, Realm realm, String name)
    throws CreateException
  {
    setName(name);
    return 0;
  }
  
  public void ejbPostCreate(User owner, Realm realm, String name) {
    setRealm(realm);
    setOwner(owner);
  }

  public void ejbRemove()
    throws RemoveException
  {
    try {
      // The bean's own local object is what gets compared with the realm's default policy.
      Policy policy = (Policy) entityContext.getEJBLocalObject();
    
      // The RemoveException thrown here is caught just below and rethrown with only its message.
      if (policy.equals(getRealm().getDefaultPolicy()))
        throw new RemoveException(L.l("Error: Cannot delete policy `{0}' because it is the default policy for Realm `{1}'", getName(), getRealm().getName()));
    } catch (Exception e) {
      // Any failure, including lookup errors, becomes a RemoveException carrying only the message,
      // so the removal is aborted.
      throw new RemoveException(e.getMessage());
    }
  }

  public String getPermissionName(int index)
    throws UserException
  {
    return getRealm().getPermissionName(index);
  }

  public int getRoleMask(int perm)
  {
    // Maps a slot number to its accessor: 3 reads the edit mask, and 12 reads getPerm12.
    switch (perm) {
    case CAN_READ:
      return getReadMask();
    case CAN_COMMENT:
      return getCommentMask();
    case CAN_CREATE:
      return getCreateMask();
    case CAN_EDIT:
      return getEditMask();
    case CAN_DELETE:
      return getDeleteMask();
    case CAN_MODERATE:
      return getModerateMask();
    case CAN_ADMIN:
      return getAdminMask();
    case 7:
      return getPerm7();
    case 8:
      return getPerm8();
    case 9:
      return getPerm9();
    case 10:
      return getPerm10();
    case 11:
      return getPerm11();
    case 12:
      return getPerm12();
    case 13:
      return getPerm13();
    case 14:
      return getPerm14();
    case 15:
      return getPerm15();
    default:
      // Numbers outside 0 to 15 return -1 instead of throwing.
      return -1;
    }
  }

  public void setRoleMask(int perm, int mask)
  {
    // Slot numbers outside 0 to 15 match no case, so nothing is stored.
    switch (perm) {
    case CAN_READ:
      setReadMask(mask);
      break;
    case CAN_COMMENT:
      setCommentMask(mask);
      break;
    case CAN_CREATE:
      setCreateMask(mask);
      break;
    case CAN_EDIT:
      setEditMask(mask);
      break;
    case CAN_DELETE:
      setDeleteMask(mask);
      break;
    case CAN_MODERATE:
      setModerateMask(mask);
      break;
    case CAN_ADMIN:
      setAdminMask(mask);
      break;
    case 7:
      setPerm7(mask);
      break;
    case 8:
      setPerm8(mask);
      break;
    case 9:
      setPerm9(mask);
      break;
    case 10:
      setPerm10(mask);
      break;
    case 11:
      setPerm11(mask);
      break;
    case 12:
      setPerm12(mask);
      break;
    case 13:
      setPerm13(mask);
      break;
    case 14:
      setPerm14(mask);
      break;
    case 15:
      setPerm15(mask);
    }
  }

  public boolean canRead(User user, User owner, boolean isSecure)
    throws UserException, NamingException
  {
    // Each named check is allowMask applied to one fixed slot's mask.
    return allowMask(getReadMask(), user, owner, isSecure);
  }

  public boolean canComment(User user, User owner, boolean isSecure)
    throws UserException, NamingException
  {
    return allowMask(getCommentMask(), user, owner, isSecure);
  }

  public boolean canCreate(User user, User owner, boolean isSecure)
    throws UserException, NamingException
  {
    return allowMask(getCreateMask(), user, owner, isSecure);
  }

  public boolean canEdit(User user, User owner, boolean isSecure)
    throws UserException, NamingException
  {
    return allowMask(getEditMask(), user, owner, isSecure);
  }

  public boolean canDelete(User user, User owner, boolean isSecure)
    throws UserException, NamingException
  {
    return allowMask(getDeleteMask(), user, owner, isSecure);
  }

  public boolean canModerate(User user, User owner, boolean isSecure)
    throws UserException, NamingException
  {
    return allowMask(getModerateMask(), user, owner, isSecure);
  }

  public boolean canAdmin(User user, User owner, boolean isSecure)
    throws UserException, NamingException
  {
    return allowMask(getAdminMask(), user, owner, isSecure);
  }

  public boolean allow(int permIndex, User user, User owner, boolean isSecure)
    throws UserException, NamingException
  {
    // Generic form used by Permission.allow for any slot number.
    return allowMask(getRoleMask(permIndex), user, owner, isSecure);
  }

  public boolean allowMask(int permissions, User user, User owner,
                           boolean isSecure)
    throws UserException, NamingException
  {
    // The secure requirement is checked first, so a non-secure request is refused even when the
    // user's roles match.
    if (((permissions & RealmBean.IS_SECURE) != 0) && !isSecure) {
      // If secure is required but access is not, return false 
      return false;
    }

    // Every caller, including a null user, counts as holding the anonymous roles; a non-null user
    // adds the roles they hold in this policy's realm.
    int realmRoles = RealmBean.ANONYMOUS_MASK;

    if (user != null) {
      realmRoles |= user.getRoleMask(getRealm());
    }

    // Any shared bit grants access: a mask of 5 and user roles of 4 share bit 4, so the check
    // passes.
    if ((permissions & realmRoles) != 0) {
      // If any realm role is also the role of the policy, return true 
      return true;
    }

    // If user is the owner (and not anonymous), and the owner bit
    // is set in the rolemask, then the user has permission 
    if ((permissions & RealmBean.OWNER_MASK) != 0 &&
        owner != null && owner.equals(user) && !owner.isAnonymous())
      return true;

    // None of the above conditions are satisfied, return false
    return false;
  }

  public Iterator getDefinedPermissionNames()
  {
    ArrayList l = new ArrayList();

    // Tries every slot below MAX_PERMISSIONS and skips those whose name lookup throws, keeping the
    // remaining names in slot order.
    for (int index = 0; index < Configuration.MAX_PERMISSIONS; index++) {
      try {
        String permissionName = getPermissionName(index);

        l.add(permissionName);
      } catch (UserException ue) {
      }
    }
    return l.iterator();
  }

  /**
   * Check if a particular permission is set for a specific role.
   *
   * @param roleName The role for which to check.
   * @param permName The permission to check.
   *
   * @return true if permission is set false if not.
   */
  public boolean allow(String roleName, String permName) {
    // An unknown permission or role name gives false, not an error.
    int perm = getRealm().getPermissionIndex(permName);
    int role = getRealm().getRoleIndex(roleName);
    if (perm < 0 || role < 0)
      return false;
    int mask = getRoleMask(perm);

    // Role index 2 tests bit 4 of that permission's mask.
    return ((mask & (1 << role)) != 0);
  }

  public boolean isDefaultPolicy()
    throws Exception
  {
    // Compares with the default policy of the global realm from the realm home, not the default of
    // this policy's own realm.
    return UserCMPHomes.getRealmHome().getGlobal().getDefaultPolicy().equals(entityContext.getEJBLocalObject());
  }

  public Permission getPermission(int index)
    throws UserException
  {
    // Each call returns a new handle bound to this bean's local object, and that handle reads and
    // writes masks through the object.
    return new Permission((Policy) entityContext.getEJBLocalObject(), index);
  }

  public boolean equals(Object obj)
  {
    if (! (obj instanceof Policy))
      return false;

    Policy policy = (Policy) obj;

    // Equality is by realm and id; names are not compared.
    return policy.getRealm().equals(getRealm()) && getId() == policy.getId();
  }

  public String toString()
  {
    return "[Policy realm=" + getRealm().getName() + " id=" + getId() + " Name: \"" + getName() + "\"]";
  }
}
