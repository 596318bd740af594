/*
 * Drives the bug tracker end to end over HTTP through TestSite sessions: it posts forms to the
 * servlet and checks the HTML that comes back. Each test makes its own users, and their names go
 * into titles and category names so the checks match only that test's data. Helpers file reports,
 * submit edits and comments, and pull ids out of page HTML with a regex whose first group is the
 * id. Later steps feed these ids back in query strings or form fields. Category ids are never
 * hard-coded; general() reads the id of General from the manage page each time.
 */
package com.caucho.quercus.bugtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.caucho.quercus.TestSite;
import com.caucho.quercus.TestSite.Page;
import com.caucho.quercus.TestSite.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The bug tracker jobs, through /bugtrack/bugtrack from their pages.
 */
public class BugtrackServletTest {
  /**
   * Every write command goes to this path, while reading pages use the .xtp paths.
   */
  private static final String SERVLET = "/bugtrack/bugtrack";

  @Test
  public void composeBugreport()
    throws Exception
  {
    Session owner = TestSite.user("reporter");
    Session other = TestSite.user("other");
    String title = "Crash of " + owner.name;

    // Preview shows the title as a heading but stores nothing, so the index must not list it yet.
    Page page = owner.post(SERVLET, "cmd", "compose_bugreport", "op", "Preview",
                           "bugreport_title", title, "bugreport_body", "It *crashes*");
    assertTrue(page.body, page.body.contains("<h2>" + title + "</h2>"));
    assertFalse(index(owner).contains(title));

    // Round i blanks one field: 0 the title, 1 the body, 2 sends no_category in place of
    // category_id, 3 the versions. Each round must show error fragment i.
    String []errors = { "need a title", "need a body", "identify the category",
                        "indicate in which versions" };
    for (int i = 0; i < errors.length; i++) {
      page = owner.post(SERVLET, "cmd", "compose_bugreport", "op", "Submit",
                        "bugreport_title", i == 0 ? "" : "x", "bugreport_body", i == 1 ? "" : "x",
                        i == 2 ? "no_category" : "category_id", general(),
                        "bugreport_versions", i == 3 ? "" : "x");
      assertTrue(page.body, page.body.contains(errors[i]));
    }

    file(owner, title, general());
    String body = index(owner);
    // The index row must show the title link, General, (new) and Normal in that order, with only
    // whitespace between the cells.
    assertNotNull(body, find(body, title + "</a></td>\\s*<td>General</td>\\s*"
                               + "<td>(new)</td>\\s*<td>Normal</td>"));

    // The extra confidential pair is added through varargs. The owner sees the Confidential
    // policy, while the other user is refused and the title is hidden from their index.
    String secret = file(owner, "Hole of " + owner.name, general(), "confidential", "yes");
    assertTrue(view(owner, secret).contains("<td>Confidential</td>"));
    assertTrue(view(other, secret).contains("does not have permission to read"));
    assertFalse(index(other).contains("Hole of " + owner.name));
  }

  @Test
  public void editBugreport()
    throws Exception
  {
    Session owner = TestSite.user("editor");
    Session root = TestSite.root();
    String id = file(owner, "Edit of " + owner.name, general());
    String other = addCategory("Other of " + owner.name);

    // The owner's status 4 is not applied, because the page still shows new, but the title,
    // category, broken versions and body all take effect.
    Page page = edit(owner, id, other, "bugreport_status", "4");
    assertTrue(page.body, page.body.contains("<h1>New title</h1>"));
    assertTrue(page.body, page.body.contains("<td>Other of " + owner.name + "</td>"));
    assertTrue(page.body, page.body.contains("<td>1.0, 2.0</td>"));
    assertTrue(page.body, page.body.contains("<p>New body</p>"));
    assertTrue(page.body, page.body.contains("<td>new</td>"));

    // A developer name that matches no user is refused with an error on the page.
    page = edit(root, id, general(), "developer", "nobody " + owner.name);
    assertTrue(page.body, page.body.contains("Cannot find a user to match developer name"));

    // Reads the option value of the Confidential policy from the edit form's select instead of
    // assuming its id.
    String confidential = find(root.get(SERVLET + "?cmd=edit_bugreport&bugreport_id=" + id).body,
                               "value=\"(\\d+)\" >Confidential<");
    // As root, status 4 shows as fixed and priority 0 as Super High, matching the priority texts
    // checked in the bean test.
    page = edit(root, id, general(), "bugreport_status", "4", "bugreport_priority", "0",
                "bugreport_version_fixed", "2.1", "bugreport_summary", "Fixed by a patch",
                "developer", owner.name, "policy_id", confidential, "set_fixeddate", "on");
    for (String text : new String[] { "<td>fixed</td>", "<td>Super High</td>", "<td>2.1</td>",
                                      "<p>Fixed by a patch</p>", "<td>" + owner.name + "</td>",
                                      "<td>Confidential</td>" })
      assertTrue(text + "\n" + page.body, page.body.contains(text));
    // set_fixeddate adds a Fixed row whose cell starts with two words and a number, in the form of
    // a date.
    assertNotNull(page.body, find(page.body, "<td>Fixed</td><td>(\\w+ \\w+ \\d+)"));
  }

