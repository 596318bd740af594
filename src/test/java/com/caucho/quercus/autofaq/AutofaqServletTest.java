/*
 * Drives the FAQ servlet over HTTP through TestSite sessions, the way its page forms would.
 * Sections, questions and answers are added, edited, deleted, moderated and subscribed to, and
 * each test then reads the pages to see the effect. Helpers post to /faq/autofaq and pull ids out
 * of the answer page or its final URL after redirects. Because the whole run shares one site and
 * database, names carry a unique suffix and tests make their own users and sections. Refusals come
 * back as the form page with a message, not as an error status.
 */
package com.caucho.quercus.autofaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.caucho.quercus.TestSite;
import com.caucho.quercus.TestSite.Page;
import com.caucho.quercus.TestSite.Session;
import com.caucho.quercus.user.RealmBean;

import org.junit.Test;

/**
 * The FAQ jobs, through /faq/autofaq from their pages.
 */
public class AutofaqServletTest {
  /**
   * Counter behind unique, so two names made in the same nanosecond still differ.
   */
  private static int count;

  /**
   * A name no other test uses.
   */
  private static String unique(String prefix)
  {
    // The x keeps time and counter apart: time 12 with count 3 gives 12x3, while time 1 with count
    // 23 gives 1x23, where without it both would read 123.
    return prefix + System.nanoTime() + "x" + (++count);
  }

  /**
   * Posts a form to the FAQ servlet.
   */
  private static Page faq(Session session, String ...fields)
    throws Exception
  {
    return session.post("/faq/autofaq", fields);
  }

  /**
   * Adds a section as root and returns its id.
   */
  private static String section(String name)
    throws Exception
  {
    // Root adds the section, and its id is read from the link whose text is the name on the page
    // the post lands on.
    Page page = faq(TestSite.root(), "cmd", "add_section", "section_name", name, "op", "Submit");
    return page.find("section_id=(\\d+)\">" + name + "<");
  }

  /**
   * Asks a question in the section and returns the page it opens.
   */
  private static Page ask(Session session, String sectionId, String title)
    throws Exception
  {
    return faq(session, "cmd", "add_question", "section_id", sectionId,
               "question_title", title, "question_body", "Why " + title, "op", "Submit");
  }

  /**
   * The id of the question a page shows.
   */
  private static String questionId(Page page)
  {
    assertTrue(page.toString(), page.url.contains("question_id="));
    // The question page is reached by redirect, so the id is everything after question_id= in the
    // final URL.
    return page.url.replaceAll(".*question_id=", "");
  }

  /**
   * Asks a question with the title in a new section; returns its id.
   */
  private static String newQuestion(Session session, String title)
    throws Exception
  {
    return questionId(ask(session, section(unique("Section")), title));
  }

  /**
   * Answers the question and returns the answer's id.
   */
  private static String answer(Session session, String questionId, String body)
    throws Exception
  {
    Page page = faq(session, "cmd", "add_answer", "question_id", questionId,
                    "answer_body", body, "op", "Submit");
    // Each answer's anchor comes right before the div of its body, so matching the unique body
    // picks this answer's id out of all those on the page.
    String id = page.find("<a name=\"(\\d+)\"></a>\\s*<div>" + body + "</div>");
    assertNotNull(page.toString(), id);
    return id;
  }

  private static Page question(Session session, String questionId)
    throws Exception
  {
    return session.get("/faq/question.xtp?question_id=" + questionId);
  }

  @Test
  public void addSection()
    throws Exception
  {
    Session root = TestSite.root();
    String name = unique("Section");

    // The empty form shows the name field, an empty name is refused, Cancel returns to the
    // overview without creating anything, and only Submit makes the section appear.
    assertTrue(root.get("/faq/autofaq?cmd=add_section").body.contains("name=\"section_name\""));
    assertTrue(faq(root, "cmd", "add_section", "section_name", "",
                   "op", "Submit").body.contains("must have a name"));
    assertTrue(faq(root, "cmd", "add_section", "section_name", name,
                   "op", "Cancel").url.endsWith("/faq/overview.xtp"));
    assertFalse(root.get("/faq/overview.xtp").body.contains(name));

    faq(root, "cmd", "add_section", "section_name", name, "op", "Submit");
    assertTrue(root.get("/faq/overview.xtp").body.contains(name));
  }

