/*
 * Turns user-written text into restricted HTML in one left-to-right pass, keeping the cursor,
 * output buffer and open-tag stack in fields that filter resets on each call. filter dispatches on
 * each character. Line breaks become paragraph breaks outside pre-like tags. '<' goes to startTag
 * or endTag, which pass listed tags through and escape the rest. ':' after a known scheme word
 * turns a bare URL into a link, and '&' keeps entity references but escapes stray ampersands.
 * copyTagAttributes disables handler, script and style attributes and links with other schemes by
 * prefixing "bogus-".
 */
package com.caucho.quercus.text;

import com.caucho.util.CharBuffer;
import com.caucho.util.IntMap;
import com.caucho.xml.XmlChar;

import java.util.ArrayList;

public class StructuredText extends TextFilter
{
  /**
   * Codes stored in allowedTags: empty tags pass through untracked, paired tags are pushed on
   * liveTags so they get closed, and pre-like tags also raise preDepth so line breaks inside them
   * are kept.
   */
  private static final int EMPTY_TAG = 1;
  private static final int PAIRED_TAG = 2;
  private static final int PRE_TAG = 3;
  
  public static String staticFilter(String value)
  {
    StructuredText filter = new StructuredText();

    return filter.filter(value);
  }

  /**
   * Escapes '<', '&' and '"' for use in a double-quoted attribute, leaving '>' and '\'' unchanged;
   * for example, a<"b" becomes a&lt;&quot;b&quot;.
   */
  public static String escapeForm(String value)
  {
    CharBuffer cb = CharBuffer.allocate();
    int len = value.length();

    for (int i = 0; i < len; i++) {
      char ch = value.charAt(i);

      if (ch == '<')
	cb.append("&lt;");
      else if (ch == '&')
	cb.append("&amp;");
      else if (ch == '"')
	cb.append("&quot;");
      else
	cb.append(ch);
    }

    return cb.close();
  }

  /**
   * Null input gives an empty string; all per-call state is reset below, so an instance can be
   * reused for later calls.
   */
  public String filter(String value)
  {
    if (value == null)
      return "";

    this.input = value;
    index = 0;
    specialLine = 0;
    preDepth = 0;
    liveTags = null;
    cb = CharBuffer.allocate();
    name = CharBuffer.allocate();

    int ch = read();
    
    while (ch >= 0) {
      switch (ch) {
      case '\r':
      case '\n':
	// Outside pre-like tags, startParagraph consumes the whole run of line breaks and returns the
	// next character, and continue skips the read below.
	if (preDepth == 0) {
	  ch = startParagraph(ch);
	  continue;
	}
	else {
	  cb.append((char) ch);
	  ch = read();
	}
	break;

      case '<':
	ch = startTag();
	break;

      case '>':
	cb.append("&gt;");
	ch = read();
	break;

      case ':':
	ch = convertLink();
	break;
	
      // Entity references are kept, so "&amp;" stays as is, while "a&b c" yields "a&amp;b c"
      // because the name b is not followed by ';'.
      case '&':
	cb.append('&');
	name.clear();
	for (ch = read(); XmlChar.isNameChar(ch); ch = read())
	  name.append((char) ch);

	if (ch == ';') {
	  cb.append(name);
	  cb.append(';');
	  ch = read();
	}
	else {
	  cb.append("amp;");
	  cb.append(name);
	}
	break;
	
      default:
	cb.append((char) ch);
	ch = read();
	break;
      }
    }

    // Paired tags still open at end of input are closed innermost first, so "<b><i>x" ends with
    // "</i></b>".
    for (int i = liveTags == null ? -1 : liveTags.size() - 1; i >= 0; i--) {
      String tag = (String) liveTags.get(i);
	
      cb.append("</");
      cb.append(tag);
      cb.append(">");
    }
    
    return cb.toString();
  }

