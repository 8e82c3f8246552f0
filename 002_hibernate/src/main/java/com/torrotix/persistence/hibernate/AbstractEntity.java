package com.torrotix.persistence.hibernate;

import java.io.Serializable;

import org.hibernate.Hibernate;

/**
 * Base class of entities.
 * Two entities are equal when they are of the same class and have equal ids;
 * a Hibernate proxy is equal to the entity it stands for.
 * 
 * @param <K> the id type.
 */
public abstract class AbstractEntity<K extends Serializable> 
implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * @return the id of the entity.
     */
    public abstract K getId();
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        // Hibernate.getClass unwraps proxies, so a lazy proxy is compared by its entity class, not
        // by its generated subclass.
        if ((obj == null) 
                || (Hibernate.getClass(this) != Hibernate.getClass(obj))) {
            return false;
        }
        
        // an entity without id equals only itself
        K id = getId();
        
        // The cast holds because both classes matched; the other id is read through getId(), which
        // a proxy also answers.
        return (id != null) && id.equals(((AbstractEntity<?>) obj).getId());
    }
    
    @Override
    public int hashCode() {
        K id = getId();
        
        // All id-less entities hash to 0, and the hash changes once an id is set, so such entities
        // should not sit in hash collections across that change.
        return (id == null) ? 0 : id.hashCode();
    }
}
