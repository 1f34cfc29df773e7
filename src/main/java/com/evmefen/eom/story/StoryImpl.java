/*
 * Models a story stored in the EOM repository, either a single file or one file inside a bundle
 * folder that holds channel copies, chain parts and external content items. Each instance wraps
 * one EomDbObject and lazily caches what it reads from the repository: metadata, publication
 * channel, parsed content, children and descendants. Most lookups first climb to the outermost
 * bundle folder through getRootStory, then list its descendants and compare their publication
 * channels to pick the closest story. Cached values are never refreshed, so an instance shows the
 * repository as it was when each value was first read.
 */
package com.evmefen.eom.story;

import EOM.FileVersionHelper;
import EOM.Folder;
import EOM.ObjectInfo;
import EOM.ObjectItem;
import EOM.ObjectItemIteratorHolder;
import EOM.ObjectItemsHolder;
import EOM.ObjectNotFound;
import EOM.PermissionDenied;
import EOM.RepositoryError;
import EOM.TypeNotFound;
import EOM.VersionItem;
import EOM.VersionableContentHelper;
import EOM._Object;

import com.evmefen.css.InternalStyles;
import com.evmefen.eom.EomEntityResolver;
import com.evmefen.eom.EomIterator;
import com.evmefen.wa.util.Dom;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.MethodeURL;
import com.evmefen.wa.util.PubChannel;
import com.evmefen.wa.util.StringUtil;
import com.evmefen.wa.util.SystemMetadata;
import com.evmefen.wa.util.VirtualMetadata;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Story file, it can be a plain story file or a compound story with channel
 * copies a chain 
 * 
 */
public class StoryImpl implements Story {

    /**
     * Used to report XML parser setup problems and repository listing failures.
     */
    private static final Logger log = Logger.getLogger(StoryImpl.class);

    // story types:
    private static final int F_IS_CHANNEL_COPY_CHILD = 0x01;
    /**
     * Each F_ constant is one bit, so it can be tested and set both in flags and in flagsSet.
     */
    private static final int F_IS_EXTERNAL_CONTENT_ITEM = 0x02;
    private static final int F_IS_CHAIN_CHILD = 0x04;

    /**
     * flags holds the cached answer for each F_ bit, and flagsSet records which bits have been
     * computed. A bit in flags is meaningful only when the same bit is set in flagsSet.
     */
    private int flags;
    private int flagsSet;
    private EomDbObject obj;
    private SystemMetadata smeta;
    private VirtualMetadata vmeta;
    private PubChannel pubChannel;
    private Document contentDoc;
    private InternalStyles internalStyles;
    /**
     * Outermost bundle story, or this when the story is not inside a bundle; filled by
     * getRootStory or passed in by the private constructor and the bundle listing methods.
     */
    private StoryImpl rootStoryImpl;
    /**
     * Set before the root lookup runs, so the folder walk in getRootStory is attempted at most
     * once per instance.
     */
    private boolean rootStoryImplLoaded;
    /**
     * Cache for searchStoryChannel, keyed by PubChannel.toString(), holding the story chosen for
     * that channel.
     */
    private Map channelToStory;
    private StoryImpl[] children;
    private StoryImpl[] descendents;
    /**
     * History expansion cached for one checkpoint only; a call with a different checkpoint
     * rebuilds the list.
     */
    private StoryImpl[] historyDescendents;
    private long historyDescendentsCheckPoint;

    /**
     * Factory methods
     * 
     * @param obj
     * @return
     */
    public static Story create(EomDbObject obj) {
        // No channel selection is done; the wrapped object is used as given.
        return new StoryImpl(obj);
    }

    /**
     *
     * @param obj
     * @param rootStory cached implementation of root story
     * @return
     */
    public static Story create(EomDbObject obj, Story rootStory) {
        // Passing an already known root spares getRootStory its walk up the folder tree.
        return new StoryImpl(obj, (StoryImpl)rootStory);
    }

    /**
     * 
     * @param obj
     * @param pchan 
     * @return
     * @throws Exception 
     */
    public static Story create(EomDbObject obj, PubChannel pchan) throws PermissionDenied, RepositoryError, Exception {
        // Picks the bundle story whose channel is nearest to pchan without requiring an exact
        // match, so the result can be the story itself.
        return new StoryImpl(obj).selectStoryChannel(pchan, false);
    }

