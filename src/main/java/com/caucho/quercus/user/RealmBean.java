/*
 * Implements a CMP entity bean for a realm: a named scope with up to sixteen role slots and
 * sixteen permission slots, each slot holding a name, plus an owner and a set of policies. On
 * creation the shared default Configuration is loaded once per class from a classpath resource,
 * and its role names, permission names and policies are copied into the new realm. Two
 * per-instance IntMaps map names back to slot indices; ejbLoad rebuilds them, and
 * setRoleName/setPermissionName keep them in step with the persisted fields. Role indices double
 * as bit positions, so a role set is an int mask such as ADMIN_MASK = 1 << 4 = 16.
 */
package com.caucho.quercus.user;

import com.caucho.ejb.AbstractEntityBean;
import com.caucho.ejb.CreateExceptionWrapper;
import com.caucho.util.IntMap;
import com.caucho.vfs.LogStream;
import com.caucho.vfs.WriteStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;
import javax.naming.NamingException;

/**
 * Entity Bean to implement a Resin Realm
 */
abstract public class RealmBean extends AbstractEntityBean {
  static private WriteStream dbg = LogStream.open("/caucho.com/quercus/user");
  // Resource holding the default role, permission and policy definitions.
  final public static String DEFAULT_CONFIG_FILE = "com/caucho/quercus/user/quercus.xml";

  // Role indices and their bit masks.
  final public static int ANONYMOUS_ROLE = 0;
  /**
   * Each mask is 1 shifted by its role index; ANONYMOUS_MASK is 1, OWNER_MASK 2, USER_MASK 4,
   * MODERATOR_MASK 8.
   */
  final public static int ANONYMOUS_MASK = 1 << ANONYMOUS_ROLE;
  
  final public static int OWNER_ROLE = 1;
  final public static int OWNER_MASK = 1 << OWNER_ROLE;

  final public static int USER_ROLE = 2;
  final public static int USER_MASK = 1 << USER_ROLE;

  final public static int MODERATOR_ROLE = 3;
  final public static int MODERATOR_MASK = 1 << MODERATOR_ROLE;

  final public static int ADMIN_ROLE = 4;
  final public static int ADMIN_MASK = 1 << ADMIN_ROLE;

  /**
   * Keeps role bits 2 to 15 only, so ANDing with it drops the anonymous and owner bits as well as
   * every bit from 16 upward, including IS_SECURE.
   */
  final public static int ROLE_MASK = 0xFFFC;     // bits 15-2
  final public static int IS_SECURE = 0x80000000; // bit 31
  
  /**
   * A realm whose primary key equals this value is treated as the global realm by isGlobalRealm.
   */
  final public static int GLOBAL_ID = 1;
  
  /**
   * Static caches shared by every bean instance: the global realm after its first lookup, and the
   * default configuration once loaded or set.
   */
  private static Realm globalRealm = null;
  private static Configuration config = null;
  /**
   * Name-to-index caches for this instance only; not persisted, so ejbLoad must refill them from
   * the stored slot names.
   */
  private IntMap permIndices = new IntMap(); // <name, value>
  private IntMap roleIndices = new IntMap(); // <name, value>
  
  abstract public int getId();
  abstract public String getName();
  abstract public void setName(String name);
  abstract public Policy getDefaultPolicy();
  abstract public void setDefaultPolicy(Policy policy);
  
  abstract public String getAnonymousRoleName();
  abstract public void setAnonymousRoleName(String name);
  abstract public String getOwnerRoleName();
  abstract public void setOwnerRoleName(String name);
  abstract public String getUserRoleName();
  abstract public void setUserRoleName(String name);
  abstract public String getModeratorRoleName();
  abstract public void setModeratorRoleName(String name);
  abstract public String getAdministratorRoleName();
  abstract public void setAdministratorRoleName(String name);
  abstract public String getRoleName5();
  abstract public void setRoleName5(String name);
  abstract public String getRoleName6();
  abstract public void setRoleName6(String name);
  abstract public String getRoleName7();
  abstract public void setRoleName7(String name);
  abstract public String getRoleName8();
  abstract public void setRoleName8(String name);
  abstract public String getRoleName9();
  abstract public void setRoleName9(String name);
  abstract public String getRoleName10();
  abstract public void setRoleName10(String name);
  abstract public String getRoleName11();
  abstract public void setRoleName11(String name);
  abstract public String getRoleName12();
  abstract public void setRoleName12(String name);
  abstract public String getRoleName13();
  abstract public void setRoleName13(String name);
  abstract public String getRoleName14();
  abstract public void setRoleName14(String name);
  abstract public String getRoleName15();
  abstract public void setRoleName15(String name);

