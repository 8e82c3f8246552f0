package com.torrotix.persistence.hibernate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.DetachedCriteria;

/**
 * Hibernate transaction manager and implicit session manager.
 * 
 */
public class TxManager implements SessionLookup {
    //**************************************************************************
    // Class
    //**************************************************************************
    private static final Logger log = Logger.getLogger(TxManager.class);

    //**************************************************************************
    // Instance
    //**************************************************************************
    /**
     * Factory.
     * Immutable.
     */
    private final SessionFactory factory;
    
    /**
     * Transaction state, one per thread.
     */
    private final ThreadLocal<TxState> state;
    
    /**
     * Transaction and session state.
     * 
     */
    static class TxState {
        /**
         * Session.
         * Null if no tx or after rollback or commit, error or no nested end.
         */
        private TxManagerSessionGuard session;
        
        /**
         * Transaction.
         * Null if no tx, temporarily after rollback or commit, or after error.
         */
        private Transaction tx;
        
        /**
         * Begin/end tx method call nesting.
         */
        private int nesting;
        
        /**
         * Whether the tx needs to be rolled back when no outer begin/end 
         * remains.
         */
        private boolean needsRollback;
        
        /**
         * Whether the thread is currently executing pre-commit work.
         */
        private boolean inPreCommitWork;
        
        /**
         * Begin/commit event points in the active tx, for log analysis.
         */
        private List<Exception> eventPoints;
        
        /**
         * Pre-commit work queue.
         */
        private List<Runnable> preCommitWork;
        
        /**
         * Post-commit work queue.
         */
        private List<Runnable> postCommitWork;
        
        /**
         * Finally work queue.
         */
        private List<Runnable> finallyWork;
        
        /**
         * Per-session storage.
         */
        private WeakHashMap<SessionLocal<?>, Object> sessionLocalMap;
        
        /**
         * Constructor.
         */
        TxState() {
            // nothing
        }
        
        /**
         * Logs a tx event point exception with stack trace.
         */
        void logEventPoint(String msg) {
            if (log.isDebugEnabled()) {
                if (eventPoints == null) {
                    eventPoints = new ArrayList<Exception>();
                }
                eventPoints.add(new Exception(msg));
            }
        }
        
        /**
         * Logs an begin preparation event point exception with stack trace.
         */
        void logBeginPoint() {
            logEventPoint("BEGIN POINT");
        }
        
        /**
         * Logs a commit event point exception with stack trace.
         */
        void logCommitPoint() {
            logEventPoint("COMMIT POINT");
        }
        
        /**
         * Logs a roll back event point exception with stack trace.
         */
        void logRollbackPoint() {
            logEventPoint("ROLLBACK POINT");
        }
        
        /**
         * Resets the state.
         */
        void reset() {
            if (log.isDebugEnabled()) {
                log.debug("Resetting TX state");
            }
            
            // get state locally
            TxManagerSessionGuard localSession = session;
            Transaction localTx = tx;
            
            // clear state on success or failure
            session = null;
            tx = null;
            nesting = 0;
            needsRollback = false;
            inPreCommitWork = false;
            eventPoints = null;
            sessionLocalMap = null;
            
            // clear active work queues on success or failure
            if (log.isDebugEnabled()) {
                if (preCommitWork != null && !preCommitWork.isEmpty()) {
                    log.debug("Discarding pre-commit work that was not executed.");
                }
            }
            
            // Pre-commit and post-commit work are dropped here because they only make sense after
            // a successful commit, while finally work is kept until doFinallyWork runs it below.
            preCommitWork = null;
            
            if (log.isDebugEnabled()) {
                if (postCommitWork != null && !postCommitWork.isEmpty()) {
                    log.debug("Discarding post-commit work that was not executed.");
                }
            }

            postCommitWork = null;
            
            // The rollback and the close are nested so the session is closed even when rollback
            // throws; any throwable from either is only logged at debug level and swallowed, since
            // the fields are already cleared and a reset must not fail.
            try {
                try {
                    // roll back transaction if needed
                    if (localTx != null) {
                        if (localTx.isActive()) {
                            if (log.isDebugEnabled()) {
                                log.debug("Rolling back TX");
                            }
                            
                            localTx.rollback();
                        }
                    }
                }
                finally {
                    // close session if open
                    if (localSession != null) {
                        if (localSession.isOpen()) {
                            if (log.isDebugEnabled()) {
                                log.debug("Closing session");
                            }
                            
                            localSession.close0();
                        }
                    }
                }
            }
            catch (Throwable e) {
                if (log.isDebugEnabled()) {
                    log.debug("Exception in reset", e);
                }
                return;
            }
            finally {
                // finally work always runs once the state is reset
                doFinallyWork();
            }
        }
        
