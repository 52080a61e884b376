/*
 * Tests HibernateUtil against an in-memory HSQLDB database configured by
 * src/test/resources/hib.cfg.xml. It builds the session factory from a resource name, a parsed
 * Document, a file and a Hibernate Configuration. It checks which dialect variant of the mapped
 * names is used, the processed copies written to a folder, and how the shared session and
 * transaction are committed, rolled back and closed. Results are read over a separate JDBC
 * connection, so only rows that were committed count. tearDown closes the session after every
 * test, and one test checks simpleMergeDoc on two small XML documents.
 */
package com.solvano.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.hibernate.Session;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HibernateUtilTest{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * This path is relative to the working directory, so the tests have to run from the project
	 * root.
	 */
	static final File CFG = new File("src/test/resources/hib.cfg.xml");
	
	@After
	public void tearDown(){
		HibernateUtil.closeSession();
	}
	
	static Document parse(String xml) throws Exception{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}
	
	// Reads one column of committed rows on a connection of its own.
	static List<String> column(String sql) throws Exception{
		List<String> l = new ArrayList<String>();
		// A fresh connection sees only committed rows, which is how the tests tell a commit apart
		// from a rollback or from a session closed without commit.
		Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:util", "SA", "");
		try{
			ResultSet rs = c.createStatement().executeQuery(sql);
			while(rs.next())
				l.add(rs.getString(1));
		}finally{
			c.close();
		}
		return l;
	}
	
	static void save(String name){
		Item it = new Item();
		it.setName(name);
		// Tests call save right after building the factory or closing the session, so getSession
		// is expected to supply a session whenever it is needed.
		HibernateUtil.getSession().save(it);
	}
	
	@Test
	public void resourceUsesDialectVariantOfMapping() throws Exception{
		HibernateUtil.buildSessionFactory("hib.cfg.xml");
		save("a");
		HibernateUtil.commitTransaction();
		// With the HSQLDB dialect, the mapping's HSQL-specific table and column names are expected
		// to be used.
		assertEquals("[a]", column("SELECT NAME_HSQL FROM ITEM_HSQL").toString());
	}
	
	@Test
	public void plainDialectPropertyIsUsedWhenHibernateDialectIsMissing() throws Exception{
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(CFG);
		// Renames the dialect property to plain "dialect". The builder is expected to fall back to
		// it and still choose the HSQL names.
		XMLUtil.getElement(d, "//property[@name='hibernate.dialect']").setAttribute("name", "dialect");
		HibernateUtil.buildSessionFactory(d, null, null);
		save("b");
		HibernateUtil.commitTransaction();
		assertEquals("[b]", column("SELECT NAME_HSQL FROM ITEM_HSQL").toString());
	}
	
	@Test
	public void fileFindsMappingBesideIt() throws Exception{
		File dir = tmp.newFolder();
		String cfg = new String(Files.readAllBytes(CFG.toPath()), "UTF-8");
		// The copied configuration refers to beside.hbm.xml by a bare name. That mapping's table
		// is renamed to ITEM_BESIDE, so a row there proves the mapping was found next to the
		// configuration file.
		Files.write(new File(dir, "h.cfg.xml").toPath(), cfg.replace("com/solvano/util/Item.hbm.xml", "beside.hbm.xml").getBytes("UTF-8"));
		String map = new String(Files.readAllBytes(new File("src/test/resources/com/solvano/util/Item.hbm.xml").toPath()), "UTF-8");
		Files.write(new File(dir, "beside.hbm.xml").toPath(), map.replace("ITEM_PLAIN", "ITEM_BESIDE").getBytes("UTF-8"));
		HibernateUtil.buildSessionFactory(new File(dir, "h.cfg.xml"));
		save("c");
		HibernateUtil.commitTransaction();
		assertEquals("[c]", column("SELECT NAME FROM ITEM_BESIDE").toString());
	}
	
	@Test
	public void missingMappingThrows() throws Exception{
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(CFG);
		// Points the mapping at a resource that does not exist. The error message is expected to
		// name that resource.
		XMLUtil.getElement(d, "//mapping").setAttribute("resource", "com/solvano/util/Missing.hbm.xml");
		try{
			HibernateUtil.buildSessionFactory(d, null, null);
			fail();
		}catch(RuntimeException e){
			assertTrue(e.getMessage(), e.getMessage().contains("com/solvano/util/Missing.hbm.xml"));
		}
	}
	
	@Test
	public void genDirGetsProcessedFilesAndConfigurationBuildsFactory() throws Exception{
		File gen = tmp.newFolder();
		// Given a folder, the processed configuration and mapping are expected there with an XML
		// declaration and a DOCTYPE. The configuration contains "create" and no "validate", and
		// the mapping keeps only the HSQL variant, with no dialect attributes left.
		HibernateUtil.buildSessionFactory(CFG, gen);
		List<String> cfg = Files.readAllLines(new File(gen, "hib.cfg.xml").toPath());
		assertTrue(cfg.get(0).startsWith("<?xml"));
		assertTrue(cfg.get(1).startsWith("<!DOCTYPE hibernate-configuration"));
		String all = cfg.toString();
		assertTrue(all.contains(">create<") && !all.contains("validate") && !all.contains("dialect="));
		String map = new String(Files.readAllBytes(new File(gen, "com/solvano/util/Item.hbm.xml").toPath()), "UTF-8");
		assertTrue(map, map.contains("<!DOCTYPE hibernate-mapping") && map.contains("NAME_HSQL"));
		assertFalse(map, map.contains("NAME_ANY") || map.contains("NAME_ORACLE") || map.contains("dialect="));
		
		// Plain Hibernate is expected to load the written configuration on its own. This time the
		// row lands in ITEM_PLAIN under the column NAME.
		HibernateUtil.buildSessionFactory(new Configuration().configure(new File(gen, "hib.cfg.xml")));
		save("d");
		HibernateUtil.commitTransaction();
		assertEquals("[d]", column("SELECT NAME FROM ITEM_PLAIN").toString());
	}
	
	@Test
	public void commitRollbackAndCloseSession() throws Exception{
		HibernateUtil.buildSessionFactory("hib.cfg.xml");
		Session s = HibernateUtil.getSession();
		// getSession returns the same session until it is closed. getCurrentSession returns that
		// session without creating one, and returns null once it has been closed.
		assertSame(s, HibernateUtil.getSession());
		assertSame(s, HibernateUtil.getCurrentSession());
		Session other = HibernateUtil.getNewSession(), third = HibernateUtil.getNewSession();
		assertNotSame(s, other);
		save("kept");
		HibernateUtil.commitTransaction();
		HibernateUtil.closeSession();
		// closeSession is expected to close both the main session and every session handed out by
		// getNewSession.
		assertFalse(s.isOpen() || other.isOpen() || third.isOpen());
		assertNull(HibernateUtil.getCurrentSession());
		// "rolled" is discarded by the rollback and "open" by closing without a commit, so only
		// "kept" remains.
		save("rolled");
		HibernateUtil.rollbackTransaction();
		HibernateUtil.closeSession();
		save("open");
		HibernateUtil.closeSession();
		assertEquals("[kept]", column("SELECT NAME_HSQL FROM ITEM_HSQL").toString());
		
		save("x");
		HibernateUtil.commitTransaction();
		HibernateUtil.closeSession();
		// The two deleted rows are "kept" and "x", and sqlExecuteUpdate returns the update count.
		assertEquals(2, HibernateUtil.sqlExecuteUpdate("DELETE FROM ITEM_HSQL"));
		assertEquals("[]", column("SELECT NAME_HSQL FROM ITEM_HSQL").toString());
	}
	
	@Test
	public void extraSessionsKeepTheMainTransactionAndBeginStartsANewOne() throws Exception{
		HibernateUtil.buildSessionFactory("hib.cfg.xml");
		save("a");
		Session other = HibernateUtil.getNewSession();
		Item gone = new Item();
		gone.setName("gone");
		other.save(gone);
		// "gone" is flushed on another session that is closed without a commit, so the final check
		// expects it to be absent.
		other.flush();
		other.close();
		// A session opened directly from the factory stored under the key "" and wrapped by
		// proxyMe must not end the main transaction. Committing that transaction is still expected
		// to store "a".
		Session extra = (Session)HibernateUtil.proxyMe(HibernateUtil.hsfMap.get("").openSession());
		HibernateUtil.commitTransaction();
		extra.close();
		assertEquals("[a]", column("SELECT NAME_HSQL FROM ITEM_HSQL").toString());
		// After a commit, beginTransaction starts a new main transaction so that "b" can be
		// committed too.
		HibernateUtil.beginTransaction();
		save("b");
		HibernateUtil.commitTransaction();
		Connection c = HibernateUtil.getSession().connection();
		// closeSession is expected to succeed while these proxied statements are still open.
		HibernateUtil.proxyMe(c.prepareStatement("SELECT 1 FROM ITEM_HSQL"));
		HibernateUtil.proxyMe(c.prepareStatement("SELECT 2 FROM ITEM_HSQL"));
		HibernateUtil.closeSession();
		assertEquals("[a, b]", column("SELECT NAME_HSQL FROM ITEM_HSQL ORDER BY NAME_HSQL").toString());
	}
	
	@Test
	public void simpleMergeDocMatchesChildrenAndAppendsTheRest() throws Exception{
		// Children are matched by tag together with a name, id or __id attribute, and q is matched
		// by its tag alone. Matched children take ext's attributes, text and children, while
		// unmatched ext nodes, the new p and the comment, are appended in order.
		Document base = parse("<c a='1'><p name='n'>x</p><p name='m'/><e id='1'/><e __id='2'/><q/></c>");
		Document ext = parse("<c a='2' b='3'><p name='n' v='4'>y</p><e id='1' v='5'/><e __id='2' v='6'/><q><r/></q><p name='new'/><!--k--></c>");
		HibernateUtil.simpleMergeDoc(base, ext);
		// getNodeFullPath joins the node names from the top down, and the document itself appears
		// as #document.
		assertEquals("/#document/c/p", HibernateUtil.getNodeFullPath(XMLUtil.getNode(base, "/c/p")));
		// The XML declaration is stripped before the markup is compared.
		assertEquals("<c a=\"2\" b=\"3\"><p name=\"n\" v=\"4\">y</p><p name=\"m\"/><e id=\"1\" v=\"5\"/><e __id=\"2\" v=\"6\"/><q><r/></q><p name=\"new\"/><!--k--></c>",
			XMLUtil.dumpRawXML(base.getDocumentElement()).replaceAll("<\\?.*?\\?>", ""));
	}
}
