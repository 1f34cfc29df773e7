/*
 * Keeps a bounded pool of CORBA ORBs that callers borrow with acquireORB and hand back with
 * releaseORB. Idle ORBs sit on a LIFO linked list and borrowed ones on a second list. openOrbs
 * counts the nodes of both lists, including a placeholder node reserved while a new ORB is built
 * outside the lock. Once the limit is reached, callers share an active ORB, tracked by a share
 * count. The constructor starts a daemon cleaner that destroys ORBs idle past the timeout, down to
 * the minimum, and destroy() stops it and shuts down every pooled ORB.
 */
package com.evmefen.wa.util;

import java.util.Random;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.omg.CORBA.ORB;

public class OrbPool {

	private static final byte LL_NONE		= 0;
	private static final byte LL_ERROR		= 1;
	private static final byte LL_DEBUG		= 2;
	private static final byte LL_TRACE_ERROR= 3;
	private static final byte LL_TRACE		= 4;
	
	/**
	 * With the level fixed at debug, LOG_ERROR and LOG_DEBUG are true and both trace flags are
	 * false.
	 */
	private static final byte LL = LL_DEBUG;
	
	private static final boolean LOG_ERROR			= LL >= LL_ERROR;
	private static final boolean LOG_DEBUG			= LL >= LL_DEBUG;
	private static final boolean LOG_TRACE_ERROR	= LL >= LL_TRACE_ERROR;
	private static final boolean LOG_TRACE			= LL >= LL_TRACE;
	
	/* log4j log */
	static final Logger 	log = Logger.getLogger( OrbPool.class );
	
	/** min/default number of open orbs */
	private static final int MIN_ORBS	= 0;
	/** max number of open orbs */
	private static final int MAX_ORBS	= 1000;
	/** expirable orbs timeout in seconds */
	private static final int EXPIRABLE_ORBS_TIMEOUT	= 60;
	/** cleaner pause time in seconds */
	private static final int CLEANER_PAUSE_TIME	= 60;
	
	/**
	 *	Orb stack item
	 */
	class Stack {
		Stack next;
		ORB	orb;
		/**
		 * Set on acquire and again on release, so on the idle list it marks when the ORB became
		 * idle; the newest is at the head.
		 */
		long 	timestamp;
		/**
		 * Number of callers holding this ORB: addToActiveOrbs raises it to 1, sharing raises it
		 * further, and each release lowers it.
		 */
		int		shareCount;
		
		Stack( ORB orb ) { this.orb = orb; }
		
		@Override
		public int hashCode() { return orb.hashCode(); }
	}
	
	/** container of idle orb objects */
	Stack	stack;
	/** active orbs */
	Stack	activeStack;
	/** count of orbs in both stack and activeStack objects */
	int					openOrbs;
	/**
	 * Once set, acquireORB throws, releaseORB ignores returns, and the cleaner loop ends and
	 * destroys every ORB.
	 */
	boolean				exiting;
	
	Cleaner				cleaner;
	
	Params	params;
	/** used in case all orb stacks are busy, in this case an existing one is chosen randomly */
	Random	random;
	
	
	/**
	 * OrbPool params class
	 */
	public static class Params {
		int	minOpenOrbs = MIN_ORBS;
		int	maxOpenOrbs = MAX_ORBS;
		/**
		 * Defaults are already in milliseconds, while setParams reads seconds and multiplies by
		 * 1000.
		 */
		int expirableOrbsTimeout = EXPIRABLE_ORBS_TIMEOUT*1000;
		int	checkInterval = CLEANER_PAUSE_TIME*1000;
		String	nameServiceAddress;

		/**
		 * Create new parameter with default values
		 */
		public Params() {}
		/**
		 * create new Params with a parameter string
		 */
		public Params( String params ) { setParams( params ); }
		
