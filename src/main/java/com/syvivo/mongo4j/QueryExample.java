package com.syvivo.mongo4j;

import com.syvivo.mongo4j.converter.ObjectConverter;
import com.syvivo.mongo4j.util.Utils;
import com.syvivo.rfl.Reflector;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

/**
 * Monta uma estrutura de consulta para o mongo a partir de um objeto exemplo.
 */
public class QueryExample implements Query {

    /**
     * Only non-null fields of the example become criteria, and no id is generated, so an unset
     * field never restricts the query.
     */
    private ObjectConverter oc = new ObjectConverter().setIgnoreNullValues(true).setCreateEmptyIfNull(true).setGenerateID(false);
    private Object example;
    private Reflector ref = new Reflector();
    private DBObject doc;
    /**
     * Values collected by or() stay here until clear(); setExample() does not empty this list or
     * the and list.
     */
    private List or = new LinkedList();
    private List and = new LinkedList();

    public QueryExample() {

    }

    public QueryExample(Object example) {
        this();
        this.example = example;
    }

    /**
     * Informa o objeto exemplo que será utilizado na composição do objeto de
     * consulta. Todos os campos do objeto com valor diferente de null serão
     * considerados.
     *
     * @param example
     * @return
     */
    public QueryExample setExample(Object example) {
        this.example = example;
        // The next builder call converts the new example again, so conditions added to the
        // previous document are dropped.
        doc = null;
        return this;
    }

    /**
     * @return Retorna o objeto exemplo.
     */
    public Object getExample() {
        return example;
    }

    /**
     * Replaces the field's example value in the document with {compareMethod: value}. Fields that
     * are not number or date fields, or are absent, leave the query unchanged.
     */
    private QueryExample mount(String field, String compareMethod) {
        if (field == null || field.trim().isEmpty() || example == null || !ref.on(example).field(field).isFieldPresent()) {
            return this;
        }
        Field f = ref.on(example).field(field).field();
        if (!(Utils.isNumberClass(f) || Utils.isDateClass(f))) {
            return this;
        }
        // Converted once and shared by every builder call, so conditions from several calls pile
        // up on the same document.
        if (doc == null) {
            doc = oc.convert(example);
        }
        // A second call on the same field reads the condition object left by the first call, not
        // the example value.
        Object val = doc.get(field);
        // $in and $nin take an array, so the single example value is wrapped. For example, 5
        // becomes [5].
        if ("$in".equals(compareMethod) || "$nin".equals(compareMethod)) {
            val = new Object[]{val};
        } else if ("$not".equals(compareMethod)) {
            // $not takes an operator expression, not a plain value, so the value is wrapped as
            // {$eq: value}.
            val = new BasicDBObject("$eq", val);
        }
        BasicDBObject cond = new BasicDBObject();
        cond.put(compareMethod, val);
        doc.put(field, cond);
        return this;
    }

    /**
     * Cruza o campo com um valor qualquer (campo igual a um ou outro valor)
     * através da propriedade $in.
     *
     * @param field
     * @param val
     * @return
     */
    public QueryExample or(String field, Object val) {
        if (field == null || field.trim().isEmpty()
            || val == null || example == null) {

            return this;
        }
        if (doc == null) {
            doc = oc.convert(example);
        }
        // Fields missing from the converted example, such as null ones, get no condition.
        if (!doc.containsField(field)) {
            return this;
        }
        // The example's own value goes in first and once, then each new value. For example,
        // example 1, then or(f, 2), then or(f, 3) gives {$in: [1, 2, 3]}.
        if (!or.contains(doc.get(field))) {
            or.add(doc.get(field));
        }
        if (!or.contains(val)) {
            or.add(val);
        }
        BasicDBObject cond = new BasicDBObject();
        cond.put("$in", or.toArray());
        doc.put(field, cond);
        return this;
    }

    /**
     * Cruza o campo com um valor qualquer através da propriedade $and.
     *
     * @param field
     * @param val
     * @return
     */
    public QueryExample and(String field, Object val) {
        if (field == null || field.trim().isEmpty()
            || val == null || example == null) {

            return this;
        }
        if (doc == null) {
            doc = oc.convert(example);
        }
        if (!doc.containsField(field)) {
            return this;
        }
        // Each $and entry is a one-field document. For example, example age 20 and and("age", 30)
        // give $and: [{age: 20}, {age: 30}]. Equal entries are added only once.
        BasicDBObject cur = new BasicDBObject(field, doc.get(field));
        if (!and.contains(cur)) {
            and.add(cur);
        }
        BasicDBObject cond = new BasicDBObject(field, val);
        if (!and.contains(cond)) {
            and.add(cond);
        }
        // The field keeps its plain example value beside $and, so both must match.
        doc.put("$and", and.toArray());
        return this;
    }