  /**
   * Called after '<' is read. A tag is recognised only when its name ends at '>' or whitespace;
   * otherwise, or for unlisted names, the text is escaped and the stopping character is returned
   * for normal handling, so "<b/>" becomes "&lt;b/&gt;".
   */
  private int startTag()
  {
    int ch = read();

    if (ch == '/')
      return endTag();
    
    name.clear();

    while (XmlChar.isNameChar(ch)) {
      name.append((char) ch);
      
      ch = read();
    }

    if (ch == '>' || XmlChar.isWhitespace(ch)) {
      int code = allowedTags.get(name);
      
      switch (code) {
      case EMPTY_TAG:
	cb.append("<");
	cb.append(name);
	return copyTagAttributes(ch);
	
      case PAIRED_TAG:
	break;

      case PRE_TAG:
	preDepth++;
	break;
	
      default:
	cb.append("&lt;");
	cb.append(name);
	return ch;
      }

      String end = name.toString();
      if (liveTags == null)
	liveTags = new ArrayList<String>();
      
      liveTags.add(end);
      cb.append("<");
      cb.append(name);

      return copyTagAttributes(ch);
    }
    else {
      cb.append("&lt;");
      cb.append(name);
      return ch;
    }
  }

  /**
   * Pops liveTags down to and including the matching name, closing each popped tag; with b then i
   * open, "</b>" emits "</i></b>", and a name that is not open closes all of them.
   */
  private int endTag()
  {
    int ch = read();
    
    name.clear();

    while (XmlChar.isNameChar(ch)) {
      name.append((char) ch);
      
      ch = read();
    }

    if (ch == '>') {
      int code = allowedTags.get(name);
      
      switch (code) {
      case EMPTY_TAG:
	cb.append("</");
	cb.append(name);
	cb.append(">");
	return read();
	
      case PAIRED_TAG:
	break;
	
      case PRE_TAG:
	// Clamped so a stray closing pre-like tag does not leave preDepth negative.
	preDepth--;
	if (preDepth < 0)
	  preDepth = 0;
	break;
	
      default:
	cb.append("&lt;/");
	cb.append(name);
	return ch;
      }

      String end = name.toString();
      for (int i = liveTags == null ? -1 : liveTags.size() - 1; i >= 0; i--) {
	String tag = (String) liveTags.get(i);
	
	liveTags.remove(i);
	
	cb.append("</");
	cb.append(tag);
	cb.append(">");

	if (tag.equals(end))
	  return read();
      }

      return read();
    }
    else {
      cb.append("&lt;/");
      cb.append(name);
      return ch;
    }
  }
  
  /**
   * A CR LF pair counts as one break. One break becomes a newline, and a second break straight
   * after adds "<p>" with the rest of the run skipped, so "a\n\nb" gives "a\n<p>b".
   */
  private int startParagraph(int firstCh)
  {
    int ch = read();

    if (ch == '\n' && firstCh == '\r') {
      firstCh = '\n';
      ch = read();
    }
    
    cb.append('\n');

    if (ch == '\n' || ch == '\r' )
      cb.append("<p>");
    
    while (ch == '\n' || ch == '\r')
      ch = read();
    
    return ch;
  }

