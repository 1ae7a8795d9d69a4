/*
 * Mutable value cell that holds a payload object, a boolean flag and a link to a further cell, so
 * cells can be chained. The static Class constants give the runtime classes of common types. EMPTY
 * is one shared cell whose payload is the Object class itself, with flag false and no next cell.
 */
package app.values;

import java.util.Vector;

public class BaseValue {

  public static final Class objectClass = new Object().getClass();
  public static final Class stringClass = "".getClass();
  public static final Class booleanClass = new Boolean(true).getClass();
  public static final Class vectorClass = new Vector().getClass();
  public static final Class integerClass = new Integer(0).getClass();
  public static final Class longClass = new Long(0).getClass();
  public static final BaseValue EMPTY = new BaseValue(objectClass,
          false,
          null);

  public Object payload;
  public boolean flag;
  public BaseValue next;


  public BaseValue() {
    super();
  }

  public BaseValue(Object payload, boolean flag, BaseValue next) {
    this.payload = payload;
    this.flag = flag;
    this.next = next;
  }

  public BaseValue(Object payload) {
    this.payload = payload;
  }

  /**
   * Copies all three fields by reference, so the payload object and the next cell end up shared
   * with value rather than duplicated.
   */
  public void copyFrom(BaseValue value) {
    payload = value.payload;
    flag = value.flag;
    next = value.next;
  }
}