  abstract public String getReadPermName();
  abstract public void setReadPermName(String name);
  abstract public String getCommentPermName();
  abstract public void setCommentPermName(String name);
  abstract public String getEditPermName();
  abstract public void setEditPermName(String name);
  abstract public String getCreatePermName();
  abstract public void setCreatePermName(String name);
  abstract public String getDeletePermName();
  abstract public void setDeletePermName(String name);
  abstract public String getModeratePermName();
  abstract public void setModeratePermName(String name);
  abstract public String getAdminPermName();
  abstract public void setAdminPermName(String name);
  abstract public String getPermName7();
  abstract public void setPermName7(String name);
  abstract public String getPermName8();
  abstract public void setPermName8(String name);
  abstract public String getPermName9();
  abstract public void setPermName9(String name);
  abstract public String getPermName10();
  abstract public void setPermName10(String name);
  abstract public String getPermName11();
  abstract public void setPermName11(String name);
  abstract public String getPermName12();
  abstract public void setPermName12(String name);
  abstract public String getPermName13();
  abstract public void setPermName13(String name);
  abstract public String getPermName14();
  abstract public void setPermName14(String name);
  abstract public String getPermName15();
  abstract public void setPermName15(String name);
  
  abstract public User getOwner();
  abstract public void setOwner(User owner);

  // All other relations
  
  abstract public Map getUserRoles();
  
  abstract public UserRoles getUserRoles(User user);
  
  abstract public Collection getPolicies();

  public int ejbCreate(String name, User owner) throws CreateException, RemoveException, NamingException {
    setName(name);
    return 0;
  }
  
  // Loads the shared default configuration on first use, then applies its
  // roles, permissions and policies to this realm.
  public void ejbPostCreate(String name, User owner) 
    throws CreateException, RemoveException, NamingException 
  {
    // The owner is a relation, so it is set here rather than in ejbCreate, and it must be set
    // before setDefaultPolicies, which passes getOwner() to every policy it creates.
    setOwner(owner);
    // Only the first realm created in this class loader reads the resource; the parsed result is
    // also handed to the realm home, so later creations reuse the cached config.
    if (config == null) {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      InputStream iStream = loader.getResourceAsStream(DEFAULT_CONFIG_FILE);
      try {
        config = new Configuration(iStream);
        UserCMPHomes.getRealmHome().setDefaultConfig(config);
      } catch (UserException ue) {
        throw new CreateExceptionWrapper(ue);
      } finally {
        try {
          // Closing in finally runs whether parsing succeeded or threw; a failure to close is
          // ignored so it cannot hide the original UserException.
          iStream.close();
        } catch (Exception e) {
        }
      }
    }
    try {
      if (config != null) {
      	// Set up the roles and permissions based on the config file.
        setDefaultRoleNames(config);
        setDefaultPermissionNames(config);
        setDefaultPolicies(config);
      }
    } catch (Exception ue) {
      throw new CreateExceptionWrapper(ue);
    }
  }

  /**
   * Rebuilds the name-to-index lookups for permissions and roles.
   */
  public void ejbLoad() {
    // Permission slots 0 to 6 use the PolicyBean constants as indices and slots 7 to 15 use their
    // literal numbers, matching the switch in getPermissionName.
    permIndices.put(getReadPermName(), PolicyBean.CAN_READ);
    permIndices.put(getCommentPermName(), PolicyBean.CAN_COMMENT);
    permIndices.put(getCreatePermName(), PolicyBean.CAN_CREATE);
    permIndices.put(getEditPermName(), PolicyBean.CAN_EDIT);
    permIndices.put(getDeletePermName(), PolicyBean.CAN_DELETE);
    permIndices.put(getModeratePermName(), PolicyBean.CAN_MODERATE);
    permIndices.put(getAdminPermName(), PolicyBean.CAN_ADMIN);
    
    permIndices.put(getPermName7(), 7);
    permIndices.put(getPermName8(), 8);
    permIndices.put(getPermName9(), 9);
    permIndices.put(getPermName10(), 10);
    permIndices.put(getPermName11(), 11);
    permIndices.put(getPermName12(), 12);
    permIndices.put(getPermName13(), 13);
    permIndices.put(getPermName14(), 14);
    permIndices.put(getPermName15(), 15);
    
    // Role slots 0 to 4 use the named role constants and 5 to 15 their literal numbers, the same
    // order getRoleName uses, so getRoleIndex(getRoleName(i)) gives back i for each named slot.
    roleIndices.put(getAnonymousRoleName(), ANONYMOUS_ROLE);
    roleIndices.put(getOwnerRoleName(), OWNER_ROLE);
    roleIndices.put(getUserRoleName(), USER_ROLE);
    roleIndices.put(getModeratorRoleName(), MODERATOR_ROLE);
    roleIndices.put(getAdministratorRoleName(), ADMIN_ROLE);
    roleIndices.put(getRoleName5(), 5);
    roleIndices.put(getRoleName6(), 6);
    roleIndices.put(getRoleName7(), 7);
    roleIndices.put(getRoleName8(), 8);
    roleIndices.put(getRoleName9(), 9);
    
    roleIndices.put(getRoleName10(), 10);
    roleIndices.put(getRoleName11(), 11);
    roleIndices.put(getRoleName12(), 12);
    roleIndices.put(getRoleName13(), 13);
    roleIndices.put(getRoleName14(), 14);
    roleIndices.put(getRoleName15(), 15);
  }

