/*
 * Stand-in for the application server's CreateExceptionWrapper: a
 * CreateException carrying its cause.
 */
package com.caucho.ejb;

import javax.ejb.CreateException;

public class CreateExceptionWrapper extends CreateException {
  public CreateExceptionWrapper(Throwable cause)
  {
    super(String.valueOf(cause.getMessage()));

    initCause(cause);
  }
}
