/*
 * Tests StructuredText on small inputs by comparing exact strings, covering the filter and the
 * static escapeForm.
 */
package com.caucho.quercus.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StructuredTextTest {
  private static String filter(String text)
  {
    return new StructuredText().filter(text);
  }

  @Test
  public void keepsAllowedTagsAndEscapesOthers()
  {
    // The allowed b tag passes through, while script is escaped so its text shows as plain
    // characters.
    assertEquals("<b>bold</b> &lt;script&gt;x&lt;/script&gt;",
                 filter("<b>bold</b> <script>x</script>"));
  }

  @Test
  public void neutralisesEventAttributesAndScriptLinks()
  {
    // Event attributes and javascript links are kept but renamed with a bogus- prefix, so they no
    // longer act; an ordinary http link is left unchanged.
    assertEquals("<a bogus-onclick=\"x()\" bogus-href=\"javascript:alert(1)\">a</a>",
                 filter("<a onclick=\"x()\" href=\"javascript:alert(1)\">a</a>"));
    assertEquals("<a href=\"http://example.com\">a</a>",
                 filter("<a href=\"http://example.com\">a</a>"));
  }

  @Test
  public void turnsUrlsIntoLinks()
  {
    // A trailing period or a following quote stays outside the generated link.
    assertEquals("see <a href=\"http://example.com/x\">http://example.com/x</a>.",
                 filter("see http://example.com/x."));
    assertEquals("see <a href=\"http://example.com/x\">http://example.com/x</a>\"quoted\"",
                 filter("see http://example.com/x\"quoted\""));
  }

  @Test
  public void closesTagsLeftOpen()
  {
    // Tags left open are closed in reverse order at the end.
    assertEquals("<i><b>open</b></i>", filter("<i><b>open"));
  }

  @Test
  public void escapeFormEscapesMarkup()
  {
    // escapeForm escapes less-than, ampersand and double quote, but leaves greater-than unchanged.
    assertEquals("&lt;b>&amp;&quot;", StructuredText.escapeForm("<b>&\""));
  }
}
