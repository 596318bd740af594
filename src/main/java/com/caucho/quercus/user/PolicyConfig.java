/*
 * Holds one parsed policy: its name, a default flag and an int rolemask per permission slot,
 * filled in by Configuration as it reads each permission.
 */
package com.caucho.quercus.user;

/**
 * Represents the rolemasks of each permission for a policy
 */
public class PolicyConfig { 

  private String name;
  /**
   * This initial value is always replaced by the constructor argument.
   */
  private int maxPermissions = Configuration.MAX_PERMISSIONS;
  private int[] rolemasks;
  boolean isDefault  = false;

  public PolicyConfig(int maxPermissions) {
    this.maxPermissions = maxPermissions; 
    // Every slot starts at 0, which grants no role; indexes outside 0 to maxPermissions - 1 throw
    // ArrayIndexOutOfBoundsException in the accessors.
    rolemasks = new int[maxPermissions];
  }

  /** Get name of policy */
  public String getName() {
    return name;
  }   

  /** Set name of policy */
  public void setName(String name) {
    this.name = name;
  }

  /** Get rolemask for permission at specified position */
  public int getRolemask(int index) { 
    return rolemasks[index]; 
  } 

  /** Set rolemask for permission at specified position */
  public void setRolemask(int index, int rolemask) {
    rolemasks[index] = rolemask; 
  }

  /** Get the number of permissions that this PolicyConfig has */
  public int getPermissionCount() {
    return rolemasks.length; 
  }

  /** Set the isDefault flag */
  public void setDefault(boolean isDefault) {
    this.isDefault = isDefault;
  }

  /** Indicates whether this is a default policy */
  public boolean isDefault() {
    return isDefault;
  }

}
