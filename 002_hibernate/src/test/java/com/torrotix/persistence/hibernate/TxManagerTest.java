/*
 * Tests TxManager's nested transactions against an in-memory H2 database, with a fresh TxManager
 * per test over one shared SessionFactory. Each test drives begin, commit, end and the work queues
 * through tx and checks the outcome with count(), which reads in a separate session. The cases
 * cover commit only at the outermost level, rollback on end without commit, commitAndBegin,
 * pre-commit, post-commit and finally work, forced begin and end, criteria execution, and
 * SessionLocal lifetime. setUp empties the table first, so every count starts at zero.
 */
package com.torrotix.persistence.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TxManagerTest {
    @Entity(name = "TestItem")
    public static class TestItem {
        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        Long id;
        
        String name;
    }
    
    private static SessionFactory factory;
    
    private TxManager tx;
    
    @BeforeClass
    public static void createFactory() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so
        // setUp, count() and tx all see the same data; create-drop builds the TestItem table when
        // the factory is built.
        factory = new Configuration()
                .setProperty("hibernate.connection.driver_class", "org.h2.Driver")
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:tx;DB_CLOSE_DELAY=-1")
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.hbm2ddl.auto", "create-drop")
                .setProperty("hibernate.connection.pool_size", "5")
                .addAnnotatedClass(TestItem.class)
                .buildSessionFactory();
    }
    
    @AfterClass
    public static void closeFactory() {
        factory.close();
    }
    
    @Before
    public void setUp() {
        tx = new TxManager(factory);
        
        // Cleanup uses a plain factory session rather than tx, so it commits whatever state tx is
        // in; without it, rows from earlier tests would throw off the counts.
        try (Session s = factory.openSession()) {
            s.beginTransaction();
            s.createQuery("delete from TestItem").executeUpdate();
            s.getTransaction().commit();
        }
    }
    
    private void save(String name) {
        TestItem item = new TestItem();
        item.name = name;
        // Saves go through the tx session, so other sessions see them only once tx commits.
        tx.getSession().save(item);
    }
    
    /** Counts the committed rows in a session of its own. */
    private static long count() {
        try (Session s = factory.openSession()) {
            // HQL count(*) yields a Long, hence the cast.
            return (Long) s.createQuery("select count(*) from TestItem")
                    .uniqueResult();
        }
    }
    
    @Test
    public void commitsOnlyAtOutermostLevel() {
        assertTrue(tx.begin());
        save("a");
        // A second begin returns false and opens a nested level. The first commit and end only
        // close that level, so tx stays active and the count stays 0 until the outer commit and
        // end.
        assertFalse(tx.begin());
        tx.commit();
        tx.end();
        assertTrue(tx.isActive());
        assertEquals(0, count());
        tx.commit();
        tx.end();
        assertFalse(tx.isActive());
        assertEquals(1, count());
    }
    
    @Test
    public void endWithoutCommitRollsBack() {
        tx.begin();
        save("a");
        tx.end();
        assertFalse(tx.isActive());
        assertEquals(0, count());
    }
    
    @Test
    public void commitAndBeginCommitsAndStartsAnotherTx() {
        tx.begin();
        save("a");
        // "a" is committed and tx stays active; the plain end then discards "b", so the count
        // stays 1.
        tx.commitAndBegin();
        assertEquals(1, count());
        assertTrue(tx.isActive());
        save("b");
        tx.end();
        assertEquals(1, count());
    }
    
    @Test
    public void preCommitWorkRunsInTxBeforeCommit() {
        List<Long> seen = new ArrayList<Long>();
        tx.begin();
        tx.queuePreCommitWork(() -> {
            save("pre");
            seen.add(count());
            // Every call that changes transaction state, including queueing more pre-commit work,
            // must throw a RuntimeException. fail() throws an AssertionError, which the catch does
            // not take, so any accepted call fails the test.
            Runnable[] refused = {tx::begin, tx::end, tx::commit, tx::commitAndBegin,
                    tx::forceBegin, tx::forceEnd, () -> tx.queuePreCommitWork(() -> { })};
            for (Runnable r : refused) {
                try {
                    r.run();
                    fail("transaction state changed in pre-commit work");
                }
                catch (RuntimeException expected) {
                    // refused
                }
            }
        });
        tx.commit();
        tx.end();
        // The work saw 0 because its own save was not yet committed; afterwards the single row
        // "pre" is committed.
        assertEquals(List.of(0L), seen);
        assertEquals(1, count());
    }
    
    @Test
    public void failingPreCommitWorkAbortsCommitAndPostCommitWork() {
        List<String> ran = new ArrayList<String>();
        tx.begin();
        save("a");
        tx.queuePreCommitWork(() -> {
            throw new IllegalStateException("pre");
        });
        tx.queuePostCommitWork(() -> ran.add("post"));
        try {
            // The pre-commit exception reaches the caller. The following end rolls back "a", and
            // the queued post-commit work never runs.
            tx.commit();
            fail("commit despite failing pre-commit work");
        }
        catch (IllegalStateException expected) {
            // commit skipped
        }
        tx.end();
        assertEquals(0, count());
        assertTrue(ran.isEmpty());
    }
    
    @Test
    public void postCommitWorkRunsOnlyAfterCommit() {
        List<Object> seen = new ArrayList<Object>();
        tx.begin();
        save("a");
        tx.queuePostCommitWork(() -> {
            seen.add(count());
            seen.add(tx.isActive());
        });
        // The first post-commit work is dropped by the rollback. The second runs during commit and
        // sees one committed row with tx already inactive.
        tx.end();
        assertTrue(seen.isEmpty());
        tx.begin();
        save("b");
        tx.queuePostCommitWork(() -> {
            seen.add(count());
            seen.add(tx.isActive());
        });
        tx.commit();
        assertEquals(List.of(1L, false), seen);
        tx.end();
    }
    
    @Test
    public void finallyWorkRunsAtOutermostEndAfterRollback() {
        List<String> ran = new ArrayList<String>();
        tx.begin();
        tx.begin();
        // Work queued at the inner level waits for the outermost end and runs even though nothing
        // was committed.
        tx.queueFinallyWork(() -> ran.add("finally"));
        tx.end();
        assertTrue(ran.isEmpty());
        tx.end();
        assertEquals(List.of("finally"), ran);
    }
    
    @Test
    public void forceBeginAndForceEndDiscardOpenTx() {
        tx.begin();
        save("a");
        assertFalse(tx.begin());
        // forceBegin drops the open transaction holding "a", so only "b" is committed. forceEnd
        // later discards both levels with "c", and begin returning true confirms no level was left
        // open.
        tx.forceBegin();
        save("b");
        tx.commit();
        tx.end();
        assertFalse(tx.isActive());
        assertEquals(1, count());
        tx.begin();
        tx.begin();
        save("c");
        tx.forceEnd();
        assertFalse(tx.isActive());
        assertEquals(1, count());
        assertTrue(tx.begin());
        tx.end();
    }
    
    @Test
    public void getExecutableCriteriaQueriesTxSession() {
        tx.begin();
        save("a");
        save("b");
        // The criteria runs in the tx session, so it finds the uncommitted saves and picks out "b"
        // alone.
        List<?> found = tx.getExecutableCriteria(DetachedCriteria.forClass(TestItem.class)
                .add(Restrictions.eq("name", "b"))).list();
        assertEquals(1, found.size());
        assertEquals("b", ((TestItem) found.get(0)).name);
        tx.end();
    }
    
    @Test
    public void sessionLocalValueIsGoneWithItsSession() {
        // The value survives commitAndBegin because the session stays open. It is gone after end
        // and absent in the next session, and setting it with no session open throws.
        SessionLocal<String> local = new SessionLocal<String>(tx);
        tx.begin();
        assertNull(local.get());
        local.set("v");
        tx.commitAndBegin();
        assertEquals("v", local.get());
        tx.end();
        assertNull(local.get());
        tx.begin();
        assertNull(local.get());
        tx.end();
        try {
            local.set("x");
            fail("value set without a session");
        }
        catch (IllegalStateException expected) {
            // no session to hold it
        }
    }
}
