/*
 * Implements a CMP entity bean for a user, storing the e-mail, a digested password, global role
 * bits and flag bits. Role checks all end in getRoleMask, which reads the global mask for a null
 * or global realm and otherwise the per-realm UserRoles relation; writes go through setRoleMask in
 * the same way. Named roles are first turned into bit indices with the realm's getRoleIndex, so
 * role names are defined by the realm, not by this class. In both stores bits 0 and 1 are never
 * kept, and reads always add the anonymous bit back. The anonymous user is looked up once and
 * cached in a static field.
 */
package com.caucho.quercus.user;

import com.caucho.ejb.AbstractEntityBean;
import com.caucho.ejb.CreateExceptionWrapper;
import com.caucho.http.security.PasswordDigest;

import java.util.Collection;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

/**
 * Entity Bean to implement a Resin user
 */
abstract public class UserBean extends AbstractEntityBean
{
  /**
   * Flag constants come in pairs: the bit number, used with setFlag, and its mask, used to test
   * getFlags; custom flags start at bit 1, mask 2.
   */
  public final static int FLAG_EMAIL_CONFIRMED = 0;
  public final static int FLAG_EMAIL_CONFIRMED_MASK = 0x1;
  
  public final static int FLAG_FIRST_CUSTOM_FLAG = 1;
  final public static int FLAG_FIRST_CUSTOM_FLAG_MASK = 1 << FLAG_FIRST_CUSTOM_FLAG;

  abstract public int getId();
  abstract public String getEmail();
  abstract public void setEmail(String email);
  abstract public String getPublicName();
  abstract public void setPublicName(String publicName);
  abstract public String getPassword();
  abstract public void setPassword(String password);
  abstract public String getCookie();
  abstract public void setCookie(String cookie);
  abstract public int getGlobalRoles();
  abstract public void setGlobalRoles(int roles);
  abstract public int getFlags();
  abstract public void setFlags(int flags);
  
  // ... all other relation properties
  abstract public Map getUserRoles();
  abstract public UserRoles getUserRoles(Realm realm);
  abstract public Collection getSubscribedQuestions();
  abstract public User ejbSelectAnonymous()
    throws FinderException;
  abstract public int ejbSelectUserCount()
      throws FinderException;
  
  public int ejbCreate(String email,
                           String publicName,
                           String password) 
    throws CreateException
  {
    // Reject an e-mail address that is already registered
    try {
      // A FinderException from findByEmail, such as no matching user, is treated as no duplicate
      // and creation goes on.
      UserHome home = (UserHome) getEntityContext().getEJBLocalHome();
      if (home.findByEmail(email) != null) {
        throw new CreateException("" + email
                                 + " is a duplicate user.");
      }
    } catch (FinderException e) {
      // no existing user with this e-mail
    } 
    
    setEmail(email);
    setPublicName(publicName);
    PasswordDigest digest = new PasswordDigest();
    
    try {
      // The digest is computed from both the e-mail and the password, so the stored value is not
      // the plain password and depends on both inputs.
      String passwd = digest.getPasswordDigest(email, password);
      setPassword(passwd);
    } catch (Exception e) {
      throw new CreateExceptionWrapper(e);
    }
      
    // Default reg values
    setGlobalRoleMask(RealmBean.USER_MASK);
    
    return 0;
  }
  
  /**
   * NOP for post-create.
   */
  public void ejbPostCreate(String email, String publicName, String password)
  {
  }
  
  public int ejbCreate(String email,
      String password) 
    throws CreateException
  {    
    // Unlike the three-argument form, this one performs no duplicate e-mail check and sets no
    // public name.
    setEmail(email);
    try {
      setPassword(new PasswordDigest().getPasswordDigest(email, password));
    } catch (Exception e) {
      throw new CreateExceptionWrapper(e);
    }

    // Default reg values
    setGlobalRoleMask(RealmBean.USER_MASK);

    return getId();
  }
  
  /**
   * NOP for post-create.
   */
  public void ejbPostCreate(String email, String password)
  {
  }
  
  /**
   * The anonymous user cannot be removed.
   */
  public void ejbRemove()
    throws RemoveException
  {
    if (isAnonymous()) {
      throw new RemoveException("Cannot delete the anonymous user");
    }
  }
  
  /**
   * Logs the user out; currently does nothing.
   * 
   * @param request
   */
  public void logout(HttpServletRequest request) {  
  }
  
