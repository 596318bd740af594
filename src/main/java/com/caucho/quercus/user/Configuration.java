/*
 * Parses a registry document whose top element must be quercus into three results: up to sixteen
 * role names, up to sixteen permission names, and a list of PolicyConfig objects that hold one
 * role bitmask per permission. The constructor runs configure, which reads role names and
 * permission names before policies, because policy parsing checks every permission and role
 * against those two arrays and uses their positions as slot and bit numbers. Any parse or
 * validation failure surfaces as a UserException, so an object that was constructed holds all
 * three results.
 */
package com.caucho.quercus.user;

import com.caucho.quercus.util.ArrayUtils;
import com.caucho.util.L10N;
import com.caucho.util.Registry;
import com.caucho.util.RegistryNode;
import com.caucho.vfs.LogStream;
import com.caucho.vfs.Vfs;
import com.caucho.vfs.WriteStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Configuration is responsible for validating and storing Quercus 
 * configuration.
 */
public class Configuration {

  /** Logging output stream */
  private static WriteStream dbg = LogStream.open("/caucho.com/quercus/user");

  private static L10N L = new L10N(Configuration.class);

  /** The Registry containing all configuration information */
  private Registry registry;

  /** Names of roles */
  private String[] roleNames = null;

  /** Names of permissions */
  private String[] permissionNames = null;

  /** Permission/rolemask pairs */
  private ArrayList policyConfig = new ArrayList(10);
  

  /**
   * Sixteen roles give sixteen mask bits, 1 << 0 through 1 << 15, and the same limit sizes the
   * role-name array.
   */
  public static final int MAX_ROLES       = 16;
  /**
   * Caps the permission names and also the number of rolemask slots in each PolicyConfig.
   */
  public static final int MAX_PERMISSIONS = 16;

	/**
	 * Load config file, perform validity checks and initialize data members.
	 */
  public Configuration(InputStream configFileInputStream) throws UserException {

    configure(configFileInputStream);

  }

	/**
	 * Load config file, perform validity checks and initialize data members.
	 */
  private void configure(InputStream configFileInputStream) throws UserException {

    RegistryNode root       = null;
	
    // Parse the Registry file
    try {
      // Any failure opening or parsing the stream is rethrown as a UserException.
      registry = Registry.parse(Vfs.openRead(configFileInputStream));
		} catch (Exception e) {
      throw new UserException(e);
		} 	

    // get the top-level element
    try {
      // A lookup exception and a missing quercus element both end with the same message.
      root = registry.getTop().lookup("quercus");
		} catch (Exception e) {
      // throw exception if there is no root node
      throw new UserException("Top level element must be 'quercus'");
		}

    // ensure that there is a root node
    if (root == null) {
      throw new UserException("Top level element must be 'quercus'");
    }

    // Configure the role names
    roleNames = configureRoleNames(root.lookup("role-names"));

    // Configure the permission names
    permissionNames = configurePermissionNames(root.lookup("permission-names"));

    // Configure the policies
    policyConfig = configurePolicies(root.lookup("policies"));

  }


  /**
   * Extract the defined role names from the passed RegistryNode and validate
   * them.
   */
  private String[] configureRoleNames(RegistryNode node) throws UserException {
    Iterator  iter      = null;
    String    roleNames[] = null;
    int       itemCount = 0;

    // Always MAX_ROLES long: slots past the last declared role stay null, and getRoleNames returns
    // this full array.
    roleNames = new String[MAX_ROLES];
    // Children are taken in document order, so the first role-name gets index 0, which becomes bit
    // 1 in rolemasks, the second becomes bit 2, and so on.
    iter = node.select("role-name");

    // iterate through roles
    while (iter.hasNext()) {
      // is the number of roles within acceptable limits?
      if (itemCount + 1 > MAX_ROLES) {
        // Reached on the seventeenth name, before any write past the array, so exactly sixteen
        // names are accepted.
        throw new UserException("Can't have more than " + 
                                 MAX_ROLES + " roles.");
      }  

      roleNames[itemCount++] = ((RegistryNode)iter.next()).getString();
    }    

    return roleNames;
  }

  
  /**
   * Extract the defined permission names from the passed RegistryNode and validate
   * them.
   */
  private String[] configurePermissionNames(RegistryNode node) throws UserException {
    Iterator  iter      = null;
    String    permissionNames[] = null;
    int       itemCount = 0;

    // Same fixed-length layout as the role names; a permission's position is the slot its rolemask
    // takes in each PolicyConfig.
    permissionNames = new String[MAX_PERMISSIONS];
    iter = node.select("permission-name");

    // iterate through permissions
    while (iter.hasNext()) {
      // is the number of permissions within acceptable limits?
      if (itemCount + 1 > MAX_PERMISSIONS) {
        throw new UserException("Can't have more than " + 
                                 MAX_PERMISSIONS + " permissions.");
      }  

      permissionNames[itemCount++] = ((RegistryNode)iter.next()).getString();
    }    

    return permissionNames;
  }
 


