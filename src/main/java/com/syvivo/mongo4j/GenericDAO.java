package com.syvivo.mongo4j;

import com.syvivo.mongo4j.converter.DBObjectConverter;
import com.syvivo.mongo4j.converter.ObjectConverter;
import com.syvivo.mongo4j.db.MongoFactory;
import com.syvivo.mongo4j.util.Utils;
import com.syvivo.rfl.Reflector;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.mongodb.WriteConcern;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Stores POJOs as documents in one collection, tagging each with mongo4j-class and mongo4j-id.
 * Nested documents that carry a class field and no mongo4j-embedded key are stored as their own
 * documents in the same collection, and the parent holds a DBRef to them.
 */
public class GenericDAO {
	
	public static final WriteConcern WRITE_STRATEGY = new WriteConcern(true);
	/**
	 * Every lookup here queries by class and/or ID, so both fields are indexed when the DAO is
	 * built.
	 */
	public static final DBObject INDEX_BY_CLASS = new BasicDBObject("mongo4j-class", 1);
	public static final DBObject INDEX_BY_ID = new BasicDBObject("mongo4j-id", 1);
	
	private MongoFactory factory;
	private ObjectConverter oc;
	private DBObjectConverter dc;
	private DB db;
	private DBCollection col;
	private long keepID;
	
	public GenericDAO(String collection) {
		this(new MongoFactory(), collection);
	}
	
	/**
	 * A null factory falls back to a default MongoFactory, and a null or blank collection name
	 * falls back to "db".
	 */
	public GenericDAO(MongoFactory mf, String collection) {
		if (mf == null) {
			mf = new MongoFactory();
		}
		if (collection == null || collection.trim().isEmpty()) {
			collection = "db";
		}
		keepID = 0;
		factory = mf;
		// ID generation is on, so saved documents carry the mongo4j-id that the createQuery
		// overloads match on.
		oc = new ObjectConverter()
			.setIgnoreNullValues(true)
			.setCreateEmptyIfNull(true)
			.setGenerateID(true);
		dc = new DBObjectConverter();
		db = factory.getDB();
		col = db.getCollection(collection);
		col.createIndex(INDEX_BY_CLASS);
		col.createIndex(INDEX_BY_ID);
	}
	
	/**
	 * Se <code>b</code> é <code>true</code>, ignora valores nulos de campos serializados, o que impacta no uso de {@link #update(Object, Object)}.
	 * Se é <code>false</code>, valores nulos de campos serão serializados.
	 * @param b indica se valores nulos de campos serão ignorados.
	 */
	public GenericDAO setIgnoreNullValues(boolean b) {
		oc.setIgnoreNullValues(b);
		return this;
	}
	
	/**
	 * @return <code>true</code> se <code>o</code> foi salvo, <code>false</code> em outros casos.
	 */
	public boolean save(Object o) {
		if (o == null) {
			return false;
		} else if (this.db == null) {
			return false;
		} else if (this.col == null) {
			return false;
		}
		DBObject md = this.oc.convert(o);
		if (md == null) {
			return false;	
		}
		this.insertDocument(md);
		return true;
	}
	
	/**
	 * Children are linked first, so nested documents are stored and replaced by DBRefs before the
	 * parent is written. An existing match is replaced whole (no upsert, single document);
	 * otherwise the document is inserted.
	 */
	private void insertDocument(DBObject dbo) {
		if (dbo == null){
			return;	
		}
		this.linkChilds(dbo);
		DBObject d = null;
		if(dbo.containsField("mongo4j-id")) {
			// The stored ID must be a Long; this cast unboxes and throws ClassCastException for
			// any other numeric type.
			long id = (long) dbo.get("mongo4j-id");
			if(dbo.containsField("mongo4j-class")) {
				d = this.createQuery(dbo.get("mongo4j-class").toString(), id);
			} else {
				d = this.createQuery(id);
			}
		} else {
			// With no ID, the whole document is the filter, so only an identical stored copy
			// counts as existing.
			d = dbo;
		}
		d = this.col.findOne(d);
		if (d != null) {
			this.col.update(d, dbo, false, false, WRITE_STRATEGY);
		} else {
			this.col.insert(dbo, WRITE_STRATEGY);
		}
	}
	