  @Test
  public void editSection()
    throws Exception
  {
    Session root = TestSite.root();
    String id = section(unique("Old"));
    String name = unique("New");

    // An empty name is refused; after a valid edit, the overview's link for the same id carries
    // the new name.
    assertTrue(faq(root, "cmd", "edit_section", "section_id", id,
                   "section_name", "").body.contains("A section needs a name."));
    faq(root, "cmd", "edit_section", "section_id", id, "section_name", name);
    assertTrue(root.get("/faq/overview.xtp").body.contains("section_id=" + id + "\">" + name + "<"));
  }

  @Test
  public void deleteSection()
    throws Exception
  {
    String id = section(unique("Doomed"));

    faq(TestSite.root(), "cmd", "delete_section", "section_id", id);
    // The closing quote in the match keeps an id that is a prefix of another id from matching.
    assertFalse(TestSite.root().get("/faq/overview.xtp").body.contains("section_id=" + id + "\""));
  }

  @Test
  public void addQuestion()
    throws Exception
  {
    Session user = TestSite.user("asker");
    String sectionId = section(unique("Asks"));
    String title = unique("Title");

    // Preview renders the title but must not save it, so the section page still lacks it.
    Page preview = faq(user, "cmd", "add_question", "section_id", sectionId,
                       "question_title", title, "question_body", "", "op", "Preview");
    assertTrue(preview.body.contains("<h2>" + title + "</h2>"));
    assertFalse(user.get("/faq/section.xtp?section_id=" + sectionId).body.contains(title));
    assertTrue(ask(user, sectionId, "").body.contains("All questions need a title"));
    // A new Session has no login, so it acts as the anonymous user, who may not ask.
    assertTrue(ask(new Session(), sectionId, title).body.contains("does not have permission"));

    Page page = ask(user, sectionId, title);
    assertTrue(page.body.contains("<h1>" + title + "</h1>"));
    // Asking the same title again in the section is refused as a duplicate.
    assertTrue(ask(user, sectionId, title).body.contains("Duplicate question"));
    assertTrue(user.get("/faq/section.xtp?section_id=" + sectionId).body
               .contains("question_id=" + questionId(page) + "\">" + title));
  }

  @Test
  public void editQuestion()
    throws Exception
  {
    Session owner = TestSite.user("owner");
    String id = newQuestion(owner, unique("Q"));
    String title = unique("Edited");

    faq(owner, "cmd", "edit_question", "question_id", id,
        "question_title", title, "question_body", "b", "op", "Submit");
    assertTrue(question(owner, id).body.contains("<h1>" + title + "</h1>"));

    // A moderator, not only the owner, may edit; the role index comes from RealmBean.
    faq(TestSite.user("mod", RealmBean.MODERATOR_ROLE), "cmd", "edit_question",
        "question_id", id, "question_title", title + "m", "question_body", "b", "op", "Submit");
    assertTrue(question(owner, id).body.contains("<h1>" + title + "m</h1>"));

    // the form's title field, read as a browser reads it, keeps a quote
    id = newQuestion(owner, "What does \"CMP\" mean?");
    // The field comes back HTML-escaped; posting it back with &quot; unescaped, as a browser
    // would, must keep the quotes intact instead of escaping them twice.
    String field = faq(owner, "cmd", "edit_question", "question_id", id)
      .find("name=\"question_title\" size=\"70\" value=\"([^\"]*)\"");
    faq(owner, "cmd", "edit_question", "question_id", id,
        "question_title", field.replace("&quot;", "\""), "question_body", "b2", "op", "Submit");
    assertTrue(question(owner, id).body.contains("<h1>What does \"CMP\" mean?</h1>"));
  }

