/*
 * Stand-in for the application server's Vfs: opens streams by URL. Of
 * write URLs only "mailto:" is known: the message is delivered, on close,
 * as one file in the mailbox folder (system property quercus.mailbox,
 * default target/mailbox), with its recipient and subject at its head.
 */
package com.caucho.vfs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class Vfs {
  public static ReadStream openRead(InputStream is)
  {
    return new ReadStream(is);
  }

  /**
   * Opens "mailto: address?subject=text" for writing a message.
   */
  public static WriteStream openWrite(String url)
    throws IOException
  {
    if (! url.startsWith("mailto:"))
      throw new IOException("can't write to " + url);

    String to = url.substring("mailto:".length()).trim();
    String subject = "";
    int q = to.indexOf("?subject=");

    if (q >= 0) {
      subject = to.substring(q + "?subject=".length());
      to = to.substring(0, q);
    }

    final String head = "To: " + to + "\nSubject: " + subject + "\n\n";

    return new WriteStream(new ByteArrayOutputStream() {
      public void close()
        throws IOException
      {
        File dir = new File(System.getProperty("quercus.mailbox",
                                               "target/mailbox"));
        dir.mkdirs();

        File mail = File.createTempFile("mail-", ".txt", dir);
        Files.write(mail.toPath(), (head + toString("UTF-8")).getBytes("UTF-8"));
      }
    });
  }
}
