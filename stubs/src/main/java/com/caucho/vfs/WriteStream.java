/*
 * Stand-in for the application server's WriteStream: a UTF-8 output stream
 * with line writing and a debug log.
 */
package com.caucho.vfs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class WriteStream {
  private final OutputStream os;

  WriteStream(OutputStream os)
  {
    this.os = os;
  }

  public void println(String s)
    throws IOException
  {
    os.write((s + "\n").getBytes(StandardCharsets.UTF_8));
  }

  public void close()
    throws IOException
  {
    os.close();
  }

  /**
   * True when log output is written anywhere.
   */
  public boolean canWrite()
  {
    return false;
  }

  public void log(String msg)
  {
  }

  public void log(Throwable e)
  {
  }
}
