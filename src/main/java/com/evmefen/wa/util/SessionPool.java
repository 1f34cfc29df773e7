/*
 * Keeps a bounded pool of repository sessions, each wrapped in an EomDbHelper, and hands them out
 * to threads. Idle sessions sit on the singly linked list `stack` and handed-out ones on
 * `activeStack`, while `openSessions` counts the sessions the pool holds, so acquire and release
 * move nodes between the two lists under the pool's monitor. Acquire first reuses an idle session
 * that still answers a poll. If there is none, it opens a new one while under `maxOpenSessions`;
 * otherwise it waits to be notified. A daemon Cleaner thread closes idle sessions past the expiry
 * timeout down to `minOpenSessions` and periodically sends a oneway request on each active
 * session. `destroy` makes the Cleaner close every session before the ORB pool is destroyed.
 */
package com.evmefen.wa.util;

import EOM.Repository;
import EOM.RepositoryHelper;
import EOM.RepositoryPackage.InvalidLogin;
import EOM.Session;

import com.evmefen.wa.render.EomDbHelper;
import com.evmefen.wa.render.EomDbHelperImpl;
import com.evmefen.wa.render.WebTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.ORB;

public class SessionPool {

    /**
     * Levels are ordered, so each LOG_ flag below is true when LL is at or above its level.
     */
    private static final byte
			LL_NONE			= 0	,
			LL_ERROR		= 1	,
			LL_DEBUG		= 2	,
			LL_TRACE_ERROR	= 3	,
			LL_TRACE		= 4	;

	/**
	 * With LL_DEBUG, LOG_ERROR and LOG_DEBUG are true and both trace flags are false; since all
	 * are constants, guarded blocks are fixed at compile time.
	 */
	private static final byte LL				= LL_DEBUG;
	private static final boolean
			LOG_ERROR		=  LL >= LL_ERROR		,
			LOG_DEBUG		=  LL >= LL_DEBUG		,
			LOG_TRACE_ERROR	=  LL >= LL_TRACE_ERROR	,
			LOG_TRACE		=  LL >= LL_TRACE		;

	static final Logger log = Logger.getLogger(SessionPool.class);

	private static final int MIN_SESSIONS					=  0;
    private static final int MAX_SESSIONS					= 50;
    private static final int EXPIRABLE_SESSIONS_TIMEOUT		= 30;		//	seconds
    private static final int CLEANER_PAUSE_TIME				= 15;		//	seconds
    /**
     * The Cleaner counts this down by checkInterval per pass: with the default 15000, the
     * countdown goes 100000, 85000, … 10000, -5000, so the refresh runs on the eighth pass, about
     * every 105 seconds.
     */
    private static final int SESSION_REFRESH_INTERVAL		= 100000;	//	millis
    private static final int RETRY_SLEEP					=  5000;	//	millis


    /**
     * Thrown by acquireEomDbHelperImpl once destroy has set `exiting`; both public acquire methods
     * turn it into a RuntimeException.
     */
    static class ExitingException extends Exception {}


    /**
     * List node used for both the idle list and the active list; a node is on at most one of them
     * at a time, and `dbh` stays null while its session is still being created.
     */
    class Stack {
    	Stack next;
    	EomDbHelper dbh;
    	/**
    	 * Set when the node is pushed on the active list or returned to the idle list; the Cleaner
    	 * and checkActiveStack compare it with the current time.
    	 */
    	long timestamp;
    	String threadName;

    	Stack(EomDbHelper dbh) {
    		this.dbh = dbh;
    	}
    }


    /**
     * Pool settings; minOpenSessions and maxOpenSessions bound the session count, and the two
     * timeouts are held in milliseconds.
     */
    public static class Params {

    	public String nameService;
    	public String repositoryBindingPath = "EOM/Repositories/Repository";
    	public String loginName;
    	public String loginPassword;

    	//	in millis
    	int minOpenSessions = MIN_SESSIONS;
    	int maxOpenSessions = MAX_SESSIONS;
    	int expirableSessionsTimeout = EXPIRABLE_SESSIONS_TIMEOUT * 1000;
    	int checkInterval = CLEANER_PAUSE_TIME * 1000;


