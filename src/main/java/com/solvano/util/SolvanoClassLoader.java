package com.solvano.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Loads classes and resources from a list of jar files, after asking the parent. Files that are
 * not jars are skipped. Classes defined here resolve their own dependencies through this loader.
 * <p>
 * The scl format written by crypt: a jar whose manifest stays readable and carries the main
 * attribute "SC-Encoded: true"; every other entry's bytes are XORed with 0x5A. Jars without
 * that attribute are read as they are.
 */
public class SolvanoClassLoader extends ClassLoader{
	protected static final String ENCODED = "SC-Encoded";
	protected static final int KEY = 0x5A;
	
	// The name of this loader, or null for none.
	protected String name;
	protected List<JarFile> jars = new LinkedList<JarFile>();
	protected List<Boolean> encoded = new LinkedList<Boolean>();
	
	public SolvanoClassLoader(String name, ClassLoader parent, List<File> libraries){
		super(parent);
		this.name = name;
		for(File file : libraries){
			try{
				JarFile jfile = new JarFile(file);
				Manifest mf = jfile.getManifest();
				jars.add(jfile);
				encoded.add(mf != null && "true".equals(mf.getMainAttributes().getValue(ENCODED)));
			}catch(IOException e){
				// not a jar: skipped
			}
		}
	}
	
	@Override
	protected Class<?> findClass(String className) throws ClassNotFoundException{
		String entry = className.replace('.', '/') + ".class";
		for(int i = 0, il = jars.size(); i < il; i++){
			try{
				byte[] b = read(i, entry);
				if( b != null ){
					return defineClass(className, b, 0, b.length);
				}
			}catch(IOException e){
				throw new ClassNotFoundException(className, e);
			}
		}
		throw new ClassNotFoundException(className);
	}
	
	@Override
	protected URL findResource(String res){
		Enumeration<URL> e = findResources(res);
		return e.hasMoreElements() ? e.nextElement() : null;
	}
	
	@Override
	protected Enumeration<URL> findResources(String res){
		List<URL> urls = new LinkedList<URL>();
		for(int i = 0, il = jars.size(); i < il; i++){
			if( jars.get(i).getJarEntry(res) != null ){
				try{
					urls.add(new URL("scl", null, -1, jars.get(i).getName() + "!/" + res, new Handler(i, res)));
				}catch(MalformedURLException e){
					throw new RuntimeException(e);
				}
			}
		}
		return Collections.enumeration(urls);
	}
	
	// Bytes of an entry of jar i, decoded where the jar is encoded; null if it has no such entry.
	protected byte[] read(int i, String entry) throws IOException{
		JarFile jfile = jars.get(i);
		JarEntry jentry = jfile.getJarEntry(entry);
		if( jentry == null ){
			return null;
		}
		InputStream in = jfile.getInputStream(jentry);
		try{
			byte[] b = readAll(in);
			if( encoded.get(i) ){
				code(b);
			}
			return b;
		}finally{
			in.close();
		}
	}
	
	protected static byte[] readAll(InputStream in) throws IOException{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while( (n = in.read(buf)) > 0 ){
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
	
	protected static void code(byte[] b){
		for(int i = 0; i < b.length; i++){
			b[i] ^= KEY;
		}
	}
	
	protected class Handler extends URLStreamHandler{
		protected int jar;
		protected String entry;
		
		protected Handler(int jar, String entry){
			this.jar = jar;
			this.entry = entry;
		}
		
		@Override
		protected URLConnection openConnection(URL u){
			return new URLConnection(u){
				public void connect(){
				}
				
				public InputStream getInputStream() throws IOException{
					return new ByteArrayInputStream(read(jar, entry));
				}
			};
		}
	}
	
	/**
	 * The scl command: crypt(in.jar, out.jar) writes an encoded copy of in.jar to out.jar.
	 */
	public static void crypt(String[] args) throws IOException{
		if( args.length < 2 ){
			System.out.println("Usage: java -jar <jar> scl <in.jar> <out.jar>");
			return;
		}
		JarFile in = new JarFile(new File(args[0]));
		try{
			Manifest mf = in.getManifest();
			if( mf == null ){
				mf = new Manifest();
				mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			}
			mf.getMainAttributes().putValue(ENCODED, "true");
			JarOutputStream out = new JarOutputStream(new FileOutputStream(args[1]), mf);
			try{
				for(Enumeration<JarEntry> e = in.entries(); e.hasMoreElements();){
					JarEntry jentry = e.nextElement();
					// the manifest and its folder are written by JarOutputStream already
					if( jentry.getName().equalsIgnoreCase(JarFile.MANIFEST_NAME) || jentry.getName().equalsIgnoreCase("META-INF/") ){
						continue;
					}
					out.putNextEntry(new JarEntry(jentry.getName()));
					if( !jentry.isDirectory() ){
						InputStream ein = in.getInputStream(jentry);
						try{
							byte[] b = readAll(ein);
							code(b);
							out.write(b);
						}finally{
							ein.close();
						}
					}
					out.closeEntry();
				}
			}finally{
				out.close();
			}
		}finally{
			in.close();
		}
	}
}