    /**
     * 
     * @param obj 
     */
    public StoryImpl(EomDbObject obj) {
        this.obj = obj;
    }

    /**
     * 
     * @param obj
     * @param rootStoryImpl 
     */
    private StoryImpl(EomDbObject obj, StoryImpl rootStoryImpl) {
        // Used when the caller already knows the root, so getRootStory returns it directly without
        // reading metadata.
        this.obj = obj;
        this.rootStoryImpl = rootStoryImpl;
    }

    /**
     *
     * @return the underlying database object
     */
    @Override
    public EomDbObject getEomDbObject() {
        return obj;
    }

    /**
     *
     * @return Meta data which can be changed
     * @throws PermissionDenied
     * @throws RepositoryError
     * @throws SAXException
     * @throws IOException
     * @throws StringUtil.Not_ISO_8859_1_String
     */
    @Override
    public VirtualMetadata getVirtualMetadata()
            throws PermissionDenied, RepositoryError, SAXException, IOException, StringUtil.Not_ISO_8859_1_String {
        if (vmeta == null) {
            // No null check on obj here, unlike getSystemMetadata, so a story built with a null
            // object fails on this call.
            vmeta = obj.getVirtualMetadata();
        }
        return vmeta;
    }

    /**
     *
     * @return Meta data with methode system information
     * @throws PermissionDenied
     * @throws RepositoryError
     */
    @Override
    public SystemMetadata getSystemMetadata() throws PermissionDenied, RepositoryError {
        // A story without an underlying object returns null instead of reading metadata.
        if (smeta == null && obj != null) {
            smeta = obj.getSystemMetadata();
        }
        return smeta;
    }

    /**
     * If this story is a compound (bundle) story
     *
     * @return
     */
    @Override
    public boolean isCompoundStory() {
        return obj != null && obj.getIsBundle();
    }

    /**
     *
     * @return true if it is a story simple story
     */
    @Override
    public boolean isSimpleStory() throws PermissionDenied, TypeNotFound, RepositoryError, ObjectNotFound {
        // Looks up the repository type of the object and checks whether it derives from the
        // "EOM::Story" type; a bundle folder type can give false here.
        return obj.getEomDb().getObjectTypeAdmin().get_object_type(obj.getInfo().type).is_a("EOM::Story");
    }

    /**
     *
     * @return publication channel
     * @throws PermissionDenied
     * @throws RepositoryError
     */
    @Override
    public PubChannel getPubChannel() throws PermissionDenied, RepositoryError {
        if (pubChannel == null) {
            // The channel is derived from system metadata once and reused for every later channel
            // comparison.
            pubChannel = new PubChannel(getSystemMetadata());
        }
        return pubChannel;
    }

    /**
     *
     * @return get the root story file of a compound story; it returns this story if it is a simple story
     * @throws PermissionDenied
     * @throws RepositoryError
     * @throws SAXException
     * @throws IOException
     * @throws StringUtil.Not_ISO_8859_1_String
     */
    @Override
    public StoryImpl getRootStory() throws PermissionDenied, RepositoryError, SAXException, IOException, StringUtil.Not_ISO_8859_1_String {
        // Runs only when no root was supplied and no earlier lookup was made.
        if (rootStoryImpl == null && !rootStoryImplLoaded) {
            rootStoryImplLoaded = true;
            // Only objects whose virtual metadata marks them as in a bundle walk the folder tree;
            // all others are their own root.
            if (getVirtualMetadata().getInBundle()) {
                EomDb db = obj.getEomDb();
                Folder parent = obj.getFileSystemObject().get_parent();
                if (parent != null && db.isBundle(parent)) {
                    Folder pp;
                    // Climbs while the next parent is still a bundle, so nested bundles resolve to
                    // the outermost one. For example, a file in bundle B that sits in bundle A
                    // resolves to A.
                    while ((pp = parent.get_parent()) != null && db.isBundle(pp)) {
                        parent = pp;
                    }
                    rootStoryImpl = new StoryImpl(new EomDbObject(db, parent, null));
                    // The root points at itself so that calling getRootStory on it returns
                    // immediately.
                    rootStoryImpl.rootStoryImpl = rootStoryImpl;
                } else {
                    rootStoryImpl = this;
                }
            } else {
                rootStoryImpl = this;
            }
        }
        return rootStoryImpl;
    }