    	public Params() {
    	}


        public Params(String nameService, String repositoryBindingPath, String loginName, String loginPassword, String sessionParams) {
        	this.nameService = nameService;
        	if(repositoryBindingPath != null)
        		this.repositoryBindingPath = repositoryBindingPath;
			this.loginName = loginName;
	    	this.loginPassword = loginPassword;
	    	if(sessionParams != null)
	    		setSessionsParams(sessionParams);
		}


        /**
         * Reads up to four integers in the order min, max, expiry seconds and check seconds, split
         * on any of the listed separator characters; a token that fails to parse leaves 0 in its
         * slot. For example "2,10,60" gives min 2, max 10, expiry 60000 ms and the default check
         * of 15000 ms.
         */
        public void setSessionsParams(String sessionParams) {
    		if(sessionParams != null && sessionParams.length() > 0) {
    			int n[] = {0,0,0,0};
    			StringTokenizer t = new StringTokenizer(sessionParams,",;:+-_=!/\\| @#\t\n\r");
    			// Counts every token, including any beyond the fourth, so with five tokens
    			// checkInterval falls back to its default.
    			int tokens = t.countTokens();
    			for(int j = 0; j < n.length && t.hasMoreTokens(); j++) {
    				try {
    					n[j] = Integer.parseInt(t.nextToken());
    				}
    				catch(Exception ex) {
    				}
    			}
    			// A negative minimum is ignored and the previous value is kept.
    			if(tokens > 0 && n[0] >= 0) {
    				minOpenSessions = n[0];
    			}
    			// A maximum below the minimum is ignored, keeping the previous maximum.
    			if(tokens > 1 && n[1] >= minOpenSessions) {
    				maxOpenSessions = n[1];
    			}
    			if(tokens > 2) {
    				expirableSessionsTimeout = n[2];
    			}
    			else {
    				expirableSessionsTimeout = EXPIRABLE_SESSIONS_TIMEOUT;
    			}
    			if(tokens == 4) {
    				checkInterval = n[3];
    			}
    			else {
    				checkInterval = CLEANER_PAUSE_TIME;
    			}
    			// A maximum of 0 becomes 1, so acquire can still open a session.
    			if(maxOpenSessions == 0)
    				maxOpenSessions = 1;
    			// Kept at least 1 second, because the Cleaner's wait(0) would otherwise block
    			// until a notify.
    			if(checkInterval < 1)
    				checkInterval = 1;
    			// Both values were read in seconds and are stored in milliseconds from here on.
    			expirableSessionsTimeout *= 1000;
    			checkInterval *= 1000;
    		}
    	}

    }


    /**
     * Passed to EomDb on every login.
     */
    String applicationKey = "";
	/**
	 * hostName and applicationName are sent as client info on each newly opened session.
	 */
	String hostName = "";
	String applicationName = "sessionPool";
	/**
	 * Read once from the first session acquired for impersonation and reused for all later ones.
	 */
	String originalSessionUser;

    Params params;
    WebTypes webTypes;
    OrbPool orbPool;
    /**
     * Head of the idle list; released sessions are pushed on the front, so timestamps decrease
     * along the list.
     */
    Stack stack;
    /**
     * Head of the list of sessions handed out or being created.
     */
    Stack activeStack;
    int waitingThreads;
    /**
     * Incremented before a session is created and decremented when one is dropped, so concurrent
     * acquirers never exceed maxOpenSessions.
     */
    int openSessions;
    /**
     * Set by destroy; acquire, release and the Cleaner loop all check it.
     */
    boolean exiting;
    Cleaner cleaner;


    public SessionPool(Params sessionParams) {
    	this(sessionParams,null);
    }


