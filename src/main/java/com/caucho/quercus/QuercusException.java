/*
 * An exception that can carry a separate root cause. When a root cause is set, that cause's
 * message and text stand in for this exception's own.
 */
package com.caucho.quercus;

import com.caucho.util.ExceptionWrapper;

public class QuercusException extends Exception implements ExceptionWrapper {
  private Throwable rootCause;

  public Throwable getRootCause()
  {
    return rootCause;
  }

  public String getMessage()
  {
    if (rootCause != null)
      return rootCause.getMessage();

    return super.getMessage();
  }
  
  public String toString()
  {
    if (rootCause == null)
      return super.toString();

    return getClass().getName() + ": " + rootCause;
  }

  public QuercusException(String s)
  {
    super(s);
  }

  public QuercusException(Throwable e)
  {
    // Calls getMessage on e before storing it, so a null e throws NullPointerException here.
    super(e.getMessage());

    rootCause = e;
  }

  public QuercusException(String s, Throwable e)
  {
    super(s);

    rootCause = e;
  }
}