        /**
         * Returns whether a transaction are active.
         */
        boolean isActive() {
            // A transaction counts as active only when both the session and the transaction exist
            // and both report open and active; a committed or rolled back transaction makes this
            // false even though the fields are still set.
            return (session != null)
                    && (tx != null)
                    && session.isOpen()
                    && tx.isActive();
        }

        /**
         * Resets the state, reporting a bug if a transaction is still active.
         */
        void resetAndBugCheck() {
            // check whether there is still a TX
            if (isActive()) {
                // Reaching here with a live transaction means a begin/end pair was left
                // unbalanced; the stored event points show where each begin, commit and end
                // happened, but only when debug logging was on while they were recorded.
                log.error("BUG: TX is active",
                        new Exception("STACKTRACE"));
                
                if (log.isDebugEnabled()) {
                    log.debug("Forcing TX termination");
                    
                    if (eventPoints != null) {
                        log.debug("TX event points:");
                        
                        for (Exception e : eventPoints) {
                            log.debug(e.getMessage(), e);
                        }
                    }
                }
            }
            
            // reset the state
            reset();
        }
        
        void queuePreCommitWork(Runnable r) {
            if (r != null) {
                if (preCommitWork == null) {
                    preCommitWork = new ArrayList<Runnable>();
                }
                
                preCommitWork.add(r);
                
                if (log.isDebugEnabled()) {
                    log.debug("Queued pre-commit work: " + r);
                }
            }
        }
        
        void queuePostCommitWork(Runnable r) {
            if (r != null) {
                if (postCommitWork == null) {
                    postCommitWork = new ArrayList<Runnable>();
                }
                
                postCommitWork.add(r);
                
                if (log.isDebugEnabled()) {
                    log.debug("Queued post-commit work: " + r);
                }
            }
        }
        
        void queueFinallyWork(Runnable r) {
            if (r != null) {
                if (finallyWork == null) {
                    finallyWork = new ArrayList<Runnable>();
                }
                
                finallyWork.add(r);
                
                if (log.isDebugEnabled()) {
                    log.debug("Queued finally work: " + r);
                }
            }
        }
        
        void doPreCommitWork() {
            // While this flag is set, begin, end, commit, commitAndBegin and further pre-commit
            // queuing all throw, so the work runs inside the current transaction and cannot alter
            // its boundaries.
            inPreCommitWork = true;
            
            try {
                List<Runnable> localPreCommitWork = preCommitWork;
                // The queue is detached before running so each item runs at most once, even if a
                // later item throws and the commit is abandoned.
                preCommitWork = null;
                
                if (localPreCommitWork != null) {
                    for (Runnable r : localPreCommitWork) {
                        if (log.isDebugEnabled()) {
                            log.debug("Executing pre-commit work: " + r);
                        }
                        
                        // this work can only access the old state
                        r.run();
                    }
                }
            }
            finally {
                inPreCommitWork = false;
            }
        }
        
        void doPostCommitWork() {
            List<Runnable> localPostCommitWork = postCommitWork;
            postCommitWork = null;
            
            if (localPostCommitWork != null) {
                // must disconnect from the transaction, tx was already committed
                TxState temp = new TxState();
                swap(temp);
                
                try {
                    for (Runnable r : localPostCommitWork) {
                        // Each item starts from an empty state and is reset afterwards, so a
                        // transaction left open by one item is rolled back and logged as a bug
                        // rather than leaking into the next; an exception from an item stops the
                        // remaining items.
                        clear();
                        
                        try {
                            // this work can only access an empty state
                            if (log.isDebugEnabled()) {
                                log.debug("Executing post-commit work: " + r);
                            }
                            
                            r.run();
                        }
                        finally {
                            resetAndBugCheck();
                        }
                    }
                }
                finally {
                    temp.swap(this);
                }
            }
        }
        