    /**
     *
     * @return the parent story if this story is inside a bundle.
     */
    @Override
    public Story getParentStory() throws PermissionDenied, RepositoryError {
        if (obj != null) {
            EomDb db = obj.getEomDb();
            // Only the direct parent is checked, unlike getRootStory, which climbs to the
            // outermost bundle.
            Folder parent = obj.getFileSystemObject().get_parent();
            if (parent != null && db.isBundle(parent)) {
                // A new instance is built on each call, so nothing read through it is shared with
                // earlier calls; it does share this story's root reference, which is null if
                // getRootStory has not run yet.
                StoryImpl st = new StoryImpl(new EomDbObject(db, parent, null));
                st.rootStoryImpl = rootStoryImpl;
                return st;
            }
        }
        return null;
    }

    /**
     *
     * @param pubchan publication channel
     * @param exactMatch
     * @return story according publication channel pchan
     */
    @Override
    public Story selectStoryChannel(PubChannel pubchan, boolean exactMatch) throws PermissionDenied, RepositoryError, Exception {
        // Lower inclusion codes mean a closer channel, and 0 means an exact match. Starting at
        // Integer.MAX_VALUE lets any real code replace it.
        int incdist = Integer.MAX_VALUE;
        // When pubchan is non-null, this assignment also records this story's own distance as the
        // starting best candidate.
        if (pubchan != null && (incdist = pubchan.inclusionCode(getPubChannel()))==0) {
            return this;
        } else {
            StoryImpl nearest = this;
            if (pubchan != null && getRootStory() != null) {
                // The list starts with the root and then the channel copies, so the root is
                // compared again here.
                StoryImpl stories[] = getBundleStories();
                for (int i = 0; i < stories.length; i++) {
                    StoryImpl st = stories[i];
                    int d;
                    if ((d = pubchan.inclusionCode(st.getPubChannel()))==0) {
                        return st;
                    } else {
                        // Keeps the lowest code seen. Example: if this story scores 5 and two
                        // copies score 3 and 7, the copy scoring 3 becomes nearest.
                        if (incdist > d) {
                            incdist = d;
                            nearest = st;
                        }
                    }
                }
            }

            // return the end result
            return (!exactMatch && (pubchan == null || PubChannel.isInclusionCode(incdist, false))) ? nearest : null;
        }
    }

    /**
     *
     * @param pchan publication channel
     * @return story according to publication channel pchan
     */
    protected Story searchStoryChannel(PubChannel pchan) throws Exception {
        // The channel string is the cache key, so equal channel strings share one result.
        String channel = pchan.toString();
        if (channelToStory != null) {
            Story story = (Story) channelToStory.get(channel);
            if (story != null) {
                return story;
            }
        }

        int incdist;
        // Unlike selectStoryChannel, only direct children are searched, not all bundle
        // descendants.
        if ((incdist = pchan.inclusionCode(getPubChannel()))==0) {
            return this;
        } else {
            StoryImpl nearest = this;
            // Called for its side effect of filling the children field read by the loop below.
            getChildren();
            for (int i = 0; i < children.length; i++) {
                StoryImpl st = children[i];
                int d;
                if ((d = pchan.inclusionCode(st.getPubChannel()))==0) {
                    incdist = d;
                    nearest = st;
                    // An exact child match stops the scan; incdist becomes 0, which the later
                    // isInclusionCode check is expected to accept.
                    break;
                } else {
                    if (incdist > d) {
                        incdist = d;
                        nearest = st;
                    }
                }
            }

            if (PubChannel.isInclusionCode(incdist, false)) {
                // specify the compound story for the picked element
                nearest.rootStoryImpl = this;
            } else {
                // When no distance is accepted, the story itself answers for the channel, and that
                // answer is cached too.
                nearest = this; // return self as default channel
            }
            if (channelToStory == null) {
                channelToStory = new HashMap();
            }
            channelToStory.put(channel, nearest);
            return nearest;
        }
    }