    /**
     * Starts the Cleaner at once as a daemon thread, so it does not keep the JVM alive; destroy
     * must be called to close the sessions.
     */
    public SessionPool(Params sessionParams, WebTypes webTypes) {
    	params = sessionParams;
    	this.webTypes = webTypes;

    	if(LOG_DEBUG) {
	    	log.info("nameService: " + params.nameService +
	    			", repositoryBindingPath: " + params.repositoryBindingPath +
	    			", loginName: " + params.loginName +
	    			", minOpenSessions: " + params.minOpenSessions +
	    			", maxOpenSessions: " + params.maxOpenSessions +
	    			", expirableSessionsTimeout: " + params.expirableSessionsTimeout / 1000 + " sec." +
	    			", checkInterval: " + params.checkInterval / 1000 + " sec."
	    			);
    	}

    	OrbPool.Params opara = new OrbPool.Params();
    	opara.setNameServiceAddress(params.nameService);
    	orbPool = new OrbPool(opara);

    	cleaner = new Cleaner();
    	cleaner.setDaemon(true);
    	cleaner.start();
    }


    public OrbPool getOrbPool() {
		return orbPool;
	}


    public void setClientInfo(String hostName, String applicationName) {
    	if(hostName != null) this.hostName = hostName;
    	if(applicationName != null) this.applicationName = applicationName;
    }


    public void setApplicationName(String applicationName) {
		if(applicationName != null) this.applicationName = applicationName;
	}


    public void setApplicationKey(String applicationKey) {
    	if(applicationKey != null) this.applicationKey = applicationKey;
	}


    public Params getParams() {
		return params;
	}


    /**
     * Takes an ORB from orbPool, resolves the repository at the binding path and logs in. On
     * success the ORB stays attached to the EomDb and destroyEomDbHelper later returns it; on any
     * failure the ORB is released here before the exception propagates.
     */
    private EomDbHelperImpl createEomDbHelper() throws Exception {
    	ORB orb = orbPool.acquireORB();
    	try {
	        OrbHelper orbh = new OrbHelper(orb);
	        Repository rep = RepositoryHelper.narrow(orbh.resolveNamingPath(params.repositoryBindingPath));
	        if(rep == null)
	        	throw new Exception("no repository, path: " + params.repositoryBindingPath);
	        EomDb db = new EomDb(rep, params.loginName, params.loginPassword, applicationKey);
	        if(!db.isValid())
	            throw new Exception("cannot open a valid db session: ns: " + params.nameService + " rep: " + params.repositoryBindingPath);

	        db.setOrb(orbh.orb);

	        try {
	        	// A failure to set client info is only logged, and the session is still used.
	        	db.setClientInfo(hostName, applicationName);
	        }
	        catch(Exception ex) {
	        	log.error("",ex);	//	errore tollerato
	        }

	        EomDbHelperImpl dbh = new EomDbHelperImpl(db);
	        if(this.webTypes != null)
	        	dbh.setWebTypes(webTypes);

	        return dbh;
    	}
    	catch(Exception ex) {
    		orbPool.releaseORB(orb);
    		throw ex;
    	}
    }


    /**
     * Tolerates a null helper or a helper without a session; the ORB is returned whenever the
     * EomDb holds one, even if it has no session.
     */
    private void destroyEomDbHelper(EomDbHelper dbh) {
    	EomDb db = null;

    	if(dbh != null && (db = ((EomDbHelperImpl)dbh).getEomDb()) != null && db.session != null) {
    		db.release();
    		if(LOG_DEBUG)
    			log.debug("session destroyed");
    	}

    	ORB orb;
    	if(db != null && (orb = db.getOrb()) != null)
    		orbPool.releaseORB(orb);
    }


    /**
     * After acquiring, switches the session to `user` and records the pool's original login user
     * on the helper, so releaseEomDbHelper can switch back. If impersonation fails, the helper is
     * released and a RuntimeException is thrown.
     */
    public EomDbHelper acquireEomDbHelperSetUser(String user) {
    	EomDbHelper dbh;

    	dbh = acquireEomDbHelper();

    	if(user != null) {
    		try {
    			if(originalSessionUser == null)
    				originalSessionUser = dbh.getEomDb().getUserName();
   				((EomDbHelperImpl)dbh).setOriginalSessionUser(originalSessionUser);
    			EomDb.impersonateUser(dbh.getSession(),user);
    		}
    		catch(Exception ex) {
    			log.error("acquireEomDbHelperSetUser: ",ex);
    			releaseEomDbHelper(dbh);
    			throw new RuntimeException("cannot set session user: " + user,ex);
    		}
    	}

    	return dbh;
    }