  @Test
  public void deleteBugreport()
    throws Exception
  {
    Session owner = TestSite.user("deleter");
    Session other = TestSite.user("bystander");
    String first = file(owner, "First of " + owner.name, general());
    String second = file(owner, "Second of " + owner.name, general());
    // A comment on the first report lets the test check that deleting the report also removes its
    // comments.
    comment(other, first, "0", "Comment of " + other.name);
    String commentId = commentId(view(other, first), "Comment of " + other.name);

    Page page = other.post(SERVLET, "cmd", "delete_bugreport", "bugreport_id", first);
    assertTrue(page.body, page.body.contains("does not have permission to delete this bugreport"));

    // The session made with an extra argument of 3 deletes the first report, and the owner deletes
    // the second.
    TestSite.user("moderator", 3).post(SERVLET, "cmd", "delete_bugreport", "bugreport_id", first);
    owner.post(SERVLET, "cmd", "delete_bugreport", "bugreport_id", second);
    String body = index(owner);
    assertFalse(body, body.contains("First of " + owner.name) || body.contains("Second of " + owner.name));
    // With the report gone, asking to edit its comment reports the comment as not found.
    page = other.get(SERVLET + "?cmd=edit_comment&source=view&comment_id=" + commentId);
    assertTrue(page.body, page.body.contains("BugreportComment " + commentId + " not found"));
  }

  @Test
  public void addComment()
    throws Exception
  {
    Session owner = TestSite.user("bugowner");
    Session user = TestSite.user("commenter");
    Session moderator = TestSite.user("developer", 3);
    String id = file(owner, "Commented of " + owner.name, general());

    // An empty comment body is refused.
    assertTrue(comment(user, id, "0", "").body.contains("All comments need a body"));
    // A plain user cannot create type 1, and the session made with 3 cannot create type 2; each
    // then creates the type it may.
    assertTrue(comment(user, id, "1", "x").body.contains("permission to create a comment of type"));
    assertTrue(comment(moderator, id, "2", "x").body.contains("permission to create a comment of type"));
    comment(user, id, "0", "User note");
    comment(moderator, id, "1", "Developer note");
    comment(TestSite.root(), id, "2", "Secret note");

    String body = view(user, id);
    assertTrue(body, body.contains("User note") && body.contains("Developer note"));
    assertFalse(body, body.contains("Secret note"));
    // A new Session has no login, so this checks anonymous reading: the user note is shown and the
    // secret note is hidden.
    body = view(new Session(), id);
    assertTrue(body, body.contains("User note"));
    assertFalse(body, body.contains("Secret note"));
    assertTrue(view(TestSite.root(), id).contains("Secret note"));
  }

  @Test
  public void editComment()
    throws Exception
  {
    Session owner = TestSite.user("noter");
    String commentId = note(owner, "Old note");

    // A user who did not write the comment is refused.
    Page page = editComment(TestSite.user("stranger"), commentId, "0", "Stranger note");
    assertTrue(page.body, page.body.contains("does not have permission to edit this comment"));

    // The owner's request for type 2 is not applied, so the comment stays a user comment, but its
    // new text is saved.
    page = editComment(owner, commentId, "2", "New note");
    assertTrue(page.body, page.body.contains("User Comment by " + owner.name));
    assertTrue(page.body, page.body.contains("<p>New note</p>"));

    // Root can change the type to developer, and the author shown stays the owner.
    page = editComment(TestSite.root(), commentId, "1", "New note");
    assertTrue(page.body, page.body.contains("Developer Comment by " + owner.name));
  }

