/*
 * Stand-in for the application server's TimedCache: a bounded cache whose
 * entries are forgotten once they are older than the timeout.
 */
package com.caucho.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class TimedCache {
  private final long timeout;
  private final LinkedHashMap<Object,Object[]> entries;

  /**
   * @param capacity the most entries kept; the oldest go first
   * @param timeout milliseconds an entry lives
   */
  public TimedCache(final int capacity, long timeout)
  {
    this.timeout = timeout;
    this.entries = new LinkedHashMap<Object,Object[]>() {
      protected boolean removeEldestEntry(Map.Entry<Object,Object[]> eldest)
      {
        return size() > capacity;
      }
    };
  }

  /**
   * Returns the value, or null if there is none or it has timed out.
   */
  public synchronized Object get(Object key)
  {
    Object []entry = entries.get(key);

    if (entry == null)
      return null;
    else if (System.currentTimeMillis() - (Long) entry[1] > timeout) {
      entries.remove(key);
      return null;
    }
    else
      return entry[0];
  }

  public synchronized void put(Object key, Object value)
  {
    entries.put(key, new Object[] { value, System.currentTimeMillis() });
  }
}
