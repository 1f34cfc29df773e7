/*
 * Wraps one repository object, reached through a CORBA reference held in an EomDbObject, and
 * exposes it to page rendering as content bytes, a DOM, metadata, relationships and, for container
 * types, zones and links. Most getters fill a per-instance cache field on first use. clearCache,
 * setSessionId, the metadata setters and the channel-selection methods reset those fields so the
 * next getter reloads. Content can come from a chosen read format, a selected channel story, a
 * merged compound story, a parsed simple story or the raw file, in that priority. The static
 * methods forward to instance methods, some adding null checks or default arguments.
 */
package com.evmefen.wa.render;

import EOM.CorrelationItemIteratorHolder;
import EOM.CorrelationItemsHolder;
import EOM.File;
import EOM.FileHelper;
import EOM.FileSystemAdmin;
import EOM.FormatLinkRole;
import EOM.FormatLinkRoleHelper;
import EOM.InvalidLink;
import EOM.InvalidPath;
import EOM.InvalidTicketData;
import EOM.InvalidURI;
import EOM.LinkAdmin;
import EOM.LinkAdminHelper;
import EOM.ObjectInfo;
import EOM.ObjectItemIteratorHolder;
import EOM.ObjectItemsHolder;
import EOM.ObjectNotFound;
import EOM.ObjectRoleExItem;
import EOM.ObjectRoleExItemIteratorHolder;
import EOM.ObjectRoleExItemsHolder;
import EOM.ObjectRoleItem;
import EOM.ObjectRoleItemIteratorHolder;
import EOM.ObjectRoleItemsHolder;
import EOM.PermissionDenied;
import EOM.ReadFormat;
import EOM.RelationshipAdmin;
import EOM.RepositoryError;
import EOM.TicketNotFound;
import EOM.TypeNotFound;
import EOM._Object;
import EOM._ObjectHelper;

