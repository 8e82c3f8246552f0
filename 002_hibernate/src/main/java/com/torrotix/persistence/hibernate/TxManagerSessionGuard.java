package com.torrotix.persistence.hibernate;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.engine.spi.SessionDelegatorBaseImpl;
import org.hibernate.engine.spi.SessionImplementor;

/**
 * Session opened and handed out by a {@link TxManager}.
 * Every call goes to the opened session, except that closing the session and
 * driving its transaction are left to the TxManager alone.
 * 
 */
public class TxManagerSessionGuard extends SessionDelegatorBaseImpl {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param txManager the transaction manager that opened the session.
     * @param session the opened session.
     */
    public TxManagerSessionGuard(TxManager txManager, Session session) {
        // The session must implement SessionImplementor, or construction fails with a
        // ClassCastException.
        super((SessionImplementor) session);
    }
    
    /**
     * Closes the session. For TxManager use only.
     */
    void close0() {
        // The methods ending in 0 reach the delegate directly and so bypass the refusing overrides
        // below; being package-private, they are reachable only from this package.
        delegate.close();
    }
    
    /**
     * Gets the session transaction. For TxManager use only.
     * @return the transaction.
     */
    Transaction getTransaction0() {
        return delegate.getTransaction();
    }
    
    /**
     * Gets an executable criteria on the session. For TxManager use only.
     * @param detachedCriteria the detached criteria.
     * @return the executable criteria.
     */
    Criteria getExecutableCriteria0(DetachedCriteria detachedCriteria) {
        // The criteria is bound to the wrapped session, not to this guard.
        return detachedCriteria.getExecutableCriteria(delegate);
    }
    
    /**
     * Refused: the session is closed by TxManager.
     */
    @Override
    public void close() {
        // Also thrown when the guard is closed by try-with-resources.
        throw new UnsupportedOperationException(
                "Session is closed by TxManager.end(), not by close()");
    }
    
    /**
     * Refused: the transaction is driven by TxManager.
     */
    @Override
    public Transaction getTransaction() {
        // A call like getSession().getTransaction().commit() fails here; commit through TxManager
        // instead.
        throw new UnsupportedOperationException(
                "Transaction is driven by TxManager, not by the session");
    }
    
    /**
     * Refused: the transaction is begun by TxManager.
     */
    @Override
    public Transaction beginTransaction() {
        throw new UnsupportedOperationException(
                "Transaction is begun by TxManager.begin(), not by the session");
    }
}
