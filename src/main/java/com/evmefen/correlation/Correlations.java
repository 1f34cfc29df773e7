/*
 * Static operations on arrays of Correlation. sort orders by stored or derived position, and
 * reorder orders by an explicit list of correlation loids. append returns an array grown by one
 * element. savePositions persists the current array order as positions 1..n in a single
 * transaction, after locking the affected correlations and left roles and checking that none
 * changed since they were read. loadIndirectObjects resolves cross-database right objects through
 * the caller's logins and reports the databases it had no login for.
 */
package com.evmefen.correlation;

import EOM.Entity;
import EOM.ObjectInfo;
import EOM.ObjectNotFound;
import EOM.Role;
import EOM.Session;

import com.evmefen.wa.render.EomDbHelper;
import com.evmefen.wa.util.CrossCorrelationData;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.LoginContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Correlations {
    public static void sort(Correlation[] correlationArray, final boolean ascending) {
        Arrays.sort(correlationArray, new Comparator<Correlation>() {
            public int compare(Correlation c0, Correlation c1) {
                // The sign of the position difference gives the ascending order, and negating it
                // gives descending.
                int d = Long.signum(c0.getPosition() - c1.getPosition());
                return ascending ? d : -d;
            }
        });
    }

    /**
     * Loids named in correlationLoids come first, in list order; the rest follow in their existing
     * order, since the object sort is stable. Example: loids [B, A] on [A, C, B] give [B, A, C]. A
     * loid listed twice takes its last index.
     */
    public static void reorder(Correlation[] correlationArray, final String[] correlationLoids) {
        final Map<String, Integer> posmap = new HashMap<String, Integer>();
        for(int i = 0; i < correlationLoids.length; i++)
            posmap.put(correlationLoids[i], i);
        Arrays.sort(correlationArray, new Comparator<Correlation>() {
            public int compare(Correlation c0, Correlation c1) {
                Integer i0 = posmap.get(c0.getCorrelationLoid());
                Integer i1 = posmap.get(c1.getCorrelationLoid());
                if (i0 != null && i1 != null)
                    return i0 - i1;
                if (i0 != null)
                    return -1;
                if (i1 != null)
                    return 1;
                return 0;
            }
        });
    }

    /**
     * Returns a new array; the passed array is left unchanged.
     */
    public static Correlation[] append(Correlation[] correlationArray, Correlation correlation) {
        Correlation[] na = new Correlation[correlationArray.length + 1];
        System.arraycopy(correlationArray, 0, na, 0, correlationArray.length);
        na[na.length - 1] = correlation;
        return na;
    }

    /**
     * An empty array does nothing. Every element must share one left object, otherwise
     * SavePositionsException is thrown before any repository call that modifies data.
     */
    public static void savePositions(Correlation[] correlationArray) throws Exception {
        if(correlationArray.length > 0) {
            Session session = correlationArray[0].getLeftObject().getEomDb().getSession();
	    	// check single left source
	        String loloid = correlationArray[0].getLeftObject().getLoid();
	        for(int i = 1; i < correlationArray.length; i++)
	            if(!loloid.equals(correlationArray[i].getLeftObject().getLoid()))
	                throw new SavePositionsException("multiple left objects");
	
	        // set tracks left link names already seen, so each distinct link name adds its left
	        // role to the lock list only once.
	        Set<String> set = new HashSet<String>();
	        List<String> loidarray = new ArrayList<String>();
	        Map<String, Entity> entmap = new HashMap<String, Entity>();
	        for(Correlation c : correlationArray) {
	            String loid;
	            loidarray.add(loid = c.getCorrelationLoid());
	            entmap.put(loid, c.getEomCorrelation());
	            String lname = c.getLeftLinkName();
	            // add returns true only on the first occurrence of a link name. getLeftRole may
	            // contact the repository here.
	            if(set.add(lname)) {
	                Role r = c.getLeftRole();
	                loidarray.add(loid = r.get_loid_string());
	                entmap.put(loid, r);
	            }
	        }
	        // lock entities in loid order
	        Collections.sort(loidarray);
	        // Sorting by loid gives every caller the same lock order for the same set of entities.
	        List<Entity> entarray = new ArrayList<Entity>();
	        for(String loid : loidarray)
	            entarray.add(entmap.get(loid));

	        // Steps inside the transaction: lock each entity, reject if any correlation's cached
	        // modification time differs from the repository's, then write positions 1..n in array
	        // order. Any exception rolls everything back and is rethrown.
	        session.begin_transaction();
	        try {
	            for(Entity entity : entarray)
	                entity.prepare_modification();
	            for(Correlation c : correlationArray) {
	                ObjectInfo info = c.getObjectInfo();
	                if(info.modified != c.getEomCorrelation().get_modification_time())
	                    throw new SavePositionsException("modification times out of sync");
	            }
	            for(int i = 0; i < correlationArray.length; i++)
	                correlationArray[i].savePosition(i+1);
	            session.commit_transaction();
	        } catch(Exception ex) {
	            session.rollback_transaction();
	            throw ex;
	        }
		}
    }

    /**
     * Only correlations with cross data and no right object are resolved, and nothing happens for
     * an empty array or a null login context. A found object is attached only if valid and not
     * discarded. A missing object is ignored and leaves the right object null.
     */
    public static void loadIndirectObjects(Correlation[] correlationArray, LoginContext loginContext) throws Exception {
        if (correlationArray.length > 0 && loginContext != null) {
            Set<String> nologinset = null;
            for (Correlation c : correlationArray) {
                CrossCorrelationData ccd = c.getCrossCorrelationData();
                if (ccd != null && c.getRightObject() == null) {
                    String dbid = ccd.getDbid();
                    String loid = ccd.getLoid();
                    if (dbid != null && loid != null) {
                        EomDbHelper dbh = loginContext.getEomDbHelper(dbid);
                        if (dbh != null) {
                            try {
                                EomDbObject obj = new EomDbObject(dbh.getEomDb(), EomDb.deserialiseLoid(loid));
                                if (obj.isValid() && !obj.isDiscarded())
                                    c.setRightObject(obj);
                            } catch (ObjectNotFound ex) {
                            }
                        } else {
                            // Missing logins do not stop resolution of other correlations; their
                            // dbids are gathered and reported together after the loop.
                            if (nologinset == null)
                                nologinset = new HashSet<String>();
                            nologinset.add(dbid);
                        }
                    }
                }
            }
            if (nologinset != null) {
                // Example: two missing dbids x and y give "no login for dbids: x y", in the set's
                // iteration order.
                StringBuilder sb = new StringBuilder("no login for dbid");
                if(nologinset.size() > 1)
                    sb.append('s');
                sb.append(':');
                for(String s : nologinset) {
                    sb.append(' ');
                    sb.append(s);
                }
                throw new Exception(sb.toString());
            }
        }
    }
}