	/**
	 * Stores the generated ID for future retrieve.
	 * @param o used to generate the mongo4j ID.
	 * @return the mongo4j ID generated.
	 * @see #retrieveID()
	 */
	public long keepID(Object o) {
		keepID = 0;
		if (o != null) {
			keepID = Utils.generateID(o);
		}
		return keepID;
	}
	
	/**
	 * Return the value of {@link #keepID(Object)}.
	 * @return the mongo4j ID generated in {@link #keepID(Object)}.
	 */
	public long retrieveID() {
		return keepID;
	}
	
	/**
	 * Rewrites values in place. Only keys already present are overwritten, so walking the key set
	 * stays valid. Empty arrays and lists, and values that do not link, are left unchanged.
	 */
	private void linkChilds(DBObject d) {
		if (d == null) {
			return;
		}
		Iterator<String> keys = d.keySet().iterator();
		while(keys.hasNext()) {
			String key = keys.next();
			Object obj = d.get(key);
			if (Utils.isArray(obj)) {
				Object[] dr = this.linkArray(obj, true);
				if (dr != null && dr.length > 0) {
					d.put(key, dr);
				}
			} else if (Utils.isList(obj)) {
				List l = this.linkList(obj, true);
				if (l != null && !l.isEmpty()) {
					d.put(key, l);
				}
			} else if (obj instanceof DBObject) {
				DBRef dbr = this.link((DBObject) obj, true);
				if (dbr != null) {
					d.put(key, dbr);
				}
			}
		}
	}
	
	/**
	 * Same walk as linkChilds, but with insert off: nested documents in a filter become DBRefs to
	 * already stored copies, and nothing is written.
	 */
	private void findLinkChilds(DBObject d) {
		if (d == null) {
			return;
		}
		Iterator<String> keys = d.keySet().iterator();
		while(keys.hasNext()) {
			String key = keys.next();
			Object obj = d.get(key);
			if (Utils.isArray(obj)) {
				Object[] dr = this.linkArray(obj, false);
				if (dr != null && dr.length > 0) {
					d.put(key, dr);
				}
			} else if (Utils.isList(obj)) {
				List l = this.linkList(obj, false);
				if (l != null && !l.isEmpty()) {
					d.put(key, l);
				}
			} else if (obj instanceof DBObject) {
				DBRef dbr = this.link((DBObject) obj, false);
				if (dbr != null) {
					d.put(key, dbr);
				}
			}
		}
	}
	
	private DBRef link(DBObject dbo, boolean insert) {
		// Documentos com a chave mongo4j-embedded ficam embutidos e não viram DBRef
		if (dbo != null && dbo.containsField(Query.CLASS_FIELD) && !dbo.containsField(Query.EMBEDDED_FIELD)) {
			if (insert) {
				this.insertDocument(dbo);
			}
			// The stored copy is found by matching the whole document, which supplies the _id for
			// the DBRef. A null result makes callers keep the raw document.
			dbo = this.col.findOne(dbo);
			if (dbo != null) {
				return new DBRef(this.db, this.col.getName(), dbo.get("_id"));
			}
		}
		return null;
	}
	
	private List linkList(Object o, boolean insert) {
		if (o == null) {
			return null;
		} else if (!Utils.isList(o)) {
			return null;
		}
		List l = (List) o;
		if (l.isEmpty()) {
			return null;
		} else if (Utils.isDBObjectList(l)) {
			List drList = new LinkedList<>();
			for(int i = 0; i < l.size(); i++) {
				DBObject d = (DBObject) l.get(i);
				DBRef dr = this.link(d, insert);
				drList.add((dr != null) ? dr : d);
			}
			return drList;
		}
		return null;
	}
	
