/*
 * Signals weblog errors as a QuercusException built from a message, a cause, or both, each handed
 * straight to the superclass constructor.
 */
package com.caucho.quercus.weblog;

import com.caucho.quercus.QuercusException;

/**
 * Exception for weblog errors.
 */
public class WeblogException extends QuercusException {
  public WeblogException(String message)
  {
    super(message);
  }

  public WeblogException(Throwable e)
  {
    super(e);
  }

  public WeblogException(String message, Throwable e)
  {
    super(message, e);
  }
}