		/**
		 * set a parameter string. the string holds up to four numbers, in order:
		 * minOpenOrbs			is the minimum number of orbs opened
		 * maxOpenOrbs			is the maximum number of orbs to open at the same time
		 * expirableOrbsTimeout	is the time in seconds after which an unused orb
		 * 						can be destroyed
		 * checkInterval		is the pause in seconds between two cleaner runs
		 * 
		 * example: 
		 * 		params = "2:10:30:60"
		 * 
		 * @param params	pool prameters to set
		 */
		public void setParams( String params ) {
			if ( params != null && params.length() > 0 ) {
				int[]	numbers = new int[] { 0, 0, 0, 0 };
				
				// Almost any punctuation or whitespace separates the numbers, and a non-numeric
				// token leaves its slot at 0.
				StringTokenizer st = new StringTokenizer( params, ",;:+-_=!/\\| @#\t\n\r" ); 
				int tokens = st.countTokens(); 
				
				for ( int j=0; j<numbers.length && st.hasMoreTokens(); j++ )
					try { numbers[j] = Integer.parseInt( st.nextToken() ); } 
					catch ( Exception ex ) {}
				
				if ( tokens > 0 && numbers[0] >= 0 ) minOpenOrbs = numbers[0];
				// A max below the min is ignored and the previous max kept.
				if ( tokens > 1 && numbers[1] >= minOpenOrbs ) maxOpenOrbs = numbers[1];
				if ( tokens > 2 && numbers[2] > 0 ) expirableOrbsTimeout = numbers[2];
				else expirableOrbsTimeout = EXPIRABLE_ORBS_TIMEOUT;
				// Only exactly four tokens set the interval; any other count uses the 60-second
				// default, which is scaled below like a parsed value. For example "2:10:30:60"
				// gives min 2, max 10, timeout 30000 ms and interval 60000 ms.
				if ( tokens == 4 ) checkInterval = numbers[3];
				else checkInterval = CLEANER_PAUSE_TIME;
				
				if ( maxOpenOrbs == 0 ) maxOpenOrbs = 1;
				if ( checkInterval < 1 ) checkInterval = 1;
				expirableOrbsTimeout *= 1000;
				checkInterval *= 1000;
			}
		}
		
		public void setNameServiceAddress( String nameServiceAddress ) { 
			this.nameServiceAddress = nameServiceAddress; 
		}
	};
	
	public OrbPool() { this(null); }
	
	public OrbPool( Params params ) {
		if ( params != null ) this.params = params;
		else this.params = new Params();
		
		if ( LOG_DEBUG ) log.debug( "OrbPool" );
		
		cleaner = new Cleaner();
		cleaner.setDaemon( true );
		cleaner.start();	
	}

