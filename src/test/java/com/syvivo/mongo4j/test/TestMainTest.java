/*
 * Runs TestMain.main against a fresh in-memory server and captures standard output to check its
 * final listing. The config file is rewritten with the new port before main runs, and System.out
 * is restored in finally even if main throws.
 */
package com.syvivo.mongo4j.test;

import com.syvivo.mongo4j.db.MongoConfig;
import com.syvivo.mongo4j.db.MongoFactory;
import standin.MongoServerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.*;

public class TestMainTest {

    @Test
    public void mainRunsToItsLastListing() {
        int port = MongoServerStandIn.start(0).getLocalAddress().getPort();
        new MongoConfig("localhost", port, "db", "", "").writeTo(new File(MongoFactory.DEFAULT_CONFIG_FILE));
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            TestMain.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = buf.toString();
        // Only the text from the last query heading onward is checked. Splitting on the "[Pen: "
        // prefix counts the Pens listed, and exactly two must remain.
        String last = text.substring(text.lastIndexOf("Executando consulta com QueryBuilder [Pen.class]"));
        // a caneta preta foi apagada; a azul (0.4) foi atualizada para 0.75
        assertEquals(2, last.split("\\[Pen: ").length - 1);
        assertTrue(last.contains("[Pen: color = java.awt.Color[r=0,g=0,b=255], fine = 0.75]"));
        assertTrue(last.contains("[Pen: color = java.awt.Color[r=255,g=0,b=0], fine = 1.0]"));
    }
}