	/**
	 * Passes a wait of 0, which waits with no limit while the pool is full. InvalidLogin and
	 * shutdown end the loop with a RuntimeException; any other failure is logged and retried after
	 * 5 seconds, without end.
	 */
	public EomDbHelper acquireEomDbHelper() {
    	for(;;)
    		try {
    			return acquireEomDbHelperImpl(0);
    		}
    		catch(InvalidLogin ex) {
    			throw new RuntimeException("Invalid login",ex);	//	first failure raises an exception
    		}
    		catch(ExitingException ex) {
    			throw new RuntimeException("exiting");
    		}
    		catch(Exception ex) {
    			log.error("acquireEomDbHelper",ex);
    			try {Thread.sleep(RETRY_SLEEP);} catch(InterruptedException ex1) {}
    			log.error("no login, retrying");
    		}
	}


	/**
	 * A positive maxwaitmillis bounds the total wait and returns null when it runs out, 0 waits
	 * with no limit, and a negative value returns null at once if the pool is full. With
	 * ignoreExceptions false, the first failure is rethrown instead of retried.
	 */
	public EomDbHelper acquireEomDbHelper(long maxwaitmillis, boolean ignoreExceptions) throws Exception {

		for(;;)
			try {
				return acquireEomDbHelperImpl(maxwaitmillis);
			}
			catch(InvalidLogin ex) {
				throw ex;	//	first failure raises an exception
			}
			catch(ExitingException ex) {
				throw new RuntimeException("exiting");
			}
			catch(Exception ex) {
				log.error("acquireEomDbHelper",ex);
				if(!ignoreExceptions)
					throw ex;
				try {Thread.sleep(RETRY_SLEEP);} catch(InterruptedException ex1) {}
				log.error("no login, retrying");
			}
	}


    private EomDbHelper acquireEomDbHelperImpl(long maxwaitmillis) throws Exception {
    	Stack s;

    	for(;;) {
    		if(exiting) {
    			log.warn("exiting");
    			throw new ExitingException();
    		}

    		s = null;
    		// The node moves to the active list before the lock is dropped, so neither the Cleaner
    		// nor release can treat it as idle while it is polled.
    		synchronized(this) {
    			if(stack != null) {
    				s = stack;
    				stack = stack.next;
    				s.next = null;
    				pushOnActiveStack(s);
    			}
    		}
    		if(s != null) {
    			try {
    				// Polls with a 1000 ms limit; a dead session is uncounted, unlinked and
    				// destroyed outside the lock, and the loop tries the next idle one.
    				if(!s.dbh.getEomDb().pollSession(1000))
    					throw new Exception("timeout");
    				return s.dbh;
    			}
    			catch(Exception ex) {
    				synchronized(this) {
    					openSessions--;	// la prossima open cerchera' di aprirne una nuova
                		removeFromActiveStack(s);
    				}
       				log.error("pollSession exception: " + ex);
    				destroyEomDbHelper(s.dbh);
    			}
    			continue;
    		}

    		// The slot is reserved under the lock, but the slow login runs outside it, with a
    		// placeholder node whose dbh is still null.
    		synchronized(this) {
    			if(openSessions < params.maxOpenSessions) {
    				openSessions++;
    				pushOnActiveStack(s = new Stack(null));
    			}
    		}
    		if(s != null) {
	    		try {
	    			s.dbh = createEomDbHelper();
	    			return s.dbh;
	    		}
	    		finally {
	    			if(s.dbh == null) {
	    				synchronized(this) {
	    					openSessions--;
	    	    			removeFromActiveStack(s);
	    	    			//	wake a waiting thread so it can try to open a session
	    	    			notify();
	    				}
	    			}
	    		}
    		}

            //  the session pool is at maximum capacity
    		if(maxwaitmillis < 0)
    			return null;

    		// The condition is checked again under the lock, so a release that happened since the
    		// checks above is not missed. Example: with 5000 ms left and a wait that times out
    		// after 5000 ms, the remainder becomes 0, then -1, and the next full pass returns
    		// null; after an early wake at 2000 ms, 3000 ms remain.
    		synchronized(this) {
    			waitingThreads++;
    			log.info("threads waiting for a session: " + waitingThreads);
    			try {
    				long ts = 0;
    				if(maxwaitmillis > 0)
    					ts = System.currentTimeMillis();
    				if(stack == null && openSessions >= params.maxOpenSessions)
    					wait(maxwaitmillis);
    				if(maxwaitmillis > 0) {
    					maxwaitmillis -= System.currentTimeMillis() - ts;
    					if(maxwaitmillis == 0)
    						maxwaitmillis = -1;
    				}
				}
    			catch(Exception ex) {
    				log.error("wait: " + ex);
    			}
    			finally {
    				waitingThreads--;
    			}
    		}
    	}
    }


