/*
 * Exception for failures in user, realm and policy lookups; it wraps either a message or a cause.
 */
package com.caucho.quercus.user;

import com.caucho.quercus.QuercusException;

/**
 * Adds no state; message and cause handling come from QuercusException.
 */
public class UserException extends QuercusException {

  public UserException(String s)
  {
    super(s);
  }

  public UserException(Throwable e)
  {
    super(e);
  }
}