    /**
     * Verifica se o campo corresponde a uma lista de valores através da
     * propriedade $in.
     *
     * @param field Campo a ser usado na consulta.
     * @return
     */
    public QueryExample in(String field) {
        return mount(field, "$in");
    }

    /**
     * Verifica se o campo não corresponde a uma lista de valores através da
     * propriedade $nin.
     *
     * @param field Campo a ser usado na consulta.
     * @return
     */
    public QueryExample nin(String field) {
        return mount(field, "$nin");
    }

    /**
     * Utiliza a propriedade $not para verificar o valor do campo.
     *
     * @param field Campo a ser usado na consulta.
     * @return
     */
    public QueryExample not(String field) {
        return mount(field, "$not");
    }

    /**
     * Verifica se o campo é maior que um valor através da propriedade $gt.
     *
     * @param field Campo a ser usado na consulta.
     * @return
     */
    public QueryExample gt(String field) {
        return mount(field, "$gt");
    }

    /**
     * Verifica se o campo é maior ou igual a um valor através da propriedade
     * $gte.
     *
     * @param field Campo a ser usado na consulta.
     * @return
     */
    public QueryExample gte(String field) {
        return mount(field, "$gte");
    }

    /**
     * Verifica se o campo é menor que um valor através da propriedade $lt.
     *
     * @param field Campo a ser usado na consulta.
     * @return
     */
    public QueryExample lt(String field) {
        return mount(field, "$lt");
    }

    /**
     * Verifica se o campo é menor ou igual a um valor através da propriedade
     * $lte.
     *
     * @param field Campo a ser usado na consulta.
     * @return
     */
    public QueryExample lte(String field) {
        return mount(field, "$lte");
    }

    /**
     * Verifica se o campo é diferente de um valor através da propriedade $ne.
     *
     * @param field Campo a ser usado na consulta.
     * @return
     */
    public QueryExample ne(String field) {
        return mount(field, "$ne");
    }

    /**
     * Verifica se o campo está dentre um intervalo de valores. Pode ser usado
     * com os tipos de dados: Number e Date.
     *
     * @param field Campo a ser usado na consulta.
     * @param val Valor de comparação.
     * @param equals true para incluir e false para excluir a comparação de
     * igualdade.
     * @return
     */
    public QueryExample between(String field, Object val, boolean equals) {
        if (field == null || field.trim().isEmpty() || val == null) {
            return this;
        }
        // The lower bound comes from the example through mount(), and the upper bound is val. For
        // example, example 10, val 20 and equals true give {$gte: 10, $lte: 20}.
        String method = null;
        if (equals) {
            mount(field, "$gte");
            method = "$lte";
        } else {
            mount(field, "$gt");
            method = "$lt";
        }
        // O campo não pôde ser montado como condição (exemplo nulo ou tipo não suportado).
        if (doc == null || !(doc.get(field) instanceof DBObject)) {
            return this;
        }

        DBObject cond = (DBObject) doc.get(field);
        // cond is the object already stored in the document, so this adds the second operator
        // beside the first.
        cond.put(method, val);
        doc.put(field, cond);
        return this;
    }

    /**
     * Limpa o objeto de exemplo, e a referência para o documento.
     *
     * @return
     */
    public QueryExample clear() {
        doc = null;
        example = null;
        and.clear();
        or.clear();
        return this;
    }

    /**
     * Retorna o objeto com a consulta.
     *
     * @return A consulta.
     */
    @Override
    public DBObject build() {
        if (example == null) {
            // With no example, this returns null rather than an empty query.
            return null;
        }
        if (doc == null) {
            doc = oc.convert(example);
        }
        // The mongo4j-id key is never part of the match.
        if (doc.containsField("mongo4j-id")) {
            doc.removeField("mongo4j-id");
        }
        // The same instance is returned, so later builder calls still change it.
        return doc;
    }

}