  @Test
  public void deleteQuestion()
    throws Exception
  {
    Session owner = TestSite.user("owner");
    String sectionId = section(unique("Deletes"));
    String id = questionId(ask(owner, sectionId, unique("Q")));
    String answerId = answer(owner, id, unique("A"));

    Page page = faq(owner, "cmd", "delete_question", "question_id", id, "op", "Delete");
    // Deleting redirects to the question's section.
    assertTrue(page.url.endsWith("section.xtp?section_id=" + sectionId));
    // Pages for both the question and its answer now fail with 500, showing the answer went with
    // the question.
    assertEquals(500, question(owner, id).status);
    assertEquals(500, owner.get("/faq/deleteanswer.xtp?answer_id=" + answerId).status);
  }

  @Test
  public void addAnswer()
    throws Exception
  {
    Session owner = TestSite.user("owner");
    Session follower = TestSite.user("follower");
    String id = newQuestion(owner, unique("Q"));
    String body = unique("Answer");
    // The follower subscribes before the answer is posted, so the notification mail goes to them.
    faq(follower, "cmd", "subscribe_question", "question_id", id);

    assertTrue(faq(owner, "cmd", "add_answer", "question_id", id, "answer_body", "",
                   "op", "Submit").body.contains("All answers need a body"));
    answer(owner, id, body);
    assertTrue(faq(owner, "cmd", "add_answer", "question_id", id, "answer_body", body,
                   "op", "Submit").body.contains("Duplicate answer"));

    // The mail is found by the unique answer body; it must be addressed to the follower and link
    // to the question page.
    String mail = TestSite.mails().stream().filter(m -> m.contains(body)).findFirst().get();
    assertTrue(mail, mail.startsWith("To: " + follower.name + "@example.com\n"));
    assertTrue(mail, mail.contains("/faq/question.xtp?question_id=" + id + "\n"));
  }

  @Test
  public void editAnswer()
    throws Exception
  {
    Session owner = TestSite.user("owner");
    String id = newQuestion(owner, unique("Q"));
    String answerId = answer(owner, id, unique("A"));
    String body = unique("Edited");

    faq(owner, "cmd", "edit_answer", "answer_id", answerId, "answer_body", body, "op", "Submit");
    assertTrue(question(owner, id).body.contains("<div>" + body + "</div>"));
  }

  @Test
  public void deleteAnswer()
    throws Exception
  {
    Session owner = TestSite.user("owner");
    String id = newQuestion(owner, unique("Q"));
    String body = unique("A");
    String answerId = answer(owner, id, body);

    faq(owner, "cmd", "delete_answer", "answer_id", answerId, "question_id", id, "op", "Delete");
    assertFalse(question(owner, id).body.contains(body));
  }

  @Test
  public void moderateAnswer()
    throws Exception
  {
    Session root = TestSite.root();
    String id = newQuestion(root, unique("Q"));
    String first = answer(root, id, unique("First"));
    String second = answer(root, id, unique("Second"));

    // Both answers are set to priority 0 in turn: the second becomes the highest and shows first,
    // while the first is pushed down and shows priority 1.
    faq(root, "cmd", "moderate_answer", "answer_id", first, "question_id", id, "priority", "0");
    faq(root, "cmd", "moderate_answer", "answer_id", second, "question_id", id, "priority", "0");
    String body = question(root, id).body;
    assertTrue(body.indexOf("name=\"" + second + "\"") < body.indexOf("name=\"" + first + "\""));
    assertTrue(body.matches("(?s).*name=\"" + second + "\".*?priority Highest.*"
                            + "name=\"" + first + "\".*?priority 1\\n.*"));
  }

  @Test
  public void moderateQuestion()
    throws Exception
  {
    Session root = TestSite.root();
    String id = newQuestion(root, unique("Q"));
    String to = section(unique("To"));

    // The question is moved to another section at priority 2, and the target section's row for it
    // shows 2.
    faq(root, "cmd", "moderate_question", "question_id", id, "section_id", to, "priority", "2");
    Page page = root.get("/faq/section.xtp?section_id=" + to);
    assertTrue(page.body, page.body.matches("(?s).*question_id=" + id + "\".*?<td>2</td>.*"));
  }