        void doFinallyWork() {
            List<Runnable> localFinallyWork = finallyWork;
            finallyWork = null;
            
            if (localFinallyWork != null) {
                for (Runnable r : localFinallyWork) {
                    // Unlike post-commit work, every finally item runs even when an earlier one
                    // throws; errors are logged and the loop continues.
                    try {
                        clear();
                        
                        try {
                            // this work can only access an empty state
                            if (log.isDebugEnabled()) {
                                log.debug("Executing finally work: " + r);
                            }
                            
                            r.run();
                        }
                        finally {
                            resetAndBugCheck();
                        }
                    }
                    catch (Throwable t) {
                        log.error("Error running finally work", t);
                    }
                }
            }
        }
        
        /**
         * Exchanges every field with ts, so calling swap twice with the same object restores both
         * states; any field added to TxState must be added here and in clear().
         */
        void swap(TxState ts) {
            // back up local copy
            TxManagerSessionGuard localSesion = session;
            Transaction localTx = tx;
            int localNesting = nesting;
            boolean localNeedsRollback = needsRollback;
            boolean localInPreCommitWork = inPreCommitWork;
            List<Exception> localEventPoints = eventPoints;
            List<Runnable> localPreCommitWork = preCommitWork;
            List<Runnable> localPostCommitWork = postCommitWork;
            List<Runnable> localFinallyWork = finallyWork;
            WeakHashMap<SessionLocal<?>, Object> localSessionLocalMap = 
                    sessionLocalMap;
            
            // copy the new state values in
            session = ts.session;
            tx = ts.tx;
            nesting = ts.nesting;
            needsRollback = ts.needsRollback;
            inPreCommitWork = ts.inPreCommitWork;
            eventPoints = ts.eventPoints;
            preCommitWork = ts.preCommitWork;
            postCommitWork = ts.postCommitWork;
            finallyWork = ts.finallyWork;
            sessionLocalMap = ts.sessionLocalMap;
            
            // copy the old values out
            ts.session = localSesion;
            ts.tx = localTx;
            ts.nesting = localNesting;
            ts.needsRollback = localNeedsRollback;
            ts.inPreCommitWork = localInPreCommitWork;
            ts.eventPoints = localEventPoints;
            ts.preCommitWork = localPreCommitWork;
            ts.postCommitWork = localPostCommitWork;
            ts.finallyWork = localFinallyWork;
            ts.sessionLocalMap = localSessionLocalMap;
        }
        
        void clear() {
            session = null;
            tx = null;
            nesting = 0;
            needsRollback = false;
            inPreCommitWork = false;
            eventPoints = null;
            preCommitWork = null;
            postCommitWork = null;
            finallyWork = null;
            sessionLocalMap = null;
        }
        
        Map<SessionLocal<?>, Object> getSessionLocalMap() {
            return sessionLocalMap;
        }
        
        /**
         * Creates the map lazily; it is discarded on reset, so session-local values last only as
         * long as the current session.
         */
        Map<SessionLocal<?>, Object> initSessionLocalMap() {
            if (sessionLocalMap == null) {
                sessionLocalMap = new WeakHashMap<SessionLocal<?>, Object>();
            }
            
            return sessionLocalMap;
        }
        
        boolean isSessionLocalStorageActive() {
            return (session != null) && session.isOpen();
        }
    }
    
    /**
     * Constructor.
     * @param factory the factory to use to create contained sessions.
     */
    public TxManager(SessionFactory factory) {
        // Fails fast so a null factory is reported at construction instead of on the first
        // begin().
        if (factory == null) {
            throw new NullPointerException();
        }
        
        this.factory = factory;

        // Each thread gets its own TxState, so transactions and work queues are never shared
        // between threads.
        this.state = new ThreadLocal<TxState>() {
            @Override
            protected TxState initialValue() {
                return new TxState();
            }
        };
    }
    
    /**
     * Closes the factory.
     */
    public void close() {
        factory.close();
    }
    