    /**
     * After destroy starts, it does nothing and leaves the session to the Cleaner. Otherwise it
     * switches an impersonated session back to the original user, then returns the node to the
     * front of the idle list and wakes one waiter and the Cleaner.
     */
    public void releaseEomDbHelper(EomDbHelper dbh) {
    	if(dbh == null)
    		return;

    	if(exiting)
    		return;

       	try {
        	String origuser = ((EomDbHelperImpl)dbh).getOriginalSessionUser();
        	if(origuser != null)
        		EomDb.impersonateUser(dbh.getSession(),origuser);
       	}
       	catch(Exception ex) {
       		log.error("releaseEomDbHelper: ",ex);
       		synchronized(this) {
       			// The count is decremented only when the node was found, so releasing the same
       			// helper twice cannot miscount.
       			if(removeFromActiveStack(dbh) != null) {
       				openSessions--;
       				notify();
       			}
       		}
       		destroyEomDbHelper(dbh);
       		return;
       	}

       	synchronized(this) {
       		Stack s = removeFromActiveStack(dbh);
			if(s != null) {
    			s.next = stack;
    			stack = s;
           		s.timestamp = System.currentTimeMillis();	//	per sapere quando avveniva l'ultimo giro di sessioni
    			try {
    				notify();	//	avvisa se c'e' qualcuno che attende una session
    				if(cleaner != null) {
    					synchronized(cleaner) {
							cleaner.notify();	//	avvisa per la pulizia
						}
    				}
    			}
    			catch(Exception ex) {
    				log.error("push: " + ex);
    			}
			}
			else {
				// The helper was not on the active list, so both lists and the count are left
				// unchanged.
				log.error("release without a previous acquire");
			}
       	}
    }


    /**
     * Snapshot of the active list taken under the lock; an entry is null for a session that is
     * still being created.
     */
    public EomDbHelper[] getAcquiredSessions() {
    	Stack s;
    	List<EomDbHelper> l = new ArrayList<EomDbHelper>();
    	EomDbHelper a[];

    	synchronized(this) {
    		for(s = activeStack; s != null; s = s.next) {
            	l.add(s.dbh);
    		}
    	}

    	a = l.toArray(new EomDbHelper[l.size()]);
    	return a;
    }


    /**
     * Uses its own ORB only for this check and always returns it in finally; any exception, or a
     * ping that fails within 1000 ms, gives false.
     */
    public boolean isRepositoryActive() {
    	ORB orb = orbPool.acquireORB();
    	try {
	        OrbHelper orbh = new OrbHelper(orb);
	        Repository rep = RepositoryHelper.narrow(orbh.resolveNamingPath(params.repositoryBindingPath));
	        return rep != null && EomDb.pingRepository(rep, 1000, true);
    	}
    	catch(Exception ex) {
    		return false;
    	}
    	finally {
    		orbPool.releaseORB(orb);
    	}
    }


