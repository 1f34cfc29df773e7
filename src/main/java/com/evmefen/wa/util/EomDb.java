/*
 * Wraps one CORBA session to an EOM repository and offers many static helpers for working with it.
 * Constructors set some of repository, session, ORB and cache context. The getters fill in the
 * rest on first use, mostly through resolve, which caches initial references by name. The path
 * helpers walk the repository's file system one segment at a time and can create missing folders
 * and files. Other helpers convert object and universal ids between bytes and text, assemble
 * object metadata as XML, and move content in chunks of at most 256 KB. beginExclusiveDbAccess and
 * endExclusiveDbAccess must be called in pairs on the same thread; they count re-entry and lock on
 * the session id.
 */
package com.evmefen.wa.util;

import EOM.ApplicationVersion;
import EOM.ContentChanged;
import EOM.DuplicatedName;
import EOM.Engine;
import EOM.Entity;
import EOM.Factory;
import EOM.FactoryHelper;
import EOM.File;
import EOM.FileFormatHelper;
import EOM.FileHelper;
import EOM.FileInfoInput;
import EOM.FileInfoInputHelper;
import EOM.FileSystemAdmin;
import EOM.FileSystemAdminHelper;
import EOM.FileSystemObject;
import EOM.FileSystemObjectHelper;
import EOM.FileVersionHelper;
import EOM.Folder;
import EOM.FolderHelper;
import EOM.Format;
import EOM.FormatItem;
import EOM.InvalidForContainer;
import EOM.InvalidName;
import EOM.InvalidPath;
import EOM.InvalidStatus;
import EOM.InvalidStatusData;
import EOM.InvalidStatusNotCompliant;
import EOM.InvalidTicketData;
import EOM.InvalidType;
import EOM.InvalidURI;
import EOM.InvalidURIScheme;
import EOM.LinkAdmin;
import EOM.LinkAdminHelper;
import EOM.ObjectAdmin;
import EOM.ObjectAdminHelper;
import EOM.ObjectInfo;
import EOM.ObjectItem;
import EOM.ObjectLocked;
import EOM.ObjectLockedByMe;
import EOM.ObjectNotFound;
import EOM.ObjectNotLocked;
import EOM.ObjectType;
import EOM.ObjectTypeAdmin;
import EOM.ObjectTypeAdminHelper;
import EOM.PermissionDenied;
import EOM.ReadFormat;
import EOM.RelationshipAdmin;
import EOM.RelationshipAdminHelper;
import EOM.Repository;
import EOM.RepositoryAdmin;
import EOM.RepositoryAdminHelper;
import EOM.RepositoryError;
import EOM.RepositoryHelper;
import EOM.RepositoryPackage.InvalidLogin;
import EOM.Resolver;
import EOM.ScriptError;
import EOM.Session;
import EOM.SessionHelper;
import EOM.TaskAdmin;
import EOM.TaskAdminHelper;
import EOM.TaskItem;
import EOM.TaskItemIteratorHolder;
import EOM.TaskItemsHolder;
import EOM.TicketNotFound;
import EOM.User;
import EOM.Utils;
import EOM.Version;
import EOM.VersionItem;
import EOM.VersionableContent;
import EOM.Workflow;
import EOM.WorkflowAdmin;
import EOM.WorkflowAdminHelper;
import EOM.WorkflowStep;
import EOM.WriteFormat;
import EOM.WriteOutOfBounds;
import EOM._Object;
import EOM._ObjectHelper;