  public void ejbRemove() throws RemoveException {
    // Do not allow deletion of the global realm
    if (isGlobalRealm())
      throw new RemoveException("Cannot delete the Global Realm");  
  }
  
  abstract public Realm ejbSelectGlobal() throws FinderException;
  
  public Realm ejbHomeGetGlobal() throws UserException {
    // The first successful lookup is kept for the life of the class; later calls return it without
    // querying, and a FinderException is rethrown as a UserException.
    if (globalRealm != null) {
      return globalRealm;
    }
    try {
      globalRealm = ejbSelectGlobal();
    } catch (FinderException fe) {
      throw new UserException(fe);
    }
    return globalRealm;
  }

  /**
   * Returns the shared default configuration, or null if none is loaded.
   */
  public Configuration ejbHomeGetDefaultConfig() {
    return config;
  }

  /**
   * Sets the shared default configuration.
   */
  public void ejbHomeSetDefaultConfig(Configuration config)
    throws UserException 
  {
    this.config = config;
  }

  private void setDefaultRoleNames(Configuration config) {
    // Entry i of the configured array goes to role slot i, so the array order decides which name
    // lands in the anonymous, owner, user, moderator and admin slots.
    String [] roleNames = config.getRoleNames();
    for (int i = 0; i < roleNames.length; i++) {
      setRoleName(i, roleNames[i]);
    }
  }
  
  public void setDefaultPermissionNames(Configuration config) {
    // Entry i of the configured array goes to permission slot i, the same bit position the policy
    // masks below use.
    String [] permissionNames = config.getPermissionNames();
    for (int i = 0; i < permissionNames.length; i++) {
      setPermissionName(i, permissionNames[i]);
    }
  }

  public void setDefaultPolicies(Configuration config) 
    throws CreateException, NamingException 
  {
    // Each configured policy becomes a new Policy owned by this realm's owner; the first one is
    // always made the default, and any later one marked default replaces it, so the last marked
    // policy wins, or the first policy if none is marked.
    Iterator configIter = config.getPolicyConfigIterator();
    int count = 0;
    while (configIter.hasNext()) {
      PolicyConfig pConfig = (PolicyConfig) configIter.next();
      Policy policy = UserCMPHomes.getPolicyHome()
        .create(getOwner(),
            (Realm) entityContext.getEJBLocalObject(),
            pConfig.getName());
      if (pConfig.isDefault()) {
        ((Realm) entityContext.getEJBLocalObject()).setDefaultPolicy(policy);
      }
      for (int i = 0; i < pConfig.getPermissionCount(); i++) {
        // For permission i the config gives a role mask, for example 4 | 8 = 12 to grant it to the
        // user and moderator roles.
        int mask = pConfig.getRolemask(i);
        policy.setRoleMask(i, mask);
      }
      if (count == 0) {
        setDefaultPolicy(policy);
      }
      // Added to this realm's policies relation so getPolicies and getPolicyByName can find it.
      getPolicies().add(policy);
      count++;
    }
  }
  
  public boolean isGlobalRealm() {
    return getId() == GLOBAL_ID;
  }
  
