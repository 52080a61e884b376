/*
 * Tests BeanUtil using a bean whose getters and setters record their calls. The tests cover the
 * text layout of dumpBean, how it marks cycles and applies its ignore lists, how it renders byte
 * arrays, deepTraversal, property access by name, equals and hashCode over getters, and the
 * escaped text that writeExternal produces. The ignore lists live in static state in BeanUtil, so
 * tearDown resets them after every test to keep the tests independent of each other.
 */
package com.solvano.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;

public class BeanUtilTest{
	/**
	 * The reads field counts getName calls, so a test can tell whether a traversal invoked the
	 * getter. The set field records which setTag overload ran: "S" for String and "O" for Object.
	 */
	public static class Bean{
		String name = "n";
		Integer count = 3;
		Bean child;
		List<Object> list = new ArrayList<Object>();
		Map<String, Object> map = new TreeMap<String, Object>();
		int reads;
		String set = "";
		
		public String getName(){ reads++; return name; }
		public void setName(String name){ this.name = name; }
		public Integer getCount(){ return count; }
		public Bean getChild(){ return child; }
		public void setChild(Bean child){ this.child = child; }
		public List<Object> getList(){ return list; }
		public Map<String, Object> getMap(){ return map; }
		public boolean isOn(){ return true; }
		public void setTag(Object v){ set += "O"; }
		public void setTag(String v){ set += "S"; }
		public void setReads(int r){ reads = r; }
	}
	
	/**
	 * SubBean adds nothing, so it differs from Bean only by its class. equals is expected to
	 * reject it, and setValue is expected to accept it for a Bean-typed property.
	 */
	public static class SubBean extends Bean{
	}
	
	/**
	 * Ext writes the single byte 'q', which writeExternal is expected to embed as S(class name:q).
	 */
	public static class Ext implements Externalizable{
		public void writeExternal(ObjectOutput out) throws IOException{ out.write('q'); }
		public void readExternal(ObjectInput in){}
	}
	
	@After
	public void tearDown(){
		// Without this reset, the "skip" key and the Date class registered in
		// dumpShowsNestedValues would hide entries in later tests.
		BeanUtil.resetIgnoredMapKeys();
		BeanUtil.resetIgnoredClass();
	}
	
	@Test
	public void dumpShowsNestedValues() throws Exception{
		Bean b = new Bean();
		b.child = new Bean();
		// This line closes a cycle, b to child and back to b. The dump is expected to print the
		// second visit as --RECURSIVE-- instead of descending again.
		b.child.child = b;
		b.list.add("l1");
		b.list.add(new byte[]{ 0, (byte)0xAB });
		b.map.put("k2", 5L);
		b.map.put("k1", new String[]{ "s" });
		b.map.put("skip", "x");
		b.map.put("date", new Date());
		BeanUtil.addIgnoredMapKey("skip");
		BeanUtil.addIgnoredClass("java.util.Date");
		String dump = BeanUtil.dumpBean(b, ">");
		// Each nesting level adds three spaces after the ">" prefix. Array and list items are
		// numbered from 1, so [[1]] is the only String in k1 and [[2]] is the byte array, which is
		// the second element of the list.
		assertTrue(dump, dump.startsWith("(com.solvano.util.BeanUtilTest$Bean) {\n") && dump.endsWith("\n>}"));
		for(String line : new String[]{ ">   [name] (string) : [n]", ">   [on] (boolean) : [true]", ">      [k1] (string[]) : ([Ljava.lang.String;) (size:1) {", ">         [[1]] (string) : [s]",
				">      [k2] (long) : [5]", ">      [child] (com.solvano.util.BeanUtilTest$Bean) : --RECURSIVE-- ()", ">      [[2]] (byte[]) : (len:2) [00 AB]" })
			assertTrue(line + "\n" + dump, dump.contains("\n" + line + "\n"));
		// k1 comes before k2 because map is a TreeMap. Neither "skip" nor the Date appears,
		// because their key and class were registered as ignored.
		assertTrue(dump, dump.indexOf("[k1]") < dump.indexOf("[k2]") && !dump.contains("skip") && !dump.contains("date"));
		// The one-argument form is expected to match the prefixed dump with the ">" removed after
		// each newline, which is the same dump with an empty prefix.
		assertEquals(dump.replace("\n>", "\n"), BeanUtil.dumpBean(b));
		assertEquals("[null]", BeanUtil.dumpBean(null));
	}
	
