/*
 * Stand-in for the application server's IntMap: a map from objects to int
 * values; get answers NULL (-65536) for a missing key.
 */
package com.caucho.util;

import java.util.HashMap;

public class IntMap {
  public static final int NULL = -65536;

  private final HashMap<Object,Integer> map = new HashMap<Object,Integer>();

  public synchronized int get(Object key)
  {
    Integer value = map.get(key);

    return value == null ? NULL : value;
  }

  public synchronized void put(Object key, int value)
  {
    map.put(key, value);
  }

  public synchronized void remove(Object key)
  {
    map.remove(key);
  }
}
