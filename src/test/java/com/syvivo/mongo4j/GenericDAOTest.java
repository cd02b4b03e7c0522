/*
 * Exercises GenericDAO end to end against an in-memory MongoDB server. startServer launches that
 * server once on a free port and writes its address to the default config file, which new
 * MongoFactory() and GenericDAO(String) rely on here. The nested classes are the stored types: an
 * Order holds Items that hold Tags, Kinds covers float, short, byte and array types, Box marks its
 * child @Embedded, and Grid has nested arrays. Each test uses its own collection name on the
 * shared server, so its counts do not depend on test order. count() and collection() read the raw
 * collection to check what the DAO wrote.
 */
package com.syvivo.mongo4j;

import com.syvivo.mongo4j.annotation.Embedded;
import com.syvivo.mongo4j.db.MongoConfig;
import com.syvivo.mongo4j.db.MongoFactory;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBRef;
import de.bwaldvogel.mongo.MongoServer;
import standin.MongoServerStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class GenericDAOTest {

	static class Tag {
		String label;

		Tag() {
		}

		Tag(String label) {
			this.label = label;
		}
	}

	static class Item {
		String name;
		double price;
		Tag tag;

		Item() {
		}

		Item(String name, double price, Tag tag) {
			this.name = name;
			this.price = price;
			this.tag = tag;
		}
	}

	/**
	 * An Order can reach the same Item twice, through main and through items.
	 */
	static class Order {
		String code;
		Item main;
		List<Item> items;

		Order() {
		}

		Order(String code, Item... items) {
			this.code = code;
			this.items = new ArrayList<>(Arrays.asList(items));
		}
	}

	/**
	 * Holds float, short and byte in primitive, wrapper and array form, types BSON has no direct
	 * match for. fill() gives every field a non-default value, with negatives for the wrappers.
	 */
	static class Kinds {
		float f; Float F;
		short t; Short T;
		byte y; Byte Y;
		int[] is; float[] fs; String[] ss; char[] cs; Integer[] Is;
		Float[] Fs; Short[] Ts; Byte[] Ys;

		Kinds fill() {
			f = 0.25f; F = -1.5f;
			t = 7; T = -7;
			y = 0x75; Y = -99;
			is = new int[]{1, -2}; fs = new float[]{0.5f, 1.25f};
			ss = new String[]{"a", "b"}; cs = new char[]{'x', 'y'}; Is = new Integer[]{3, 4};
			Fs = new Float[]{1.5f}; Ts = new Short[]{-3}; Ys = new Byte[]{9};
			return this;
		}
	}

	/**
	 * Box stores its Item inside its own document rather than as a separate one.
	 */
	static class Box {
		@Embedded
		Item inner;
	}

	/**
	 * Grid is only ever read from a document inserted by hand.
	 */
	static class Grid {
		int[][] cells;
		String[][] words;
		Tag tag;
	}

	/**
	 * Port the server actually bound to. Passing 0 lets the OS choose it, and two later tests
	 * reuse it.
	 */
	private static int port;

	@BeforeClass
	public static void startServer() {
		MongoServer server = MongoServerStandIn.start(0);
		port = server.getLocalAddress().getPort();
		// This overwrites the default config file in the working directory. The last two arguments
		// are empty here, while authenticatedConnection fills them.
		new MongoConfig("localhost", port, "db", "", "").writeTo(new File(MongoFactory.DEFAULT_CONFIG_FILE));
	}

	private static DBCollection collection(String name) {
		return new MongoFactory().getDB().getCollection(name);
	}

	/**
	 * Filters on Query.CLASS_FIELD, so one collection holding Orders, Items and Tags can be
	 * counted per type.
	 */
	private static long count(String collection, Class c) {
		return collection(collection).count(new BasicDBObject(Query.CLASS_FIELD, c.getName()));
	}

	/**
	 * A sorted set makes assertions independent of the order find returns and collapses duplicate
	 * names.
	 */
	private static Set<String> names(List<Item> items) {
		Set<String> s = new TreeSet<>();
		for (Item i : items) {
			s.add(i.name);
		}
		return s;
	}

	private static Set<String> set(String... names) {
		return new TreeSet<>(Arrays.asList(names));
	}

	/**
	 * Saves pen 1.5 red, ink 0.5 blue and cap 3.0 red. The expected name sets below follow from
	 * these values, e.g. price 1.5 to 3.0 inclusive picks pen and cap.
	 */
	private static GenericDAO daoWithItems(String collection) {
		GenericDAO dao = new GenericDAO(collection);
		dao.save(new Item("pen", 1.5, new Tag("red")));
		dao.save(new Item("ink", 0.5, new Tag("blue")));
		dao.save(new Item("cap", 3.0, new Tag("red")));
		return dao;
	}

	@Test
	public void saveLinksChildrenAndFindsBack() {
		GenericDAO dao = new GenericDAO("save");
		Order o = new Order("A1", new Item("pen", 1.5, new Tag("red")), new Item("ink", 0.5, new Tag("blue")));
		o.main = o.items.get(0);
		assertTrue(dao.save(o));
		// The second save must not add documents: one Order, two Items and two Tags are expected,
		// with the shared pen counted once.
		assertTrue(dao.save(o));
		assertEquals(1, count("save", Order.class));
		assertEquals(2, count("save", Item.class));
		assertEquals(2, count("save", Tag.class));
		// Reads the stored Order raw to check that list elements are kept as DBRef links to
		// separate documents, not as nested copies.
		Object ref = ((List) collection("save").findOne(new BasicDBObject(Query.CLASS_FIELD, Order.class.getName())).get("items")).get(0);
		assertTrue(ref instanceof DBRef);

		// The test expects the links to be resolved down to each Item's Tag. Reading index 1 as
		// ink relies on list order surviving.
		Order found = dao.findOne(o);
		assertEquals("A1", found.code);
		assertEquals(set("pen", "ink"), names(found.items));
		assertEquals("blue", found.items.get(1).tag.label);
		assertEquals("red", found.main.tag.label);
		assertEquals(1, dao.find(o).size());

		// The id returned by keepID must equal retrieveID(), and lookups by that long id find the
		// same Order.
		long id = dao.keepID(o);
		assertEquals(id, dao.retrieveID());
		assertEquals("A1", ((Order) dao.findOne(id)).code);
		assertEquals(1, dao.find(id).size());
		// An example that matches nothing gives null.
		assertNull(dao.findOne(new Order("none")));
	}

	@Test
	public void findWithQueryBuilder() {
		GenericDAO dao = daoWithItems("builder");
		assertEquals(set("pen", "ink", "cap"), names(dao.find(new QueryBuilder().byClass(Item.class))));
		// Equality on an object field is expected to match by the Tag's contents, even though Tags
		// live in their own documents.
		assertEquals(set("pen", "cap"), names(dao.find(new QueryBuilder().byClass(Item.class).field("tag").equal(new Tag("red")))));
		assertEquals(set("pen", "cap"), names(dao.find(new QueryBuilder().byClass(Item.class).field("price").betweenEquals(1.5, 3.0))));
		// or() followed by another equal() adds an alternative value for the same field.
		assertEquals(set("pen", "ink"), names(dao.find(new QueryBuilder().byClass(Item.class).field("name").equal("pen").or().equal("ink"))));
		assertEquals("ink", ((Item) dao.findOne(new QueryBuilder().field("name").equal("ink"))).name);
		// or() followed by field() switches the alternative to another field: name pen or price
		// 0.5 gives pen and ink.
		assertEquals(set("pen", "ink"), names(dao.find(new QueryBuilder().byClass(Item.class).field("name").equal("pen").or().field("price").equal(0.5))));

		dao.save(new Order("A1", new Item("lid", 2.0, null)));
		// A list value matches only the whole stored list. The one-element list matches the Order
		// holding lid, while the two-element list matches nothing.
		assertEquals(1, dao.find(new QueryBuilder().field("items").equal(Arrays.asList(new Item("lid", 2.0, null)))).size());
		assertTrue(dao.find(new QueryBuilder().field("items").equal(Arrays.asList(new Item("lid", 2.0, null), new Item("box", 1.0, null)))).isEmpty());
	}

	@Test
	public void findWithQueryExample() {
		GenericDAO dao = daoWithItems("example");
		// Only the example's non-default fields take part, since the converter leaves out null and
		// zero values by default. Here only name ink is used.
		assertEquals(set("ink"), names(dao.find(new QueryExample(new Item("ink", 0, null)))));
		assertEquals(set("pen", "cap"), names(dao.find(new QueryExample(new Item(null, 0, new Tag("red"))))));
		assertEquals("cap", ((Item) dao.findOne(new QueryExample(new Item(null, 3.0, null)))).name);
		// or(field, value) widens the match to pen or ink. and() on the same field needs both
		// names at once, so it finds nothing.
		assertEquals(set("pen", "ink"), names(dao.find(new QueryExample(new Item("pen", 0, null)).or("name", "ink"))));
		assertTrue(dao.find(new QueryExample(new Item("pen", 0, null)).and("name", "ink")).isEmpty());
	}

	@Test
	public void update() {
		GenericDAO dao = daoWithItems("update");
		// Only the non-default fields of the new Item are applied, so pen keeps its name and tag
		// and gets price 2.0. No match makes update return false.
		assertTrue(dao.update(new QueryBuilder().field("name").equal("pen"), new Item(null, 2.0, null)));
		assertEquals(2.0, ((Item) dao.findOne(new QueryExample(new Item("pen", 0, null)))).price, 0);
		assertFalse(dao.update(new QueryBuilder().field("name").equal("none"), new Item(null, 2.0, null)));

		assertTrue(dao.update(new Item("ink", 0.5, new Tag("blue")), new Item(null, 0.75, null)));
		assertEquals(0.75, ((Item) dao.findOne(new QueryExample(new Item("ink", 0, null)))).price, 0);
		assertTrue(dao.update(new QueryBuilder().field("tag").equal(new Tag("blue")), new Item(null, 0.6, null)));
		assertEquals(0.6, ((Item) dao.findOne(new QueryExample(new Item("ink", 0, null)))).price, 0);

		// keepID remembers the cap document, and updateKeeped changes it to name lid. Its price
		// 3.0 and red tag stay.
		dao.keepID(new Item("cap", 3.0, new Tag("red")));
		assertTrue(dao.updateKeeped(new Item("lid", 0, null)));
		Item lid = dao.findOne(new QueryExample(new Item("lid", 0, null)));
		assertEquals(3.0, lid.price, 0);
		assertEquals("red", lid.tag.label);

		// Every Item gets 9.0, and the document count stays at three.
		assertTrue(dao.updateAll(new QueryBuilder().byClass(Item.class), new Item(null, 9.0, null)));
		for (Object i : dao.find(new QueryBuilder().byClass(Item.class))) {
			assertEquals(9.0, ((Item) i).price, 0);
		}
		assertEquals(3, count("update", Item.class));
		// Tag red now matches pen and lid (the renamed cap), so both get 5.0 while ink stays at
		// 9.0.
		dao.updateAll(new QueryBuilder().field("tag").equal(new Tag("red")), new Item(null, 5.0, null));
		assertEquals(set("pen", "lid"), names(dao.find(new QueryBuilder().byClass(Item.class).field("price").equal(5.0))));
	}

	@Test
	public void deleteCascadeAndDeleteAll() {
		GenericDAO dao = new GenericDAO("delete");
		Order o = new Order("A1", new Item("pen", 1.5, new Tag("red")), new Item("ink", 0.5, new Tag("blue")));
		dao.save(o);
		dao.save(new Item("loose", 1.0, new Tag("green")));
		// A cascading delete removes the Order with its two Items and two Tags and returns the
		// Order. The loose Item and its green Tag remain.
		Order gone = dao.delete(o, true);
		assertEquals("A1", gone.code);
		assertEquals(0, count("delete", Order.class));
		assertEquals(1, count("delete", Item.class));
		assertEquals(1, count("delete", Tag.class));
		assertNull(dao.delete(o, true));

		// deleteAll without cascade returns the removed Items but leaves the green Tag in place.
		List<Item> all = dao.deleteAll(new QueryBuilder().byClass(Item.class), false);
		assertEquals(set("loose"), names(all));
		assertEquals(0, count("delete", Item.class));
		assertEquals(1, count("delete", Tag.class));

		dao.save(new Item("pen", 1.5, new Tag("red")));
		Box box = new Box();
		box.inner = new Item("cap", 3.0, new Tag("red"));
		// After the Box with its embedded red-tagged Item is deleted with cascade, the separately
		// saved pen must still load with its red Tag.
		dao.save(box);
		assertNotNull(dao.delete(box, true));
		assertEquals(0, count("delete", Box.class));
		assertEquals("red", ((Item) dao.findOne(new Item("pen", 1.5, new Tag("red")))).tag.label);
	}

	@Test
	public void fieldConditions() {
		GenericDAO dao = daoWithItems("conditions");
		// in() and not() turn the example's price 1.5 into an equality and an inequality on that
		// field.
		assertEquals(set("pen"), names(dao.find(new QueryExample(new Item(null, 1.5, null)).in("price"))));
		assertEquals(set("ink", "cap"), names(dao.find(new QueryExample(new Item(null, 1.5, null)).not("price"))));
		// Kinds shares this collection. Its f 0.25 and t 7 satisfy f > 0.1 and t < 8, so the gt/lt
		// example finds it.
		dao.save(new Kinds().fill());
		Kinds k = new Kinds();
		k.f = 0.1f;
		k.t = 8;
		assertNotNull(dao.findOne(new QueryExample(k).gt("f").lt("t")));
		assertEquals(set("pen", "cap"), names(dao.find(new QueryExample(new Item(null, 1.0, null)).gt("price"))));
		// The bounds are 1.0 from the example and 2.0 given here, which selects only pen at 1.5.
		assertEquals(set("pen"), names(dao.find(new QueryExample(new Item(null, 1.0, null)).between("price", 2.0, false))));
		assertEquals("cap", ((Item) dao.findOne(new QueryBuilder().field("price").gt(2.0))).name);
		assertEquals(set("ink", "pen"), names(dao.find(new QueryBuilder().field("price").between(0.1, 2.0))));

		// Bounds 0.1 and 1.0 select only ink, whose price becomes 0.9. The delete that follows
		// removes cap, the only price above 2.0.
		assertTrue(dao.update(new QueryExample(new Item(null, 0.1, null)).between("price", 1.0, false), new Item(null, 0.9, null)));
		assertEquals(0.9, ((Item) dao.findOne(new QueryExample(new Item("ink", 0, null)))).price, 0);
		assertEquals("cap", ((Item) dao.delete(new QueryBuilder().field("price").gt(2.0), false)).name);
		assertEquals(set("ink", "pen"), names(dao.find(new QueryBuilder().byClass(Item.class))));
	}

	@Test
	public void inAndNinWithArrayOrList() {
		GenericDAO dao = daoWithItems("in");
		QueryBuilder qb = new QueryBuilder().field("name").in(new String[]{"pen", "ink"});
		// An array given to in() stays an array under Query.IN in the built query, hence the cast
		// to Object[].
		assertEquals(Arrays.asList("pen", "ink"), Arrays.asList((Object[]) ((BasicDBObject) qb.build().get("name")).get(Query.IN)));
		assertEquals(set("pen", "ink"), names(dao.find(qb)));
		assertEquals(set("pen", "cap"), names(dao.find(new QueryBuilder().field("name").in(Arrays.asList("pen", "cap")))));
		assertEquals(set("ink", "cap"), names(dao.find(new QueryBuilder().byClass(Item.class).field("name").nin(new String[]{"pen"}))));
	}

	@Test
	public void valuesOfOtherBsonTypesComeBack() {
		GenericDAO dao = new GenericDAO("kinds");
		Kinds k = new Kinds().fill();
		dao.save(k);
		Kinds found = dao.findOne(k);
		assertEquals(0.25f, found.f, 0);
		assertEquals(Float.valueOf(-1.5f), found.F);
		assertEquals(7, found.t);
		assertEquals(Short.valueOf((short) -7), found.T);
		assertEquals(0x75, found.y);
		assertEquals(Byte.valueOf((byte) -99), found.Y);
		assertArrayEquals(k.is, found.is);
		assertArrayEquals(k.fs, found.fs, 0);
		assertArrayEquals(k.ss, found.ss);
		assertArrayEquals(k.cs, found.cs);
		assertArrayEquals(k.Is, found.Is);
		assertArrayEquals(k.Fs, found.Fs);
		assertArrayEquals(k.Ts, found.Ts);
		assertArrayEquals(k.Ys, found.Ys);
	}

	@Test
	public void cascadeDeleteOfAChildLinkedTwice() {
		GenericDAO dao = new GenericDAO("twice");
		Item pen = new Item("pen", 1.5, new Tag("red"));
		Order o = new Order("A1", pen, new Item("ink", 0.5, null));
		o.main = pen;
		dao.save(o);
		assertEquals("pen", ((Order) dao.findOne(o)).main.name);
		assertEquals("A1", ((Order) dao.delete(o, true)).code);
		// pen is linked both as main and from the list. Cascade delete must still leave the
		// collection empty: Order, two Items and one Tag.
		assertEquals(0, collection("twice").count());
	}

	@Test
	public void documentsStoredElsewhere() {
		GenericDAO dao = new GenericDAO("grid");
		// A raw document not written by the DAO. Its tag sub-document has no class field, so the
		// nested arrays are rebuilt but tag comes back null.
		collection("grid").insert(new BasicDBObject(Query.CLASS_FIELD, Grid.class.getName())
				.append("cells", new int[][]{{1, 2}, {3}})
				.append("words", new String[][]{{"a"}, {"b", "c"}})
				.append("tag", new BasicDBObject("label", "raw")), GenericDAO.WRITE_STRATEGY);
		Grid g = dao.findOne(new QueryBuilder().byClass(Grid.class));
		assertArrayEquals(new int[][]{{1, 2}, {3}}, g.cells);
		assertArrayEquals(new String[][]{{"a"}, {"b", "c"}}, g.words);
		assertNull(g.tag);
	}

	@Test
	public void configGivenInCode() {
		MongoFactory mf = new MongoFactory(new MongoConfig("localhost", port, "given", null, null));
		assertEquals("given", mf.getDB().getName());
	}

	@Test
	public void authenticatedConnection() {
		// The in-memory server answers getnonce and authenticate with ok, so any credentials pass
		// and isAuthenticated is expected true.
		File f = new File("auth-config.properties");
		new MongoConfig("localhost", port, "db", "user", "secret").writeTo(f);
		MongoFactory mf = new MongoFactory(f.getPath());
		DB db = mf.getDB();
		assertTrue(db.isAuthenticated());
		// This DAO uses the given factory instead of the default config file.
		GenericDAO dao = new GenericDAO(mf, "auth");
		assertTrue(dao.save(new Tag("x")));
		assertEquals("x", ((Tag) dao.findOne(new Tag("x"))).label);
	}
}
