/*
 * Wraps one repository object reference, reached over CORBA, together with the EomDb session it
 * came from, and lazily caches what it learns about it: object info, path, short type id, IOR and
 * a metadata document. Instances are built from a path, URL, LOID, object item, cache entry or
 * bare reference. Most getters answer from the cached ObjectInfo first, then fall back to remote
 * calls, narrowing the reference to a file-system, file or shortcut view as needed. Setters write
 * to the repository and then update the cached info to match, so the two agree. The class also
 * handles publication tickets, correlations (also across two databases), version restore,
 * compound-story conversion and topic-item task metadata, while clearObjectInfo and getInfoFresh
 * drop cached state.
 */
package com.evmefen.wa.util;

import EOM.AlreadyLinked;
import EOM.ApplicationVersion;
import EOM.CorrelationExItemIteratorHolder;
import EOM.CorrelationExItemsHolder;
import EOM.CorrelationItemIteratorHolder;
import EOM.CorrelationItemsHolder;
import EOM.DuplicatedName;
import EOM.Engine;
import EOM.File;
import EOM.FileHelper;
import EOM.FileSystemAdmin;
import EOM.FileSystemObject;
import EOM.FileSystemObjectHelper;
import EOM.FileVersion;
import EOM.FileVersionHelper;
import EOM.Folder;
import EOM.FolderHelper;
import EOM.FormatRole;
import EOM.FormatRoleHelper;
import EOM.InvalidAttributes;
import EOM.InvalidLink;
import EOM.InvalidName;
import EOM.InvalidPath;
import EOM.InvalidTicketData;
import EOM.InvalidURI;
import EOM.LinkAdmin;
import EOM.LinkAdminHelper;
import EOM.NotLinked;
import EOM.ObjectAdminHelper;
import EOM.ObjectInfo;
import EOM.ObjectItem;
import EOM.ObjectItemIteratorHolder;
import EOM.ObjectItemsHolder;
import EOM.ObjectLocked;
import EOM.ObjectLockedByMe;
import EOM.ObjectNotFound;
import EOM.ObjectNotLocked;
import EOM.ObjectType;
import EOM.ObjectTypeAdmin;
import EOM.PermissionDenied;
import EOM.PrincipalItem;
import EOM.ReadFormat;
import EOM.ReadFormatHelper;
import EOM.RelationshipAdmin;
import EOM.RepositoryAdmin;
import EOM.RepositoryError;
import EOM.Role;
import EOM.Shortcut;
import EOM.ShortcutHelper;
import EOM.Task;
import EOM.TaskHelper;
import EOM.TaskInfo;
import EOM.TaskItem;
import EOM.TicketNotFound;
import EOM.TypeNotFound;
import EOM.Utils;
import EOM.Version;
import EOM.VersionItem;
import EOM.WriteFormat;
import EOM.WriteFormatHelper;
import EOM.WriteOutOfBounds;
import EOM._Object;
import EOM._ObjectHelper;