    /**
     * Begins a transaction.
     * @return true for outermost begin, false for nested.
     */
    public boolean begin() {
        // get the local state
        TxState ts = state.get();

        // do not allow during pre-commit work
        if (ts.inPreCommitWork) {
            throw new RuntimeException(
                    "Cannot modify transaction state in pre-commit work");
        }

        ts.logBeginPoint();
        
        // begin TX if none exists
        boolean result;
        
        // Only the outermost begin opens a session and physical transaction; nested begins just
        // increase the nesting count, so a begin/end sequence of depth three gives nesting 1, 2, 3
        // and back to 0.
        if (!ts.isActive()) {
            // state must be clean before opening a new session
            if ((ts.session != null)
                    || (ts.tx != null)
                    || (ts.nesting != 0)) {
                throw new RuntimeException("BUG: TX state is not clean");
            }
            
            if (log.isDebugEnabled()) {
                log.debug("Beginning TX");
            }
            
            if (log.isDebugEnabled()) {
                log.debug("Opening new session");
            }
            
            ts.session = new TxManagerSessionGuard(this, factory.openSession());
            
            if (!ts.session.isOpen()) {
                throw new RuntimeException("New session not open");
            }
            
            if (log.isDebugEnabled()) {
                log.debug("Getting current transaction");
            }
            
            ts.tx = ts.session.getTransaction0();
            
            if (ts.tx.isActive()) {
                throw new RuntimeException("BUG: TX already active");
            }
            
            // make sure to undo on failure
            boolean ok = false;
            
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Beginning physical TX");
                }
                
                // TX is active on success
                ts.nesting = 1;
                ts.needsRollback = true;
                ts.tx.begin();
                ok = true;
            }
            finally {
                if (!ok) {
                    ts.reset();
                }
            }
            