  public Policy createPolicy(String name) 
    throws UserException, NamingException 
  {
    // Creates a policy tied to this realm and its owner, with the container building the realm
    // reference from the entity context; a CreateException is printed and then wrapped as a
    // UserException.
    Policy policy = null;
    try {
      policy = UserCMPHomes.getPolicyHome()
        .create(getOwner(),
                (Realm) entityContext.getEJBLocalObject(),
                name);
    } catch (CreateException ce) {
      ce.printStackTrace();
      throw new UserException(ce);
    }
    return policy;
  }
  
  public String getRoleName(int role) {
    // Maps a slot index to its stored name; any index outside 0 to 15 returns null, and a slot
    // with no stored name may also return null.
    switch (role) {
    case ANONYMOUS_ROLE:
      return getAnonymousRoleName();
    case OWNER_ROLE:
      return getOwnerRoleName();
    case USER_ROLE:
      return getUserRoleName();
    case MODERATOR_ROLE:
      return getModeratorRoleName();
    case ADMIN_ROLE:
      return getAdministratorRoleName();
    case 5:
        return getRoleName5();
    case 6:
        return getRoleName6();
    case 7:
        return getRoleName7();
    case 8:
        return getRoleName8();
    case 9:
        return getRoleName9();
    case 10:
        return getRoleName10();
    case 11:
        return getRoleName11();
    case 12:
        return getRoleName12();
    case 13:
        return getRoleName13();
    case 14:
        return getRoleName14();
    case 15:
        return getRoleName15();
  
    default :
      return null;
    }
  }
  
  public Iterator getDefinedRoleNames() {
    // Walks slots 0 to MAX_ROLES - 1 and skips null names, so unset slots and indices beyond 15
    // are left out of the result.
    ArrayList l = new ArrayList();
    for (int i=0; i < Configuration.MAX_ROLES; i++) {
      String roleName = getRoleName(i); 
      if (roleName != null) {
        l.add(roleName);
      }
    }
    return l.iterator();
  }
  
  /**
   * Returns the index of the named role, or -1 if it is not defined.
   */
  public int getRoleIndex(String name) {
      // IntMap reports a missing key as IntMap.NULL, which is translated to -1 so callers can test
      // index < 0.
      int index = roleIndices.get(name);
      return (index == IntMap.NULL ? -1 : index);
  }
  
  public void setRoleName(int role, String name) {
    // The old name is unmapped first so it no longer resolves to this slot after a rename; passing
    // null clears the slot and leaves no entry behind.
    roleIndices.remove(getRoleName(role));
    switch (role) {
    case ANONYMOUS_ROLE:
      setAnonymousRoleName(name);
      break;
    case OWNER_ROLE:
      setOwnerRoleName(name);
      break;
    case USER_ROLE:
      setUserRoleName(name);
      break;
    case MODERATOR_ROLE:
      setModeratorRoleName(name);
      break;
    case ADMIN_ROLE:
      setAdministratorRoleName(name);
      break;
      case 5:
          setRoleName5(name);
          break;
      case 6:
          setRoleName6(name);
          break;
      case 7:
          setRoleName7(name);
          break;
      case 8:
          setRoleName8(name);
          break;
      case 9:
          setRoleName9(name);
          break;
      case 10:
          setRoleName10(name);
          break;
      case 11:
          setRoleName11(name);
          break;
      case 12:
          setRoleName12(name);
          break;
      case 13:
          setRoleName13(name);
          break;
      case 14:
          setRoleName14(name);
          break;
      case 15:
          setRoleName15(name);
          break;
    default : break;
    }
    // Only a non-null name is indexed, so a cleared slot cannot be found by getRoleIndex.
    if (name != null) {
      roleIndices.put(name, role);
    }
  }