  @Test
  public void deleteComment()
    throws Exception
  {
    Session owner = TestSite.user("unnoter");
    String commentId = note(owner, "Passing note");

    // Another user's delete request is refused.
    Page page = TestSite.user("stranger").post(SERVLET, "cmd", "delete_comment",
                                               "comment_id", commentId);
    assertTrue(page.body, page.body.contains("does not have permission to delete this comment"));

    page = owner.post(SERVLET, "cmd", "delete_comment", "comment_id", commentId);
    assertFalse(page.body, page.body.contains("Passing note"));
  }

  @Test
  public void addCategory()
    throws Exception
  {
    // An empty name is refused even for root, before any rights question.
    Page page = TestSite.root().post(SERVLET, "cmd", "add_category", "category_name", "");
    assertTrue(page.body, page.body.contains("All categories need to have a name"));
    page = TestSite.user("adder").post(SERVLET, "cmd", "add_category", "category_name", "Refused");
    assertTrue(page.body, page.body.contains("does not have permission to add a category"));
    // The refused name must not appear as link text, so nothing was stored.
    assertFalse(page.body, page.body.contains("Refused<"));

    // The helper itself asserts that the new category's link appears.
    addCategory("Added category");
  }

  @Test
  public void editCategory()
    throws Exception
  {
    Session root = TestSite.root();
    String id = addCategory("Category to rename");

    // The edit form shows the current name as the input value.
    Page page = root.get(SERVLET + "?cmd=edit_category&category_id=" + id);
    assertTrue(page.body, page.body.contains("value=\"Category to rename\""));
    page = root.post(SERVLET, "cmd", "edit_category", "category_id", id, "op", "Submit",
                     "category_name", "");
    assertTrue(page.body, page.body.contains("All categories need to have a name"));
    page = TestSite.user("renamer").post(SERVLET, "cmd", "edit_category", "category_id", id,
                                         "op", "Submit", "category_name", "Refused");
    assertTrue(page.body, page.body.contains("does not have permission to edit category"));

    page = root.post(SERVLET, "cmd", "edit_category", "category_id", id, "op", "Submit",
                     "category_name", "Renamed category");
    // Renaming keeps the same id, read back from the link that now shows the new name.
    assertEquals(id, find(page.body, "category_id=(\\d+)\">Renamed category<"));
  }

  @Test
  public void deleteCategory()
    throws Exception
  {
    String id = addCategory("Category to delete");

    // Delete is a plain GET; a refused user still sees the category listed.
    Page page = TestSite.user("remover").get(SERVLET + "?cmd=delete_category&category_id=" + id);
    assertTrue(page.body, page.body.contains("does not have permission to delete a category"));
    assertTrue(page.body, page.body.contains("Category to delete"));

    page = TestSite.root().get(SERVLET + "?cmd=delete_category&category_id=" + id);
    assertFalse(page.body, page.body.contains("Category to delete"));
  }

  @Test
  public void browse()
    throws Exception
  {
    Session user = TestSite.user("browser");
    String category = addCategory("Browsed of " + user.name);
    file(user, "Older of " + user.name, category);
    String newer = file(user, "Newer of " + user.name, category);

    String body = index(user);
    // The index lists reports newest first, so the newer title comes before the older one.
    assertTrue(body, body.indexOf("Newer of " + user.name) < body.indexOf("Older of " + user.name));
    body = user.get("/bugtrack/index.xtp?category_id=" + category).body;
    assertTrue(body, body.contains("Newer of " + user.name) && body.contains("Older of " + user.name));
    // Filtering by the new category shows both reports and no row in General.
    assertFalse(body, body.contains("General</td>"));
    body = user.get("/bugtrack/index.xtp?category_id=" + general()).body;
    assertFalse(body, body.contains("Newer of " + user.name));
    // An anonymous visitor can read the body, which file() sets to About followed by the title.
    assertTrue(view(new Session(), newer).contains("<p>About Newer of " + user.name + "</p>"));
  }

