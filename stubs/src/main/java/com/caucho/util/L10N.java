/*
 * Stand-in for the application server's L10N class: fills {0}, {1}, ...
 * of a message with its arguments. No translation is done.
 */
package com.caucho.util;

public class L10N {
  public L10N(Class cl)
  {
  }

  /**
   * Returns the message with each {n} replaced by the n-th argument.
   */
  public String l(String msg, Object... args)
  {
    for (int i = 0; i < args.length; i++)
      msg = msg.replace("{" + i + "}", String.valueOf(args[i]));

    return msg;
  }
}