    /**
     * Only the first call does any work, since it sets cleaner to null. Waiting acquirers wake and
     * throw ExitingException on their next loop. The join makes sure the Cleaner has closed every
     * session before the ORB pool is destroyed.
     */
    public void destroy() {
    	if(cleaner != null) {
	    	exiting = true;
	    	synchronized(this) {
	    		notifyAll();	//	gia' negli acquire
	    	}
			synchronized(cleaner) {
				cleaner.notify();
			}
	    	try {
	    		cleaner.join();
	    	}
	    	catch(Exception ex) {
	    		log.error("cleaner.join(): " + ex);
	    	}
	    	cleaner = null;
	    	orbPool.destroy();
	    	log.debug("destroy end");
    	}
    }


    /**
     * Runs until `exiting` is set, waking every checkInterval or earlier when notified by release
     * or destroy.
     */
    class Cleaner extends Thread {

		public void run() {
			Stack n;
			try {
				Thread.currentThread().setName("EvmeFen-SessionPool-Cleaner-" + Rt.getThreadId(Thread.currentThread()));
				Session activeSessions[];
				long sessionRefreshDelta = SESSION_REFRESH_INTERVAL;
		    	while(!exiting) {
			        //  close the sessions idle beyond the expiration timeout
		    		n = null;
		    		activeSessions = null;

		    		// Because released sessions are pushed on the front, the nodes from the first
		    		// expired one onward are all expired. Of those, only the last `delta` (the
		    		// oldest) are cut off, so the count never drops below min. Example: with open
		    		// 5, min 3 and three expired, delta is 2, one is skipped, two are detached and
		    		// open becomes 3.
		    		synchronized(SessionPool.this) {
	                	checkActiveStack();
                    	if(openSessions > params.minOpenSessions) {
                    		long ct = System.currentTimeMillis();
                        	n = stack;
                        	Stack prev = null;
                        	while(n != null && ct - n.timestamp <= params.expirableSessionsTimeout) {
                            	prev = n;
                            	n = n.next;
						   	}
                           	int count = 0;
                      		if(n != null && openSessions > params.minOpenSessions) {
                       			for(Stack s = n; s != null; s = s.next)
                               		count++;
                       			int delta = openSessions - params.minOpenSessions;
	                       		while(n != null && count > delta) {
	                       			count--;
	                       			prev = n;
	                       			n = n.next;
	                       		}
                       			if(prev != null)
                               		prev.next = null;
                               	else
                               		stack = null;
                       			openSessions -= count;
                       		}
                       		else
                       			n = null;	//	viene returnato immediatamente in middle e quindi non chiuso
                    	}

                    	// Only the array of active sessions is built under the lock; the requests
                    	// are sent after the lock is released.
                    	if(sessionRefreshDelta <= 0) {
                    		sessionRefreshDelta = SESSION_REFRESH_INTERVAL;
                    		activeSessions = getActiveSessions();	//	sincronizzato; messo qui fuori per agevolare garbage collector
                    	}
		    		}

	            	//	fuori sincronizzato per evitare che sia bloccante; garbage collector agevolato dal null sopra
	            	if(activeSessions != null && activeSessions.length > 0) {
	            		refreshSessions(activeSessions);
	            	}

	            	//	riporta fuori un po' di sessioni inattive
	            	while(n != null) {
	            		destroyEomDbHelper(n.dbh);
	            		n = n.next;
	            	}

	                // Waits on the Cleaner's own monitor, which is the one release and destroy
	                // notify; an early wake still subtracts a full checkInterval from the refresh
	                // countdown.
	                synchronized(this) {
	                	try {
	                		wait(params.checkInterval);
	                	}
	                	catch(Exception ex) {
	                		log.error("cleaner wait: " + ex);
	                	}
	                }
	                sessionRefreshDelta -= params.checkInterval;
		    	}
			}
			catch(Exception ex) {
				log.error("cleaner: ",ex);
			}
			// Both lists are drained under the pool lock, and sessions still in use are closed as
			// well. If the loop ended through an exception while `exiting` was false, no session
			// is closed here.
			if(exiting) {
				//  openSessions e' probabilmente maggiore della somma di stack e activeStack
				log.info("closing sessions: count: " + openSessions);
				synchronized(SessionPool.this) {
					while(stack != null) {
						openSessions--;
						destroyEomDbHelper(stack.dbh);
						stack = stack.next;
					}
					while(activeStack != null) {
						openSessions--;
						destroyEomDbHelper(activeStack.dbh);
						activeStack = activeStack.next;
					}
				}
				log.info("open sessions: " + openSessions);
        	}
			else {
				log.error("!!!!! cleaner abnormal termination");
			}
			log.debug("cleaner end");
		}

    }


