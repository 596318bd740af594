/*
 * Exercises the user package's rules directly on beans fetched from TestContainer homes, plus two
 * helpers from the util package, without going through the servlet. Users, realms and policies
 * made here stay in the shared container, so each test creates its own users with distinct
 * addresses. renamedRoleFreesItsOldName clears the role name it sets, so later tests see that
 * index unnamed. The request helper backs a proxy HttpServletRequest with a map, so RedirectUrl
 * can be driven without a container.
 */
package com.caucho.quercus.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caucho.quercus.TestContainer;
import com.caucho.quercus.util.EmailUtils;
import com.caucho.quercus.util.RedirectUrl;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * The rules the user jobs rest on.
 */
public class UserRulesTest {
  private static UserHome users()
    throws Exception
  {
    return (UserHome) TestContainer.home("User");
  }

  private static Realm global()
    throws Exception
  {
    return ((RealmHome) TestContainer.home("Realm")).getGlobal();
  }

  @Test
  public void allowMaskChecksSecureBitAndOwner()
    throws Exception
  {
    // Two users, so the owner check can be tried against a non-owner. The policy is created in the
    // global realm, with owner as its owner.
    User owner = users().create("owner@example.com", "owner", "pw");
    User other = users().create("other@example.com", "other", "pw");
    Policy policy = ((PolicyHome) TestContainer.home("Policy"))
      .create(owner, global(), "Rules");

    // With the secure bit in the mask, a user may read only when the third argument is true, so
    // the check fails first and then passes.
    policy.setRoleMask(PolicyBean.CAN_READ, RealmBean.USER_MASK | RealmBean.IS_SECURE);
    assertFalse(policy.canRead(owner, null, false));
    assertTrue(policy.canRead(owner, null, true));

    // OWNER_MASK grants edit when the first user equals the second argument: owner passes, and
    // other fails against the same owner.
    policy.setRoleMask(PolicyBean.CAN_EDIT, RealmBean.OWNER_MASK);
    assertTrue(policy.canEdit(owner, owner, false));
    assertFalse(policy.canEdit(other, owner, false));

    // The anonymous user is refused even when passed as its own owner.
    User anonymous = users().getAnonymous();
    assertFalse(policy.canEdit(anonymous, anonymous, false));

    // Undefined role or permission names give false rather than an exception.
    assertFalse(policy.allow("user", "undefined"));
    assertFalse(policy.allow("undefined", "read"));
  }

