/*
 * Quercus exception for FAQ failures, built from either a message or a root cause.
 */
package com.caucho.quercus.autofaq;

import com.caucho.quercus.QuercusException;

public class AutofaqException extends QuercusException {
  
  public AutofaqException(String s)
  {
    super(s);
  }
  
  public AutofaqException(Throwable e)
  {
    super(e);
  }
}