  /**
   * Copies attributes after a tag name up to '>' or end of input, lowercasing attribute names;
   * returns the character after '>', or -1 at end.
   */
  private int copyTagAttributes(int ch)
  {
    while (ch >= 0 && ch != '>') {
      for (; XmlChar.isWhitespace(ch); ch = read())
	cb.append((char) ch);

      name.clear();
      
      for (; XmlChar.isNameChar(ch); ch = read()) {
	if (Character.isUpperCase((char) ch))
	  ch = Character.toLowerCase((char) ch);
      
	name.append((char) ch);
      }

      int nameStart = cb.length();

      // Names starting with "on" and the names script and style are disabled by a "bogus-" prefix,
      // so onclick becomes bogus-onclick.
      if (name.startsWith("on") || name.equals("script") ||
	  name.equals("style"))
	cb.append("bogus-");

      cb.append(name);

      for (; XmlChar.isWhitespace(ch); ch = read())
	cb.append((char) ch);

      if (ch == '=') {
	cb.append((char) ch);

	for (ch = read(); XmlChar.isWhitespace(ch); ch = read())
	  cb.append((char) ch);

	int valueStart = cb.length();

	// Quoted values run to the matching quote; unquoted ones stop at whitespace, '>' or '/'.
	if (ch == '\'') {
	  cb.append('\'');
	  for (ch = read(); ch >= 0 && ch != '\''; ch = read())
	    cb.append((char) ch);
	  cb.append('\'');
	  ch = read();
	}
	else if (ch == '\"') {
	  cb.append('\"');
	  for (ch = read(); ch >= 0 && ch != '\"'; ch = read())
	    cb.append((char) ch);
	  cb.append('\"');
	  ch = read();
	}
	else {
	  for (; (ch >= 0 && ! XmlChar.isWhitespace(ch) &&
		  ch != '>' && ch != '/');
	       ch = read())
	    cb.append((char) ch);
	}

	// For href, src and action with a rejected scheme, the whole attribute from nameStart is
	// re-emitted with the prefix, so href="javascript:x" becomes bogus-href="javascript:x".
	if ((name.equals("href") || name.equals("src") ||
	     name.equals("action")) &&
	    ! isAllowedLink(cb.substring(valueStart))) {
	  String attr = cb.substring(nameStart);
	  cb.setLength(nameStart);
	  cb.append("bogus-");
	  cb.append(attr);
	}
      }
      else {
	cb.append((char) ch);
	ch = read();
      }
    }

    if (ch == '/') {
      cb.append('/');
      ch = read();
    }

    if (ch == '>') {
      cb.append('>');

      return read();
    }

    return ch;
  }

  /**
   * Builds a lowercased scheme from letters, digits, '+', '-' and '.' until ':'. At the colon only
   * http, https, ftp and mailto pass, so "JavaScript:x" fails, and '&' before any colon fails. Any
   * other character first, or no colon at all, means no scheme and passes, as with "/a:b".
   */
  private static boolean isAllowedLink(String value)
  {
    StringBuilder scheme = new StringBuilder();
    int i = 0;

    if (value.startsWith("'") || value.startsWith("\""))
      i = 1;

    for (; i < value.length(); i++) {
      char ch = value.charAt(i);

      if (ch <= ' ')
	continue;
      else if (ch == ':') {
	String s = scheme.toString();

	return (s.equals("http") || s.equals("https") ||
		s.equals("ftp") || s.equals("mailto"));
      }
      else if (Character.isLetterOrDigit(ch) ||
	       ch == '+' || ch == '-' || ch == '.')
	scheme.append(Character.toLowerCase(ch));
      else if (ch == '&')
	return false;
      else
	return true;
    }

    return true;
  }

  /**
   * Called on ':' before it is copied. Walks back over name characters in cb to find the word
   * before it; only http, https, ftp or mailto not preceded by a quote start a link, otherwise ':'
   * is copied as text.
   */
  private int convertLink()
  {   
    int j;

    for (j = cb.length() - 1;
	 j >= 0 && (XmlChar.isNameChar(cb.charAt(j)));
	 j--) {
    }

    String test = cb.substring(j + 1);
    
    if (test.equals("http") || 
        test.equals("https") || 
	test.equals("ftp") ||
	test.equals("mailto")) {
      if (j >= 0 && (cb.charAt(j) == '\'' || cb.charAt(j) == '\"')) {
        cb.append(':');
        return read();
      }
    }
    else {
      cb.append(':');
      return read();
    }

    name.clear();
    name.append(test);
    name.append(':');

    boolean hasChar = false;
    
    int ch = read();

    for (; (ch >= 0 && ! XmlChar.isWhitespace(ch) &&
            ch != '(' && ch != ')'
            && ch != '<' && ch != '>' && ch != '"'
	    && ch != '[' && ch != ']');
    
	 ch = read()) {
      hasChar = true;
      name.append((char) ch);
    }

    if (! hasChar) {
      cb.append(':');
      return ch;
    }

    cb.setLength(j + 1);

    char c = name.charAt(name.length() - 1);

    if (c == '.' || c == ',' || c == '!' || c == '?' || c == ';') {
      name.setLength(name.length() - 1);
      if (ch >= 0)
        unread();

      ch = c;
    }

    cb.append("<a href=\"");
    cb.append(name);
    cb.append("\">");
    cb.append(name);
    cb.append("</a>");

    return ch;
  }

