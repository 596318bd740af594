/*
 * Starts the webapp once per JVM in embedded Jetty on a free port, points it at an in-memory
 * database and a file mailbox through system properties, and runs /init to learn the root
 * password. Sessions then act as browsers: Session keeps the cookie and follows redirects, and
 * Page holds the final answer. root and user build logged-in sessions, with user signing up a
 * numbered account through root. mails reads what the site delivered.
 */
package com.caucho.quercus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * The real webapp in embedded Jetty, with an in-memory database and a
 * mailbox under target/, initialized once through /init. Its sessions talk
 * to it over HTTP the way a browser does.
 */
public class TestSite {
  /**
   * Emptied at start, so mails returns only what this run delivered.
   */
  public static final File MAILBOX = new File("target/test-mailbox");

  private static String base;
  private static String rootPassword;
  private static String initOutput;
  /**
   * Counter that makes each user name unique within the run.
   */
  private static int userCount;

  /**
   * Starts the site once for the whole test run.
   */
  public static synchronized String start()
    throws Exception
  {
    // A non-null base marks a started site, and synchronized keeps two callers from starting it
    // twice.
    if (base != null)
      return base;

    // Set before server.start so they are in place when the webapp starts up.
    System.setProperty("quercus.jdbc.url", "jdbc:h2:mem:site");
    System.setProperty("quercus.mailbox", MAILBOX.getPath());
    // listFiles gives null when the directory doesn't exist yet, hence the null check.
    File []old = MAILBOX.listFiles();
    for (int i = 0; old != null && i < old.length; i++)
      old[i].delete();

    Server server = new Server();
    // No port is set, so the connector binds a free one, read back with getLocalPort after start.
    ServerConnector connector = new ServerConnector(server);
    server.addConnector(connector);

    WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
    webapp.setExtraClasspath("target/classes");
    // Explicit configurations add JNDI support (Env, Plus) and annotation scanning to the web.xml
    // handling.
    webapp.setConfigurations(new Configuration[] {
        new WebInfConfiguration(), new WebXmlConfiguration(),
        new MetaInfConfiguration(), new FragmentConfiguration(),
        new EnvConfiguration(), new PlusConfiguration(),
        new AnnotationConfiguration(), new JettyWebXmlConfiguration() });
    // Limits scanning of container-classpath jars to the JSP and taglib jars, so JSP support finds
    // its tag libraries.
    webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
                        ".*/apache-jsp-[^/]*\\.jar$|.*/[^/]*taglibs[^/]*\\.jar$");
    // A failing webapp makes server.start throw instead of leaving a server that answers 503.
    webapp.setThrowUnavailableOnStartupException(true);
    server.setHandler(webapp);
    server.start();

    base = "http://localhost:" + connector.getLocalPort();

    // Only the first /init visit creates root and prints its password, so that page is kept for
    // getInitOutput.
    initOutput = new Session().get("/init").body;
    // The password is the run of non-space characters between the notice and the period before the
    // br tag.
    Matcher m = Pattern.compile("default root password is (\\S+)\\.<br>").matcher(initOutput);
    if (! m.find())
      throw new IllegalStateException("init failed: " + initOutput);
    rootPassword = m.group(1);