    /**
     *
     * @param obj
     * @return corresponding Story instance
     */
    @Override
    public StoryImpl getStory(EomDbObject obj) throws Exception {
        // Searches the root plus all descendants, including chain and external parts, by
        // repository object identity rather than by name.
        StoryImpl[] stories = getAllCompoundStoryFiles();
        for (StoryImpl st : stories) {
            if (st.obj.sameObject(obj)) {
                return st;
            }
        }
        return null;
    }

    /**
     *
     * @return story items with different channels under this bundle
     * @throws PermissionDenied
     * @throws RepositoryError
     * @throws Exception
     */
    @Override
    public StoryImpl[] getBundleStories() throws PermissionDenied, RepositoryError, Exception {
        // The descendant list comes from the root story, so calling this on any member of a bundle
        // gives the same set.
        if (getRootStory() != null) {
            List<StoryImpl> list = new ArrayList();
            // get result from descendants
            StoryImpl[] descs = rootStoryImpl.getDescendents();
            // add root
            list.add(rootStoryImpl);
            // add filtered descendants
            for (int i = 0; i < descs.length; ++i) {
                // Only channel copy children are kept; chain parts and external content items are
                // dropped here.
                if (descs[i].isChannelCopyChild()) {
                    // Each kept descendant is pointed at the shared root so its own getRootStory
                    // needs no folder walk.
                    descs[i].rootStoryImpl = rootStoryImpl;
                    list.add(descs[i]);
                }
            }
            // The root is always first, followed by the channel copies in listing order.
            return list.toArray(new StoryImpl[list.size()]);
        } else {
            // Taken only when getRootStory returns null, giving the story alone.
            return new StoryImpl[]{this};
        }
    }

    /**
     *
     * @return all compound story files; can be greater or equal of that reported by
 getBundleStories(), as it includes chain components; (the reverse is impossible)
     */
    @Override
    public StoryImpl[] getAllCompoundStoryFiles() throws Exception {
        if (getRootStory() != null) {
            StoryImpl[] descs = rootStoryImpl.getDescendents();
            // One extra slot holds the root at index 0. Example: with four descendants the result
            // has five entries.
            StoryImpl[] result = new StoryImpl[descs.length + 1];
            result[0] = rootStoryImpl;
            for (int i = 0; i < descs.length; ++i) {
                // Every descendant is tied to the shared root, as in getBundleStories, but none is
                // filtered out.
                descs[i].rootStoryImpl = rootStoryImpl;
                result[i + 1] = descs[i];
            }
            return result;
        } else {
            return new StoryImpl[]{this};
        }
    }

    /**
     *
     * @return true if it is a chain
     * @throws PermissionDenied
     * @throws RepositoryError
     * @see Story#isChainChild()
     */
    @Override
    public boolean isChainChild() throws PermissionDenied, RepositoryError {
        // The "chain" property is read once, and its presence with any value marks the story as a
        // chain part.
        if ((flagsSet & F_IS_CHAIN_CHILD) == 0) {
            flagsSet |= F_IS_CHAIN_CHILD;
            SystemMetadata sm = getSystemMetadata();
            String str = sm.getProp(null, "chain");
            if (str != null) {
                flags |= F_IS_CHAIN_CHILD;
            }
        }
        return (flags & F_IS_CHAIN_CHILD) != 0;
    }

    /**
     *
     * @return true if it is an external content item story
     * @throws PermissionDenied
     * @throws RepositoryError 
     * @see Story#isExternalContentItemChild()
     */
    @Override
    public boolean isExternalContentItemChild() throws PermissionDenied, RepositoryError {
        // Presence of the "external" property, whatever its value, marks an external content item.
        if ((flagsSet & F_IS_EXTERNAL_CONTENT_ITEM) == 0) {
            flagsSet |= F_IS_EXTERNAL_CONTENT_ITEM;
            SystemMetadata sm = getSystemMetadata();
            String str = sm.getProp(null, "external");
            if (str != null) {
                flags |= F_IS_EXTERNAL_CONTENT_ITEM;
            }
        }
        return (flags & F_IS_EXTERNAL_CONTENT_ITEM) != 0;
    }

