package com.syvivo.mongo4j.converter;

import com.syvivo.mongo4j.util.Utils;
import com.mongodb.DBObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Realiza a conversão de um array de DBObject para um array de objetos.
 */
public class DBOArrayConverter implements Converter<DBObject[], Object[]> {

    /**
     * Converte um {@code DBObject[]} para uma {@code Object[]}.
     *
     * @param e {@code DBObject[]} a ser convertido em {@code Object[]}.
     * @return {@code Object[]} convertida do array passado.
     */
    @Override
    public Object[] convert(DBObject[] e) {
        if (e == null || e.length == 0) {
            return null;
        }
        Object[] os = new Object[e.length];
        DBObjectConverter dbc = new DBObjectConverter();
        for (int i = 0; i < e.length; i++) {
            // Elements without the mongo4j-class key become null in the result.
            os[i] = dbc.convert(e[i]);
        }
        return os;
    }

    /**
     * Tenta converter o {@code array} de {@code DBObject[]} para o tipo
     * do campo {@code f}. Caso não seja possível, retorna o valor original.
     *
     * @param f Campo a ser usado para definir o tipo do array.
     * @param array Array para ser castado.
     * @return Array do tipo do campo.
     */
    public Object toArray(Field f, Object array) {
        // Only array-typed fields are converted; any other value comes back untouched. Lists from
        // the driver are turned into arrays first.
        if (f != null && array != null && f.getType().isArray()) {
            if (Utils.isList(array)) {
                array = ((List) array).toArray();
            }
            // For nested array fields, elements are converted one by one in castArray instead.
            if (Utils.isDBObjectArray(array) && !f.getType().getComponentType().isArray()) {
                array = convert(Utils.toDBObjectArray(array));
            }
            array = castArray(f, array);
            return array;
        }
        return array;
    }

    /**
     * Converte o array que está no {@code objArray} para um array do
     * tipo de objetos do campo {@code f}.
     *
     * @param f Campo a ser usado para definir o tipo do array.
     * @param objArray Array a ser convertido.
     * @return Array convertido para o tipo do campo.
     */
    protected Object castArray(Field f, Object objArray) {
        if (f == null || objArray == null || !Utils.isArray(f) || !Utils.isArray(objArray)) {
            return objArray;
        }
        if (Utils.isCharArray(f.getType()) || Utils.isCharacterArray(f.getType())) {
            return castCharArray(f, objArray);
        }else if (f.getType().getComponentType().isPrimitive()||Utils.isPrimitiveArray(objArray)) {
            return toPrimitiveArray(findArrayType(f.getType()), objArray);
        }
        Object[] objs = (Object[])objArray;
        Class type = findArrayType(f.getType());
        Object newArray = Array.newInstance(type, objs.length);
        for (int i = 0; i < objs.length; i++) {
            Object o = objs[i];
            // For a nested field such as int[][], each inner list becomes an inner array of the
            // inner component type.
            if (type.isArray() && Utils.isList(o)) {
                o = ((List) o).toArray();
                o = toPrimitiveArray(type.getComponentType(), Utils.isDBObjectArray(o) ? convert(Utils.toDBObjectArray(o)) : o);
            }
            // restoreNumber narrows float, short and byte first. type.cast throws
            // ClassCastException if an element does not fit the component type.
            Array.set(newArray, i, type.cast(DBObjectConverter.restoreNumber(type, o)));
        }
        return newArray;
    }
    
    private Object toPrimitiveArray(Class c, Object array){
        if(array!=null && Utils.isArray(array) && !Utils.isPrimitiveArray(array)){
            Object[] objs = (Object[])array;
            // Array.set unboxes and only widens, which is why the numbers are narrowed first. A
            // null element in a primitive array throws IllegalArgumentException.
            Object newArray = Array.newInstance(c, objs.length);
            for (int i = 0; i < objs.length; i++) {
                Array.set(newArray, i, DBObjectConverter.restoreNumber(c, objs[i]));
            }
            return newArray;
        }
        if(array!=null && Utils.isArray(array)){
            // These casts return the same array and only check its type; an array of another
            // primitive type throws ClassCastException.
            if(c==boolean.class)return (boolean[])array;
            if(c==char.class)return (char[])array;
            if(c==byte.class)return (byte[])array;
            if(c==double.class)return (double[])array;
            if(c==float.class)return (float[])array;
            if(c==int.class)return (int[])array;
            if(c==long.class)return (long[])array;
            if(c==short.class)return (short[])array;
        }
        return array;
    }
    
    private Object castCharArray(Field f, Object array) {
        if (f == null || array == null || !Utils.isArray(f) || !Utils.isArray(array)) {
            return array;
        }
        Object chars = null;
        if(Utils.isCharArray(f.getType())){
            char[] ch = new char[((Object[]) array).length];
            for (int i = 0; i < ch.length; i++) {
                Object o = Array.get(array, i);
                if (o != null && !o.toString().isEmpty()) {
                    ch[i] = o.toString().charAt(0);
                }
            }
            chars = ch;
        }else if(Utils.isCharacterArray(f.getType())){
            Character[] ch = new Character[((Object[]) array).length];
            for (int i = 0; i < ch.length; i++) {
                Object o = Array.get(array, i);
                if (o != null && !o.toString().isEmpty()) {
                    ch[i] = o.toString().charAt(0);
                }
            }
            chars = ch;
        }
        return chars;
    }
    
    public Class findArrayType(Class array) {
        if (array == null || !array.isArray()) {
            return array;
        }
        // For nested arrays the element type is itself an array class, so it is returned without
        // parsing.
        if (array.getComponentType().isArray()) {
            return array.getComponentType();
        }
        Class c = null;
        // Parses the class name. For example, "[Ljava.lang.String;" becomes "java.lang.String".
        // Primitive names such as "[I" are shorter than 3, so the simple name "int[]" gives "int".
        String cls = array.getName().replace(";", "");
        if (cls.length() < 3) {
            cls = array.getSimpleName();
        }
        cls = cls.replace("[", "").replace("]", "");
        if (cls.startsWith("L")) {
            cls = cls.substring(1);
        }
        try {
            switch (cls) {
                case "boolean":
                    c = boolean.class;
                    break;
                case "byte":
                    c = byte.class;
                    break;
                case "char":
                    c = char.class;
                    break;
                case "double":
                    c = double.class;
                    break;
                case "float":
                    c = float.class;
                    break;
                case "int":
                    c = int.class;
                    break;
                case "long":
                    c = long.class;
                    break;
                case "short":
                    c = short.class;
                    break;
                default: 
                    c = Class.forName(cls);
            }
        } catch (ClassNotFoundException ex) {
            // If the name cannot be loaded, the array class itself is returned.
            c = array;
        }
        return c;
    }
}