	/**
	 * Only DBObject[] arrays link. Any other array fails the cast, the exception is swallowed, and
	 * null is returned, so the field keeps its value.
	 */
	private Object[] linkArray(Object o, boolean insert) {
		if (o == null) {
			return null;
		} else if (!Utils.isArray(o)) {
			return null;
		}
		DBObject[] dbs = null;
		try {
			dbs = (DBObject[]) o;
		}
		catch (Exception ex) {}
		if (dbs == null || dbs.length < 1){
			return null;	
		}
		Object[] refs = new Object[dbs.length];
		for(int i = 0; i < refs.length;i++) {
			DBRef dr = this.link(dbs[i], insert);
			refs[i] = (dr != null) ? dr : dbs[i];
		}
		return refs;
	}
	
	/**
	 * Returns null when no element is a DBRef, so the caller keeps the original list. Fetches that
	 * return null are dropped, so the result can be shorter than the input. Non-DBRef elements
	 * must be DBObjects.
	 */
	private List<DBObject> fromLinkList(Object o) {
		if (o == null) {
			return null;
		} else if (!Utils.isList(o)) {
			return null;
		}
		List l = (List) o;
		if (l == null || l.isEmpty() || l.stream().noneMatch(e -> e instanceof DBRef)) {
			return null;
		}
		List<DBObject> dbl = new LinkedList<>();
		for(int i = 0;i < l.size();i++) {
			Object e = l.get(i);
			DBObject dbo = (e instanceof DBRef) ? this.resolve((DBRef) e) : (DBObject) e;
			if (dbo != null) {
				this.resolveReferences(dbo);
				dbl.add(dbo);
			}
		}
		return dbl;
	}
	
	/**
	 * Uses the ID stored by keepID. If keepID was never called or got null, the ID is 0 and this
	 * returns false.
	 */
	public boolean updateKeeped(Object up) {
		return update(keepID, up);
	}
	
	/**
	 * Atualiza o POJO no mongo.
	 * @param id mongo4j ID do documento a ser atualizado.
	 * @param up POJO usado como modelo. Seus atributos são modificados usando o modelo {@link ObjectConverter}, portanto não pode ser nulo. <code>up</code> não pode ser uma <code>List</code> ou array.
	 * @return <code>true</code> se o documento for atualizado, <code>false</code> em outros casos.
	 */
	public boolean update(long id, Object up) {
		System.out.println("# GenericDAO.update(long, Object)");
		System.out.println("# id = " + id);
		if (id == 0 || up == null) {
			return false;
		}
		DBObject docOld = this.col.findOne(this.createQuery(id));
		DBObject docNew = this.oc.convert(up);
		System.out.println("## docOld != null: " + (docOld != null));
		System.out.println("## docNew != null: " + (docNew != null));
		if (docOld == null || docNew == null) {
			return false;
		}
		this.updateOne(docOld, docNew);
		return true;
	}
	
	/**
	 * Atualiza o POJO no mongo.
	 * @param obj referência do POJO no banco, usado para encontrar o documento. Os atributos do Document encontrado são modificados com base no modelo {@link ObjectConverter}.
	 * Deve ser um clone do POJO passado como <code>up</code>.
	 * @param up POJO usado como modelo. Seus atributos são modificados usando o modelo {@link ObjectConverter}, portanto não pode ser nulo. <code>up</code> não pode ser uma <code>List</code> ou array.
	 * @return <code>true</code> se o documento for atualizado, <code>false</code> em outros casos.
	 */
	public boolean update(Object obj, Object up) {
		if (obj == null || up == null) {
			return false;
		}
		DBObject docOld = this.col.findOne(this.createQuery(obj));
		DBObject docNew = this.oc.convert(up);
		if (docOld == null || docNew == null) {
			return false;
		}
		this.updateOne(docOld, docNew);
		return true;
	}
	
