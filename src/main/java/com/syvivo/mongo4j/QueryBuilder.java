/*
 * Builds a MongoDB filter document one step at a time. field() picks the current field, and
 * equal() or a comparison writes that field's condition into one document that build() hands out.
 * A comparison overwrites any earlier condition on the same field, so and() or or() first copies
 * the current condition into a pending list. The next call then merges that list into an $and or
 * $or array and drops the bare field.
 */
package com.syvivo.mongo4j;

import com.syvivo.mongo4j.converter.ObjectConverter;
import com.syvivo.mongo4j.util.Utils;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.LinkedList;
import java.util.List;

public class QueryBuilder implements Query {

	private ObjectConverter conv;
	private DBObject doc;
	/**
	 * These lists are emptied only by clear(), so a later chain appends to the same $and or $or
	 * entries.
	 */
	private List or;
	private List and;
	private String field;
	private boolean doAnd;
	private boolean doOr;

	public QueryBuilder() {
		this.conv = new ObjectConverter()
			.setCreateEmptyIfNull(true)
			.setIgnoreNullValues(true)
			.setGenerateID(false);
		this.or = new LinkedList<>();
		this.and = new LinkedList<>();
		this.doc = new BasicDBObject();
		this.field = null;
		this.doAnd = false;
		this.doOr = false;
	}

	/**
	 * A null or blank name is ignored, and the previous field stays current.
	 */
	public QueryBuilder field(String name) {
		if (name != null && !name.trim().isEmpty()) {
			this.field = name;
		}
		return this;
	}
	
	public QueryBuilder byClass(Class c) {
		if (c != null) {
			this.doc.put(Query.CLASS_FIELD, c.getName());
		}
		return this;
	}

	public QueryBuilder byID(Object o) {
		if (o != null) {
			if (Utils.isNumberValue(o)) {
				this.doc.put(Query.ID_FIELD, o);
			} else {
				this.doc.put(Query.ID_FIELD, Utils.generateID(o));
			}
		}
		return this;
	}

	public QueryBuilder equal(Object value) {
		if (value != null && this.field != null) {	
			if (!Utils.isBasicValue(value)) {
				if (Utils.isList(value) || Utils.isArray(value)) {
					value = this.conv.toCompatibleObject(value);
				} else {
					value = this.conv.convert(value);
				}
			}
			this.doc.put(this.field, value);
		}
		// A pending or() is completed here, but a pending and() is not; only putCondition finishes
		// and().
		if (this.doOr) {
			this.doOr();
		}
		this.doOr = false;
		return this;
	}

	public QueryBuilder equal(String field, Object value) {
		return field(field).equal(value);
	}

	public QueryBuilder gt(Object value) {
		this.putCondition(Query.GT, value);
		return this;
	}

	public QueryBuilder gte(Object value) {
		this.putCondition(Query.GTE, value);
		return this;
	}

	public QueryBuilder lt(Object value) {
		this.putCondition(Query.LT, value);
		return this;
	}

	public QueryBuilder lte(Object value) {
		this.putCondition(Query.LTE, value);
		return this;
	}

	public QueryBuilder in(Object value) {
		this.putCondition(Query.IN, value);
		return this;
	}

	public QueryBuilder nin(Object value) {
		this.putCondition(Query.NIN, value);
		return this;
	}

	public QueryBuilder ne(Object value) {
		this.putCondition(Query.NE, value);
		return this;
	}

	public QueryBuilder between(Object lesser, Object greater) {
		this.between(lesser, greater, false);
		return this;
	}

	public QueryBuilder betweenEquals(Object lesser, Object greater) {
		this.between(lesser, greater, true);
		return this;
	}

	private void between(Object lesser, Object greater, boolean equals) {
		if (lesser == null || greater == null || this.field == null) {
			return;
		}
		if (equals) {
			this.gte(lesser).and().lte(greater);
		} else {
			this.gt(lesser).and().lt(greater);
		}
	}

	public QueryBuilder and() {
		// Does nothing unless the current field already holds a condition; copying it lets the
		// next comparison overwrite the field without losing it.
		if (this.field != null && this.doc.containsField(this.field)) {
			this.and.add(new BasicDBObject()
				.append(this.field, this.doc.get(this.field))
			);
			this.doAnd = true;
		}
		return this;
	}

	public QueryBuilder or() {
		if (this.field != null && this.doc.containsField(this.field)) {
			this.or.add(new BasicDBObject()
				.append(this.field, this.doc.get(this.field))
			);
			this.doOr = true;
		}
		return this;
	}

	public void doAnd() {
		if (this.field != null && this.doc.containsField(this.field)) {
			this.and.add(new BasicDBObject()
				.append(this.field, this.doc.get(this.field))
			);
			// For between(1, 9): {f:{$gt:1}} is saved by and(), and {f:{$lt:9}} is added here.
			// With two entries, the document becomes {$and:[{f:{$gt:1}},{f:{$lt:9}}]} and f is
			// removed.
			if (this.and.size() > 1) {
				this.doc.put(Query.AND, this.and.toArray());
				this.doc.removeField(this.field);
			}
		}
	}

	public void doOr() {
		if (this.field != null && this.doc.containsField(this.field)) {
			this.or.add(new BasicDBObject()
				.append(this.field, this.doc.get(this.field))
			);
			if (this.or.size() > 1) {
				this.doc.put(Query.OR, this.or.toArray());
				// Or entries can name different fields, so each entry's key is removed from the
				// top level.
				for (Object o : this.or) {
					this.doc.removeField(((DBObject) o).keySet().iterator().next());
				}
			}
		}
	}

	private void putCondition(String cond, Object val) {
		if (cond != null && !cond.trim().isEmpty() &&
			val != null && this.field != null && !this.field.trim().isEmpty()) {
			
			if (!Utils.isBasicValue(val)) {
				val = this.conv.toCompatibleObject(val);
			}
			// This replaces any earlier condition on this field.
			this.doc.put(this.field, new BasicDBObject(cond, val));
			if (this.doAnd) {
				this.doAnd();
			} else if (this.doOr) {
				this.doOr();
			}
			this.doAnd = false;
			this.doOr = false;
		}
	}
	
	public QueryBuilder clear() {
		this.or.clear();
		this.and.clear();
		this.field = null;
		this.doAnd = false;
		this.doOr = false;
		// A new document is made rather than emptied, so one returned earlier by build() keeps its
		// contents.
		this.doc = new BasicDBObject();
		return this;
	}
	
	@Override
	public DBObject build() {
		// Returns the live document, not a copy, so later builder calls change it.
		return this.doc;
	}

}