    /**
     *
     * @return true if it is a channel copy story
     * @throws PermissionDenied
     * @throws RepositoryError
     * @see Story#isChannelCopyChild()
     */
    @Override
    public boolean isChannelCopyChild() throws PermissionDenied, RepositoryError {
        if ((flagsSet & F_IS_CHANNEL_COPY_CHILD) == 0) {
            flagsSet |= F_IS_CHANNEL_COPY_CHILD;
            SystemMetadata sm = getSystemMetadata();
            String str = sm.getProp(null, "inherit");
            // A story counts as a channel copy if it has the "inherit" property, or if it is
            // neither an external item nor a chain part. Example: a story with only "chain" set is
            // not a copy, but one with both "chain" and "inherit" is. This may compute the other
            // two flags as a side effect.
            if (str != null || (!isExternalContentItemChild() && !isChainChild())) {
                flags |= F_IS_CHANNEL_COPY_CHILD;
            }
        }
        return (flags & F_IS_CHANNEL_COPY_CHILD) != 0;
    }

    /**
     *
     * @param methodeUrl 
     * @param targetElementId
     * @return child story according to channel copy external content URL or external content URL
     * @throws Exception
     * @see MethodeURL
     */
    @Override
    public Story getExternalContentItem(MethodeURL methodeUrl, String targetElementId) throws Exception {
        if(methodeUrl != null && methodeUrl.isChannelCopyExternalContentItemURL()) {
            //--Channel copy: the second path segment is the child name
            String path = methodeUrl.getPath();
            // For a path such as "/name/rest", split gives "", "name", "rest", so index 1 is the
            // first named segment.
            String parts[] = path.split("/");
            Story c = getChildByName(parts[1]);
            // The id lookup runs only when no child has that name and the caller supplied an
            // element id.
            if(c==null && targetElementId != null) {
                //--Fall back to the target element id
                c = getExternalContentItemChild(targetElementId);
            }
            return c;
        }
        //--External content item URL
        else if(methodeUrl != null && methodeUrl.isExternalContentItemURL()) {
            // A plain external item URL opens a new object straight from the repository instead of
            // searching this bundle's children.
            return create(new EomDbObject(obj.getEomDb(), methodeUrl));
        } else
            return null;
    }

    /**
     * 
     * @param externalItemId
     * @return element with the given external content item id 
     * @throws Exception
     */
    @Override
    public Element getExternalContentItemElement(String externalItemId) throws Exception {
        if(externalItemId != null) {
            Document doc = getContentDocument();
            if(doc != null) {
                // The id is quoted with xpathLiteral so quotes inside it cannot end the XPath
                // string early. The cast assumes the match is an element, and a missing match
                // gives null.
                return (Element)Dom.selectSingleNode(doc, "//*[@id="+xpathLiteral(externalItemId)+"]");
            }
        }
        return null;
    }

    /**
     * Quotes a value as an XPath 1.0 string literal.
     */
    private static String xpathLiteral(String value) {
        // XPath 1.0 has no escape character, so the quote style is chosen to avoid the quotes the
        // value contains. Example: O'Brien has an apostrophe but no double quote, so it becomes
        // "O'Brien".
        if (value.indexOf('\'') < 0) {
            return "'" + value + "'";
        }
        if (value.indexOf('"') < 0) {
            return "\"" + value + "\"";
        }
        // When both quote kinds occur, each apostrophe is split into its own double-quoted piece.
        // Example: a'b"c becomes concat('a',"'",'b"c').
        return "concat('" + value.replace("'", "',\"'\",'") + "')";
    }