            result = true;
        }
        else {
            if (ts.nesting <= 0) {
                throw new RuntimeException("BUG: TX nesting level is invalid");
            }
            
            if (log.isDebugEnabled()) {
                log.debug("Beginning nested TX");
            }
            
            ts.nesting++;
            result = false;
        }
        
        return result;
    }
    
    public void forceBegin() {
        // get the local state
        TxState ts = state.get();
        
        // do not allow during pre-commit work
        if (ts.inPreCommitWork) {
            throw new RuntimeException(
                    "Cannot modify transaction state in pre-commit work");
        }
        
        // reset the state
        state.get().resetAndBugCheck();
        
        // begin fresh
        begin();
    }
    
    /**
     * Commits the current transaction.
     */
    public void commit() {
        // get the local state
        TxState ts = state.get();

        // check state
        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }
        
        // do not allow during pre-commit work
        if (ts.inPreCommitWork) {
            throw new RuntimeException(
                    "Cannot modify transaction state in pre-commit work");
        }
        
        if (ts.nesting <= 0) {
            throw new RuntimeException("BUG: TX nesting level is invalid");
        }
        
        ts.logCommitPoint();
        
        // do a commit only when there are no outer begin/end pairs left
        if (ts.nesting == 1) {
            doFinalCommit();
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("Skipping commit: in nested TX");
            }
        }
    }
    
    /**
     * Commits a transaction. For internal use only.
     */
    protected void doFinalCommit() {
        // get localized state
        TxState ts = state.get();

        // Pre-commit work runs before the commit so it can still write through the same
        // transaction; if it throws, the commit is skipped and the transaction stays active for
        // end() to roll back.
        ts.doPreCommitWork();
        
        // TX remains active on failure
        if (log.isDebugEnabled()) {
            log.debug("Committing TX");
        }
        
        ts.tx.commit();
        
        if (log.isDebugEnabled()) {
            log.debug("TX committed without error");
        }
        
        // Cleared only after a successful commit, so a failed commit leaves the flag set and the
        // later end() rolls back.
        ts.needsRollback = false;

        ts.doPostCommitWork();
    }
    
    /**
     * Ends a transaction.
     */
    public void end() {
        doEnd(false);
    }
    
    /**
     * Forces a transaction to end.
     */
    public void forceEnd() {
        doEnd(true);
        // After the forced end has set nesting to zero and reset, this reset finds a clean state;
        // it only reports and cleans up if doEnd failed before reaching its own reset.
        state.get().resetAndBugCheck();
    }

    /**
     * @return the session opened by this transaction manager.
     */
    public Session getSession() {
        // get local state
        TxState ts = state.get();
        
        // check TX state
        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }
        return ts.session;
    }
    
    /**
     * @return true if a transaction is active.
     */
    public boolean isActive() {
        // get the local state
        TxState ts = state.get();
        
        return ts.isActive();
    }
    
    /**
     * Commits the current transaction and begins a new one, if possible.
     */
    public void commitAndBegin() {
        // get local state
        TxState ts = state.get();
        
        // check state
        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }
        
        // do not allow during pre-commit work
        if (ts.inPreCommitWork) {
            throw new RuntimeException(
                    "Cannot modify transaction state in pre-commit work");
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Committing and beginning TX");
        }
        
        // TX remains active on failure
        if (log.isDebugEnabled()) {
            log.debug("Committing TX");
        }
        
        // commit the current TX
        ts.doPreCommitWork();
        ts.logCommitPoint();
        ts.tx.commit();
        ts.needsRollback = false;
        ts.doPostCommitWork();
        
        // now begin the new TX
        if (log.isDebugEnabled()) {
            log.debug("Getting current transaction");
        }
        // Post-commit work ran against a swapped-out state, so the session here is still the one
        // opened by the outer begin.
        ts.tx = ts.session.getTransaction0();
        
        if (ts.tx.isActive()) {
            throw new RuntimeException("BUG: TX already active");
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Beginning physical TX");
        }
        
        // TX is active on success
        ts.logBeginPoint();
        // Set before tx.begin() so that if the new transaction is started, an end() without commit
        // rolls it back.
        ts.needsRollback = true;
        ts.tx.begin();
    }
    
    public void queuePreCommitWork(Runnable r) {
        // get local state
        TxState ts = state.get();
        
        // check state
        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }
        
        // do not allow during pre-commit work
        if (ts.inPreCommitWork) {
            throw new RuntimeException(
                    "Cannot queue pre-commit work in pre-commit work");
        }
        
        ts.queuePreCommitWork(r);
    }
    
    /**
     * Queues work callback for a future post commit.
     * This will be run only if the commit succeeds.
     * @param r the commit handler.
     */
    public void queuePostCommitWork(Runnable r) {
        // get local state
        TxState ts = state.get();
        
        // check state
        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }
        
        ts.queuePostCommitWork(r);
    }
    
    /**
     * Queues work that always runs at the end of the current TX
     * begin/end block.
     * @param r the finally handler.
     */
    public void queueFinallyWork(Runnable r) {
        TxState ts = state.get();
        
        // make sure a transaction is active
        if (ts.nesting <= 0) {
            throw new RuntimeException("TX not begun");
        }
        
        ts.queueFinallyWork(r);
    }
    
    /**
     * Gets an executable criteria from a detached criteria.
     * @param detachedCriteria the detached criteria.
     * @return the executable criteria. 
     */
    public Criteria getExecutableCriteria(DetachedCriteria detachedCriteria) {
        // get local state
        TxState ts = state.get();
        
        // check state
        if (!ts.isActive()) {
            throw new RuntimeException("TX is not active");
        }
        
        // get criteria
        return ts.session.getExecutableCriteria0(detachedCriteria);
    }

    /**
     * Gets the transaction state object.
     * @return the transaction state object.
     */
    TxState getTxState() {
        return state.get();
    }
    
    private void doEnd(boolean forced) {
        // get local state
        TxState ts = state.get();

        // do not allow during pre-commit work
        if (ts.inPreCommitWork) {
            throw new RuntimeException(
                    "Cannot modify transaction state in pre-commit work");
        }
        
        ts.logRollbackPoint();
        
        if (forced) {
            // A forced end drops all nesting levels at once; a level other than one means
            // begin/end calls were unbalanced, which is logged but not thrown so cleanup still
            // happens.
            if (ts.nesting != 1) {
                log.error("BUG: end() not paired with begin()", 
                        new Exception("STACKTRACE"));
            }
            
            ts.nesting = 0;
        }
        else {
            // decrement nesting level
            if (ts.nesting <= 0) {
                throw new RuntimeException("end() not paired with begin()");
            }
            
            ts.nesting--;
        }
        
        // do cleanup only when we get out of outermost begin/end pair
        if (ts.nesting == 0) {
            try {
                // roll back non-committed transaction
                if (ts.needsRollback && (ts.tx != null)
                        && ts.tx.isActive()) {
                    try {
                        if (log.isDebugEnabled()) {
                            log.debug("Rolling back TX");
                        }
                        
                        ts.tx.rollback();
                    }
                    catch (Throwable t) {
                        if (log.isDebugEnabled()) {
                            log.debug("Exception in rollback", t);
                        }
                    }
                }
                else {
                    if (log.isDebugEnabled()) {
                        log.debug("Skipping rollback: not required");
                    }
                }
            }
            finally {
                // Always reached at the outermost end, closing the session and running finally
                // work whether the rollback succeeded, failed or was skipped.
                ts.reset();
            }
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("Skipping rollback: in nested TX");
            }
        }
    }
}
