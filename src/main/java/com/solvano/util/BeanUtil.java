/*
 * Renders object graphs as indented text by walking collections, arrays, maps and JavaBean getters
 * found by reflection. A per-thread identity map records each visited object so that cycles and
 * repeated references print as markers instead of recursing. The public dump entry points create
 * and clear that map, while the protected dumpBean and dumpBeanValue recurse through each other:
 * one writes the body of a container or bean, the other one labelled entry. Separate helpers walk
 * a graph invoking getters, read and write properties by name, hash and compare beans by getter
 * values, and write escaped name/value pairs to an ObjectOutput. The two ignore sets are static
 * and shared by every caller.
 */
package com.solvano.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectOutput;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BeanUtil {

	protected static Log log = LogFactory.getLog(BeanUtil.class);

	protected final static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS dd/MM/yyyy");
	/**
	 * Maps each object already dumped on this thread, by identity, to the path where it was first
	 * met; it exists only while an outermost public dumpBean call runs.
	 */
	protected static ThreadLocal<Map<Object, Object>> stackTL = new ThreadLocal<Map<Object, Object>>();
	/**
	 * Map keys skipped when dumping a map; matched with contains, so only keys equal to one of
	 * these strings are left out.
	 */
	protected static Set<String> ignoredMapKeys = new HashSet<String>();
	/**
	 * Fully qualified class names, as from Class.getName, whose instances produce no output;
	 * matching is exact, so subclasses are still dumped.
	 */
	protected static Set<String> ignoredClasses = new HashSet<String>();

	public static void addIgnoredMapKey(String key) {
		ignoredMapKeys.add(key);
	}
	
	public static void resetIgnoredMapKeys() {
		ignoredMapKeys.clear();
	}

	public static void addIgnoredClass(String className) {
		ignoredClasses.add(className);
	}
	
	public static void resetIgnoredClass() {
		ignoredClasses.clear();
	}
	
	/**
	 * Returns "[null]" for null, otherwise "(type) " followed by the body; a bean whose one getter
	 * getName returns "x" gives "(com.X) {\n   [name] (string) : [x]\n}".
	 */
	public static String dumpBean(Object bean) {
		if (bean == null)
			return "[null]";
		
		StringBuffer out = new StringBuffer();
		// Only the call that created the per-thread map clears it, so a dumpBean re-entered on the
		// same thread, for instance from a toString run during the dump, shares and keeps the
		// outer call's visited set.
		boolean init = false;
		try {
			Map<Object, Object> dstack;
			synchronized (stackTL) {
				if ((dstack = stackTL.get()) == null) {
					init = true;
					stackTL.set(dstack = new IdentityHashMap<Object, Object>());
				}
			}
			if (bean == null)
				out.append("null");
			else {
				out.append("(" + getTypeName(bean.getClass()) + ") ");
				dumpBean(dstack, "", out, "", bean);
			}
			return out.toString();
		} finally {
			if (init)
				synchronized (stackTL) {
					stackTL.set(null);
				}
		}
	}
	
	/**
	 * Output is quoted text when more than 80% of the bytes read are printable, otherwise
	 * space-separated hex. With len 10, at least 9 printable bytes give the quoted form. A byte
	 * such as 0xE9 appears as \xE9 in text mode and E9 in hex mode.
	 */
	public static String dumpBean(byte[] b, int pos, int len) {
		if (b == null)
			return "[null]";
		
		StringBuffer out = new StringBuffer();
		int asciil = 0;
		// alen counts the bytes actually available after pos, so a len past the end is clipped,
		// and an empty array prints "(len:0) []" in hex mode because 0 printable bytes is not more
		// than 0.
		int alen = Math.min(len, b.length - pos);
		for (int i = pos, il = pos + alen; i < il; i++) {
			// The cast sign-extends, so bytes 0x80 to 0xFF become chars from 0xFF80 up and are
			// never counted as printable.
			char ch = (char) b[i];
			if ((ch >= ' ' && ch < 128) || ch == '\r' || ch == '\n' || ch == '\t')
				asciil++;
		}
		out.append("(len:" + alen + ") ");
		if (asciil > alen * 0.8) {
			out.append('"');
			for (int i = pos, il = Math.min(pos + len, b.length); i < il; i++) {
				char ch = (char) b[i];
				if (ch >= ' ' && ch < 128)
					out.append(ch);
				else if (ch == '\n')
					out.append("\\n");
				else if (ch == '\r')
					out.append("\\r");
				else if (ch == '\t')
					out.append("\\t");
				else {
					out.append("\\x");
					// For 0xE9 the char is 0xFFE9; dividing by 16 gives 0xFFE and masking with
					// 0x0f keeps E, then the second mask keeps 9.
					int cx = (ch / 16) & 0x0f;
					out.append((char) (cx >= 10 ? cx - 10 + 'A' : cx + '0'));
					cx = ch & 0x0f;
					out.append((char) (cx >= 10 ? cx - 10 + 'A' : cx + '0'));
				}
			}
			out.append('"');
		} else {
			out.append('[');
			for (int i = pos, il = Math.min(pos + len, b.length); i < il; i++) {
				char ch = (char) b[i];
				int cx = (ch / 16) & 0x0f;
				if (i > pos)
					out.append(' ');
				out.append((char) (cx >= 10 ? cx - 10 + 'A' : cx + '0'));
				cx = ch & 0x0f;
				out.append((char) (cx >= 10 ? cx - 10 + 'A' : cx + '0'));
			}
			out.append(']');
		}
		return out.toString();
	}
	
	/**
	 * Same as dumpBean(Object) but indents nested lines from tab, and a null bean gives "null"
	 * with no type prefix.
	 */
	public static String dumpBean(Object bean, String tab) {
		StringBuffer out = new StringBuffer();
		boolean init = false;
		try {
			Map<Object, Object> dstack;
			synchronized (stackTL) {
				if ((dstack = stackTL.get()) == null) {
					init = true;
					stackTL.set(dstack = new IdentityHashMap<Object, Object>());
				}
			}
			if (bean == null)
				out.append("null");
			else {
				out.append("(" + getTypeName(bean.getClass()) + ") ");
				dumpBean(dstack, "", out, tab, bean);
			}
			return out.toString();
		} finally {
			if (init)
				synchronized (stackTL) {
					stackTL.set(null);
				}
		}
	}

	/**
	 * Short names for a few common types, recursing for arrays, so String[][] becomes
	 * "string[][]"; any other class keeps its JVM name.
	 */
	protected static String getTypeName(Class<?> type) {
		if (type.isArray())
			return getTypeName(type.getComponentType()) + "[]";
		else if (type.equals(String.class))
			return "string";
		else if (type.equals(Integer.class))
			return "integer";
		else if (type.equals(Long.class))
			return "long";
		else if (type.equals(BigDecimal.class))
			return "decimal";
		else if (type.equals(Date.class))
			return "date";
		else
			return type.getName();
	}

	/**
	 * Prints one labelled line for a property, element or map entry. When given, type is the
	 * getter's declared return type, so ignoredClasses is checked against it here and against the
	 * value's runtime class again in the nested dumpBean. With type null it comes from the value,
	 * and a null value with no type prints "()".
	 */
	protected static void dumpBeanValue(Map<Object, Object> dumpStack, String path, StringBuffer out, String tab, String key, Class<?> type, Object value) {
		if (type == null && value != null)
			type = value.getClass();
		if (type != null && ignoredClasses.contains(type.getName()))
			return;
		if (type == null)
			out.append(tab + "   [" + key + "] () : null\n");
		else if (value == null)
			out.append(tab + "   [" + key + "] (" + getTypeName(type) + ") : null\n");
		else if (Date.class.isAssignableFrom(type)) {
			// Unlike the other branches, the key is printed without brackets here.
			// sdf is shared by all threads, and SimpleDateFormat is not thread-safe.
			synchronized (sdf) {
				out.append(tab + "   " + key + " (" + getTypeName(type) + ") : [" + sdf.format(value) + "]\n");
			}
		}
		else if (String.class.isAssignableFrom(type) || Number.class.isAssignableFrom(type) || Date.class.isAssignableFrom(type) || Boolean.class.isAssignableFrom(type) || type.getName().startsWith("oracle."))
			out.append(tab + "   [" + key + "] (" + getTypeName(type) + ") : [" + value + "]\n");
		else if (dumpStack.containsKey(value))
			out.append(tab + "   [" + key + "] (" + getTypeName(type) + ") : --RECURSIVE-- (" + dumpStack.get(value) + ")\n");
		else {
			// Nested objects continue on the same line; an exception while dumping them is caught
			// so the rest of the parent still prints.
			out.append(tab + "   [" + key + "] (" + getTypeName(type) + ") : ");
			try {
				dumpBean(dumpStack, path, out, tab + "   ", value);
			} catch (Throwable ex) {
				out.append("error - " + ex.getMessage() + "\n");
			}
			out.append("\n");
		}
	}
	
	/**
	 * Each container or bean is recorded in dumpStack with its path before its children are
	 * visited and is never removed. A shared object reached twice therefore prints in full only
	 * the first time, and later as --RECURSIVE-- with the first path. A reference back to the root
	 * shows "()" because the root path is empty.
	 */
	protected static void dumpBean(Map<Object, Object> dumpStack, String path, StringBuffer out, String tab, Object bean) {
		Class<?> bc = bean != null ? bean.getClass() : null;
		String bcn = bc != null ? bc.getName() : "";
		if (bean == null)
			out.append("null");
		else if (ignoredClasses.contains(bcn))
			return;
		else if (bean instanceof byte[]) {
			// Checked before the array branch because byte[] is not an Object[]; other primitive
			// arrays such as int[] fall through to the getter branch and, having no declared
			// methods, print an empty {}.
			byte[] b = (byte[])bean;
			out.append(dumpBean(b, 0, b.length));
		}
		else if (String.class.isAssignableFrom(bc) || Number.class.isAssignableFrom(bc) || Date.class.isAssignableFrom(bc) || Boolean.class.isAssignableFrom(bc) || bcn.startsWith("oracle."))
			out.append("[" + bean + "]");
		else if (dumpStack.containsKey(bean))
			out.append("--RECURSIVE-- (" + dumpStack.get(bean) + ")");
		else {
			dumpStack.put(bean, path);

			if (bean instanceof Collection) {
				Collection<?> bcol = (Collection<?>)bean;
				out.append("(size:" + bcol.size() + ") {\n");
				Iterator<?> itr = bcol.iterator();
				int idx = 1;
				while (itr.hasNext()) {
					// Element labels and paths count from 1.
					dumpBeanValue(dumpStack, path + "[" + idx + "]", out, tab, "[" + idx + "]", null, itr.next());
					idx++;
				}
				out.append(tab + "}");
				return;
			} else if (bean instanceof Object[]) {
				Object[] barr = (Object[])bean;
				// bcn is the JVM array class name such as [Ljava.lang.String;, not the getTypeName
				// form.
				out.append("(" + bcn + ") (size:" + barr.length + ") {\n");
				for (int i = 0, il = barr.length; i < il; i++) {
					dumpBeanValue(dumpStack, path + "[" + (i + 1) + "]", out, tab, "[" + (i + 1) + "]", null, barr[i]);
				}
				out.append(tab + "}");
				return;
			} else if (bean instanceof Map) {
				Map<?, ?> bmap = (Map<?, ?>)bean;
				out.append("(size:" + bmap.size() + ") {\n");
				// Keys are sorted on a copy so the output order is stable. They must be mutually
				// Comparable; otherwise the sort throws, which dumpBeanValue's catch turns into an
				// error line for nested maps.
				List bmapSet = new LinkedList<Object>(bmap.keySet());
				Collections.sort((List<Comparable>)bmapSet);
				Iterator<?> itr = bmapSet.iterator();
				while (itr.hasNext()) {
					Object key = itr.next();
					String keyStr = key.toString();
					if (!ignoredMapKeys.contains(key))
						dumpBeanValue(dumpStack, path + "." + keyStr, out, tab, keyStr, null, bmap.get(key));
				}
				out.append(tab + "}");
				return;
			} else {
				out.append("{\n");
				// getDeclaredMethods excludes inherited methods and returns no particular order,
				// so only getters declared on the bean's own class appear, in no fixed order.
				Method[] ms = bean.getClass().getDeclaredMethods();
				for (int i = 0, il = ms.length; i < il; i++) {
					Method m = ms[i];
					// The property name lowercases the fourth character, so getURL gives uRL and
					// getName gives name.
					if (m.getName().length() > 3 && m.getName().startsWith("get") && m.getParameterTypes().length == 0 && m.getName().charAt(3) >= 'A' && m.getName().charAt(3) <= 'Z') {
						Class<?> retType = m.getReturnType();
						String fn = m.getName().substring(3, 4).toLowerCase() + m.getName().substring(4);
						Object bv;
						try {
							// The per-thread map is hidden while the getter runs, so a getter that
							// itself calls dumpBean starts and clears its own map instead of
							// marking objects in this one; finally restores it even if the getter
							// throws.
							Map<Object, Object> dstack = stackTL.get();
							try {
								stackTL.set(null);
								bv = m.invoke(bean);
							} finally {
								stackTL.set(dstack);
							}
							dumpBeanValue(dumpStack, path + "." + fn, out, tab, fn, retType, bv);
						} catch (Throwable ex) {
							// A failing getter is shown as the string "error - " plus the message,
							// under the getter's declared type.
							dumpBeanValue(dumpStack, path + "." + fn, out, tab, fn, retType, "error - " + ex.getMessage());
						}
					} else if (m.getName().length() > 2 && m.getName().startsWith("is") && m.getParameterTypes().length == 0 && m.getName().charAt(2) >= 'A' && m.getName().charAt(2) <= 'Z') {
						Class<?> retType = m.getReturnType();
						String fn = m.getName().substring(2, 3).toLowerCase() + m.getName().substring(3);
						try {
							Map<Object, Object> dstack = stackTL.get();
							Object bv;
							try {
								stackTL.set(null);
								bv = m.invoke(bean);
							} finally {
								stackTL.set(dstack);
							}
							dumpBeanValue(dumpStack, path + "." + fn, out, tab, fn, retType, bv);
						} catch (Throwable ex) {
							dumpBeanValue(dumpStack, path + "." + fn, out, tab, fn, retType, "error - " + ex.getMessage());
						}
					}
				}
				out.append(tab + "}");
				return;
			}
		}
	}

	/**
	 * Invokes every reachable getter for its side effects and returns the same bean.
	 */
	public static Object deepTraversal(Object bean) {
		deepTraversal(new IdentityHashMap(), "/", bean);
		return bean;
	}

	/**
	 * Only beans, not maps or collections themselves, are recorded, and entries are never removed,
	 * so any bean reached a second time, shared or cyclic, throws. A throw inside a getter's
	 * subtree is caught around that getter, which only stops that branch. It reaches the caller
	 * only from a map or collection with no getter call above it.
	 */
	protected static Object deepTraversal(Map dumpStack, String path, Object bean) {
		if (bean != null) {
			if (dumpStack.containsKey(bean))
				throw new RuntimeException("Recursive object '" + path + "'");
			if (bean instanceof Map) {
				deepTraversal(dumpStack, path + "{MAP-KEYS}/", ((Map)bean).keySet());
				deepTraversal(dumpStack, path + "{MAP-VALUES}/", ((Map)bean).values());
			} else if (bean instanceof Collection) {
				Iterator itr = ((Collection) bean).iterator();
				while (itr.hasNext()) {
					deepTraversal(dumpStack, path + "{LIST}/", itr.next());
				}
			} else {
				dumpStack.put(bean, "xxx");
				Method[] ms = bean.getClass().getDeclaredMethods();
				for (int i = 0, il = ms.length; i < il; i++) {
					Method m = ms[i];
					if (m.getName().length() > 3 && m.getName().startsWith("get") && m.getParameterTypes().length == 0 && m.getName().charAt(3) >= 'A' && m.getName().charAt(3) <= 'Z') {
						Class retType = m.getReturnType();
						String fn = m.getName().substring(3, 4).toLowerCase() + m.getName().substring(4);
						// Getters returning java.lang or java.math types are called but not
						// descended into; any other return type, including primitives such as int
						// whose class name lacks that prefix, is traversed.
						if (retType.getName().startsWith("java.lang.") || retType.getName().startsWith("java.math.")) {
							try {
								m.invoke(bean);
							} catch (Throwable e) {
								// ignore
							}
						} else {
							try {
								deepTraversal(dumpStack, path + "/" + fn, m.invoke(bean));
							} catch (Throwable e) {
								// ignore
							}
						}
					} else if (m.getName().length() > 2 && m.getName().startsWith("is") && m.getParameterTypes().length == 0 && m.getName().charAt(2) >= 'A' && m.getName().charAt(2) <= 'Z') {
						// Only isX methods returning the Boolean wrapper are called;
						// Boolean.class.isAssignableFrom(boolean.class) is false, so primitive
						// boolean isX methods are skipped.
						if (Boolean.class.isAssignableFrom(m.getReturnType())) {
							try {
								m.invoke(bean);
							} catch (Throwable e) {
								// ignore
							}
						}
					}
				}
			}
		}
		return bean;
	}
	
	/**
	 * The exact parameter type of value is tried first, then any one-argument setter whose
	 * parameter accepts it. A primitive parameter accepts its boxed type. With no match, m stays
	 * null when invoke is reached.
	 */
	public static void setValue(Object bean, String fieldName, Object value) throws Exception {
		Method m;
		try {
			// Declared methods only, so inherited setters are not found; an empty fieldName makes
			// substring throw, and a null value looks up a parameter of type Object.
			m = bean.getClass().getDeclaredMethod("set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1), (value != null ? value.getClass() : Object.class));
		} catch (NoSuchMethodException ex) {
			Method[] ms = bean.getClass().getDeclaredMethods();
			m = null;
			for (int i = 0, il = ms.length; i < il && m == null; i++) {
				Method mx = ms[i];
				if (mx.getName().equals("set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1)) && mx.getParameterTypes().length == 1) {
					// For value Integer 5 and setAge(int), the exact lookup for setAge(Integer)
					// failed, and int wraps to Integer, which matches; a null value takes the
					// first one-argument setter of that name in declared-method order.
					if (value == null || MethodType.methodType(mx.getParameterTypes()[0]).wrap().returnType().isAssignableFrom(value.getClass())) {
						m = mx;
					}
				}
			}
		}
		m.invoke(bean, value);
	}

	public static Object getValue(Object bean, String fieldName) throws Exception {
		// Declared methods only, so an inherited getter raises NoSuchMethodException; exceptions
		// from the getter arrive wrapped by invoke.
		Method m = bean.getClass().getDeclaredMethod("get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1));
		return m.invoke(bean);
	}

	public static Boolean isValue(Object bean, String fieldName) throws Exception {
		Method m = bean.getClass().getDeclaredMethod("is" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1));
		// A primitive boolean result arrives boxed; any non-Boolean result makes the cast throw
		// ClassCastException.
		return (Boolean)m.invoke(bean);
	}
	
	/**
	 * XORs the hash codes of every public no-argument method whose name starts with get, inherited
	 * ones included, so getClass contributes too. A getter that throws or returns null is skipped.
	 * With XOR, equal values cancel: two getters both returning "a" add nothing.
	 */
	public static int hashCode(Object bean) {
		if (bean == null)
			return 0;
		try {
			int hc = 0;
			Method[] ms = bean.getClass().getMethods();
			for (int i = 0, il = ms.length; i < il; i++) {
				Method m = ms[i];
				if (m.getName().startsWith("get") && m.getParameterTypes().length == 0) {
					try {
						Object v = m.invoke(bean);
						hc ^= v.hashCode();
					} catch (Exception e) {
					}
				}
			}
			return hc;
		} catch (Exception ex) {
			log.warn(ex.getMessage(), ex);
			return 0;
		}
	}
	
	/**
	 * Compares two java beans by the values of all their public getter methods, found using java reflection.
	 */
	public static boolean equals(Object bean, Object bean2) {
		// Null on either side gives false, even for two nulls. The class check is one-way, but
		// getClass is among the public getters compared, so a subclass instance still yields
		// false; in effect both must share a runtime class.
		if (bean == null || bean2 == null)
			return false;
		else if (!bean.getClass().isAssignableFrom(bean2.getClass()))
			return false;
		try {
			Method[] ms = bean.getClass().getMethods();
			for (int i = 0, il = ms.length; i < il; i++) {
				Method m = ms[i];
				if (m.getName().startsWith("get") && m.getParameterTypes().length == 0) {
					Object v = m.invoke(bean);
					Object v2 = m.invoke(bean2);
					// Two null values count as equal; a getter that throws ends the comparison
					// with false through the outer catch.
					if (v != null || v2 != null)
						if (v == null || !v.equals(v2))
							return false;
				}
			}
			return true;
		} catch (Exception ex) {
			log.warn(ex.getMessage(), ex);
			return false;
		}
	}
	
	/**
	 * Writes only the bytes { and }, whatever value is.
	 */
	public static void writeExternal(ObjectOutput out, Object value) throws IOException {
		out.write('{');
		out.write('}');
	}
	
	/**
	 * Writes name=, then the value as "text" for String or Integer, S(className:...) holding the
	 * object's own externalized form, or Z(...) holding the serialized object for anything else,
	 * null included. Only the name and the String or Integer text pass through escaping.
	 */
	public static void writeExternal(ObjectOutput out, String name, Object value) throws IOException {
		writeExternalString(out, name);
		out.write('=');
		if (value instanceof String) {
			out.write('"');
			writeExternalString(out, (String)value);
			out.write('"');
		}
		else if (value instanceof Integer) {
			out.write('"');
			writeExternalString(out, String.valueOf(value));
			out.write('"');
		} else if (value instanceof Externalizable) {
			out.write('S');
			out.write('(');
			writeExternalString(out, value.getClass().getName());
			out.write(':');
			((Externalizable)value).writeExternal(out);
			out.write(')');
		} else {
			out.write('Z');
			out.write('(');
			out.writeObject(value);
			out.write(')');
		}
	}
	
	/**
	 * Writes one byte per character: backslash is doubled, and control characters, anything from
	 * 127 up, =, [ and " become \x plus two hex digits, so "a=b" becomes a\x3Db. Only the low
	 * eight bits are encoded, so U+20AC is written as \xAC.
	 */
	protected static void writeExternalString(ObjectOutput out, String str) throws IOException {
		for (int i = 0, il = str.length(); i < il; i++) {
			char ch = str.charAt(i);
			if (ch == '\\') {
				out.write(ch);
				out.write(ch);
			} else if (ch < ' ' || ch >= 127 || ch == '=' || ch == '[' || ch == '"') {
				out.write('\\');
				out.write('x');
				int b = (ch >> 4) & 0x0f;
				out.write(b > 9 ? b - 10 + 'A' : b + '0');
				b = ch & 0x0f;
				out.write(b > 9 ? b - 10 + 'A' : b + '0');
			} else {
				out.write(ch);
			}
		}
	}

	/**
	 * Returns nv only for null; an empty v is returned as is.
	 */
	public static String nvl(String v, String nv) {
		return v != null ? v : nv;
	}
	
}