  /**
   * True if this user has no e-mail or is the "anonymous" user.
   */
  public boolean isAnonymous() {
    // An e-mail of null or the literal "anonymous" counts as anonymous, so ejbRemove vetoes
    // deleting either.
    if (getEmail() == null || getEmail().equals("anonymous")) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * True if the user has the user role in the global realm.
   * 
   * @throws NamingException
   * @throws UserException
   */
  public boolean isUser() 
    throws UserException, NamingException 
  {
    return isInRole(RealmBean.USER_ROLE);
  }
  
  /**
   * True if the user has the moderator role in the global realm.
   * 
   * @throws NamingException
   * @throws UserException
   */
  public boolean isModerator() 
    throws UserException, NamingException 
  {
    return  isInRole(RealmBean.MODERATOR_ROLE);
  }
  
  /**
   * True if the user has the administrator role in the global realm.
   * 
   * @throws UserException
   * @throws NamingException
   */
  public boolean isAdmin() throws UserException, NamingException {
    return isInRole(RealmBean.ADMIN_ROLE);
  }
  
  /**
   * Checks the named role in the global realm.
   * 
   * @param roleName the role name, e.g. 'Administrator'
   * @return true if user is in the role.
   * @throws UserException
   * @throws NamingException
   */
  public boolean isInRole(String roleName) 
    throws UserException, NamingException
    {
    return isInRole(null, roleName);
  }
  
  /**
   * Checks the named role in the given realm; a null realm means the
   * global realm.
   * 
   * @throws UserException if the role is not defined in the realm
   * @throws NamingException
   */
  public boolean isInRole(Realm realm, String role) 
  throws UserException, NamingException 
  {
    if (realm == null) {
      // A null realm resolves to the cached global realm through the realm home.
      realm = UserCMPHomes.getRealmHome().getGlobal();
    }
    int index = realm.getRoleIndex(role);
    if (index < 0) {
      throw new UserException("no such role " + role + 
          " in Realm " + realm.getId() + " (" + realm.getName() + ")");
    }
    // For a role at index 3 the test is mask & (1 << 3), that is mask & 8.
    int roles = getRoleMask(realm);
    return (roles & (1 << index)) != 0;
  }
  
  /** 
   * Checks the role with the given index in the global realm.
   * 
   * @param roleIndex
   * @return
   * @throws UserException
   * @throws NamingException
   */
  public boolean isInRole(int roleIndex) 
    throws UserException, NamingException 
  {
    return isInRole(null, roleIndex);
  }
  
  /**
   * Checks the role with the given index in the given realm.
   * A negative index yields false.
   * 
   * @param realm
   * @param roleIndex
   * @return true if user is in the specified role
   * @throws UserException
   * @throws NamingException
   */
  public boolean isInRole(Realm realm, int roleIndex) 
    throws UserException, NamingException
  {
    // Negative indices, such as the -1 from an unknown role name, give false instead of shifting
    // by a negative amount.
    if (roleIndex < 0) {
      return false;
    }
    int roles = getRoleMask(realm);
    return ((roles & (1 << roleIndex)) != 0);
  }
  
  /**
   * Sets or clears the named role.
   * @throws NamingException 
   */
  public void setInRole(String rolename, boolean pred) 
    throws UserException, NamingException
  {
    setInRole(null, rolename, pred);
  }
  
  /**
   * Looks up the named role in the given realm (or the global realm when
   * null) and sets or clears it in the global role mask.
   * 
   * @param rolename
   * @param pred whether the user should have the role
   * @throws UserException if the role is not defined
   * @throws NamingException
   */
  public void setInRole(Realm realm, String rolename, boolean pred) 
    throws UserException, NamingException
  {
    if (realm == null) {
      realm = UserCMPHomes.getRealmHome().getGlobal();
    }
    // The name is looked up in the given realm, but the index is then written through the global
    // path.
    int index = realm.getRoleIndex(rolename);
    if (index < 0) {
      throw new UserException("no such role " + rolename);
    } else {
      setInRole(null, index, pred);
    }
  }
  
  /**
   * Sets or clears the role with the given index in the global realm.
   * @throws NamingException 
   * @throws UserException 
   */
  public void setInRole(int roleIndex, boolean pred) 
    throws UserException, NamingException
  {
    setInRole(null, roleIndex, pred);
  }
  
  /**
   * Sets or clears the role with the given index; a negative index is ignored.
   * 
   * @param realm
   * @param roleIndex
   * @param pred
   * @throws NamingException 
   * @throws UserException 
   */
  public void setInRole(Realm realm, int roleIndex, boolean pred) 
    throws UserException, NamingException
  {
    // A negative index is ignored quietly, unlike the name-based overload, which throws for an
    // unknown role.
    if (roleIndex < 0) {
      return;
    }
    int roles = getRoleMask(realm);
    if (pred) {
      // After setting, bits 0 and 1 are stripped; for example a global mask of 5 (anonymous plus
      // user) with index 3 gives 5 | 8 = 13, then 13 & 0xFFFC = 12, so setting index 0 or 1 leaves
      // the mask unchanged.
      roles |= (1 << roleIndex);
      roles &= RealmBean.ROLE_MASK;
    } else {
      roles &= ~(1 << roleIndex);
    }
    setRoleMask(realm, roles);
  }
  
  /** 
   * Returns the roles the user has in the realm as a bit mask; the
   * anonymous bit is always set.
   * 
   * @throws NamingException 
   * @throws UserException 
   */
   
  public int getRoleMask(Realm realm) throws UserException, NamingException
  {
    int roles = 0;
    // The global case already includes the anonymous bit through getGlobalRoleMask.
    if ((realm == null) || (realm.isGlobalRealm())) {
      roles = getGlobalRoleMask();
    } else {
      // A user with no UserRoles row in this realm gets 0 here, which becomes 1 below: anonymous
      // only.
      UserRoles userRoles = getUserRoles(realm);
      if (userRoles != null) {
        roles = userRoles.getRoleMask();
      }

      // For example a stored 0x1E becomes 0x1C after masking and 0x1D with the anonymous bit
      // added.
      roles &= RealmBean.ROLE_MASK;
      roles |= RealmBean.ANONYMOUS_MASK;
    }
    return roles;
  }
  
  /**
   * Stores the role mask for the realm; a null or the global realm sets the
   * global mask, as getRoleMask reads it.
   * 
   * @throws NamingException 
   * @throws UserException 
   */
  public void setRoleMask(Realm realm, int roleMask)
    throws UserException, NamingException
  {
    if ((realm == null) || (realm.isGlobalRealm())) {
      setGlobalRoleMask(roleMask);
    } else {
      // keep only the assignable role bits
      roleMask &= RealmBean.ROLE_MASK;
      
      // The per-realm row is created lazily on the first write; create already receives the mask,
      // and setRoleMask then sets it on either the new or the existing row.
      UserRoles userRoles = getUserRoles(realm);
      
      if (userRoles == null) {
          try {
            userRoles = UserCMPHomes.getUserRolesHome().create(realm,
                                                               (User) entityContext.getEJBLocalObject(),
                                                               roleMask);
          } catch (CreateException ce) {
            throw new UserException(ce);
          }
      }
      userRoles.setRoleMask(roleMask);
    }
  }

  public int getGlobalRoleMask() {
    // The stored value never holds bits 0 or 1; reading ORs in bit 0, so a stored 12 reads as 13.
    return (RealmBean.ANONYMOUS_MASK | (getGlobalRoles() & RealmBean.ROLE_MASK));
  }
  
  public void setGlobalRoleMask(int roles) {
    // Bits 0, 1 and 16 to 31 are dropped before storing, so a mask read from getGlobalRoleMask can
    // be written back without keeping the anonymous bit.
    setGlobalRoles(roles & RealmBean.ROLE_MASK);
  }
  
  /**
   * Returns the public name, or the e-mail if no public name is set.
   */
  public String getName() {
    // An empty public name is treated the same as null, so the e-mail is shown.
    if ((getPublicName() == null) 
        || (getPublicName().equals(""))) {
      return getEmail();
    }
    return getPublicName();
  }
  
  /**
   * @return true if the e-mail-confirmed flag is set.
   */
  public boolean isEmailConfirmed() {
    return ((getFlags() & FLAG_EMAIL_CONFIRMED_MASK) != 0);
  }
  
  /**
   * 
   * @param isConfirmed
   */
  public void setEmailConfirmed(boolean isConfirmed) {
    setFlag(FLAG_EMAIL_CONFIRMED, isConfirmed);
  }   

  /**
   * @param flag2change bit number of the flag
   * @param isTrue
   */
  public void setFlag(int flag2change, boolean isTrue) {
    int flags = getFlags();
    
    if (isTrue) {
      // Sets or clears bit flag2change; for example flag 0 set on flags 6 gives 7, and cleared on
      // 7 gives 6.
      flags |= (1 << flag2change);
    } else {
      flags &= ~(1 << flag2change);
    }
    setFlags(flags);
  }
  
  /**
   * Number of users, or -1 if the count query fails.
   */
  public int ejbHomeGetUserCount() {
    try {
      // Any FinderException from the count query is reported as -1, not thrown.
      return ejbSelectUserCount();
    } catch (FinderException fe) {
      return -1;
    }

  }

  /**
   * Shared by every instance; once found, the anonymous user is never queried again.
   */
  private static User anonymous;
  
  /**
   * Returns the anonymous user, caching it after the first lookup.
   */
  public User ejbHomeGetAnonymous() 
    throws FinderException, UserException 
  {
    if (anonymous == null) {
      try {
        // ObjectNotFoundException is turned into a UserException; other FinderExceptions reach the
        // caller unchanged.
        anonymous = ejbSelectAnonymous();
      } catch (ObjectNotFoundException e)
      {
        throw new UserException("Can't find the anonymous user. The database is not configured correctly.");
      }
    }
    return anonymous;
  }
  
  public boolean equals(Object obj) {
    // As in RealmBean, equality depends only on the id, so any User object with the same primary
    // key matches.
    if (!(obj instanceof User))
      return false;
    final User user = (User) obj;
    return (user.getId() == getId());
  }

  public String toString() {
    return "[User id=" + getId()
            + " Email: " + getEmail()
            + " Public Name: \"" + getPublicName() + "\"]";
  }
}
