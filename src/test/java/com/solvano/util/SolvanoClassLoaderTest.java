/*
 * Tests SolvanoClassLoader on jars built during the test. Two classes are compiled with the system
 * Java compiler and packed into a plain jar, and crypt makes an encoded copy of that jar. Every
 * loader is given a list that also contains a file that is not a jar. The tests check class
 * loading and dependency resolution, resources read by stream and by URL, and that the parent is
 * asked first. StartTest reuses compile, jar and the two sources.
 */
package com.solvano.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SolvanoClassLoaderTest{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * Hello.toString calls the package-private Dep, so it works only when Dep comes from the same
	 * loader. main prints its arguments and whether the context class loader can see hidden.txt,
	 * which StartTest checks.
	 */
	static final String HELLO = "package p; public class Hello{"
		+" public String toString(){ return Dep.v(); }"
		+" public static void main(String[] a){ System.out.println(\"Hello \"+java.util.Arrays.toString(a)+\" hidden=\""
		+"+(Thread.currentThread().getContextClassLoader().getResource(\"hidden.txt\") != null)); } }";
	static final String DEP = "package p; class Dep{ static String v(){ return \"dep\"; } }";
	
	// Compiles the sources (file name -> text) and returns the class files by entry name.
	static Map<String, byte[]> compile(File dir, String... nameAndSource) throws Exception{
		File src = new File(dir, "src"), out = new File(dir, "out");
		out.mkdirs();
		// Holds "-d", the output folder and one path per source. For example, four strings
		// describe two sources, which gives four arguments.
		String[] args = new String[nameAndSource.length / 2 + 2];
		args[0] = "-d";
		args[1] = out.getPath();
		for(int i = 0; i < nameAndSource.length; i += 2){
			File f = new File(src, nameAndSource[i]);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), nameAndSource[i + 1].getBytes("UTF-8"));
			args[i / 2 + 2] = f.getPath();
		}
		// A return value of 0 means the compile succeeded. The null streams make the compiler use
		// the standard streams.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
		Map<String, byte[]> entries = new TreeMap<String, byte[]>();
		// Only the p folder is collected, so every source has to be in package p.
		for(File f : new File(out, "p").listFiles()){
			entries.put("p/" + f.getName(), Files.readAllBytes(f.toPath()));
		}
		return entries;
	}
	
	static File jar(File file, String manifest, Map<String, byte[]> entries) throws Exception{
		file.getParentFile().mkdirs();
		// The extra manifest text follows the version line and needs a newline after each header.
		// An empty string leaves only the version.
		Manifest mf = new Manifest(new java.io.ByteArrayInputStream(("Manifest-Version: 1.0\n" + manifest).getBytes("UTF-8")));
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file), mf);
		for(Map.Entry<String, byte[]> e : entries.entrySet()){
			out.putNextEntry(new JarEntry(e.getKey()));
			out.write(e.getValue());
		}
		out.close();
		return file;
	}
	
	static String read(InputStream in) throws Exception{
		try{
			return new String(SolvanoClassLoader.readAll(in), "UTF-8");
		}finally{
			in.close();
		}
	}
	
	@Test
	public void loadsClassesAndResourcesFromPlainAndEncodedJars() throws Exception{
		Map<String, byte[]> entries = compile(tmp.getRoot(), "p/Hello.java", HELLO, "p/Dep.java", DEP);
		entries.put("p/r.txt", "resource text".getBytes("UTF-8"));
		File plain = jar(tmp.newFile("plain.jar"), "SC-Main-Class: p.Hello\n", entries);
		File encoded = new File(tmp.getRoot(), "enc.jar");
		SolvanoClassLoader.crypt(new String[]{ plain.getPath(), encoded.getPath() });
		
		// the encoded copy is no longer loadable as a plain jar, but its manifest still names the main class
		URLClassLoader ucl = new URLClassLoader(new URL[]{ encoded.toURI().toURL() }, null);
		try{
			ucl.loadClass("p.Hello");
			fail("encoded class loaded as plain");
		}catch(ClassFormatError e){
		}finally{
			ucl.close();
		}
		// crypt leaves the manifest readable, so SC-Main-Class can still be read from it.
		assertTrue(read(new java.util.jar.JarFile(encoded).getInputStream(new JarEntry("META-INF/MANIFEST.MF"))).contains("SC-Main-Class: p.Hello"));
		
		File notJar = tmp.newFile("notes.txt");
		for(File f : Arrays.asList(plain, encoded)){
			List<File> libs = Arrays.asList(notJar, f);
			// The non-jar file comes first in the list, to show that it is skipped without an
			// error.
			SolvanoClassLoader cl = new SolvanoClassLoader(null, getClass().getClassLoader(), libs);
			Class<?> c = cl.loadClass("p.Hello");
			// The parent has no p.Hello, so the class has to be defined by this loader.
			assertSame(cl, c.getClassLoader());
			assertEquals("dep", c.newInstance().toString());
			assertEquals("resource text", read(cl.getResourceAsStream("p/r.txt")));
			// The URL reads and decodes the entry only when its stream is opened.
			assertEquals("resource text", read(cl.getResource("p/r.txt").openStream()));
			// There is only one URL because the list holds one jar that has the entry.
			assertEquals(1, Collections.list(cl.getResources("p/r.txt")).size());
			assertNull(cl.getResource("p/none.txt"));
		}
	}
	
	@Test
	public void resourcesComeInListOrderAfterTheParent() throws Exception{
		Map<String, byte[]> a = new TreeMap<String, byte[]>(), b = new TreeMap<String, byte[]>();
		a.put("x.txt", "a".getBytes("UTF-8"));
		b.put("x.txt", "b".getBytes("UTF-8"));
		// A fake Assert.class that could not be defined. Getting the real class back from
		// loadClass shows the parent is asked before the jars.
		b.put("junit/framework/Assert.class", "not a class".getBytes("UTF-8"));
		List<File> libs = Arrays.asList(jar(tmp.newFile("a.jar"), "", a), jar(tmp.newFile("b.jar"), "", b));
		SolvanoClassLoader cl = new SolvanoClassLoader(null, getClass().getClassLoader(), libs);
		// a.jar is first in the list, so the single-resource lookup returns its entry, while
		// b.jar's copy comes second in getResources.
		assertEquals("a", read(cl.getResourceAsStream("x.txt")));
		List<URL> all = Collections.list(cl.getResources("x.txt"));
		assertEquals("b", read(all.get(1).openStream()));
		assertSame(junit.framework.Assert.class, cl.loadClass("junit.framework.Assert"));
	}
}