import com.evmefen.correlation.Correlation;
import com.evmefen.eom.metadata.Metadata;
import com.evmefen.eom.metadata.MetadataImpl;
import com.evmefen.eom.tickets.UsageTicket;
import com.evmefen.eom.tickets.UsageTickets;
import com.evmefen.eom.tickets.UsageTicketsFactory;
import com.evmefen.print.Pgl;
import com.evmefen.print.PglImpl;
import com.evmefen.print.Pgx;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class EomDbObject {
	private static final String BUNDLE = "Bundle";
	private static final String FOLDER = "Folder";
	private static final String ALERT_QUERY = "AlertQuery";
	private static final String QUERY = "Query";
	private static final String WEBPUB_TICKET_TYPE = "WebPub";

	/**
	 * Stringified reference; getobj rewrites it with the current session id to rebuild obj when
	 * obj is null.
	 */
	private String iorString;
	/**
	 * Cached result of getShortTypeId; holds "" once parsing has failed, so a failure is not
	 * retried.
	 */
	private String shortTypeId;
	private IOR ior;
	private EomDb eomdb;
	private _Object obj;
	/**
	 * Cached object info filled by getInfo and the UUID/date getters; null means not yet fetched.
	 */
	private ObjectInfo info;
	private FileSystemObject fso;
	private File file;
	private String path;
	/**
	 * Path segments without separators; setPath and setPathArray fill it directly, and
	 * getPathArray otherwise fills it from the file-system view.
	 */
	private String pathArray[];
	private  EomCacheObjId eomCacheObjId; 
	/**
	 * Built once by getDbMetadata and reused until clearObjectInfo resets it.
	 */
	private Document dbMetadata;

	static final Logger log = Logger.getLogger("dbobj");

	public EomDbObject(EomDb eomdb) {
		this.eomdb = eomdb;
	}
	
	public EomDbObject(EomDb eomdb, String path, Folder fsRoot)
	throws InvalidPath,
	RepositoryError,
	PermissionDenied {
		this.eomdb = eomdb;
		getObject(path,fsRoot);
	}
	
	public EomDbObject(EomDb eomdb, String uri)
	throws
	PermissionDenied,
	ObjectNotFound,
	RepositoryError,
	InvalidPath {
		this(eomdb,uri,false);
	}

	public EomDbObject(EomDb eomdb, MethodeURL uri)
	throws
	PermissionDenied,
	RepositoryError,
	ObjectNotFound,
	InvalidPath {
		this.eomdb = eomdb;
		getObject(uri);
	}

	/**
	 * With isPath true the string is resolved as a path from the file-system root, otherwise it is
	 * parsed as a URL; a null or empty string leaves the object without a reference.
	 */
	public EomDbObject(EomDb eomdb, String uri, boolean isPath)
	throws
	PermissionDenied,
	ObjectNotFound,
	RepositoryError,
	InvalidPath {
		this.eomdb = eomdb;
		if (uri != null && uri.length() > 0) {
			if (isPath) {
				getObject(uri);
			} else {
				getObject(new MethodeURL(uri));
			}
		}
	}

	public EomDbObject(EomDb eomdb, byte[] loid)
	throws
	PermissionDenied,
	ObjectNotFound,
	RepositoryError {
		this.eomdb = eomdb;
		getObject(loid);
	}

	public EomDbObject(EomDb eomdb, ObjectItem oi) {
		this.eomdb = eomdb;
		this.obj = oi.reference;
		this.info = oi.info;
	}

	public EomDbObject(EomDb eomdb,_Object obj, ObjectInfo info) {
		this.eomdb = eomdb;
		this.obj = obj;
		this.info = info;
	}

	public EomDbObject(EomDb eomdb,FileSystemObject fso, ObjectInfo info) {
		this.eomdb = eomdb;
		this.fso = fso;
		this.obj = fso;
		this.info = info;
	}

	public EomDbObject(EomDb eomdb,_Object o) {
		this.eomdb = eomdb;
		obj = o;
	}
	public EomDbObject(EomDb eomdb,File ifile) {
		this.eomdb = eomdb;
		this.file = ifile;
		obj = file;
	}

	public EomDbObject(Engine e) {
		eomdb = new EomDb(e);
		obj = e.getCurrentObject();
	}

	public EomDbObject(String args[]) throws Exception {
		Engine e = new Engine();
		e.init(args);
		eomdb = new EomDb(e);
		obj = e.getCurrentObject();
	}

	/**
	 * When ctx is null only the cache id is kept and obj stays null; otherwise reference, info and
	 * path come from the cached entry, and setPath also fills pathArray.
	 */
	public EomDbObject(EomDb eomdb, EomCacheObjId eomCacheObjId, EomCacheContext ctx)
	{
		this.eomdb = eomdb;
		this.eomCacheObjId = eomCacheObjId;
		if (ctx != null)
		{	
		    CachedObjectData cd = ctx.getObjectData(eomCacheObjId);
		    obj = cd.getObject();
		    info = cd.getObjectInfo();
		    setPath(cd.getPath());
		}
	}

	
	public void setReferenceAndInfo(_Object ref,ObjectInfo info) {
		obj = ref;
		this.info = info;
	}

	public void setObjectItem(ObjectItem oi) {
		obj = oi.reference;
		info = oi.info;
	}

	public ObjectItem getObjectItem()
	throws PermissionDenied,
	RepositoryError {
		return new ObjectItem(getEomObject(),getInfo());
	}

	/** returns the EomDb object instance passed to this EomDbObject
	 */
	public EomDb getEomDb() {
		return eomdb;
	}

	/** returns the CORBA object reference
	 */
	public org.omg.CORBA.Object getReference() {
		return obj;
	}
	
	/** returns the _Object instance
	 */
	public _Object getEomObject() {
		return obj;
	}

	/**
	 * Narrows lazily and keeps the narrowed view in fso; a null result is not stored as a failure,
	 * so the next call narrows again.
	 */
	public FileSystemObject getFileSystemObject() {
		if (fso == null) {
			if (obj == null) {
				return null;
			} else {
				if ((fso = FileSystemObjectHelper.narrow(obj)) == null) {
					return null;
				}
			}
		}
		return fso;
	}

	/** Returns the File object reference
	 * 	@return the File object reference or null if this object is not a File object reference
	 */
	public File getFile() {
		// Once a File view exists it is also stored as fso, since every File is used here as a
		// FileSystemObject.
		if (file == null) {
			if (obj == null) {
				return null;
			} else {
				if ((file = FileHelper.narrow(obj)) == null) {
					return null;
				}
			}
		}
		fso = file;
		return file;
	}
	
	public ReadFormat getReadFormat()
	{
	    // Reuses the File view when one was already narrowed, avoiding a second narrow; otherwise
	    // narrows obj directly.
	    ReadFormat rf = file;
	    if (rf == null)
		rf = ReadFormatHelper.narrow(obj);
	    return rf;
	}

	public Shortcut getShortcut() {
		if (obj == null) {
			getobj();
		}
		// _is_a asks the object whether it supports the Shortcut interface before narrowing, so
		// non-shortcuts yield null instead of failing.
		if (obj != null && 
				obj._is_a(ShortcutHelper.id())) {
			return ShortcutHelper.narrow(obj);
		} else {
			return null;
		}
	}

	public boolean getIsShortcut() {
		if (obj == null) {
			getobj();
		}
		if (obj != null && 
				obj._is_a(ShortcutHelper.id())) {
			return true;
		} else {
			return false;
		}
	}

	public _Object getShortcutTarget()
	throws PermissionDenied,
	ObjectNotFound,
	RepositoryError {
		if (obj == null) {
			getobj();
		}
		if (obj != null && 
				obj._is_a(ShortcutHelper.id())) {
			return ShortcutHelper.narrow(obj).get_target();
		} else {
			return null;
		}
	}
	
	/** Sets the info, path and dbMetadata to null
	 */
	public void clearObjectInfo() {
		// pathArray is not reset here, so a later getPath rebuilds path from the cached segments
		// without a remote call.
		info = null;
		path = null;
		dbMetadata = null;
	}

	/** Returns the object info
	 * 	@return the info belonging to this ObjectItem
	 */
	public ObjectInfo getInfo()
	throws
	PermissionDenied,
	RepositoryError {
		// Fetches info only once; getInfoFresh clears the cache first to force a new remote call.
		if (info == null) {
			if (obj == null) {
				if (getobj() == null) {
					return null;
				}
			}
			if ((info = obj.get_object_info()) == null) {
				return null;
			}
		}
		return info;
	}

	/** Retrieves and returns the object info
	 * 	@return the info belonging to this ObjectItem
	 */
	public ObjectInfo getInfoFresh()
	throws
	PermissionDenied,
	RepositoryError {
		info = null;
		return getInfo();
	}

	public String getSystemAttributes()
	throws
	PermissionDenied,
	RepositoryError {
		// The cached info wins over a remote read, so the value may be as old as the last info
		// fetch.
		if (info != null) {
			return info.system_attributes;
		}
		if (obj == null) {
			if (getobj() == null) {
				return "";
			}
		}
		return obj.get_system_attributes();
	}

	public boolean setSystemAttributes(String systemAttributes)
	throws	
	PermissionDenied,
	ObjectLocked,
	InvalidAttributes,
	RepositoryError 
	{
		if (obj == null) {
			if (getobj() == null) {
				return false;
			}
		}
		// The remote write comes first; the cached info is patched only after it succeeds, so a
		// thrown error leaves the cache unchanged.
		obj.set_system_attributes(systemAttributes);
		if (info != null) {
			info.system_attributes = systemAttributes;
		}
		return true;
	}

	public String getUsageTickets()
	throws
	PermissionDenied,
	RepositoryError {
		return EomDb.getUsageTickets("",getInfo(),getobj());
	}

	public String getUsageTickets(String type)
	throws
	PermissionDenied,
	RepositoryError {
		return EomDb.getUsageTickets(type,getInfo(),getobj());
	}

	public boolean setUsageTicket(String type, String xmlTicket, int id)
	throws
	PermissionDenied,
	TicketNotFound,
	InvalidTicketData,
	RepositoryError {
		return EomDb.setUsageTicket(obj,type,xmlTicket,id);
	}

	/**
	 * Reads the WebPub tickets, keeps those whose channel element text equals channelName and
	 * returns the last match. When none matches and createIfNotFound is set, a new ticket carrying
	 * that channel is made; updateTimestamp then writes the factory's date for null into its
	 * "last" element.
	 */
	public UsageTicket getWebPubUsageTicket(String channelName,boolean createIfNotFound,boolean updateTimestamp,UsageTicketsFactory ticketsFactory)
	throws
	PermissionDenied,
	RepositoryError {
		UsageTicket t = null;
		if (obj == null) {
			getobj();
		}
		String tstr = obj.get_usage_tickets(WEBPUB_TICKET_TYPE);
		if (ticketsFactory == null) {
			ticketsFactory = new UsageTicketsFactory();
		}
		// An empty ticket string means the object has no WebPub tickets, so parsing is skipped.
		if (tstr.length() > 0) {
			UsageTickets uts = ticketsFactory.create(tstr);
			UsageTicket ta[] = uts.getByTypeAndSelector(WEBPUB_TICKET_TYPE,"channel[text() = '"+channelName+"']");
			if (ta != null && ta.length > 0) {
				t = ta[ta.length-1];
			}
		}
		if (t == null && createIfNotFound) {
			t = ticketsFactory.createTicket(WEBPUB_TICKET_TYPE);
			t.setNodeStringValue(t.obtainNode(null,"channel"),channelName);
		}
		if (t != null && updateTimestamp) {
			t.setNodeStringValue(t.obtainNode(null,"last"),ticketsFactory.formatDate(null));
		}
		return t;
	}	

	/**
	 * True when no ticket exists for the channel, its "last" value is not exactly 14 characters,
	 * the modified time is unknown, or the object was modified after it was last published.
	 */
	public boolean needsPublication(String channelName)
	throws
	PermissionDenied,
	RepositoryError {
		Date lastPublished = null;
		UsageTicketsFactory tf = new UsageTicketsFactory();
		UsageTicket t = getWebPubUsageTicket(channelName,false,false,tf);
		if (t != null) {
			String last = t.stringValueOf("last",null);
			// Only a 14-character value is parsed; any other length leaves lastPublished null,
			// which makes the method report that publication is needed.
			if (last.length() == 14) {
				lastPublished = tf.parseDate(last);
			}
		}
		Date lastModified;
		return (lastPublished == null || (lastModified = getLastModified()) == null ||
				lastPublished.before(lastModified));
	}	

	/**
	 * Fetches or creates the channel ticket with a fresh "last" timestamp and appends it under its
	 * own id.
	 */
	public void setPublished(String channelName)
	throws
	PermissionDenied,
	RepositoryError,
	TicketNotFound,
	InvalidTicketData {
		if (obj == null) {
			getobj();
		}
		UsageTicket t = getWebPubUsageTicket(channelName,true,true,null);
		obj.append_usage_ticket(WEBPUB_TICKET_TYPE,t.getDataXMLString(),t.getId());
	}

	/**
	 * Same lookup order as getSystemAttributes: cached info, then the remote call, then "" when
	 * there is no reference.
	 */
	public String getAttributes()
	throws
	PermissionDenied,
	RepositoryError {
		if (info != null) {
			return info.attributes;
		}
		if (obj == null) {
			if (getobj() == null) {
				return "";
			}
		}
		return obj.get_attributes();
	}

	public boolean setAttributes(String attributes)
	throws	
	PermissionDenied,
	ObjectLocked,
	InvalidAttributes,
	RepositoryError 
	{
		if (obj == null) {
			if (getobj() == null) {
				return false;
			}
		}
		obj.set_attributes(attributes);
		if (info != null) {
			info.attributes = attributes;
		}
		return true;
	}

	/** Retrieves the user attributes of this object and converts them to a Metadata instance
	 */
	public Metadata getMetadata()
	throws	
	PermissionDenied,
	RepositoryError {
		// An empty attribute string yields null rather than an empty Metadata.
		String s = getAttributes();
		if (s.length() > 0) {
			return MetadataImpl.create(s, eomdb.getEntityResolver());
		} else {
			return null;
		}
	}

	/** Converts the specified Metadata to a user attributes String and stores it
	 */
	public boolean setMetadata(Metadata meta)
	throws	
	PermissionDenied,
	ObjectLocked,
	InvalidAttributes,
	RepositoryError 
	{
		return setAttributes(meta.toString());
	}

	public String getVirtualAttributes()
	throws	
	PermissionDenied,
	RepositoryError {
		if (info != null) {
			return info.virtual_attributes;
		}
		if (obj == null) {
			if (getobj() == null) {
				return "";
			}
		}
		return obj.get_virtual_attributes();
	}

	public VirtualMetadata getVirtualMetadata()
	throws	
	PermissionDenied,
	RepositoryError,
	SAXException,
	IOException,
	StringUtil.Not_ISO_8859_1_String {
		return new VirtualMetadata(getVirtualAttributes());
	}

	/** Converts the specified Metadata to a system attributes String and stores it
	 */
	public boolean setSystemMetadata(SystemMetadata smeta)
	throws	
	PermissionDenied,
	ObjectLocked,
	InvalidAttributes,
	RepositoryError 
	{
		return setSystemAttributes(smeta.toString());
	}

	/** Retrieves the modified time of this object and returns it as a Date,
	 * 	or null if the modified time cannot be retrieved
	 */
	public Date getLastModified()
	throws	
	PermissionDenied,
	RepositoryError {
		// Filling info here is a side effect shared with getInfo, so later getters reuse it.
		if (info == null) {
			if (obj == null) {
				if (getobj() == null) {
					return null;
				}
			}
			if ((info = obj.get_object_info()) == null) {
				return null;
			}
		}
		// The int seconds are masked to an unsigned 32-bit value before scaling to milliseconds;
		// for example -1 becomes 4294967295 seconds.
		return new Date((info.modified & 0xFFFFFFFFL) * 1000L);
	}

	public SystemMetadata getSystemMetadata()
	throws	
	PermissionDenied,
	RepositoryError {
		return new SystemMetadata(getSystemAttributes());
	}

	public String[] getPathArrayReference() {
		return pathArray;
	}
	
		
	public String[] getPathArray()
	throws
	PermissionDenied,
	RepositoryError {
		// An empty array is cached too, so a failed lookup is not retried until setPath or
		// setPathArray replaces it.
		if (pathArray != null) {
			return pathArray;
		} 

		if (fso == null) {
			if (obj == null) {
				if (getobj() == null) {
					pathArray = new String[0];
					return pathArray;
				}
			} 
			if (!isFileSystemObject()) {
				pathArray = new String[0];
				return pathArray;
			}
		}
		// Reaching here means isFileSystemObject has set fso, or fso was already present.
		return pathArray = fso.get_path();
	}
	
	public String getPath()
	throws
	PermissionDenied,
	RepositoryError {
		if (path != null) {
			return path;
		} 

		String pa[];
		// The joined path is cached, but the "" returned for an empty array is not.
		if ((pa = getPathArray()) != null && pa.length > 0) {
			return path = Utils.pathToString(pa);
		} else {
			return "";
		}
	}

	/**
	 * Splits on '/' and drops empty segments, so "/a//b" gives the segments a and b while path
	 * keeps the string as given.
	 */
	public void setPath(String path) {
		this.path = path;
		StringTokenizer st = new StringTokenizer(path,"/");
		int len = st.countTokens();
		pathArray = new String[len];
		for (int j = 0;j < len;j++) {
			pathArray[j] = st.nextToken();
		}
	}

	/**
	 * Clearing path forces getPath to rebuild it from the new segments on its next call.
	 */
	public void setPathArray(String pathArray[]) {
		this.path = null;
		this.pathArray = pathArray;

	}

	public byte[] getLoidArray() {
		// Prefers the loid in cached info; otherwise it is parsed from the IOR without a remote
		// call.
		if (info != null) {
			return info.pstate.loid;
		} else {
			return getIOR().getEomObjectId().getLoid();
		}
	}

	public EomObjectId getEomObjectId() {
		return getIOR().getEomObjectId();
	}

	public byte[] getDatabaseAndLoidArray() {
		return getIOR().getEomObjectId().getDatabaseAndLoidArray();
	}

	public short getDatabaseId() {
		return getIOR().getEomObjectId().getDatabaseId();
	}

	public String getLoid() {
		return EomDb.serialiseLoid(getLoidArray());
	}

	/** Retrieves the UUID of the object info belonging to this ObjectItem and returns it as a String,
	 * 	or an empty String if the object info cannot be retrieved.
	 */
	public String getUuid()
	throws
	PermissionDenied,
	RepositoryError {
		// Returns "" when there is no reference or no info; a fetched info is kept for later
		// calls.
		if (info == null) {
			if (obj == null) {
				if (getobj() == null) {
					return "";
				}
			}
			if ((info = obj.get_object_info()) == null) {
				return "";
			}
		}
		return EomDb.getUuid(info);
	}
	
	/** Return the UUID of the replication family (or an empty string when is not in a replication family)
	 */
	public String getFamilyUuid()
	throws
	PermissionDenied,
	RepositoryError {
		if (info == null) {
			if (obj == null) {
				if (getobj() == null) {
					return "";
				}
			}
			if ((info = obj.get_object_info()) == null) {
				return "";
			}
		}
		
		return EomDb.getFamilyUuid(info);
	}

	/** Retrieves the Base64 URI-legal UUID of the object info belonging to this ObjectItem and returns it as a String,
	 * 	or an empty String if the object info cannot be retrieved.
	 */
	public String getUuid64()
	throws
	PermissionDenied,
	RepositoryError {
		if (info == null) {
			if (obj == null) {
				if (getobj() == null) {
					return "";
				}
			}
			if ((info = obj.get_object_info()) == null) {
				return "";
			}
		}
		return EomDb.getUuid64(info);
	}

	/** Return the Base64-encoded UUID of the replications family (or an empty string)
	 */
	public String getFamilyUuid64()
	throws
	PermissionDenied,
	RepositoryError {
		if (info == null) {
			if (obj == null) {
				if (getobj() == null) {
					return "";
				}
			}
			if ((info = obj.get_object_info()) == null) {
				return "";
			}
		}
		return EomDb.getFamilyUuid64(info);
	}

	/** Retrieves and returns the path of this object,
	*	 or if that cannot be retrieved, the string representation of the LOID.
	 */
	public String getPathOrLoid() {
		String s;
		try {
			// Any exception from the path lookup is swallowed, and an empty path also falls
			// through to the LOID.
			if ((s = getPath()).length() > 0) {
				return s;
			}
		} catch (Exception ex) {}
		return getLoid();
	}

	/** 	Returns path (if any) with last item (after last '/') removed
	 */
	public String getParentPath()
	throws
	PermissionDenied,
	RepositoryError {
		String s = getPath();
		int j;
		// Keeps the trailing separator: "/a/b/c" gives "/a/b/". A path with no '/' gives null, and
		// so does an empty path, because lastIndexOf finds no separator.
		if (s != null && (j = s.lastIndexOf('/')) >= 0) {
			return s.substring(0,j+1);
		} else {
			return null;
		}
	}


	/** Retrieves and returns the type name of this object
	 */
	public String getTypeName()
	throws	
	PermissionDenied,
	RepositoryError {
		if (info != null) {
			return info.type;
		}
		if (obj == null) {
			if (getobj() == null) {
				return null;
			}
		} 
		return obj.get_type_name();
	}
	
	/** Retrieves and returns the object type for this object
	 */
	public ObjectType getObjectType()
	throws	
	PermissionDenied,
	RepositoryError,
	TypeNotFound,
	ObjectNotFound
	{
		String tn;
		if ((tn = getTypeName()) != null) {
			return getEomDb().getObjectTypeAdmin().get_object_type(tn);
		} else {
			return null;
		}
	}

	/** Retrieves and returns the name of this object
	 */
	public String getName()
	throws	
	PermissionDenied,
	RepositoryError {
		// Prefers the cached name, then the last path segment ("/a/b.xml" gives "b.xml"), then a
		// remote get_name.
		if (info != null) {
			return info.name;
		}
		String s = getPath();
		if (s != null && s.length() > 0) {
			return s.substring(s.lastIndexOf('/')+1);
		} 
		if (obj == null) {
			if (getobj() == null) {
				return null;
			}
		}
		return obj.get_name();
	}

	/** Returns the object name with the suffix (if any) and the last separator character (.) removed
	 */
	public String getBaseName()
	throws	
	PermissionDenied,
	RepositoryError {
		String s = getName();
		if (s != null) {
			int j;
			// Only the last dot counts: "b.tar.gz" gives "b.tar", and a name without a dot is
			// returned whole.
			if ((j = s.lastIndexOf('.')) >= 0) {
				return s.substring(0,j);
			}
			return s;
		} else {
			return null;
		}
	}
	
	/** Returns anything after and including the last '.' in the object name 
	 */
	public String getNameExtension()
	throws	
	PermissionDenied,
	RepositoryError {
		String s = getName();
		if (s != null) {
			int j;
			// The dot is kept: "b.tar.gz" gives ".gz"; no dot gives "" and a null name gives null.
			if ((j = s.lastIndexOf('.')) >= 0) {
				return s.substring(j);
			}
			return "";
		} else {
			return null;
		}
	}
	
	/** Retrieves and returns the content of this EomObject
	 */
	public byte[] readContent()
	throws	
	RepositoryError,
	PermissionDenied {
		if (obj == null) {
			getobj();
		}
		// Uses the File view if one exists, otherwise narrows obj, then reads the whole content in
		// one call.
		ReadFormat rf = file;
		if (rf == null)
		rf = ReadFormatHelper.narrow(obj);
		return rf.read_all();
	}

	/** Writes the given content to this EomObject
	 *	@param buf the contents of the specified buffer is written to the EomObject
	 *	@see EomDb#write(WriteFormat wf,int offset,byte[] buf)
	 */
	public boolean writeContent(byte[] buf)
	throws	
	PermissionDenied,
	ObjectLocked,
	RepositoryError,
	ObjectNotLocked,
	WriteOutOfBounds {
		if (obj == null) {
			getobj();
		}
		
		WriteFormat wf = file;
		if (wf == null) {
		    if ((wf = WriteFormatHelper.narrow(obj)) == null)
		    {
		        log.error("writeContent: null WriteFormat reference");
		        return false;
		    }
		}
		// ObjectLockedByMe means the caller already holds the lock, so it must stay locked after
		// the write.
		boolean mustBeUnlocked = true;
		try {
		    obj.lock();
		} catch (ObjectLockedByMe ex) {
		    mustBeUnlocked = false;
		}
		// Setting the size first makes the stored content exactly buf.length bytes, so a
		// zero-length buffer just empties it without a write.
		wf.set_size(buf.length);
		if (buf.length > 0) {
		    EomDb.write(wf,0,buf);
		}
		if (mustBeUnlocked) {
		    obj.unlock();
		}
		return true;
	}

	/** Writes the content of the given InputStream to this EomObject
	 *	@param is the source InputStream
	 *	@see EomDb#write(WriteFormat wf,InputStream is)
	 */
	public boolean writeContent(InputStream is)
	throws	
	PermissionDenied,
	ObjectLocked,
	RepositoryError,
	ObjectNotLocked,
	WriteOutOfBounds,
	IOException {
		if (obj == null) {
			getobj();
		}
		WriteFormat wf = file;
		boolean mustBeUnlocked = false;
		if (wf == null) {
			if ((wf = WriteFormatHelper.narrow(obj)) == null)
			{
	  		  log.error("writeContent: null WriteFormat reference");
	  		  if (wf != null && mustBeUnlocked) {
	  		      obj.unlock();
	  		  }
			  return false;
			}
		}

		// mustBeUnlocked becomes true only when this method took the lock; a lock the caller
		// already holds is left in place.
		try {
			obj.lock();
			mustBeUnlocked = true;
		} catch (ObjectLockedByMe ex) {}
		EomDb.write(wf,is);
		if (mustBeUnlocked) {
			obj.unlock();
		    mustBeUnlocked = false;
		}
		return true;
	}

	/** Retrieves and returns the parent folder of this object,
	 * 	or null if that cannot be retrieved
	 */
	public Folder getParent()
	throws	
	PermissionDenied,
	RepositoryError {
		// Returns null for references that are not file-system objects; the narrowed view is
		// cached by isFileSystemObject.
		if (isFileSystemObject()) {
			return fso.get_parent();
		}
		return null;
	}

	public boolean isValid() {
		if (obj == null) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isDiscarded()
	throws	
	PermissionDenied,
	RepositoryError {
		// get_loid is a cheap remote probe: OBJECT_NOT_EXIST means the object was destroyed, and
		// any other outcome counts as present.
		try {
			obj.get_loid();
		} catch (OBJECT_NOT_EXIST ex) {
			return true;
		}
		return false;
	}
	
	/** Whether this is a FileSystemObject.
	 * @return true if it's a FileSystemObject.
	 */

	public boolean isFileSystemObject() {
		// Any exception raised while narrowing is caught and reported as false; a reference that
		// is already narrowed answers true without another remote call.
		if (obj != null) {
			try {
				if (fso == null) {
					fso = FileSystemObjectHelper.narrow(obj);
				}
				return true;
			} catch (Exception ex) {}
		} 
		return false;
	}
	
	/** Whether this is a File.
	 * @return true if it's a File.
	 */
	
	public boolean isFile() {
		if (obj != null) {
			try {
				if (file == null) {
					// Narrowing to File also fills fso, since the same reference serves both
					// views.
					file = FileHelper.narrow(obj);
					fso = file;
				}
				return true;
			} catch (Exception ex) {}
		} 
		return false;
	}
	
	/** Whether this is a "valid" File, a File not yet discarded.
	 * @return true if it's a File and it wasn't discarded.
	 */
	
	public boolean isValidFile()
	throws	
	PermissionDenied,
	RepositoryError {
		// Also confirms over the remote reference that the object still exists, not just that it
		// has the right interface.
		if (isFile() && !isDiscarded()) {
			return true;
		} else {
			return false;
		}
	}

	/** Whether this is a "valid" FileSystemObject, a FileSystemObject not yet discarded.
	 * @return true if it's a FileSystemObject and it wasn't discarded.
	 */
	public boolean isValidFileSystemObject()
	throws	
	PermissionDenied,
	RepositoryError {
		if (isFileSystemObject() && !isDiscarded()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Takes the text between the last '/' and the next ':' of the IOR type id; for
	 * "IDL:EOM/Folder:1.0" that is "Folder". A type id without that shape gives "".
	 */
	public String getShortTypeId() {
		if (shortTypeId == null) {
			try {
				int pos1;
				int pos2;
				String s = getIOR().getTypeId();
				if ((pos1 = s.lastIndexOf('/')) > 0 &&
						(pos2 = s.indexOf(':',pos1+1)) > pos1) {
					shortTypeId = s.substring(pos1+1,pos2);
				} else {
					shortTypeId = "";
				}
			} catch (Exception ex) {
				shortTypeId = "";
			}
		}
		return shortTypeId;
	}

	public boolean getIsQuery() {
		String s = getShortTypeId();
		// Both plain and alert queries count as queries.
		if (QUERY.equals(s) || ALERT_QUERY.equals(s)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean getIsBundle() {
		String s = getShortTypeId();
		if (BUNDLE.equals(s)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean getIsFolder() {
		String s = getShortTypeId();
		if (FOLDER.equals(s)) {
			return true;
		} else {
			return false;
		}
	}
	
	public Folder getFolder() {
		// Bundles are narrowed as folders as well, since both are accepted here.
		if (getIsFolder() || getIsBundle())
		{
		    return FolderHelper.narrow(obj);
		}
		return null;
	}

	/**
	 * Tries the URL's UUID first, then its LOID, then its path; each step runs only while obj is
	 * still unset.
	 */
	public void getObject(MethodeURL u) throws
	PermissionDenied,
	RepositoryError,
	ObjectNotFound,
	InvalidPath {
		if (u != null) {
			String uuid;
			if ((uuid = u.getUuid()) != null) {
				_Object o = eomdb.getObjectByUuid(uuid);
				if (o != null) {
					obj = o;
					return;
				}
			}
			byte[] loid;
			if ((loid = u.getLoidArray()) != null) {
				getObject(loid);
				if (obj != null) {
					return;
				}
			}
			String path;
			// Only absolute paths are resolved; a named special folder that resolves becomes the
			// root, otherwise the file-system root is used.
			if ((path = u.getPath()).length() > 0 && 
				path.charAt(0) == '/') {
			String specialFolderName = u.getSpecialFolder();
			Folder specialFolder;
			if (specialFolderName != null &&
				(specialFolder = eomdb.getSpecialFolder(specialFolderName)) != null) {
				getObject(path,specialFolder);
			} else {		
				getObject(path);
			}
			}
		}
	}

	public void getObject(String path) throws
	PermissionDenied,
	ObjectNotFound,
	RepositoryError,
	InvalidPath {
		if (path != null && path.length() > 0) {
			Folder fsroot = eomdb.getFileSystemRoot();
			if (fsroot != null) {
				// Unlike the two-argument overload, this one records the path string, so getPath
				// needs no remote call afterwards.
				fso = Utils.getObjectWithPath(fsroot,path);
				obj = fso;
				setPath(path);
			}
		}
	}


	public void getObject(String path,Folder fsroot) throws
	InvalidPath,
	RepositoryError,
	PermissionDenied {
		if (path != null && path.length() > 0) {
			// The path is not recorded here, so getPath later asks the object for its path.
			fso = Utils.getObjectWithPath(fsroot,path);
			obj = fso;
		}
	}

	public void getObject(byte[] loid)
	throws
	PermissionDenied,
	ObjectNotFound,
	RepositoryError
	{
		if (loid != null && loid.length > 0) {
			byte[][] ids = {loid};
			ObjectItem[] oi;
			RepositoryAdmin ra;
			if ((ra = eomdb.getRepositoryAdmin()) != null) {
				oi = ra.get_objects_with_loids(ids);
				// Fields change only when exactly one item with a non-null reference comes back;
				// otherwise obj and info keep their previous values.
				if (oi != null && oi.length == 1) {
					if (oi[0].reference != null) {
						obj = oi[0].reference;
						info = oi[0].info;
					}
				}
			}
		}
	}

	public boolean removeFromDb() {
		try {
			// A null file-system view throws inside the try as well, so any failure ends in the
			// log and a false return.
			getFileSystemObject().destroy();
		} catch (Exception e) {
			log.error("destroy error : " + EomDb.getError(e));
			try {
				log.error("path: \"" + getPath());
			} catch (PermissionDenied ex) {
			} catch (RepositoryError ex) {
			}
			return false;
		}
		return true;
	}

	public static boolean sameObject(_Object o1, _Object o2)
	throws PermissionDenied,
	RepositoryError {
		// Compares LOIDs fetched through two remote info calls; a null on either side gives false.
		return ((o1 != null) && (o2 != null) && Arrays.equals(o1.get_object_info().pstate.loid,o2.get_object_info().pstate.loid));
	}

	public boolean sameObject(EomDbObject obj)
	{
	    // Compares the object ids parsed from both IORs locally, with no remote call.
	    return getIOR().getEomObjectId().equals(obj.getIOR().getEomObjectId());
	}
	
	public Document getDbMetadata()
	throws	
	PermissionDenied,
	RepositoryError,
	SAXException,
	IOException,
	StringUtil.Not_ISO_8859_1_String {
		if (dbMetadata == null) {
			dbMetadata = buildDbMetadata();
		}
		return dbMetadata;
	}


	public Document buildDbMetadata()
	throws	
	PermissionDenied,
	RepositoryError,
	SAXException,
	IOException,
	StringUtil.Not_ISO_8859_1_String {
		return buildDbMetadata(null);
	}
	
	public Document buildDbMetadata(SystemMetadata smeta)
	throws	
	PermissionDenied,
	RepositoryError,
	SAXException,
	IOException,
	StringUtil.Not_ISO_8859_1_String {
		getInfo();
		// getInfo is called first so that info is filled; without it the metadata can't be built
		// and null is returned.
		return info != null ? EomDb.buildDbMetadata(info,getPath(),smeta,(DOMParser)null,getEomObject()) : null;
	}

	public boolean restoreVersion(int versionNumber)
	throws
	PermissionDenied,
	RepositoryError,
	ObjectLocked,
	ObjectNotLocked,
	WriteOutOfBounds,
	InvalidName,
	DuplicatedName,
	InvalidAttributes
	{
		// Index 0 of the history is never restored; with three history items only versions 1 and 2
		// are accepted.
		if (versionNumber <= 0) {
			return false;
		}
		if (file == null) {
			if ((file = FileHelper.narrow(obj)) == null) {
				return false;
			}
		}
		VersionItem versions[] = file.history();
		if (versionNumber >= versions.length) {
			return false;
		}
		ObjectInfo voi = versions[versionNumber].info;
		Version v = versions[versionNumber].reference;
		boolean wasLocked = false;
		try {
			// Checking out takes the lock; ObjectLockedByMe means the caller holds it already, so
			// it is not released at the end.
			file.check_out();
		} catch (ObjectLockedByMe ex) {
			wasLocked = true;
		}
		// Content is written first, then name, description, attributes and system attributes are
		// copied from that version's info.
		file.write_all(v.read_all());
		file.set_name(voi.name);
		file.set_description(voi.description);
		file.set_attributes(voi.attributes);
		file.set_system_attributes(voi.system_attributes);
		if (!wasLocked) {
			file.unlock();
		}
		return true;
	}

	private _Object getobj()
	{
		// Rebuilds obj from the stored IOR string, replacing its session id with this session's
		// and keeping the rewritten string.
		if (obj == null && iorString != null && eomdb != null) {
			ORB orb = eomdb.getOrb(); 
			IOR ior = new IOR(iorString);
			ior.replaceEomSessionId(eomdb.getSessionId());
			iorString = ior.toString();
			obj = _ObjectHelper.narrow(orb.string_to_object(iorString));
		}
		return obj;
	}

	public IOR getIOR()
	{
		// Built from obj on first use and kept, so it is not rebuilt if the reference changes
		// later.
		if (ior == null) {
			ior = new IOR(this.obj);
		}
		return ior;
	}
	
	public String getIORString()
	{
		if (iorString == null)
			iorString = eomdb.getOrb().object_to_string(this.obj);
		return iorString;
	}
	
	public EomCacheObjId getEomCacheObjId()
	{
	    if (eomCacheObjId == null)
		eomCacheObjId = new EomCacheObjId(getIOR(),false);
	    return eomCacheObjId;
	}
	
	public Correlation[] getOutgoingCorrelations(String correlationName)
	throws
	PermissionDenied,
	ObjectNotFound,
	RepositoryError,
	InvalidLink {
		if (getobj() != null) {
			LinkAdmin linka = LinkAdminHelper.narrow(eomdb.resolve("LinkAdmin"));
			ApplicationVersion rv = eomdb.getRepositoryVersion();
			// Repository 4.1 uses the extended listing; 4.0 and 5.0 fail the minor test and use
			// the older listing.
			if (rv.major >= 4 && rv.minor > 0) {
				CorrelationExItemsHolder h = new CorrelationExItemsHolder();
				CorrelationExItemIteratorHolder ith = new CorrelationExItemIteratorHolder();
				// Only the items returned in the holder are wrapped; the iterator holder is not
				// read.
				linka.list_correlated_objects_ex(obj, correlationName, 0, h, ith);
				if (h.value != null && h.value.length > 0) {
					Correlation a[] = new Correlation[h.value.length];
					for (int i = 0;i < a.length;i++) {
						// true marks each wrapped correlation as outgoing; the ingoing listing
						// passes false.
						a[i] = new Correlation(this,h.value[i],true);
					}
					return a;
				}
			} else {
			CorrelationItemsHolder h = new CorrelationItemsHolder();
			CorrelationItemIteratorHolder ith = new CorrelationItemIteratorHolder();
			linka.list_correlated_objects(obj, correlationName, 0, h, ith);
			if (h.value != null && h.value.length > 0) {
				Correlation a[] = new Correlation[h.value.length];
				for (int i = 0;i < a.length;i++) {
					a[i] = new Correlation(this,h.value[i],true);
				}
				return a;
			}
			}
		}
		return new Correlation[0];
	}


	public Correlation[] getIngoingCorrelations(String correlationName)
	throws
	PermissionDenied,
	ObjectNotFound,
	RepositoryError,
	InvalidLink {
		if (getobj() != null) {
			LinkAdmin linka = LinkAdminHelper.narrow(eomdb.resolve("LinkAdmin"));
			ApplicationVersion rv = eomdb.getRepositoryVersion();
			if (rv.major >= 4 && rv.minor > 0) {
				CorrelationExItemsHolder h = new CorrelationExItemsHolder();
				CorrelationExItemIteratorHolder ith = new CorrelationExItemIteratorHolder();
				linka.list_correlating_objects_ex(obj, correlationName, 0, h, ith);
				if (h.value != null && h.value.length > 0) {
					Correlation a[] = new Correlation[h.value.length];
					for (int i = 0;i < a.length;i++) {
						a[i] = new Correlation(this,h.value[i],false);
					}
					return a;
				}
			} else {
			CorrelationItemsHolder h = new CorrelationItemsHolder();
			CorrelationItemIteratorHolder ith = new CorrelationItemIteratorHolder();
			linka.list_correlating_objects(obj, correlationName, 0, h, ith);
			if (h.value != null && h.value.length > 0) {
				Correlation a[] = new Correlation[h.value.length];
				for (int i = 0;i < a.length;i++) {
					a[i] = new Correlation(this,h.value[i],false);
				}
				return a;
			}
			}
		}
		return new Correlation[0];
	}


	public Correlation correlate(EomDbObject obj, String leftLinkName,String rightLinkName)
	throws Exception {
		if (getobj() != null) {
			LinkAdmin linka = LinkAdminHelper.narrow(eomdb.resolve("LinkAdmin"));
			EOM.Correlation c1;
			try {
				// AlreadyLinked in this object's database ends the call with null and no second
				// correlate.
				c1 = linka.correlate(this.obj, leftLinkName, obj.getEomObject(),rightLinkName);
			} catch (AlreadyLinked ex) {
				return null;
			}
			Correlation corr = new Correlation(this,leftLinkName,c1,c1.get_object_info(),rightLinkName,obj);
			short dbid1 = getIOR().getEomObjectId().getDatabaseId();
			short dbid2 = obj.getIOR().getEomObjectId().getDatabaseId();
			// When the two objects live in different databases the link is also made through the
			// other database's LinkAdmin; any failure there other than AlreadyLinked destroys the
			// first correlation and rethrows, so no one-sided link remains.
			if (dbid1 != dbid2) {
				try {
					linka = LinkAdminHelper.narrow(obj.eomdb.resolve("LinkAdmin"));
					linka.correlate(this.obj, leftLinkName, obj.getEomObject(),rightLinkName);
				} catch (AlreadyLinked ex) {
				} catch (Exception ex) {
					c1.destroy();
					throw ex;
				}
			}
			return corr;
		} else {
			return null;
		}
	}

	public void uncorrelate(EomDbObject obj, String leftLinkName, String rightLinkName)
	throws Exception {
		if (getobj() != null) {
			short dbid1 = getIOR().getEomObjectId().getDatabaseId();
			short dbid2 = obj.getIOR().getEomObjectId().getDatabaseId();
			LinkAdmin linka;
			// The other database is unlinked first, then this one; NotLinked is ignored on both
			// sides.
			if (dbid1 != dbid2) {
				try {
					linka = LinkAdminHelper.narrow(obj.eomdb.resolve("LinkAdmin"));
					linka.uncorrelate(this.obj,leftLinkName,obj.getEomObject(),rightLinkName);
				} catch (NotLinked ex) {
				}
			}
			linka = LinkAdminHelper.narrow(eomdb.resolve("LinkAdmin"));
			try {
				linka.uncorrelate(this.obj,leftLinkName,obj.getEomObject(),rightLinkName);
			} catch (NotLinked ex) {
			}
		}
	}

	public static EomDbObject getFileSystemObjectWithLoid(EomDb db, String loid)
	throws
	PermissionDenied,
	ObjectNotFound,
	RepositoryError,
	InvalidURI {
		ObjectItem oi[];
		FileSystemAdmin fsa = db.getFileSystemAdmin();
		if (fsa != null) {
			// The serialised LOID is decoded and looked up as a batch of one; any result other
			// than exactly one item with a reference gives null.
			byte[][] ids = {EomDb.deserialiseLoid(loid)};
			oi = fsa.get_objects_with_loids(ids);
			if (oi != null && oi.length == 1 && oi[0].reference != null) {
				return new EomDbObject(db,oi[0]);
			}
		}
		return null;
	}

	public static EomDbObject getFileSystemObjectWithUuid(EomDb db, String uuid)
	throws
	PermissionDenied,
	ObjectNotFound,
	RepositoryError,
	InvalidURI {
		FileSystemAdmin fsa = db.getFileSystemAdmin();
		if (fsa != null) {
			// Resolves through the uuids URI space; the wrapper gets only the reference, and the
			// file-system view is narrowed later on demand.
			FileSystemObject fso = fsa.get_object_with_uri("eom:/uuids/"+uuid);
			return new EomDbObject(db, fso);
		}
		return null;
	}

	public Document getTopicItemsDbMetadata() {
		try {
			return getTopicItemsDbMetadata(null);
		} catch (Exception ex) {
			log.error("getTopicItemsDbMetadata",ex);
			return null;
		}
	}

	public Document getTopicItemsDbMetadata(DOMParser parser) throws Exception {
		EomDb db;
		_Object o;
		RelationshipAdmin rela;
		ObjectItemsHolder h;
		ObjectItemIteratorHolder ith;
		if ((db = getEomDb()) != null && (o = getEomObject()) != null) {
			rela = db.getRelationshipAdmin();
			h = new ObjectItemsHolder();
			ith = new ObjectItemIteratorHolder();
			// Lists objects tied to this one by the object-task relationship; no related objects
			// means null is returned.
			rela.list_objects(o, "EOM::Linked","EOM::ObjTskRel", 0,h,ith);
			if (h.value != null && h.value.length > 0) {
				Document doc = Dom.createDocument();
				Element de;
				doc.appendChild(de = doc.createElementNS(null,"topicItemsDbMetadata"));
				if (parser == null) {
					parser = new DOMParser();
					try {
						// A parser created here is told not to load external DTDs; a
						// caller-supplied parser is used as given.
						parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
					} catch (Exception ex) {
						log.error("setFeature: "+ex);
					}
				}
				for (ObjectItem oi : h.value) {
					// Only topic items are added; others are skipped, so the document may have an
					// empty root.
					if ("EOM::TopicItem".equals(oi.info.type)) {
						try {
							// Each item's metadata element is imported under the root and given a
							// taskInfo child holding assignees, dates, status, priority, comment
							// and referee; a failure on one item is logged and the rest continue.
							Document dbm = EomDb.buildDbMetadata(oi.info,null,null,null,parser,oi.reference);
							Element dbmde;
							if (dbm != null && (dbmde = dbm.getDocumentElement()) != null) {
								Element parent = (Element) doc.importNode(dbmde, true);
								de.appendChild(parent);
								Task t = TaskHelper.narrow(oi.reference);
								TaskInfo ti = t.get_task_info();
								Element tel = doc.createElementNS(null,"taskInfo");
								parent.appendChild(tel);
								if (ti.assigned_to != null) {
									for (int k = 0;k < ti.assigned_to.length;k++) {
										PrincipalItem pi = ti.assigned_to[k];
										tel.appendChild(doc.createElementNS(null,"assignedTo")).appendChild(doc.createTextNode(pi.info.name));
									}
								}
								tel.appendChild(doc.createElementNS(null,"dueDate")).appendChild(doc.createTextNode(secondsToDate14(ti.due_date)));
								tel.appendChild(doc.createElementNS(null,"completedBy")).appendChild(doc.createTextNode(ti.completed_by));
								tel.appendChild(doc.createElementNS(null,"completed")).appendChild(doc.createTextNode(secondsToDate14(ti.completed)));
								tel.appendChild(doc.createElementNS(null,"status")).appendChild(doc.createTextNode(ti.status.toString()));
								tel.appendChild(doc.createElementNS(null,"priority")).appendChild(doc.createTextNode(ti.priority.toString()));
								tel.appendChild(doc.createElementNS(null,"comment")).appendChild(doc.createTextNode(ti.comment));
								tel.appendChild(doc.createElementNS(null,"referee")).appendChild(doc.createTextNode(ti.referee));
							}
						} catch (Exception ex) {
							log.error("getTopicItemsDbMetadata: ",ex);
						}
					}
				}
				return doc;
			}
		}
		return null;
	}

	private static String secondsToDate14(int secondsSinceJan1970) {
		final String METADATA_DATE_FORMAT = "yyyyMMddHHmmss";
		try {
			SimpleDateFormat df = new SimpleDateFormat(METADATA_DATE_FORMAT);
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			// Masking with all ones keeps the sign-extended value, so seconds are treated as
			// signed; 0 formats in GMT as 19700101000000.
			return df.format(new Date(((secondsSinceJan1970 & ~0L) * 1000L)));
		} catch (Exception ex) {
			return "";
		}
	}

	public EomDbObject convertToCompoundStory()
	throws Exception {
		String compoundStoryTypeName = "EOM::CompoundStory";
		if (obj == null) {
			throw new Exception("null reference");
		}
		if (eomdb == null) {
			throw new Exception("no session");
		}
		String storyTypeName = getTypeName();
		// A plain EOM::Story maps directly to EOM::CompoundStory.
		if ("EOM::Story".equals(storyTypeName)) {
			// just keep compoundStoryTypeName = "EOM::CompoundStory" 
		} else {
			ObjectTypeAdmin ota = eomdb.getObjectTypeAdmin();
			ObjectType ot = ota.get_object_type(storyTypeName);
			if (!ot.is_a("EOM::Story")) {
				throw new Exception("not an EOM::Story");
			}
			String cst;
			// The compound name is built by inserting "Compound": "EOM::NewsStory" gives
			// "EOM::CompoundNewsStory" and "MyStory" gives "CompoundMyStory"; if that type is
			// missing EOM::CompoundStory is used.
			if (storyTypeName.startsWith("EOM::")) {
				cst = "EOM::Compound"+storyTypeName.substring("EOM::".length());
			} else {
				cst = "Compound"+storyTypeName;
			}
			try {
				ota.get_object_type(cst);
				compoundStoryTypeName = cst;
			} catch (TypeNotFound ex) {
				// compoundStoryTypeName remains 'EOM::CompoundStory'
			}
		}
		// The transform returns a reference that is wrapped in a new object in the same session,
		// and this instance is left as it was.
		return new EomDbObject(eomdb, (_Object) ObjectAdminHelper.narrow(eomdb.resolve("ObjectAdmin")).transform(obj,compoundStoryTypeName));
	}

	public Pgx getPgx() {
		if (obj != null) {
			try {
				// Reads the shape format role; a missing role, empty data or no page array gives
				// null, and errors are logged then answered with null.
				Role r = obj.get_role("EOM::Format","Xsmile::Shape");
				if (r == null) {
					return null;
				}
				FormatRole fr = FormatRoleHelper.narrow(r);
				byte pglbuf[] = fr.read_all();
				if (pglbuf.length <= 0) {
					return null;
				}
				PglImpl pgl = new PglImpl();
				pgl.loadPgx(pglbuf);
				Pgl a[] = pgl.getPgxPglArray();
				if (a == null) {
					return null;
				}
				return new Pgx(a,this);	
			} catch (Exception ex) {
				log.error("getPgx: ",ex);
			}
		}
		return null;
	}

	public static boolean isContentModifiedAfterDate(File file,Date d)
	throws ObjectNotFound,RepositoryError,PermissionDenied{
		FileVersion v = FileVersionHelper.narrow(file.get_last_released_version());
		final int t = v.get_creation_time();
		// Creation seconds of the last released version are read as unsigned 32-bit; equal times
		// do not count as modified after.
		Date cd = new Date(((t & 0xFFFFFFFFL) * 1000L));
		return cd.after(d);
	}

	public TaskItem[] getWorkflowTasks()
        throws
        PermissionDenied,
        ObjectNotFound,
        RepositoryError {
		if (getobj() != null && eomdb != null) {
			return eomdb.getWorkflowTasks(this.obj);
		}
		return null;
	}

	public EomDbObject giveMySessionTo(EomDbObject other)
        throws Exception {
		// Only within the same database: the other reference is rewritten to this session's host,
		// port and session id, and its info and pathArray are shared, not copied; otherwise the
		// other object is returned unchanged.
		if (getEomDb().getDatabaseId().equals(other.getEomDb().getDatabaseId())) {
			_Object o2 = _ObjectHelper.narrow(getEomDb().replaceHostPortSessionId(other.getEomObject(), false));
			EomDbObject o = new EomDbObject(getEomDb(),o2);
			o.info = other.info;
			o.pathArray = other.pathArray;
			return o;
		} else {
			return other;
		}
	}

}