  /**
   * Subscribes the user to a new question with the title; returns its id.
   */
  private static String subscribe(Session user, String title)
    throws Exception
  {
    String id = newQuestion(TestSite.root(), title);
    faq(user, "cmd", "subscribe_question", "question_id", id);
    return id;
  }

  @Test
  public void subscribeQuestion()
    throws Exception
  {
    Session user = TestSite.user("reader");
    String title = unique("Q");
    String id = subscribe(user, title);

    assertTrue(user.get("/faq/subscribed_questions.xtp").body.contains(title));
    // A session with no login is refused with a message, not an error status.
    assertTrue(faq(new Session(), "cmd", "subscribe_question", "question_id", id)
               .body.contains("anonymous user cannot subscribe"));
  }

  @Test
  public void unsubscribeQuestion()
    throws Exception
  {
    Session user = TestSite.user("reader");
    String title = unique("Q");

    // sourcepage=subscribed sends the redirect back to the subscribed list, which must no longer
    // hold the title.
    Page page = faq(user, "cmd", "unsubscribe_question", "question_id", subscribe(user, title),
                    "sourcepage", "subscribed");
    assertTrue(page.url.endsWith("/faq/subscribed_questions.xtp"));
    assertFalse(page.body.contains(title));
  }

  @Test
  public void browse()
    throws Exception
  {
    Session root = TestSite.root();
    String name = unique("Browse");
    String sectionId = section(name);
    String title = unique("Q");
    String id = questionId(ask(root, sectionId, title));
    String low = unique("Low");
    faq(root, "cmd", "moderate_answer", "answer_id", answer(root, id, low),
        "question_id", id, "priority", "8");

    assertTrue(root.get("/faq/overview.xtp").body.contains(name));
    assertTrue(root.get("/faq/section.xtp?section_id=" + sectionId).body.contains(title));
    // At priority level 5, the selector's default, the answer moderated to 8 is hidden; asking for
    // level 8 shows it.
    assertFalse(root.get("/faq/question.xtp?question_id=" + id + "&priority_level=5").body.contains(low));
    assertTrue(question(root, id).body.contains("value=\"5\" selected"));
    assertTrue(root.get("/faq/question.xtp?question_id=" + id + "&priority_level=8").body.contains(low));
  }

  /**
   * The form's page again, with the refusal.
   */
  private static void refused(Page page, String message)
  {
    // A refusal re-renders the form with status 200 rather than an error code.
    assertEquals(page.toString(), 200, page.status);
    assertTrue(page.toString(), page.body.contains(message));
  }

  /**
   * A user who is neither owner, moderator nor administrator can't edit or
   * delete another user's question or answer.
   */
  @Test
  public void othersRefused()
    throws Exception
  {
    Session owner = TestSite.user("owner");
    Session other = TestSite.user("other");
    String title = unique("Q");
    String id = newQuestion(owner, title);
    String body = unique("A");
    String answerId = answer(owner, id, body);

    // Each of the four actions is refused with its own message, and afterward the question and
    // answer are unchanged.
    refused(faq(other, "cmd", "edit_question", "question_id", id, "question_title", "x",
                "op", "Submit"), "permission to edit the question");
    refused(faq(other, "cmd", "delete_question", "question_id", id, "op", "Delete"),
            "permission to delete the question");
    refused(faq(other, "cmd", "edit_answer", "answer_id", answerId, "answer_body", "x",
                "op", "Submit"), "permission to edit the answer");
    refused(faq(other, "cmd", "delete_answer", "answer_id", answerId, "op", "Delete"),
            "permission to delete this answer");
    Page page = question(owner, id);
    assertTrue(page.body.contains("<h1>" + title + "</h1>") && page.body.contains(body));
  }
}