	class Cleaner extends Thread {
		@Override
		public void run() {
			try {
				Thread.currentThread().setName( "EvmeFen-OrbPool-Cleaner-" + Rt.getThreadId( Thread.currentThread() ) );

				while ( !exiting ) {
					Stack node = null;
					
					synchronized ( OrbPool.this ) {
						if ( openOrbs > params.minOpenOrbs ) {
							/* skip the idle orbs released within the expiration timeout */
							long currentTime = System.currentTimeMillis();
						
							node = stack;
							Stack prev = null;
							
							// The idle list is newest first, so this stops at the first expired
							// node, and every node after it is older and expired too.
							for ( ; node != null && (currentTime - node.timestamp) <= params.expirableOrbsTimeout; node = node.next ) prev = node;
							
							int count = 0;
							if ( node != null && openOrbs > params.minOpenOrbs ) {
								for ( Stack s=node; s != null; s=s.next ) ++count;
								
								int delta = openOrbs - params.minOpenOrbs;
								
								// Only delta ORBs may go without dropping below the minimum, so
								// the newest expired ones are kept. Example: open 5, min 3 and
								// three expired gives delta 2, so one is skipped and the last two
								// are cut off.
								for ( ; node != null && count > delta; node = node.next ) { --count; prev = node; }
							
								if ( prev != null ) prev.next = null;
								else OrbPool.this.stack = null;
								
								openOrbs -= count;
							} else node = null;
						}
					}
					
					/* destroy expired orbs */
					for ( ; node != null; node = node.next ) destroyORB( node.orb );
					
					/* wait for next cleaner cycle */
					synchronized ( this ) { 
						// Besides the interval timeout, releaseORB and destroy wake the cleaner
						// early through notify.
						try { this.wait( params.checkInterval ); } 
						catch ( Exception ex ) { log.error( "cleaner wait: " + ex ); } 
					} 
				}
				
			} catch ( Exception ex ) {
				log.error( "cleaner: ", ex );
			}
			
			if ( exiting ) {
				log.info( "closing orbs: count: " + openOrbs );
				
				synchronized ( OrbPool.this ) {
					Stack s = stack;
					// Both lists are walked under the pool lock, so no acquire or release can
					// relink them meanwhile.
					while ( stack != null ) { --openOrbs; destroyORB( stack.orb ); stack = stack.next; }
					while ( activeStack != null ) { --openOrbs; destroyORB( activeStack.orb ); activeStack = activeStack.next; }
					if ( LL_ERROR <= LL ) { 
						log.info( "open orbs: " + openOrbs );
					}
				} 

			} else { 
				if ( LOG_ERROR ) log.error( "cleaner abnormal termination!" ); 
			}
			
			if ( LOG_DEBUG ) log.debug( "cleaner end" );
		}
	}
	
	private void destroyORB( ORB orb ) {
		if ( orb != null ) try { 
			// Shutting down with wait set to true blocks until pending requests finish before the
			// ORB is destroyed.
			orb.shutdown( true );
			Thread.sleep( 5 );
			orb.destroy(); 
		}
		catch ( Exception ex ) { log.error( "destroyORB: " + ex ); }
	}
	
	public ORB acquireORB() {
		while ( true ) {
			if ( exiting ) {
				log.warn( "exiting" );
				throw new RuntimeException( "exiting" );
			}
			synchronized ( this ) {
				// An idle ORB is reused first; popping from the head takes the most recently
				// released one.
				if ( stack != null ) {
					Stack s = stack; 
					stack = stack.next; s.next = null;
					addToActiveOrbs( s );
					return s.orb;
				}
			}
			Stack newStack = null;
			Stack waitFor = null;
			synchronized ( this ) {
				if ( openOrbs >= params.maxOpenOrbs ) {
					if ( random == null ) random = new Random( System.currentTimeMillis() );
					
					/* pool is full: share a randomly chosen active orb */
					int i = random.nextInt( openOrbs );
					for ( Stack s=activeStack; s != null; s=s.next, i-- ) {
						if ( i == 0 ) { 
							// A null orb marks a placeholder whose ORB is still being created, so
							// the caller waits on that node instead of sharing it.
							if ( s.orb != null ) { s.shareCount++;  return s.orb; }
							waitFor = s;
							break;
						}
					}
				} else { openOrbs++; addToActiveOrbs( newStack = new Stack( null ) ); }
			}
			if ( waitFor != null ) {
				synchronized ( waitFor ) {
					if ( waitFor.orb == null ) try { waitFor.wait( 10 ); } catch ( InterruptedException ex ) {}
				}
				continue;
			}
			if ( newStack != null ) {
				synchronized ( newStack ) { 
					try { 
						// Waking the node's waiters lets callers that picked this placeholder
						// retry and share the new ORB.
						newStack.orb = OrbHelper.createOrb( params.nameServiceAddress ); 
						newStack.notifyAll();
						return newStack.orb;
					} 
					catch ( Exception ex ) { log.error( "orb creation error: ", ex ); }
				}
				// On failure the reservation is undone and waiters are woken so they stop waiting
				// on a node that will never get an ORB.
				synchronized ( this ) { --openOrbs; removeFromActiveOrbs( newStack ); }
				
				synchronized ( newStack ) { newStack.notifyAll(); }
				throw new RuntimeException( "cannot create a new ORB" );
			}
			synchronized ( this ) { try { this.wait( 10 ); } catch ( Exception ex ) { log.error( "wait: " + ex ); } }
		}
	}
	
