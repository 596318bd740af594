/*
 * Stand-in for the application server's RegistryNode: one element of a
 * parsed Registry.
 */
package com.caucho.util;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Node;

public class RegistryNode {
  private final Node node;

  RegistryNode(Node node)
  {
    this.node = node;
  }

  /**
   * Returns the first child element with the name, or null.
   */
  public RegistryNode lookup(String name)
  {
    Iterator iter = select(name);

    return iter.hasNext() ? (RegistryNode) iter.next() : null;
  }

  /**
   * Returns the child elements with the name, in document order.
   */
  public Iterator select(String name)
  {
    ArrayList<RegistryNode> list = new ArrayList<RegistryNode>();

    for (Node child = node.getFirstChild(); child != null;
         child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE
          && child.getNodeName().equals(name))
        list.add(new RegistryNode(child));
    }

    return list.iterator();
  }

  /**
   * Returns the element's own text, without that of its child elements,
   * trimmed.
   */
  public String getString()
  {
    StringBuilder sb = new StringBuilder();

    for (Node child = node.getFirstChild(); child != null;
         child = child.getNextSibling()) {
      if (child.getNodeType() == Node.TEXT_NODE
          || child.getNodeType() == Node.CDATA_SECTION_NODE)
        sb.append(child.getNodeValue());
    }

    return sb.toString().trim();
  }
}