    return base;
  }

  public static String getRootPassword()
    throws Exception
  {
    start();
    return rootPassword;
  }

  /**
   * Returns the page of the first visit to /init.
   */
  public static String getInitOutput()
    throws Exception
  {
    start();
    return initOutput;
  }

  /**
   * Returns the delivered mails.
   */
  public static List<String> mails()
    throws Exception
  {
    List<String> mails = new ArrayList<String>();
    File []files = MAILBOX.listFiles();

    if (files != null) {
      for (File file : files)
        mails.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    return mails;
  }

  /**
   * A session logged in as root.
   */
  public static Session root()
    throws Exception
  {
    Session session = new Session();
    // Logs in through the container's form-login endpoint; the session keeps the cookie it
    // receives.
    session.login("root", getRootPassword());
    return session;
  }

  /**
   * A session of a new user, signed up by root, with the user role and the
   * given roles of the global realm (RealmBean's role indices). Its email,
   * public name and password are name + "@example.com", name and "secret";
   * its id is in the session's userId.
   */
  public static Session user(String prefix, int ...roles)
    throws Exception
  {
    // Example: user("owner") as the third user of the run gives the name owner3.
    String name = prefix + (++userCount);
    Session session = root();
    // Root creates the account, and success is judged by the new email appearing on the answer
    // page.
    Page page = session.post("/user/user", "cmd", "user_create",
                             "user_email", name + "@example.com",
                             "user_public_name", name,
                             "user_password", "secret",
                             "user_password_repeat", "secret");
    if (! page.body.contains(name + "@example.com"))
      throw new IllegalStateException("sign-up failed: " + page.body);
    session.name = name;
    // The new id is read from the user_id field of that same page.
    session.userId = page.find("name=\"user_id\" value=\"(\\d+)\"");

    if (roles.length > 0) {
      // The fixed roles entry always goes with the requested ones, each sent as a repeated roles
      // field, and realm 1 is the one CmpContextTest shows to be global.
      List<String> fields = new ArrayList<String>(List.of("cmd", "assign_roles",
                                                          "user_id", session.userId,
                                                          "realm_id", "1",
                                                          "roles", "2"));
      for (int role : roles)
        Collections.addAll(fields, "roles", "" + role);
      // A fresh root session posts the assignment, and its answer page is not checked.
      root().post("/user/user", fields.toArray(new String[0]));
    }

    return session;
  }

  /**
   * The answer to a request, after any redirects.
   */
  public static class Page {
    public final int status;
    public final String url;
    public final String body;

    Page(int status, String url, String body)
    {
      this.status = status;
      this.url = url;
      this.body = body;
    }

    /**
     * Returns the first group of the pattern in the body, or null.
     */
    public String find(String regex)
    {
      // Returns group 1 of the first match, so the pattern needs one capturing group.
      Matcher m = Pattern.compile(regex).matcher(body);
      return m.find() ? m.group(1) : null;
    }

    public String toString()
    {
      return status + " " + url + "\n" + body;
    }
  }

  /**
   * A browser session: it keeps its cookie and follows redirects.
   */
  public static class Session {
    private String cookie;
    public String name;
    public String userId;

    public Page get(String path)
      throws Exception
    {
      return request("GET", path, null);
    }

    /**
     * Posts the form fields, given as name, value, name, value...
     */
    public Page post(String path, String ...fields)
      throws Exception
    {
      StringBuilder sb = new StringBuilder();

      // Example: post(p, "cmd", "a b") sends cmd=a+b; each name and value is URL-encoded as UTF-8
      // and the pairs are joined with '&'.
      for (int i = 0; i < fields.length; i += 2) {
        if (i > 0)
          sb.append('&');
        sb.append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
          .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
      }

      return request("POST", path, sb.toString());
    }

    public Page login(String user, String password)
      throws Exception
    {
      return post("/j_security_check", "j_username", user, "j_password", password);
    }

    private Page request(String method, String path, String form)
      throws Exception
    {
      // Absolute URLs, as Location headers may be, are used as given; relative paths get the site
      // base, which also starts the site on first use.
      String url = path.startsWith("http") ? path : start() + path;
      HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
      // Redirects are followed by hand at the end, so the Set-Cookie of the redirecting answer is
      // kept and the follow-up GET carries it.
      conn.setInstanceFollowRedirects(false);
      conn.setRequestMethod(method);
      if (cookie != null)
        conn.setRequestProperty("Cookie", cookie);

      if (form != null) {
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = conn.getOutputStream()) {
          os.write(form.getBytes(StandardCharsets.UTF_8));
        }
      }

      int status = conn.getResponseCode();
      String setCookie = conn.getHeaderField("Set-Cookie");
      // Keeps only the name=value part, dropping attributes such as Path; a later Set-Cookie
      // replaces it.
      if (setCookie != null)
        cookie = setCookie.split(";")[0];

      // HttpURLConnection throws from getInputStream on error codes, so those bodies come from the
      // error stream, which may be null.
      InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      if (is != null) {
        is.transferTo(body);
        is.close();
      }

      // Both 302 and 303 become a GET with no form, as browsers do; the redirect's own body is
      // dropped, and the returned Page's url is the last one fetched.
      if (status == 302 || status == 303)
        return request("GET", conn.getHeaderField("Location"), null);

      return new Page(status, url, body.toString("UTF-8"));
    }
  }
}