	@Test
	public void dumpBytesAsTextOrHex() throws Exception{
		// The arguments are the array, an offset and a length. Offset 2 and length 5 select
		// "hello" from "xxhello", and readable bytes are shown as quoted text.
		assertEquals("(len:5) \"hello\"", BeanUtil.dumpBean("xxhello".getBytes("ISO-8859-1"), 2, 5));
		// The length of 10 counts eight letters, the newline and the byte 0xE9. Inside the quotes
		// the newline becomes \n and 0xE9 becomes \xE9.
		assertEquals("(len:10) \"abcdefgh\\n\\xE9\"", BeanUtil.dumpBean("abcdefgh\n\u00e9".getBytes("ISO-8859-1"), 0, 10));
		// These three bytes are expected to be shown as uppercase hex pairs separated by spaces,
		// not as quoted text.
		assertEquals("(len:3) [00 AB 7F]", BeanUtil.dumpBean(new byte[]{ 0, (byte)0xAB, 0x7F }, 0, 3));
	}
	
	@Test
	public void deepTraversalCallsGettersAndRejectsARepeatedBean() throws Exception{
		Bean b = new Bean();
		b.child = new Bean();
		b.list.add(b.child);
		// deepTraversal is expected to return its argument and to have called getName exactly once
		// on each of the two beans.
		assertSame(b, BeanUtil.deepTraversal(b));
		assertEquals(1, b.reads);
		assertEquals(1, b.child.reads);
		try{
			// The same bean twice in one list is expected to fail. The message names the path of
			// the repeat, here the list at the root.
			BeanUtil.deepTraversal(Arrays.asList(b, b));
			fail();
		}catch(RuntimeException e){
			assertEquals("Recursive object '/{LIST}/'", e.getMessage());
		}
	}
	
	@Test
	public void propertiesByName() throws Exception{
		Bean b = new Bean();
		BeanUtil.setValue(b, "name", "m");
		assertEquals("m", BeanUtil.getValue(b, "name"));
		// setValue is expected to pick the setTag overload by the value's runtime type. "s"
		// reaches the String version and the Integer 1 falls back to the Object version, which
		// gives "SO".
		BeanUtil.setValue(b, "tag", "s");
		BeanUtil.setValue(b, "tag", 1);
		assertEquals("SO", b.set);
		// The Integer 7 has to be unboxed to call setReads(int).
		BeanUtil.setValue(b, "reads", 7);
		assertEquals(7, b.reads);
		Bean sub = new SubBean();
		BeanUtil.setValue(b, "child", sub);
		assertSame(sub, b.child);
		assertEquals(Boolean.TRUE, BeanUtil.isValue(b, "on"));
		// nvl returns its second argument only when the first one is null.
		assertEquals("v", BeanUtil.nvl(null, "v"));
		assertEquals("a", BeanUtil.nvl("a", "v"));
	}
	
	@Test
	public void equalsAndHashCodeOverGetters() throws Exception{
		Bean a = new Bean(), b = new Bean();
		// Two new beans have the same getter values, so they compare equal. Changing name alone is
		// expected to make both equals and hashCode differ.
		assertTrue(BeanUtil.equals(a, b));
		assertEquals(BeanUtil.hashCode(a), BeanUtil.hashCode(b));
		b.name = "other";
		assertFalse(BeanUtil.equals(a, b));
		assertNotEquals(BeanUtil.hashCode(a), BeanUtil.hashCode(b));
		assertFalse(BeanUtil.equals(a, new SubBean()));
		assertFalse(BeanUtil.equals(a, null));
	}
	
	/**
	 * Writes the value twice to one stream, once under the name "a=b" and once without a name. The
	 * text checks expect the whole result to end in {}.
	 */
	static byte[] written(Object value) throws Exception{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bo);
		BeanUtil.writeExternal(out, "a=b", value);
		BeanUtil.writeExternal(out, value);
		out.close();
		return bo.toByteArray();
	}
	
	/**
	 * A single data block of at most 255 bytes has a 2-byte header after the 4-byte stream header,
	 * which gives the offset of 6.
	 */
	static String text(byte[] b) throws Exception{
		// Skips the stream header and the block header of the single data block.
		return new String(b, 6, b.length - 6, "ISO-8859-1");
	}
	
	@Test
	public void writeExternalEscapesAndWrapsValues() throws Exception{
		// The "=" in the name is escaped as \x3D. Inside the quoted value, "[", the double quote,
		// é and the newline become \xNN escapes, while a backslash is doubled.
		assertEquals("a\\x3Db=\"x\\x5By\\x22z\\\\\\xE9\\x0A\"{}", text(written("x[y\"z\\\u00e9\n")));
		assertEquals("a\\x3Db=\"42\"{}", text(written(42)));
		assertEquals("a\\x3Db=S(com.solvano.util.BeanUtilTest$Ext:q){}", text(written(new Ext())));
		// A Date is expected to be written as Z(, then an ordinary serialized object, then ). The
		// test reads the 9 bytes of "a\x3Db=Z(", then the object through readObject, then the
		// closing parenthesis.
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(written(new Date(7))));
		byte[] head = new byte[9];
		in.readFully(head);
		assertEquals("a\\x3Db=Z(", new String(head, "ISO-8859-1"));
		assertEquals(new Date(7), in.readObject());
		assertEquals(')', in.read());
	}
}