  /**
   * Extract the policy definitions from the <code>policy</code> nodes. One
   * PolicyConfig is created each <code>policy</code> and a permission-rolemask
   * pair is added for each <code>permission</code> defined, for that policy.
   */
  public ArrayList configurePolicies(RegistryNode node) throws UserException {
		RegistryNode  policy = null;
		String        permName = null;
    Iterator      iter       = null;
    Iterator      permIter   = null;
    // Built locally and returned, so configure replaces the field only after every policy has
    // validated.
    ArrayList  policyConfig = new ArrayList(10); 
    boolean       defaultPolicyAssigned = false; 

    iter = node.select("policy");
    // iterate through policies
    while (iter.hasNext()) { 
      // All slots start at 0, so a permission not listed under this policy grants no role.
      PolicyConfig pConfig = new PolicyConfig(MAX_PERMISSIONS);
      policyConfig.add(pConfig); 
      policy = ((RegistryNode)iter.next()); 
      // The PolicyConfig is already in the list, but the throw discards the whole list.
      if (policy.lookup("policy-name") == null)
        throw new UserException("Every policy needs a `policy-name'");
      String policyName = policy.lookup("policy-name").getString();
      // Only the presence of a default-policy child counts; its content is not read.
      boolean isDefault = (policy.lookup("default-policy") != null);

      // validate default policy
      if (isDefault == true) {
        // check if a default policy has already been assigned
        if (defaultPolicyAssigned == true)
          throw new UserException("Cannot assign more than one default policy");
        else {
          pConfig.setDefault(true);
          defaultPolicyAssigned = true;
        }
      }
      
      pConfig.setName(policyName); 
      permIter = policy.select("permission");
      while (permIter.hasNext()) {
		RegistryNode permission = (RegistryNode)permIter.next();
		permName = permission.getString();
        // canWrite guards the log call so the message string is built only when debug logging is
        // on.
        if (dbg.canWrite())
          dbg.log("Permname: '" + permName + "'");
        // Check that the permission name is valid
        if (permissionExists(permName) != true) {
          // Checking first means the index lookup below never yields -1 for this name.
          throw new UserException(L.l("Permission `{0}' has not been defined in the `permission-names' section", permName, policyName));
        }
        int mask = getRolemaskForPermission(permission);
        // The mask lands in the slot matching the name's position in permissionNames; if a policy
        // lists one permission twice, the later mask overwrites the earlier one.
        pConfig.setRolemask(ArrayUtils.getStringArrayIndex(permName,
                                           permissionNames),
                           mask);                              
        if (dbg.canWrite())
           dbg.log("Rolemask for " + permName + " is " + mask);                           

       }
		}   

    return policyConfig;
  }
    
  
  /**
   * Get the rolemask for a policy permission node
   * 
   */
  private int getRolemaskForPermission(RegistryNode permission) 
      throws UserException {

    // With no role children the loop never runs and the mask stays 0.
    Iterator roleIter = permission.select("role"); 
    int mask  = 0; 
    while (roleIter.hasNext()) {
      String role = ((RegistryNode)roleIter.next()).getString();

      // check that the role has been defined
      if (roleExists(role) != true) {
        throw new UserException(L.l("Role `{0}' has not been declared as a role-name in the"
            + "`role-names' section.", role) );
      }

      int currentPermMask;
      // A role's bit is its position in roleNames: roles at positions 0 and 2 give 1 | 4 = 5, and
      // a role listed twice sets the same bit again, leaving the mask unchanged.
      currentPermMask = 1 << ArrayUtils.getStringArrayIndex(role, roleNames);
      mask = mask | currentPermMask;
    }
  
    return mask;
  }


	/**
	 * Check whether <i>permissionName</i> is a valid name of a permission
	 */
  private boolean permissionExists(String permissionName) {
    // Linear search over the names array; callers check this before using the index as a slot or
    // bit.
    if (ArrayUtils.getStringArrayIndex(permissionName, permissionNames) 
      != -1) {
      return true;
    } else {
      return false;
    }
  }

	/**
	 * Check whether <i>roleName</i> is a defined role.
	 */
  private boolean roleExists(String roleName) {
    if (ArrayUtils.getStringArrayIndex(roleName, roleNames) 
      != -1) {
      return true;
    } else {
      return false;
    }
  }

  

  /** Returns the role names as array of Strings */
  public String [] getRoleNames() {
    // Returns the field array itself, including its trailing null slots.
    return roleNames;
  }

  /** Returns the permission names as array of Strings */
  public String [] getPermissionNames() {
    return permissionNames;
  } 

  /** Get PolicyConfig list */
  public ArrayList getPolicyConfig() { 
    return policyConfig;
  }

  /** Get PolicyConfig Iterator */
  public Iterator getPolicyConfigIterator() { 
    return policyConfig.iterator();
  }

}
