/*
 * Builds the container lazily on the first home lookup and keeps it in static fields for the whole
 * JVM, so every test shares one database. init can be run again to check that database setup
 * repeats without harm. Servlet objects are dynamic proxies rather than a servlet engine.
 */
package com.caucho.quercus;

import com.caucho.ejb.CmpContext;
import com.caucho.quercus.init.InitDatabaseServlet;

import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The CMP container in the test's own JVM, bound at java:comp/env/cmp with
 * an in-memory database that InitDatabaseServlet has filled, so that tests
 * call the entity beans through their homes.
 */
public class TestContainer {
  private static ServletContext application;
  private static Context cmp;

  public static synchronized Object home(String name)
    throws Exception
  {
    // First call only: the proxy context backs the container, which is bound at java:comp/env/cmp
    // before init runs, so lookups made during init find it.
    if (cmp == null) {
      application = (ServletContext) proxy(ServletContext.class, null);
      cmp = new CmpContext(application, "jdbc:h2:mem:unit");

      Context comp = (Context) new InitialContext().lookup("java:comp");
      comp.createSubcontext("env").bind("cmp", cmp);

      String out = init();
      // Init's page must report the weblog as initialized; otherwise the whole page becomes the
      // exception message.
      if (! out.contains("Initialized weblog"))
        throw new IllegalStateException(out);
    }

    return cmp.lookup(name);
  }

  /**
   * Runs InitDatabaseServlet and returns its page.
   */
  public static String init()
    throws Exception
  {
    InitDatabaseServlet init = new InitDatabaseServlet();
    // The config proxy answers the stored application for getServletContext, because that getter's
    // return type is ServletContext.
    init.init((ServletConfig) proxy(ServletConfig.class, application));
    StringWriter out = new StringWriter();
    // The request proxy answers null everywhere. The response proxy returns the PrintWriter from
    // getWriter, so the page lands in out.
    init.service((HttpServletRequest) proxy(HttpServletRequest.class, null),
                 (HttpServletResponse) proxy(HttpServletResponse.class, new PrintWriter(out)));

    return out.toString();
  }

  /**
   * A servlet object whose getters answer the given value; a servlet
   * context also gives the webapp's files.
   */
  private static Object proxy(Class type, Object value)
  {
    // getResourceAsStream reads under src/main/webapp, with the path argument starting with a
    // slash as servlet resource paths do; any other method returns value when its return type
    // accepts value, and null otherwise.
    return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
      (proxy, method, args) -> {
        if (method.getName().equals("getResourceAsStream"))
          return new FileInputStream("src/main/webapp" + args[0]);
        else if (method.getReturnType().isInstance(value))
          return value;
        else
          return null;
      });
  }
}
