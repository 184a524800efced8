/*
 * Runs Main.main with System.out captured and checks that it prints five records separated by
 * blank lines. Each record must carry the login teste0 to teste4 in order, null id and user id, a
 * false success flag and the cause SUCCESS.
 */
package com.brivelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainTest {

	@Test
	public void mainPrintsTheFiveSampleAttempts() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			Main.main(new String[0]);
		} finally {
			// Restored in finally so later tests print to the console again, even if main throws.
			System.setOut(out);
		}
		// trim drops the trailing line breaks, and splitting on two line breaks in a row cuts the
		// output at each blank line, so each piece is one record whose own lines are joined by \n.
		String[] items = printed.toString().trim().split("\\R\\R");
		assertEquals(5, items.length);
		for (int i = 0; i < 5; i++) {
			assertTrue(items[i].startsWith("[id: null]\n[login: teste" + i + "]\n[success: false]\n[accessDate: Tue Feb 26 10:50"));
			assertTrue(items[i].endsWith("[cause: SUCCESS]\n[userId: null]"));
		}
	}
}
