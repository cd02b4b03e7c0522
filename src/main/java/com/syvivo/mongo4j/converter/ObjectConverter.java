/*
 * Turns an object into a MongoDB document by reflection over its declared fields. convert filters
 * out nulls, basic values, arrays and lists. toDBObject writes bookkeeping keys (class name,
 * optional id, embedded flag, optional serialized bytes) and then one key per selected field. It
 * passes each field value through toCompatibleObject, which calls toDBObject again for nested
 * objects. The embedded, serialized and hidden flags are instance state: a field's annotations set
 * them just before that nested call, and they are cleared after it.
 */
package com.syvivo.mongo4j.converter;

import com.syvivo.mongo4j.annotation.Embedded;
import com.syvivo.mongo4j.annotation.Hidden;
import com.syvivo.mongo4j.annotation.Serialized;
import com.syvivo.mongo4j.annotation.Transient;
import com.syvivo.mongo4j.util.BinObject;
import com.syvivo.mongo4j.util.Clazz;
import com.syvivo.mongo4j.util.Utils;
import com.syvivo.rfl.Reflector;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedList;
import java.util.List;

/**
 * Converte um objeto serializavel para um DBObject do MongoDB
 *
 */
public class ObjectConverter implements Converter<Object, DBObject> {

  //Campos auxiliares:
  protected static final String CLASS_FIELD = "mongo4j-class";
  protected static final String EMBEDDED_FIELD = "mongo4j-embedded";
  protected static final String ID_FIELD = "mongo4j-id";
  protected static final String BINDATA_FIELD = "mongo4j-bindata";
  protected static final String MONGO_ID = "_id";

  private Reflector ref = new Reflector();
  private boolean ignoreNullValues = true;
  private boolean createEmptyIfNull = false;
  private boolean generateID = true;
  private boolean isPartialConvert = false;
  //vars auxiliares...
  private boolean embedded = false;
  /**
   * Set from annotations, read by the next nested toDBObject, then reset to false.
   */
  private boolean serialized = false;
  private boolean hidden = false;

  /**
   * Only declared fields are seen, not inherited ones. With ignoreNullValues on, a field holding a
   * default value is dropped and marks the conversion partial, even one that includeField would
   * exclude anyway. A hidden object yields no fields.
   */
  protected List<Field> findValidFields(Object obj) {
    List<Field> valid = new LinkedList<>();
    if (obj == null || hidden) {
      return valid;
    }
    Field[] fs = obj.getClass().getDeclaredFields();

    if (fs == null || fs.length == 0) {
      return valid;
    }
    //pega todos os campos que devem ser incluidos no documento do MongoDB
    if (ignoreNullValues) {
      for (int i = 0; i < fs.length; i++) {
        if (includeField(fs[i]) && !isDefaultValue(fs[i], obj)) {
          valid.add(fs[i]);
        } else if (isDefaultValue(fs[i], obj)) {
          isPartialConvert = true;
        }
      }
    } else {
      for (int i = 0; i < fs.length; i++) {
        if (includeField(fs[i])) {
          valid.add(fs[i]);
        }
      }
    }
    return valid;
  }

