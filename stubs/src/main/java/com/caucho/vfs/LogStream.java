/*
 * Stand-in for the application server's LogStream: a debug stream that
 * writes through java.util.logging at level FINE.
 */
package com.caucho.vfs;

import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogStream extends WriteStream {
  private final Logger log;

  private LogStream(Logger log)
  {
    super(OutputStream.nullOutputStream());

    this.log = log;
  }

  /**
   * Opens the stream of a path such as "/caucho.com/quercus/faq", logged as
   * "caucho.com.quercus.faq".
   */
  public static WriteStream open(String name)
  {
    return new LogStream(Logger.getLogger(name.substring(1).replace('/', '.')));
  }

  public void println(String s)
  {
    log(s);
  }

  public boolean canWrite()
  {
    return log.isLoggable(Level.FINE);
  }

  public void log(String msg)
  {
    log.fine(msg);
  }

  public void log(Throwable e)
  {
    log.log(Level.FINE, e.toString(), e);
  }
}