  private int startLine(CharBuffer line)
  {
    if (line.length() == 0)
      return 0;

    char ch = line.charAt(0);
      
    if (line.length() < 2)
      return 0;

    int ch2 = line.charAt(1);

    if (ch2 != ' ')
      return 0;
      
    if (ch == 'b') {
      cb.append("<b>");
      specialLine = 'b';
      return 2;
    }
    else if (ch == 'i') {
      cb.append("<i>");
      specialLine = 'i';

      return 2;
    }
    else if (ch == 'c') {
      cb.append("<center>");
      specialLine = 'c';

      return 2;
    }
    else
      return 0;
  }
  
  private int startParagraph(int ch, boolean isFirst)
  {
    while (ch == '\r' || ch == '\n')
      ch = read();

    if (ch >= 0 && ! isFirst)
      cb.append("<p>");

    return ch;
  }

  private void addEnd(String end)
  {
    if (liveTags == null)
      liveTags = new ArrayList<String>();
    
    liveTags.add(end);
  }

  private int peek(int n)
  {
    if (index + n < input.length())
      return input.charAt(index + n);
    else
      return -1;
  }
  
  /**
   * Returns the next input character, or -1 at end of input, which ends every loop here.
   */
  private int read()
  {
    if (index < input.length()) {
      return input.charAt(index++);
    }
    else
      return -1;
  }

  private void unread()
  {
    if (index > 0)
      index--;
  }

  private static IntMap allowedTags = new IntMap();

  private String input;
  private int index;
  private CharBuffer cb;
  private CharBuffer name;
  private int specialLine;
  /**
   * Count of open pre-like tags; line breaks are kept as is only while it is above zero.
   */
  private int preDepth;
  /**
   * Stack of open paired and pre-like tag names, innermost last.
   */
  private ArrayList liveTags;

  static {
    allowedTags.put(new CharBuffer("a"), PAIRED_TAG);
    allowedTags.put(new CharBuffer("em"), PAIRED_TAG);
    allowedTags.put(new CharBuffer("it"), PAIRED_TAG);
    allowedTags.put(new CharBuffer("i"), PAIRED_TAG);
    allowedTags.put(new CharBuffer("tt"), PAIRED_TAG);
    allowedTags.put(new CharBuffer("code"), PAIRED_TAG);
    allowedTags.put(new CharBuffer("pre"), PRE_TAG);
    allowedTags.put(new CharBuffer("quote"), PRE_TAG);
    allowedTags.put(new CharBuffer("blockquote"), PRE_TAG);
    allowedTags.put(new CharBuffer("b"), PAIRED_TAG);
    allowedTags.put(new CharBuffer("ol"), PAIRED_TAG);
    allowedTags.put(new CharBuffer("ul"), PAIRED_TAG);

    allowedTags.put(new CharBuffer("br"), EMPTY_TAG);
    allowedTags.put(new CharBuffer("p"), EMPTY_TAG);
    allowedTags.put(new CharBuffer("hr"), EMPTY_TAG);
    allowedTags.put(new CharBuffer("li"), EMPTY_TAG);
  }
}
