/*
 * Drives the user jobs end to end. Each test posts form fields to /user/user through a TestSite
 * Session, then checks text in the returned page or reads other pages to see the stored result.
 * TestSite.root() is the administrator session, TestSite.user makes a fresh signed-in user, and a
 * bare new Session() is anonymous. All tests share one site, so addDefaultPolicy copies the old
 * default's rights to its new default, and roles deletes the role it adds; this keeps later tests'
 * permissions intact. Mails the site sends are read back through TestSite.mails().
 */
package com.caucho.quercus.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.caucho.quercus.TestSite;
import com.caucho.quercus.TestSite.Page;
import com.caucho.quercus.TestSite.Session;

import java.util.List;

import org.junit.Test;

/**
 * The user jobs, through /user/user from their pages.
 */
public class UserServletTest {
  private static Page user(Session session, String ...fields)
    throws Exception
  {
    // Fields are alternating name and value pairs.
    return session.post("/user/user", fields);
  }

  private static void assertShows(Page page, String text)
  {
    assertTrue(page.toString(), page.body.contains(text));
  }

  /**
   * Returns the id of the policy with the name on the policies page.
   */
  private static String policyId(Session root, String name)
    throws Exception
  {
    // The policies page of realm 1 links each policy as policy_id=N followed by its name, and the
    // captured id is returned. A missing link gives null, which the policies test relies on after
    // a deletion.
    return root.get("/user/createpolicy.xtp?realm_id=1")
      .find("policy_id=(\\d+)\">" + name + "<");
  }

  /**
   * Returns the mail to the address.
   */
  private static String mailTo(String address)
    throws Exception
  {
    for (String mail : TestSite.mails()) {
      // Each mail starts with its To: header line, so the first mail whose opening line names the
      // address is returned.
      if (mail.startsWith("To: " + address + "\n"))
        return mail;
    }

    throw new AssertionError("no mail to " + address);
  }

  @Test
  public void login()
    throws Exception
  {
    Session user = TestSite.user("login");
    Session session = new Session();

    // The user's address (name plus @example.com) with a wrong password is refused. The name with
    // the right password then logs in.
    assertShows(session.login(user.name + "@example.com", "wrong"), "Login failed");

    Page page = session.login(user.name, "secret");
    // A signed-in ordinary user sees a link with their name and "Create a user", but not "Find
    // users", which the root session does see.
    assertShows(page, ">" + user.name + "</a>");
    assertShows(page, "Create a user");
    assertFalse(page.body.contains("Find users"));
    assertShows(TestSite.root().get("/"), "Find users");
  }

  @Test
  public void createUser()
    throws Exception
  {
    Session root = TestSite.root();
    // In these pairs, index 3 is the email, 7 the password and 9 its repeat. The steps below
    // change these to reach each check in turn.
    String[] form = { "cmd", "user_create", "user_email", "", "user_public_name", "",
                      "user_password", "pw", "user_password_repeat", "pw" };

    // The sequence runs: empty email gives "required"; email root with an empty repeat gives
    // "repeat"; empty password gives "required"; a differing repeat gives "don't match"; a
    // matching pair with root's address gives "already used".
    assertShows(user(root, form), "email is a required field");
    form[3] = "root";
    form[9] = "";
    assertShows(user(root, form), "You need to repeat your password");
    form[7] = "";
    form[9] = "pw";
    assertShows(user(root, form), "password is a required field");
    form[7] = "pw";
    form[9] = "other";
    assertShows(user(root, form), "Passwords don't match");
    form[9] = "pw";
    assertShows(user(root, form), "already used");
    // The same form from an anonymous session is refused for lack of permission.
    assertShows(user(new Session(), form), "does not have permission to create a user");

    form[3] = "created@example.com";
    Page page = user(root, form);
    assertShows(page, "User created@example.com");
    assertShows(root.get("/"), ">created@example.com</a>");
  }

  @Test
  public void findUser()
    throws Exception
  {
    Session root = TestSite.root();
    Session a = TestSite.user("finder");
    // A second user with the same prefix, so the name search matches more than one user.
    TestSite.user("finder");

    // Searching by a user's id opens that user's detail page.
    assertShows(user(root, "cmd", "find_user", "search_string", a.userId),
                "User " + a.name);
    // A name matching several users ends on the findusers.xtp list.
    Page list = user(root, "cmd", "find_user", "search_string", "finder");
    assertShows(list, a.name + "@example.com");
    assertTrue(list.url.endsWith("/user/findusers.xtp"));
    assertShows(user(root, "cmd", "find_user", "search_string", "nobody-at-all"),
                "returned no matches");
    // An ordinary user may not search.
    assertShows(user(a, "cmd", "find_user", "search_string", "finder"),
                "does not have permission to search");
  }

