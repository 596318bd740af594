/*
 * Part of the CMP container stand-in (see CmpContext): one entity of the
 * descriptor, with its home, its local objects and its bean instances.
 *
 * A bean instance is a javassist subclass of the abstract bean; its abstract
 * methods come here. getX/setX of a plain field read and write column x
 * (camel case to snake case) at once; of a local interface type, column x_id
 * holds the related entity's id. Collection and Map getters are the
 * relations that the descriptor names; ejbSelect methods run the descriptor's
 * SQL, as do the home's finders.
 */
package com.caucho.ejb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.ObjectNotFoundException;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;
import javassist.util.proxy.ProxyObject;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class EntityType {
  private final CmpContext cmp;
  private final String name;
  private final String table;
  private final Class home;
  private final Class local;
  private final Class beanClass;
  private final Object homeProxy;

  // relation, query and cascade elements of the descriptor, by field or method
  private final Map<String,Element> relations = new HashMap<String,Element>();
  private final Map<String,Element> queries = new HashMap<String,Element>();

  EntityType(CmpContext cmp, Element elt, ClassLoader loader)
    throws ClassNotFoundException
  {
    this.cmp = cmp;
    name = elt.getAttribute("name");
    table = elt.getAttribute("table");
    home = Class.forName(elt.getAttribute("home"), true, loader);
    local = Class.forName(elt.getAttribute("local"), true, loader);

    ProxyFactory factory = new ProxyFactory();
    factory.setSuperclass(Class.forName(elt.getAttribute("bean"), true, loader));
    factory.setFilter(m -> Modifier.isAbstract(m.getModifiers()));
    beanClass = factory.createClass();

    NodeList list = elt.getElementsByTagName("*");
    for (int i = 0; i < list.getLength(); i++) {
      Element child = (Element) list.item(i);

      if (child.getTagName().equals("query"))
        queries.put(child.getAttribute("method")
                    + (child.hasAttribute("arity") ? "/" + child.getAttribute("arity") : ""),
                    child);
      else
        relations.put(child.getAttribute("field"), child);
    }

    homeProxy = Proxy.newProxyInstance(loader, new Class[] { home },
                                       (proxy, method, args) -> invokeHome(method, args));
  }

  String getName()
  {
    return name;
  }

  Class getLocal()
  {
    return local;
  }

  Object getHome()
  {
    return homeProxy;
  }

  /**
   * Returns the local object of the entity with the id.
   */
  EJBLocalObject getLocalObject(int id)
  {
    return (EJBLocalObject) Proxy.newProxyInstance(local.getClassLoader(),
                                                   new Class[] { local },
                                                   new LocalObject(id));
  }

  private boolean exists(int id)
  {
    return ! cmp.query("SELECT id FROM " + table + " WHERE id = ?", id).isEmpty();
  }

  //
  // the home
  //

  private Object invokeHome(Method method, Object []args)
    throws Throwable
  {
    String methodName = method.getName();
    Class []types = method.getParameterTypes();

    if (args == null)
      args = new Object[0];

    if (methodName.equals("findByPrimaryKey")) {
      int id = (Integer) args[0];

      if (! exists(id))
        throw new ObjectNotFoundException(name + " " + id + " not found");

      return getLocalObject(id);
    }
    else if (methodName.startsWith("find"))
      return select(methodName, args, method.getReturnType(), 0);
    else if (methodName.startsWith("create"))
      return create(methodName.substring("create".length()), types, args);
    else if (methodName.equals("equals"))
      return homeProxy == args[0];
    else if (methodName.equals("hashCode"))
      return System.identityHashCode(homeProxy);
    else if (methodName.equals("toString"))
      return "[Home " + name + "]";
    else {
      // a home business method x(...) is ejbHomeX(...) of a bean instance
      String beanMethod = "ejbHome" + Character.toUpperCase(methodName.charAt(0))
        + methodName.substring(1);

      return invoke(newInstance(0), beanMethod, types, args);
    }
  }

  /**
   * Inserts the row, then runs ejbCreate, ejbPostCreate and ejbStore on a
   * new instance for it. A failure removes the row again.
   */
  private Object create(String suffix, Class []types, Object []args)
    throws Throwable
  {
    // Unlike an EJB 2.x CMP container, which takes the primary key from the CMP fields that
    // ejbCreate sets, this code always uses the generated id of a row inserted before ejbCreate
    // runs as the key. Whatever ejbCreate returns is dropped.
    int id = cmp.insert(table);

    try {
      Object bean = newInstance(id);
      invoke(bean, "ejbCreate" + suffix, types, args);
      invoke(bean, "ejbPostCreate" + suffix, types, args);
      ((EntityBean) bean).ejbStore();
    } catch (Throwable e) {
      cmp.update("DELETE FROM " + table + " WHERE id = ?", id);

      for (Throwable cause = e; cause != null; cause = cause.getCause()) {
        if (cause instanceof SQLIntegrityConstraintViolationException)
          throw new DuplicateKeyException(cause.getMessage());
      }

      throw e;
    }

    return getLocalObject(id);
  }

  /**
   * Removes the entity after its ejbRemove, with the related entities that
   * the descriptor marks cascade.
   */
  private void remove(int id)
    throws Exception
  {
    ((EntityBean) load(id)).ejbRemove();

    for (Element relation : relations.values()) {
      String field = relation.getAttribute("field");

      if (relation.getAttribute("cascade").equals("true")) {
        EntityType type = cmp.getEntityByName(relation.getAttribute("entity"));

        if (relation.getTagName().equals("collection")) {
          // a child that an earlier cascade of this removal took is skipped
          for (Object child : getCollection(field, id).toArray()) {
            if (type.exists((Integer) ((EJBLocalObject) child).getPrimaryKey()))
              ((EJBLocalObject) child).remove();
          }
        }
        else {
          EJBLocalObject child = getRelated(type, field, id);

          if (child != null)
            child.remove();
        }
      }
      else if (relation.hasAttribute("table"))
        cmp.update("DELETE FROM " + relation.getAttribute("table")
                   + " WHERE " + relation.getAttribute("column") + " = ?", id);
    }

    cmp.update("DELETE FROM " + table + " WHERE id = ?", id);
  }

  //
  // bean instances
  //

  private Object newInstance(int id)
    throws Exception
  {
    Object bean = beanClass.getDeclaredConstructor().newInstance();

    ((ProxyObject) bean).setHandler(new Instance(id));
    ((EntityBean) bean).setEntityContext(newContext(id));

    return bean;
  }

  /**
   * Returns an instance of the existing entity, after its ejbLoad.
   */
  private Object load(int id)
    throws Exception
  {
    if (! exists(id))
      throw new NoSuchObjectLocalException(name + " " + id + " has been removed");

    Object bean = newInstance(id);
    ((EntityBean) bean).ejbLoad();

    return bean;
  }

  private EntityContext newContext(int id)
  {
    // Only getEJBLocalObject, getEJBLocalHome and getPrimaryKey work here. getCallerPrincipal,
    // isCallerInRole, getRollbackOnly, setRollbackOnly and every other EntityContext method that a
    // container's context answers throw UnsupportedOperationException.
    InvocationHandler handler = (proxy, method, args) -> {
      switch (method.getName()) {
      case "getEJBLocalObject":
        if (id == 0)
          throw new IllegalStateException("no entity identity");
        return getLocalObject(id);
      case "getEJBLocalHome":
        return homeProxy;
      case "getPrimaryKey":
        return id;
      default:
        throw new UnsupportedOperationException(method.getName());
      }
    };

    return (EntityContext) Proxy.newProxyInstance(EntityContext.class.getClassLoader(),
                                                  new Class[] { EntityContext.class },
                                                  handler);
  }

  private static Object invoke(Object bean, String methodName,
                               Class []types, Object []args)
    throws Throwable
  {
    try {
      return bean.getClass().getMethod(methodName, types).invoke(bean, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  /**
   * The abstract methods of one bean instance.
   */
  private class Instance implements MethodHandler {
    private final int id;

    Instance(int id)
    {
      this.id = id;
    }

    public Object invoke(Object self, Method method, Method proceed,
                         Object []args)
      throws Throwable
    {
      String methodName = method.getName();
      Class type = method.getReturnType();

      if (methodName.startsWith("ejbSelect"))
        return select(methodName, args, type, id);
      else if (methodName.equals("getId"))
        return id;

      String field = Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);

      // Each setter writes to the database at once, outside any transaction. A business method
      // that fails part way therefore keeps its earlier writes, where a container would roll the
      // transaction back on a system exception.
      if (methodName.startsWith("set")) {
        EntityType related = cmp.getEntity(method.getParameterTypes()[0]);

        if (related != null)
          cmp.update("UPDATE " + table + " SET " + column(field) + "_id = ? WHERE id = ?",
                     args[0], id);
        else
          cmp.update("UPDATE " + table + " SET " + column(field) + " = ? WHERE id = ?",
                     args[0], id);

        return null;
      }
      else if (args.length == 1)
        return getKeyed(field, id, args[0]);
      else if (type == Collection.class)
        return getCollection(field, id);
      else if (type == Map.class)
        return getMap(field, id);
      else if (cmp.getEntity(type) != null)
        return getRelated(cmp.getEntity(type), field, id);

      Object value = cmp.query("SELECT " + column(field) + " FROM " + table
                               + " WHERE id = ?", id).get(0)[0];

      if (type == int.class)
        return value == null ? 0 : ((Number) value).intValue();
      else if (type == boolean.class)
        return value != null && (Boolean) value;
      else if (type == Date.class && value != null)
        return new Date(((Date) value).getTime());
      else
        return value;
    }
  }

  private static String column(String field)
  {
    return field.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
  }

  //
  // relations
  //

  /**
   * The entity of a single-valued relation, null when unset or removed.
   */
  private EJBLocalObject getRelated(EntityType type, String field, int id)
  {
    Object value = cmp.query("SELECT " + column(field) + "_id FROM " + table
                             + " WHERE id = ?", id).get(0)[0];

    if (value == null || ! type.exists(((Number) value).intValue()))
      return null;

    return type.getLocalObject(((Number) value).intValue());
  }

  /**
   * The live collection of the descriptor's relation: the rows of the target
   * table whose column holds this id or, with a link table, the targets of
   * its rows. add sets the link, remove clears it.
   */
  private Collection getCollection(final String field, final int id)
  {
    final Element relation = relations.get(field);
    final EntityType type = cmp.getEntityByName(relation.getAttribute("entity"));
    final String column = relation.getAttribute("column");
    final String link = relation.getAttribute("table");
    final String target = relation.getAttribute("target");

    return new AbstractCollection() {
      private List<Integer> ids()
      {
        if (link.equals(""))
          return cmp.ids("SELECT id FROM " + type.table + " WHERE " + column
                         + " = ? ORDER BY id", id);
        else
          return cmp.ids("SELECT l." + target + " FROM " + link + " l JOIN "
                         + type.table + " t ON t.id = l." + target
                         + " WHERE l." + column + " = ? ORDER BY l." + target, id);
      }

      public Iterator iterator()
      {
        List<Object> list = new ArrayList<Object>();

        for (int childId : ids())
          list.add(type.getLocalObject(childId));

        // The iterator runs over an unmodifiable copy, so its remove throws
        // UnsupportedOperationException. A container's relationship collection, by contrast, lets
        // the iterator's remove drop the member.
        return Collections.unmodifiableList(list).iterator();
      }

      public int size()
      {
        return ids().size();
      }

      public boolean add(Object o)
      {
        if (contains(o))
          return false;
        else if (link.equals(""))
          cmp.update("UPDATE " + type.table + " SET " + column + " = ? WHERE id = ?",
                     id, o);
        else
          cmp.update("INSERT INTO " + link + " (" + column + ", " + target
                     + ") VALUES (?, ?)", id, o);

        return true;
      }

      public boolean remove(Object o)
      {
        if (! contains(o))
          return false;
        else if (link.equals(""))
          cmp.update("UPDATE " + type.table + " SET " + column + " = NULL WHERE id = ?",
                     o);
        else
          cmp.update("DELETE FROM " + link + " WHERE " + column + " = ? AND "
                     + target + " = ?", id, o);

        return true;
      }
    };
  }

  /**
   * The entity of a keyed relation, such as the UserRoles of a user in a
   * realm, or null.
   */
  private Object getKeyed(String field, int id, Object key)
  {
    Element relation = relations.get(field);
    EntityType type = cmp.getEntityByName(relation.getAttribute("entity"));
    List<Integer> ids = cmp.ids("SELECT id FROM " + type.table + " WHERE "
                                + relation.getAttribute("column") + " = ? AND "
                                + relation.getAttribute("key") + " = ?", id, key);

    return ids.isEmpty() ? null : type.getLocalObject(ids.get(0));
  }

  /**
   * All entities of a keyed relation, by their key entity.
   */
  private Map getMap(String field, int id)
  {
    Element relation = relations.get(field);
    EntityType type = cmp.getEntityByName(relation.getAttribute("entity"));
    EntityType keyType = cmp.getEntityByName(relation.getAttribute("key-entity"));
    Map<Object,Object> map = new HashMap<Object,Object>();

    for (Object []row : cmp.query("SELECT " + relation.getAttribute("key") + ", id FROM "
                                  + type.table + " WHERE "
                                  + relation.getAttribute("column") + " = ?", id)) {
      map.put(keyType.getLocalObject(((Number) row[0]).intValue()),
              type.getLocalObject(((Number) row[1]).intValue()));
    }

    return map;
  }

  /**
   * Runs the descriptor's SQL of a finder or ejbSelect method. The arguments
   * bind in order, after the entity's own id when the query says self.
   * By return type: a Collection of local objects, one local object, or an
   * int.
   */
  private Object select(String methodName, Object []args, Class type, int id)
    throws FinderException
  {
    // The descriptor's query text runs as plain SQL against the tables. A container's finders and
    // ejbSelect methods instead take EJB QL over the abstract schema.
    Element query = queries.get(methodName + "/" + args.length);

    if (query == null)
      query = queries.get(methodName);

    if (query == null)
      throw new FinderException("no query for " + name + "." + methodName);

    List<Object> params = new ArrayList<Object>();
    if (query.getAttribute("self").equals("true"))
      params.add(id);
    Collections.addAll(params, args);

    List<Object[]> rows = cmp.query(query.getTextContent().trim(), params.toArray());

    if (type == int.class)
      return rows.isEmpty() ? 0 : ((Number) rows.get(0)[0]).intValue();

    EntityType result = query.hasAttribute("entity")
      ? cmp.getEntityByName(query.getAttribute("entity"))
      : (type == Collection.class ? this : cmp.getEntity(type));

    if (type == Collection.class) {
      List<Object> list = new ArrayList<Object>();

      for (Object []row : rows)
        list.add(result.getLocalObject(((Number) row[0]).intValue()));

      return list;
    }
    else if (rows.isEmpty())
      throw new ObjectNotFoundException("no " + result.name + " for " + methodName);
    else
      return result.getLocalObject(((Number) rows.get(0)[0]).intValue());
  }

  /**
   * A local object: each business method runs on a bean instance loaded for
   * the id, between ejbLoad and ejbStore.
   */
  private class LocalObject implements InvocationHandler {
    private final int id;

    LocalObject(int id)
    {
      this.id = id;
    }

    public Object invoke(Object proxy, Method method, Object []args)
      throws Throwable
    {
      String methodName = method.getName();

      if (methodName.equals("getPrimaryKey"))
        return id;
      else if (methodName.equals("getEJBLocalHome"))
        return homeProxy;
      else if (methodName.equals("equals") || methodName.equals("isIdentical"))
        return isSame(args[0]);
      else if (methodName.equals("hashCode"))
        return name.hashCode() * 31 + id;
      else if (methodName.equals("remove")) {
        EntityType.this.remove(id);
        return null;
      }

      // Every call builds a fresh instance and calls only ejbLoad before the method and ejbStore
      // after it. ejbActivate, ejbPassivate and unsetEntityContext are never called, although a
      // container moves its pooled instances through those callbacks.
      Object bean = load(id);
      Object result = EntityType.invoke(bean, methodName, method.getParameterTypes(),
                                        args == null ? new Object[0] : args);
      ((EntityBean) bean).ejbStore();

      return result;
    }

    private boolean isSame(Object o)
    {
      if (! (o instanceof EJBLocalObject) || ! Proxy.isProxyClass(o.getClass()))
        return false;

      InvocationHandler handler = Proxy.getInvocationHandler(o);

      return (handler instanceof LocalObject
              && ((LocalObject) handler).id == id
              && ((LocalObject) handler).getType() == EntityType.this);
    }

    private EntityType getType()
    {
      return EntityType.this;
    }
  }
}
