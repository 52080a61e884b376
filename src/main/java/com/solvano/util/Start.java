/*
 * Starts an application whose jars are listed in config.xml, in two passes over main. A first run,
 * with no argument starting with -IID=, reads an id from umg.xml and java-args from config.xml,
 * starts a second java process on the same jar with those values plus -IID=, echoes that process's
 * output and exits once it ends. The second run, or a first run whose class did not come from a
 * jar file on disk, walks the app and lib paths of config.xml into one ordered list of files. It
 * builds a SolvanoClassLoader over that list, makes it the thread's context loader, sets up log4j
 * through it and calls the main method of the class named by the first app jar manifest that names
 * one.
 */
package com.solvano.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Two-stage launcher. Without a -IID= argument it starts this jar again in a new java process and
 * exits. With that argument it collects the app and lib files named in config.xml, loads them
 * through SolvanoClassLoader and invokes the main class found there.
 */
public class Start{
	// XML parser factory that does not resolve external entities
	private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException{
		// main calls this for each parse, so the umg.xml read and both config.xml reads get these
		// settings.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		return factory;
	}
	
	/**
	 * Every failure ends in the outer catch, which prints the stack trace, so main itself never
	 * throws.
	 */
	public static void main(String[] args){
		try{
			// This canonical current directory is the root for config.xml and the app and lib
			// paths. In the relaunch it is passed as UMG.PATH and as the child's working
			// directory, so the child resolves the same files.
			String this_path = new File(".").getCanonicalPath();
			File base = new File(this_path);
			
			// Every file found, with app files first and then lib files, in the order handed to
			// SolvanoClassLoader.
			List<File> libraries = new LinkedList<File>();
			// Both collection loops use this as a FIFO queue: removeFirst takes from the front and
			// directory contents go to the back, so trees are walked breadth-first. The first loop
			// empties it before the second refills it.
			LinkedList<File> stack = new LinkedList<File>();
			
			// A first argument of "scl" hands the remaining arguments to SolvanoClassLoader.crypt
			// and returns without launching anything.
			if( args.length > 0 && args[0].equals("scl") ){
				// Drops the marker, so {"scl","a","b"} becomes {"a","b"}.
				String[] args_2 = new String[args.length-1];
				System.arraycopy(args, 1, args_2, 0, args_2.length);
				
				SolvanoClassLoader.crypt(args_2);
				return;
			}
			
			boolean found_iid = false;
			{
				// An argument starting with -IID= at any position marks this as the relaunched
				// process. Its value is not read here.
				for(int i = 0, i_sz = args.length; i < i_sz; i++){
					if( args[i].startsWith("-IID=") ){
						found_iid = true;
						break;
					}
				}
			}
			
			// Not yet relaunched: restart this jar in a new java process and exit
			if( !found_iid ){
				// Windows builds one command string that runs through cmd, and other systems build
				// an argument list. In either branch, if this class was not loaded from a jar file
				// on disk, nothing is started and execution falls through to loading the
				// application in this same process.
				String os_name = System.getProperty("os.name").toLowerCase();
			    if ( os_name.indexOf( "windows" ) >= 0 ){
			    	String this_class_res = Thread.currentThread().getContextClassLoader().getResource("com/solvano/util/Start.class").toExternalForm();
			    	if( this_class_res.startsWith("jar:file:/") ){
				    	// Strips the 10-character "jar:file:/" prefix and then cuts at '!'. For
				    	// example, "jar:file:/C:/app/run.jar!/com/solvano/util/Start.class" gives
				    	// "C:/app/run.jar". Its %-escapes are decoded through a file URI.
				    	String jar_path = this_class_res.substring(10);
				    	{
				    		int p;
				    		if( (p = jar_path.indexOf('!')) > 0 ){
				    			jar_path = jar_path.substring(0, p);
				    		}
				    	}
				    	File jar_file;
				    	// The slash removed with the prefix is added back to form the file URI.
				    	// The jar must exist as a regular file for the relaunch to happen.
				    	if( (jar_file = new File(new URI("file:/" + jar_path))).isFile() ){
					    	jar_path = jar_file.getCanonicalPath();
					    
							String java_home = System.getProperty("java.home");
							
							Document umg_doc;
							// The root element's id attribute becomes the window title, the UMG.ID
							// property and the -IID value.
							umg_doc = newDocumentBuilderFactory().newDocumentBuilder().parse(new File("umg.xml"));
							String umg_id = umg_doc.getDocumentElement().getAttribute("id");
							
							Document conf_doc;
							conf_doc = newDocumentBuilderFactory().newDocumentBuilder().parse(new File("config.xml"));
							// Text of the param element whose id is java-args. Without such an
							// element the XPath string result is empty and nothing extra is added.
							String java_args = (String) XPathFactory.newInstance().newXPath().evaluate("/*/param[@id = 'java-args']/text()", conf_doc, XPathConstants.STRING);
							
							// start opens a new console window titled with the id and runs an
							// inner cmd /c on the quoted java line. Everything after the jar path,
							// the unquoted java-args included, reaches the child's main as program
							// arguments.
							String command = (
									"cmd /c start \""+umg_id+"\" cmd /c "
									+"\" "
									+"\""+java_home+"\\bin\\java.exe\" "
									+"-DUMG.ID=\""+umg_id+"\" "
									+"-DUMG.PATH=\""+this_path+"\" "
									+"-jar \""+jar_path+"\" "
									+java_args+" "
									+"-IID=\""+umg_id+"\" "
									+"\""
							);
							
							// Copies this process's environment as NAME=value strings, so the
							// child gets the same variables.
							String[] envp = new String[System.getenv().size()];
							{
								int ei = 0;
								for(Iterator<Map.Entry<String, String>> ei2 = System.getenv().entrySet().iterator(); ei2.hasNext();){
									Map.Entry<String, String> e = ei2.next();
									envp[ei++] = e.getKey()+"="+e.getValue();
								}
							}
							Process p = null;
							{
								Runtime r = Runtime.getRuntime(); 
								Thread t1, t2;
								
								System.out.println("EXEC ["+command+"]");
								
								try{
									// The child runs in this_path. Each of its output streams is
									// drained by a daemon thread into this process's matching
									// stream, so a full pipe cannot stall the child and the
									// threads do not keep the JVM alive.
									p = r.exec(command, envp, new File(this_path));
									
									(t1 = new Thread(
											new Runnable(){
												BufferedReader in;
												// init stores the reader and returns the same
												// Runnable, so it can be built and handed to Thread
												// in one expression.
												public Runnable init(InputStream in){
													this.in = new BufferedReader(new InputStreamReader(in));
													return this;
												}
												
												public void run(){
													String ln;
													try{
														// Copies line by line until the stream ends; a read
														// error ends the copy silently, and the reader is
														// closed either way.
														while( (ln = in.readLine()) != null ){
															System.out.println(ln);
														}
													}catch(Exception e){
													}finally{
														try{ in.close(); }catch(Exception e){}
													}
												}
											}.init(p.getInputStream())
										)).setDaemon(true);
									t1.start();
									(t2 = new Thread(
											new Runnable(){
												BufferedReader in;
												public Runnable init(InputStream in){
													this.in = new BufferedReader(new InputStreamReader(in));
													return this;
												}
												
												public void run(){
													String ln;
													try{
														while( (ln = in.readLine()) != null ){
															System.err.println(ln);
														}
													}catch(Exception e){
													}finally{
														try{ in.close(); }catch(Exception e){}
													}
												}
											}.init(p.getErrorStream())
										)).setDaemon(true);
									t2.start();
									
									// Blocks until the started command exits. Its exit code is not
									// used.
									p.waitFor();
								}catch(Exception e){
									e.printStackTrace();
								}finally{
									// If exec threw, p is still null and the resulting
									// NullPointerException is swallowed here.
									try{ p.destroy(); }catch(Exception e){}
								}
							}
							// Exits with status 0 whether the child ran or failed to start; the
							// application itself runs only in the child.
							System.exit(0);
							
							return;
				    	}
			    	}
			    }else{
			    	String this_class_res = Thread.currentThread().getContextClassLoader().getResource("com/solvano/util/Start.class").toExternalForm();
			    	if( this_class_res.startsWith("jar:file:/") ){
				    	// Dropping 9 characters keeps the leading slash:
				    	// "jar:file:/opt/app/run.jar!/com/solvano/util/Start.class" becomes
				    	// "/opt/app/run.jar" after the cut at '!'.
				    	String jar_path = this_class_res.substring(9);
				    	{
				    		int p;
				    		if( (p = jar_path.indexOf('!')) > 0 ){
				    			jar_path = jar_path.substring(0, p);
				    		}
				    	}
				    	File jar_file;
				    	// Going through a file URI decodes %-escapes such as %20 in the path.
				    	if( (jar_file = new File(new URI("file:" + jar_path))).isFile() ){
					    	jar_path = jar_file.getCanonicalPath();
					    
							String java_home = System.getProperty("java.home");
							
							Document umg_doc;
							umg_doc = newDocumentBuilderFactory().newDocumentBuilder().parse(new File("umg.xml"));
							String umg_id = umg_doc.getDocumentElement().getAttribute("id");
							
							Document conf_doc;
							conf_doc = newDocumentBuilderFactory().newDocumentBuilder().parse(new File("config.xml"));
							String java_args = (String) XPathFactory.newInstance().newXPath().evaluate("/*/param[@id = 'java-args']/text()", conf_doc, XPathConstants.STRING);
							
							// An argument list, so that no shell is needed. The java-args are split at
							// whitespace.
							List<String> command = new LinkedList<String>(Arrays.asList(
									java_home + "/bin/java",
									"-DUMG.ID="+umg_id,
									"-DUMG.PATH="+this_path,
									"-jar", jar_path
							));
							// Splits the trimmed text at runs of whitespace. The length test drops
							// the single empty string that split returns for empty text, so ""
							// adds nothing and " -Xmx1g  -Dx=1 " adds -Xmx1g and -Dx=1, both after
							// the jar path and so program arguments.
							for(String a : java_args.trim().split("\\s+")){
								if( a.length() > 0 )
									command.add(a);
							}
							// The child's main finds this among its own arguments and skips the
							// relaunch.
							command.add("-IID="+umg_id);
							
							String[] envp = new String[System.getenv().size()];
							{
								int ei = 0;
								for(Iterator<Map.Entry<String, String>> ei2 = System.getenv().entrySet().iterator(); ei2.hasNext();){
									Map.Entry<String, String> e = ei2.next();
									envp[ei++] = e.getKey()+"="+e.getValue();
								}
							}
							Process p = null;
							{
								Runtime r = Runtime.getRuntime(); 
								Thread t1, t2;
								
								System.out.println("EXEC ["+String.join(" ", command)+"]");
								
								try{
									// Each list element is passed as one argument, so paths with
									// spaces need no quoting.
									p = r.exec(command.toArray(new String[0]), envp, new File(this_path));
									
									(t1 = new Thread(
											new Runnable(){
												BufferedReader in;
												public Runnable init(InputStream in){
													this.in = new BufferedReader(new InputStreamReader(in));
													return this;
												}
												
												public void run(){
													String ln;
													try{
														while( (ln = in.readLine()) != null ){
															System.out.println(ln);
														}
													}catch(Exception e){
													}finally{
														try{ in.close(); }catch(Exception e){}
													}
												}
											}.init(p.getInputStream())
										)).setDaemon(true);
									t1.start();
									(t2 = new Thread(
											new Runnable(){
												BufferedReader in;
												public Runnable init(InputStream in){
													this.in = new BufferedReader(new InputStreamReader(in));
													return this;
												}
												
												public void run(){
													String ln;
													try{
														while( (ln = in.readLine()) != null ){
															System.err.println(ln);
														}
													}catch(Exception e){
													}finally{
														try{ in.close(); }catch(Exception e){}
													}
												}
											}.init(p.getErrorStream())
										)).setDaemon(true);
									t2.start();
									
									p.waitFor();
								}catch(Exception e){
									e.printStackTrace();
								}finally{
									try{ p.destroy(); }catch(Exception e){}
								}
							}
							
							System.exit(0);
					    	
							return;
				    	}
			    	}
			    }
			}
			
			{
				// Reached in the relaunched process, or when no relaunch was possible.
				Document doc = newDocumentBuilderFactory().newDocumentBuilder().parse(new File(base, "config.xml"));
			
				XPath xpath = XPathFactory.newInstance().newXPath();
				
				Element n;
				String v;
				File app_lib_base;
				String main_class = null;
				{
					// The app element must exist: otherwise the node result is null and
					// getAttribute throws into the outer catch. Its path attribute names the
					// directory, relative to base, that app path entries are resolved against.
					if( (v = (n = (Element) xpath.evaluate("/*/app", doc, XPathConstants.NODE)).getAttribute("path")) != null ){
						app_lib_base = new File(base, v);
					}else{
						app_lib_base = base;
					}
					
					// Identical path texts are queued once. They are compared before resolving, so
					// two spellings of one file are both kept.
					NodeList list = (NodeList) xpath.evaluate("/*/app/path", doc, XPathConstants.NODESET);
					Set<String> app_paths = new HashSet<String>();
					{
						int len = list.getLength();
						for(int i = 0; i < len; i++){
							String app_path = list.item(i).getTextContent();
							if( app_paths.contains(app_path) == false ){
								app_paths.add(app_path);
								
								stack.add(new File(app_lib_base, app_path).getCanonicalFile());
							}
						}
					}
					
					// Collect application files; the first jar declaring a main class supplies it
					{
						while( stack.isEmpty() == false ){
							File file = stack.removeFirst();
							
							// Skips anything under a .svn directory, matched with either separator
							// in the absolute path.
							if( file.getAbsolutePath().indexOf("/.svn/") != -1 || file.getAbsolutePath().indexOf("\\.svn\\") != -1 ){
								continue;
							}
							if( file.isFile() ){
								libraries.add(file);
								
								// Files queued later are still collected, but their manifests are
								// not read once a main class is known. Any failure, such as a file
								// that is not a jar or a jar without a manifest, is ignored and
								// the search goes on.
								if( main_class == null ){
									try{
										JarFile jfile = null;
										
										try{
											jfile = new JarFile(file);
											
											JarEntry jentry = jfile.getJarEntry("META-INF/MANIFEST.MF");
											BufferedReader in = null;
											
											try{
												in = new BufferedReader(new InputStreamReader(jfile.getInputStream(jentry)));
												
												String ln;
												while( (ln = in.readLine()) != null ){
													// The prefix test ignores case, and substring(14)
													// drops the 14 characters of "sc-main-class:". If
													// several lines match, the last one wins.
													if( ln.toLowerCase().startsWith("sc-main-class:") ){
														main_class = ln.substring(14).trim();
													}
												}
											}finally{
												try{ in.close(); }catch(Exception e){}
											}
											
											// Only without an sc-main-class entry is the manifest
											// read a second time for Main-Class, cutting the 11
											// characters of "main-class:".
											if( main_class == null ){
												try{
													in = new BufferedReader(new InputStreamReader(jfile.getInputStream(jentry)));
													
													String ln;
													while( (ln = in.readLine()) != null ){
														if( ln.toLowerCase().startsWith("main-class:") ){
															main_class = ln.substring(11).trim();
														}
													}
												}finally{
													try{ in.close(); }catch(Exception e){}
												}
											}
										}finally{
											try{ jfile.close(); }catch(Exception e){}
										}
									}catch(Exception e){}
								}
							}else if( file.isDirectory() ){
								// Directory contents go to the back of the queue in listFiles
								// order, which is not sorted.
								for(File f : file.listFiles()) stack.add(f);
							}
						}
					}
				}
				
				{
					// The same rule as for app holds for the lib element and its path attribute.
					if( (v = (n = (Element) xpath.evaluate("/*/lib", doc, XPathConstants.NODE)).getAttribute("path")) != null ){
						app_lib_base = new File(base, v);
					}else{
						app_lib_base = base;
					}
					
					NodeList list = (NodeList) xpath.evaluate("/*/lib/path", doc, XPathConstants.NODESET);
					{
						for(int i = 0, i_sz = list.getLength(); i < i_sz; i++){
							// Lib paths are queued without the duplicate check used for app paths.
							stack.add(new File(app_lib_base, list.item(i).getTextContent()).getCanonicalFile());
						}
					}
					while( stack.isEmpty() == false ){
						File file = stack.removeFirst();
						
						// A name starting with a dot skips that file or that whole directory.
						if( file.getName().startsWith(".") ){continue;}
						if( file.isFile() ){
							libraries.add(file);
						}else if( file.isDirectory() ){
							for(File f : file.listFiles()) stack.add(f);
						}
					}
				}
				
				ClassLoader parent_loader = Thread.currentThread().getContextClassLoader();
				ClassLoader loader = new SolvanoClassLoader(null, parent_loader, libraries);
				
				// Set before log4j and the main class are reached, so code they run that asks for
				// the context loader sees the collected files.
				Thread.currentThread().setContextClassLoader(loader);
				
				try{
					// log4j is reached by reflection through loader because it comes from the
					// collected libraries. If it is absent, only a stack trace is printed and
					// startup continues.
					Class<?> configurator_class = loader.loadClass("org.apache.log4j.BasicConfigurator");
					configurator_class.getMethod("configure").invoke(null);
					
					Class<?> logger_class = loader.loadClass("org.apache.log4j.Logger");
					Object root_logger = logger_class.getMethod("getRootLogger").invoke(null);
					
					Enumeration<?> appenders = (Enumeration<?>) root_logger.getClass().getMethod("getAllAppenders").invoke(root_logger);
					// Every appender on the root logger, including any added by configure, gets a
					// TTCCLayout built from the date pattern MMdd.hh:mm:ss.SSS.
					while( appenders.hasMoreElements() ){
						Object app = appenders.nextElement();
						
						app.getClass().getMethod(
								"setLayout", 
								loader.loadClass("org.apache.log4j.Layout")
							).invoke(
								app, 
								loader.loadClass("org.apache.log4j.TTCCLayout").getConstructor(
										String.class
									).newInstance("MMdd.hh:mm:ss.SSS")
							);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				
				try{
					// If no manifest named a main class, main_class is null, loading fails and the
					// wrapped exception below names 'null'.
					Class<?> clazz = loader.loadClass(main_class);
					// args is wrapped in an Object[] so reflection passes it as the single
					// String[] parameter instead of spreading it. The application gets the same
					// arguments, including -IID=.
					clazz.getMethod("main", String[].class).invoke(null, new Object[]{ args });
				}catch(Exception e){
					throw new Exception("Loading '"+main_class+"' : "+e.getMessage(), e);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
