/*
 * Tests ObjectConverter, which turns an object into a DBObject, and DBObjectConverter, which turns
 * it back. roundTrip shows what survives that trip. All gathers primitives, wrappers, arrays,
 * lists, nested objects and the three annotations. Other tests inspect the intermediate keys, the
 * flags for null and default values, id generation, and inputs that are not converted.
 */
package com.syvivo.mongo4j.converter;

import com.syvivo.mongo4j.annotation.Embedded;
import com.syvivo.mongo4j.annotation.Hidden;
import com.syvivo.mongo4j.annotation.Transient;
import com.syvivo.mongo4j.util.Utils;
import com.mongodb.DBObject;

import java.awt.Color;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class ConverterTest {

    static class Item {
        String name;
        int qty;

        Item() {
        }

        Item(String name, int qty) {
            this.name = name;
            this.qty = qty;
        }
    }

    static class Secret implements Serializable {
        String word = "s3cret";
    }

    static class GameCharacter {
        String name;
    }

    /**
     * next refers to the object itself, giving a cycle for generateID to handle.
     */
    static class Node {
        String name = "n";
        Node next = this;
    }

    static class All {
        int i = -9; Integer I = 999;
        long l = 444L; Long L = 1L;
        float f = 0.01f; Float F = 9.009f;
        char c = 'x'; Character C = '|';
        boolean b = true; Boolean B = false;
        double d = 5000.0005; Double D = -90000.00009;
        short t = 1; Short T = -1;
        byte y = 0x75; Byte Y = (byte) -99;
        String s = "string";
        Class cls = Item.class;
        Color color = Color.CYAN;
        char[] cs = {'a', 'b'};
        float[] fs = {1.5f};
        List<Character> lc = Arrays.asList('|', 'z');
        List<Integer> li = Arrays.asList(1, 2);
        List<String> ls = Arrays.asList("a", "b");
        List<Item> items = Arrays.asList(new Item("x", 1));
        Item item = new Item("nested", 2);
        Item[] itemArray = {new Item("a", 3), new Item("b", 4)};
        /**
         * Null by default and set by objectRoundTrip, so the array of objects is filled only
         * there.
         */
        GameCharacter[] party;
        @Transient
        String skipped;
        @Embedded
        Item embedded = new Item("emb", 5);
        @Hidden
        Secret secret = new Secret();
    }

    /**
     * Fresh converters on both sides keep state from carrying over between conversions.
     */
    private Object roundTrip(Object o) {
        return new DBObjectConverter().convert(new ObjectConverter().convert(o));
    }

    @Test
    public void objectRoundTrip() {
        All all = new All();
        all.skipped = "not stored";
        all.party = new GameCharacter[]{new GameCharacter()};
        all.party[0].name = "hero";
        All a = (All) roundTrip(all);
        assertEquals(-9, a.i); assertEquals(Integer.valueOf(999), a.I);
        assertEquals(444L, a.l); assertEquals(Long.valueOf(1L), a.L);
        assertEquals(0.01f, a.f, 0); assertEquals(9.009f, a.F, 0);
        assertEquals('x', a.c); assertEquals(Character.valueOf('|'), a.C);
        assertTrue(a.b); assertEquals(false, a.B);
        assertEquals(5000.0005, a.d, 0); assertEquals(-90000.00009, a.D, 0);
        assertEquals(1, a.t); assertEquals(Short.valueOf((short) -1), a.T);
        assertEquals(0x75, a.y); assertEquals(Byte.valueOf((byte) -99), a.Y);
        assertEquals("string", a.s);
        assertEquals(Item.class, a.cls);
        assertEquals(Color.CYAN, a.color);
        assertArrayEquals(new char[]{'a', 'b'}, a.cs);
        assertArrayEquals(new float[]{1.5f}, a.fs, 0);
        assertEquals(Arrays.asList('|', 'z'), a.lc);
        assertEquals(Arrays.asList(1, 2), a.li);
        assertEquals(Arrays.asList("a", "b"), a.ls);
        assertEquals("x", a.items.get(0).name);
        assertEquals(2, a.item.qty);
        assertEquals("b", a.itemArray[1].name);
        assertEquals(4, a.itemArray[1].qty);
        assertEquals("hero", a.party[0].name);
        assertNull(a.skipped);
        assertEquals("emb", a.embedded.name);
        assertEquals("s3cret", a.secret.word);
    }

    @Test
    public void documentLayout() {
        All all = new All();
        all.skipped = "not stored";
        DBObject d = new ObjectConverter().convert(all);
        assertEquals(All.class.getName(), d.get("mongo4j-class"));
        assertFalse(d.containsField("skipped"));
        // sem construtor sem argumentos: guardado em binário
        assertTrue(((DBObject) d.get("color")).containsField("mongo4j-bindata"));
        assertFalse(((DBObject) d.get("item")).containsField("mongo4j-bindata"));
        assertEquals(true, ((DBObject) d.get("embedded")).get("mongo4j-embedded"));
        // @Hidden: só o binário, nada dos campos
        DBObject secret = (DBObject) d.get("secret");
        assertTrue(secret.containsField("mongo4j-bindata"));
        assertFalse(secret.containsField("word"));
        // A Character list is stored as a plain list headed by the element class name, then each
        // char as a string.
        assertEquals(Arrays.asList("java.lang.Character", "|", "z"), d.get("lc"));
    }

    @Test
    public void ignoreNullValuesLeavesDefaultsOut() {
        Item empty = new Item(null, 0);
        ObjectConverter oc = new ObjectConverter();
        DBObject d = oc.convert(empty);
        // An Item whose fields are all null or zero yields null under the default flags, and
        // isPartialConvert reports it.
        assertNull(d);
        assertTrue(oc.isPartialConvert());

        // With this flag, the result keeps only the class field instead of being null.
        d = new ObjectConverter().setCreateEmptyIfNull(true).convert(empty);
        assertEquals(Item.class.getName(), d.get("mongo4j-class"));
        assertFalse(d.containsField("name"));
        assertFalse(d.containsField("qty"));

        // sem ignoreNullValues os zeros ficam; null nunca é guardado
        d = new ObjectConverter().setIgnoreNullValues(false).convert(empty);
        assertFalse(d.containsField("name"));
        assertEquals(0, d.get("qty"));

        // um objeto aninhado completo não apaga o estado do objeto de fora
        All all = new All();
        all.s = null;
        // The null All.s makes this conversion partial.
        oc.convert(all);
        assertTrue(oc.isPartialConvert());
    }

    @Test
    public void idIsTheSameForEqualObjects() {
        ObjectConverter oc = new ObjectConverter();
        // The id depends on stored field values: equal Items share it, a different qty changes it,
        // and the @Transient field does not count.
        Object id = oc.convert(new Item("a", 1)).get("mongo4j-id");
        assertEquals(id, oc.convert(new Item("a", 1)).get("mongo4j-id"));
        assertNotEquals(id, oc.convert(new Item("a", 2)).get("mongo4j-id"));
        All a = new All();
        Object allId = oc.convert(a).get("mongo4j-id");
        a.skipped = "other";
        assertEquals(allId, oc.convert(a).get("mongo4j-id"));
        assertFalse(new ObjectConverter().setGenerateID(false).convert(new Item("a", 1)).containsField("mongo4j-id"));
        // generateID must return for the self-referencing Node and give equal ids for two of them.
        assertEquals(Utils.generateID(new Node()), Utils.generateID(new Node()));
    }

    @Test
    public void notConvertedValues() {
        ObjectConverter oc = new ObjectConverter();
        // Strings, arrays and lists are not converted as objects with fields, so the result is
        // null.
        assertNull(oc.convert("text"));
        assertNull(oc.convert(new int[]{1}));
        assertNull(oc.convert(Arrays.asList(1)));
        assertFalse(Utils.isBasicValue(null));
        DBObjectConverter dc = new DBObjectConverter();
        // Without a mongo4j-class entry, or with a class that cannot be loaded, DBObjectConverter
        // gives null.
        assertNull(dc.convert(new com.mongodb.BasicDBObject("name", "x")));
        assertNull(dc.convert(new com.mongodb.BasicDBObject("mongo4j-class", "no.such.Type")));
    }
}