    /**
     * The caller must hold the pool lock; the time and thread name feed the report in
     * checkActiveStack.
     */
    void pushOnActiveStack(Stack s) {
    	s.timestamp = System.currentTimeMillis();
    	s.threadName = Thread.currentThread().getName();
    	s.next = activeStack;
    	activeStack = s;
    }


    /**
     * Finds the node by helper identity and unlinks it, or returns null if the helper is not on
     * the list; the caller must hold the pool lock.
     */
    Stack removeFromActiveStack(EomDbHelper dbh) {
    	Stack n = activeStack, prev = null;

    	while(n != null && n.dbh != dbh) {
    		prev = n;
    		n = n.next;
    	}
    	if(n != null) {	//	sempre
			if(prev != null)
				prev.next = n.next;
			else
				activeStack = n.next;
			n.next = null;
    	}

    	return n;
    }


    /**
     * Matches by node identity, because placeholder nodes all have a null dbh and matching by
     * helper could unlink the wrong one.
     */
    Stack removeFromActiveStack(Stack s) {
    	Stack n = activeStack, prev = null;

    	while(n != null && n != s) {
    		prev = n;
    		n = n.next;
    	}
    	if(n != null) {	//	sempre
			if(prev != null)
				prev.next = n.next;
			else
				activeStack = n.next;
			n.next = null;
    	}

    	return n;
    }


    /**
     * Diagnostics only, with no state change; the caller must hold the pool lock.
     */
    void checkActiveStack() {
    	Stack n;
    	int tot = 0;

		for(n = activeStack; n != null; n = n.next) {
			tot++;
		}
		for(n = stack; n != null; n = n.next) {
			tot++;
		}
		if(tot < openSessions) {
			log.error("error: openSessions - actual count > 0, openSessions: " + openSessions + ", actual count: " + tot);
		}

		// Nodes are pushed on the front, so the first one older than 30 s is followed only by
		// older ones, and the last node visited is the oldest.
		if(activeStack != null) {
			long ct = System.currentTimeMillis();
	    	for(n = activeStack; n != null; n = n.next)
	    		if(ct - n.timestamp > 30000)
	    			break;
			if(n != null) {
				int count = 0;
				for(Stack s = n; s != null; s = s.next) {
					count++;
					n = s;
				}
				log.info("sessions active since more than 30 seconds: " + count);
				log.info("older session's elapsed seconds: " + (ct - n.timestamp) / 1000 + ", thread: " + n.threadName);
			}
		}
    }


	/**
	 * Counts in a first pass to size the array, then fills it, skipping placeholder nodes; the
	 * caller must hold the pool lock.
	 */
	Session[] getActiveSessions() {
    	Stack s;
    	int tot = 0;

		for(s = activeStack; s != null; s = s.next)
			if(s.dbh != null)
				tot++;

		Session a[] = new Session[tot];

		tot = 0;
		for(s = activeStack; s != null; s = s.next)
			if(s.dbh != null)
				a[tot++] = s.dbh.getSession();

		return a;
	}


	/**
	 * Sends a oneway request on each session, which does not wait for a reply.
	 */
	void refreshSessions(Session a[]) {
		for(Session s : a)
			if(s != null) {
				try {
					s._request("here_i_am").send_oneway();
				}
				catch(BAD_INV_ORDER ex) {
					// means already executing the same request
				}
				catch(Exception ex) {
					log.error("_request(\"here_i_am\") :",ex);
				}
			}
	}


	/**
	 * Read without the lock, so the value may be momentarily out of date.
	 */
	public int getOpenSessions() {
		return openSessions;
	}

}