  @Test
  public void editUser()
    throws Exception
  {
    Session root = TestSite.root();
    Session a = TestSite.user("edited");

    // Taking the address root, which the root user holds, is refused.
    assertShows(user(root, "cmd", "edit_user", "user_id", a.userId,
                     "user_email", "root", "user_public_name", a.name),
                "already in use");

    // A successful edit is checked by reading the detail page rather than the response.
    user(root, "cmd", "edit_user", "user_id", a.userId, "user_email", "new-" + a.name,
         "user_public_name", "New " + a.name, "email_confirmed", "on");
    Page page = root.get("/user/userdetail.xtp?user_id=" + a.userId);
    assertShows(page, "value=\"new-" + a.name + "\"");
    assertShows(page, "User New " + a.name);
    assertShows(page, "name=\"email_confirmed\" checked");
  }

  @Test
  public void assignRoles()
    throws Exception
  {
    // ADMIN_ROLE appears as role checkbox 4 on the detail page and gives the user the "Find users"
    // link.
    Session admin = TestSite.user("admin", RealmBean.ADMIN_ROLE);

    assertShows(admin.get("/"), "Find users");
    assertShows(TestSite.root().get("/user/userdetail.xtp?user_id=" + admin.userId),
                "value=\"4\" checked");

    // Assigning only role 2 replaces the whole set for realm 1, so administrator is removed.
    user(TestSite.root(), "cmd", "assign_roles", "user_id", admin.userId, "realm_id", "1",
         "roles", "2");
    assertFalse(admin.get("/").body.contains("Find users"));

    // With no roles field, the job still answers 200 and leaves role 2 unchecked, so the set is
    // emptied.
    assertEquals(200, user(TestSite.root(), "cmd", "assign_roles", "user_id", admin.userId,
                           "realm_id", "1").status);
    assertFalse(TestSite.root().get("/user/userdetail.xtp?user_id=" + admin.userId)
                .body.contains("value=\"2\" checked"));
  }

  @Test
  public void policies()
    throws Exception
  {
    Session root = TestSite.root();

    user(root, "cmd", "add_policy", "realm_id", "1", "policy_name", "Extra");
    String id = policyId(root, "Extra");
    assertNotNull(id);

    // An empty name is refused. A new name shows as the page heading.
    assertShows(user(root, "cmd", "change_policy_name", "policy_id", id, "policy_name", ""),
                "You must enter a name");
    assertShows(user(root, "cmd", "change_policy_name", "policy_id", id, "policy_name", "Renamed"),
                "Policy Renamed");

    // Each permission field names the role that gets it: read goes to user and edit to owner.
    // Read's box for anonymous stays unchecked.
    user(root, "cmd", "change_policy", "policy_id", id, "read", "user", "edit", "owner");
    Page page = root.get("/user/editpolicy.xtp?policy_id=" + id);
    assertShows(page, "name=\"read\" value=\"user\" checked");
    assertShows(page, "name=\"read\" value=\"anonymous\" >");
    assertShows(page, "name=\"edit\" value=\"owner\" checked");

    // After deletion the name no longer appears on the policies page.
    user(root, "cmd", "delete_policy", "policy_id", id);
    assertEquals(null, policyId(root, "Renamed"));

    // Without policy_id, editpolicy.xtp shows the default policy, whose id is read from its hidden
    // field. Deleting that policy is refused.
    String defaultId = root.get("/user/editpolicy.xtp").find("policy_id\" value=\"(\\d+)\"");
    assertShows(user(root, "cmd", "delete_policy", "policy_id", defaultId),
                "is the default policy");
  }

  @Test
  public void addDefaultPolicy()
    throws Exception
  {
    Session root = TestSite.root();

    // is_default makes the new policy the default, so editpolicy.xtp with no id now shows it.
    user(root, "cmd", "add_policy", "realm_id", "1", "policy_name", "Second",
         "is_default", "on");
    String id = policyId(root, "Second");
    Page page = root.get("/user/editpolicy.xtp");
    assertShows(page, "Policy Second");

    // give the new default policy the rights of the old one, for the other tests
    Page old = root.get("/user/editpolicy.xtp?policy_id=" + policyId(root, "Default"));
    // Each checked box on the old Default policy's page is captured as a permission-name and role
    // pair, and the pairs are appended to one change_policy form.
    java.util.regex.Matcher m = java.util.regex.Pattern
      .compile("name=\"(\\w+)\" value=\"(\\w+)\" checked").matcher(old.body);
    List<String> form = new java.util.ArrayList<String>(List.of("cmd", "change_policy",
                                                                "policy_id", id));
    while (m.find())
      form.addAll(List.of(m.group(1), m.group(2)));
    user(root, form.toArray(new String[0]));

    // The new default now grants admin to administrator, as the old one did.
    assertShows(root.get("/user/editpolicy.xtp"), "name=\"admin\" value=\"administrator\" checked");
  }