  /**
   * Excludes fields with the transient modifier, fields that are both static and final, and fields
   * with Transient set to true; a static field that is not final is kept.
   */
  private boolean includeField(Field f) {
    if (f == null) {
      return false;
    }
    return (!Modifier.isTransient(f.getModifiers()) && !(Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers())))
            && (!f.isAnnotationPresent(Transient.class) || (!f.getAnnotation(Transient.class).value()));
  }

  @Override
  public DBObject convert(Object obj) {
    if (obj == null || Utils.isBasicClass(obj.getClass()) || Utils.isArray(obj) || Utils.isList(obj)) {
      return null;
    }
    return toDBObject(obj);
  }

  /**
   * A Class becomes a Clazz wrapper and a Character a one-letter String; other basic values pass
   * unchanged, arrays and lists go to their own converters, and anything else becomes a nested
   * document.
   */
  public Object toCompatibleObject(Object o) {
    if (o == null) {
      return null;
    }
    if (o.getClass() == Class.class) {
      o = new Clazz((Class) o);
    }
    if (Utils.isBasicClass(o) && !(Utils.isCharacterClass(o))) {
      return o;
    }
    if (Utils.isCharacterValue(o)) {
      o = fromChar(o);
    } else if (Utils.isArray(o)) {
      o = new ArrayConverter().toDocumentArray(o);
    } else if (Utils.isList(o)) {
      o = new ListConverter().toDocumentList(o);
    } else {
      o = toDBObject(o);
    }
    return o;
  }

  private boolean haveNoArgsConstructor(Object o) {
    if (o == null) {
      return false;
    }
    return ref.on(o).constructor(null).isConstructorPresent();
  }

  private void putBinData(Object o, DBObject d) {
    if (o == null || d == null) {
      return;
    }
    byte[] bs = BinObject.toByteArray(o);
    if (bs != null) {
      d.put(BINDATA_FIELD, bs);
    }
  }

  public DBObject toDBObject(Object obj) {
    if (obj == null || obj.getClass().isPrimitive() || Utils.isBasicClass(obj)) {
      return null;
    }
    if (obj instanceof Class) {
      obj = new Clazz((Class) obj);
    }
    // Cleared on each call because findValidFields only ever sets it to true.
    isPartialConvert = false;

    if (obj.getClass().isAnnotationPresent(Hidden.class)) {
      hidden = obj.getClass().getAnnotation(Hidden.class).value();
      serialized = serialized ? serialized : hidden;
    }

    List<Field> valid = findValidFields(obj);

    // A hidden object still gets a document, holding just its class, id and binary data.
    if (valid.isEmpty() && !createEmptyIfNull && !hidden) {
      return null;
    }
    BasicDBObject md = new BasicDBObject();

    md.put(CLASS_FIELD, obj.getClass().getName());//nome da classe
    if (generateID) {
      md.put(ID_FIELD, Utils.generateID(obj));//id
    }
    if (embedded) {
      md.put(EMBEDDED_FIELD, true);//flag de objeto embutido
    }
    // Checked before the flags are cleared below, so a Serialized or Hidden annotation on the
    // parent's field still applies to this object.
    if (mustSerialize(obj)) {
      putBinData(obj, md);//objeto serializado...
    }

    embedded = false;//removendo flag de objeto embutido
    serialized = false;
    hidden = false;//removendo flag de objeto escondido

    for (int i = 0; i < valid.size(); i++) {
      Field f = valid.get(i);

      // Hidden sets all three flags, so the value is stored as an embedded document carrying only
      // its serialized bytes; Embedded is read only when Hidden is absent.
      if (f.isAnnotationPresent(Hidden.class)) {
        hidden = f.getAnnotation(Hidden.class).value();
        serialized = serialized ? serialized : hidden;
        embedded = embedded ? embedded : hidden;
      } else if (f.isAnnotationPresent(Embedded.class)) {
        Embedded emb = f.getAnnotation(Embedded.class);
        embedded = emb.value();
      }
      if (f.isAnnotationPresent(Serialized.class)) {
        Serialized ser = f.getAnnotation(Serialized.class);
        serialized = ser.value();
      }
      Object val = ref.on(obj).field(f.getName()).get();
      // The nested toDBObject resets isPartialConvert, so saving and restoring it keeps this
      // object's own skipped fields from being forgotten.
      boolean partial = isPartialConvert;
      val = toCompatibleObject(val);
      isPartialConvert = partial;
      // A null result, such as a nested object with nothing to write, leaves the key out.
      if (val != null) {
        md.put(f.getName(), val);
      }
      embedded = false;//removendo flag de objeto embutido
      serialized = false;
      hidden = false;
    }
    return md;
  }

  /**
   * True when the caller flagged serialization, when haveNoArgsConstructor reports false, or when
   * the class has Serialized set to true, tested in that order.
   */
  private boolean mustSerialize(Object o) {
    if (serialized) {
      return true;
    }
    if (o == null) {
      return false;
    }
    if (!haveNoArgsConstructor(o)) {
      return true;
    }
    if (o.getClass().isAnnotationPresent(Serialized.class)) {
      Serialized ser = o.getClass().getAnnotation(Serialized.class);
      return ser.value();
    }
    return false;
  }

  public ObjectConverter setIgnoreNullValues(boolean bool) {
    ignoreNullValues = bool;
    if (!ignoreNullValues) {
      isPartialConvert = false;
    }
    return this;
  }

  public boolean getIgnoreNullValues() {
    return ignoreNullValues;
  }

  public ObjectConverter setCreateEmptyIfNull(boolean b) {
    createEmptyIfNull = b;
    return this;
  }

  public boolean getCreateEmptyIfNull() {
    return createEmptyIfNull;
  }

  public ObjectConverter setGenerateID(boolean genID) {
    generateID = genID;
    return this;
  }

  public boolean getGenerateID() {
    return generateID;
  }

  /**
   * True when the last toDBObject dropped at least one default-valued field of the top-level
   * object; nested results are discarded by the restore in the field loop.
   */
  public boolean isPartialConvert() {
    return isPartialConvert;
  }

  private Object fromChar(Object o) {
    if (o == null || !Utils.isCharacterValue(o)) {
      return null;
    }
    Character ch = (Character) o;
    return (ch != null ? ch.toString() : null);
  }

  /**
   * A null field or object counts as default. A primitive field matches the zero of its type, so
   * an int holding 0 is default but a boolean never is. A number-class field is default when null
   * or when its doubleValue is 0, for example an Integer 0. Any other field is default only when
   * null.
   */
  protected boolean isDefaultValue(Field f, Object o) {
    if (f == null || o == null) {
      return true;
    }
    Class c = f.getType();
    if (c.isPrimitive()) {
      Object val = null;
      if (int.class.isAssignableFrom(c)) {
        val = 0;
      } else if (long.class.isAssignableFrom(c)) {
        val = 0L;
      } else if (short.class.isAssignableFrom(c)) {
        val = (short) 0;
      } else if (byte.class.isAssignableFrom(c)) {
        val = (byte) 0;
      } else if (Utils.isCharacterClass(c)) {
        val = (char) 0;
      } else if (double.class.isAssignableFrom(c)) {
        val = 0d;
      } else if (float.class.isAssignableFrom(c)) {
        val = 0f;
      } else if (boolean.class.isAssignableFrom(c)) {
        return false;//boolean não deve ser null...
      }

      return ref.on(o).field(f.getName()).get().equals(val);
    } else if (Utils.isNumberClass(c)) {
      Object num = ref.on(o).field(f.getName()).get();
      return num == null || ((Number) num).doubleValue() == 0;
    } else {
      return ref.on(o).field(f.getName()).get() == null;
    }
  }
}