  /**
   * Returns the name of the permission at the given index.
   *
   * @param index permission index, 0..15
   * @return the permission name
   * @throws UserException if the index is out of range or the permission
   *         is not defined
   */
  public String getPermissionName(final int index) 
    throws UserException 
  {
    // Starts as the empty string so an index with no matching case keeps that value; the range
    // check after the switch then decides which exception is thrown.
    String foundName = "";
    switch(index) {
      case PolicyBean.CAN_READ : foundName = getReadPermName(); break;
      case PolicyBean.CAN_COMMENT : foundName = getCommentPermName(); break;
      case PolicyBean.CAN_CREATE : foundName = getCreatePermName(); break;
      case PolicyBean.CAN_EDIT : foundName = getEditPermName(); break;
      case PolicyBean.CAN_DELETE : foundName = getDeletePermName(); break;
      case PolicyBean.CAN_MODERATE : foundName = getModeratePermName(); break;
      case PolicyBean.CAN_ADMIN : foundName = getAdminPermName(); break;
      
      case 7 : foundName = getPermName7(); break;
      case 8 : foundName = getPermName8(); break;
      case 9 : foundName = getPermName9(); break;
      case 10 : foundName = getPermName10(); break;
      
      case 11 : foundName = getPermName11(); break;
      case 12 : foundName = getPermName12(); break;
      case 13 : foundName = getPermName13(); break;
      case 14 : foundName = getPermName14(); break;
      case 15 : foundName = getPermName15(); break;
      default : ;
    }
    // For example index 16 fails the range check, while index 7 with a null or empty stored name
    // passes it and throws "permission 7 is not defined."
    if (index <= 15 && index >= 0) {
      if (foundName != null && !foundName.equals("")) {
        return foundName;
      } else {
        throw new UserException("permission " + index + " is not defined.");
      }
    } else {
      throw new UserException("index " + index + " out of range. Valid "
          + "permission indices are 0..15.");
    }
  }
  
  /**
   * Returns the index of the named permission, or -1 if it is not defined.
   */
  public int getPermissionIndex(String name) {
      // As in getRoleIndex, a missing name gives IntMap.NULL, returned as -1.
      int index = permIndices.get(name);
      return (index == IntMap.NULL ? -1 : index);
  }
    
  public void setPermissionName(int index, String name) {
    try {
      // Unmaps the current name of the slot before overwriting it; getPermissionName throws when
      // the slot is empty or out of range, and then there is nothing to remove.
      permIndices.remove(getPermissionName(index));
    } catch (UserException e) {
      // an undefined permission has no name in the index
    }
    switch (index) {
      case PolicyBean.CAN_READ: setReadPermName(name); break;
      case PolicyBean.CAN_COMMENT: setCommentPermName(name); break;
      case PolicyBean.CAN_CREATE: setCreatePermName(name); break;
      case PolicyBean.CAN_EDIT: setEditPermName(name); break;
      case PolicyBean.CAN_DELETE: setDeletePermName(name); break;
      case PolicyBean.CAN_MODERATE: setModeratePermName(name); break;
      case PolicyBean.CAN_ADMIN: setAdminPermName(name); break;
      
      case 7: setPermName7(name); break;
      case 8: setPermName8(name); break;
      case 9: setPermName9(name); break;
      case 10: setPermName10(name); break;
      
      case 11: setPermName11(name); break;
      case 12: setPermName12(name); break;
      case 13: setPermName13(name); break;
      case 14: setPermName14(name); break;
      case 15: setPermName15(name); break;
      default : ;
    }
    // A null name clears the slot without adding a map entry.
    if (name != null) {
      permIndices.put(name, index);
    }
  }
  
  /**
   * Returns the first policy of this realm with the given name, or null.
   */
  public Policy getPolicyByName(String name) {
    // Linear scan of the policies relation in iteration order, returning the first match by
    // equals.
    for (Iterator policyIter = getPolicies().iterator(); 
      policyIter.hasNext();) 
    {
      Policy curPolicy = (Policy) policyIter.next();
      if (curPolicy.getName().equals(name)) {
        return curPolicy;
      }
    }
    return null;
  }
  
  /**
   * Looks up a policy by its primary key.
   *
   * @param id the policy's primary key
   * @return the policy
   * @throws UserException if no policy is found
   * @throws NamingException
   */
  public Policy getUniquePolicy(final int id) 
    throws UserException, NamingException 
  {
    Policy ps = null;
    try {
      PolicyHome home = UserCMPHomes.getPolicyHome();
      // The int key is looked up through the policy home; a missing row arrives as a
      // FinderException and is rethrown as a UserException.
      ps = home.findByPrimaryKey(id);
    } catch (FinderException fe) {
      throw new UserException(fe);
    }
    return ps;
  }
  
  public boolean equals(Object o) {
    // Equality depends only on the id, so any Realm object with the same primary key compares
    // equal to this bean.
    if (!(o instanceof Realm))
      return false;
    
    Realm realm = (Realm) o;
    return (realm.getId() == getId()); 
  }
  
  public String toString() {
    return "[Realm id=" + getId()
        + (isGlobalRealm() ? "GLOBAL REALM" : "")
        + " Name: \"" + getName() + "\"]";
  }
  
  
}