  @Test
  public void roles()
    throws Exception
  {
    Session root = TestSite.root();
    // Index 5 carries the only new name. Indexes 0 to 4 are posted with the names the last
    // assertion expects to stay.
    String[] names = { "anonymous", "owner", "user", "moderator", "administrator", "tester" };
    // Four entries hold cmd and realm_id, then each name gets a role_i_name pair: with six names,
    // 16 entries.
    String[] form = new String[4 + 2 * names.length];
    form[0] = "cmd";
    form[1] = "edit_role";
    form[2] = "realm_id";
    form[3] = "1";
    for (int i = 0; i < names.length; i++) {
      form[4 + 2 * i] = "role_" + i + "_name";
      form[5 + 2 * i] = names[i];
    }

    assertShows(user(root, form), "name=\"role_5_name\" value=\"tester\"");
    // Deleting index 5 empties its name field, while index 4 keeps administrator.
    Page page = user(root, "cmd", "delete_role", "realm_id", "1", "role_index", "5");
    assertShows(page, "name=\"role_5_name\" value=\"\"");
    assertShows(page, "name=\"role_4_name\" value=\"administrator\"");
  }

  @Test
  public void permissions()
    throws Exception
  {
    Session root = TestSite.root();

    // A name already used by another permission is refused at index 7.
    assertShows(user(root, "cmd", "add_permission", "realm_id", "1",
                     "permission_index", "7", "permission_name", "read"),
                "is the name of another permission");
    assertShows(user(root, "cmd", "add_permission", "realm_id", "1",
                     "permission_index", "7", "permission_name", "vote"),
                "7: vote");
    // Deleting index 7 removes it from the list, and adding vote again then succeeds, so deletion
    // frees both the index and the name.
    assertFalse(user(root, "cmd", "delete_permission", "realm_id", "1",
                     "permission_index", "7").body.contains("7: vote"));
    assertShows(user(root, "cmd", "add_permission", "realm_id", "1",
                     "permission_index", "7", "permission_name", "vote"),
                "7: vote");
  }

  @Test
  public void modifyUser()
    throws Exception
  {
    Session a = TestSite.user("modify");
    String email = a.name + "@example.com";

    // An anonymous session is refused.
    assertShows(user(new Session(), "cmd", "user_modify", "new_email", "x"),
                "immuatable");
    // A wrong current password is refused, as is a new password without its repeat.
    assertShows(user(a, "cmd", "user_modify", "new_email", email, "new_public_name", a.name,
                     "current_password", "wrong"),
                "Current password incorrect");
    assertShows(user(a, "cmd", "user_modify", "new_email", email, "new_public_name", a.name,
                     "current_password", "secret", "new_password", "x"),
                "repeat the new password");

    assertShows(user(a, "cmd", "user_modify", "submit", "Confirm Email", "new_email", email),
                "An Email has been sent");
    String mail = mailTo(email);
    assertShows(new Session().get(mail.substring(mail.indexOf("http://")).trim()),
                email + " is confirmed");
    assertShows(TestSite.root().get("/user/userdetail.xtp?user_id=" + a.userId),
                "name=\"email_confirmed\" checked");

    // A full change moves the address, the name and the password. default_final_page sends the
    // response to the modify page, a mail reaches the new address, and the new address and
    // password then log in.
    Page page = user(a, "cmd", "user_modify", "new_email", "moved-" + email,
                     "new_public_name", "Moved " + a.name, "current_password", "secret",
                     "new_password", "new", "new_password_repeat", "new",
                     "default_final_page", "/user/usermodify.xtp");
    assertShows(page, "value=\"moved-" + email + "\"");
    assertTrue(mailTo("moved-" + email).contains("has changed"));
    assertShows(new Session().login("moved-" + email, "new"), ">Moved " + a.name + "</a>");
  }

  @Test
  public void deleteUser()
    throws Exception
  {
    Session root = TestSite.root();
    Session a = TestSite.user("deleted");

    // An ordinary user may not delete users.
    assertShows(user(a, "cmd", "delete_user", "user_id", a.userId),
                "does not have permission to delete users");
    user(root, "cmd", "find_user", "search_string", a.name);
    // Once root deletes the user, searching by that id reports an invalid user id.
    assertEquals(200, user(root, "cmd", "delete_user", "user_id", a.userId).status);
    assertShows(user(root, "cmd", "find_user", "search_string", a.userId),
                "is not a valid user id");
    // The deleted user's old session still gets the home page, now shown as logged out.
    Page page = a.get("/");
    assertEquals(200, page.status);
    assertShows(page, "user/login.xtp\">Log in</a>");

    // User 2 is confirmed from its detail page to be anonymous before the delete is tried.
    String anonymous = root.get("/user/userdetail.xtp?user_id=2").find("User (\\w+)");
    assertEquals("anonymous", anonymous);
    // Deleting anonymous is refused, root stays signed in, and user 2 remains.
    page = user(root, "cmd", "delete_user", "user_id", "2");
    assertShows(page, "Cannot delete the anonymous user");
    assertShows(page, ">root</a>");
    assertShows(root.get("/user/userdetail.xtp?user_id=2"), "User anonymous");
  }
}
