/*
 * Stand-in for the application server's Log: the java.util.logging logger
 * of a class.
 */
package com.caucho.log;

import java.util.logging.Logger;

public class Log {
  public static Logger open(Class cl)
  {
    return Logger.getLogger(cl.getName());
  }
}
