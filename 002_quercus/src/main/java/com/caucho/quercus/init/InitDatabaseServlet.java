/*
 * Seeds the CMP entity store with its starting data on every request, writing progress to an HTML
 * response. It looks up the java:comp/env/cmp naming context once and passes it to four steps that
 * run in a fixed order: users with realm and policy, then the FAQ category, the bug-tracking
 * category and the weblog. The later steps all load the user found by the email "root", so they
 * rely on initUser having created it on this run or an earlier one. Each step is wrapped
 * separately, so a failing step is logged and printed and the remaining steps still run. Most
 * steps look up an existing entity first and create one only when none is found.
 */
package com.caucho.quercus.init;

import com.caucho.quercus.category.Category;
import com.caucho.quercus.category.CategoryHome;
import com.caucho.quercus.user.Policy;
import com.caucho.quercus.user.PolicyHome;
import com.caucho.quercus.user.Realm;
import com.caucho.quercus.user.RealmBean;
import com.caucho.quercus.user.RealmHome;
import com.caucho.quercus.user.User;
import com.caucho.quercus.user.UserException;
import com.caucho.quercus.user.UserHome;
import com.caucho.quercus.weblog.Weblog;
import com.caucho.quercus.weblog.WeblogHome;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.SecureRandom;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Initializes the entity beans.
 */
public class InitDatabaseServlet extends HttpServlet
{
  private int errorCount;

  public InitDatabaseServlet()
  {
    errorCount = 0;
  }

  public void service(HttpServletRequest req, HttpServletResponse res)
    throws IOException, ServletException
  {
    res.setContentType("text/html");

    PrintWriter out = res.getWriter();

    try {
      // Every home below is resolved relative to this context; if the lookup fails, the outer
      // catch turns it into a ServletException and none of the steps run.
      Context cmp = (Context) new InitialContext().lookup("java:comp/env/cmp");

      // Each step has its own try block, so an exception in one step is reported in the log and
      // the page while the next step still runs.
      try {
	initUser(out, cmp);
	out.println("Initialized user<br>");
      } catch (Exception e) {
	log(String.valueOf(e), e);
	
	out.println(String.valueOf(e) + "<br>");
      }
      
      try {
	initFaq(out, cmp);
	out.println("Initialized faq<br>");
      } catch (Exception e) {
	log(String.valueOf(e), e);
	
	out.println(String.valueOf(e) + "<br>");
      }
      
      try {
	initBugtrack(out, cmp);
	out.println("Initialized bug tracking<br>");
      } catch (Exception e) {
	log(String.valueOf(e), e);
	
	out.println(String.valueOf(e) + "<br>");
      }
      
      try {
	initWeblog(out, cmp);
	out.println("Initialized weblog<br>");
      } catch (Exception e) {
	log(String.valueOf(e), e);
	
	out.println(String.valueOf(e) + "<br>");
      }
      
    } catch (Exception e) {
      // Only a failure outside the per-step blocks, in practice the naming lookup, ends here;
      // "Initialization complete" is then never written.
      throw new ServletException(e);
    }

    out.println("Initialization complete");
  }

