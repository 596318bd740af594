/*
 * Stand-in for the application server's Registry: an XML configuration file
 * parsed into a tree of RegistryNodes.
 */
package com.caucho.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class Registry {
  private final RegistryNode top;

  private Registry(RegistryNode top)
  {
    this.top = top;
  }

  /**
   * Parses the XML document.
   */
  public static Registry parse(InputStream is)
    throws IOException
  {
    try {
      return new Registry(new RegistryNode(DocumentBuilderFactory.newInstance()
                                           .newDocumentBuilder().parse(is)));
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /**
   * Returns the node above the document's top element.
   */
  public RegistryNode getTop()
  {
    return top;
  }
}
