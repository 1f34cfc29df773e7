/*
 * Adapts a repository iterator that returns items in batches into a java.util.Iterator. Both
 * holder objects are read through their public "value" fields by reflection, and the repository
 * iterator's next_n(int, holder) is called reflectively to refill the array holder. Items already
 * in the array holder are returned first; each time they run out, hasNext fetches the next batch
 * into the same holder. The repository iterator is destroyed once next_n reports that no more
 * items follow.
 */
package com.evmefen.eom;

import EOM.RepositoryError;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class EomIterator implements Iterator
{
    static final Logger log = Logger.getLogger(EomIterator.class);
    /**
     * Default batch size of 20 items per next_n call.
     */
    private final int NEXTN = 4 * 5;

    Field avalue_f;
    Method next_n_m;
    int maxnext = NEXTN;
    EOM.Iterator itemsIterator;
    Object itemsArrayHolder;
    Object[] itemsArray;
    int itemsCount, used;

    public EomIterator(Object itemsArrayHolder, Object itemsIteratorHolder) throws Exception {
        this(itemsArrayHolder, itemsIteratorHolder, 0);
    }

    public EomIterator(Object itemsArrayHolder, Object itemsIteratorHolder, int maxNextItems) throws Exception
    {
        super();
        this.itemsArrayHolder = itemsArrayHolder;
        Class<?> acl = itemsArrayHolder.getClass();
        avalue_f = acl.getDeclaredField("value");
        itemsArray = ((Object[])avalue_f.get(itemsArrayHolder));
        if (itemsArray != null)
            itemsCount = itemsArray.length;
        // An explicit positive batch size wins; otherwise the default grows to the size of the
        // initial array, e.g. 50 initial items give batches of 50.
        if (maxNextItems > 0)
            maxnext = maxNextItems;
        else if (maxnext < itemsCount)
            maxnext = itemsCount;

        Class<?> cl = itemsIteratorHolder.getClass();
        Field f = cl.getDeclaredField("value");
        itemsIterator = (EOM.Iterator)f.get(itemsIteratorHolder);
        if (itemsIterator != null) {
            cl = itemsIterator.getClass();
            // next_n is looked up with the array holder's class as its second parameter type, so
            // the holder passed in must be exactly that type.
            next_n_m = cl.getMethod("next_n", new Class[] { Integer.TYPE, acl });
        }
        else
            itemsIterator = null;
    }

    public boolean hasNext() {
        // A new batch is fetched only after every item of the current array has been handed out.
        if (used >= itemsCount && itemsIterator != null) {
            used = 0;
            try {
                boolean mtc = ((Boolean)(next_n_m.invoke(itemsIterator, new Object[] {new Integer(maxnext), itemsArrayHolder}))).booleanValue();
                itemsArray = ((Object[])avalue_f.get(itemsArrayHolder));
                itemsCount = itemsArray.length;
                // destroy sets used to itemsCount, so the reset to zero after it is needed for
                // this last batch still to be returned.
                if (!mtc)
                    destroy();
            }
            catch (Exception ex) {
                log.error("hasNext: ", ex);
                // After a failed fetch hasNext returns false, but the repository iterator is kept,
                // so a later call tries next_n again.
                itemsCount = 0;
            }
            used = 0;
        }
        return used < itemsCount;
    }
    public Object next() {
        if (used < itemsCount)
            return itemsArray[used++];
        // Past the end this returns null instead of throwing NoSuchElementException.
        return null;
    }
    public void remove() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public void destroy() throws RepositoryError {
        used = itemsCount;
        if (itemsIterator != null) {
            itemsIterator.destroy();
            itemsIterator = null;
        }
    }
}