	public void releaseORB( ORB orb ) {
		if ( orb != null ) { 
			if ( exiting ) return;
			synchronized ( this ) { 
				// The node moves back to the idle list only when its last sharer releases it; an
				// ORB the pool does not know is ignored.
				Stack s = removeFromActiveOrbs( orb );
				if ( s != null ) {
					s.next = stack;
					// The release time is what the cleaner later compares with the expiration
					// timeout.
					stack = s; stack.timestamp = System.currentTimeMillis();
					try { 
						this.notifyAll(); 
						if ( cleaner != null ) synchronized ( cleaner ) { cleaner.notify(); }
					} catch ( Exception ex ) { log.error( "push: " + ex ); } 
				}
			}
		}
	}

	public void destroy() { 
		exiting = true;
		// Waking blocked callers makes them see the exiting flag and throw.
		synchronized ( this ) { notifyAll(); } /* notify to each waiting acquireORB */
		
		/* destroy the cleaner thread */
		if ( cleaner != null ) {
			synchronized ( cleaner ) { cleaner.notify(); }
			// Joining makes destroy return only after the cleaner has destroyed every ORB.
			try { cleaner.join(); } catch ( Exception ex ) { log.error( "cleaner.join(): " + ex ); }
			cleaner = null;
		}
		
		log.debug( "destroy end" );
	}
	
	private void addToActiveOrbs( Stack s ) {
		/* add to activeOrbs array */
		s.timestamp = System.currentTimeMillis(); /* used in debug */
		s.shareCount++;
		s.next = activeStack; 
		activeStack = s; 
	}
	
	Stack removeFromActiveOrbs( ORB orb ) { 
		Stack node = activeStack;
		Stack prev = null; 
		while ( node != null ) {
			if ( node.orb != orb ) { prev = node; node = node.next; continue; }
			// The post-decrement compares the old count. Example: with 3 sharers the count drops
			// to 2 and the node stays linked; with 1 it drops to 0, and addToActiveOrbs brings it
			// back to 1 later.
			if ( node.shareCount-- > 1 ) node = null;
			break;  
		} if ( node != null ) {
			if ( prev != null ) prev.next = node.next; 
			else activeStack = node.next; 
			node.next = null; 
		}  
		return node;
	}
	
	private Stack removeFromActiveOrbs( Stack s ) { 
		Stack node = activeStack;
		Stack prev = null; 
		while ( node != null ) {
			if ( node != s ) { prev = node; node = node.next; continue; }
			// Same share-count rule as the ORB-based overload, but the node is matched by
			// identity, which also finds placeholders whose orb is still null.
			if ( node.shareCount-- > 1 ) node = null;
			break;  
		} if ( node != null ) {
			if ( prev != null ) prev.next = node.next; 
			else activeStack = node.next; 
			node.next = null; 
		}  
		return node;
	}
	
	private void checkActiveOrbs() {
		int i = 0; for ( Stack node=activeStack; node != null; ++i, node=node.next );
		int j = 0; for ( Stack node=stack; node != null; ++j, node=node.next );
		// Logs when openOrbs is larger than the nodes actually linked in the two lists.
		if ( (i+j) < openOrbs ) log.error( "error: openOrbs - count > 0: " + (openOrbs - (i+j)) );
		
		if ( activeStack != null ) {
			long currentTime = System.currentTimeMillis();
			
			int count = 0;
			// Counts active ORBs acquired more than 30 seconds ago, using the timestamp set by
			// addToActiveOrbs.
			for ( Stack node=activeStack; node != null; node=node.next )  
				if ( (currentTime - node.timestamp) > (30L*1000L) ) ++count;
			
			if ( count > 0 ) log.info( "orb objects active since more than 60 seconds: " + count );
		}
	}
}
