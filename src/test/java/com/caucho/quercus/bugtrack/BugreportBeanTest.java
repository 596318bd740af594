/*
 * Checks the rules of the bug report and comment entities under the default policy, using homes
 * looked up once from TestContainer. The class-level setup makes a plain user and a moderator,
 * looks up the anonymous user, and uses the existing root account as admin. Every test shares
 * these static fixtures, so none may assume a fresh store. The tests cover status and priority
 * text, the fixed flag, per-type comment rights, and whether any comment on a report is readable.
 */
package com.caucho.quercus.bugtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caucho.quercus.TestContainer;
import com.caucho.quercus.user.Policy;
import com.caucho.quercus.user.RealmBean;
import com.caucho.quercus.user.User;
import com.caucho.quercus.user.UserCMPHomes;
import com.caucho.quercus.user.UserHome;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of BugreportBean and BugreportCommentBean under the default policy.
 */
public class BugreportBeanTest {
  private static BugreportHome bugreportHome;
  private static BugreportCommentHome commentHome;
  private static Policy policy;
  private static User anonymous, user, moderator, admin;

  /**
   * Runs once before all tests, so every test works with the same homes, policy and four users.
   */
  @BeforeClass
  public static void setUp()
    throws Exception
  {
    bugreportHome = (BugreportHome) TestContainer.home("Bugreport");
    commentHome = (BugreportCommentHome) TestContainer.home("BugreportComment");
    policy = UserCMPHomes.getDefaultPolicy();

    UserHome userHome = (UserHome) TestContainer.home("User");
    anonymous = userHome.getAnonymous();
    user = userHome.create("bug-user@example.com", "bug-user", "secret");
    moderator = userHome.create("bug-moderator@example.com", "bug-moderator", "secret");
    // Adds the moderator bit on top of the user bit, so this account passes moderate checks while
    // still counting as a user.
    moderator.setGlobalRoleMask(RealmBean.USER_MASK | RealmBean.MODERATOR_MASK);
    // The admin is found by the public name root rather than created, so it must already exist in
    // the store.
    admin = userHome.findByPublicName("root");
  }

  @Test
  public void statusAndPriorityStrings()
    throws Exception
  {
    // Each test makes its own report, so setting status or priority here cannot affect the other
    // tests.
    Bugreport bugreport = bugreportHome.create(user, "Strings", "body", null, "1.0");

    // Holds pairs of input and expected text; -1 and 6 fall outside the named statuses and expect
    // the fallback text.
    String []status = { "-1", "Status not defined", "0", "new", "3", "not bug",
                        "5", "duplicate", "6", "Status not defined" };
    // Steps by two, taking the value at i and its text at i + 1; the value also serves as the
    // failure message.
    for (int i = 0; i < status.length; i += 2) {
      bugreport.setStatus(Integer.parseInt(status[i]));
      assertEquals(status[i], status[i + 1], bugreport.getStatusString());
    }

    // Priority 7 has no name and maps to its own digits, while -1 and 11 lie outside the range and
    // give the fallback.
    String []priority = { "-1", "Priority not defined", "0", "Super High", "5", "Normal",
                          "7", "7", "10", "Disregard", "11", "Priority not defined" };
    for (int i = 0; i < priority.length; i += 2) {
      bugreport.setPriority(Integer.parseInt(priority[i]));
      assertEquals(priority[i], priority[i + 1], bugreport.getPriorityString());
    }
  }

  @Test
  public void onlyStatusFixedIsFixed()
    throws Exception
  {
    Bugreport bugreport = bugreportHome.create(user, "Fixed", "body", null, "1.0");

    // Walks from one below the lowest status up to 6, requiring isFixed to be true exactly when
    // the status equals STATUS_FIXED.
    for (int status = -1; status <= 6; status++) {
      bugreport.setStatus(status);
      assertEquals("status " + status, status == BugreportBean.STATUS_FIXED, bugreport.isFixed());
    }
  }

  @Test
  public void commentTypeRights()
    throws Exception
  {
    // writing: user comments need create, developer and QA comments moderate, secret ones admin
    assertType(true, 0, user, anonymous);
    assertType(true, 1, moderator, user);
    assertType(true, 2, admin, moderator);
    assertType(true, 3, moderator, user);
    // reading: user and developer comments need read, QA comments moderate, secret ones admin
    assertType(false, 0, anonymous, null);
    assertType(false, 1, anonymous, null);
    assertType(false, 2, admin, moderator);
    assertType(false, 3, moderator, user);

    // Types -1 and 4 lie outside 0 to 3, and even admin is refused both reading and altering them.
    for (int type : new int[] { -1, 4 }) {
      assertFalse(commentHome.canAlterType(admin, type, policy, false));
      assertFalse(commentHome.canReadType(admin, type, policy, false));
    }
  }

  @Test
  public void canReadAnyComment()
    throws Exception
  {
    Bugreport bugreport = bugreportHome.create(user, "Comments", "body", null, "1.0");
    // A new report has no comments, so even admin gets false; the result depends on existing
    // comments, not on rights alone.
    assertFalse(bugreport.canReadAnyComment(admin, policy, false));

    // With only a secret comment, admin can read one but the plain user cannot.
    commentHome.create(bugreport, admin, BugreportCommentBean.TYPE_SECRET, "secret");
    assertFalse(bugreport.canReadAnyComment(user, policy, false));
    assertTrue(bugreport.canReadAnyComment(admin, policy, false));

    // A user-type comment gives the plain user at least one readable comment.
    commentHome.create(bugreport, user, BugreportCommentBean.TYPE_USER, "note");
    assertTrue(bugreport.canReadAnyComment(user, policy, false));
  }

  /**
   * Asserts that the type is allowed to the first user and, if given, refused to the second.
   */
  private static void assertType(boolean alter, int type, User allowed, User refused)
    throws Exception
  {
    // The alter flag picks the write check or the read check; all other arguments are the same.
    assertTrue("type " + type, alter ? commentHome.canAlterType(allowed, type, policy, false)
                                     : commentHome.canReadType(allowed, type, policy, false));
    // The refused user is optional, so one call can check an allow without a matching deny.
    if (refused != null)
      assertFalse("type " + type, alter ? commentHome.canAlterType(refused, type, policy, false)
                                        : commentHome.canReadType(refused, type, policy, false));
  }
}