	/**
	 * Usa {@link Query#build()} e então atualiza o primeiro POJO encontrado no mongo.
	 * @param q o base Query.
	 * @param up POJO usado como modelo. Seus atributos são modificados usando o modelo {@link ObjectConverter}, portanto não pode ser nulo. <code>up</code> não pode ser uma <code>List</code> ou array.
	 * @return <code>true</code> se o documento for atualizado, <code>false</code> em outros casos.
	 */
	public boolean update(Query q, Object up) {
		if (q == null || up == null) {
			return false;
		}
		DBObject d = q.build();
		this.findLinkChilds(d);
		DBObject docOld = this.col.findOne(d);
		DBObject docNew = this.oc.convert(up);
		if (docOld == null || docNew == null) {
			return false;
		}
		this.updateOne(docOld, docNew);
		return true;
	}
	
	/**
	 * Only keys already in the stored document are overwritten. New keys in docNew are dropped,
	 * and the reserved keys are never changed.
	 */
	private void updateOne(DBObject docOld, DBObject docNew) {
		if (docOld == null || docNew == null) {
			return;
		}
		Object id = docOld.get("_id");
		if (id == null) {
			return;
		}
		this.linkChilds(docNew);
		Iterator<String> keys = docNew.keySet().iterator();
		while(keys.hasNext()) {
			String key = keys.next();
			// Usuário não pode alterar estes valores
			if (key.equals("_id")
				|| key.equals(Query.ID_FIELD)
				|| key.equals(Query.CLASS_FIELD)
				|| key.equals(Query.EMBEDDED_FIELD)) {
				continue;
			}
			if (docOld.containsField(key)) {
				docOld.put(key, docNew.get(key));
			}
		}
		this.resolveReferences(docOld);
		// Round-trips through the POJO class, so the written document has the same shape save
		// would produce. It is then relinked and replaces the document found again by _id.
		docNew = this.oc.convert(this.dc.convert(docOld));
		this.linkChilds(docNew);
		docOld = this.col.findOne(id);
		this.col.update(docOld, docNew, false, false, WRITE_STRATEGY);
	}
	
	/**
	 * Usa {@link Query#build()} e então atualiza todos os POJO encontrados no mongo.
	 * @param q o base Query.
	 * @param up POJO usado como modelo.
	 * @return <code>true</code> se a atualização for executada, <code>false</code> em outros casos.
	 */
	public boolean updateAll(Query q, Object up) {
		if (q == null || up == null) {
			return false;
		}
		DBObject docNew = this.oc.convert(up);
		if (docNew == null) {
			return false;
		}
		DBObject d = q.build();
		this.findLinkChilds(d);
		DBCursor cur = this.col.find(d);
		while(cur.hasNext()) {
			this.updateOne(cur.next(), docNew);
		}
		return true;
	}
	
	/**
	 * The POJO is read before removal so it can be returned. Returns null when nothing matches.
	 */
	public <T> T delete(Object o, boolean cascade) {
		if (o == null) {
			return null;
		}
		T ret = this.findOne(o);
		DBObject dbo = this.col.findOne(this.createQuery(o));
		if (dbo == null) {
			return null;
		}
		if (cascade) {
			this.deleteChilds(dbo);
		}
		this.col.remove(dbo, WRITE_STRATEGY);
		return ret;
	}
	
	public <T> T delete(long id, boolean cascade) {
		if (id == 0) {
			return null;
		}
		T ret = this.findOne(id);
		DBObject dbo = this.col.findOne(this.createQuery(id));
		if (dbo == null) {
			return null;
		}
		if (cascade) {
			this.deleteChilds(dbo);
		}
		this.col.remove(dbo, WRITE_STRATEGY);
		return ret;
	}
	
