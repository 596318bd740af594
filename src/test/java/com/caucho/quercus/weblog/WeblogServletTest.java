/*
 * Drives the weblog jobs end to end by posting fields to /weblog/weblog through TestSite sessions
 * and checking the returned page. write, comment and thread build articles and comments through
 * the same job, then recover their ids by matching links on the resulting pages so later steps can
 * name them. Permission checks use a fresh ordinary user, an anonymous session, or a user given
 * the moderator role. Every test writes its own articles, since all share one site.
 */
package com.caucho.quercus.weblog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caucho.quercus.TestSite;
import com.caucho.quercus.TestSite.Page;
import com.caucho.quercus.TestSite.Session;
import com.caucho.quercus.user.RealmBean;

import java.util.Arrays;

import org.junit.Test;

/**
 * The weblog jobs, through /weblog/weblog from their pages.
 */
public class WeblogServletTest {
  /**
   * Writes an article in the first weblog and returns its id.
   */
  private static String write(Session session, String title, String body)
    throws Exception
  {
    // op Submit stores the article. The id is taken from the link whose text is the title.
    Page page = session.post("/weblog/weblog", "cmd", "add_article", "weblog_id", "1",
                             "article_title", title, "article_body", body, "op", "Submit");
    return page.find("article_id=(\\d+)\">" + title + "<");
  }

  /**
   * Posts a comment on the article, a reply when commentId is given.
   */
  private static Page comment(Session session, String articleId, String commentId,
                              String title, String body)
    throws Exception
  {
    // comment_id is the last pair. copyOf keeps 12 entries when commentId is null, so no
    // comment_id is sent; a reply keeps all 14.
    String[] form = { "cmd", "add_comment", "article_id", articleId, "sourcepage", "article",
                      "comment_title", title, "comment_body", body, "op", "Submit",
                      "comment_id", commentId };

    return session.post("/weblog/weblog", Arrays.copyOf(form, commentId == null ? 12 : 14));
  }

  /**
   * Returns the id of the comment with the title, as the article page links it.
   */
  private static String commentId(Page page, String title)
  {
    // (?s) lets .*? cross lines, and the lazy match takes the first comment_id after the bold
    // title.
    return page.find("(?s)<b>" + title + "</b>.*?comment_id=(\\d+)");
  }

  /**
   * Writes an article with one thread and returns the ids of both.
   */
  private static String[] thread(Session session, String title, String threadTitle)
    throws Exception
  {
    String id = write(session, title, "text");

    // The thread's id is read from the article page returned after the comment is posted.
    return new String[] { id, commentId(comment(session, id, null, threadTitle, "words"), threadTitle) };
  }

  @Test
  public void addArticle()
    throws Exception
  {
    Session session = TestSite.user("writer");
    String[] form = { "cmd", "add_article", "weblog_id", "1",
                      "article_title", "Spring notes", "article_body", "First <b>bloom</b>",
                      "op", "Preview" };

    // Preview shows the body with its HTML kept but does not publish, so the index still lacks the
    // title.
    Page page = session.post("/weblog/weblog", form);
    assertTrue(page.body, page.body.contains("First <b>bloom</b>"));
    assertFalse(session.get("/weblog/index.xtp").body.contains("Spring notes"));

    // An empty title is refused, then an empty body.
    page = session.post("/weblog/weblog", "cmd", "add_article", "weblog_id", "1",
                        "article_title", "", "article_body", "x", "op", "Submit");
    assertTrue(page.body, page.body.contains("Every article needs a title"));
    page = session.post("/weblog/weblog", "cmd", "add_article", "weblog_id", "1",
                        "article_title", "x", "article_body", "", "op", "Submit");
    assertTrue(page.body, page.body.contains("Every article needs a body"));
    // Index 9 is op. The submitting form from an anonymous session is refused.
    form[9] = "Submit";
    page = new Session().post("/weblog/weblog", form);
    assertTrue(page.body, page.body.contains("does not have permission to create articles"));

    page = session.post("/weblog/weblog", form);
    // The stored article appears as a heading link carrying its title.
    assertEquals("Spring notes", page.find("<h3><a href=\"article.xtp\\?article_id=\\d+\">([^<]*)<"));
  }