import com.evmefen.css.PageAccessories;
import com.evmefen.css.StyleConverterForWeb;
import com.evmefen.eom.EomEntityResolver;
import com.evmefen.eom.events.PushPullBuffer;
import com.evmefen.eom.metadata.Metadata;
import com.evmefen.wa.render.WebTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.omg.CORBA.Any;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EomDb {
	
	/**
	 * Plain result holder filled by splitPath; folder keeps the trailing separator.
	 */
	public static class FolderFilePair {
		public String folder;
		public String file;
	}
	
	/**
	 * Splits at the last separator, and the folder part keeps it: "a/b/c.xml" with '/' gives
	 * folder "a/b/" and file "c.xml". Without a separator pos is -1, so folder is "" and file is
	 * the whole path. A null path leaves fp untouched and returns it as passed.
	 */
	public static FolderFilePair splitPath(String path, char sep, FolderFilePair fp) {
		if( path != null) {
			int pos = path.lastIndexOf(sep);
			fp.folder = path.substring(0, pos + 1);
			fp.file = path.substring(pos + 1);
		}
		return fp;
	}

	/**
	 * Uses a new holder, so for a null path both fields come back null.
	 */
	public static FolderFilePair splitPath(String path, char sep) {
		FolderFilePair fp = new FolderFilePair();
		return splitPath(path, sep, fp);
	}

	/**
	 * The first answer is cached for the life of this instance. The repository may itself be
	 * resolved through the session on that first call.
	 */
	public ApplicationVersion getRepositoryVersion() throws PermissionDenied, ObjectNotFound, RepositoryError {
		if (repositoryVersion == null)
			repositoryVersion = getRepository().get_version();
		return repositoryVersion;
	}
	
    public EomCacheContext getEomCacheContext() {
            return cacheContext;
    }
    
    /**
     * A cache context's resolver wins; an EomEntityResolver bound to this instance is built only
     * when there is no cache context. If the context returns null, the field stays null and the
     * next call asks the context again.
     */
    public EntityResolver getEntityResolver() {
    	if(entityResolver == null && cacheContext != null)
			entityResolver = cacheContext.getEntityResolver();
    	else if(entityResolver == null)
    		entityResolver = new EomEntityResolver(this);
    	return entityResolver;
    }

    /**
     * Takes the session from the cache context only while none is set; returns null when neither
     * source has one.
     */
    public Session getSession() {
            if(session == null && cacheContext != null)
                    session = cacheContext.getSession();
            return session;
    }

	/**
	 * Caches both the User and its name, so later calls make no remote call. getSession is called
	 * first so that a session held only by the cache context is copied into the field before
	 * myself() is used.
	 */
	public String getUserName() throws RepositoryError, PermissionDenied {
		if(userName == null){
			if(user == null) {
				if(session == null)
					getSession();
				user = session.myself();
			}
			userName = user.get_name();
		}
		return userName;
	}

	/**
	 * Same lazy lookup as getUserName but returns the User object itself.
	 */
	public User getUser() throws RepositoryError{
		if(user == null) {
			if(session == null)
				getSession();
			user = session.myself();
		}
		return user;
	}
	
    /**
     * One ORB shared by every instance, built by OrbHelper at most once under the class lock; the
     * second null check stops two threads that both saw null from building two ORBs.
     */
    public ORB getStaticOrb() {
        if(staticOrb == null) {
            synchronized(EomDb.class) {
                if(staticOrb == null)
                    staticOrb = OrbHelper.createOrb();				
            }
        }
        return staticOrb;
    }
    
    /**
     * Precedence is the ORB already set (by constructor or setOrb), then the cache context's ORB,
     * then the shared static ORB; the first one found is kept.
     */
    public ORB getOrb() {
        if(orb == null && cacheContext != null)
            orb = cacheContext.getOrb();
        else if(orb == null)
            orb = getStaticOrb();
        return orb;
    }

    /**
     * Replaces the ORB used afterwards by stringToObject, create_any calls and the
     * replace...SessionId helpers.
     */
    public void setOrb(ORB orb) {
        this.orb = orb;
    }
  
	 public EomDb(Repository repository) {
        this.repository = repository;
    }
 
	 public EomDb(Resolver resolver) {
	     repository = resolver.getRepository();
	     orb = resolver.getORB();
	 }
	 
	 /**
	  * The IOR is decoded with the shared static ORB; a null IOR leaves the session null, so
	  * isValid returns false.
	  */
	 public EomDb(String sessionIor) {
		 if(sessionIor != null)
			 session = SessionHelper.narrow(getStaticOrb().string_to_object(sessionIor));
	 }

	 /**
	  * The given ORB both decodes the IOR and is kept for later calls.
	  */
	 public EomDb(ORB orb, String sessionIor) {
		 this.orb = orb;
		 session = SessionHelper.narrow(orb.string_to_object(sessionIor));
	 }
	 
	 public EomDb(Session session) {
		 this.session = session;
	 }

    /**
     * Decodes the session IOR with the resolver's ORB, which is also stored.
     */
    public EomDb(Resolver resolver, String sessionIor) {
    	repository = resolver.getRepository();
    	orb = resolver.getORB();
        session = SessionHelper.narrow(orb.string_to_object(sessionIor));
    }
 
    /**
     * The repository is given, but the session IOR is decoded with the shared static ORB.
     */
    public EomDb(Repository repository, String sessionIor) {
        this.repository = repository;
        session = SessionHelper.narrow(getStaticOrb().string_to_object(sessionIor));
    }

    public EomDb(Session session, Folder fsroot) {
        this.session = session;
        this.fsroot = fsroot;
    }

    public EomDb(Resolver resolver, Session session, Folder fsroot) {
      	orb = resolver.getORB();
        repository = resolver.getRepository();
        this.session = session;
        this.fsroot = fsroot;
    }
    public EomDb(Repository repository, Session session, Folder fsroot) {
        this.repository = repository;
        this.session = session;
        this.fsroot = fsroot;
    }
    
	public void setWebTypes(WebTypes webTypes) {
		this.webTypes = webTypes;
	}

    /**
     * Filled from the cache context only when nothing was set through setWebTypes.
     */
    public WebTypes getWebTypes() {
    	if(webTypes == null && cacheContext != null)
    		webTypes = cacheContext.getWebTypesImpl();
    	return webTypes;
    }

	/**
	 * Passes null as the last login argument; login failures come back as InvalidLogin or
	 * RepositoryError.
	 */
	public static Session login(Repository repository, String user, String passwd, String applicationKey) throws InvalidLogin, RepositoryError {
    	return repository.login(user, passwd, applicationKey, null);
    }
    
    /**
     * use login(Repository,String,String,String)
     * @param repository
     * @param user
     * @param passwd
     * @return
     * @throws InvalidLogin
     * @throws RepositoryError
     */
    @Deprecated
	public static Session login(Repository repository, String user, String passwd) throws InvalidLogin, RepositoryError {
    	// Same as the four-argument form with an empty application key.
    	return login(repository, user, passwd, "");
    }
    
	public static Session login(Resolver resolver, String user, String passwd, String applicationKey) throws InvalidLogin, RepositoryError {
    	return login(resolver.getRepository(), user, passwd, applicationKey);
    }
    
    /**
     * use login(Resolver,String,String,String)
     * @param resolver
     * @param user
     * @param passwd
     * @return
     * @throws InvalidLogin
     * @throws RepositoryError
     */
    @Deprecated
	public static Session login(Resolver resolver, String user, String passwd) throws InvalidLogin, RepositoryError {
    	return login(resolver.getRepository(), user, passwd, "");
    }

    /**
     * use EomDb(String,String,String,String)
	 * @deprecated
     * @param eomRepositoryIORFilePath
     * @param loginName
     * @param loginPassword
     * @throws IOException
     * @throws InvalidLogin
     * @throws RepositoryError
     */
    @Deprecated
    public EomDb(String eomRepositoryIORFilePath, String loginName, String loginPassword) throws IOException, InvalidLogin, RepositoryError {
    	this(eomRepositoryIORFilePath, loginName, loginPassword, "");
    }
    
    public EomDb(String eomRepositoryIORFilePath, String loginName, String loginPassword, String applicationKey) throws IOException, InvalidLogin, RepositoryError {
        // Reads an IOR string from a file, decodes it with the shared static ORB and logs in. A
        // read or login failure propagates, so no instance is built.
        repository = RepositoryHelper.narrow(getStaticOrb().string_to_object(OrbHelper.getIORFromFile(eomRepositoryIORFilePath)));
        session = login(repository, loginName, loginPassword, applicationKey);
    }

    /**
     * use EomDb(Repository,String,String,String)
     * @deprecated
     * @param repository
     * @param loginName
     * @param loginPassword
     * @throws InvalidLogin
     * @throws RepositoryError
     */
    @Deprecated
	public EomDb(Repository repository, String loginName, String loginPassword) throws InvalidLogin, RepositoryError {
    	this.repository = repository;
    	session = login(repository, loginName, loginPassword, "");
    }
    
	public EomDb(Repository repository, String loginName, String loginPassword, String applicationKey) throws InvalidLogin, RepositoryError {
    	this.repository = repository;
    	session = login(repository, loginName, loginPassword, applicationKey);
    }
    
    /**
     * Takes both the current session and the repository from the engine.
     */
    public EomDb(Engine e) {
        session = e.getCurrentSession();
		repository = e.getRepository();
    }
    
    /**
     * Everything else (session, ORB, resolver, web types) is then drawn lazily from this context.
     */
    public EomDb(EomCacheContext cacheContext) {
    	this.cacheContext = cacheContext;
    }

    /**
     * Only checks that a session reference exists, after trying the cache context; it makes no
     * remote call. Use probe to check that the server answers.
     */
    public boolean isValid() { 
		if(session == null)
			getSession();
		return session != null; 
	}
    
    public void release() {
    	release(session);
    }
    
    /**
     * Sends a one-way "destroy" request and waits for no reply. The session field is not cleared,
     * so later calls still use the old reference.
     */
    public static void release(Session session) {
         if (session != null)
         {
             Request req = session._request("destroy");
             req.send_oneway();
         }    	
    }
    
    /**
     * Polls session
     * @return true if succeeds, false else
     */
    public boolean probe() {
    	// Default wait of one second.
    	return probe(1000L);
    }

    /**
     * Any exception, including one raised by the server, is logged and turned into false; a null
     * session also gives false.
     */
    public boolean probe(long millis) {
        if(session != null)
            try { return pollSession(session, millis); } catch(Exception ex) { log.error("probe: " + ex); }
        return false;
	}

    public boolean pollSession(long millis) throws Exception {
            return pollSession(session, millis, true);
    }

    public boolean pollSession(long millis, boolean logErrors) throws Exception {
            return pollSession(session, millis, logErrors);
    }

	public static boolean pollSession(Session session, long millis) throws Exception {
		return pollSession(session, millis, true);
	}
	
	/**
	 * Sends "here_i_am" as a deferred request and polls it, sleeping 10 ms between polls. The wait
	 * is counted only in sleep steps, so millis 1000 allows about 100 sleeps, and real time can
	 * run longer by the time spent in the polls themselves. Returns false on timeout and true when
	 * a reply came back. An exception carried in the reply is rethrown, not returned.
	 */
	public static boolean pollSession(Session session, long millis, boolean logErrors) throws Exception {
        long w = 10;
        if(session != null) {
            Request req = session._request("here_i_am");
            req.send_deferred();
            long l = 0;
            boolean b;
            while(!(b = req.poll_response())) {
				if(l < millis) {
				    // An interrupted sleep is only logged; the loop goes on and still counts the
				    // step.
				    try { Thread.sleep(w); } catch(Exception ex) { if(logErrors) log.error("sleep exception: " + ex); }
				    l += w;
				} else
				    break;
            }
            if (b) {
            	// The reply has to be fetched before env() holds any exception the server sent
            	// back.
            	req.get_response();
            	Environment env = req.env();
            	if (env != null && env.exception() != null) {
                        if(logErrors)
                            log.debug("session (hex id: " + Integer.toHexString(new IOR(session).getEomObjectId().getSessionId()) + ") here_i_am exception: " + env.exception());
                        throw env.exception();
            	}
            } else if(logErrors)
                    log.debug("here_i_am timeout (" + millis + " ms)");
            return b;
		} else
			return false;
	}
	
    public static Session copySession(Session session) throws RepositoryError {
    	return copySession(session, true);
    }
    
	/**
	 * A failed copy is rethrown in every case; showError only controls whether it is logged first.
	 */
	public static Session copySession(Session session, boolean showError) throws RepositoryError {
        try {
        	return session.copy();
        } catch(RepositoryError ex) {
        	if(showError)
        		log.error("session copy: " + getError(ex));
            throw ex;
        }
	}
	
	/**
	 * Decodes with getOrb, so a cache context's ORB is used when there is one.
	 */
	public _Object stringToObject(String ior) {
		return _ObjectHelper.narrow(getOrb().string_to_object(ior));
	}
	
	/**
	 * A stub already knows the ORB that made it, so that ORB encodes it; other objects fall back
	 * to getOrb.
	 */
	public String objectToString(org.omg.CORBA.Object o) {
        ORB orb;
        if(o instanceof org.omg.CORBA.portable.ObjectImpl)
                orb = ((org.omg.CORBA.portable.ObjectImpl)o)._orb();
        else
                orb = getOrb();
        return orb.object_to_string(o);
	}

	public String getIOR() {
		return objectToString(session);
	}
	
	/**
	 * Parsed once from the session's IOR string at first call and reused afterwards, even if the
	 * session field is later replaced.
	 */
	public IOR getIORObj() {
		if(ior == null)
			ior = new IOR(getIOR());
		return ior;
	}
	
	/**
	 * Detects a bundle by a type id containing "/Bundle:" past its first character; a null
	 * reference is not a bundle.
	 */
	public boolean isBundle(org.omg.CORBA.Object o) {
	        if(o != null) {
	    		IOR ior = new IOR(o);
	    		return ior.getTypeId().indexOf("/Bundle:") > 0;
	        }
	        return false;
	}
	
	public static String getRepositoryName(RepositoryAdmin ra) throws PermissionDenied, RepositoryError {
		return ra.get_repository_name();
	}
	
	public static String getRepositoryBaseUri(RepositoryAdmin ra) throws PermissionDenied, RepositoryError {
		return ra.get_base_uri();
	}
	
	// synchronized session access

	private Integer getSessionIdObj() {
		// The session id is taken from the session's IOR and cached. It stays null while there is
		// no session, and exclusive access then fails.
		if(session == null)
			getSession();
		if(sessionIdObj == null && session != null)
			sessionIdObj = new Integer(new IOR(session).getEomObjectId().getSessionId());
		return sessionIdObj;
	}
	
	/**
	 * Returns 0 when there is no session.
	 */
	public int getSessionId() {
		if(sessionIdObj == null)
			getSessionIdObj();
		if(sessionIdObj != null)
			return sessionIdObj.intValue();
		else
			return 0;
	}

	public void beginExclusiveDbAccess() {
		beginExclusiveDbAccessImpl(false);
	}
	
	public boolean beginExclusiveDbAccessNoWait() {
		return beginExclusiveDbAccessImpl(true);
	}
	
	/**
	 * Re-entrant per thread. If the current thread already holds the lock, only the count goes up.
	 * Otherwise Locker locks on the session id, either waiting or not. On success the thread is
	 * recorded and the count starts at 1. Example: begin, begin, end, end gives counts 1, 2, 1, 0,
	 * and Locker is unlocked only at 0. Without a session id it returns false, so
	 * beginExclusiveDbAccess then quietly does nothing.
	 */
	private boolean beginExclusiveDbAccessImpl(boolean noWait) {
		if(sessionIdObj == null)
			getSessionIdObj();
		if(log.isTraceEnabled())
			log.trace("@+++++ " + sessionIdObj + " : beginExclusiveDbAccessImpl: count: " + lockCount + ", isLockerThread: " + (lockerThread == Thread.currentThread()) + ", noWait: " + noWait);
		if(sessionIdObj != null) {
			Thread t;
			if(lockerThread == (t = Thread.currentThread())) {
				lockCount++;
				return true;
			} else {
				boolean locked;
				if(noWait)
					locked = Locker.lockNoWait(sessionIdObj);
				else
					locked = Locker.lock(sessionIdObj);
				if(locked) {
					lockerThread = t;
					lockCount = 1;
				}
				return locked;
			}
		} else
			return false;
	}
	
	/**
	 * Only the thread that took the lock may release it. A call from another thread, or an
	 * unmatched call, is logged as an error and changes nothing.
	 */
	public void endExclusiveDbAccess() {
		if(log.isTraceEnabled())
			log.trace("@----- " + sessionIdObj + " : endExclusiveDbAccess: count: " + lockCount + ", isLockerThread: " + (lockerThread == Thread.currentThread()));
		if(sessionIdObj != null && lockerThread == Thread.currentThread()) {
			if(lockCount > 0) {
				if(--lockCount == 0) {
					lockerThread = null;
					Locker.unlock(sessionIdObj);
				}
			} else
				log.error("@==== error 0: endExclusiveDbAccess");
		} else
			log.error("@==== error 1: endExclusiveDbAccess");
	}
	
	/**
     * use login(String,String,String)
     * @param user
     * @param password
     * @return
     * @throws InvalidLogin
     * @throws RepositoryError
     */
    @Deprecated
	public boolean login(String user, String password) throws InvalidLogin, RepositoryError {
    	// Needs a known repository; without one it keeps the old session but still returns true.
    	// Login failures surface only as exceptions.
    	if(repository != null)
    		session = login(repository, user, password, "");
		return true;	
    }
    
	/**
	 * Replaces the session field, which also changes the reference used by later resolve calls not
	 * yet cached.
	 */
	public boolean login(String user, String password, String applicationKey) throws InvalidLogin, RepositoryError {
    	if(repository != null)
    		session = login(repository, user, password, applicationKey);
		return true;	
    }
	
	
	/**
	 * Fills the session from the cache context first; without a session the call does nothing.
	 */
	public void setClientInfo(String computer, String application) throws RepositoryError {
		if(session == null)
			getSession();
		setClientInfo(session, computer, application);
	}
	
	public static void setClientInfo(Session session, String computer, String application) throws RepositoryError {
		if(session != null)
			session.set_client_info(computer, application);	
	}
	
	/**
	 * Looks in the per-instance cache first, then asks the session and caches the answer under the
	 * same name, so every later lookup of that name skips the remote call. Each of the three
	 * checked failures is logged with the name and rethrown. Null is returned when there is no
	 * session.
	 */
	public _Object resolve(String wellKnownObjectName) throws PermissionDenied, ObjectNotFound, RepositoryError {
		Object o;
		if(initialRereferenceMap != null && ((o = initialRereferenceMap.get(wellKnownObjectName)) != null))
			return (_Object)o;
		if(session == null)
			getSession();
		if(session != null) {
			try {
				_Object _o = session.resolve_initial_references(wellKnownObjectName); 
				if(initialRereferenceMap == null)
					initialRereferenceMap = new HashMap();
				initialRereferenceMap.put(wellKnownObjectName, _o);
				return _o;
			}
            catch(PermissionDenied ex) { 
            	log.error("resolve_initial_references for: \"" + wellKnownObjectName + "\" : " + getError(ex));
            	throw ex;
            }
            catch(ObjectNotFound ex) { 
            	log.error("resolve_initial_references for: \"" + wellKnownObjectName + "\" : " + getError(ex));
            	throw ex;
            }
            catch(RepositoryError ex) { 
            	log.error("resolve_initial_references for: \"" + wellKnownObjectName + "\" : " + getError(ex));
            	throw ex;
            }
		}
		return null;
	}

	// For browsing
	public Repository getRepository() throws PermissionDenied, ObjectNotFound, RepositoryError {
		if(repository != null)
			return repository;
		return repository = RepositoryHelper.narrow(resolve("Repository"));
	}
	
	public FileSystemAdmin getFileSystemAdmin() throws PermissionDenied, ObjectNotFound, RepositoryError {
		if(fsa != null)
			return fsa;
		return fsa = FileSystemAdminHelper.narrow(resolve("FileSystemAdmin"));
	}
	
	/**
	 * The root comes from the FileSystemAdmin unless a constructor supplied it.
	 */
	public Folder getFileSystemRoot() throws PermissionDenied, ObjectNotFound, RepositoryError {
		if(fsroot != null)
			return fsroot;
		FileSystemAdmin fsa;
		if((fsa = getFileSystemAdmin()) != null)
			return fsroot  = fsa.get_root(); 
		return null;
	}

	public RepositoryAdmin getRepositoryAdmin() throws PermissionDenied, ObjectNotFound, RepositoryError {
		if(ra != null)
			return ra;
		return ra = RepositoryAdminHelper.narrow(resolve("RepositoryAdmin"));
	}

	public RelationshipAdmin getRelationshipAdmin() throws PermissionDenied, ObjectNotFound, RepositoryError {
		if(relationshipAdmin != null)
			return relationshipAdmin;
		return relationshipAdmin  = RelationshipAdminHelper.narrow(resolve("RelationshipAdmin"));
	}

	public ObjectTypeAdmin getObjectTypeAdmin() throws PermissionDenied, ObjectNotFound, RepositoryError {
		if(ota != null)
			return ota;
		return ota = ObjectTypeAdminHelper.narrow(resolve("ObjectTypeAdmin"));
	}

	public LinkAdmin getLinkAdmin() throws PermissionDenied, ObjectNotFound, RepositoryError {
		if(linka != null)
			return linka;
		return linka = LinkAdminHelper.narrow(resolve("LinkAdmin"));
	}

	/**
	 * Reads the whole content in one call; returns null when the narrow yields null.
	 */
	public byte[] getContentByPath(FileSystemObject fso) throws PermissionDenied, RepositoryError {
		File f;
		if((f = FileHelper.narrow(fso)) != null) 
			return f.read_all();
		return null;
	}

    /**
     * A null or empty path gives null. Unlike getFileByPath, InvalidPath from a bad path
     * propagates to the caller.
     */
    public byte[] getContentByPath(String path) throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidPath {
        if(path != null && path.length() > 0) {
            Folder fsroot = getFileSystemRoot();
            FileSystemObject fso;
            File f;
            if(fsroot != null)
                if((fso = Utils.getObjectWithPath(fsroot, path)) != null)
                    if((f = FileHelper.narrow(fso)) != null)
                        return f.read_all();
        }
        return null;
    }
    
	/**
	 * A null folder means the file system root. A path that does not resolve gives null instead of
	 * InvalidPath.
	 */
	public File getFileByPath(String path, Folder fsroot) throws PermissionDenied, ObjectNotFound, RepositoryError {
	    try {
                if(fsroot == null)
                    fsroot = getFileSystemRoot();
                if(fsroot == null)
                	return null;
                return FileHelper.narrow(Utils.getObjectWithPath(fsroot, path));	    
	    }
	    catch(InvalidPath ex) {
	        return null;
	    }
	}
	
	/**
	 * Same lookup from the root, but any object type is returned, and InvalidPath becomes null.
	 */
	public FileSystemObject getFileSystemObjectByPath(String path) throws PermissionDenied, ObjectNotFound, RepositoryError {
		try {
			Folder fsroot = getFileSystemRoot();
			if(fsroot == null)
				return null;
			return Utils.getObjectWithPath(fsroot, path);
		}
		catch(InvalidPath ex) {}
		return null;
	}

	/**
	 * A null name selects the file system root; any other name is looked up as a special folder of
	 * the FileSystemAdmin.
	 */
	public Folder getSpecialFolder(String specialFolder) throws PermissionDenied, ObjectNotFound, RepositoryError {
	    Folder fsroot = null;
	    if(specialFolder == null) {
                fsroot = getFileSystemRoot();
                if(fsroot == null) {
                	log.error("no filesystem root");
            		return null;
                }
	    } else {
    		FileSystemAdmin fsa = getFileSystemAdmin();
    		if(fsa == null) {
    			log.error("no filesystem admin");
    			return null;
    		}
    		fsroot = fsa.get_special_folder(specialFolder);
	    }
	    return fsroot;
	}
	
	/**
	 * An existing object is wrapped and returned at once. If it is missing and createIfAbsent is
	 * false, null is returned. Otherwise the path is split at its last '/': "/a/b/doc.xml" gives
	 * folder "/a/b" and file "doc.xml". A path without '/' or ending in '/' is rejected with null.
	 * Each folder segment is then walked and created as needed, and finally the file, created with
	 * objType when absent.
	 */
	public EomDbObject getEomDbObjectByPath(String specialFolder, String path, boolean createIfAbsent, ObjectType objType) throws PermissionDenied, ObjectNotFound, RepositoryError, ObjectLocked, InvalidName, DuplicatedName, InvalidForContainer, InvalidType {
    	
	    FileSystemObject fso;
	    Folder fsroot = null;
	    if(specialFolder == null) {
                fsroot = getFileSystemRoot();
                if(fsroot == null) {
                	log.error("no filesystem root");
            		return null;
                }
	    } else {
    		FileSystemAdmin fsa = getFileSystemAdmin();
    		if(fsa == null) {
    			log.error("no filesystem admin");
    			return null;
    		}
    		fsroot = fsa.get_special_folder(specialFolder);
	    }
        try {
	    	if((fso = Utils.getObjectWithPath(fsroot, path)) != null)
	    		return new EomDbObject(this, fso);
        } 
        catch(InvalidPath e) {
	    	if(!createIfAbsent)
	    		return null;
        }
	    // Stays "/" when the only slash is the first character, as in "/doc.xml", which puts the
	    // file directly in the base folder.
	    String folderName = "/";
	    String fileName = null;
	    int pos = path.lastIndexOf('/');
	    if(pos < 0 || pos >= (path.length() - 1)) {
	    	log.error("getEomDbObjectByPath - bad path: " + path);
	    	return null;
	    }
	    if(pos > 0)
	        folderName = path.substring(0, pos);
        fileName = path.substring(pos + 1);
        if(fileName == null || fileName.length() == 0) {
    	    	log.error("getEomDbObjectByPath - bad path: " + path);
    	    	return null;
        }
	    File dbFile = null;
	    String[] pathseg = new String[1];
		Folder fold = fsroot;
		String name = null;
	    // StringTokenizer drops empty segments, so "a//b" walks the same folders as "a/b".
	    StringTokenizer tok = new StringTokenizer(folderName, "/");
        int segments = tok.countTokens();
		for(int j = 0; j < segments; j++) 
		    try {
                        pathseg[0] = name = tok.nextToken();
                        // One child name is looked up per call, reusing the one-element array.
                        fold = FolderHelper.narrow(fold.get_object_with_path(pathseg));
                    } 
		    catch(InvalidPath e) { 
			if(!createIfAbsent)
			    return null;
                        // A missing folder is created and unlocked at once so it does not stay
                        // locked by this session; an ObjectNotLocked there is only logged.
                        fold = fold.create_folder(name);
			try { fold.unlock(); } catch(ObjectNotLocked ex) { log.error("internal error, "  + ex); }
		    }
	    try {
                pathseg[0] = fileName;
                dbFile = FileHelper.narrow(fold.get_object_with_path(pathseg));
            } 
	    catch(InvalidPath e) { 
		if(!createIfAbsent)
		    return null;
                // The new file is unlocked at once as well, so the returned object is not left
                // locked.
                dbFile = fold.create_file(fileName, objType);
		try { dbFile.unlock(); } catch(ObjectNotLocked ex) { log.error("internal error, "  + ex); }
	    }
	    if(dbFile != null)
	    	return new EomDbObject(this, dbFile);
        log.error("getEomDbObjectByPath - cannot create file: " + path);
	    return null;
	}
	
	/**
	 * Same segment walk as getEomDbObjectByPath, but for folders only. An empty path returns the
	 * base folder itself, and a missing segment gives null unless createIfAbsent is set.
	 */
	public Folder getFolder(String specialFolder, String folderPath, boolean createIfAbsent) throws PermissionDenied, ObjectNotFound, RepositoryError, ObjectLocked, InvalidName, DuplicatedName, InvalidForContainer {
	    Folder fsroot = null;
	    if(specialFolder == null) {
                fsroot = getFileSystemRoot();
                if(fsroot == null) {
                	log.error("no filesystem root");
            		return null;
                }
	    } else {
    		FileSystemAdmin fsa = getFileSystemAdmin();
    		if(fsa == null) {
    			log.error("no filesystem admin");
    			return null;
    		}
    		fsroot = fsa.get_special_folder(specialFolder);
	    }
	    String[] pathseg = new String[1];
	    StringTokenizer tok = new StringTokenizer(folderPath, "/");
        int segments = tok.countTokens();
	    Folder fold = fsroot;
	    String name = null;
        for(int j = 0; j < segments; j++) 
           try {
               pathseg[0] = name = tok.nextToken();
               fold = FolderHelper.narrow(fold.get_object_with_path(pathseg));
           } 
           catch(InvalidPath e) { 
               if(!createIfAbsent)
                   return null;
               fold = fold.create_folder(name);
               try { fold.unlock(); } catch(ObjectNotLocked ex) { log.error("internal error, "  + ex); }
           }
	    return fold;
	}

	/**
	 * Walks relative to the given folder instead of a special folder; a null folder means the file
	 * system root.
	 */
	public Folder getSubfolder(Folder folder, String subfolderRelativePath, boolean createIfAbsent) throws PermissionDenied, ObjectNotFound, RepositoryError, ObjectLocked, InvalidName, DuplicatedName, InvalidForContainer {
	    if(folder == null) {
                folder = getFileSystemRoot();
                if(folder == null) {
                	log.error("no folder");
            		return null;
                }
	    }
	    String[] pathseg = new String[1];
	    StringTokenizer tok = new StringTokenizer(subfolderRelativePath, "/");
        int segments = tok.countTokens();
	    Folder fold = folder;
	    String name = null;
        for(int j = 0; j < segments; j++) 
           try {
               pathseg[0] = name = tok.nextToken();
               fold = FolderHelper.narrow(fold.get_object_with_path(pathseg));
           } 
           catch(InvalidPath e) { 
               if(!createIfAbsent)
                   return null;
               fold = fold.create_folder(name);
               try { fold.unlock(); } catch(ObjectNotLocked ex) { log.error("internal error, "  + ex); }
           }
	    return fold;
	}

	public EomDbObject getEomDbObjectByUuid(String uuid) throws PermissionDenied, RepositoryError, ObjectNotFound {
		_Object obj = getObjectByUuid(uuid);
		if(obj != null)
			return new EomDbObject(this, obj);
		return null;
	}
	
    /**
     * Builds "eom:/uuids/" plus the id and asks the RepositoryAdmin for it. An InvalidURI is
     * swallowed and gives null.
     */
    public _Object getObjectByUuid(String uuid) throws PermissionDenied, RepositoryError, ObjectNotFound {
    	RepositoryAdmin ra;
		if((ra = getRepositoryAdmin()) != null) {
			StringBuffer sb = new StringBuffer();
			try {
				sb.append("eom:/uuids/");
				sb.append(uuid);
				return _ObjectHelper.narrow(ra.get_entity_with_uri(sb.toString())); 
			} catch(InvalidURI ex) { }
		}
    	return null;
    }

	/**
	 * The argument must be non-empty. A leading '/' means a path. Otherwise any '.' marks a loid
	 * text such as "1.2.256", used under "eom:/loids/", and anything else is taken as a uuid under
	 * "eom:/uuids/". Null is returned only when no RepositoryAdmin is available.
	 */
	public EomDbObject getEomDbObjectByPathOrLoidOrUuid(String pathOrLoidOrUuid) throws PermissionDenied, RepositoryError, ObjectNotFound, InvalidPath, InvalidURI {
		EomDbObject dbo = null;
		if(pathOrLoidOrUuid.charAt(0) == '/') {
			dbo = new EomDbObject(this, pathOrLoidOrUuid, true);
		} else {
			RepositoryAdmin ra;
			if((ra = getRepositoryAdmin()) != null) {
		        String uri = null;
				if(pathOrLoidOrUuid.indexOf('.') >= 0) {
					uri = "eom:/loids/" + pathOrLoidOrUuid;
				} else
					uri = "eom:/uuids/" + pathOrLoidOrUuid;
	            dbo = new EomDbObject(this, (_Object)_ObjectHelper.narrow(ra.get_entity_with_uri(uri)));
			}
		}
		return dbo;
	}

	/**
	 * Same loid URI form, resolved through the FileSystemAdmin.
	 */
	public FileSystemObject getFileSystemObjectByLoid(String loid) throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidURI {
		FileSystemAdmin fsa;
		if((fsa = getFileSystemAdmin()) != null) 
			return fsa.get_object_with_uri("eom:/loids/" + loid);
		return null;
	}
	
	/**
	 * Each id is passed as raw loid bytes.
	 */
	public ObjectItem[] getObjects(byte[][] ids) throws PermissionDenied, ObjectNotFound, RepositoryError {
		FileSystemAdmin fsa;
		if((fsa = getFileSystemAdmin()) != null) 
			return fsa.get_objects_with_loids(ids);
		return null;
	}
	
    public EomDbObject importObject(String folderPath, String name, InputStream is, int maxSizeHint) throws Exception
    {
        // These overloads pass no special folder, so giving a null folderPath as well takes the
        // unfiled factory path of the full form.
        return importObject(null, folderPath, name, is, maxSizeHint, false, false);
    }
	
	public EomDbObject importObject(String folderPath, String name, InputStream is, int maxSizeHint, boolean keepLock) throws Exception
	{
		return importObject(null, folderPath, name, is, maxSizeHint, keepLock, false);
	}
	
	public EomDbObject importObject(String folderPath, String name, InputStream is, int maxSizeHint, boolean keepLock, boolean checkinKeepCheckout) throws Exception
	{
		return importObject(null, folderPath, name, is, maxSizeHint, keepLock, checkinKeepCheckout);
	}
	
    /**
     * Import object
     * @param specialFolder  Name of the file system special folder
     * @param folderPath     Relative path to destination folder
     * @param name           Name of file to create/replace
     * @param is             Input stream for file contents
     * @param maxSizeHint    Size hint, not used
     * @param keepLock       keep lock after a file creation or update
     * @param checkinKeepCheckout checkin and keep the lock after a file creation or update
     * @return the imported EomDbObject
     * @throws Exception on repository errors or I/O errors on the provided InputStream
     */
    public EomDbObject importObject(String specialFolder, String folderPath, String name, InputStream is, int maxSizeHint, boolean keepLock, boolean checkinKeepCheckout) throws Exception
    {
        // A name is required. With neither special folder nor folder path, a new file is made
        // through the Factory, checked out and with empty content and attributes. Otherwise the
        // destination folder must already exist: an InvalidPath from its lookup propagates. An
        // existing file is locked when empty and checked out otherwise; ObjectLockedByMe is
        // ignored so that a file this session already holds can be overwritten. A missing file is
        // created with no type. maxSizeHint is not read.
        File dbFile = null;
        if(name == null || name.length() == 0)
            throw new Exception("invalid name");
        try {
            if(specialFolder == null && folderPath == null) {
                Factory factory = FactoryHelper.narrow(resolve("Factory"));
                FileInfoInput fin = new FileInfoInput();
                fin.checked_out = true;
                fin.attributes = "";
                fin.system_attributes = "";
                fin.private_attributes = "";
                fin.content = new byte[0];
                Any any = getOrb().create_any(); 
                FileInfoInputHelper.insert(any, fin);
                dbFile = FileHelper.narrow(factory.create("EOM::File", name, any));
            }
            else {
                Folder fsRoot = getSpecialFolder(specialFolder);
                if(fsRoot == null)
                    throw new Exception("invalid special folder or no filesystem root");
                Folder dbFold;
                if(folderPath != null && folderPath.length() > 0)
                    dbFold = FolderHelper.narrow(Utils.getObjectWithPath(fsRoot, folderPath));
                else
                    dbFold = fsRoot;
                try 
                { 
                    String[] path = new String[1]; path[0] = name; 
                    dbFile = FileHelper.narrow(dbFold.get_object_with_path(path)); 
                    try { 
                        if(dbFile != null)
                            if(dbFile.get_size() == 0)
                                dbFile.lock();
                            else
                                dbFile.check_out();
                    } 
                    catch(ObjectLockedByMe ex) { }
                    catch(Exception ex) { throw ex; }
                }
                catch(InvalidPath e) 
                { 
                    dbFile = dbFold.create_file(name, (ObjectType)null); 
                }
            }
            // Content goes in with unknown length, so write grows the file as it reads and trims
            // it at the end.
            write(dbFile, is);
            // keepLock with checkinKeepCheckout checks in and keeps the checkout. keepLock alone
            // leaves the lock or checkout as it is. Without keepLock the file is unlocked.
            if(keepLock && checkinKeepCheckout)
                dbFile.check_in("import object", true);
            else if(!keepLock)
                dbFile.unlock();
            return new EomDbObject(this, dbFile);
        } catch(Exception exx) {throw exx;}
    }	
	
	/**
	 * A loid text that does not parse into three parts gives null bytes, and so 0.
	 */
	public static long loidToLong(String loid) {
        return loidToLong(deserialiseLoid(loid));		
	}
	
    /**
     * Reads exactly 8 bytes big-endian: 00 01 00 02 00 00 01 00 gives 0x0001000200000100. Any
     * other length, or null, gives 0.
     */
    public static long loidToLong(byte[] loid) {
        if(loid != null && loid.length == 8)
            return	(((long) (loid[0] & 0xff)) << 56) +
						(((long) (loid[1] & 0xff)) << 48) +
						(((long) (loid[2] & 0xff)) << 40) +
						(((long) (loid[3] & 0xff)) << 32) +
						(((long) (loid[4] & 0xff)) << 24) +
						(((long) (loid[5] & 0xff)) << 16) +
						(((long) (loid[6] & 0xff)) << 8)  +
							(loid[7] & 0xff);
        return 0;
    }

    /**
     * Writes three unsigned decimals taken from bytes 0 to 1, 2 to 3 and 4 to 7. For example 00 01
     * 00 02 00 00 01 00 gives "1.2.256". The last field is built as a long so that a top bit set
     * in byte 4 does not make it negative. A null or non-8-byte input appends nothing.
     */
    public static StringBuffer serialiseLoid(byte[] b, StringBuffer sb) {
    	if(b != null && b.length == 8)
	    	return sb.append(((b[0]&0xff)<<8 | (b[1]&0xff))           ).append('.').
		    	      append(((b[2]&0xff)<<8 | (b[3]&0xff))           ).append('.').
		    	      append(((long)(b[4]&0xff)<<24 | (b[5]&0xff)<<16 | (b[6]&0xff)<<8 | (b[7]&0xff)));
		return sb;
	}

    public static String serialiseLoid(byte[] b) {
    	StringBuilder sb = new StringBuilder();
	    return serialiseLoid(b, sb).toString();
	}

    /**
     * Serialize Eom Object Id
     * @param b 8-bytes array Eom Object Id
     * @param sb the StringBuilder used to serialize the id
     * @return the StringBuilder on the serialized string
     */
    public static StringBuilder serialiseLoid(byte[] b, StringBuilder sb) {
        if(b != null && b.length == 8)
                return 			              sb.append(((b[0] & 0xff) << 8 | (b[1] & 0xff))          ).append('.').
                        append(((b[2] & 0xff) << 8 | (b[3] & 0xff))          ).append('.').
                        append(((long)(b[4] & 0xff)  << 24 | (b[5] & 0xff) << 16 | (b[6] & 0xff) << 8  | (b[7] & 0xff)));
        return sb;
    }

    /**
     * Inverse of serialiseLoid, and needs exactly three dot-separated parts, otherwise it returns
     * null. "1.2.256" gives 00 01 00 02 00 00 01 00. Parts are cut to 16, 16 and 32 bits. A
     * non-numeric part throws NumberFormatException.
     */
    public static byte[] deserialiseLoid(String loid) {
	    if(loid == null)
		    return null;
	    StringTokenizer st = new java.util.StringTokenizer(loid, ".", false);
	    int tokens = st.countTokens();
	    if(tokens != 3)
		    return null;
	    int dbid = Integer.parseInt(st.nextToken());
	    int h = Integer.parseInt(st.nextToken());
	    long l = Long.parseLong(st.nextToken());
	    byte[] b = new byte[8];
	    b[0] = (byte)(dbid >>> 8 & 0xff);
	    b[1] = (byte)(dbid & 0xff);
	    b[2] = (byte)(h >>> 8 & 0xff);
	    b[3] = (byte)(h & 0xff);
	    b[4] = (byte)(l >>> 24 & 0xff);
	    b[5] = (byte)(l >>> 16 & 0xff);
	    b[6] = (byte)(l >>> 8 & 0xff);
	    b[7] = (byte)(l & 0xff);
        return b;
	}
	
    public static String serialiseUuid(byte[] b) {
    	// Capacity 36 fits the dashed text form.
    	StringBuffer sb = new StringBuffer(36);
        return serialiseUuid(b, sb).toString();
    }
    
    /**
     * Writes the 16 bytes in groups of 4, 2, 2, 2 and 6, joined by '-'; deserialiseUuid reads this
     * back through its 36-character case. Other lengths append nothing.
     */
    public static StringBuffer serialiseUuid(byte[] b, StringBuffer sb) {
    		if(b != null && b.length == 16) {
    	    	Hex.tohex(b, 0, 4, sb).append('-');
    	    	Hex.tohex(b, 4, 2, sb).append('-');
    	    	Hex.tohex(b, 6, 2, sb).append('-');
    	    	Hex.tohex(b, 8, 2, sb).append('-');
    	    	return Hex.tohex(b, 10, 6, sb);
    		}
    		return sb;
    }

    public static String serialiseUuid64(byte[] b) {
    	StringBuffer sb = new StringBuffer(36);
        return serialiseUuid64(b, sb).toString();
    }
    
    /**
     * URL-safe Base64 alphabet: '-' and '_' take the places of '+' and '/'.
     */
    public static final byte[] BASE64_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".getBytes(); 

    /**
     * Serialize Eom Uuid into Base64
     * @param ibuf input buffer (16 bytes Eom Uuid)
     * @param sb the StringBuffer used to serialize the uuid
     * @return the stringBuffer on the serialized uuid
     */
    public static StringBuffer serialiseUuid64(byte[] ibuf, StringBuffer sb) {
    	if(ibuf != null && ibuf.length == 16) {
    		int len = 16;
    		int len3 = len - 1;
    		int k = 0;
    		int j = 0;
			while(j < len3) {  
    			int v = ((ibuf[j] & 0xff) << 16) | ((ibuf[j + 1] & 0xff) << 8) | (ibuf[j + 2] & 0xff);
    			sb.append((char)BASE64_CHARS[v >> 18]);
    			sb.append((char)BASE64_CHARS[(v >> 12) & 0x3f]);
    			sb.append((char)BASE64_CHARS[(v >> 6) & 0x3f]);
			sb.append((char)BASE64_CHARS[v & 0x3f]);
    			j += 3;
    			k += 4;
			}
    		int v = (ibuf[j] & 0xff);
    		sb.append((char)BASE64_CHARS[v >> 2]);
    		sb.append((char)BASE64_CHARS[(v << 4) & 0x3f]);
    	}
    	return sb;
    }    
 
    /**
     * Indexed by a character code masked to 7 bits; an entry of 64 marks a character outside the
     * alphabet, which deserialiseUuid skips.
     */
    private static final byte[] BASE64_INDEX = {
    64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,
    64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,62,64,64,52,53,54,55,56,57,58,59,60,61,64,64,
    64,64,64,64,64,0 ,1 ,2 ,3 ,4 ,5 ,6 ,7 ,8 ,9 ,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,
    25,64,64,64,64,63,64,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,
    49,50,51,64,64,64,64,64
    };  
    
    /**
     * Lengths 36 and 32 are read as hex and length 22 as Base64. Any other length gives null.
     */
    public static byte[] deserialiseUuid(String uuid) {
    	if(uuid == null)
    		return null;
    	int len = uuid.length();
	    byte[] buf = new byte[16];
	    switch(len) {
	    case 36:
		case 32:
	    	// Hex digits are paired high nibble first, so "0a" fills one byte with 0x0A. The
	    	// result is returned only when all 16 bytes were filled.
	    	boolean first = true;
	    	int k = 0;
	    	for(int j = 0; k < buf.length && j < len; j++) {
	    		int c = uuid.charAt(j);
	    		if(c >= '0' && c <= '9')
	    			c -= '0';
	    		else if(c >= 'A' && c <= 'F')
	    			c = c-'A' + 10;
	    		else if(c >= 'a' && c <= 'f')
	    			c = c-'a' + 10;
	    		else {
	    			// Any other character is skipped; only with assertions enabled does a
	    			// character other than '-' fail.
	    			assert c == '-';
	    			continue;
	    		}
	    		if(first)
	    			buf[k] = (byte)(c<<4);
	    		else
	    			buf[k++] |= (byte)c;
	    		first = !first;
	    	}
	    	if(k == buf.length)
	    		return buf;
	    	return null;
	    // 22 characters carry 132 bits. Only the first 128 fill bytes, and the 4 bits left over
	    // are dropped. Skipped characters can leave trailing bytes at zero, and the buffer is
	    // returned anyway.
	    case 22:
    		int bits = 0;
            int v = 0;
            k = 0;
    		for(int j = 0; j < len; j++) {
    			byte b;
    			if((b = BASE64_INDEX[uuid.charAt(j)&0x7f]) < 64) {
                    // v keeps shifting and may lose high bits, but only the low bits + 8 bits are
                    // ever read, so that loss does not matter.
                    v = (v<<6)|b;
                    bits += 6;
    	            if(bits >= 8) { 
    	                bits -= 8; 
    	                buf[k++] = (byte)((v>>bits) & 0xff);
    	            }
    			}
    		}
	        return buf;
	    }
	    return null;
    }

    /**
     * Two 36-character or two 22-character ids are compared as text without regard to case. Any
     * other mix, such as a dashed id against a 32-character one, is decoded to bytes and compared
     * byte by byte. A null, or an id that cannot be decoded, never matches.
     */
    public static boolean matchUuids(String uuid1, String uuid2) {
    	if(uuid1 == null || uuid2 == null || !((uuid1.length() == 36 && uuid2.length() == 36) || (uuid1.length() == 22 && uuid2.length() == 22))) {
    		if(uuid1 == null || uuid2 == null) 
    			return false;
    		byte[] u1, u2;
    		return (u1 = deserialiseUuid(uuid1)) != null && (u2 = deserialiseUuid(uuid2)) != null && Arrays.equals(u1, u2);
    	}
    	return uuid1.equalsIgnoreCase(uuid2);
    }
    
    /**
     * Does nothing when no session can be found.
     */
    public void setSessionMessage(String s) throws RepositoryError {
		if(session == null)
			getSession();
		if(session != null) 
			session.set_message(s);
    }
	
	/**
	 * stat must be "workflow/step", split at the first '/': "Edit/Ready" gives workflow "Edit" and
	 * step "Ready"; a stat without '/' fails in substring. An empty Any is passed as status data.
	 * Three failures are logged before being rethrown; other exceptions pass through without
	 * logging. The result is always true when no exception is thrown.
	 */
	public boolean setStatus(_Object obj, String stat) throws PermissionDenied, ObjectNotFound, RepositoryError, ObjectLocked, InvalidStatusNotCompliant, InvalidStatusData, InvalidStatus, ScriptError {
		WorkflowAdmin wfa = WorkflowAdminHelper.narrow(resolve("WorkflowAdmin"));
		Any any = getOrb().create_any();
		try {
			String wfn = stat.substring(0, stat.indexOf('/'));
			String stepn = stat.substring(stat.indexOf('/') + 1);
			Workflow eomwf = wfa.get_workflow(wfn);
			WorkflowStep wfs = eomwf.get_workflow_step(stepn);
			obj.set_status(wfs, any);
			return true;
		} 
		catch(InvalidStatus ex) {
			log.error("invalid status: \"" + stat + "\"");
			throw ex;
		}
		catch(PermissionDenied ex) {
			log.error("set status to: \"" + stat + "\" : permission denied");
			throw ex;
		}
		catch(ScriptError ex) {
			log.error("set status script error: \"" + stat + "\" : " + ex.message + " msg_code: " +  ex.msg_code + " sys_code: " + ex.sys_code);
			throw ex;
		}
	}

	/**
	 * The "RepositorError: " prefix is added only when a new buffer is made; a caller's buffer
	 * gets only the code and message.
	 */
	public static StringBuffer getRepositoryError(RepositoryError ex, StringBuffer sb) {
		if(sb == null) {
			sb = new StringBuffer();
			sb.append("RepositorError: ");
		}
		sb.append("code: ");
		sb.append(ex.err_code);
		sb.append(" message: ");
		sb.append(ex.message);
		return sb;
	}

	/**
	 * Adds the code and message of a RepositoryError, or the holder of an ObjectLocked, after the
	 * exception's own text.
	 */
	public static String getError(Exception exception) {
		StringBuilder sb = new StringBuilder();
		sb.append(exception);
		if(exception instanceof RepositoryError) {
			RepositoryError e = (RepositoryError)exception;
			sb.append("\n  message: ");
			sb.append(e.message);
			sb.append("\n  code: ");
			sb.append(e.err_code);
		} else if(exception instanceof ObjectLocked) {
			sb.append("\n  locker: ");
			sb.append(((ObjectLocked)exception).locked_by);
		}
		return sb.toString();
	}
	
	public org.omg.CORBA.Object replaceSessionId(org.omg.CORBA.Object obj) {
		return replaceSessionId(obj, true);
	}
	
    /**
     * Puts this session's id into the object's IOR, then decodes the result with getOrb.
     * useObjectOrb chooses whether the IOR is parsed without or with this instance's ORB.
     */
    public org.omg.CORBA.Object replaceSessionId(org.omg.CORBA.Object obj, boolean useObjectOrb) {
        IOR ior;
        if (useObjectOrb)
            ior = new IOR(obj);
        else
            ior = new IOR(obj, getOrb());
		ior.replaceEomSessionId(getSessionId());
        return getOrb().string_to_object(ior.toString());
    }
    

	public org.omg.CORBA.Object replaceHostPortSessionId(org.omg.CORBA.Object obj) {
		return replaceHostPortSessionId(obj, true);
	}
    
	/**
	 * Like replaceSessionId, but the values are taken from this session's parsed IOR, which
	 * getIORObj caches.
	 */
	public org.omg.CORBA.Object replaceHostPortSessionId(org.omg.CORBA.Object obj, boolean useObjectOrb) {
		IOR ior;
		if (useObjectOrb)
		    ior = new IOR(obj);
		else
		    ior = new IOR(obj, getOrb());
		ior.replaceHostPortSessionId(getIORObj());
        return getOrb().string_to_object(ior.toString());
	}
	
    /**
     * Same rewrite for an IOR given as text.
     */
    public org.omg.CORBA.Object replaceSessionId(String iorStr) {
		IOR ior = new IOR(iorStr);
		ior.replaceEomSessionId(getSessionId());
        return getOrb().string_to_object(ior.toString());
    }
    
	public org.omg.CORBA.Object replaceHostPortSessionId(String iorStr) {
		IOR ior = new IOR(iorStr);
		ior.replaceHostPortSessionId(getIORObj());
        return getOrb().string_to_object(ior.toString());
	}
	
    /**
     * Same rewrite for an IOR given as raw bytes.
     */
    public org.omg.CORBA.Object replaceSessionId(byte[] iorbuf) {
		IOR ior = new IOR(iorbuf);
		ior.replaceEomSessionId(getSessionId());
        return getOrb().string_to_object(ior.toString());
    }
    
	public org.omg.CORBA.Object replaceHostPortSessionId(byte[] iorbuf) {
		IOR ior = new IOR(iorbuf);
		ior.replaceHostPortSessionId(getIORObj());
        return getOrb().string_to_object(ior.toString());
	}
		
    @Deprecated
    public static Document buildDbMetadata(ObjectInfo info, String path, SystemMetadata smeta, Metadata umeta, DOMParser parser) throws SAXException, IOException, StringUtil.Not_ISO_8859_1_String {
        // Every buildDbMetadata overload ends in buildDbMetadataPriv. Mask -1 sets all bits, the
        // same as META_PART_ALL, and errors are thrown.
        return buildDbMetadataPriv((byte)-1, info, path, smeta != null ? smeta.getDocument() : null, umeta != null ? umeta.getDocument() : null, parser, true, null);
    }

    public static Document buildDbMetadata(ObjectInfo info, String path, SystemMetadata smeta, Metadata umeta, DOMParser parser, _Object obj) throws SAXException, IOException, StringUtil.Not_ISO_8859_1_String {
        return buildDbMetadataPriv((byte)-1, info, path, smeta != null ? smeta.getDocument() : null, umeta != null ? umeta.getDocument() : null, parser, true, obj);
    }

    @Deprecated
    public static Document buildDbMetadata(ObjectInfo info, String path, SystemMetadata smeta, DOMParser parser) throws SAXException, IOException, StringUtil.Not_ISO_8859_1_String {
        return buildDbMetadataPriv((byte)-1, info, path, smeta != null ? smeta.getDocument() : null, null, parser, true, null);
    }

    public static Document buildDbMetadata(ObjectInfo info, String path, SystemMetadata smeta, DOMParser parser, _Object obj) throws SAXException, IOException, StringUtil.Not_ISO_8859_1_String {
        return buildDbMetadataPriv((byte)-1, info, path, smeta != null ? smeta.getDocument() : null, null, parser, true, obj);
    }

	/**
	 * Bit flags for the mask argument. They can be combined, e.g. INFO | ATTRIBUTES = 0x05 builds
	 * only the sys fields and the user attributes.
	 */
	public static final byte META_PART_INFO               = 0x01;
	public static final byte META_PART_SYSTEM_ATTRIBUTES  = 0x02;
	public static final byte META_PART_ATTRIBUTES         = 0x04;
	public static final byte META_PART_USAGE_TICKETS      = 0x08;
	public static final byte META_PART_VIRTUAL_ATTRIBUTES = 0x10;
	public static final byte META_PART_ALL                = (byte)0xFF;
	
    public static Document buildDbMetadata(byte mask, ObjectInfo info, String path, SystemMetadata smeta, Metadata umeta, DOMParser parser, _Object obj) throws SAXException, IOException, StringUtil.Not_ISO_8859_1_String {
        return buildDbMetadataPriv(mask, info, path, smeta != null ? smeta.getDocument() : null, umeta != null ? umeta.getDocument() : null, parser, true, obj);
    }

    @Deprecated
    public static Document buildDbMetadata(byte mask, ObjectInfo info, String path, SystemMetadata smeta, Metadata umeta, DOMParser parser) throws SAXException, IOException, StringUtil.Not_ISO_8859_1_String {
        return buildDbMetadataPriv(mask, info, path, smeta != null ? smeta.getDocument() : null, umeta != null ? umeta.getDocument() : null, parser, true, null);
    }

    public static Document buildDbMetadataImpl(byte mask, ObjectInfo info, String path, Document smetadoc, Document umetadoc, DOMParser parser, _Object obj) throws SAXException, IOException, StringUtil.Not_ISO_8859_1_String {
        return buildDbMetadataPriv(mask, info, path, smetadoc, umetadoc, parser, true, obj);
    }

    @Deprecated
    public static Document buildDbMetadataImpl(byte mask, ObjectInfo info, String path, Document smetadoc, Document umetadoc, DOMParser parser) throws SAXException, IOException, StringUtil.Not_ISO_8859_1_String {
        return buildDbMetadataPriv(mask, info, path, smetadoc, umetadoc, parser, true, null);
    }

    /**
     * Parse errors are logged and their sections left out; anything else thrown is logged and
     * gives null.
     */
    public static Document buildDbMetadataNoException(byte mask, ObjectInfo info, String path, Document smetadoc, Document umetadoc, DOMParser parser, _Object obj) {
        try { return buildDbMetadataPriv(mask, info, path, smetadoc, umetadoc, parser, false, obj); } catch(Exception ex) { log.error("buildDbMetadataNoException: " , ex); return null; }
    }

    @Deprecated
    public static Document buildDbMetadataNoException(byte mask, ObjectInfo info, String path, Document smetadoc, Document umetadoc, DOMParser parser) {
        try { return buildDbMetadataPriv(mask, info, path, smetadoc, umetadoc, parser, false, null); } catch(Exception ex) { log.error("buildDbMetadataNoException: " , ex); return null; }
    }

    /**
     * Returns null for null info. The result is a dbMetadata root with no namespace. Its sys child
     * holds the fields, system attributes, usage tickets and virtual attributes in that order, and
     * the user attributes come after sys as its sibling. One parser is reused for every section,
     * so each section must be taken with getDocument before the next parse.
     */
    private static Document buildDbMetadataPriv(byte mask, ObjectInfo info, String path, Document smetadoc, Document umetadoc, DOMParser parser, boolean throwException, _Object obj) throws SAXException, IOException, StringUtil.Not_ISO_8859_1_String {
        if(info == null)
            return null;
        // A parser made here does not load external DTDs or external entities; a failure to set a
        // feature is only logged.
        if(parser == null) {
        	parser = new DOMParser();
        	try { 
        		parser.setErrorHandler(new SaxErrorHandler()); 
        		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	} 
        	catch(Exception ex) { log.error("buildDbMetadata, parser.setFeature: " + ex); }
        }
        Document sectionDoc, doc = new DocumentImpl();
        Element de, syse;
        String ns = null;
        doc.appendChild(de = doc.createElementNS(ns, "dbMetadata"));
        de.appendChild(syse = doc.createElementNS(ns, "sys"));
	if((mask & META_PART_INFO) != 0) {
		if(obj != null) {
		    try {
	            // The database id comes from the object's IOR and is masked to 16 bits. If that
	            // fails, it is logged and the dbid element is left out.
	            int dbid = (new IOR(obj)).getEomObjectId().getDatabaseId() & 0xffff;
	            syse.appendChild(doc.createElementNS(ns, "dbid")).appendChild(doc.createTextNode(Integer.toString(dbid)));
		    }
		    catch(Exception ex) { log.error("dbid", ex); }
		}
		syse.appendChild(doc.createElementNS(ns, "loid")).appendChild(doc.createTextNode(serialiseLoid(info.pstate.loid)));
		syse.appendChild(doc.createElementNS(ns, "uuid")).appendChild(doc.createTextNode(serialiseUuid(info.pstate.uuid)));
		// familyUuid appears only when the object has a family uuid.
		if(info.pstate.suid.length > 0)
	        syse.appendChild(doc.createElementNS(ns, "familyUuid")).appendChild(doc.createTextNode(serialiseUuid(info.pstate.suid)));
		if(path != null)
		    syse.appendChild(doc.createElementNS(ns, "path")).appendChild(doc.createTextNode(path));
		syse.appendChild(doc.createElementNS(ns, "name")).appendChild(doc.createTextNode(info.name));
		// Invalid XML characters are replaced in the caller's ObjectInfo itself, not just in the
		// output.
		if(!Xml.isValidXmlString(info.description)) {
		    info.description = Xml.toValidXmlString(info.description);
		}
		syse.appendChild(doc.createElementNS(ns, "description")).appendChild(doc.createTextNode(info.description));
		syse.appendChild(doc.createElementNS(ns, "type")).appendChild(doc.createTextNode(info.type));
		syse.appendChild(doc.createElementNS(ns, "owner")).appendChild(doc.createTextNode(info.owner));
		syse.appendChild(doc.createElementNS(ns, "creator")).appendChild(doc.createTextNode(info.creator));
		// The time fields hold the raw int seconds; infoTimeToDate turns them into dates.
		syse.appendChild(doc.createElementNS(ns, "timeCreated")).appendChild(doc.createTextNode(Integer.toString(info.created)));
		syse.appendChild(doc.createElementNS(ns, "lastModifier")).appendChild(doc.createTextNode(info.last_modifier));
		syse.appendChild(doc.createElementNS(ns, "timeModified")).appendChild(doc.createTextNode(Integer.toString(info.modified)));
		syse.appendChild(doc.createElementNS(ns, "locker")).appendChild(doc.createTextNode(info.locker));
		syse.appendChild(doc.createElementNS(ns, "timeLocked")).appendChild(doc.createTextNode(Integer.toString(info.locked)));
		syse.appendChild(doc.createElementNS(ns, "statusName")).appendChild(doc.createTextNode(info.status_info.name));
		syse.appendChild(doc.createElementNS(ns, "statusIdentifier")).appendChild(doc.createTextNode(info.status_info.identifier));
		syse.appendChild(doc.createElementNS(ns, "size")).appendChild(doc.createTextNode(Long.toString(info.size)));
		syse.appendChild(doc.createElementNS(ns, "updateCounter")).appendChild(doc.createTextNode(Long.toString(info.pstate.ucount)));
	}
	sectionDoc = null;
	// A system metadata document given by the caller is used as it is. Otherwise the object's
	// system attribute text is parsed; empty text means no section.
	if((mask & META_PART_SYSTEM_ATTRIBUTES) != 0) {
	        if (smetadoc != null)
	            sectionDoc = smetadoc;
	        else {
			String s;
		    if((s = info.system_attributes).length() > 0) {
		        try {
				// The text is narrowed to ISO-8859-1 bytes before parsing; characters outside that
				// set raise Not_ISO_8859_1_String.
				parser.parse(new InputSource(new ByteArrayInputStream(StringUtil.narrowToBytes(s))));
				sectionDoc = parser.getDocument();
		        }
			catch(SAXException ex) { logParseError(ex, path + ": system attributes", s); if(throwException) throw ex; }
			catch(IOException ex) { logParseError(ex, path + ": system attributes", s); if(throwException) throw ex; }
			catch(StringUtil.Not_ISO_8859_1_String ex) { logParseError(ex, path + ": system attributes", s); if(throwException) throw ex; }
	        }
        }
		Node p;
		// importNode makes a deep copy, which is needed because the parsed root belongs to another
		// document.
		if(sectionDoc != null && (p=sectionDoc.getDocumentElement()) != null) {
                    if((p = doc.importNode(p, true)) != null)
			syse.appendChild(p);
		}
		
	}
	// Usage tickets are always parsed from the ObjectInfo text; there is no document parameter for
	// them.
	if((mask & META_PART_USAGE_TICKETS) != 0) {
		sectionDoc = null;
		String s;
		if((s = info.usage_tickets).length() > 0) {
			try {
				parser.parse(new InputSource(new ByteArrayInputStream(StringUtil.narrowToBytes(s))));
				sectionDoc = parser.getDocument();
		        }
			catch(SAXException ex) { logParseError(ex, path + ": usage tickets", s); if(throwException) throw ex; }
			catch(IOException ex) { logParseError(ex, path + ": usage tickets", s); if(throwException) throw ex; }
			catch(StringUtil.Not_ISO_8859_1_String ex) { logParseError(ex, path + ": usage tickets", s); if(throwException) throw ex; }
		}
		Node p;
		if(sectionDoc != null && (p=sectionDoc.getDocumentElement()) != null) {
                    if((p = doc.importNode(p, true)) != null)
			syse.appendChild(p);
		}
	}
	if((mask & META_PART_VIRTUAL_ATTRIBUTES) != 0) {
		sectionDoc = null;
		String s;
		if((s = info.virtual_attributes).length() > 0) {
			try {
				parser.parse(new InputSource(new ByteArrayInputStream(StringUtil.narrowToBytes(s))));
				sectionDoc = parser.getDocument();
		        }
			catch(SAXException ex) { logParseError(ex, path + ": virtual attributes", s); if(throwException) throw ex; }
			catch(IOException ex) { logParseError(ex, path + ": virtual attributes", s); if(throwException) throw ex; }
			catch(StringUtil.Not_ISO_8859_1_String ex) { logParseError(ex, path + ": virtual attributes", s); if(throwException) throw ex; }
		}
		Node p;
		if(sectionDoc != null && (p=sectionDoc.getDocumentElement()) != null) {
                    if((p = doc.importNode(p, true)) != null)
			syse.appendChild(p);
		}
	}
	// A supplied user metadata document wins over parsing info.attributes.
	if((mask & META_PART_ATTRIBUTES) != 0) {
		 sectionDoc = null;
		 if (umetadoc != null)
		     sectionDoc = umetadoc;
		String s;
		if(sectionDoc == null && (s = info.attributes).length() > 0) {
			try {
				parser.parse(new InputSource(new ByteArrayInputStream(StringUtil.narrowToBytes(s))));
				sectionDoc = parser.getDocument();
		        }
			catch(SAXException ex) { logParseError(ex, path + ": attributes", s); if(throwException) throw ex; }
			catch(IOException ex) { logParseError(ex, path + ": attributes", s); if(throwException) throw ex; }
			catch(StringUtil.Not_ISO_8859_1_String ex) { logParseError(ex, path + ": attributes", s); if(throwException) throw ex; }
		}
		Node p;
		if(sectionDoc != null && (p=sectionDoc.getDocumentElement()) != null) {
                    if((p = doc.importNode(p, true)) != null)
			de.appendChild(p);
		}
	}
        return doc;
    }
    
    /**
     * Logs the whole failing XML text after the error.
     */
    private static void logParseError(Exception ex, String title, String xml) {
	log.error("parsing " + title + ": ", ex); 
	log.error(title + ": " + xml);
    }

    /**
     * Removes every existing parentLoid under sys, then adds one, so the element is never
     * duplicated. A document with no root element is left alone.
     */
    public static void setParentLoid(Document dbMetadata, String parentLoidValue) {
        Element de = dbMetadata.getDocumentElement();
        Node n;
        if(de != null) {
            Node sys = Dom.getNode(de, "sys");
            while((n = Dom.getNode(sys, "parentLoid")) != null) 
               sys.removeChild(n);
            Dom.addElement(sys, dbMetadata, "parentLoid", parentLoidValue);
        }
    }

    public static void setParentLoid(Document dbMetadata, _Object obj) throws PermissionDenied, RepositoryError {
        // Uses the loid text of the object's file system parent.
        setParentLoid(dbMetadata, FileSystemObjectHelper.narrow(obj).get_parent().get_loid_string());
    }
    
    /**
     * A null type with ObjectInfo given returns the ticket text already held in the info and makes
     * no remote call. Otherwise the object is asked for tickets of that type. With neither, the
     * result is "".
     */
    public static String getUsageTickets(String type, ObjectInfo info, _Object obj) throws PermissionDenied, RepositoryError {
    	if(type == null)
		type = "";
    	if(info != null && type == "")
		return info.usage_tickets;
	else if(obj != null)
		return obj.get_usage_tickets(type);
	return "";
    }

    /**
     * False with a null type or a null object; a null ticket body is sent as "".
     */
    public static boolean setUsageTicket(_Object obj, String type, String xmlTicket, int id) throws PermissionDenied, TicketNotFound, InvalidTicketData, RepositoryError {
    	if(type != null) {
    		if(xmlTicket == null)
    			xmlTicket = "";
    		if(obj != null) {
    			obj.append_usage_ticket(type, xmlTicket, id);
    			return true;
    		}
    	}
    	return false;
    }
    
    public static String getUuid(ObjectInfo info) {
    	return serialiseUuid(info.pstate.uuid);
    }
    
    /**
     * Null when the object has no family uuid.
     */
    public static String getFamilyUuid(ObjectInfo info) {
		if(info.pstate.suid.length > 0)
		    return serialiseUuid(info.pstate.suid);
		return null;
    }
    
    public static String getUuid64(ObjectInfo info) {
    	return serialiseUuid64(info.pstate.uuid);
    }
    
    public static String getFamilyUuid64(ObjectInfo info) {
		if(info.pstate.suid.length > 0)
		    return serialiseUuid64(info.pstate.suid);
		return null;
    }
    
    /**
     * Refuses null objects, and an output with both the same loid and the same uuid as the input.
     * It checks out the output and ignores ObjectLockedByMe. With the same type and
     * copyAllFormats, every output format is destroyed and each input format is recreated with its
     * type and copied; otherwise only the main content is copied. It then copies system and user
     * attributes and, if asked, the status name, where a failure is only logged. It checks in
     * without keeping the checkout and can then destroy every history entry except the last in the
     * list. Errors are logged and rethrown.
     */
    public void copyFile(File input, File output, boolean removeOldVersions, boolean copyAllFormats, boolean copyStatus) throws Exception {
    	try {
    		ObjectInfo oi;
    		if(input == null || output == null || (oi = input.get_object_info()) == null || ( Arrays.equals(oi.pstate.loid, output.get_loid()) && Arrays.equals(oi.pstate.uuid, output.get_uuid())))
    			throw new Exception("null or same input, output object(s)"); 
    		boolean sameType = oi.type.equals(output.get_type_name());
    		try { output.check_out(); } catch(ObjectLockedByMe exx) {}
    		if(sameType && copyAllFormats) {
    			FormatItem[] fia = output.list_formats();
    			for(int j = 0; j < fia.length; j++)
    				FileFormatHelper.narrow(fia[j].reference).destroy();
    			FormatItem[] fia1 = input.list_formats();
    			for(int j = 0; j < fia1.length; j++) {
    				FormatItem fi = fia1[j];
    				Format wf = output.create_format(fi.format_info.type);
    				copyFormat(fi.reference, wf, fi.format_info.size);
    			}
    		} else
    			copyFormat(input, output, input.get_format_size());
    		output.set_system_attributes(oi.system_attributes);
    		output.set_attributes(oi.attributes);
    		if(copyStatus) {
    			try {	
    				ObjectAdmin oa = ObjectAdminHelper.narrow(resolve("ObjectAdmin"));
    				oa.set_status_name(output, oi.status_info.name); 
    			}
    			catch(Exception exx) { log.error("set status name: ", exx); }
    		}
    		output.check_in("", false);
    		if(removeOldVersions) {
    			VersionItem[] via = output.history();
    			for(int j = 0; j < via.length - 1; j++)
    				FileVersionHelper.narrow(via[j].reference).destroy();
    		}
    		return;
    	} 
    	catch(Exception ex) {
    		log.error("copyFile: " + getError(ex));
    		log.error("", ex); 
    		throw ex;
    	}
    }
	
    /**
     * Collects the links with a fresh default processor; the parser is told to check the dtx
     * timestamp.
     */
    public Hyperlinks getHyperlinks(byte[] xmlBuf, URI baseURI, String channels, String channelType) {
    	DefaultHyperlinkProcessorImpl hp = new DefaultHyperlinkProcessorImpl(this);
    	HyperlinksParser parser = new HyperlinksParser(baseURI, channels, channelType, hp, this);
    	parser.setCheckDtxTimestamp(true);
    	parser.parse(xmlBuf);
    	return hp.getHyperlinks();
    }
 
    public Hyperlinks getHyperlinks(byte[] xmlBuf, URI baseURI, String channels) {
    	return getHyperlinks(xmlBuf, baseURI, channels, null);
    }
    
    /**
     * Same parse, but the caller's processor gets the links and decides whether timestamps are
     * checked.
     */
    public void processHyperlinks(byte[] xmlBuf, URI baseURI, String channels, String channelType, HyperlinkProcessor hp, boolean checkDtxTimeStamp) {
    	HyperlinksParser parser = new HyperlinksParser(baseURI, channels, channelType, hp, this);
    	parser.setCheckDtxTimestamp(checkDtxTimeStamp);
    	parser.parse(xmlBuf);
    }
    
    public TaskItem[] getWorkflowTasks(_Object obj) throws PermissionDenied, ObjectNotFound, RepositoryError {
    	TaskAdmin taska = TaskAdminHelper.narrow(resolve("TaskAdmin"));
    	TaskItemsHolder h = new TaskItemsHolder();
    	TaskItemIteratorHolder ith = new TaskItemIteratorHolder();
    	// Only the array placed in the first holder is returned; the iterator holder is never
    	// read.
    	taska.list_object_tasks(obj, 0, h, ith);
		return h.value;
    }
    
    /**
     * Reads the int as unsigned seconds: 1000 gives 1,000,000 ms, and -1 gives 4,294,967,295
     * seconds instead of a time before 1970.
     */
    public static Date infoTimeToDate(int time) {
    	return new Date(((long)time & 0xffffffffL) * 1000L);
    }
    
    public static byte[] filterXmlContent(byte[] xmlBuffer, String channels, StyleConverterForWeb sconv, String xmlSystemId, EntityResolver resolver) throws UnsupportedEncodingException, SAXException, IOException {
    	InputSource is = new InputSource(new ByteArrayInputStream(xmlBuffer));
    	// The system id lets the parser resolve relative references in the XML against it.
    	is.setSystemId(xmlSystemId);
    	XmlFilterForWeb filter = new XmlFilterForWeb(resolver, channels, sconv);
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
        filter.filter(is, os);
        return os.toByteArray();
    }
    
    public static byte[] filterXmlContent(byte[] xmlBuffer, String channels, PageAccessories pgacc, String xmlSystemId, EntityResolver resolver) throws UnsupportedEncodingException, SAXException, IOException {
    	StyleConverterForWeb sconv = new StyleConverterForWeb(pgacc);
    	// A null pgacc is only warned about; filtering still runs.
    	if (pgacc == null)
    		log.warn("null pageAccessories: CSS properties not properly converted for web");
        return filterXmlContent(xmlBuffer, channels, sconv, xmlSystemId, resolver);
    }
    
    public Version getLastReleasedVersion(VersionableContent vc, ObjectInfo info) throws PermissionDenied, ObjectNotFound, RepositoryError {
    	Repository rep = getRepository();
    	ApplicationVersion av = rep.get_version();
    	// Read as (info given and not locked) or no version or a version below 2.1. Any of these
    	// gives the last version; only a locked object on 2.1 or later, or one with no info, asks
    	// for the last released version. Example: version 2.0 gives the last version. The version
    	// is fetched on every call, not taken from getRepositoryVersion's cache.
    	if(info != null && info.locker.length() == 0 || av == null || av.major < 2 || av.major == 2 && av.minor < 1)
    		return vc.get_last_version();
    	return vc.get_last_released_version();
    }
    
    public String getRepositoryId() throws InvalidURI, RepositoryError, PermissionDenied, ObjectNotFound {
    	return getProperty(PROP_REPOSITORY_ID);
    }
    
    public String getDatabaseId() throws InvalidURI, RepositoryError, PermissionDenied, ObjectNotFound {
    	return getProperty(PROP_DATABASE_ID);
    }
    
    /**
     * Caches each property per URI, null answers included, since containsKey is checked rather
     * than the value; a second call for the same URI makes no remote call.
     */
    public String getProperty(String propertyUri) throws InvalidURI, RepositoryError, PermissionDenied, ObjectNotFound {
    	String s;
    	if(props != null && props.containsKey(propertyUri)) {
    		s = (String)props.get(propertyUri);
    	} else {
	    	if(props == null) {
	    	    props = new HashMap<String, String>();
	    	}
	    	s = getRepository().get_property(propertyUri);
	    	props.put(propertyUri, s);
    	}
    	return s;
    }
    
    public void impersonateUser(String user) throws Exception {
    	impersonateUser(getSession(), user);
    }
    
    /**
     * Sends the user name as UTF-8 under the "set_user" key; failures propagate.
     */
    public static void impersonateUser(Session session, String user) throws Exception {
    	session.set_xml_data("set_user", Utf8.unicodeToUtf8(user));
    }
    
    /**
     * Same call, but any failure is logged and swallowed.
     */
    public static void impersonateUserSafe(Session session, String user){
    	try {
    		session.set_xml_data("set_user", Utf8.unicodeToUtf8(user));
		} catch (Exception ex) {
		    log.error("impersonateUserSafe: ", ex);
		}
    }

    
    /**
     * Formats "major.minor.revision.patch.build"; a null version gives "".
     */
    public static String getRepositoryVersion(Repository rep) {
        ApplicationVersion av = rep.get_version();
        if(av == null)
            return "";
        StringBuilder sb = new StringBuilder();
        sb.append(av.major);
        sb.append('.');
        sb.append(av.minor);
        sb.append('.');
        sb.append(av.revision);
        sb.append('.');
        sb.append(av.patch);
        sb.append('.');
        sb.append(av.build);
        return sb.toString();
    }
    
    
    public static long getReadFormatSize(ReadFormat rf) throws PermissionDenied, RepositoryError {
    	return rf.get_format_size();
    }

    public static String getUri(Entity e, String scheme) throws PermissionDenied, InvalidURIScheme, RepositoryError {
    	return e.get_uri(scheme);
    }
    
    public static byte[] readFormat(ReadFormat rf) throws PermissionDenied, RepositoryError {
    	return rf.read_all();
    }
    
    // max 256 KB
	private static final int maxBuflen = 1024 * 256;

    /**
     * Reads from offset 0 in chunks of at most 256 KB until size bytes are copied or an empty read
     * comes back. Example: size 600,000 reads 262,144, 262,144, then 75,712.
     */
    public static OutputStream readFormat(ReadFormat rf, int size, OutputStream os) throws PermissionDenied, RepositoryError, IOException, ContentChanged {
	int pos = 0;
	int seglen = maxBuflen;
	while(size > 0) {
	    if(seglen > size)
		seglen = size;
	    byte[] buf = rf.read(pos, seglen);
	    if(buf.length > 0) {
		os.write(buf);
		size -= buf.length;
		pos += buf.length;
	    } else
		break;
	}
	return os;
    }

    /**
     * The output is sized up front, then each chunk is written at the same offset it was read
     * from. An empty read stops the copy early.
     */
    public static void copyFormat(ReadFormat rf, WriteFormat wf, int size) throws PermissionDenied, ObjectLocked, ObjectNotLocked, RepositoryError, WriteOutOfBounds, ContentChanged {
	wf.set_size(size);
	int pos = 0;
	int seglen = maxBuflen;
	while(size > 0) {
	    if(seglen > size)
		seglen = size;
	    byte[] buf = rf.read(pos, seglen);
	    if(buf.length > 0) {
		wf.write(pos, buf);
		size -= buf.length;
		pos += buf.length;
	    } else
		break;
	}
	if(pos < size)
	    wf.set_size(pos);
    }

    /**
     * Keeps reading until len bytes are in or the stream ends, asking for at most 100,000 bytes
     * per call. Returns the count read: a 150,000-byte stream asked for 262,144 reads 100,000,
     * then 50,000, then hits -1 and returns 150,000. 0 means the stream was already at its end.
     */
    private static int read(InputStream is, byte[] buf, int off, int len) throws IOException {
        int requested = len;
        for(;;) {
            int k = 100000;
            if(k > len)
                k = len;
            if((k = is.read(buf, off, k)) >= 0) {
                off += k;
                len -= k;
                if(len > 0)
                    continue;
            }
            return requested - len;
        }
    }

	/**
	 * Pre-sizes the target to nbytes, or to 512 KB when the size is unknown (negative). It grows
	 * by doubling below 16,000,000 bytes and by half above that, and trims to the real size at the
	 * end. Example with an unknown 716,800-byte stream: 524,288 after two full chunks, then
	 * doubled to 1,048,576 for the third, then trimmed to 716,800.
	 */
	public static void write(WriteFormat wf, InputStream is, int nbytes)
			throws IOException, PermissionDenied, ObjectLocked, ObjectNotLocked, RepositoryError, WriteOutOfBounds {
		byte[] buf = new byte[maxBuflen];
		int size = 0, allocated;

		if (nbytes >= 0)
			allocated = nbytes;
		else
			allocated = 2 * maxBuflen;

		wf.set_size(allocated);
		int len;
		while ((nbytes < 0 || size < nbytes) && (len = read(is, buf, 0, maxBuflen)) > 0) {
			if (allocated < size + len) {
				if (allocated < 16000000)
					allocated += allocated;
				else
					allocated += allocated / 2;
				wf.set_size(allocated);
			}
			byte[] b = buf;
			// A short last chunk is copied into an exact-length array, since the whole array is
			// written.
			if (len < maxBuflen) {
				b = new byte[len];
				System.arraycopy(buf, 0, b, 0, len);
			}
			write(wf, size, b);
			size += len;
		}
		if (allocated != size)
			wf.set_size(size);
	}

	public static void write(WriteFormat wf, InputStream is)
			throws PermissionDenied, ObjectLocked, ObjectNotLocked, RepositoryError, WriteOutOfBounds, IOException {
		// Size unknown, so the growth path of write is used.
		write(wf, is, -1);
	}

	public static void write(WriteFormat wf, int offset, byte[] buf)
			throws PermissionDenied, ObjectLocked, ObjectNotLocked, WriteOutOfBounds, RepositoryError {
		wf.write(offset, buf);
	}
	
    public static void writeFormat(WriteFormat wf, InputStream is, int size) throws PermissionDenied, ObjectLocked, ObjectNotLocked, RepositoryError, IOException, WriteOutOfBounds {
			write(wf, is, size);
    }
    
    /**
     * Wraps the type in <props><contentType> and stores it as the format attributes; null or empty
     * does nothing.
     */
    public static void setFormatContentType(WriteFormat wf, String contentType) throws PermissionDenied, ObjectLocked, RepositoryError {
		if(contentType != null && contentType.length() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("<props><contentType>");
			sb.append(contentType);
			sb.append("</contentType></props>");
			wf.set_format_attributes(sb.toString());
		}
    }

    /**
     * Does nothing for null or for any other type.
     */
    public static void terminatePushPullBuffer(java.lang.Object ppb) {
    	if(ppb != null && ppb instanceof PushPullBuffer) {
    		((PushPullBuffer)ppb).terminate();
    	}
    }
    
    
    /**
     * Same deferred request and 10 ms polling as pollSession, but sends "ping" to the repository.
     * A server exception is rethrown, a timeout gives false, and a null repository gives false.
     */
    public static boolean pingRepository(Repository repository, long millis, boolean logErrors) throws Exception {
    	if (repository != null) {
            long w = 10;
            Request req = repository._request("ping");
            req.send_deferred();
            long l = 0;
            boolean b;
            while(!(b = req.poll_response())) {
				if(l < millis) {
				    try { Thread.sleep(w); } catch(Exception ex) { if(logErrors) log.error("sleep exception: " + ex); }
				    l += w;
				} else
				    break;
            }
            if (b) {
            	req.get_response();
            	Environment env = req.env();
            	if (env != null && env.exception() != null) {
                        if(logErrors)
                            log.debug("session (hex id: " + Integer.toHexString(new IOR(repository).getEomObjectId().getSessionId()) + ") ping exception: " + env.exception());
                        throw env.exception();
            	}
            } else if(logErrors)
                    log.debug("ping timeout (" + millis + " ms)");
            return b;
		} else
			return false;
    }
    
    /**
     * Set by constructors or filled lazily by getRepository, getRepositoryAdmin,
     * getFileSystemAdmin and getFileSystemRoot.
     */
    public Repository repository;
    public Session session;
    public RepositoryAdmin ra;
    public FileSystemAdmin fsa;
    public Folder fsroot;
    private User user;
    private String userName;
    private RelationshipAdmin relationshipAdmin;
    /**
     * Holds resolve's results keyed by well-known name; entries are never removed.
     */
    private HashMap initialRereferenceMap;

    private WebTypes webTypes;

    /**
     * Cached session id from the session's IOR; it is the key for Locker.
     */
    private Integer sessionIdObj;
    private IOR ior;
    /**
     * The thread that holds exclusive access, and how many times it has entered; both are reset
     * only when the count returns to 0.
     */
    private Thread lockerThread;
    private int lockCount;

    private EntityResolver entityResolver;
    
    /**
     * Shared by all instances and created once by getStaticOrb.
     */
    private static ORB staticOrb;
    private ORB orb;

    static final String SAX_PARSER_CLASS = "org.apache.xerces.parsers.SAXParser";
	
    private static final Logger log = Logger.getLogger("eomDb");
   
	/**
	 * Per-instance cache for getProperty, including null answers.
	 */
	private Map<String, String> props;

	public static final String PROP_DATABASE_ID                    = "System/DatabaseId";
	public static final String PROP_REPOSITORY_ID                  = "System/RepositoryId";

	private ApplicationVersion repositoryVersion;

	private ObjectTypeAdmin ota;

	private LinkAdmin linka;

	/**
	 * When set, supplies session, ORB, entity resolver and web types on first use.
	 */
	private EomCacheContext cacheContext;	
}
