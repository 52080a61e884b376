/*
 * Builds a Hibernate SessionFactory from a hibernate.cfg.xml DOM, read from the class path or a
 * file. Before building, it removes elements whose dialect attribute does not match the configured
 * dialect, in the configuration and in each mapping file. When an output directory is given, it
 * writes the pruned files there instead of building. Built factories are stored under the key ""
 * and handed out through proxies (SessionFactoryHandler) that begin a transaction on each opened
 * session. The first session and transaction on a thread fill thread-local slots, and later ones
 * go into a per-thread tracked set. closeSession releases the slots first, then everything in the
 * tracked set.
 */
package com.solvano.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class HibernateUtil {
	/**
	 * Built factories keyed by id; every build method here stores under "", which
	 * getSessionFactory(), getSession and sqlExecuteUpdate read.
	 */
	protected static Map<String, SessionFactory> hsfMap;
	
	/**
	 * The first session opened through a proxy on this thread; getSession and closeSession use it.
	 */
	protected static ThreadLocal<Session> sessionTL;
	/**
	 * The first transaction begun through a proxy on this thread; beginTransaction,
	 * commitTransaction, rollbackTransaction and closeSession act on it.
	 */
	protected static ThreadLocal<Transaction> transactionTL;
	/**
	 * Per-thread set of sessions, transactions, statements and result sets beyond the slots; track
	 * creates it lazily and closeSession discards it.
	 */
	protected static ThreadLocal<Set<Object>> objs;
	
	protected static Log log;
	
	static{
		hsfMap = new HashMap<String, SessionFactory>();

		sessionTL = new ThreadLocal<Session>();
		transactionTL = new ThreadLocal<Transaction>();
		objs = new ThreadLocal<Set<Object>>();

		log = LogFactory.getLog(HibernateUtil.class);		
	}

	public static SessionFactory buildSessionFactory(File conf){
		// No output directory, so the factory is built and registered.
		return buildSessionFactory(conf, null);
	}
	
	public static SessionFactory buildSessionFactory(String res){
		
        try{
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setValidating(false);
            // Namespaces, validation and DTD loading are off, so parsing never fetches the DTD
            // named in a DOCTYPE.
            dbf.setFeature("http://xml.org/sax/features/namespaces", false);
            dbf.setFeature("http://xml.org/sax/features/validation", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            DocumentBuilder db = dbf.newDocumentBuilder();
    		
            InputStream in = null;
        	
            Document d;
        	try{
        		in = Thread.currentThread()
        			.getContextClassLoader()
        				.getResourceAsStream(res);

        		// The outer catch wraps this into a RuntimeException carrying the same message.
        		if(in == null)
        			throw new Exception("Resource '" + res + "' not found in classpath.");

        		d = db.parse(in);
        	}finally{
        		try{
        			in.close();
        		}catch (Exception e) {
        			
        		}
        	}
    		
    		// Null genDir and fconf: mapping files can then be found only on the class path.
    		return buildSessionFactory(d, null, null);
    	}catch (RuntimeException e) {
    		throw e;
    	}catch (Exception e) {
    		throw new RuntimeException(e.getMessage(), e);
    	}
    }
	
	public static SessionFactory buildSessionFactory(File conf, File genDir){
        try{
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setValidating(false);
            dbf.setFeature("http://xml.org/sax/features/namespaces", false);
            dbf.setFeature("http://xml.org/sax/features/validation", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            DocumentBuilder db = dbf.newDocumentBuilder();
    		
    		Document d = db.parse(conf);

    		// conf is passed on so mapping resources can be looked up beside it and the written
    		// copy keeps its file name.
    		return buildSessionFactory(d, genDir, conf);
    	}catch (RuntimeException e) {
    		throw e;
    	}catch (Exception e) {
    		throw new RuntimeException(e.getMessage(), e);
    	}
    }
	
	public static SessionFactory buildSessionFactory(Document d, File genDir, File fconf){
		try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setValidating(false);
            dbf.setFeature("http://xml.org/sax/features/namespaces", false);
            dbf.setFeature("http://xml.org/sax/features/validation", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            // Used below to parse each mapping file.
            DocumentBuilder db = dbf.newDocumentBuilder();
            
			Configuration hconf = new Configuration();
			
			// getValue gives "" when a property is missing, so an empty hibernate.dialect falls back
			// to the plain dialect property.
			String dialect = XMLUtil.getValue(d, "/hibernate-configuration/session-factory/property[@name='hibernate.dialect']");
			if(dialect.isEmpty()){
				dialect = XMLUtil.getValue(d, "/hibernate-configuration/session-factory/property[@name='dialect']");
			}
			
			// Reduces a dialect class name to a short key, e.g.
			// "org.hibernate.dialect.MySQL5Dialect" becomes "MySQL5Dialect", then "MySQL5" (7
			// characters of "Dialect" cut), then "mysql5".
			int ix = dialect.lastIndexOf('.');
			
			if(ix > 0){
				dialect = dialect.substring(ix + 1);
			}

			if(dialect.endsWith("Dialect")){
				dialect = dialect.substring(0, dialect.length() - 7);
			}

			dialect = dialect.toLowerCase();
			
			// The configuration is pruned first, so property and mapping elements tagged for other
			// dialects are gone before the mappings are read.
			fixDialect(dialect, d);
			
			if(genDir != null){
				String name;
				
				if(fconf != null){
					name = fconf.getName();
				}else{
					name = "hibernate.cfg.xml";
				}
				
				File f = new File(genDir, name);
				// Creates genDir itself if it does not exist.
				f.getParentFile().mkdirs();
				
				PrintStream out = null;
				
				try{
					out = new PrintStream(f);
					
					String str = XMLUtil.dumpXML(d);
					
					// The DOCTYPE goes right after the first "<?...?>" declaration; declEnd + 2
					// includes the "?>". Without a declaration the text is written with no
					// DOCTYPE.
					int declStart = str.indexOf("<?");
					int declEnd = declStart >= 0 ? str.indexOf("?>", declStart) : -1;
					
					if(declStart >= 0 && declEnd >= 0){
						out.println(str.substring(0, declEnd + 2));
						out.println("<!DOCTYPE hibernate-configuration PUBLIC \"-//Hibernate/Hibernate Configuration DTD 3.0//EN\" \"http://hibernate.sourceforge.net/hibernate-configuration-3.0.dtd\">");
						out.print(str.substring(declEnd + 2));
					}else{
						out.print(str);
					}
					
					out.flush();
				}finally{
					if(out != null)
						out.close();
				}
			}
			
			// Each mapping element is resolved, pruned, added to hconf and removed from d.
			Iterator<Element> itr = XMLUtil.getElements(d, "/hibernate-configuration/session-factory/mapping");
			
			while(itr.hasNext()){
				Element n = itr.next();
				
				InputStream in = null;
				
				try{
					String res = n.getAttribute("resource");
					
					// A dialect-specific variant is preferred: "com/x/User.hbm.xml" with dialect
					// "mysql5" tries "com/x/User-mysql5.hbm.xml", first through the context class
					// loader, then the system one. The 8 cut characters are ".hbm.xml".
					if(res.toLowerCase().endsWith(".hbm.xml")){
						in = Thread.currentThread().getContextClassLoader().getResourceAsStream(res.substring(0, res.length() - 8) + "-" + dialect + ".hbm.xml");
						
						if(in == null){
							in = ClassLoader.getSystemResourceAsStream(res.substring(0, res.length() - 8) + "-" + dialect + ".hbm.xml");
						}
					}

					// Next the plain resource name, again on both class loaders.
					if(in == null){
						in = Thread.currentThread().getContextClassLoader().getResourceAsStream(res);
					}
					
					if(in == null){
						in = ClassLoader.getSystemResourceAsStream(res);
					}
					
					// Last, a path relative to the configuration file's folder; this is possible
					// only when it was built from a File.
					if(in == null && fconf != null && new File(fconf.getParentFile(), res).exists()){
						in = new FileInputStream(new File(fconf.getParentFile(), res));
					}
					
					if(in == null){
						throw new FileNotFoundException("Resource '" + res + "' does not exist.");
					}
					
					Document rd = db.parse(in);
					
					fixDialect(dialect, rd);
					
					if(genDir != null){
						// Written under genDir at the resource path, so the directory layout of
						// the resources is kept.
						File f = new File(genDir, res);
						f.getParentFile().mkdirs();
						
						PrintStream out = null;
						
						try{
							out = new PrintStream(f);
							
							String str = XMLUtil.dumpXML(rd);
							
							int declStart = str.indexOf("<?");
							int declEnd = declStart >= 0 ? str.indexOf("?>", declStart) : -1;
							
							if(declStart >= 0 && declEnd >= 0){
								out.println(str.substring(0, declEnd + 2));
								out.println("<!DOCTYPE hibernate-mapping PUBLIC \"-//Hibernate/Hibernate Mapping DTD 3.0//EN\" \"http://hibernate.sourceforge.net/hibernate-mapping-3.0.dtd\" >");
								out.print(str.substring(declEnd + 2));
							}else{
								out.print(str);
							}
							
							out.flush();
						}finally{
							out.close();
						}
					}

					log.debug("DATA-[" + res + "]\n" + XMLUtil.dumpXML(rd));
					
					hconf.addDocument(rd);
					
					// Removed so that configure(d) below sees no mapping element, and mappings
					// already added are not read a second time.
					n.getParentNode().removeChild(n);
				}finally{
					try{
						in.close();
					}catch (Exception ex) 
					{ 
						
					}
				}
			}
			
			log.debug("DATA\n" + XMLUtil.dumpXML(d));
			
			// With genDir set nothing is built; the call only writes files, and the returned proxy
			// wraps whatever factory is already under "" (null if none).
			if(genDir == null){
				hconf.configure(d);
			}
			
			if(genDir == null){
				hsfMap.put("", hconf.buildSessionFactory());
			}
			
			// A fresh proxy is returned on each call.
			return getSessionFactory("");
		} catch (Exception e) {
			// Every exception, runtime ones included, is wrapped here.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public static SessionFactory buildSessionFactory(Configuration hconf){
		try {
			// Replaces any factory already under "".
			hsfMap.put("", hconf.buildSessionFactory());
			
			return getSessionFactory("");
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Elements with dialect="*" are defaults. A default is dropped when a sibling with the same
	 * element name and name attribute matches the current dialect. Any other tagged element is
	 * kept only if its dialect equals the current one or is "prefix*" with the current dialect
	 * starting with prefix. For dialect "mysql5", a property named x tagged "*" next to one tagged
	 * "mysql*" loses the default and keeps the wildcard, while one tagged "oracle" is removed.
	 */
	protected static void fixDialect(String dialect, Document doc) throws XPathExpressionException {
		Iterator<Element> itrn = XMLUtil.getElements(doc, "//*[@dialect]");
		
		while(itrn.hasNext()){
			Element n = itrn.next();
			
			String name = n.getAttribute("name");
			String nodeName = n.getNodeName();
			String nodeDialect = n.getAttribute("dialect");
			
			if("*".equals(nodeDialect)){
				// An exact sibling match is checked by XPath first; wildcard siblings are then
				// scanned one by one.
				if(XMLUtil.getElements(n, "../*[local-name() = '" + nodeName + "' and @name = '" + name + "' and @dialect = '" + dialect + "']").hasNext()){
					n.getParentNode().removeChild(n);
					continue;
				}
				
				boolean notFound = true;
				
				Iterator<Element> itr2 = XMLUtil.getElements(n, "../*[local-name() = '" + nodeName + "' and @name = '" + name + "' and @dialect]");
				
				while(notFound && itr2.hasNext()){
					Element n2 = itr2.next();
					
					// Skips the default element itself, which the same query also returns.
					if(n2 != n){
						String siblingDialect = n2.getAttribute("dialect");
					
						if(dialect.equals(siblingDialect)){
							notFound = false;
						}else if(siblingDialect.endsWith("*") && dialect.startsWith(siblingDialect.substring(0, siblingDialect.length() - 1))){
							notFound = false;
						}
					}
				}
				
				if(!notFound){
					n.getParentNode().removeChild(n);
				}
				
				continue;
			}

			if(dialect.equals(nodeDialect)){
				continue;
			}
			
			if(nodeDialect.endsWith("*") && dialect.startsWith(nodeDialect.substring(0, nodeDialect.length() - 1))){
				continue;
			}
			
			n.getParentNode().removeChild(n);
		}	
		
		// Second pass: strips the attribute from every surviving element, so the documents passed
		// on carry none.
		itrn = XMLUtil.getElements(doc, "//*[@dialect]");
		while(itrn.hasNext()){
			Element n = itrn.next();
			
			n.removeAttribute("dialect");
		}
	}
	
	public static SessionFactory getSessionFactory(){
		return getSessionFactory("");
	}
	
	public static SessionFactory getSessionFactory(String id){
		// The handler looks the factory up once, now; a factory registered later under id is not
		// seen by this proxy.
		return (SessionFactory)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[]{SessionFactory.class}, (new SessionFactoryHandler()).init(id));
	}
	
	/**
	 * Sessions get a transaction and a closing hook, ResultSets and PreparedStatements get a proxy
	 * that untracks them on close, and other objects are returned unchanged. Every value returned
	 * through a proxy goes back through proxyMe, so nested sessions, statements and result sets
	 * are wrapped in turn.
	 */
	protected static Object proxyMe(Object obj){
		if(obj instanceof Session){
			// Begins a transaction at once. The first transaction on the thread takes the slot.
			// Later ones are tracked for closeSession.
			Transaction tx = ((Session)obj).beginTransaction();
			
			if(transactionTL.get() == null){
				transactionTL.set(tx);
			}else{
				track(tx);
			}
			
			// The proxy implements only the interfaces declared by the object's runtime class
			// itself, as Class.getInterfaces returns them.
			Object presult = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), obj.getClass().getInterfaces(), new InvocationHandler() {
				protected Session obj;
				
				protected InvocationHandler init(Session obj){
					this.obj = obj;
					return this;
				}
				
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					try{
						// Only the no-argument close() is intercepted. It rolls back the slot's
						// transaction for the current session and its own one for any other.
						// Rollback errors are ignored so the bookkeeping and the real close still
						// run.
						if((args == null || args.length == 0) && method.getName().equals("close")){
							beforeClose(obj, proxy);
						}
						
						return proxyMe(method.invoke(obj, args));
					}catch (InvocationTargetException e) {
						throw e.getTargetException();
					}
				}
			}.init((Session)obj));

			// The first wrapped session takes the thread slot; others are tracked so closeSession
			// closes them.
			if(sessionTL.get() == null){
				sessionTL.set((Session)presult);
			}else{
				track(presult);
			}
			
			return presult;
		}

		if(!(obj instanceof ResultSet || obj instanceof PreparedStatement)){
			return obj;
		}

		Object presult = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), obj.getClass().getInterfaces(), new InvocationHandler() {
			protected Object obj;
			
			protected InvocationHandler init(Object obj){
				this.obj = obj;
				return this;
			}
			
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				try{
					// Closing through the proxy drops both the raw object and the proxy from
					// tracking, so closeSession does not close it again.
					if((args == null || args.length == 0) && method.getName().equals("close")){
						Set<Object> ss = objs.get();
						
						if(ss != null){
							ss.remove(obj);
							ss.remove(proxy);
						}
					}
					
					return proxyMe(method.invoke(obj, args));
				}catch (InvocationTargetException e) {
					throw e.getTargetException();
				}
			}
		}.init(obj));

		// Statements and result sets have no slot; each is tracked.
		track(presult);
		
		return presult;
	}
	
	/**
	 * Runs before a proxied session's real close. Rolls back the slot's transaction if the
	 * session is the current one and its own one otherwise, ignoring rollback errors, then clears
	 * the slots and tracking for it.
	 */
	protected static void beforeClose(Session obj, Object proxy){
		// Both the raw session and its proxy are compared, because the slot holds the proxy.
		boolean current = obj == sessionTL.get() || proxy == sessionTL.get();
		// A session outside the slot is judged by its own transaction, not the slot's.
		Transaction t = current ? transactionTL.get() : obj.getTransaction();
		
		if(t != null){
			if(t.isActive()){
				try{
					t.rollback();
				}catch (Exception e) {
					
				}
			}
		}
		
		// The transaction slot is cleared only for the current session; other sessions leave it
		// alone.
		if(current){
			transactionTL.remove();
		}
		
		if(obj == sessionTL.get()){
			sessionTL.remove();
		}else if(proxy == sessionTL.get()){
			sessionTL.remove();
		}
		
		Set<Object> ss = objs.get();
		
		if(ss != null){
			ss.remove(obj);
			ss.remove(proxy);
			// t may be null here; removing null from a HashSet is harmless.
			ss.remove(t);
		}
	}
	
	/**
	 * Adds obj to the objects that closeSession releases for this thread.
	 */
	protected static void track(Object obj){
		Set<Object> ss = objs.get();
		
		if(ss == null){
			objs.set(ss = new HashSet<Object>());
		}
		
		ss.add(obj);
	}
	
	public static Session getSession(){
		Session s = sessionTL.get();
		
		// After the first open on a thread, the factory proxy has filled the slot, so later calls
		// return that same session.
		if(s != null)
			return s;
		
		return getSessionFactory("").openSession();
	}

	public static Session getNewSession(){
		// Always opens another session; if the slot is already taken, the new session and its
		// transaction are only tracked.
		return getSessionFactory("").openSession();
	}

	public static Session getCurrentSession(){
		// Null when no session has been opened through a proxy on this thread.
		return sessionTL.get();
	}
	
	public static void closeSession(){
		// Order matters: the slot transaction is rolled back and removed first, so closing the
		// slot session finds no transaction left for beforeClose to roll back.
		Transaction tx = transactionTL.get();
		
		if(tx != null){
			// A failed rollback is logged, so that the sessions are still closed.
			try{
				if(tx.isActive())
					tx.rollback();
			}catch (Exception ex) {
				log.warn(ex.getMessage(), ex);
			}
		
			transactionTL.remove();
		}

		Session s = sessionTL.get();
		
		if(s != null){
			
			// Goes through the proxy's close, which also clears the slot.
			s.close();
			
			sessionTL.remove();
		}

		Set<Object> ss = objs.get();
		
		if(ss == null)
			return;

		// Closing a tracked statement, result set or session removes it from the thread's set, so
		// a copy is walked.
		ss = new HashSet<Object>(ss);
		
		Iterator<Object> itr = ss.iterator();
		
		// Result sets and statements are closed before tracked transactions are rolled back and
		// tracked sessions closed, so nothing outlives its session.
		while(itr.hasNext()){
			Object o = itr.next();
			if(o instanceof ResultSet){
				try {
					((ResultSet)o).close();
				} catch (Exception ex) {
					log.warn(ex.getMessage(), ex);
				}
			}else if(o instanceof PreparedStatement){
				try {
					((PreparedStatement)o).close();
				} catch (Exception ex) {
					log.warn(ex.getMessage(), ex);
				}
			}
		}

		itr = ss.iterator();
		while(itr.hasNext()){
			Object o = itr.next();
			if(o instanceof Transaction){
				if(((Transaction)o).isActive()){
					((Transaction)o).rollback();
				}
			}
		}
		
		itr = ss.iterator();
		while(itr.hasNext()){
			Object o = itr.next();
			// Each close goes through its proxy, so beforeClose also rolls back that session's own
			// active transaction.
			if(o instanceof Session){
				((Session)o).close();
			}
		}

		objs.remove();
	}
	
	/**
	 * No-op while the transaction in the slot is active. Sessions opened through the factory proxy
	 * already start one.
	 */
	public static void beginTransaction(){
		Transaction tx = transactionTL.get();
		
		if(tx != null && tx.isActive())
			return;
		
		// getSession may open a new session here; the result of this beginTransaction replaces the
		// slot.
		tx = getSession().beginTransaction();
		transactionTL.set(tx);
	}
	
	public static int sqlExecuteUpdate(String sql) throws SQLException{
		// Runs raw SQL on a stateless session's JDBC connection, apart from the thread's session
		// and transaction; no transaction is begun or committed here.
		StatelessSession ss = null;
		Statement st = null;
		
		try{
			ss = getSessionFactory("").openStatelessSession();
			
			Connection c = ss.connection();
			
			st = c.createStatement();
			
			// Returns the JDBC update count; the finally block closes the statement, then the
			// stateless session, ignoring errors.
			return st.executeUpdate(sql);
		}finally{
			try{
				st.close();
			}catch (Exception e) {
				
			}

			try{
				ss.close();
			}catch (Exception e) {
				
			}
		}
	}

	/**
	 * The committed transaction stays in the slot until beginTransaction replaces it or
	 * closeSession removes it.
	 */
	public static void commitTransaction(){
		Transaction tx = transactionTL.get();
		
		// Does nothing when the slot is empty or its transaction is no longer active.
		if(tx != null){
			if(tx.isActive())
				tx.commit();
		}
	}
	
	public static void rollbackTransaction(){
		Transaction tx = transactionTL.get();
		
		// Does nothing when the slot is empty or its transaction is no longer active.
		if(tx != null){
			if(tx.isActive())
				tx.rollback();
		}
	}
	
	public static void simpleMergeDoc(Document base, Document extend) throws Exception{
		// Merges the whole of extend's root into base's root, changing base in place.
		simpleMergeElement(base.getDocumentElement(), extend.getDocumentElement());
	}
	
	public static String getNodeFullPath(Node n) throws Exception{
		Node p = n.getParentNode();
		// Joins node names from the top ancestor down, each preceded by "/".
		return (p != null ? getNodeFullPath(p) : "") + "/" + n.getNodeName();
	}
	
	public static void simpleMergeElement(Element base, Element extend) throws Exception{
		if("/hibernate-configuration/session-factory/mapping".equals(getNodeFullPath(extend))){
			base.getParentNode().appendChild(extend.cloneNode(true));
		}else{
			// extend's attributes are copied onto base, overwriting same-named ones.
			NamedNodeMap attrs = extend.getAttributes();
			
			for(int i=0, il=attrs.getLength(); i<il; i++){
				Node n = attrs.item(i);
				
				base.setAttribute(n.getNodeName(), n.getNodeValue());
			}
			
			NodeList nl = extend.getChildNodes();
			
			for(int i=0, il=nl.getLength(); i<il; i++){
				Node cext = nl.item(i);
				
				if(cext instanceof Element){
					Element eext = (Element)cext;
					
					// A child element is merged into a base child of the same name matched on
					// __id, then id, then name. Without attributes, it matches a lone same-named
					// child. A key counts only when exactly one base child matches; otherwise the
					// next key is tried, and with no match a copy is appended.
					boolean ndone = true;
					
					String eextId = eext.getAttribute("__id");
					
					if(ndone && eextId != null){
						NodeList el = (NodeList)XPathFactory.newInstance().newXPath().evaluate(eext.getNodeName() + "[@__id = '" + eextId + "']", base, XPathConstants.NODESET);
						
						if(el.getLength() == 1){
							simpleMergeElement((Element)el.item(0), eext);
							ndone = false;
						}
					}
					
					eextId = eext.getAttribute("id");
					
					if(ndone && eextId != null){
						NodeList el = (NodeList)XPathFactory.newInstance().newXPath().evaluate(eext.getNodeName() + "[@id = '" + eextId + "']", base, XPathConstants.NODESET);
						
						if(el.getLength() == 1){
							simpleMergeElement((Element)el.item(0), eext);
							ndone = false;
						}
					}
					
					eextId = eext.getAttribute("name");
					
					if(ndone && eextId != null){
						NodeList el = (NodeList)XPathFactory.newInstance().newXPath().evaluate(eext.getNodeName() + "[@name = '" + eextId + "']", base, XPathConstants.NODESET);
						
						if(el.getLength() == 1){
							simpleMergeElement((Element)el.item(0), eext);
							ndone = false;
						}
					}
					
					if(ndone && eext.getAttributes().getLength() == 0){
						NodeList el = (NodeList)XPathFactory.newInstance().newXPath().evaluate(eext.getNodeName(), base, XPathConstants.NODESET);
						
						if(el.getLength() == 1){
							simpleMergeElement((Element)el.item(0), eext);
							ndone = false;
						}
					}

					if(ndone){
						// adoptNode lets the copy join base's document when the two documents
						// differ.
						base.appendChild(base.getOwnerDocument().adoptNode(cext.cloneNode(true)));
					}				
				}else if(cext instanceof Text){
					// Text replaces base's content only when base has exactly one child node, e.g.
					// a lone value "x" becomes extend's "y".
					if(base.getChildNodes().getLength() == 1){
						base.removeChild(base.getChildNodes().item(0));
						base.appendChild(base.getOwnerDocument().adoptNode(cext.cloneNode(true)));				
					}
				}else{
					// Other node kinds, such as comments, are always appended.
					base.appendChild(base.getOwnerDocument().adoptNode(cext.cloneNode(true)));				
				}
			}
		}
	}
}
