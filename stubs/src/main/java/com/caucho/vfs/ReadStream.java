/*
 * Stand-in for the application server's ReadStream: a buffered input
 * stream that also reads UTF-8 lines.
 */
package com.caucho.vfs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ReadStream extends FilterInputStream {
  ReadStream(InputStream is)
  {
    super(new BufferedInputStream(is));
  }

  /**
   * Returns the next line without its line end, or null at the end.
   */
  public String readln()
    throws IOException
  {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int ch = read();

    if (ch < 0)
      return null;

    for (; ch >= 0 && ch != '\n'; ch = read()) {
      if (ch != '\r')
        line.write(ch);
    }

    return new String(line.toByteArray(), StandardCharsets.UTF_8);
  }
}