  /**
   * Expects parsing the xml to throw UserException with message in its text. A parse that succeeds
   * fails the test.
   */
  private static void assertRefused(String xml, String message)
  {
    try {
      new Configuration(new ByteArrayInputStream(xml.getBytes()));
      fail("accepted " + xml);
    } catch (UserException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  @Test
  public void configurationRefusals()
  {
    // Declares only the role "user" and the permission "read", so every other name in the cases
    // below is undefined.
    String names = "<role-names><role-name>user</role-name></role-names>"
      + "<permission-names><permission-name>read</permission-name></permission-names>";

    assertRefused("<site>" + names + "</site>", "Top level element must be 'quercus'");
    assertRefused("<quercus>" + names + "<policies><policy><policy-name>p</policy-name>"
                  + "<permission>write</permission></policy></policies></quercus>",
                  "Permission `write' has not been defined");
    assertRefused("<quercus>" + names + "<policies><policy><policy-name>p</policy-name>"
                  + "<permission>read<role>guest</role></permission></policy></policies></quercus>",
                  "Role `guest' has not been declared");
    // Two policies marked default are refused even though each is otherwise valid.
    assertRefused("<quercus>" + names + "<policies>"
                  + "<policy><policy-name>a</policy-name><default-policy/></policy>"
                  + "<policy><policy-name>b</policy-name><default-policy/></policy>"
                  + "</policies></quercus>",
                  "more than one default policy");
  }

  @Test
  public void roleMasksPerRealm()
    throws Exception
  {
    User user = users().create("roles@example.com", "roles", "pw");
    Realm other = ((RealmHome) TestContainer.home("Realm")).create("Other", user);

    // A new user holds anonymous and user in the global realm.
    assertEquals(RealmBean.ANONYMOUS_MASK | RealmBean.USER_MASK, user.getRoleMask(global()));

    // Roles are kept per realm. Moderator in other gives anonymous plus moderator there, and the
    // owner role set on global leaves global's mask at anonymous plus user.
    user.setInRole(other, RealmBean.MODERATOR_ROLE, true);
    user.setInRole(global(), RealmBean.OWNER_ROLE, true);
    assertEquals(RealmBean.ANONYMOUS_MASK | RealmBean.MODERATOR_MASK, user.getRoleMask(other));
    assertEquals(RealmBean.ANONYMOUS_MASK | RealmBean.USER_MASK, user.getRoleMask(global()));

    // Role names are per realm too: index 6, named in other, gives -1 when looked up in global.
    other.setRoleName(6, "reviewer");
    assertEquals(6, other.getRoleIndex("reviewer"));
    assertEquals(-1, global().getRoleIndex("reviewer"));

    // From this global mask, getRoleMask(null) reports only anonymous plus administrator, and
    // isInRole("user") is false because the user bit is absent.
    user.setGlobalRoleMask(0x10000 | RealmBean.ADMIN_MASK);
    assertTrue(user.isInRole("administrator"));
    assertFalse(user.isInRole("user"));
    assertEquals(RealmBean.ANONYMOUS_MASK | RealmBean.ADMIN_MASK, user.getRoleMask(null));
  }

  @Test
  public void renamedRoleFreesItsOldName()
    throws Exception
  {
    // Renaming index 9 drops the old name from lookup. The final null clears the name for later
    // tests.
    global().setRoleName(9, "examiner");
    global().setRoleName(9, "inspector");
    assertEquals(-1, global().getRoleIndex("examiner"));
    assertEquals(9, global().getRoleIndex("inspector"));
    global().setRoleName(9, null);
  }

  @Test
  public void permissionNameOutOfRangeOrUndefined()
    throws Exception
  {
    assertEquals("moderate", global().getPermissionName(PolicyBean.CAN_MODERATE));

    // Index 12 is in range but has no name, giving "not defined". Indexes 16 and -1 fall outside
    // the range, giving "out of range".
    for (int index : new int[] { 12, 16, -1 }) {
      try {
        global().getPermissionName(index);
        fail("permission " + index);
      } catch (UserException e) {
        assertTrue(e.getMessage(), e.getMessage().contains(index == 12 ? "not defined" : "out of range"));
      }
    }
  }

  /**
   * getParameterNames is answered from the map's keys, and every other call is treated as a
   * parameter lookup on its first argument, so only those two kinds of call may be made on the
   * proxy.
   */
  private static HttpServletRequest request(Map<String,String> params)
  {
    return (HttpServletRequest) Proxy.newProxyInstance(
      HttpServletRequest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
      (proxy, method, args) -> method.getName().equals("getParameterNames")
        ? Collections.enumeration(params.keySet()) : params.get(args[0]));
  }

  @Test
  public void redirectUrl()
  {
    // LinkedHashMap keeps parameter order fixed, so the expected query strings are stable.
    Map<String,String> params = new LinkedHashMap<String,String>();
    params.put("default_final_page", "/user/usermodify.xtp");
    params.put("_user_id", "7");
    // With only default_final_page set, the URL is that page with no query, and _user_id is not
    // used.
    assertEquals("/user/usermodify.xtp", new RedirectUrl(request(params)).toString());

    params.put("_final_page", "/user/userdetail.xtp");
    params.put("_final_anchor", "top");
    // Once _final_page is set it becomes the target. _user_id is appended without its leading
    // underscore, and _final_anchor becomes the fragment. Passing false keeps the underscore.
    assertEquals("/user/userdetail.xtp?user_id=7#top", new RedirectUrl(request(params)).toString());
    assertEquals("/user/userdetail.xtp?_user_id=7#top",
                 new RedirectUrl(request(params), false).toString());

    // Values are form-encoded: a space becomes + and & becomes %26.
    params.put("_user_id", "Tom & Jerry");
    assertEquals("/user/userdetail.xtp?user_id=Tom+%26+Jerry#top",
                 new RedirectUrl(request(params)).toString());
  }

  @Test
  public void personalizeMessage()
  {
    HashMap vars = new HashMap();
    vars.put("confirmation_url", "http://x/confirm");

    // A known !!!name!!! is replaced by its value, and an unknown one by its bare name.
    assertEquals("Open http://x/confirm, unknown.",
                 EmailUtils.personalizeMessage("Open !!!confirmation_url!!!, !!!unknown!!!.", vars));
    // After a match, leftover marks stay as text: "!!!confirmation_url!!!!!!" gives the URL
    // followed by "!!!".
    assertEquals("Open http://x/confirm!!! now",
                 EmailUtils.personalizeMessage("Open !!!confirmation_url!!!!!! now", vars));
  }
}
