/*
 * Runs Start in a separate JVM inside a folder prepared by setUp and checks what it prints. Stage
 * 2 is started with target/classes on the class path and Start named as the main class. Stage 1 is
 * started from a jar built from target/classes and is expected to relaunch, printing an EXEC line.
 * The checks cover that the SC-Main-Class class runs with the expected arguments, that .svn
 * folders and dot-named files are skipped, and how a missing lib element or main class is
 * reported. The classes have to be compiled already.
 */
package com.solvano.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * The jar inside .svn names p.Bad, which does not exist, so Hello running shows that this jar
	 * was skipped.
	 */
	static final String APP = "<app path=\"app\"><path>.svn/bad.jar</path><path>good.jar</path></app>";
	/**
	 * The path "." lists the lib folder itself, whose only jar is the dot-named .h.jar.
	 */
	static final String LIB = "<lib path=\"lib\"><path>.</path></lib>";
	
	// Writes config.xml, an app folder whose .svn jar names another main class, and a lib folder
	// whose only jar is a dot-name file holding hidden.txt.
	File setUp(String config, String goodManifest) throws Exception{
		File dir = tmp.getRoot();
		Map<String, byte[]> classes = SolvanoClassLoaderTest.compile(tmp.newFolder("build"), "p/Hello.java", SolvanoClassLoaderTest.HELLO, "p/Dep.java", SolvanoClassLoaderTest.DEP);
		SolvanoClassLoaderTest.jar(new File(dir, "app/.svn/bad.jar"), "SC-Main-Class: p.Bad\n", classes);
		SolvanoClassLoaderTest.jar(new File(dir, "app/good.jar"), goodManifest, classes);
		Map<String, byte[]> hidden = new TreeMap<String, byte[]>();
		hidden.put("hidden.txt", new byte[]{ 'h' });
		SolvanoClassLoaderTest.jar(new File(dir, "lib/.h.jar"), "", hidden);
		Files.write(new File(dir, "config.xml").toPath(), ("<config>" + config + "</config>").getBytes("UTF-8"));
		return dir;
	}
	
	static String run(File dir, String... args) throws Exception{
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java"));
		cmd.addAll(Arrays.asList(args));
		// Using dir as the working directory lets Start find config.xml by a relative path.
		// Merging stderr lets exceptions show up in the output that is checked.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so a full pipe cannot block the child
		// process.
		String out = new String(SolvanoClassLoader.readAll(p.getInputStream()), "UTF-8");
		p.waitFor();
		return out;
	}
	
	static String stage2(File dir) throws Exception{
		return run(dir, "-cp", new File("target/classes").getAbsolutePath(), "com.solvano.util.Start", "a", "b", "-IID=x");
	}
	
	@Test
	public void stage2RunsScMainClassWithArgumentsSkippingSvnAndDotFiles() throws Exception{
		String out = stage2(setUp(APP + LIB, "Main-Class: p.Other\nSC-Main-Class: p.Hello\n"));
		// SC-Main-Class is expected to win over Main-Class. hidden=false shows that .h.jar was not
		// loaded.
		assertTrue(out, out.contains("Hello [a, b, -IID=x] hidden=false"));
	}
	
	@Test
	public void stage2WithoutLibOrMainClassRunsNothing() throws Exception{
		// Without a lib element, the run is expected to fail with a NullPointerException before
		// Hello is reached.
		String out = stage2(setUp(APP, "SC-Main-Class: p.Hello\n"));
		assertTrue(out, out.contains("NullPointerException"));
		assertFalse(out, out.contains("Hello ["));
		Files.write(new File(tmp.getRoot(), "config.xml").toPath(), ("<config><app path=\"app\"><path>good.jar</path></app>" + LIB + "</config>").getBytes("UTF-8"));
		// Rewrites good.jar with no SC-Main-Class, which is expected to print "Loading 'null'" and
		// run nothing.
		SolvanoClassLoaderTest.jar(new File(tmp.getRoot(), "app/good.jar"), "", new TreeMap<String, byte[]>());
		out = stage2(tmp.getRoot());
		assertTrue(out, out.contains("Loading 'null'"));
		assertFalse(out, out.contains("Hello ["));
	}
	
	@Test
	public void stage1RelaunchesTheJarWithTheIid() throws Exception{
		// The java-args value "one" and the umg id "t" are expected to reach Hello as the
		// arguments "one" and "-IID=t".
		File dir = setUp("<param id=\"java-args\">one</param>" + APP + LIB, "SC-Main-Class: p.Hello\n");
		Files.write(new File(dir, "umg.xml").toPath(), "<umg id=\"t\"/>".getBytes("UTF-8"));
		Map<String, byte[]> classes = new TreeMap<String, byte[]>();
		for(File f : new File("target/classes/com/solvano/util").listFiles()){
			classes.put("com/solvano/util/" + f.getName(), Files.readAllBytes(f.toPath()));
		}
		// The folder name contains a space, so the jar path has to survive the relaunch command
		// intact.
		File launcher = SolvanoClassLoaderTest.jar(new File(dir, "launcher dir/run.jar"), "Main-Class: com.solvano.util.Start\n", classes);
		String out = run(dir, "-jar", launcher.getPath());
		assertTrue(out, out.contains("EXEC ["));
		assertTrue(out, out.contains("Hello [one, -IID=t] hidden="));
	}
}
