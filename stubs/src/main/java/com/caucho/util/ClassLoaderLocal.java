/*
 * Stand-in for the application server's ClassLoaderLocal: one value per
 * context class loader, so each web application keeps its own.
 */
package com.caucho.util;

import java.util.Map;
import java.util.WeakHashMap;

public class ClassLoaderLocal {
  private final Map<ClassLoader,Object> values = new WeakHashMap<ClassLoader,Object>();

  public synchronized Object get()
  {
    return values.get(Thread.currentThread().getContextClassLoader());
  }

  public synchronized void set(Object value)
  {
    values.put(Thread.currentThread().getContextClassLoader(), value);
  }
}
