/*
 * Checks the database init job. Its first output names each initialized area and ends with
 * completion. A second request to /init only reports completion and no default root password.
 * Root's stored password is longer than the ten-character sample and can log in.
 */
package com.caucho.quercus.init;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caucho.quercus.TestSite;

import org.junit.Test;

public class InitDatabaseTest {
  @Test
  public void initializesOnceAndKeepsRootPassword()
    throws Exception
  {
    String first = TestSite.getInitOutput();

    for (String part : new String[] { "Initialized user", "Initialized faq",
                                       "Initialized bug tracking", "Initialized weblog",
                                       "Initialization complete" })
      assertTrue(first, first.contains(part));

    String second = new TestSite.Session().get("/init").body;

    assertTrue(second, second.contains("Initialization complete"));
    assertFalse(second, second.contains("default root password"));

    String password = TestSite.getRootPassword();
    assertTrue(password, password.length() > "change-999".length());
    TestSite.Page login = new TestSite.Session().login("root", TestSite.getRootPassword());
    // A successful login lands somewhere other than the j_security_check page.
    assertFalse(login.toString(), login.url.contains("j_security_check"));
  }
}