  /**
   * Files a report as the session's user and returns its id.
   */
  private static String file(Session session, String title, String categoryId, String ...more)
    throws Exception
  {
    // The form is a list of name and value pairs; it is copied into an ArrayList because List.of
    // cannot be changed and the extras are appended.
    List<String> form = new ArrayList<String>(List.of("cmd", "compose_bugreport", "op", "Submit",
                                                      "bugreport_title", title,
                                                      "bugreport_body", "About " + title,
                                                      "category_id", categoryId,
                                                      "bugreport_versions", "1.0"));
    form.addAll(List.of(more));
    Page page = session.post(SERVLET, form.toArray(new String[0]));

    // Returns the id from the link whose text is the title, or null if the submit did not list it.
    return find(page.body, "bugreport_id=(\\d+)\">" + title + "<");
  }

  /**
   * Submits the edit form with new title, body and versions, the category
   * and the given fields; these come first, so they win over the default policy.
   */
  private static Page edit(Session session, String id, String categoryId, String ...more)
    throws Exception
  {
    // Starting with the caller's pairs puts them ahead of the fixed ones, so a name given twice,
    // such as policy_id, appears first in the request.
    List<String> form = new ArrayList<String>(List.of(more));
    form.addAll(List.of("cmd", "edit_bugreport", "op", "Submit", "bugreport_id", id,
                        "source", "view", "bugreport_title", "New title",
                        "bugreport_body", "New body", "category_id", categoryId,
                        "bugreport_broken_versions", "1.0, 2.0", "policy_id", "1"));

    return session.post(SERVLET, form.toArray(new String[0]));
  }

  /**
   * Files a report and comments on it as the session's user; returns the
   * comment's id.
   */
  private static String note(Session session, String body)
    throws Exception
  {
    // Files in General and adds a type 0 comment, which the owner is allowed to create.
    String id = file(session, "Noted of " + session.name, general());
    comment(session, id, "0", body);

    // The comment id is read from the edit link that follows the comment's text in the view.
    return commentId(view(session, id), body);
  }

  private static Page comment(Session session, String id, String type, String body)
    throws Exception
  {
    return session.post(SERVLET, "cmd", "add_comment", "op", "Submit", "bugreport_id", id,
                        "comment_type", type, "comment_body", body);
  }

  private static Page editComment(Session session, String id, String type, String body)
    throws Exception
  {
    return session.post(SERVLET, "cmd", "edit_comment", "op", "Submit", "source", "view",
                        "comment_id", id, "comment_type", type, "comment_body", body);
  }

  private static String commentId(String view, String body)
  {
    // Matches the comment's paragraph followed by its edit link; group 1 is the comment id.
    return find(view, "<p>" + body + "</p>\\s*<p><a href=\"bugtrack\\?cmd=edit_comment&comment_id=(\\d+)");
  }

  /**
   * Adds a category as root and returns its id.
   */
  private static String addCategory(String name)
    throws Exception
  {
    Page page = TestSite.root().post(SERVLET, "cmd", "add_category", "category_name", name);
    String id = find(page.body, "category_id=(\\d+)\">" + name + "<");
    // If the link is missing, the test fails with the page as the message.
    assertNotNull(page.body, id);

    return id;
  }

  private static String general()
    throws Exception
  {
    // An anonymous session reads the manage page and takes the id linked to General.
    return find(new Session().get("/bugtrack/manage_categories.xtp").body,
                "category_id=(\\d+)\">General<");
  }

  private static String index(Session session)
    throws Exception
  {
    return session.get("/bugtrack/index.xtp").body;
  }

  private static String view(Session session, String id)
    throws Exception
  {
    return session.get("/bugtrack/view.xtp?bugreport_id=" + id).body;
  }

  private static String find(String body, String regex)
  {
    // Only the first match counts, and its group 1 is returned; with no match the result is null,
    // which callers check or compare.
    Matcher m = Pattern.compile(regex).matcher(body);

    return m.find() ? m.group(1) : null;
  }
}