  @Test
  public void editArticle()
    throws Exception
  {
    Session owner = TestSite.user("editor");
    String id = write(owner, "Draft", "short");
    // 600 characters with B at position 511, the last character of a 512-character summary.
    String body = "a".repeat(511) + "B" + "C".repeat(88);

    // A different ordinary user may not edit.
    Page page = TestSite.user("other").post("/weblog/weblog", "cmd", "edit_article",
      "article_id", id, "article_title", "Taken", "article_body", "x", "op", "Submit");
    assertTrue(page.body, page.body.contains("does not have permission to edit"));

    // The edit page is fetched first to read the sourcepage hidden field, which the post must
    // carry. The response then shows the article titled Final.
    page = owner.get("/weblog/weblog?cmd=edit_article&article_id=" + id);
    page = owner.post("/weblog/weblog", "cmd", "edit_article", "article_id", id,
                      "sourcepage", page.find("name=\"sourcepage\" value=\"(\\w+)\""),
                      "article_title", "Final", "article_body", body, "op", "Submit");
    assertTrue(page.body, page.body.contains("<h1>Final</h1>"));

    // The index shows the summary cut right after B and followed by "...", so "BC" never appears.
    page = owner.get("/weblog/index.xtp");
    assertTrue(page.body, page.body.contains("aB..."));
    assertFalse(page.body, page.body.contains("BC"));
  }

  @Test
  public void deleteArticle()
    throws Exception
  {
    Session owner = TestSite.user("deleter");
    String[] ids = thread(owner, "Doomed", "Last words");
    String id = ids[0], commentId = ids[1];

    // A bystander may not delete, but a moderator may, and the title then leaves the returned
    // page.
    Page page = TestSite.user("bystander").post("/weblog/weblog", "cmd", "delete_article",
                                                "article_id", id, "op", "Delete");
    assertTrue(page.body, page.body.contains("does not have permission to delete this article"));

    page = TestSite.user("moderator", RealmBean.MODERATOR_ROLE)
      .post("/weblog/weblog", "cmd", "delete_article", "article_id", id, "op", "Delete");
    assertFalse(page.body, page.body.contains("Doomed"));
    // Afterwards, both the article page and editing its comment answer 500, so the comment went
    // with the article.
    assertEquals(500, owner.get("/weblog/article.xtp?article_id=" + id).status);
    assertEquals(500, owner.get("/weblog/weblog?cmd=edit_comment&comment_id=" + commentId).status);
  }

  @Test
  public void addComment()
    throws Exception
  {
    Session session = TestSite.user("commenter");
    String id = write(session, "Threads", "discuss");

    // A top-level comment needs both a title and a body.
    Page page = comment(session, id, null, "", "untitled");
    assertTrue(page.body, page.body.contains("must therefore submit a title"));
    page = comment(session, id, null, "Opening", "");
    assertTrue(page.body, page.body.contains("Every comment needs a body"));

    page = comment(session, id, null, "Opening", "first <i>word</i>");
    String parent = commentId(page, "Opening");
    // A reply from another user may have an empty title.
    comment(TestSite.user("replier"), id, parent, "", "an answer");
    page = comment(session, id, null, "Second", "another thread");

    // The regex checks nesting: the reply sits in a list inside Opening's item, both lists close,
    // and Second follows as a new top-level item.
    assertTrue(page.body, page.body.matches(
      "(?s).*<b>Opening</b>.*first <i>word</i>.*<ul>\\s*<li><b></b> by replier\\d+.*an answer"
      + ".*</ul></li>\\s*</ul></li>\\s*<li><b>Second</b>.*"));

    // Given only comment_id and no article_id, the reply still lands on its article's page.
    page = session.post("/weblog/weblog", "cmd", "add_comment", "comment_id", parent,
                        "sourcepage", "article", "comment_body", "a late answer", "op", "Submit");
    assertTrue(page.toString(), page.url.endsWith("article_id=" + id) && page.body.contains("a late answer"));
  }