    /**
     * 
     * @param externalItemId
     * @return child story relative to the given external story id
     * @throws Exception
     */
    private Story getExternalContentItemChild(String externalItemId) throws Exception {
        if(externalItemId != null) {
            Story[] kids = getChildren();
            if(kids != null) {
                for(Story st : kids) {
                    SystemMetadata sm = st.getSystemMetadata();
                    // Only direct children are checked. The property value must split on "@" into
                    // exactly two parts, and the second must equal the id. Example: "x@id7"
                    // matches "id7", while "x@id7@y" never matches.
                    String external = sm.getProp(null, "external");
                    if(external != null) {
                        String[] parts = external.split("@");
                        if(parts.length==2 && externalItemId.equals(parts[1])) {
                            return st;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 
     * @param name
     * @return immediate child with the given name if it exists, or null otherwise
     * @throws Exception
     */
    @Override
    public Story getChildByName(String name) throws Exception {
        if(name != null) {
            Story[] kids = getChildren();
            if(kids != null) {
                for(Story st : kids) {
                    // The first direct child whose repository name matches exactly is returned;
                    // name order is whatever the listing gives.
                    if(name.equals( st.getEomDbObject().getName() )) {
                        return st;
                    }
                }
            }
        }
        return null;
    }

    /**
     *
     * @return content document, or an empty document if there is no content
     */
    @Override
    public Document getContentDocument() throws ParserConfigurationException, PermissionDenied, RepositoryError, SAXException, IOException, TypeNotFound, ObjectNotFound {
        byte[] buf;
        // Content is read and parsed only on the first call with a non-empty buffer; a null or
        // empty buffer falls to the empty document branch instead.
        if (contentDoc == null && obj != null && (buf = obj.readContent()) != null && buf.length > 0) {
            InputSource is = new InputSource(new ByteArrayInputStream(buf));
            StoryType storyType = StoryType.getStoryType(obj);
            DocumentBuilder db;
            // Files that are not stories get their own namespace-aware parser with external DTD
            // loading switched on and entities resolved through the repository.
            if (storyType == StoryType.ST_NOT_A_STORY) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(true);
                try {
                    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", true);
                } catch (Exception ex) {
                    // A parser that does not support the feature is logged and parsing continues
                    // without it.
                    log.error("setFeature: " + ex);
                }
                db = dbf.newDocumentBuilder();
                db.setEntityResolver(new EomEntityResolver(obj.getEomDb(), false));
                // The object path becomes the system id so that relative DTD and entity references
                // resolve against the file's own location.
                is.setSystemId(obj.getPath());
            } else {
                // story item
                DocumentBuilderFactory dbf = Dom.getDocumentBuilderFactory();
                db = dbf.newDocumentBuilder();
            }
            contentDoc = db.parse(is);
        } else if (contentDoc == null) {
            // A missing object or empty content produces an empty document, which is cached, so
            // callers get a document rather than null.
            contentDoc = Dom.getDocumentBuilderFactory().newDocumentBuilder().newDocument();
        }
        return contentDoc;
    }

    /**
     *
     * @return children count
     * @throws PermissionDenied
     * @throws RepositoryError
     * @throws SAXException
     * @throws IOException
     * @throws StringUtil.Not_ISO_8859_1_String
     */
    @Override
    public int getChildrenCount() throws PermissionDenied, RepositoryError, SAXException, IOException, StringUtil.Not_ISO_8859_1_String {
        // The count comes from virtual metadata, not from listing the folder, so it is cheap and
        // gates the listings below.
        return getVirtualMetadata().getFolderSize();
    }

    /**
     *
     * @return story items within a bundle
     */
    @Override
    public Story[] getChildren() throws Exception {
        if (children == null) {
            ArrayList list = new ArrayList();
            int count = getChildrenCount();
            // When the count is zero the folder is never listed and an empty array is cached.
            if (count > 0) {
                try {
                    Folder f = obj.getFolder();
                    ObjectItemsHolder h = new ObjectItemsHolder();
                    ObjectItemIteratorHolder ith = new ObjectItemIteratorHolder();
                    // Same listing as getDescendents except the fourth argument is false here and
                    // true there.
                    f.list_with_patterns(new String[0], false, true, false, 10, h, ith);
                    EomIterator eomit = new EomIterator(h, ith);
                    EomDb db = obj.getEomDb();
                    ObjectItem oi;
                    while (eomit.hasNext()) {
                        oi = (ObjectItem) eomit.next();
                        list.add(new StoryImpl(new EomDbObject(db, oi)));
                    }
                } catch (Exception ex) {
                    log.error(EomDb.getError(ex));
                    // The error is logged in repository form and then rethrown, leaving children
                    // null so a later call retries.
                    throw ex;
                }
            }
            children = (StoryImpl[]) list.toArray(new StoryImpl[list.size()]);
        }
        return children;
    }

    /**
     *
     * @return descendants of a bundle
     */
    @Override
    public StoryImpl[] getDescendents() throws Exception {
        if (descendents == null) {
            int count = getChildrenCount();
            if (count > 0) {
                List<StoryImpl> list = new ArrayList();
                Folder f = obj.getFolder();
                ObjectItemsHolder h = new ObjectItemsHolder();
                ObjectItemIteratorHolder ith = new ObjectItemIteratorHolder();
                f.list_with_patterns(new String[0], false, true, true, 10, h, ith);
                EomIterator eomit = new EomIterator(h, ith);
                EomDb db = obj.getEomDb();
                ObjectItem oi;
                while (eomit.hasNext()) {
                    oi = (ObjectItem) eomit.next();
                    list.add(new StoryImpl(new EomDbObject(db, oi)));
                }
                // Unlike getChildren, listing failures propagate without logging, and the field
                // stays null until a listing succeeds.
                descendents = (StoryImpl[]) list.toArray(new StoryImpl[list.size()]);
            } else {
                descendents = new StoryImpl[0];
            }
        }
        return descendents;
    }

    /**
     * Descendents of a bundle; versionable items are expanded into their
     * history versions created up to historyCheckPoint.
     *
     * @param historyCheckPoint
     * @return descendents
     */
    public Story[] getDescendents(long historyCheckPoint) throws Exception {
        if (historyDescendents == null || historyDescendentsCheckPoint != historyCheckPoint) {
            List<StoryImpl> list = new ArrayList();
            int count = getChildrenCount();
            if (count > 0) {
                try {
                    Folder f = obj.getFolder();
                    ObjectItemsHolder h = new ObjectItemsHolder();
                    ObjectItemIteratorHolder ith = new ObjectItemIteratorHolder();
                    f.list_with_patterns(new String[0], false, true, true, 10, h, ith);
                    EomIterator eomit = new EomIterator(h, ith);
                    EomDb db = obj.getEomDb();
                    ObjectItem oi;
                    while (eomit.hasNext()) {
                        oi = (ObjectItem) eomit.next();
                        // Versionable objects are replaced by their history entries; any other
                        // object is added once as its current state.
                        if (oi.reference._is_a(VersionableContentHelper.id())) {
                            VersionItem[] versions = VersionableContentHelper.narrow(oi.reference).history();
                            int n = versions.length;
                            // History is walked from the last entry back to the first, so entries
                            // are added in reverse of the order history() returns.
                            for (int j = n - 1; j >= 0; --j) {
                                VersionItem vi = versions[j];
                                // The created value is widened as an unsigned 32-bit number before
                                // comparing. Example: a stored int of -1 becomes 4294967295 and is
                                // not treated as negative.
                                if ((vi.info.created & 0xFFFFFFFFL) <= historyCheckPoint) {
                                    StoryImpl si;
                                    // The version's own info is passed so the story describes that
                                    // version rather than the current object.
                                    list.add(si = new StoryImpl(new EomDbObject(db, (_Object) oi.reference, (ObjectInfo) vi.info)));
                                    try {
                                        Document doc = Dom.getDocumentBuilderFactory().newDocumentBuilder().
                                                parse(new ByteArrayInputStream(EomDb.readFormat(FileVersionHelper.narrow(vi.reference))));
                                        // The version content is preset so getContentDocument
                                        // returns it instead of reading the current content.
                                        si.setContentDocument(doc);
                                    } catch (Exception ex) {
                                        // A version whose content fails to parse is still listed,
                                        // only without a preset document.
                                        log.error("content document: ", ex);
                                    }
                                }
                            }
                        } else {
                            list.add(new StoryImpl(new EomDbObject(db, oi)));
                        }
                    }
                } catch (Exception ex) {
                    log.error(EomDb.getError(ex));
                    throw ex;
                }
            }
            historyDescendents = (StoryImpl[]) list.toArray(new StoryImpl[list.size()]);
            // The checkpoint is saved only after a full rebuild, so a failed listing leaves the
            // earlier cache and checkpoint unchanged.
            historyDescendentsCheckPoint = historyCheckPoint;
        }
        return historyDescendents;
    }

    /**
     *
     * @param contentResolver
     * @return content resolver
     */
    @Override
    public ContentResolver resolveContent(ContentResolver contentResolver) throws Exception {
        Document doc = getContentDocument();
        if (doc != null) {
            // Resolution works on a deep copy so the cached content document stays untouched for
            // later calls.
            doc = (Document) doc.cloneNode(true);
            if (contentResolver == null) {
                // A new resolver uses this story's channel and also accepts more specific
                // channels; a resolver passed in keeps its own settings and collects this story
                // too.
                contentResolver = new ContentResolver(getPubChannel());
                contentResolver.setAcceptMoreSpecificChannels(true);
            }
            contentResolver.addStory(this);
            contentResolver.resolve(doc, new InternalStyles(doc, true), this);
        }
        return contentResolver;
    }

    /**
     *
     * @return internal styles in CSS
     */
    @Override
    public InternalStyles getInternalStyles() throws Exception {
        if (internalStyles == null) {
            // Built on the cached content itself, unlike resolveContent, which builds styles on
            // its copy with the other flag value.
            internalStyles = new InternalStyles(getContentDocument(), false);
        }
        return internalStyles;
    }

    /**
     *
     * @param pubChannels
     * @return latest modified date for the channels selected; if null then
     * latest modified story item
     */
    @Override
    public Date getLastModified(PubChannel[] pubChannels) throws Exception {
        // Bundle dates are used only when the root has children; otherwise the story's own object
        // date is returned.
        if (getRootStory() != null && rootStoryImpl.getChildrenCount() > 0) {
            Story[] stories = rootStoryImpl.getBundleStories();
            Date modified = null;
            for (int i = 0; i < stories.length; ++i) {
                Story story = stories[i];
                PubChannel pc = story.getPubChannel();
                // A null channel list, or a story without a channel, counts as accepted.
                if (pubChannels == null || pc == null || PubChannel.accept(pubChannels, pc, true)) {
                    Date m = story.getEomDbObject().getLastModified();
                    // Keeps the latest date. Example: dates of March 1, March 5 and March 3 end
                    // with March 5.
                    if (modified != null && modified.before(m)) {
                        modified = m;
                    } else if (modified == null) {
                        modified = m;
                    }
                }
            }
            return modified;
        } else if (obj != null) {
            return obj.getLastModified();
        }
        return null;
    }

    /**
     *
     * @return get the starred channels aggregated according to the "product/edition" value
     * @throws Exception
     */
    @Override
    public Map<String, List<PubChannel>> getEditionStarMap() throws Exception {
        // Each starred channel of a bundle story is grouped under its product/edition string.
        Map<String, List<PubChannel>> map = new HashMap();
        Story[] stories = getBundleStories();
        Set<String> visited = new HashSet();
        for (int i = 0; i < stories.length; ++i) {
            PubChannel pc = stories[i].getPubChannel();
            if (pc.getStars() > 0) {
                add(map, pc, visited);
            }
        }
        return map;
    }

    private void add(Map<String, List<PubChannel>> map, PubChannel pc, Set<String> visited) {
        String pe = pc.toProductEdition();
        String star = pc.getStarSuffix();
        // The key joins product/edition and star suffix, so a second channel with the same pair is
        // skipped and each group holds distinct suffixes in the order first seen.
        if (visited.add(pe + star)) {
            List<PubChannel> list;
            if ((list = map.get(pe)) == null) {
                map.put(pe, list = new ArrayList());
            }
            list.add(pc);
        }
    }

    private void fillStarMap(Element el, Map<String, List<PubChannel>> map, Set<String> visited) {
        String ch = el.getAttribute("channel");
        if (ch.length() > 0) {
            PubChannel[] a = PubChannel.toPositivePubChannelArray(ch);
            for (PubChannel pc : a) {
                if (pc.getStars() > 0) {
                    add(map, pc, visited);
                }
            }
        }
        // process children
        for (Node c = el.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                fillStarMap((Element) c, map, visited);
            }
        }
    }

    /**
     *
     * @return true if the underlying eomdb objects expose the same file
     */
    @Override
    public boolean isSameFile(Story story) throws Exception {
        // Compares repository identity of the wrapped objects, not the content or the Story
        // instances.
        return obj.sameObject(story.getEomDbObject());
    }

    /**
     *
     * @see Story#getResolvedDocument()
     */
    @Override
    public Document getResolvedDocument() throws Exception {
        // Runs a fresh resolution with a new resolver, merges internal styles into the result and
        // returns the resolved copy; the cached content is left as it was.
        return resolveContent(null).addInternalStylesToDocument().getDocument();
    }

    /**
     *
     * @param doc
     */
    @Override
    public void setContentDocument(Document doc) {
        // Replaces the cached content, so later getContentDocument calls return this document
        // instead of reading the repository; cached internal styles are not rebuilt.
        contentDoc = doc;
    }
}
