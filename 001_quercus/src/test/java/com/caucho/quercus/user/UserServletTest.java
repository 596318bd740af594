package com.caucho.quercus.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caucho.quercus.TestSite;
import com.caucho.quercus.TestSite.Page;
import com.caucho.quercus.TestSite.Session;

import org.junit.Test;

/**
 * The user jobs, through /user/user from their pages.
 */
public class UserServletTest {
  @Test
  public void createUser()
    throws Exception
  {
    Session session = TestSite.user("create", RealmBean.MODERATOR_ROLE);
    Page page = session.get("/");

    assertTrue(page.body, page.body.contains(session.name));
  }
}
