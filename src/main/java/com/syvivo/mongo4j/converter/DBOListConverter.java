package com.syvivo.mongo4j.converter;

import com.syvivo.mongo4j.util.Utils;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Realiza a conversão de uma lista de {@code DBObject} para uma lista
 * contendo os objetos correspondentes.
 */
public class DBOListConverter implements Converter<List<DBObject>, List> {

    /**
     * Converte uma {@code List<DBObject>} para uma {@code List}.
     *
     * @param e {@code List<DBObject>} a ser convertida.
     * @return {@code List} convertida da lista passada.
     */
    @Override
    public List convert(List<DBObject> e) {
        if (e == null || e.isEmpty()) {
            // An empty list gives null, not an empty list.
            return null;
        }
        List os = new ArrayList(e.size());
        DBObjectConverter dbc = new DBObjectConverter();
        for (int i = 0; i < e.size(); i++) {
            os.add(dbc.convert(e.get(i)));
        }
        return os;
    }

    /**
     * Converte uma lista de {@code DBObject} ou de caracteres armazenada no
     * documento para a lista correspondente. Caso não seja possível, retorna o
     * valor original.
     *
     * @param list {@code List} a ser convertida.
     * @return {@code List} convertida, ou o valor original.
     */
    public Object toList(Object list) {
        if (list == null || !Utils.isList(list)) {
            return list;
        }
        List l = (List) list;
        if (Utils.isDBObjectList(l)) {
            l = convert(l);
        } else if (!l.isEmpty() && Character.class.getName().equals(l.get(0))) {
            l = toCharList(l);
        }
        return l;
    }

    protected List<Character> toCharList(List l) {
        if (l.isEmpty() || !Character.class.getName().equals(l.get(0))) {
            return null;
        }
        // O primeiro elemento é o nome da classe Character, usado como marcador.
        List<Character> lc = new ArrayList(l.size() - 1);
        for (int i = 1; i < l.size(); i++) {
            Object o = l.get(i);
            // Null and empty strings are dropped, so the result can be shorter than the stored
            // list minus its marker.
            if (o != null && !o.toString().isEmpty()) {
                lc.add(o.toString().charAt(0));
            }
        }
        return lc;
    }
}