	/**
	 * Usa {@link Query#build()} e então apaga o primeiro POJO encontrado do mongo e, se <code>cascade</code>, seus links.
	 * @param q o base Query.
	 * @return o objeto deletado ou <code>null</code> se o documento não foi deletado.
	 */
	public <T> T delete(Query q, boolean cascade) {
		if (q == null) {
			return null;
		}
		T ret = this.findOne(q);
		DBObject dbo = this.col.findOne(q.build());
		if (dbo == null) {
			return null;
		}
		if (cascade) {
			this.deleteChilds(dbo);
		}
		this.col.remove(dbo, WRITE_STRATEGY);
		return ret;
	}
	
	/**
	 * The result list is built before anything is removed.
	 */
	public <T> List<T> deleteAll(Query q, boolean cascade) {
		if (q == null) {
			return null;
		}
		List<T> l = this.find(q);
		DBObject dbo = q.build();
		if (dbo == null) {
			return null;
		}
		DBCursor cur = this.col.find(dbo);
		while(cur.hasNext()) {
			DBObject d = cur.next();
			if (cascade) {
				this.deleteChilds(d);
			}
			this.col.remove(d, WRITE_STRATEGY);
		}
		return l;
	}
	
	/**
	 * Depth first: children are removed before their parent. A plain sub-document is part of its
	 * parent, so only one carrying _id is removed on its own.
	 */
	private void deleteChilds(DBObject doc) {
		if (doc == null) {
			return;
		}
		Iterator<String> keys = doc.keySet().iterator();
		while(keys.hasNext()) {
			Object o = doc.get(keys.next());
			if (o == null) {
				continue;
			} else if (o instanceof DBObject) {
				this.deleteChilds((DBObject) o);
				// Um sub-documento faz parte do documento pai: só um documento com _id é removido
				if (((DBObject) o).containsField(Query.MONGO_ID)) {
					this.col.remove((DBObject) o, WRITE_STRATEGY);
				}
			} else if (o instanceof DBRef) {
				DBObject d = this.resolve((DBRef) o);
				this.deleteChilds(d);
				if (d != null) {
					this.col.remove(d, WRITE_STRATEGY);
				}
			} else if (Utils.isList(o)) {
				this.deleteList(o);
			}
		}
	}
	
	private void deleteList(Object obj) {
		if (obj == null || !Utils.isList(obj)) {
			return;
		}
		List l = (List) obj;
		for(Object o : l) {
			if (o instanceof DBObject) {
				this.deleteChilds((DBObject) o);
				if (((DBObject) o).containsField(Query.MONGO_ID)) {
					this.col.remove((DBObject) o, WRITE_STRATEGY);
				}
			} else if (o instanceof DBRef) {
				DBObject d = this.resolve((DBRef) o);
				this.deleteChilds(d);
				if (d != null) {
					this.col.remove(d, WRITE_STRATEGY);
				}
			} else {
				// Stops at the first element that is neither a DBObject nor a DBRef, so later
				// elements are not visited.
				return;
			}
		}
	}
	
	/**
	 * Returns null for null input and an empty list when there is no match. A POJO whose generated
	 * ID is 0 matches every document of its class.
	 */
	public <T> List<T> find(Object o) {
		if (o == null) {
			return null;	
		}
		List<T> list = new LinkedList<>();
		DBObject d = this.createQuery(o);
		if (d == null) {
			return list;
		}
		DBCursor cur = this.col.find(d);
		while(cur.hasNext()) {
			DBObject b = cur.next();
			this.resolveReferences(b);
			list.add((T) this.dc.convert(b));
		}
		return list;
	}
	
	public <T> List<T> find(long id) {
		if (id == 0) {
			return null;
		}
		List<T> list = new LinkedList<>();
		DBObject d = this.createQuery(id);
		if (d == null) {
			return list;
		}
		DBCursor cur = this.col.find(d);
		while(cur.hasNext()) {
			DBObject b = cur.next();
			this.resolveReferences(b);
			list.add((T) this.dc.convert(b));
		}
		return list;
	}
	
