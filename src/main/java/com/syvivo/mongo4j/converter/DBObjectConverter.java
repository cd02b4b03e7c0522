/*
 * Rebuilds a Java object from a stored document. convert reads the class name under
 * "mongo4j-class", returns the deserialized bytes when "mongo4j-bindata" is present, and otherwise
 * creates an instance through Reflector and copies each key onto the field of the same name.
 * restoreVal chooses a conversion per field: characters, narrowed numbers, arrays through
 * DBOArrayConverter, lists through DBOListConverter, and nested documents by recursing into
 * convert.
 */
package com.syvivo.mongo4j.converter;

import com.syvivo.mongo4j.util.BinObject;
import com.syvivo.mongo4j.util.Clazz;
import com.syvivo.mongo4j.util.Utils;
import com.syvivo.rfl.Reflector;
import com.mongodb.DBObject;

import java.lang.reflect.Field;
import java.util.Iterator;

/**
 * Realiza a conversão de um {@code DBObject} para o {@code Object} recuperado.
 */
public class DBObjectConverter implements Converter<DBObject, Object> {

    private Reflector ref = new Reflector();

    /**
     * Converte um {@code DBObject} em um {@code Object} correspondente.
     *
     * @param e {@code DBObject} a ser convertido.
     * @return {@code Object} correspondente ao {@code DBObject}.
     */
    @Override
    public Object convert(DBObject e) {
        // A document with no class marker, or a null one, gives null, so nested documents without
        // the marker are restored as null.
        if(e==null || !e.containsField("mongo4j-class") || e.get("mongo4j-class")==null){
            return null;
        }
        if(e.containsField("mongo4j-bindata")){
            return BinObject.toObject((byte[])e.get("mongo4j-bindata"));
        }
        Object o = createObject(e.get("mongo4j-class").toString());
        if (o == null) {
            return null;
        }
        restoreFields(e, o);
        // The Clazz swap happens only after its fields have been restored.
        if (o instanceof Clazz) {
            o = ((Clazz) o).toClass();
        }
        return o;
    }

    private void restoreFields(DBObject dbo, Object o) {
        if (o == null || dbo == null || dbo.keySet().isEmpty()) {
            return;
        }
        Iterator<String> keys = dbo.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            Object val = dbo.get(key);
            Field f = ref.on(o).field(key).field();
            // Keys without a matching field, and null values, are skipped, so the field keeps the
            // value the created instance already had.
            if (val == null || f == null) {
                continue;
            }
            val = restoreVal(f, val);
            ref.on(o).field(f.getName()).set(val);
        }
    }

    private Object restoreVal(Field f, Object val) {
        if (f == null || val == null) {
            return val;
        }
        // The character check comes first, so a stored string becomes a char. Numbers are handled
        // before arrays and lists.
        if (Utils.isCharacterClass(f)) {
            val = restoreChar(f, val);
        } else if (Utils.isNumberValue(val)) {
            val = restoreNumber(f.getType(), val);
        } else if (Utils.isArray(val) || f.getType().isArray()) {
            val = new DBOArrayConverter().toArray(f, val);
        } else if (Utils.isList(val)) {
            val = new DBOListConverter().toList(val);
        } else if (val instanceof DBObject) {
            val = convert((DBObject) val);
        }
        return val;
    }

    private char restoreChar(Field f, Object o) {
        if (f == null || o == null) {
            return Character.MIN_VALUE;
        }
        // An empty string falls through to Character.MIN_VALUE.
        if (Utils.isCharacterClass(f) && o.toString() != null && !o.toString().isEmpty()) {
            return o.toString().charAt(0);
        }
        return Character.MIN_VALUE;
    }

    /**
     * Adapta um número devolvido pelo MongoDB (Double, Integer, Long) ao tipo
     * {@code c}: BSON não tem float, short nem byte.
     */
    static Object restoreNumber(Class c, Object val) {
        // For example, a Double 2.5 for a float field becomes 2.5f, and an Integer 300 for a byte
        // field becomes 44 through byteValue. Other target types get the number back unchanged.
        if (!(val instanceof Number)) {
            return val;
        }
        Number n = (Number) val;
        if (c == float.class || c == Float.class) {
            return n.floatValue();
        } else if (c == short.class || c == Short.class) {
            return n.shortValue();
        } else if (c == byte.class || c == Byte.class) {
            return n.byteValue();
        }
        return val;
    }

    private Object createObject(String className) {
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        try {
            Class c = Class.forName(className);
            return ref.on(c).create();
        } catch (ClassNotFoundException ex) {
            return null;
        }
    }
}
