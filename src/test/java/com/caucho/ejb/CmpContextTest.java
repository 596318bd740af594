/*
 * Checks container behavior the entity beans rely on, calling real homes from TestContainer
 * against the shared in-memory database. It covers six rules: a failed create leaves no row,
 * unique clashes reach the caller, protected rows refuse removal, removes cascade to children,
 * relation collections update through add and remove, and a changed field reruns the bean's
 * derived values. It also checks that a second database init creates nothing twice. All tests
 * share one database, so each makes its own rows with distinct emails and names.
 */
package com.caucho.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caucho.quercus.TestContainer;
import com.caucho.quercus.autofaq.AnswerHome;
import com.caucho.quercus.autofaq.Question;
import com.caucho.quercus.autofaq.QuestionHome;
import com.caucho.quercus.category.Category;
import com.caucho.quercus.category.CategoryHome;
import com.caucho.quercus.comment.Comment;
import com.caucho.quercus.comment.CommentHome;
import com.caucho.quercus.user.Policy;
import com.caucho.quercus.user.Realm;
import com.caucho.quercus.user.RealmHome;
import com.caucho.quercus.user.User;
import com.caucho.quercus.user.UserHome;
import com.caucho.quercus.weblog.Article;
import com.caucho.quercus.weblog.WeblogHome;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalObject;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

import org.junit.Test;

/**
 * The container's rules, through the program's own beans.
 */
public class CmpContextTest {
  private static UserHome users()
    throws Exception
  {
    return (UserHome) TestContainer.home("User");
  }

  @Test
  public void failedCreateLeavesNoRow()
    throws Exception
  {
    users().create("twice@example.com", "twice", "pw");

    try {
      // The second create repeats the email, so the unique constraint must surface as a
      // CreateException.
      users().create("twice@example.com", "other", "pw");
      fail("duplicate created");
    } catch (CreateException e) {
    }

    User next = users().create("next@example.com", "next", "pw");

    try {
      // The test takes the id just below next's as the one the failed create used; if that row had
      // stayed, this find would return it instead of throwing ObjectNotFoundException.
      users().findByPrimaryKey(next.getId() - 1);
      fail("row of the failed create is left");
    } catch (ObjectNotFoundException e) {
    }
  }

  @Test
  public void uniqueClashReachesCaller()
    throws Exception
  {
    User user = users().create("clash@example.com", "clash", "pw");

    try {
      users().create("clash2@example.com", "clash", "pw");
      fail("duplicate public name created");
    } catch (CreateException e) {
    }

    try {
      // setEmail declares no checked exception, so a taken email must come back as a
      // RuntimeException; the getter afterwards shows the bean kept its old value.
      user.setEmail("root");
      fail("duplicate email set");
    } catch (RuntimeException e) {
    }

    assertEquals("clash@example.com", user.getEmail());
  }

  @Test
  public void refusedRemoveLeavesRow()
    throws Exception
  {
    RealmHome realms = (RealmHome) TestContainer.home("Realm");
    Realm global = realms.getGlobal();
    Policy policy = global.getDefaultPolicy();
    User anonymous = users().getAnonymous();

    // The global realm, the anonymous user and the global default policy must each refuse remove
    // with a RemoveException.
    for (EJBLocalObject obj : new EJBLocalObject[] { global, anonymous, policy }) {
      try {
        obj.remove();
        fail(obj + " removed");
      } catch (RemoveException e) {
      }
    }

    // Each is refetched through the homes, not through the objects above, to show the rows are
    // still in the database.
    assertTrue(realms.findByPrimaryKey(1).isGlobalRealm());
    assertEquals("anonymous", users().findByEmail("anonymous").getEmail());
    assertEquals(policy, global.getDefaultPolicy());
  }

  @Test
  public void removeCascades()
    throws Exception
  {
    User owner = users().findByEmail("root");
    Category section = ((CategoryHome) TestContainer.home("Category"))
      .create("Cascade", null, owner);
    Question question = ((QuestionHome) TestContainer.home("Question"))
      .create("title", "body", section, owner);
    int answer = question.createAnswer(owner, "answer").getId();

    Article article = ((WeblogHome) TestContainer.home("Weblog")).findByPrimaryKey(1)
      .createArticle("title", "body", owner);
    Comment thread = article.reply("thread", "body", owner);
    // One comment plus a reply to it, so the cascade has to follow replies as well as the
    // article's own comments.
    int []comments = { thread.getId(), thread.reply("", "reply", owner).getId() };

    // Removing the question and the article must take their answers and comments with them, so
    // each later find must throw ObjectNotFoundException.
    question.remove();
    article.remove();

    try {
      ((AnswerHome) TestContainer.home("Answer")).findByPrimaryKey(answer);
      fail("answer left");
    } catch (ObjectNotFoundException e) {
    }

    for (int comment : comments) {
      try {
        ((CommentHome) TestContainer.home("Comment")).findByPrimaryKey(comment);
        fail("comment left");
      } catch (ObjectNotFoundException e) {
      }
    }
  }

  @Test
  public void collectionAddAndRemoveSetTheLink()
    throws Exception
  {
    CategoryHome home = (CategoryHome) TestContainer.home("Category");
    User owner = users().findByEmail("root");
    Category parent = home.create("Parent", null, owner);
    Category child = home.create("Child", null, owner);

    // add and remove on the relation collection must return true and change what a fresh
    // getChildren call reports.
    assertTrue(parent.getChildren().add(child));
    assertTrue(parent.getChildren().contains(child));
    assertEquals(1, parent.getChildren().size());

    assertTrue(parent.getChildren().remove(child));
    assertTrue(parent.getChildren().isEmpty());
  }

  @Test
  public void storeRunsAfterChangeAndRemovedRelationReadsNull()
    throws Exception
  {
    User owner = users().create("store@example.com", "store", "pw");
    Article article = ((WeblogHome) TestContainer.home("Weblog")).findByPrimaryKey(1)
      .createArticle("title", "short", owner);

    StringBuilder body = new StringBuilder();
    for (int i = 0; i < 600; i++)
      body.append('x');
    // The 600-character body replaces the short one.
    article.setBody(body.toString());

    // The summary is derived from the body when it changes, so after the setter it is already
    // recomputed and comes out shorter than the 600-character body.
    assertEquals(515, article.getSummary().length());

    // Once the owner is removed, the article's owner relation must read null.
    owner.remove();
    assertNull(article.getOwner());
  }

  @Test
  public void secondInitCreatesNothingTwice()
    throws Exception
  {
    // TestContainer.home has already run init once, so this is the second run, and it must not
    // create root again or print its password notice.
    String out = TestContainer.init();

    assertFalse(out, out.contains("default root password"));
    assertTrue(out, out.contains("Initialization complete"));

    // Counts the global realm's rows directly in the same in-memory database the container uses; a
    // second insert would make the count 2.
    try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:unit", "sa", "");
         ResultSet rs = conn.createStatement()
           .executeQuery("SELECT COUNT(*) FROM realm WHERE name = 'quercus:GlobalRealm'")) {
      rs.next();
      assertEquals(1, rs.getInt(1));
    }

    CategoryHome categories = (CategoryHome) TestContainer.home("Category");
    // Each of the two named categories still has exactly one child, so init did not add those
    // children again.
    assertEquals(1, categories.findByName("#quercus:faq").getChildren().size());
    assertEquals(1, categories.findByName("#quercus:bugtrack").getChildren().size());
  }
}
