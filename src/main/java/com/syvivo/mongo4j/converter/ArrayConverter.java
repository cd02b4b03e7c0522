package com.syvivo.mongo4j.converter;

import com.syvivo.mongo4j.util.Utils;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.lang.reflect.Array;

/**
 * Realiza a conversão de um array de objetos para um array de DBObject.
 */
public class ArrayConverter implements Converter<Object[], DBObject[]> {

    /**
     * This uses default settings, unlike the query converter, which ignores nulls.
     */
    private ObjectConverter conv = new ObjectConverter();

    /**
     * Converte uma {@code Object[]} para um {@code DBObject[]}.
     *
     * @param e {@code Object[]} a ser convertida em {@code DBObject[]}.
     * @return {@code DBObject[]} convertida do array passado.
     */
    @Override
    public DBObject[] convert(Object[] e) {
        if (e == null || e.length == 0) {
            return null;
        }
        if (e[0] != null) {
            if (Utils.isBasicClass(e[0])) {
                return null;
            }
        }
        DBObject[] doc = new BasicDBObject[e.length];
        for (int i = 0; i < e.length; i++) {
            // Each element, null included, goes through the object converter, so the result has
            // the same length.
            doc[i] = conv.convert(e[i]);
        }
        return doc;
    }

    /**
     * Transforma qualquer array em um array que pode ser armazenado no
     * documento. Arrays primitivos ou de tipos básicos são retornados sem
     * conversão; caso o argumento não seja um array ou esteja vazio, será
     * retornado null.
     *
     * @param array Array a ser convertido em {@code DBObject}.
     * @return Array convertido, o próprio array caso não precise de conversão,
     * ou null.
     */
    public Object toDocumentArray(Object array) {
        if (array == null) {
            return null;
        }
        if (!Utils.isArray(array)) {// Caso não seja array, retorna null.
            return null;
        }
        if (Utils.isPrimitiveArray(array)) {
            return array;
        }
        // Chars are stored as one-character strings. For example, ['a', 'b'] becomes ["a", "b"],
        // and a null Character stays null.
        if (Utils.isCharArray(array.getClass()) || Utils.isCharacterArray(array.getClass())) {
            array = fromCharArray(array);
        }
        Object[] os = (Object[]) array;
        if (os == null || os.length == 0) {
            return null;
        }
        // The first element alone decides between returning the array as it is and converting
        // every element.
        if (Utils.isBasicClass(os[0])) {// Verificando se o tipo do array é basico
            return os;// Retornando o array basico, pois não precisa de conversão.
        } else {
            return convert(os);
        }
    }

    private Object fromCharArray(Object o) {
        if (o == null || (!Utils.isCharArray(o.getClass()) && !Utils.isCharacterArray(o.getClass()))) {
            return null;
        }
        String[] ch = null;
        if (Utils.isCharArray(o.getClass())) {
            ch = new String[((char[]) o).length];
        } else {
            ch = new String[((Object[]) o).length];
        }
        for (int i = 0; i < ch.length; i++) {
            Object b = Array.get(o, i);
            if (b != null) {
                ch[i] = b.toString();
            }
        }
        if (ch == null || ch.length < 1) {
            return null;
        }
        return ch;
    }
}