import com.evmefen.correlation.Correlation;
import com.evmefen.correlation.Correlations;
import com.evmefen.css.InternalStyles;
import com.evmefen.css.PageAccessories;
import com.evmefen.css.StyleConverterForWeb;
import com.evmefen.eom.EomEntityResolver;
import com.evmefen.eom.metadata.Metadata;
import com.evmefen.eom.metadata.MetadataImpl;
import com.evmefen.eom.story.ContentResolver;
import com.evmefen.eom.story.Story;
import com.evmefen.eom.story.StoryImpl;
import com.evmefen.eom.story.StoryMerger;
import com.evmefen.eom.story.StoryType;
import com.evmefen.wa.util.CachedObjectData;
import com.evmefen.wa.util.DefaultDocumentHyperlinkProcessor;
import com.evmefen.wa.util.DocumentHyperlinksVisitor;
import com.evmefen.wa.util.DocumentSplit;
import com.evmefen.wa.util.DocumentSplitParams;
import com.evmefen.wa.util.Dom;
import com.evmefen.wa.util.Dwp;
import com.evmefen.wa.util.DwpLink;
import com.evmefen.wa.util.EomCacheContext;
import com.evmefen.wa.util.EomCacheObjId;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.IOR;
import com.evmefen.wa.util.MethodeURL;
import com.evmefen.wa.util.PubChannel;
import com.evmefen.wa.util.StringUtil;
import com.evmefen.wa.util.Xml;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.omg.CORBA.ORB;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class WebObjectImpl implements WebContainer, EntityResolver, Cloneable
{
  /**
   * Shallow copy: the clone shares obj, dbh and every cached field with its source. splitDocument
   * relies on this and then replaces only the two content fields of each copy.
   */
  @Override
  protected Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }

  static final boolean LOG_TIMES = false;
  static final long MAX_TIME = 100;

  /**
   * Relationship type strings passed to or compared against the repository's relationship queries
   * below.
   */
  private static final String RT_WEB_CONTAINER_LINKED = "EOM::WebContainerLinked";
  private static final String RT_PRINT_PAGE_LINKS = "EOM::PrintPageLinks";
  private static final String RN_XSMILE_LINK = "Xsmile::Link";
  private static final String RT_PRINT_PAGE_LINKED = "EOM::PrintPageLinked";
  static final Logger log = Logger.getLogger("wo");

  /**
   * Log levels ordered from quietest to most verbose. LL picks the active one, and with LL_TRACE
   * every derived flag below evaluates to true.
   */
  private static final byte LL_NONE = 0;
  private static final byte LL_ERROR = 1;
  private static final byte LL_DEBUG = 2;
  private static final byte LL_TRACE_ERROR = 3;
  private static final byte LL_TRACE = 4;
  private static final byte LL = LL_TRACE;

  private static final boolean LOG_ERROR = LL >= LL_ERROR;
  @SuppressWarnings("unused")
  private static final boolean LOG_DEBUG = LL >= LL_DEBUG;
  @SuppressWarnings("unused")
  private static final boolean LOG_TRACE_ERROR = LL >= LL_TRACE_ERROR;
  @SuppressWarnings("unused")
  private static final boolean LOG_TRACE = LL >= LL_TRACE;


  /* db types by file extension: 1 xml, 2 dwc, 3 dwp (anything else: 4 other) */
  static final Map extToType = new HashMap();

  /**
   * Keys are lowercase and begin with the dot, because getDbType looks up the lowercased suffix
   * taken from the last dot. Three extensions share type 1.
   */
  static
  {
    extToType.put(".xml", new Byte((byte) 1));
    extToType.put(".pxp", new Byte((byte) 1));
    extToType.put(".incd", new Byte((byte) 1));
    extToType.put(".dwp", new Byte((byte) 3));
    extToType.put(".dwc", new Byte((byte) 2));
  }
  /*---------------- Objects ---------------*/
  protected EomDbHelperImpl dbh;
  /**
   * The current repository object. Channel selection can swap it for a story's object, with the
   * first value kept in originalObj.
   */
  protected EomDbObject obj;
  /**
   * Set by the first channel selection or getCurrentStory call and restored by
   * deselectChannelFile.
   */
  private EomDbObject originalObj;
  private Story rootStory;
  /**
   * When non-null, getContent and getContentDocument resolve content from this story instead of
   * reading obj directly.
   */
  private Story channelStory;
  private StoryType storyType;
  /*------------- Data to cache ------------*/
  protected byte dbType = -1;
  /**
   * The zone and link model, built from a template, from cached page data or from the object
   * itself by getWebContainerImpl.
   */
  protected WebContainerImpl webContainerImpl;
  protected String containerTemplateName;
  protected WebType webType;
  protected ObjectInfo objectInfo;
  /**
   * Parsed user attributes, filled by getWebType and passed on by getMetadata when present.
   */
  protected Metadata uMeta;
  protected Document dbMetadata;
  protected WebObjectImpl[] parentContainers;
  protected WebLinkImpl[] parentLinks;
  /**
   * content and contentDocument hold the same data in two forms. The setters keep only one, and
   * the getters derive the other lazily.
   */
  protected byte[] content;
  protected Document contentDocument;
  /**
   * When set, getContent reads this format instead of the object's main content.
   */
  protected ReadFormat contentFormat;
  /**
   * The channel list last given to mergeChannelContents; mergeStoryDocuments merges compound
   * stories against it.
   */
  protected String selectedChannels;
  /*----------------- Constructors -----------------*/

  public WebObjectImpl(EomDbHelperImpl dbh, _Object o)
  {
    this.dbh = dbh;
    this.obj = new EomDbObject(dbh.eomDb, o);
  }

  public WebObjectImpl(EomDbHelperImpl dbh, _Object o, ObjectInfo info)
  {
    this(dbh, new EomDbObject(dbh.eomDb, o, info));
  }

  /**
   * The template name is only stored; getWebContainerImpl loads the container from it on first
   * use.
   */
  WebObjectImpl(EomDbHelperImpl dbh, _Object o, String containerTemplateName)
  {
    this(dbh, new EomDbObject(dbh.eomDb, o), containerTemplateName);
  }

  WebObjectImpl(EomDbHelperImpl dbh, _Object o, ObjectInfo info, String containerTemplateName)
  {
    this(dbh, new EomDbObject(dbh.eomDb, o, info), containerTemplateName);
  }

  public WebObjectImpl(EomDbHelperImpl dbh, File file)
  {
    this.dbh = dbh;
    this.obj = new EomDbObject(dbh.eomDb, file);
  }

  public WebObjectImpl(EomDbHelperImpl dbh, EomDbObject obj)
  {
    this.dbh = dbh;
    this.obj = obj;
  }

  /**
   * Builds the container from an already loaded Dwp, so getWebContainerImpl returns it without
   * reading any template.
   */
  public WebObjectImpl(EomDbHelperImpl dbh, EomDbObject obj, Dwp dwp)
  {
    this.dbh = dbh;
    this.obj = obj;
    this.webContainerImpl = new WebContainerImpl(this, dwp);
  }

  public WebObjectImpl(EomDbHelperImpl dbh, EomDbObject obj, String templateName)
  {
    this.dbh = dbh;
    this.obj = obj;
    this.containerTemplateName = templateName;
  }

  /**
   * Creates a new helper around the object's own database.
   */
  public WebObjectImpl(EomDbObject obj)
  {
    this.dbh = new EomDbHelperImpl(obj.getEomDb());
    this.obj = obj;
  }

  /*---------------- Interface implementation ---------*/

  public void setSessionId(EomDbHelper newdbh) throws Exception
  {
    // Adopts the helper of another session. The container and parent caches are dropped because
    // they were built against the old helper.
    this.dbh = (EomDbHelperImpl) newdbh;
    this.webContainerImpl = null;
    this.parentContainers = null;
    this.parentLinks = null;

    // Rebinds the same repository object to the new session: its reference is turned into an IOR
    // string, the session id inside is replaced and the string is turned back into a reference.
    // The old path array is copied onto the new object, and the cached objectInfo, which may be
    // null, is reused.
    ORB orb = dbh.eomDb.getOrb();
    IOR ior = new IOR(orb.object_to_string(obj.getReference()));
    ior.replaceEomSessionId(dbh.eomDb.getSessionId());
    String[] pa = obj.getPathArrayReference();
    obj = new EomDbObject(dbh.eomDb, _ObjectHelper.narrow(orb.string_to_object(ior.toString())), objectInfo);
    obj.setPathArray(pa);
  }

  /**
   * Two wrappers are equal when both hold an object and their LOID byte arrays match element by
   * element. Any null along the way gives false, and repository errors surface as a
   * RuntimeException.
   */
  public boolean equals(Object other)
  {
    try
    {
      byte[] loid1;
      WebObjectImpl wo;
      byte[] loid2;
      return obj != null
        && (loid1 = obj.getLoidArray()) != null
        && (other instanceof WebObjectImpl)
        && (wo = (WebObjectImpl) other).obj != null
        && (loid2 = wo.obj.getLoidArray()) != null
        && Arrays.equals(loid1, loid2);
    } catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Installs raw bytes as the content and drops the DOM, so getContentDocument reparses these
   * bytes.
   */
  @Override
  public void setContent(byte[] buf)
  {
    this.content = buf;
    this.contentDocument = null;
  }

  /**
   * Installs a DOM and drops the bytes, so the next getContent serializes this document.
   */
  @Override
  public void setContentDocument(Document doc)
  {
    this.content = null;
    this.contentDocument = doc;
  }

  /**
   * Both content forms are dropped so the next getContent reads from the new format.
   */
  public void setContentFormat(ReadFormat contentFormat)
  {
    this.contentFormat = contentFormat;
    this.content = null;
    this.contentDocument = null;
  }

  /**
   * Only file objects have formats. isAlias chooses lookup by alias rather than by format name,
   * and a missing format raises an exception naming it, e.g. "format not found(alias): thumb".
   */
  @Override
  public void selectContentFormat(String formatName, boolean isAlias) throws Exception
  {
    File file = null;
    if (obj != null)
      file = obj.getFile();
    if (file == null)
      throw new Exception("not a file object");
    ReadFormat rf;
    if (isAlias)
      rf = file.get_format_with_alias(formatName);
    else
      rf = file.get_format(formatName);
    if (rf == null)
      throw new Exception("format not found" + (isAlias ? "(alias): " : ": ") + formatName);
    setContentFormat(rf);
  }


  /**
   * A null templateName keeps the current containerTemplateName. Nothing loads unless a name is
   * set and the object has a web type.
   */
  public void loadContainerFromTemplateName(String templateName) throws Exception
  {
    if (templateName != null)
      this.containerTemplateName = templateName;
    WebType wt;
    if (containerTemplateName != null && (wt = getWebType()) != null)
      loadContainerFromWebTypeTemplate(wt.getTemplate(containerTemplateName));
  }

  /**
   * Reads the template's content by path. webContainerImpl is replaced only when that content
   * exists, loads into the Dwp and its links reload; if any step fails, the previous container
   * stays, and getWebContainerImpl may fall back to building one from the object. The template's
   * name is recorded only when none was set.
   */
  @Override
  public void loadContainerFromWebTypeTemplate(WebTypeTemplate wtt) throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidPath, Exception
  {
    if (containerTemplateName == null && wtt != null)
      containerTemplateName = wtt.getName();
    String templatePath;
    if (wtt != null && (templatePath = wtt.getPath()) != null)
    {
      Dwp dwp = new Dwp(dbh.eomDb, obj, dbh.getWebTypes());
      byte[] buf;
      if ((buf = dbh.eomDb.getContentByPath(templatePath)) != null && dwp.loadContent(buf) && dwp.reloadLinks())
      {
        this.webContainerImpl = new WebContainerImpl(this, dwp);
      }
    }
  }

  EomDbHelperImpl getDbHelperImpl()
  {
    return dbh;
  }

  public EomDbHelper getEomDbHelper()
  {
    return dbh;
  }

  /**
   * Returns null when the helper, its database or the object reference is missing.
   */
  public String getObjectIOR()
  {
    _Object o;
    if (dbh != null && dbh.eomDb != null && obj != null && (o = obj.getEomObject()) != null)
    {
      return dbh.eomDb.objectToString(o);
    }
    return null;
  }

  /**
   * Drops every cached value read from the repository, including the object's own info, so each
   * getter fetches again. webContainerImpl, the story fields, selectedChannels and
   * containerTemplateName are kept.
   */
  public void clearCache()
  {
    this.dbType = -1;
    this.webType = null;
    this.objectInfo = null;
    if (obj != null)
      obj.clearObjectInfo();
    this.uMeta = null;
    this.dbMetadata = null;
    this.parentContainers = null;
    this.parentLinks = null;
    this.content = null;
    this.contentDocument = null;
    this.contentFormat = null;
  }

  public File getEomFile()
  {
    if (obj != null)
      return obj.getFile();
    return null;
  }

  /**
   * Cached after the first call; getObjectInfoFresh refetches it and replaces the cached value.
   */
  public ObjectInfo getObjectInfo() throws PermissionDenied, RepositoryError
  {
    if (objectInfo == null && obj != null)
      objectInfo = obj.getInfo();
    return objectInfo;
  }

  public ObjectInfo getObjectInfoFresh() throws PermissionDenied, RepositoryError
  {
    objectInfo = null;
    if (obj != null)
      objectInfo = obj.getInfoFresh();
    return objectInfo;
  }

  public EomDbObject getEomDbObject()
  {
    return obj;
  }

  public boolean getIsShortcut() throws Exception
  {
    if (obj != null)
      return obj.getIsShortcut();
    return false;
  }

  /**
   * Wraps the shortcut target with the same helper; the new wrapper's caches start empty.
   */
  public WebObject getShortcutTarget() throws Exception
  {
    if (obj != null)
      return new WebObjectImpl(dbh, obj.getShortcutTarget());
    return null;
  }

  public boolean getIsFolder() throws Exception
  {
    if (obj != null)
      return obj.getIsFolder();
    return false;
  }

  /**
   * Computed once from the object's name and cached in dbType; clearCache resets it to -1.
   */
  public byte getDbType() throws PermissionDenied, RepositoryError
  {
    if (dbType == -1 && obj != null)
    {
      dbType = getDbType(obj.getName());
    }
    return dbType;
  }

  /**
   * Looks up the suffix from the last dot, lowercased. For example "Page.DWP" gives ".dwp" and 3,
   * while "archive.tar.gz" gives ".gz", which is not in the table, so it yields 4, as does a name
   * without a dot.
   */
  private static byte getDbType(String nameOrPath)
  {
    int j;
    if (nameOrPath != null && (j = nameOrPath.lastIndexOf('.')) >= 0)
    {
      Byte n = (Byte) extToType.get(nameOrPath.substring(j).toLowerCase());
      if (n != null)
        return n.byteValue();
    }
    return 4;
  }


  /**
   * On first use, parses the object's user attributes into uMeta and asks the helper's web types
   * to pick a type from that metadata and the repository type name. The result stays null when
   * metadata or web types are unavailable, and a null result is retried on the next call.
   */
  public WebType getWebType() throws PermissionDenied, RepositoryError
  {
    WebTypesImpl webTypes;
    if (webType == null && obj != null && (uMeta != null || (uMeta = MetadataImpl.create(obj.getAttributes(), null)) != null) && (webTypes = dbh.getWebTypesImpl()) != null)
      webType = webTypes.getWebType(uMeta.getDocument(), obj.getTypeName());
    return webType;
  }

  /**
   * Lists objects related through the container-linked relationship and wraps each one as a file
   * with its returned info. The array is cached until clearCache or setSessionId.
   */
  public WebContainer[] getParentContainers() throws PermissionDenied, RepositoryError, ObjectNotFound
  {
    if (parentContainers != null)
      return parentContainers;
    ObjectRoleExItemsHolder h = new ObjectRoleExItemsHolder();
    ObjectRoleExItemIteratorHolder ith = new ObjectRoleExItemIteratorHolder();
    dbh.eomDb.getRelationshipAdmin().list_ex(obj.getEomObject(), RT_WEB_CONTAINER_LINKED, "*", 0, h, ith);
    parentContainers = new WebObjectImpl[h.value.length];
    for (int j = 0; j < h.value.length; j++)
      parentContainers[j] = new WebObjectImpl(dbh, FileHelper.narrow(h.value[j].object_item.reference), h.value[j].object_item.info);
    return parentContainers;
  }

  /**
   * Queries the same relationship as getParentContainers but builds a link for each result,
   * loading the linking object's Dwp and reading all role data. One XML reader is created only
   * when there are results, and it is shared by every link.
   */
  public WebLink[] getParentLinks() throws PermissionDenied, RepositoryError, ObjectNotFound, SAXException, InvalidPath
  {
    if (parentLinks != null)
      return parentLinks;
    ObjectRoleExItemsHolder h = new ObjectRoleExItemsHolder();
    ObjectRoleExItemIteratorHolder ith = new ObjectRoleExItemIteratorHolder();
    dbh.eomDb.getRelationshipAdmin().list_ex(obj.getEomObject(), RT_WEB_CONTAINER_LINKED, "*", 0, h, ith);
    parentLinks = new WebLinkImpl[h.value.length];
    if (h.value.length > 0)
    {
      XMLReader xr = XMLReaderFactory.createXMLReader();
      for (int j = 0; j < h.value.length; j++)
      {
        ObjectRoleExItem ore = h.value[j];
        FormatLinkRole flr = FormatLinkRoleHelper.narrow(ore.role_item.reference);
        parentLinks[j] = new WebLinkImpl(dbh, new DwpLink(new Dwp(dbh.eomDb, new EomDbObject(dbh.eomDb, ore.object_item), dbh.getWebTypes()),
          flr, flr.read_all(), obj.getEomObject(), getObjectInfo(), xr));
      }
    }
    return parentLinks;
  }

  /**
   * Only the dwp and dwc db types, codes 3 and 2, count as web containers.
   */
  public boolean isWebContainer() throws PermissionDenied, RepositoryError
  {
    if (obj != null)
      return isDwpDbType() || isDwcDbType();
    return false;
  }

  public boolean getIsWebContainer() throws PermissionDenied, RepositoryError
  {
    return isWebContainer();
  }

  /**
   * Maps each zone name to the objects its links point at, in link order; a zone without links
   * maps to an empty array. getZones throws when no container can be loaded.
   */
  public Map getLinked() throws Exception
  {
    HashMap map = new HashMap();
    WebZone[] zones = null;
    zones = getZones();
    if (zones != null)
    {
      for (int j = 0; j < zones.length; j++)
      {
        WebLink[] links = zones[j].getLinks();
        WebObject[] linksa;
        if (links != null)
        {
          linksa = new WebObject[links.length];
          for (int k = 0; k < links.length; k++)
          {
            linksa[k] = links[k].getLinkedObject();
          }
        }
        else
          linksa = new WebObject[0];
        map.put(zones[j].getName(), linksa);
      }
    }
    return map;
  }

  /**
   * For each zone, the map holds each linked object under its index as a string key, plus
   * "linksCount" as a string and "linkedObjects" as the array. For example, two links give keys
   * "0", "1", "linksCount" = "2" and "linkedObjects". A zone whose name repeats an earlier one
   * replaces it.
   */
  public Map getZonesMap() throws Exception
  {
    HashMap map = new HashMap();
    WebZone[] zones = null;
    zones = getZones();
    if (zones != null)
    {
      for (int j = 0; j < zones.length; j++)
      {
        WebLink[] links = zones[j].getLinks();
        HashMap linksMap = new HashMap();
        WebObject[] linksa;
        if (links != null)
        {
          linksa = new WebObject[links.length];
          for (int k = 0; k < links.length; k++)
          {
            linksMap.put(Integer.toString(k), linksa[k] = links[k].getLinkedObject());
          }
        }
        else
          linksa = new WebObject[0];
        linksMap.put("linksCount", Integer.toString(linksa.length));
        linksMap.put("linkedObjects", linksa);
        map.put(zones[j].getName(), linksMap);
      }
    }
    return map;
  }

  /**
   * Only XML db type objects are scanned, with the content bytes and the object's path wrapped as
   * a MethodeURL; other types give null.
   */
  public Hyperlinks getHyperlinks(String channels, String channelType) throws Exception
  {
    if (obj != null && isXmlDbType())
    {
      byte[] buf = getContent();
      if (buf != null)
        return new HyperlinksImpl(dbh.eomDb.getHyperlinks(buf, new MethodeURL(getPath()), channels, channelType), dbh);
    }
    return null;
  }

  public Hyperlinks getHyperlinks(String channels) throws Exception
  {
    return getHyperlinks(channels, "web");
  }

  /**
   * When the database has a cache context, the answer comes from it by cache id. Otherwise
   * LinkAdmin is resolved by name and asked for the correlated objects, each wrapped with its
   * returned info. A null result list gives an empty array.
   */
  public WebObject[] getCorrelated(String linkName) throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidLink
  {
    EomCacheContext ctx;
    if (dbh != null && (ctx = dbh.getEomDb().getEomCacheContext()) != null && obj != null)
    {
      EomCacheObjId id = obj.getEomCacheObjId();
      return ctx.getCorrelated(id, linkName);
    }
    LinkAdmin la = LinkAdminHelper.narrow(dbh.eomDb.resolve("LinkAdmin"));
    CorrelationItemsHolder ah = new CorrelationItemsHolder();
    CorrelationItemIteratorHolder ith = new CorrelationItemIteratorHolder();
    la.list_correlated_objects(obj.getEomObject(), linkName, -1, ah, ith);
    if (ah.value != null)
    {
      WebObjectImpl[] correlated = new WebObjectImpl[ah.value.length];
      for (int j = 0; j < ah.value.length; j++)
        correlated[j] = new WebObjectImpl(dbh, ah.value[j].correlation_info.object_item.reference, ah.value[j].correlation_info.object_item.info);
      return correlated;
    }
    return new WebObjectImpl[0];
  }

  /**
   * The mirror of getCorrelated for the opposite direction, using list_correlating_objects on the
   * repository path.
   */
  public WebObject[] getCorrelating(String linkName) throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidLink
  {
    EomCacheContext ctx;
    if (dbh != null && (ctx = dbh.getEomDb().getEomCacheContext()) != null && obj != null)
    {
      EomCacheObjId id = obj.getEomCacheObjId();
      return ctx.getCorrelating(id, linkName);
    }
    LinkAdmin la = LinkAdminHelper.narrow(dbh.eomDb.resolve("LinkAdmin"));
    CorrelationItemsHolder ah = new CorrelationItemsHolder();
    CorrelationItemIteratorHolder ith = new CorrelationItemIteratorHolder();
    la.list_correlating_objects(obj.getEomObject(), linkName, -1, ah, ith);
    if (ah.value != null)
    {
      WebObjectImpl[] correlating = new WebObjectImpl[ah.value.length];
      for (int j = 0; j < ah.value.length; j++)
        correlating[j] = new WebObjectImpl(dbh, ah.value[j].correlation_info.object_item.reference, ah.value[j].correlation_info.object_item.info);
      return correlating;
    }
    return new WebObjectImpl[0];
  }

  /**
   * Collects every object whose URI is the family UUID under eom:/suids/, skipping entries with
   * null references. When nothing is found, or the object has no family UUID, the result is an
   * array holding only this object.
   */
  public WebObject[] getFamily() throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidURI
  {
    String familyUuid = getFamilyUuid();
    if (familyUuid != null)
    {
      final boolean USE_REP_ADMIN = false;
      FileSystemAdmin fsa = dbh.eomDb.getFileSystemAdmin();
      ObjectItemsHolder h = new ObjectItemsHolder();
      ObjectItemIteratorHolder ith = new ObjectItemIteratorHolder();
      fsa.get_objects_with_uri("eom:/suids/" + familyUuid, 0, h, ith);
      List list = new ArrayList();
      if (h.value != null)
      {
        int size = h.value.length;
        for (int j = 0; j < size; j++)
          if (h.value[j].reference != null)
            list.add(new WebObjectImpl(dbh, h.value[j].reference, h.value[j].info));
      }
      WebObject[] a;
      if (list.size() > 0)
        list.toArray(a = new WebObject[list.size()]);
      else
      {
        (a = new WebObject[1])[0] = this;
      }
      return a;
    }
    WebObject[] wo = new WebObjectImpl[1];
    wo[0] = this;
    return wo;
  }

  public String getWebTypeName() throws PermissionDenied, RepositoryError
  {
    if (getWebType() != null)
      return webType.getName();
    return null;
  }

  /**
   * Without an object, the identifier getters return an empty string, while the family UUID
   * getters return null.
   */
  public String getUuid() throws PermissionDenied, RepositoryError
  {
    if (obj != null)
      return obj.getUuid();
    return "";
  }

  public String getUuid64() throws PermissionDenied, RepositoryError
  {
    if (obj != null)
      return obj.getUuid64();
    return "";
  }

  public String getFamilyUuid() throws PermissionDenied, RepositoryError
  {
    if (obj != null)
      return obj.getFamilyUuid();
    return null;
  }

  public String getFamilyUuid64() throws PermissionDenied, RepositoryError
  {
    if (obj != null)
      return obj.getFamilyUuid64();
    return null;
  }

  public String getLoid() throws PermissionDenied, RepositoryError
  {
    if (obj != null)
      return obj.getLoid();
    return "";
  }

  public String getPath() throws PermissionDenied, RepositoryError
  {
    if (obj != null)
      return obj.getPath();
    return "";
  }

  /**
   * The supplied document replaces the computed metadata until clearCache or a metadata setter
   * resets it.
   */
  public void setMetadata(Document doc)
  {
    dbMetadata = doc;
  }

  /**
   * Built from the object's info and path plus uMeta. uMeta is filled only by getWebType, so
   * whether it is passed here depends on whether getWebType ran first.
   */
  public Document getMetadata() throws PermissionDenied, RepositoryError, SAXException, IOException, StringUtil.Not_ISO_8859_1_String
  {
    if (dbMetadata == null && obj != null)
      dbMetadata = EomDb.buildDbMetadata(obj.getInfo(), obj.getPath(), null, uMeta, null,obj.getEomObject());
    return dbMetadata;
  }


  public String getMetadataString() throws PermissionDenied, RepositoryError, SAXException, IOException, StringUtil.Not_ISO_8859_1_String
  {
    return getMetadataString(false);
  }

  public String getMetadataString(boolean indenting) throws PermissionDenied, RepositoryError, SAXException, IOException, StringUtil.Not_ISO_8859_1_String
  {
    Document doc;
    if ((doc = getMetadata()) != null)
      return Xml.toString(doc, indenting);
    return null;
  }

  public byte[] getMetadataBytes(String encoding, boolean indenting) throws PermissionDenied, RepositoryError, SAXException, IOException, StringUtil.Not_ISO_8859_1_String
  {
    Document doc;
    if ((doc = getMetadata()) != null)
      return Xml.toByteArray(doc, encoding, indenting);
    return null;
  }

  public byte[] getMetadataBytes() throws PermissionDenied, RepositoryError, SAXException, IOException, StringUtil.Not_ISO_8859_1_String
  {
    return getMetadataBytes(null, false);
  }

  /**
   * An empty or absent attribute string gives null rather than an empty document.
   */
  public Document getUserMetadata() throws Exception
  {
    if (obj != null)
    {
      String s;
      if ((s = obj.getAttributes()) != null && s.length() > 0)
        return Dom.toDocument(s);
    }
    return null;
  }

  /**
   * Sets/replaces user metadata.
   */
  public void setUserMetadata(Document userMetadata) throws Exception
  {
    // Writes the serialized document to the repository and drops the caches derived from the
    // attributes, so the next getObjectInfo and getMetadata read the new values; a cached webType
    // is kept.
    if (obj != null)
    {
      obj.getEomObject().set_attributes(Xml.toByteArrayAsString(userMetadata, null, false));
      obj.clearObjectInfo();
      objectInfo = null;
      uMeta = null;
      dbMetadata = null;
    }
  }

  public static void setUserMetadata(WebObjectImpl wo, Document userMetadata) throws Exception
  {
    wo.setUserMetadata(userMetadata);
  }

  public Document getSystemMetadata() throws Exception
  {
    if (obj != null)
    {
      String s;
      if ((s = obj.getSystemAttributes()) != null && s.length() > 0)
        return Dom.toDocument(s);
    }
    return null;
  }

  /**
   * Sets/replaces system metadata.
   */
  public void setSystemMetadata(Document systemMetadata) throws Exception
  {
    // Works like setUserMetadata, but uMeta is left alone because only the system attributes
    // change.
    if (obj != null)
    {
      obj.getEomObject().set_system_attributes(Xml.toByteArrayAsString(systemMetadata, null, false));
      obj.clearObjectInfo();
      objectInfo = null;
      dbMetadata = null;
    }
  }

  /**
   * Returns true if the content is held in memory
   */
  public boolean isContentInMemory()
  {
    return content != null || contentDocument != null;
  }

  /**
   * Merges the compound story's channels named in selectedChannels into one DOM that replaces
   * contentDocument. content is not touched here, so getContent serializes the merged document
   * afterwards.
   */
  private void mergeStoryDocuments() throws Exception
  {
    StoryMerger md = new StoryMerger(new StoryImpl(obj), false, true);
    md.mergeChannels(PubChannel.toPositivePubChannelArray(selectedChannels), true, true, null, false);
    contentDocument = md.getMergedDocument();
  }

  /**
   * XML db types use the shared builder. Other types get a namespace-aware builder that loads
   * external DTDs, resolves entities from the repository and uses the object's path as system id,
   * so relative references are taken from it. A failing setFeature is only logged. An empty buffer
   * yields a new empty document rather than a parse error.
   */
  private Document loadDocument(byte[] buf) throws Exception
  {
    InputSource is = new InputSource(new ByteArrayInputStream(buf));
    DocumentBuilder builder;
    if (isXmlDbType())
      builder = Dom.getDocumentBuilderFactory().newDocumentBuilder();
    else
    {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      try
      {
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", true);
      } catch (Exception ex)
      {
        log.error("setFeature: " + ex);
      }
      builder = dbf.newDocumentBuilder();
      // external entities are resolved from the repository
      builder.setEntityResolver(new EomEntityResolver(dbh.getEomDb(), false));
      is.setSystemId(getPath());
    }
    if (buf != null && buf.length > 0)
      return builder.parse(is);
    return builder.newDocument();
  }

  /**
   * Parses the object's stored content directly, without going through the content field.
   */
  private void readSimpleStoryDocument() throws Exception
  {
    contentDocument = loadDocument(obj.readContent());
  }

  /**
   * Resolves the selected channel story and adds its internal styles into the resulting document.
   */
  private void resolveChannelStoryDocument() throws Exception
  {
    ContentResolver cr = channelStory.resolveContent(null);
    cr.addInternalStylesToDocument();
    contentDocument = cr.getDocument();
  }

  /**
   * Parses getContent only when it looks like XML: the first byte is '<', the buffer is longer
   * than three bytes and starts with a UTF-8 byte order mark, or the db type is not 4. For
   * example, binary bytes of a type 4 object leave contentDocument null.
   */
  private void checkedLoadContentDocument() throws Exception
  {
    byte[] buf = getContent();
    if (buf != null && buf.length > 0 && (buf[0] == '<' || (buf.length > 3 && ((buf[0] & 0xff) == 0xef) && ((buf[1] & 0xff) == 0xbb) && ((buf[2] & 0xff) == 0xbf)) || !isOtherDbType()))
      contentDocument = loadDocument(buf);
  }

  /**
   * Tries an explicit read format first, then a selected channel story, then a compound story
   * merge, then a simple story parse, and finally the raw object bytes. Any document produced is
   * serialized into content, and if nothing was found an empty array is cached, so the result is
   * never null.
   */
  public byte[] getContent() throws Exception
  {
    if (content == null)
    {
      if (contentDocument == null)
      {
        if (contentFormat != null)
          content = EomDb.readFormat(contentFormat);
        else if (channelStory != null)
          resolveChannelStoryDocument();
        else
        {
          if (isCompoundStory())
            mergeStoryDocuments();
          else if (isSimpleStory())
            readSimpleStoryDocument();
          else if (obj != null)
            content = obj.readContent();
        }
      }
      if (content == null && contentDocument != null)
        content = Xml.toByteArray(contentDocument, null, false);
      if (content == null)
        content = new byte[0];
    }
    return content;
  }

  /**
   * Bytes already in memory are parsed only if they look like XML. Otherwise the story order of
   * getContent applies, and the last branch reads the raw content through getContent and parses it
   * on the same condition. The result can be null for non-XML objects.
   */
  public Document getContentDocument() throws Exception
  {
    if (contentDocument == null)
    {
      if (content != null)
        checkedLoadContentDocument();
      else if (channelStory != null)
        resolveChannelStoryDocument();
      else if (isCompoundStory())
        mergeStoryDocuments();
      else if (isSimpleStory())
        readSimpleStoryDocument();
      else
        checkedLoadContentDocument();
    }
    return contentDocument;
  }

  /**
   * Serializes the filtered document, or returns null when there is no content document.
   */
  protected byte[] getFilteredContentImpl(String channels, PageAccessories pgacc, EntityResolver resolver) throws Exception
  {
    Document doc = getFilteredDocument(channels, pgacc);
    if (doc != null)
      return Xml.toByteArray(doc, null, false);
    return null;
  }

  public byte[] getFilteredContent(String channels, PageAccessories pgacc) throws Exception
  {
    return getFilteredContentImpl(channels, pgacc, dbh.getEomDb().getEntityResolver());
  }

  public Document getFilteredDocument() throws Exception
  {
    return getFilteredDocument(null, null);
  }

  /**
   * Works on a deep copy so the cached contentDocument keeps its unfiltered state. The content
   * resolver keeps the parts for the given channels, accepting more specific channels too. Its
   * internal styles are converted for the web with the page accessories before being written back
   * into the copy.
   */
  public Document getFilteredDocument(String channels, PageAccessories pgacc) throws Exception
  {
    Document doc = getContentDocument();
    if (doc != null)
    {
      doc = (Document) doc.cloneNode(true);
      ContentResolver cr = new ContentResolver(PubChannel.toPositivePubChannelArraySH(channels), true, null);
      cr.setAcceptMoreSpecificChannels(true);
      cr.resolve(doc, new InternalStyles(doc, true), new StoryImpl(obj));
      doc = cr.getDocument();
      InternalStyles styles = cr.getInternalStyles();
      if (styles != null)
      {
        styles = styles.convertForWeb(new StyleConverterForWeb(pgacc));
        if (pgacc == null)
          log.warn("null pageAccessories: CSS properties not properly converted for web");
      }
      if (styles != null)
        styles.toDocument(doc);
      return doc;
    }
    return null;
  }

  public Document getMetadataAndFilteredContent() throws Exception
  {
    return getMetadataAndFilteredContent(null, null);
  }

  /**
   * Only XML db types get filtered content, and the metadata root is imported and appended under
   * the content root. When either side is missing or has no root element, only the metadata is
   * returned, which may be null. No extra clone is needed here because getFilteredDocument already
   * returns a copy.
   */
  public Document getMetadataAndFilteredContent(String channels, PageAccessories pgacc) throws Exception
  {
    Document doc = null;
    if (obj != null && isXmlDbType())
      doc = getFilteredDocument(channels, pgacc);
    Document meta = getMetadata();
    if (doc != null && doc.getDocumentElement() != null && meta != null && meta.getDocumentElement() != null)
    {
      Node n = doc.importNode(meta.getDocumentElement(), true);
      doc.getDocumentElement().appendChild(n);
      return doc;
    }
    return meta;
  }

  public String getContentString(boolean indenting) throws Exception
  {
    Document doc;
    if ((doc = getContentDocument()) != null)
      return Xml.toString(doc, indenting);
    return null;
  }

  /**
   * Clones the cached content before appending the metadata, so contentDocument itself stays
   * unchanged. When either side is missing, this falls back to the metadata alone, as
   * getMetadataAndFilteredContent does.
   */
  public Document getMetadataAndContent() throws Exception
  {
    Document doc = getContentDocument();
    Document meta = getMetadata();
    if (doc != null && doc.getDocumentElement() != null && meta != null && meta.getDocumentElement() != null)
    {
      doc = (Document) doc.cloneNode(true);
      Node n = doc.importNode(meta.getDocumentElement(), true);
      doc.getDocumentElement().appendChild(n);
      return doc;
    }
    return meta;
  }


  public Document getUsageTickets() throws PermissionDenied, RepositoryError, ParserConfigurationException, SAXException, IOException, StringUtil.Not_ISO_8859_1_String
  {
    return getUsageTickets(null);
  }


  /**
   * A null type becomes the empty string, and an empty ticket string gives null. The XML string is
   * narrowed to single bytes before parsing, which throws Not_ISO_8859_1_String for characters
   * outside that range.
   */
  public Document getUsageTickets(String type) throws PermissionDenied, RepositoryError, ParserConfigurationException, SAXException, IOException, StringUtil.Not_ISO_8859_1_String
  {
    if (type == null)
      type = "";
    String ut = obj.getUsageTickets(type);
    if (ut.length() > 0)
    {
      DocumentBuilder db = Dom.getDocumentBuilderFactory().newDocumentBuilder();
      return db.parse(new ByteArrayInputStream(StringUtil.narrowToBytes(ut)));
    }
    return null;
  }

  public String getUsageTicketsXMLString() throws PermissionDenied, RepositoryError
  {
    return getUsageTicketsXMLString(null);
  }

  public String getUsageTicketsXMLString(String type) throws PermissionDenied, RepositoryError
  {
    if (type == null)
      type = "";
    return obj.getUsageTickets(type);
  }

  /**
   * Returns false without an object; otherwise it returns the result of the repository call.
   */
  public boolean setUsageTicket(String type, String xmlTicketData, int id) throws PermissionDenied, TicketNotFound, InvalidTicketData, RepositoryError
  {
    if (obj != null)
      return EomDb.setUsageTicket(obj.getEomObject(), type, xmlTicketData, id);
    return false;
  }

  public boolean needsPublication(String channelName) throws Exception
  {
    if (obj != null)
      return obj.needsPublication(channelName);
    return false;
  }

  public void setPublished(String channelName) throws Exception
  {
    if (obj != null)
      obj.setPublished(channelName);
  }

  public boolean isXmlDbType() throws PermissionDenied, RepositoryError
  {
    return getDbType() == 1;
  }

  /**
   * Decides from a name or path alone, without a repository call.
   */
  public static boolean isXmlDbType(String nameOrPath)
  {
    return getDbType(nameOrPath) == 1;
  }

  public boolean getIsXmlDbType() throws PermissionDenied, RepositoryError
  {
    return isXmlDbType();
  }

  public boolean isDwpDbType() throws PermissionDenied, RepositoryError
  {
    return getDbType() == 3;
  }

  public boolean getIsDwpDbType() throws PermissionDenied, RepositoryError
  {
    return isDwpDbType();
  }

  public boolean isDwcDbType() throws PermissionDenied, RepositoryError
  {
    return getDbType() == 2;
  }

  public boolean getIsDwcDbType() throws PermissionDenied, RepositoryError
  {
    return isDwcDbType();
  }

  public boolean isOtherDbType() throws PermissionDenied, RepositoryError
  {
    return getDbType() == 4;
  }

  public boolean getIsOtherDbType() throws PermissionDenied, RepositoryError
  {
    return isOtherDbType();
  }

  /**
   * Answers every external entity request with an empty stream, so a parser using this object as
   * its resolver reads no external DTDs or entities.
   */
  public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
  {
    return new InputSource(new ByteArrayInputStream(new byte[0]));
  }

  @Override
  public WebContainer getContainer()
  {
    return this;
  }

  /**
   * Returns the cached container, else tries the named template, else builds a container from the
   * object itself. If that yields no Dwp, the exception names the object's path.
   */
  protected WebContainerImpl getWebContainerImpl() throws Exception
  {
    if (webContainerImpl != null)
      return webContainerImpl;
    if (containerTemplateName != null)
      loadContainerFromTemplateName(null);
    if (webContainerImpl == null)
    {
      webContainerImpl = new WebContainerImpl(this);
      if (webContainerImpl.dwp == null)
      {
        throw new Exception("container load error: path: " + getPath());
      }
    }
    return webContainerImpl;
  }

  /**
   * Each container getter below goes through getWebContainerImpl, so the first call may load a
   * template, and each of them throws when no container can be built.
   */
  public int getZonesCount() throws Exception
  {
    return getWebContainerImpl().getZonesCount();
  }

  public WebZone[] getZones() throws Exception
  {
    WebContainerImpl wc = getWebContainerImpl();
    return wc.getZones();
  }

  public WebZone getZone(String zoneName) throws Exception
  {
    return getWebContainerImpl().getZone(zoneName);
  }

  public String getOutputTemplate() throws Exception
  {
    return getWebContainerImpl().getOutputTemplate();
  }

  public String getPageTemplate() throws Exception
  {
    return getWebContainerImpl().getPageTemplate();
  }

  public Map getNameToZoneMap() throws Exception
  {
    return getWebContainerImpl().getNameToZoneMap();
  }

  public DwpLink[] getPasteboardDwpLinks() throws Exception
  {
    return getWebContainerImpl().getPasteboardDwpLinks();
  }

  /**
   * Runs an external command on one format of the file and returns its result. In osfilter,
   * "${in}" is replaced by a temp file holding the format's bytes and "${out}" by a fresh temp
   * file for the command to write. For example, {"conv", "${in}", "${out}"} runs conv with both
   * paths; exit code 0 returns the output file's bytes, and any other code returns the unchanged
   * input bytes. A null osfilter throws "missing script".
   */
  public byte[] filterFormatWithScript(String formatName, boolean isAlias, String[] osfilter) throws Exception
  {
    if (osfilter != null)
    {
      File file = getEomFile();
      java.io.File inputFile = null;
      java.io.File outputFile = null;
      try
      {
        ReadFormat rf = null;
        // A failed lookup or an empty name falls back to the file's main content.
        if (formatName != null && formatName.length() > 0)
        {
          try
          {
            if (isAlias)
              rf = file.get_format_with_alias(formatName);
            else
              rf = file.get_format(formatName);
          } catch (Exception exx)
          {
          }
        }
        if (rf == null)
          rf = file;
        int size = rf.get_format_size();
        String[] sa = new String[osfilter.length];
        boolean infound = false;
        for (int j = 0; j < osfilter.length; j++)
          if (osfilter[j].equals("${in}"))
          {
            infound = true;
            // The format is written only once, so several "${in}" arguments share one file.
            if (inputFile == null)
            {
              inputFile = java.io.File.createTempFile("scriptin-", null);
              OutputStream os = new BufferedOutputStream(new FileOutputStream(inputFile));
              try
              {
                EomDb.readFormat(rf, size, os);
              } finally
              {
                os.close();
              }
            }
            sa[j] = inputFile.getPath();
          }
          else if (osfilter[j].equals("${out}"))
          {
            // Each "${out}" creates a new temp file, and the last one created is the file read
            // back.
            sa[j] = (outputFile = java.io.File.createTempFile("scriptout-", null)).getPath();
          }
          else
            sa[j] = osfilter[j];
        // Both placeholders are required, and the command does not run without them.
        if (!infound)
          throw new Exception("missed script \"${in}\" param");
        if (inputFile == null || outputFile == null)
        {
          if (outputFile == null)
            throw new Exception("missed script \"${out}\" param");
          return null;
        }
        // Standard error and standard output are each drained on their own thread, so the process
        // cannot stall on a full pipe while waitFor blocks.
        Process proc = Runtime.getRuntime().exec(sa, null, null);
        Thread errorsLogger = new Thread(new ErrorsLogger(proc.getErrorStream()));
        errorsLogger.start();
        new Thread(new ErrorsLogger(proc.getInputStream())).start();
        int code = proc.waitFor();
        FileInputStream is;
        long flength;
        if (code == 0)
        {
          is = new FileInputStream(outputFile);
          flength = outputFile.length();
        }
        else
        {
          is = new FileInputStream(inputFile);
          flength = inputFile.length();
        }
        try
        {
          byte[] buf = new byte[(int) flength];
          is.read(buf, 0, buf.length);
          return buf;
        } finally
        {
          is.close();
        }
      } finally
      {
        // Temp files are removed whatever the outcome, and a delete error is only logged.
        try
        {
          if (inputFile != null)
            inputFile.delete();
          if (outputFile != null)
            outputFile.delete();
        } catch (Exception ex)
        {
          log.error("temp files delete error");
        }
      }
    }
    throw new Exception("missing script");
  }

  /**
   * Reads a process stream to its end and logs everything read at debug level, decoded with the
   * platform charset. A read error is logged, and the text read so far still goes to debug.
   */
  static class ErrorsLogger implements Runnable
  {
    InputStream is;

    ErrorsLogger(InputStream is)
    {
      this.is = is;
    }

    public void run()
    {
      StringBuffer errors = new StringBuffer();
      try
      {
        byte[] buf = new byte[512];
        int n;
        while ((n = is.read(buf, 0, buf.length)) > 0)
        {
          errors.append(new String(buf, 0, n));
        }
        if (errors.length() > 0)
          log.debug("stderr file: " + errors.toString());
        is.close();
      } catch (Exception ex)
      {
        log.error("err stream i/o: " + ex);
        if (errors.length() > 0)
          log.debug("stderr file: " + errors.toString());
      }
    }
  }

/*============ static calls ===================*/


  public static void setContent(WebObject wo, byte[] buf)
  {
    wo.setContent(buf);
  }


  /******************************************************/
  protected void fillData(EomCacheContext ctx, EomCacheObjId eomCacheObjId)
  {
    // Copies info, content, DOM and metadata from the cache entry, and builds the container from
    // cached page data when present. A null context leaves every field empty for lazy loading.
    if (ctx != null)
    {
      CachedObjectData od = ctx.getObjectData(eomCacheObjId);
      this.objectInfo = od.getObjectInfo();
      this.content = od.getContent();
      this.contentDocument = od.getContentDocument();
      this.dbMetadata = od.getDbMetadata();
      WebPageData pd = od.getWebPageData();
      if (pd != null)
      {
        webContainerImpl = new WebContainerImpl(this, pd);
      }
    }
  }

  /**
   * Both the object and its preloaded data come from the database's cache context; the template
   * name is kept for lazy container loading.
   */
  WebObjectImpl(EomDbHelperImpl dbh, EomCacheObjId eomCacheObjId, String containerTemplateName)
  {
    this.dbh = dbh;
    this.obj = new EomDbObject(dbh.getEomDb(), eomCacheObjId, dbh.getEomDb().getEomCacheContext());
    fillData(dbh.getEomDb().getEomCacheContext(), eomCacheObjId);
    this.containerTemplateName = containerTemplateName;
  }

  /**
   * Builds a standalone wrapper over the cache: a new EomDb over the context and a helper with the
   * context's web types.
   */
  public WebObjectImpl(EomCacheContext ctx, EomCacheObjId eomCacheObjId)
  {
    EomDb db = new EomDb(ctx);
    this.dbh = new EomDbHelperImpl(db, ctx.getWebTypesImpl());
    this.obj = new EomDbObject(db, eomCacheObjId, ctx);
    fillData(ctx, eomCacheObjId);
  }

  /**
   * Wraps the IOR string as a cache id and delegates to the cache-based constructor.
   */
  WebObjectImpl(EomDbHelperImpl dbh, String objectIOR, String containerTemplateName)
  {
    this(dbh, new EomCacheObjId(objectIOR, false), containerTemplateName);
  }

  /**
   * Lists relationships of the given type and role name and maps each role name to its linked
   * object. When two roles share a name, the later one wins, and no results give an empty map.
   */
  public Map getLinkedObjects(String roleType, String roleName) throws PermissionDenied, RepositoryError, ObjectNotFound
  {
    Map m = new HashMap();

    ObjectRoleItemsHolder h = new ObjectRoleItemsHolder();
    ObjectRoleItemIteratorHolder ith = new ObjectRoleItemIteratorHolder();

    dbh.eomDb.getRelationshipAdmin().list(obj.getEomObject(), roleType, roleName, 0, h, ith);

    ObjectRoleItem ori;
    if (h.value != null && h.value.length > 0)
    {
      for (int j = 0; j < h.value.length; j++)
      {
        ori = h.value[j];

        m.put(ori.role_item.name, new WebObjectImpl(dbh, ori.object_item.reference, ori.object_item.info));

      }
    }
    return m;
  }


  /**
   * This forwarder and most of those below return null for a null wrapper instead of calling
   * through.
   */
  public static Map getLinkedObjects(WebObjectImpl wo, String roleType, String roleName) throws PermissionDenied, RepositoryError, ObjectNotFound
  {
    if (wo != null)
      return wo.getLinkedObjects(roleType, roleName);
    return null;
  }

  /**
   * A null link name becomes the empty string here, whereas getCorrelatedObjectsOrdered uses "*".
   */
  public static WebObject[] getCorrelatedObjects(WebObject wo, String linkName) throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidLink
  {
    if (linkName == null)
      linkName = "";
    if (wo != null)
      return wo.getCorrelated(linkName);
    return null;
  }

  public static WebObject[] getCorrelatingObjects(WebObject wo, String linkName) throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidLink
  {
    if (linkName == null)
      linkName = "";
    if (wo != null)
      return wo.getCorrelating(linkName);
    return null;
  }

  /**
   * Reads outgoing correlations from the object itself, sorts them only when there are at least
   * two, and wraps each right-hand object. Wrappers made this way get a fresh helper built from
   * their object's database.
   */
  public static WebObject[] getCorrelatedObjectsOrdered(WebObject wo, String linkName, boolean ascending) throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidLink
  {
    if (linkName == null)
      linkName = "*";
    if (wo != null)
    {
      Correlation[] correlations = wo.getEomDbObject().getOutgoingCorrelations(linkName);
      if (correlations.length > 1)
        Correlations.sort(correlations, ascending);

      WebObjectImpl[] a = new WebObjectImpl[correlations.length];
      for (int i = 0; i < a.length; i++)
        a[i] = new WebObjectImpl(correlations[i].getRightObject());
      return a;
    }
    return null;
  }


  /**
   * Only the first print-page-linked relationship is examined. When its role type is
   * RT_PRINT_PAGE_LINKS, the result is a two-element array of the source role name and the linked
   * object; otherwise it is null.
   */
  public Object[] getTaskIdAndTopic() throws PermissionDenied, ObjectNotFound, RepositoryError
  {
    RelationshipAdmin ra = dbh.eomDb.getRelationshipAdmin();

    ObjectRoleExItemsHolder h = new ObjectRoleExItemsHolder();
    ObjectRoleExItemIteratorHolder ith = new ObjectRoleExItemIteratorHolder();

    ra.list_ex(obj.getEomObject(), RT_PRINT_PAGE_LINKED, "*", 0, h, ith);

    ObjectRoleExItem ori;
    if (h.value != null && h.value.length > 0)
    {
      ori = h.value[0];
      String rt = ori.role_item.type;
      if (rt.equals(RT_PRINT_PAGE_LINKS))
      {
        String rn = ori.source_role_item.name;
        return new Object[]{rn, new WebObjectImpl(dbh, ori.object_item.reference, ori.object_item.info)};
      }
    }
    return null;
  }

  public static Object[] getTaskIdAndTopic(WebObjectImpl wo) throws PermissionDenied, ObjectNotFound, RepositoryError
  {
    if (wo != null)
      return wo.getTaskIdAndTopic();
    return null;
  }

  public static WebObject[] splitDocument(WebObjectImpl wo, DocumentSplitParams params) throws Exception
  {
    if (wo != null)
      return wo.splitDocument(params);
    return null;
  }

  /**
   * Each piece becomes a shallow clone of this wrapper with its own DOM and serialized bytes,
   * sharing the repository object and the other caches. Returns null when there is no document or
   * DocumentSplit returns null.
   */
  public WebObject[] splitDocument(DocumentSplitParams params) throws Exception
  {
    Document doc = getContentDocument();
    try
    {
      Document[] docs;
      if (doc != null && (docs = DocumentSplit.split(doc, params)) != null)
      {
        WebObjectImpl[] wos = new WebObjectImpl[docs.length];
        for (int j = 0; j < docs.length; j++)
        {
          (wos[j] = (WebObjectImpl) clone()).contentDocument = docs[j];
          wos[j].content = Xml.toByteArray(docs[j], null, false);
        }
        return wos;
      }
    } catch (CloneNotSupportedException ex)
    {
    }
    return null;
  }

  public static Hyperlinks hyperlinks(WebObjectImpl wo, String channels, String channelType) throws Exception
  {
    if (wo != null)
      return wo.getHyperlinks(channels, channelType);
    return null;
  }

  /*================ Story infrastructure ================*/

  public boolean isCompoundStory() throws PermissionDenied, TypeNotFound, RepositoryError, ObjectNotFound
  {
    return getStoryType() == StoryType.ST_COMPOUND_STORY;
  }

  public boolean isSimpleStory() throws PermissionDenied, TypeNotFound, RepositoryError, ObjectNotFound
  {
    return getStoryType() == StoryType.ST_SIMPLE_STORY;
  }

  public boolean isStory() throws PermissionDenied, TypeNotFound, RepositoryError, ObjectNotFound
  {
    StoryType st;
    return (st = getStoryType()) == StoryType.ST_SIMPLE_STORY
      || st == StoryType.ST_COMPOUND_STORY;
  }

  /**
   * Computed once from obj and not reset when channel selection swaps obj.
   */
  private StoryType getStoryType() throws PermissionDenied, TypeNotFound, RepositoryError, ObjectNotFound
  {
    if (storyType == null)
      storyType = StoryType.getStoryType(obj);
    return storyType;
  }

  /**
   * Overrides the detected type, which changes how getContent and getContentDocument load content.
   */
  public void setStoryType(StoryType storyType)
  {
    this.storyType = storyType;
  }

  /**
   * Only the first call records obj; later selections keep that first object.
   */
  private void saveOriginalObj()
  {
    if (originalObj == null)
      originalObj = obj;
  }

  /**
   * Clears the channel story and every cache tied to the current obj, so the getters reload from
   * the next object. rootStory, storyType and originalObj are kept.
   */
  private void clearChannelStoryVariables()
  {
    channelStory = null;
    content = null;
    contentDocument = null;
    dbMetadata = null;
    objectInfo = null;
    uMeta = null;
    webType = null;
  }

  /**
   * Built once, and only when the object is a story, from the story structure of the current obj.
   */
  public Story getRootStory() throws Exception
  {
    if (rootStory == null && isStory())
      rootStory = StoryImpl.create(obj).getRootStory();
    return rootStory;
  }

  /**
   * Also marks the story for obj as the channel story, which makes getContent and
   * getContentDocument resolve through it when they next load.
   */
  public Story getCurrentStory() throws Exception
  {
    if (channelStory == null && getRootStory() != null)
    {
      saveOriginalObj();
      channelStory = rootStory.getStory(obj);
    }
    return channelStory;
  }

  /**
   * Switches obj to the root story's object after clearing the caches, so later getters describe
   * the root story.
   */
  public Story selectRootStory() throws Exception
  {
    if (getRootStory() != null)
    {
      saveOriginalObj();
      clearChannelStoryVariables();
      channelStory = rootStory;
      obj = channelStory.getEomDbObject();
      return channelStory;
    }
    return null;
  }

  /**
   * Selects the story matching the channel string. When none matches, nothing changes and null is
   * returned.
   */
  public Story selectChannelFile(String channel) throws Exception
  {
    Story st;
    if (getRootStory() != null && (st = rootStory.selectStoryChannel(new PubChannel(channel), false)) != null)
    {
      saveOriginalObj();
      clearChannelStoryVariables();
      channelStory = st;
      obj = channelStory.getEomDbObject();
      return channelStory;
    }
    return null;
  }

  public static void selectChannelFile(WebObjectImpl wo, String channel) throws Exception
  {
    wo.selectChannelFile(channel);
  }

  /**
   * Acts only while a channel story is set: clears the caches built from it and puts the saved
   * object back.
   */
  public void deselectChannelFile()
  {
    if (channelStory != null)
    {
      clearChannelStoryVariables();
      obj = originalObj;
    }
  }

  public static void deselectChannelFile(WebObjectImpl wo)
  {
    wo.deselectChannelFile();
  }

  public void clearContent()
  {
    content = null;
    contentDocument = null;
  }

  public static void clearContent(WebObjectImpl wo)
  {
    wo.clearContent();
  }

  /**
   * Resolves the content for the given channel. If channelStory is selected, it overrides the channel selection.
   */
  public void resolveChannelContent(String channel) throws Exception
  {
    // Does nothing for non-stories. The story used is the selected channel story, else the one
    // matching the channel, else a story over obj itself. Its document is deep-copied and resolved
    // for that single channel, with internal styles written back. Bytes stay null, so getContent
    // serializes this document later; if the story has no document, both forms stay null and the
    // next getter reloads.
    Document doc;
    if (getRootStory() != null)
    {
      clearContent();
      PubChannel pch = new PubChannel(channel);
      Story st;
      if (channelStory != null)
        st = channelStory;
      else
        st = rootStory.selectStoryChannel(pch, false);
      if (st == null)
        st = new StoryImpl(obj);
      if ((doc = st.getContentDocument()) != null)
      {
        doc = (Document) doc.cloneNode(true);
        ContentResolver cr = new ContentResolver(new PubChannel[]{pch}, false, null);
        cr.resolve(doc, new InternalStyles(doc, true), st);
        contentDocument = cr.getDocument();
        InternalStyles styles = cr.getInternalStyles();
        if (styles != null)
          styles.toDocument(contentDocument);
      }
    }
  }

  public static void resolveChannelContent(WebObjectImpl wo, String channel) throws Exception
  {
    wo.resolveChannelContent(channel);
  }

  public void mergeChannelContents(String channels) throws Exception
  {
    if (getRootStory() != null)
    {
      PubChannel[] pubChannels;
      boolean acceptMoreSpecificChannels = false;
      if (channels != null && channels.length() > 0)
      {
        // Whitespace around the commas is absorbed by the split pattern.
        String[] sa = channels.split("\\s*,\\s*");
        String prod;
        String edition;
        String zone;
        List<PubChannel> l = new ArrayList<PubChannel>();
        for (int i = 0; i < sa.length; i++)
          if (sa[i].length() > 0 && sa[i].charAt(0) != '!')
          {
            // Separators are returned as tokens, so the separator before a value tells an edition
            // from a zone.
            StringTokenizer stok = new StringTokenizer(sa[i], "/#", true);
            if (stok.hasMoreTokens())
            {
              prod = stok.nextToken();
              edition = null;
              zone = null;
              while (stok.hasMoreTokens())
              {
                String tok;
                // Tokens are read in pairs, separator then value, and a trailing separator with no
                // value is ignored.
                String sep = stok.nextToken();
                if (stok.hasMoreTokens())
                {
                  if ((tok = stok.nextToken()).equals("*"))
                  {
                    acceptMoreSpecificChannels = true;
                    continue;
                  }
                  if (sep.equals("/") && tok.length() > 0)
                    edition = tok;
                  else if (sep.equals("#") && tok.length() > 0)
                    zone = tok;
                }
              }
              l.add(new PubChannel(prod, edition, zone));
            }
          }
        l.toArray(pubChannels = new PubChannel[l.size()]);
      }
      else
      {
        pubChannels = null;
        acceptMoreSpecificChannels = true;
      }

      // The merge result replaces contentDocument and drops content, and selectedChannels is kept
      // for mergeStoryDocuments.
      StoryMerger merged = new StoryMerger(rootStory);
      merged.mergeChannels(pubChannels, false, acceptMoreSpecificChannels, null, false);
      this.selectedChannels = channels;
      this.contentDocument = merged.getMergedDocument();
      this.content = null;
    }
  }


  public static void mergeChannelContents(WebObjectImpl wo, String channels) throws Exception
  {
    wo.mergeChannelContents(channels);
  }

  public Hyperlinks getDocumentHyperlinks(String channelType) throws Exception
  {
    Hyperlinks hyperlinks;
    if (isStory() && getContentDocument() != null)
    {
      DocumentHyperlinksVisitor v = new DocumentHyperlinksVisitor(channelType);
      DefaultDocumentHyperlinkProcessor p = new DefaultDocumentHyperlinkProcessor(dbh.eomDb);
      v.visit(contentDocument, new MethodeURL("eom://" + obj.getPath()), dbh.eomDb, p);
      hyperlinks = new HyperlinksImpl(p.getHyperlinks(), dbh);
    }
    else
      hyperlinks = null;
    return hyperlinks;
  }

  /*
   * An empty channelType is treated as null.
   */
  public static Hyperlinks getDocumentHyperlinks(WebObjectImpl wo, String channelType) throws Exception
  {
    if (channelType != null && channelType.length() == 0)
      channelType = null;
    return wo.getDocumentHyperlinks(channelType);
  }
}