	/**
	 * Usa {@link Query#build()} e encontra todos os POJO no mongo.
	 * @param q o base Query.
	 * @return uma lista de POJO ou <code>null</code> em caso de falha.
	 */
	public <T> List<T> find(Query q) {
		if (q == null) {
			return null;
		}
		List<T> list = new LinkedList<>();
		DBObject d = q.build();
		if (d == null) {
			return list;
		}
		this.findLinkChilds(d);
		DBCursor cur = this.col.find(d);
		while(cur.hasNext()) {
			DBObject b = cur.next();
			this.resolveReferences(b);
			list.add((T) this.dc.convert(b));
		}
		return list;
	}
	
	public <T> T findOne(Object o) {
		if (o == null) {
			return null;
		}
		DBObject d = this.createQuery(o);
		if (d == null) {
			return null;	
		}
		DBObject dbo = this.col.findOne(d);
		this.resolveReferences(dbo);
		return (T) this.dc.convert(dbo);	
	}
	
	public <T> T findOne(long id) {
		if (id == 0) {
			return null;
		}
		DBObject d = this.createQuery(id);
		if (d == null) {
			return null;	
		}
		DBObject dbo = this.col.findOne(d);
		this.resolveReferences(dbo);
		return (T) this.dc.convert(dbo);	
	}
	
	public <T> T findOne(Query q) {
		if (q == null) {
			return null;	
		}
		DBObject d = q.build();
		if (d == null) {
			return null;
		}
		this.findLinkChilds(d);
		DBObject dbo = this.col.findOne(d);
		this.resolveReferences(dbo);
		return (T) this.dc.convert(dbo);
	}
	
	/**
	 * The mongo4j-class value selects the POJO class, and that class decides per field whether a
	 * resolved list becomes an array. DBRefs are replaced by the fetched document, resolved
	 * recursively.
	 */
	private void resolveReferences(DBObject dbo) {
		if (dbo == null) {
			return;
		}
		Class c = Utils.classForName((String) dbo.get("mongo4j-class"));
		Iterator<String> keys = dbo.keySet().iterator();
		while(keys.hasNext()) {
			String k = keys.next();
			Object obj = dbo.get(k);
			if (Utils.isList(obj)) {
				List l = this.fromLinkList(obj);
				Field f = new Reflector().on(c).field(k).field();
				if (l == null) {
					// Lista sem DBRef: mantém o valor original
					obj = null;
				} else if (f != null && f.getType().isArray()) {
					obj = l.toArray();	
				} else {
					obj = l;	
				}
			} else if (obj instanceof DBRef) {
				obj = this.resolve((DBRef) obj);
				this.resolveReferences((DBObject) obj);
			} else if (obj instanceof DBObject) {
				this.resolveReferences((DBObject) obj);
			}
			if (obj != null) {
				dbo.put(k, obj);
			}
		}
	}
	
	private DBObject resolve(DBRef ref) {
		if (ref == null) {
			return null;
		}
		return ref.fetch();
	}
	
	/**
	 * Filters by class name plus the ID generated from the POJO.
	 */
	private DBObject createQuery(Object o) {
		if (o == null) {
			return null;
		}
		return this.createQuery(o.getClass().getName(), Utils.generateID(o));
	}
	
	private DBObject createQuery(String className, long id) {
		if (className == null || className.trim().isEmpty()) {
			return null;
		}
		BasicDBObject md = new BasicDBObject();
		md.put("mongo4j-class", className);
		// An ID of 0 is left out, so the filter matches every document of the class.
		if (id != 0L) {
			md.put("mongo4j-id", id);
		}
		return md;
	}
	
	private DBObject createQuery(long id) {
		if (id == 0L) {
			return null;	
		}
		BasicDBObject md = new BasicDBObject();
		md.put("mongo4j-id", id);
		return md;
	}
	
	/**
	 * Closes the factory's Mongo instance; this DAO cannot reach the database afterwards.
	 */
	public GenericDAO closeResources() {
		this.factory.getMongoInstance().close();
		return this;
	}
	
}
