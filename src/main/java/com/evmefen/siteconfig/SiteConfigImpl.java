/*
 * Reads a site configuration XML document from an EomDb store with a SAX parser and builds a tree
 * of PropertyImpl nodes. It then indexes parts of that tree: work folders by name path, catalogs
 * by name, content items by type and by name, and directory-to-catalog pairs. One of the load
 * methods must run before any lookup; until then the maps are empty and the root property,
 * workFolders and dirToCatalog are null. Directory lookups turn each configured directory, which
 * may hold percent date/time codes such as %Y, into a regex and keep the longest configured entry
 * that matches. Queries on output channels walk the root's outputChannels/channel children.
 */
package com.evmefen.siteconfig;

import com.evmefen.css.PageAccessories;
import com.evmefen.css.PageAccessoriesImpl;
import com.evmefen.eom.EomEntityResolver;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.URI;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class SiteConfigImpl implements SiteConfig
{
    static final Logger log = Logger.getLogger("siteconfig");
    private static final String SAX_PARSER_CLASS = "org.apache.xerces.parsers.SAXParser";

    /**
     * Group 1 is a single regex metacharacter, group 2 a literal "%%", and group 3 a date/time
     * code such as %Y or %#d. Only matchWithDateTimeFormats uses it.
     */
    private static final Pattern specials =
        Pattern.compile("(\\.|\\*|\\?|\\+|\\(|\\)|\\{|\\}|\\[|\\]|\\^|\\$)|(%%)|(%#?(?:a|A|b|B|c|d|H|I|j|m|M|p|S|U|w|W|x|X|y|Y|z|Z))");
    /**
     * In a replacement string this yields a backslash plus the matched text inside a group, so "."
     * becomes "(\.)" and is matched literally.
     */
    private static final String rep1 = "(\\\\$0)";
    private static final String rep2 = "(%)";
    /**
     * A date/time code is replaced by a group that matches any text, so "%Y" matches "2021" or
     * anything else.
     */
    private static final String rep3 = "(.*)";

    private PropertyImpl siteConfigProp;
    /**
     * Keyed by getNamePath of every workFolder element found under workFolders or catalogs.
     */
    private Map wfpathToWF = new HashMap();
    private Map nameToCatalog = new HashMap();
    /**
     * When several items share a type, the last one parsed is kept.
     */
    private Map contentItemMap = new HashMap();
    /**
     * Maps a name to every item with that name, in document order.
     */
    private Map contentItemsByNameMap = new HashMap();
    private ContentItems contentItems;
    /**
     * Top-level work folders only; nested folders hang off each PropertyImpl's own workFolders
     * array.
     */
    private PropertyImpl[] workFolders;
    /**
     * Each entry is a {dir, catalog} pair from a subtreeToCatalogMap element, with both values
     * non-empty.
     */
    private String[][] dirToCatalog;
    /**
     * The system id of the last InputSource given to load; loadDocument reads the DOM copy from
     * it.
     */
    private String path;
    private Document doc;

    public Property getRootProperty()
    {
        return siteConfigProp;
    }

    public WorkFolder getWorkFolder(String workFolderPathName)
    {
        // A leading '/' is added so that "a/b" and "/a/b" find the same key; null and empty names
        // are looked up unchanged.
        if ((workFolderPathName != null) && (workFolderPathName.length() > 0) && (workFolderPathName.charAt(0) != '/'))
            workFolderPathName = '/'+workFolderPathName;

        return (WorkFolder)wfpathToWF.get(workFolderPathName);
    }

    public Property getCatalog(String catalogName)
    {
        return (Property)nameToCatalog.get(catalogName);
    }

    public Property getContentItem(String type)
    {
        return (Property)contentItemMap.get(type);
    }

    public Property[] getContentItems(String name)
    {
        return (Property[])contentItemsByNameMap.get(name);
    }

    /**
     * Only the path that URI.getPath returns is matched. Any exception is logged and yields null.
     * The one-slot array receives the best match length, which this caller does not need.
     */
    public WorkFolder getWorkFolderFromDir(String dir)
    {
        try {
            URI uri = new URI(dir);
            dir = uri.getPath();
            if (workFolders == null)
                return null;
            return getWorkFolderFromDir(workFolders, dir, new int[] { 0 });
        } catch (Exception ex) {
            log.error("getWorkFolderFromDir", ex);
        }
        return null;
    }

    /**
     * Every pair is tested, and the winner is the one whose pattern text is longest, not the one
     * with the longest matched text; on a tie the earlier pair stays. Example: "/news" (5 chars)
     * and "/news/%Y" (8 chars) both match "/news/2021/a", so the second pair's catalog is
     * returned. With no match, getCatalog is still called with null, and the HashMap returns
     * whatever entry sits under a null key, if any.
     */
    public Property getCatalogFromDir(String dir)
    {
        String longestMatch = null;
        int maxl = 0;
        try {
            URI uri = new URI(dir);
            dir = uri.getPath();
            if (dirToCatalog != null) {
                for (int j = 0; j < dirToCatalog.length; j++) {
                    String[] mapping = dirToCatalog[j];
                    String catdir = mapping[0];
                    if (matchWithDateTimeFormats(catdir, dir)) {
                        int n1 = catdir.length();
                        if (maxl < n1) {
                            maxl = n1;
                            longestMatch = mapping[1];
                        }
                    }
                }
            }
        } catch (Exception ex) {
            log.error("getCatalogFromDir", ex);
        }
        return getCatalog(longestMatch);
    }

    /**
     * Returns the first channel whose name attribute equals the argument; a null argument gives
     * null.
     */
    public Property getOutputChannel(String outputChannel)
    {
        Property[] channels;

        if ((outputChannel != null) && ((channels = getOutputChannels()) != null))
        {
            for (int j = 0; j < channels.length; j++)
            {
                String name;
                if (((name = channels[j].getAttribute("name")) != null) && name.equals(outputChannel)) {
                    return channels[j];
                }
            }
        }
        return null;
    }

    /**
     * Null before load, or when the root has no outputChannels child.
     */
    public Property[] getOutputChannels()
    {
        Property outputChannels;
        if ((siteConfigProp != null) && ((outputChannels = siteConfigProp.getProperty("outputChannels")) != null))
            return outputChannels.getProperties("channel");
        return null;
    }

    /**
     * Depth first: each folder's nested folders are searched before its own dir, and a candidate
     * replaces the best only when strictly longer. So on equal length the nested match or the
     * earlier sibling wins. The best length is written to longestLen[0] so the caller can compare
     * across levels. Example: parent "/a" (2 chars) and child "/a/%Y" (5 chars) against
     * "/a/2021/x": the nested call reports 5, the parent's 2 does not beat it, and the child is
     * returned.
     */
    PropertyImpl getWorkFolderFromDir(PropertyImpl[] workFolderArray, String dir, int longestLen[])
    {
        PropertyImpl longestMatch = null;
        int maxl = 0;
        if (workFolderArray != null)
        {
            for (int j = 0; j < workFolderArray.length; j++)
            {
                PropertyImpl wf = workFolderArray[j];
                if (wf.workFolders != null)
                {
                    int[] len = new int[1];
                    PropertyImpl match = getWorkFolderFromDir(wf.workFolders, dir, len);
                    if ((match != null) && (maxl < len[0]))
                    {
                        maxl = len[0];
                        longestMatch = match;
                    }
                }
                String wfdir = wf.getDir();
                if (wfdir != null)
                {
                    if (matchWithDateTimeFormats(wfdir, dir))
                    {
                        int n1 = wfdir.length();
                        if (maxl < n1)
                        {
                            maxl = n1;
                            longestMatch = wf;
                        }
                    }
                }
            }
        }

        longestLen[0] = maxl;
        return longestMatch;
    }

    /**
     * The configured dir becomes a prefix pattern: metacharacters are escaped, "%%" becomes a
     * literal percent, date codes become "(.*)", and ".*$" is appended. Pattern.matches then
     * requires dir to match from its first character. Example: "/news/%Y/%m" becomes
     * "/news/(.*)/(.*).*$", which matches "/news/2021/05/story" but not "/old/news/2021/05".
     */
    boolean matchWithDateTimeFormats(String wfdir, String dir)
    {
        Matcher m = specials.matcher(wfdir);
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            if (m.group(1) != null)
                m.appendReplacement(sb, rep1);
            else if (m.group(2) != null)
                m.appendReplacement(sb, rep2);
            else if (m.group(3) != null)
                m.appendReplacement(sb, rep3);
            else
                m.appendReplacement(sb, m.group());
        }
        m.appendTail(sb);
        sb.append(".*$");

        String regex = sb.toString();
        return Pattern.matches(regex, dir);
    }

    public Document getDocument(EomDb db) throws Exception
    {
        return loadDocument(db, false);
    }
    /**
     * The document is parsed only once and then cached, so ignoreUnresolvedEntities has effect
     * only on the first successful parse. Missing or empty content, or a parse failure, which is
     * logged, leaves doc null, so a later call tries again. Nothing is read until load has set
     * path.
     */
    public Document loadDocument(EomDb db, boolean ignoreUnresolvedEntities) throws Exception
    {
        if ((doc == null) && (path != null) && (path.length() > 0))
        {
            try
            {
                byte[] buf;
                if (((buf = db.getContentByPath(path)) != null) && (buf.length > 0))
                {
                    EomEntityResolver resolver = new EomEntityResolver(db, ignoreUnresolvedEntities);

                    DOMParser parser = new DOMParser();
                    parser.setEntityResolver(resolver);

                    InputSource is = new InputSource(new ByteArrayInputStream(buf));
                    is.setSystemId(path);

                    parser.parse(is);
                    doc = parser.getDocument();
                }
            }
            catch (Exception ex)
            {
                log.error("loadDocument: ", ex);
            }
        }
        return doc;
    }

    /**
     * A new PageAccessoriesImpl is built and loaded from the store on every call; null when no
     * accessory path is configured.
     */
    public PageAccessories getPageAccessories(String workFolderNamePath, EomDb db) throws Exception
    {
        String path;
        if ((path = getPageAccessoriesPath(workFolderNamePath)) != null)
        {
            PageAccessoriesImpl pgacc = new PageAccessoriesImpl();
            pgacc.load(path, db);
            return pgacc;
        }
        return null;
    }
    /**
     * Uses the pageAccessories property, which may be inherited from a parent folder. A
     * docAccessory child takes precedence over an accessory child, and the href attribute of
     * whichever is found is returned.
     */
    public String getPageAccessoriesPath(String workFolderNamePath)
    {
        WorkFolder wf;
        if ((wf = getWorkFolder(workFolderNamePath)) != null)
        {
            Property prop, acc;
            if ( ((prop = wf.getInheritedProperty("pageAccessories")) != null)
                && (((acc = prop.getProperty("docAccessory")) != null) || ((acc = prop.getProperty("accessory")) != null)))
            {
                return acc.getAttribute("href");
            }
        }
        return null;
    }

    /**
     * A null channelName matches every channel. Within each stylesGroup, a templateURIs attribute,
     * split on whitespace and decoded with URI.decodeURL, is used; only when it is absent are the
     * templates/template href values used. Comparison ignores case, and a null templatePath
     * matches the first template seen. The first matching group that has a cssStylesheets child
     * returns its stylesheet children; a matching group without one is passed over.
     */
    public Property[] getCssStylesheets(String channelName, String templatePath)
    {
        Property p;
        Property[] stylesGroups;
        Property[] channels;

        channels = getOutputChannels();
        if (channels == null)
            return null;
        for (int j = 0; j < channels.length; j++)
        {
            p = channels[j];
            if ((channelName == null) || (channelName.equals(p.getAttribute("name"))))
            {
                if ((stylesGroups = p.getProperties("stylesGroup")) != null)
                {
                    for (int k = 0; k < stylesGroups.length; k++)
                    {
                        String uris;
                        if ((uris = stylesGroups[k].getAttribute("templateURIs")) != null)
                        {
                            String[] uriList;
                            uriList = uris.split("\\s+");
                            for (int i=0; i<uriList.length; i++) {

                                String s = URI.decodeURL(uriList[i]);
                                if ((templatePath == null) || (s.equalsIgnoreCase(templatePath))) {
                                    Property cssstylesheets;
                                    if ((cssstylesheets=stylesGroups[k].getProperty("cssStylesheets")) != null) {
                                        return cssstylesheets.getProperties("stylesheet");

                                    }
                                }

                            }
                        }
                        else
                        {
                            Property templates, templateList[];
                            if (  ((templates=stylesGroups[k].getProperty("templates")) != null)
                                && ((templateList=templates.getProperties("template")) != null) )
                            {
                                for (int i=0; i<templateList.length; i++) {
                                    if ( (templatePath == null)
                                      || (templatePath.equalsIgnoreCase(templateList[i].getAttribute("href"))) ) {
                                        Property cssstylesheets;
                                        if ((cssstylesheets=stylesGroups[k].getProperty("cssStylesheets")) != null) {
                                            return cssstylesheets.getProperties("stylesheet");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only the first channel that matches is used: it yields an empty array when it has no
     * stylesGroups, and null is returned only when there are no channels or none match. Each group
     * contributes either its decoded templateURIs or, if that attribute is absent, its template
     * hrefs.
     */
    public String[] getTemplatesByChannel(String channelName)
    {
        Property p;
        Property[] stylesGroups;
        Property[] channels;

        channels = getOutputChannels();
        if (channels == null)
            return null;
        for (int j = 0; j < channels.length; j++) {
            p = channels[j];
            if ((channelName == null) || (channelName.equals(p.getAttribute("name")))) {
                List tlist = new ArrayList();
                if ((stylesGroups = p.getProperties("stylesGroup")) != null) {
                    for (int k = 0; k < stylesGroups.length; k++) {
                        String uris;
                        if ((uris = stylesGroups[k].getAttribute("templateURIs")) != null) {
                            String[] uriArray = uris.split("\\s+");
                            for (int i=0; i<uriArray.length; i++) {
                                tlist.add(URI.decodeURL(uriArray[i]));
                            }
                        } else {
                            Property templates, templateArray[];
                            if (  ((templates=stylesGroups[k].getProperty("templates")) != null)
                                && ((templateArray=templates.getProperties("template")) != null) ) {
                                for (int i=0; i<templateArray.length; i++)
                                    tlist.add(templateArray[i].getAttribute("href"));
                            }
                        }
                    }
                }
                return (String[])tlist.toArray(new String[tlist.size()]);
            }
        }
        return null;
    }

    public Property[] getPageUserVariables(String channelName)
    {
        Property channel;
        Property uv;
        Property pguv;
        if (  ((channel=getOutputChannel(channelName)) != null)
           && ((uv=channel.getProperty("userVariables")) != null) 
           && ((pguv=uv.getProperty("page")) != null) ) {
            return pguv.getProperties("var");
        }
        return null;
    }

    /**
     * The result runs parallel to getPageUserVariables: index j holds the attribute value of var
     * j.
     */
    public String[] getPageUserVariablesAttributeNames(String channelName)
    {
        Property[] pageVariables;
        if ((pageVariables=getPageUserVariables(channelName)) != null)
        {
            String[] attributeNames = new String[pageVariables.length];
            for (int j=0; j<pageVariables.length; j++) {
                attributeNames[j] = pageVariables[j].getAttribute("attribute");
            }
            return attributeNames;
        }
        return null;
    }

    public void load(String path, EomDb db) throws Exception
    {
        load(path, db, false);
    }
    /**
     * The system id is set to the store path so that entity resolution and loadDocument can use
     * it. A missing or empty store entry throws.
     */
    public void load(String path, EomDb db, boolean ignoreUnresolvedEntities) throws Exception
    {
        EomEntityResolver resolver = new EomEntityResolver(db, ignoreUnresolvedEntities);

        byte[] buf = db.getContentByPath(path);
        if ((buf != null) && (buf.length > 0))
        {
            InputSource is = new InputSource(new ByteArrayInputStream(buf));
            is.setSystemId(path);
            load(is, resolver);
            return;
        }
        throw new Exception("siteconfig: no content for: "+path);
    }

    /**
     * path is recorded before parsing, so it is set even if parsing fails. The reader comes from
     * the default XMLReaderFactory and fills this object's fields through ContentH. Errors are
     * logged and rethrown.
     */
    public void load(InputSource is, EntityResolver er) throws Exception
    {
        try {
            path = is.getSystemId();
            XMLReader xr;

            xr = XMLReaderFactory.createXMLReader();
            if (xr != null) {
                ContentH h = new ContentH();
                xr.setContentHandler(h);
                xr.setErrorHandler(h);
                if (er != null) {
                    xr.setEntityResolver(er);
                }
                xr.parse(is);
            }
        } catch (Exception ex) {
            log.error("load", ex);
            throw ex;
        }
    }

    /**
     * SAX handler that mirrors the elements as a PropertyImpl tree and fills the enclosing
     * instance's indexes. Character data builds up in sb and is flushed to the current node at
     * every start or end tag, so text is split at child element boundaries. The boolean flags
     * record which top-level section is open.
     */
    class ContentH extends org.xml.sax.helpers.DefaultHandler implements org.xml.sax.ErrorHandler
    {
        /**
         * Element depth: within startElement it is 0 for the root, 1 for its children, 2 for
         * grandchildren; endElement decrements first, so it sees the same values.
         */
        int st;
        StringBuffer sb = new StringBuffer();
        boolean inwfs, incatalogs, incontentitems, insubtreetocatalogmaps;
        PropertyImpl prop;
        List wflist = new ArrayList();
        List subtreelist = new ArrayList();
        /**
         * Linked stack that saves the parent's work folder list while the children of a nested
         * workFolder are collected.
         */
        Stack stack;
        public void characters(char ch[], int start, int length)
        {
            sb.append(ch, start, length);
        }
        public void startElement(String namespaceURI, String localName,String qName, Attributes atts)
        {
            try {
                // Text read before this tag belongs to the current node, which is the parent of
                // the new element.
                String txt = sb.toString().trim();
                sb.setLength(0);

                PropertyImpl childprop = new PropertyImpl(SiteConfigImpl.this, qName, prop, atts);
                if (prop != null)
                {
                    if (txt.length() > 0) {
                        prop.addText(txt);
                    }
                    prop.addProperty(childprop);
                }
                prop = childprop;

                // Only direct children of the catalogs section are registered as catalogs.
                if ((st == 2) && incatalogs && localName.equals("catalog"))
                {
                    String s;
                    nameToCatalog.put(s=prop.getAttribute("name"), prop);
                }
                else if ((st >= 2) && (inwfs || incatalogs))
                {
                    if (localName.equals("workFolder"))
                    {
                        String s;
                        wfpathToWF.put(s=prop.getNamePath(), prop);
                        if (inwfs) {
                            stack = new Stack(wflist, stack);
                            wflist = new ArrayList();
                        }
                    }
                }
                else if ((st == 2) && incontentitems && localName.equals("item"))
                {
                    contentItemMap.put(prop.getAttribute("type"), prop);

                    // Content items may have the same names
                    String name = prop.getAttribute("name");
                    PropertyImpl[] olda = (PropertyImpl[])contentItemsByNameMap.get(name);
                    if (olda == null) {
                        olda = new PropertyImpl[] { prop };
                    } else {
                        PropertyImpl[] newa = new PropertyImpl[olda.length + 1];
                        System.arraycopy(olda, 0, newa, 0, olda.length);
                        newa[olda.length] = prop;
                        olda = newa;
                    }
                    contentItemsByNameMap.put(name, olda);
                }
                else if ((st >= 2) && insubtreetocatalogmaps && localName.equals("subtreeToCatalogMap"))
                {
                    String dir = atts.getValue("dir");
                    String cat = atts.getValue("catalog");
                    if (  (dir != null) && (dir.length() > 0)
                       && (cat != null) && (cat.length() > 0))
                    {
                        subtreelist.add(new String[] { dir, cat });
                    }
                }
                else if ((st == 1) && localName.equals("workFolders"))
                {
                    inwfs = true;
                }
                else if ((st == 1) && localName.equals("catalogs"))
                {
                    incatalogs = true;
                }
                else if ((st == 1) && localName.equals("contentItems"))
                {
                    incontentitems = true;
                }
                else if ((st >= 1) && localName.equals("subtreeToCatalogMaps"))
                {
                    insubtreetocatalogmaps = true;
                }
                else if (st == 0)
                    siteConfigProp = prop;
            }
            catch (Exception ex)
            {
                log.error("startElement: ",ex);
            }
            // Incremented even when handling threw, so depth stays in step with endElement.
            st++;
        }
        public void endElement(String namespaceURI, String localName,String qName)
        {
            st--;
            try
            {
                String txt = sb.toString().trim();
                sb.setLength(0);
                // Trailing text belongs to the element being closed, so it is added before moving
                // up to the parent.
                if (txt.length() > 0)
                    prop.addText(txt);

                PropertyImpl childprop = prop;
                prop = prop.getParentImpl();

                // Example for workFolders > A > B: starting A pushes the top list and opens L1,
                // starting B pushes L1 and opens L2. Ending B finds L2 empty, restores L1 and adds
                // B; ending A sets A.workFolders to [B], restores the top list and adds A. A
                // folder without children keeps a null array, which getWorkFolderFromDir checks.
                if ((st >= 2) && (inwfs || incatalogs))
                {
                    if (inwfs && localName.equals("workFolder"))
                    {
                        int n;
                        PropertyImpl[] childarray;
                        if ((n = wflist.size()) > 0)
                        {
                            wflist.toArray(childarray = new PropertyImpl[wflist.size()]);
                            childprop.workFolders = childarray;
                        }
                        wflist = stack.wflist;
                        stack = stack.next;
                        wflist.add(childprop);
                    }
                }
                else if ((st == 1) && localName.equals("workFolders"))
                {
                    inwfs = false;
                }
                else if ((st == 1) && localName.equals("catalogs"))
                {
                    incatalogs = false;
                }
                else if ((st == 1) && localName.equals("contentItems"))
                {
                    incontentitems = false;
                }
                else if ((st >= 1) && localName.equals("subtreeToCatalogMaps"))
                {
                    insubtreetocatalogmaps = false;
                }
                else if (st == 0)
                {
                    wflist.toArray(workFolders = new PropertyImpl[wflist.size()]);
                    subtreelist.toArray(dirToCatalog = new String[subtreelist.size()][]);
                }
            }
            catch (Exception ex)
            {
                log.error("endElement: ",ex);
            }
        }
        public void warning(SAXParseException ex) throws SAXException
        {
            // Warnings are written only when debug logging is on.
            if (log.isDebugEnabled()) {
                log.warn(ex+" line: "+ex.getLineNumber()+" systemId: "+ex.getSystemId());
            }
        }
        public void error(SAXParseException ex) throws SAXException
        {
            // Recoverable errors are logged and parsing continues.
            log.error(ex+" line: "+ex.getLineNumber()+" systemId: "+ex.getSystemId());
        }
        public void fatalError(SAXParseException ex) throws SAXException
        {
            // Rethrowing aborts the parse; load then logs the exception and throws it to its
            // caller.
            throw new SAXException(ex+" line: "+ex.getLineNumber()+" systemId: "+ex.getSystemId());
        }
    }
    static class Stack
    {
        List wflist;
        Stack next;
        Stack(List wflist, Stack next)
        {
            this.wflist = wflist;
            this.next = next;
        }
    }

    /**
     * Only channels whose type is "print" or absent are considered. The one named outputChannel
     * wins, otherwise the first such channel. Example: channels web (type web), p1 (print), p2 (no
     * type): asking for "p2" returns p2's ptUnit, asking for "x" returns p1's, and a null name
     * returns p1's.
     */
    public String getPointsUnit(String outputChannel)
    {
        Property[] channels;
        if ((channels = getOutputChannels()) != null) {
            Property ocf = null, ocp = null;
            for (int j = 0; j < channels.length; j++) {
                String type;
                if ("print".equals(type = channels[j].getAttribute("type")) || (type==null)) {
                    if (ocf == null)
                        ocf = channels[j];
                    if ((outputChannel == null) || outputChannel.equals(channels[j].getAttribute("name"))){
                        ocp = channels[j];
                        break;
                    }
                }
            }
            if (ocp == null) ocp = ocf;
            if (ocp != null) {
                return ocp.getAttribute("ptUnit");
            }
        }
        return null;
    }

    public ContentItems getContentItems()
    {
        // Created on first use and then reused for this instance.
        if (contentItems == null) {
            contentItems = new ContentItems(this);
        }
        return contentItems;
    }

}
