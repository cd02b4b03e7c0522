package com.syvivo.mongo4j.converter;

import com.syvivo.mongo4j.util.Utils;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Realiza a conversão de uma {@code List} de objetos para uma {@code List} de
 * {@code DBObject}.
 */
public class ListConverter implements Converter<List, List<DBObject>> {

    /**
     * Null field values are kept in list elements, unlike the query converter.
     */
    private ObjectConverter conv = new ObjectConverter().setIgnoreNullValues(false);

    /**
     * Converte uma {@code List} para uma {@code List<DBObject>}.
     *
     * @param e {@code List} a ser convertida para {@code List<DBObject>}.
     * @return {@code List<DBObject>} convertida da lista passada.
     */
    @Override
    public List<DBObject> convert(List e) {
        if (e == null || e.isEmpty()) {
            return null;
        }
        if (e.get(0) != null) {
            if (Utils.isPrimitiveList(e)) {
                return null;
            }
        }
        List<DBObject> doc = new ArrayList<>(e.size());
        for (int i = 0; i < e.size(); i++) {
            doc.add(conv.convert(e.get(i)));
        }
        return doc;
    }

    /**
     * Transforma qualquer lista em uma lista que pode ser armazenada no
     * documento. Listas de tipos primitivos são retornadas sem conversão; caso
     * o argumento não seja uma lista ou esteja vazio, será retornado null.
     *
     * @param obj Lista a ser convertida.
     * @return Lista convertida, a própria lista caso não precise de conversão,
     * ou null.
     */
    public Object toDocumentList(Object obj) {
        if (obj == null) {
            return null;
        }
        if (!Utils.isList(obj)) {
            return null;
        }
        List l = (List) obj;
        if (l == null || l.isEmpty()) {
            return null;
        }
        // Char lists are checked before the primitive check and stored as strings with a marker.
        if (Utils.isCharList(l)) {
            l = fromCharList(l);
        } else if (!Utils.isPrimitiveList(l)) {
            l = convert(l);
        }
        return l;
    }

    private List<String> fromCharList(List l) {
        if (l == null || l.isEmpty() || !Utils.isCharList(l)) {
            return null;
        }
        // The extra slot holds the marker that DBOListConverter.toList looks for. Nulls are
        // skipped, so ['a', null, 'b'] becomes ["java.lang.Character", "a", "b"].
        List<String> sl = new ArrayList(l.size() + 1);
        sl.add(Character.class.getName());
        for (int i = 0; i < l.size(); i++) {
            Object o = l.get(i);
            if (o == null) {
                continue;
            }
            sl.add(o.toString());
        }
        return sl;
    }
}