  @Test
  public void editComment()
    throws Exception
  {
    Session session = TestSite.user("reviser");
    String[] ids = thread(session, "Revised", "Typo");
    String id = ids[0], commentId = ids[1];
    String[] form = { "cmd", "edit_comment", "article_id", id, "comment_id", commentId,
                      "sourcepage", "article", "comment_title", "", "comment_body", "the",
                      "op", "Submit" };

    Page page = session.post("/weblog/weblog", form);
    // An empty title on a thread's comment is refused, and the entered body is kept in the
    // textarea.
    assertTrue(page.body, page.body.contains("Every new comment in a thread needs a title"));
    assertTrue(page.body, page.body.contains("name=\"comment_body\" rows=\"10\" cols=\"70\">the<"));

    // Index 9 is comment_title. With a title set, the edit replaces both title and body, so the
    // old body "words" is gone.
    form[9] = "Fixed";
    page = session.post("/weblog/weblog", form);
    assertTrue(page.body, page.body.contains("<b>Fixed</b>"));
    assertFalse(page.body, page.body.contains("words"));

    // given only a reply's comment_id, the redirect finds the article through the reply's root
    String replyId = commentId(comment(session, id, commentId, "Re", "reply"), "Re");
    page = session.post("/weblog/weblog", "cmd", "edit_comment", "comment_id", replyId,
                        "sourcepage", "article", "comment_title", "Re", "comment_body", "amended",
                        "op", "Submit");
    assertTrue(page.url, page.url.endsWith("/weblog/article.xtp?article_id=" + id));
    assertTrue(page.body, page.body.contains("amended"));
  }

  @Test
  public void deleteComment()
    throws Exception
  {
    Session session = TestSite.user("retractor");
    String[] ids = thread(session, "Retracted", "Regret");
    String id = ids[0], commentId = ids[1];

    // The confirmation page supplies the sourcepage hidden field. After deletion, the article page
    // shows without the comment.
    Page page = session.get("/weblog/deletecomment.xtp?article_id=" + id
                            + "&comment_id=" + commentId);
    page = session.post("/weblog/weblog", "cmd", "delete_comment", "article_id", id,
                        "comment_id", commentId, "sourcepage",
                        page.find("name=\"sourcepage\" value=\"(\\w+)\""), "op", "Delete");
    assertTrue(page.body, page.body.contains("<h1>Retracted</h1>"));
    assertFalse(page.body, page.body.contains("Regret"));
  }

  @Test
  public void moderateArticle()
    throws Exception
  {
    String id = write(TestSite.user("ranked"), "Ranked", "text");
    String[] form = { "cmd", "moderate_article", "article_id", id, "sourcepage", "article",
                      "priority", "" + WeblogUtils.LOWEST_PRIORITY };

    // An ordinary user is refused, while a moderator sets Lowest, which the article page then
    // shows.
    Page page = TestSite.user("pretender").post("/weblog/weblog", form);
    assertTrue(page.body, page.body.contains("permission to change the priority of articles"));

    page = TestSite.user("ranker", RealmBean.MODERATOR_ROLE).post("/weblog/weblog", form);
    assertTrue(page.body, page.body.contains("priority Lowest</p>"));
  }

  @Test
  public void moderateComment()
    throws Exception
  {
    Session session = TestSite.user("quiet");
    String[] ids = thread(session, "Quiet", "Loud");
    String id = ids[0], commentId = ids[1];

    Page page = TestSite.user("hush", RealmBean.MODERATOR_ROLE)
      .post("/weblog/weblog", "cmd", "moderate_comment", "article_id", id,
            "comment_id", commentId, "sourcepage", "article",
            "priority", "" + WeblogUtils.NORMAL_PRIORITY);
    // [^\n]* keeps the priority on the same line as the comment's title.
    assertTrue(page.body, page.body.matches("(?s).*<b>Loud</b>[^\n]*priority Normal\n.*"));
  }

  @Test
  public void browse()
    throws Exception
  {
    Session session = TestSite.user("browsed");
    String id = write(session, "Browsed", "readable <b>text</b>");
    comment(session, id, null, "Seen", "by all");

    Session anonymous = new Session();
    // An anonymous visitor sees the article, its HTML body and a "1 comments" link on the index.
    Page page = anonymous.get("/weblog/index.xtp");
    assertTrue(page.body, page.body.matches(
      "(?s).*>Browsed</a></h3>.*readable <b>text</b>\\s*<p><a [^>]*>1 comments</a>.*"));

    // The article page shows the comment with its author, and no add-comment link for anonymous
    // visitors.
    page = anonymous.get("/weblog/article.xtp?article_id=" + id);
    assertTrue(page.body, page.body.contains("<b>Seen</b> by browsed"));
    assertFalse(page.body, page.body.contains("cmd=add_comment"));
  }
}
