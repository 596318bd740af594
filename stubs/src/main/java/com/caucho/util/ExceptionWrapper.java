/*
 * Stand-in for the application server's ExceptionWrapper: an exception
 * that carries a root cause.
 */
package com.caucho.util;

public interface ExceptionWrapper {
  public Throwable getRootCause();
}