  private void initUser(PrintWriter out, Context cmp)
    throws Exception
  {
    // ensure the global realm and default root

    RealmHome realmHome = (RealmHome) cmp.lookup("Realm");
    Realm globalRealm = null;

    try {
      // An exception from getGlobal is treated like a null result, so both cases fall through to
      // creating the realm.
      globalRealm = realmHome.getGlobal();
    } catch (Exception e) {
      // not found; created below
    }

    if (globalRealm == null) {
      globalRealm = realmHome.create("quercus:GlobalRealm", null);
    }

    // Whether the realm was found or just created, it must report itself as global; otherwise
    // initUser stops here, before root, anonymous or the policy are touched.
    if (! globalRealm.isGlobalRealm())
      throw new UserException("can't create global realm");

    UserHome userHome = (UserHome) cmp.lookup("User");
    User root = null;

    try {
      root = userHome.findByEmail("root");
    } catch (Exception e) {
      // not found; created below
    }

    if (root == null) {
      // The initial password is the default.  The administrator
      // can always change root
      String password = "change-" + Long.toHexString(new SecureRandom().nextLong());

      root = userHome.create("root", "root", password);

      // Root receives the full role mask from RealmBean.ROLE_MASK.
      root.setGlobalRoleMask(RealmBean.ROLE_MASK);

      // The generated password appears only on the run that creates root; later runs find root and
      // print nothing.
      out.println("default root password is " + password + ".<br>");
      out.println("Please change as soon as possible.<br>");
      
      log("default root password created.  Please change ASAP.");
    }

    if (globalRealm != null)
      globalRealm.setOwner(root);

    try {
      // Creation of the anonymous user, with an empty password, is tried on every run; any
      // exception is only printed, and initUser goes on to the policy step.
      User anonymous = userHome.create("anonymous", "anonymous", "");

      anonymous.setGlobalRoleMask(RealmBean.ANONYMOUS_MASK);
    } catch (Exception e) {
      out.println(String.valueOf(e) + "<br>");
    }

    // Create the global policy
    
    PolicyHome policyHome = (PolicyHome) cmp.lookup("Policy");

    // The global policy is created only when the realm has no default policy, and root is its
    // owner.
    if (globalRealm.getDefaultPolicy() == null) {
      Policy policy = policyHome.create(root, globalRealm,
					"quercus:GlobalPolicy");

      globalRealm.setDefaultPolicy(policy);
    }
  }
  
  private void initFaq(PrintWriter out, Context cmp)
    throws Exception
  {
    UserHome userHome = (UserHome) cmp.lookup("User");
    // This lookup is not wrapped, so if it throws, initFaq ends and service reports the exception.
    User root = userHome.findByEmail("root");
    CategoryHome categoryHome = (CategoryHome) cmp.lookup("Category");
    Category faqCategory = null;
    
    try {
      faqCategory = categoryHome.findByName("#quercus:faq");
    } catch (Exception e) {
      // not found; created below
    }

    if (faqCategory == null)
      faqCategory = categoryHome.create("#quercus:faq", null, root);

    // The "General" child is added only when the FAQ category has no children at all, so existing
    // subcategories are left as they are.
    if (faqCategory.getChildren().size() == 0)
      categoryHome.create("General", faqCategory, root);
  }
  
  private void initBugtrack(PrintWriter out, Context cmp)
    throws Exception
  {
    UserHome userHome = (UserHome) cmp.lookup("User");
    User root = userHome.findByEmail("root");
    CategoryHome categoryHome = (CategoryHome) cmp.lookup("Category");
    Category bugCategory = null;
    
    try {
      bugCategory = categoryHome.findByName("#quercus:bugtrack");
    } catch (Exception e) {
      // not found; created below
    }
    
    if (bugCategory == null)
      bugCategory = categoryHome.create("#quercus:bugtrack", null, root);

    // Uses the same rule as the FAQ step: "General" is created only under an empty bug-tracking
    // category.
    if (bugCategory.getChildren().size() == 0)
      categoryHome.create("General", bugCategory, root);
  }

  private void initWeblog(PrintWriter out, Context cmp)
    throws Exception
  {
    UserHome userHome = (UserHome) cmp.lookup("User");
    User root = userHome.findByEmail("root");
    WeblogHome weblogHome = (WeblogHome) cmp.lookup("Weblog");
    Weblog weblog = null;
    
    try {
      // The weblog with primary key 1 counts as the existing one; if it is not found, a "General"
      // weblog owned by root is created.
      weblog = weblogHome.findByPrimaryKey(1);
    } catch (Exception e) {
      // not found; created below
    }

    if (weblog == null)
      weblog = weblogHome.create("General", root);
  }
}
