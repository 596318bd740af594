/*
 * Stand-in for the application server's CMP container. Bound at
 * java:comp/env/cmp, it is the naming context whose lookup gives the local
 * home of each entity that the program's descriptor (/WEB-INF/cmp.xml)
 * names. The entities' state lives in a JDBC database (embedded H2), whose
 * tables the program's /WEB-INF/schema.sql creates at the first lookup.
 * There are no transactions: every write goes straight to the database.
 */
package com.caucho.ejb;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CmpContext extends InitialContext {
  private final ServletContext application;
  private final String url;

  private Connection conn;
  private Map<String,EntityType> entities;

  /**
   * @param application the web application holding the descriptor and schema
   * @param url the JDBC URL of the database
   */
  public CmpContext(ServletContext application, String url)
    throws NamingException
  {
    super(true);

    this.application = application;
    this.url = url;
  }

  /**
   * Returns the local home of the named entity.
   */
  public Object lookup(String name)
    throws NamingException
  {
    // Unlike InitialContext, which resolves names through the environment's naming provider, this
    // lookup(String) answers only the entity names of the descriptor and throws
    // NameNotFoundException for any other name. The other lookup forms, such as lookup(Name), are
    // not overridden and still go to InitialContext.
    EntityType type = getEntities().get(name);

    if (type == null)
      throw new NameNotFoundException(name);

    return type.getHome();
  }

  /**
   * Returns the entity whose local interface is the class, or null.
   */
  EntityType getEntity(Class local)
  {
    for (EntityType type : entities.values()) {
      if (type.getLocal() == local)
        return type;
    }

    return null;
  }

  EntityType getEntityByName(String name)
  {
    return entities.get(name);
  }

  private synchronized Map<String,EntityType> getEntities()
    throws NamingException
  {
    if (entities != null)
      return entities;

    try {
      org.h2.Driver.load();
      conn = DriverManager.getConnection(url, "sa", "");

      try (InputStream is = application.getResourceAsStream("/WEB-INF/schema.sql");
           Statement stmt = conn.createStatement()) {
        stmt.execute(new String(is.readAllBytes(), StandardCharsets.UTF_8));
      }

      Map<String,EntityType> map = new HashMap<String,EntityType>();
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      Element top;

      try (InputStream is = application.getResourceAsStream("/WEB-INF/cmp.xml")) {
        top = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(is).getDocumentElement();
      }

      NodeList list = top.getElementsByTagName("entity");
      for (int i = 0; i < list.getLength(); i++) {
        EntityType type = new EntityType(this, (Element) list.item(i), loader);
        map.put(type.getName(), type);
      }

      entities = map;

      return entities;
    } catch (Exception e) {
      NamingException exn = new NamingException("CMP configuration failed: " + e);
      exn.setRootCause(e);
      throw exn;
    }
  }

  //
  // database access
  //

  /**
   * Inserts a row of defaults and returns its generated id.
   */
  int insert(String table)
  {
    synchronized (conn) {
      try (PreparedStatement stmt
           = conn.prepareStatement("INSERT INTO " + table + " DEFAULT VALUES",
                                   Statement.RETURN_GENERATED_KEYS)) {
        stmt.executeUpdate();

        try (ResultSet rs = stmt.getGeneratedKeys()) {
          rs.next();
          return rs.getInt(1);
        }
      } catch (SQLException e) {
        throw new EJBException(e);
      }
    }
  }

  /**
   * Runs an update; entity parameters bind as their ids.
   */
  void update(String sql, Object ...params)
  {
    synchronized (conn) {
      try (PreparedStatement stmt = prepare(sql, params)) {
        stmt.executeUpdate();
      } catch (SQLException e) {
        throw new EJBException(e);
      }
    }
  }

  /**
   * Runs a query and returns its rows.
   */
  List<Object[]> query(String sql, Object ...params)
  {
    synchronized (conn) {
      try (PreparedStatement stmt = prepare(sql, params);
           ResultSet rs = stmt.executeQuery()) {
        List<Object[]> rows = new ArrayList<Object[]>();
        int columns = rs.getMetaData().getColumnCount();

        while (rs.next()) {
          Object []row = new Object[columns];
          for (int i = 0; i < columns; i++)
            row[i] = rs.getObject(i + 1);
          rows.add(row);
        }

        return rows;
      } catch (SQLException e) {
        throw new EJBException(e);
      }
    }
  }

  /**
   * Returns the first column of each row as an int.
   */
  List<Integer> ids(String sql, Object ...params)
  {
    List<Integer> ids = new ArrayList<Integer>();

    for (Object []row : query(sql, params))
      ids.add(((Number) row[0]).intValue());

    return ids;
  }

  private PreparedStatement prepare(String sql, Object []params)
    throws SQLException
  {
    PreparedStatement stmt = conn.prepareStatement(sql);

    for (int i = 0; i < params.length; i++) {
      Object value = params[i];

      if (value instanceof EJBLocalObject)
        value = ((EJBLocalObject) value).getPrimaryKey();
      else if (value instanceof Date)
        value = new Timestamp(((Date) value).getTime());

      stmt.setObject(i + 1, value);
    }

    return stmt;
  }
}
