/*
 * Checks weblog rules on beans from TestContainer: priority names, article summaries, the comment
 * tree under an article, and WeblogException's messages. write adds a new article titled rules to
 * weblog 1 on each call, so tests never share articles.
 */
package com.caucho.quercus.weblog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caucho.quercus.TestContainer;
import com.caucho.quercus.comment.Comment;
import com.caucho.quercus.comment.CommentHome;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.ObjectNotFoundException;

import org.junit.Test;

/**
 * The rules the weblog jobs rest on, through the beans.
 */
public class WeblogRulesTest {
  private static Article write(String body)
    throws Exception
  {
    Weblog weblog = ((WeblogHome) TestContainer.home("Weblog")).findByPrimaryKey(1);

    return weblog.createArticle("rules", body, null);
  }

  @Test
  public void priorityNamesAndRefusals()
    throws Exception
  {
    assertEquals("Highest", WeblogUtils.getPriorityName(WeblogUtils.HIGHEST_PRIORITY));
    assertEquals("Normal", WeblogUtils.getPriorityName(WeblogUtils.NORMAL_PRIORITY));
    assertEquals("Lowest", WeblogUtils.getPriorityName(WeblogUtils.LOWEST_PRIORITY));

    // -1 and 11 fall outside the named priorities and are refused with exactly this message.
    for (int priority : new int[] { -1, 11 }) {
      try {
        WeblogUtils.getPriorityName(priority);
        fail("priority " + priority);
      } catch (WeblogException e) {
        assertEquals("no such priority: " + priority, e.getMessage());
      }
    }
  }

  @Test
  public void summaryFromLongBodies()
    throws Exception
  {
    // 600 characters, with y at position 511, so a 512-character cut ends on y.
    String body = "x".repeat(511) + "y" + "z".repeat(88);

    // A 511-character body gives no summary. A 512-character body gives all 512 plus "...", and a
    // 600-character body is cut to its first 512 plus "...". Setting a short body clears the
    // summary again.
    assertNull(write(body.substring(0, 511)).getSummary());
    assertEquals(body.substring(0, 512) + "...", write(body.substring(0, 512)).getSummary());
    Article shortened = write(body);
    assertEquals(body.substring(0, 512) + "...", shortened.getSummary());
    shortened.setBody("Alpha, short again");
    assertNull(shortened.getSummary());
  }

  @Test
  public void commentsBeforeAndAfterTheFirstReply()
    throws Exception
  {
    Article article = write("commented");

    assertTrue(article.getTopLevelComments().isEmpty());
    assertEquals(0, article.getComments().size());
    // An article with no comments has no comment root.
    assertNull(article.getCommentRoot());

    // The first reply creates the root, whose object id is the article's id. The root is not
    // counted, so the thread and the reply make 2, and the reply shares the article's root.
    Comment thread = article.reply("thread", "first", null);
    Comment reply = thread.reply("", "answer", null);

    assertEquals(article.getId(), article.getCommentRoot().getObjectId());
    assertEquals(List.of(thread), new ArrayList(article.getTopLevelComments()));
    assertEquals(2, article.getComments().size());
    assertEquals(1, thread.getChildren().size());
    assertEquals(article.getCommentRoot(), reply.getRoot());

    // removing the article takes the root, the thread and the reply, each once
    CommentHome comments = (CommentHome) TestContainer.home("Comment");
    // Ids are read before remove. After it, each lookup must throw ObjectNotFoundException.
    int[] ids = { thread.getId(), reply.getId() };
    article.remove();
    for (int id : ids) {
      try {
        comments.findByPrimaryKey(id);
        fail("comment " + id + " left");
      } catch (ObjectNotFoundException e) {
      }
    }
  }

  @Test
  public void exceptionMessageAndRootCause()
  {
    // With a cause, getMessage gives the cause's message, and toString embeds the cause's own
    // toString.
    WeblogException plain = new WeblogException("plain");
    WeblogException wrapped = new WeblogException("outer", new IllegalStateException("inner"));

    assertEquals("plain", plain.getMessage());
    assertEquals("com.caucho.quercus.weblog.WeblogException: plain", plain.toString());
    assertEquals("inner", wrapped.getMessage());
    assertEquals("com.caucho.quercus.weblog.WeblogException: java.lang.IllegalStateException: inner",
                 wrapped.toString());
  }
}
