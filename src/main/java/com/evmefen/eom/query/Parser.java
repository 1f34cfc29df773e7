package com.evmefen.eom.query;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Query Parser, <code>Parser</code> is a SAX handler for query xml format
 */

public class Parser extends DefaultHandler
{
    static final boolean TRACE = false;
    static final Logger log = Logger.getLogger("parser");

    /**
     * Namespace URIs are compared by reference with these literals, which works only because
     * incoming names are interned.
     */
    public static final String NS_SE = "http://EvmeFen.com/EOM/SearchEngine";
    public static final String NS_QUERY = "http://EvmeFen.com/EOM/SearchEngine/query";
    public static final String NS_QUERY_MACRO = "http://EvmeFen.com/EOM/SearchEngine/query/macro";
    public static final String NS_QUERY_ALIAS = "http://EvmeFen.com/EOM/SearchEngine/query/alias";
    public static final String NS_QUERY_UI = "http://EvmeFen.com/EOM/SearchEngine/query/UI";
    public static final String NS_INTERPOLATE = "http://EvmeFen.com/query/interpolate";
    public static final String NS_SORT = "http://EvmeFen.com/query/sort";

    public static final String OPTIONS = "Options";

    public static final String MAX_RESULT_ITEMS = "maxResultItems";
    public static final String ATTRIBUTES_TEMPLATE = "AttributesTemplate";
    public static final String QUERY_UI = "Query_UI";
    public static final String PROPERTIES = "Properties";

    public static final String SIM_SOURCE_PATH = "simSourcePath";
    public static final String SIMILARITY = "similarity";

    public static final String NAME = "name";
    public static final String INDEX = "index";
    public static final String SE_DOC_ROOT = "DocRoot";

    public static final String SEL_ITEM = "selItem";
    public static final String SEL_CHILD_ITEM = "selChildItem";
    public static final String DOMAIN = "domain";
    public static final String VERSION = "version";

    public static final String TICKET_LIST = "tl";
    public static final String TICKET = "t";
    public static final String TICKET_TYPE = "tp";
    public static final String GROUP = "group";
    public static final String MAXITERS = "maxiters";

    /* old syntax */
    public static final String DOC_EL_V0 = "EOMQuery";
    /* new syntax */
    public static final String DOC_EL_V1 = "EOMSearch";

    public static final String QUERY = "Query";
    public static final String BOOLEAN = "Boolean";
    public static final String WHEN = "When";
    public static final String WHERE = "Where";

    public static final String SIMILARITY_CAP = "Similarity";
    public static final String MAX_RESULT_ITEMS_CAP = "MaxResultItems";
    public static final String MAX_QUERY_TIMEOUT = "MaxQueryTimeout";
    public static final String INDEX_CAP = "Index";
    public static final String VALUE = "value";
    public static final String TYPE = "type";

    public static final String MODE = "mode";
    public static final String PATH_CAP = "Path";
    public static final String RECURSIVE = "recursive";
    public static final String TEXT = "Text";
    public static final String LOID_CAP = "Loid";

    public static final String SORT_CAP = "Sort";
    public static final String ON = "on";

    public static final String LOW_VALUE = "LowValue";
    public static final String HIGH_VALUE = "HighValue";
    public static final String EVERYWHERE = "Everywhere";
    public static final String DICTIONARY_THRESHOLD = "DictionaryThreshold";
    public static final String OFFSET_START_POINT = "OffsetStartPoint";
    public static final String EXCLUDE_HIGHLIGHTS_FOR = "ExcludeHighlightsFor";
    public static final String SECTION = "section";
    public static final String CHECK_EXISTENCE = "check_existence";
    public static final String LANGUAGE = "Language"; // get language element from Properties tag
    public static final String RULE = "rule"; // get rule attribute from Language
    public static final String MATCH = "match"; // get match attribute from Language

    private static final String SAX_PARSER_CLASS = "org.apache.xerces.parsers.SAXParser";


    private boolean saxInterned;

    private Query query;

    private int depth;
    private StringBuffer sb = new StringBuffer();

    private Stack stack;

    private SortKey sortKey;
    private SortKey [] sortKeys;
    private ArrayList sortKeysAL;

    private QueryResolver resolver;

    private boolean inProperties;
    private boolean useNewFormat;

    /**
     * Mutable holder, so child elements can set the value after the entry is pushed; toString
     * gives the value.
     */
    private static class DelayedStringValue
    {
        String value;

        DelayedStringValue(String value)
        {
            this.value = value;
        }

        public String toString()
        {
            return value;
        }
    }

    /**
     * One entry per open element or builder, linked from the top (stack) downward. value is either
     * the element's local name or an object being built (container, macro, holder, SelItem). oper
     * is the q:op attribute. delayed holds a value produced by child elements, which this entry's
     * end tag consumes.
     */
    private class Stack
    {
        String ns;
        Object value;
        String oper;

        Object delayed;

        Stack next;

        Stack(String ns, Object o, String oper, Stack n)
        {
            this.ns = ns;
            value = o;
            this.oper = oper;
            next = n;
        }
    }

    /**
     * Resolves "{name}" to the first metadata value and "{$name}" to a variable. "x{...}", with
     * any single prefix character, is resolved the same way, and the prefix is put back only when
     * it is '-'. Example: "-{$days}" with days = "3" gives "-3". Other strings, strings of two
     * characters or fewer, and every string when there is no resolver come back unchanged.
     * Metadata with no values leaves the name without its brackets.
     */
    protected static String interpolateCurlyBrackets(QueryResolver resolver, String s, int len)
    {
        if(resolver != null)
        {
            if(len > 2 && s.charAt(len-1) == '}')
            {
                String [] sv;
                char fc = s.charAt(0);
                if(fc == '{')
                    s = s.substring(1, len-1);
                else if(s.charAt(1) == '{')
                    s = s.substring(2, len-1);
                else
                    return s;

                if(s.length() > 1 && s.charAt(0) == '$')
                    s = resolver.resolveVariable(s.substring(1));
                else
                {
                    sv = resolver.resolveMetadataValues(s);
                    if(sv != null && sv.length > 0)
                        s = sv[0];
                }
                
                if(fc == '-')
                    s = fc + s;
            }
        }

        return s;
    }

    /**
     * Same forms as the single-value version, but every metadata value is returned, each prefixed
     * with '-' when the source was. No values gives an empty array, so callers add nothing.
     */
    private static String[] interpolateCurlyBracketsMulti(QueryResolver resolver, String s, int len)
    {
        if(resolver != null)
        {
            if(len > 2 && s.charAt(len-1) == '}')
            {
                String [] sv;
                char fc = s.charAt(0);
                if(fc == '{')
                    s = s.substring(1, len-1);
                else if(s.charAt(1) == '{')
                    s = s.substring(2, len-1);
                else
                    return new String [] { s };

                if(s.length() > 1 && s.charAt(0) == '$')
                    sv = new String[] { resolver.resolveVariable(s.substring(1)) };
                else
                {
                    sv = resolver.resolveMetadataValues(s);
                    if(sv == null)
                        sv = new String[] {};
                }
                
                if(fc == '-')
                {
                    for(int j=0; j<sv.length; ++j)
                        sv[j] = fc + sv[j];
                }

                return sv;
            }
        }

        return new String[] { s };
    }

    /**
     * A null string passes through unchanged.
     */
    protected static String interpolateCurlyBrackets(QueryResolver resolver, String s)
    {
        return s != null ?
            interpolateCurlyBrackets(resolver, s, s.length()) :
            s;
    }

    /**
     * Without a resolver, the input comes back as a one-element array, even when it is null.
     */
    protected static String[] interpolateCurlyBracketsMulti(QueryResolver resolver, String s)
    {
        return s != null && resolver != null ?
            interpolateCurlyBracketsMulti(resolver, s, s.length()) :
            new String[] { s };
    }

    /**
     * Day and time offsets for macros. Null, empty or non-numeric text, also after interpolation,
     * gives 0.
     */
    protected int resolveDateModifier(String s)
    {
        int v = 0;
        int len;
        
        if(s != null && (len = s.length()) > 0)
        {
            if(resolver != null)
                s = interpolateCurlyBrackets(resolver, s, len);

            try
            {
                v = Integer.parseInt(s);
            }
            catch(Exception ex)
            {
            }
        }
        return v;
    }

    // SAX DefaultHandler
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException
    {
        // Every external entity or DTD resolves to an empty stream, so nothing outside the input
        // is read. The system id is kept for error locations.
        log.debug("resolveEntity: "+publicId+" "+systemId);
        byte [] buf = new byte[] {};
        InputSource is = new InputSource(new ByteArrayInputStream(buf));
        is.setSystemId(systemId);
        return is;
    }

    /**
     * Recoverable errors are only logged and parsing goes on; fatalError rethrows to stop it.
     */
    public void error(SAXParseException ex) throws SAXException
    {
        log.error(getLocationInfo(ex)+": "+ex.getMessage());
    }

    public void fatalError(SAXParseException ex) throws SAXException
    {
        log.error(getLocationInfo(ex)+": "+ex.getMessage());
        throw ex;
    }

    public void warning(SAXParseException ex) throws SAXException
    {
        log.warn(getLocationInfo(ex)+": "+ex.getMessage());
    }

    /**
     * Text accumulates until the next start or end tag, where it is taken and cleared. Text before
     * a child element is therefore seen by the child's startElement, not by the parent's end tag.
     */
    public void characters(char [] ch, int start, int length) throws SAXException
    {
        sb.append(ch, start, length);
    }

    /**
     * The value is interned so it can be compared with == against operator literals. An empty
     * attribute counts as absent.
     */
    public String getOper(Attributes atts)
    {
        String val = atts.getValue(NS_QUERY, "op");
        if(val != null && val.length() > 0)
            return val.intern();

        return null;
    }

    /**
     * RANGE text becomes a DateRange, and SIM on loid under ObjectInfo becomes a LoidArray. Other
     * values pass through unchanged.
     */
    private Object processValue(String section, String [] nodePath, String oper, Object value)
    {
        if(oper == "RANGE" && value instanceof String)
            return new DateRange((String) value, useNewFormat);

        if(section == "ObjectInfo" &&
           oper == "SIM" &&
           nodePath[0] == "loid" &&
           value instanceof String)
        {
            return new LoidArray((String) value);
        }

        return value;
    }

    /**
     * Expressions outside any container are joined with AND at the root. The first is stored as
     * is, the second wraps both in a new AndExpr, and later ones join that AndExpr. A root that
     * already is an AndExpr, explicit or not, takes further expressions as children.
     */
    private void addExpr(QueryExpr expr, ContainerExpr container)
    {
        if(container != null)
        {
            container.pushChild(expr);
        }
        else
        {
            if(query.queryExpr == null)
            {
                query.queryExpr = expr;
            }
            else
            {
                if(query.queryExpr instanceof AndExpr)
                    ((ContainerExpr) query.queryExpr).pushChild(expr);
                else
                {
                    ContainerExpr ce = new AndExpr();
                    ce.pushChild(query.queryExpr);
                    ce.pushChild(expr);
                    query.queryExpr = ce;
                }
            }
        }
    }

    /**
     * Builds a term from the entries above the nearest NS_QUERY container. The lowest of them is
     * the section, the rest form nodePath outermost first, and the top entry supplies the
     * operator. Example: title, head, ObjectInfo, OR gives n = 3, then 2 once the section is
     * taken, so section "ObjectInfo" and path {"head", "title"}. With no entry above the
     * container, no term is made.
     */
    private void generateTerm(Object termValue)
    {
        int n = 0;
        Stack s = null;
        ContainerExpr container = null;
        QueryTerm expr = null;
        for(s=stack; s!=null; s=s.next)
        {
            if(s.ns == NS_QUERY && s.value instanceof ContainerExpr)
            {
                container = (ContainerExpr) s.value;
                break;
            }

            ++n;
        }

        if(stack.ns == NS_QUERY && stack.value instanceof EverywhereExpr)
        {
            EverywhereExpr ew = (EverywhereExpr) stack.value;
            ew.setValue(termValue);
            addExpr(ew, container);
        }
        else
        {
            String oper = stack.oper;

            s = stack;
            if(stack.ns == NS_SE && stack.value instanceof String)
            {
                // A DocRoot entry on top is left out and not counted in the path.
                if((String) stack.value == SE_DOC_ROOT)
                {
                    --n;
                    s = s.next;
                }
            }

            if(--n >= 0)
            {
                String [] path = new String[n];
                for(int j=0; j<n; ++j)
                {
                    path[n-j-1] = (String) s.value;
                    s = s.next;
                }

                termValue = processValue((String) s.value, path, oper, termValue);

                expr = new QueryTerm();
                expr.section = (String) s.value;
                expr.nodePath = path;
                expr.oper = oper;
                expr.value = termValue;
            }

            if(expr != null)
                addExpr(expr, container);
        }
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {
        ++depth;

        try
        {
            // Every string test in this handler uses ==, so namespace URIs and local names must be
            // interned. When the reader has not agreed to intern them, it is done here. Literals
            // are interned by the language, and operator values by getOper.
            if(!saxInterned)
            {
                // try to intern data
                namespaceURI = namespaceURI.intern();
                localName = localName.intern();
            }

            // Whitespace matters in interpolation elements, whose pieces may be concatenated, so
            // only other namespaces are trimmed. Empty text becomes null.
            String text = sb.toString();
            if(namespaceURI != NS_INTERPOLATE)
                text = text.trim();

            if(text.length() == 0)
                text = null;

            sb.setLength(0);

            if(namespaceURI == NS_SE)
            {

            // Inside a SelItem, NS_SE elements are not parsed but copied as markup into its data.
            // Attributes are written in single quotes and escaped, after any pending text.
            if(stack != null && stack.value instanceof SelItem)
            {
                SelItem seli = (SelItem) stack.value;


                String olddata = seli.getData();
                StringBuffer sb = new StringBuffer();
                if(olddata != null)
                    sb.append(olddata);

                if(text != null)
                    com.evmefen.wa.util.Xml.appendXmlText(sb, text);

                sb.append('<');
                sb.append(qName);

                int n = atts.getLength();
                for(int j=0; j<n; ++j)
                {
                    String qn = atts.getQName(j);
                    String v = atts.getValue(j);
                    sb.append(' ');
                    sb.append(qn);
                    sb.append("='");
                    com.evmefen.wa.util.Xml.appendXmlAttributeValue(sb, v, '\'');
                    sb.append('\'');
                }
                sb.append('>');

                seli.setData(sb.toString());

                return;
            }

            // Sections and DocRoot are recognised only when the top entry is not an element name,
            // that is at the root or directly inside a container.
            if(stack == null || !(stack.value instanceof String))
            {
                // root level section
                // push on stack
                for(int j=0; j<Query.sections.length; ++j)
                {
                    if(localName == Query.sections[j])
                    {
                        stack = new Stack(namespaceURI, localName, getOper(atts), stack);
                        return;
                    }
                }

                // embedded root
                if(localName == SE_DOC_ROOT)
                {
                    stack = new Stack(namespaceURI, localName, getOper(atts), stack);
                    return;
                }

                // The document element is never pushed. Only EOMSearch switches to the new syntax;
                // any other name keeps the old one.
                if(depth == 1)
                {
                    if(localName == DOC_EL_V1)
                    {
                        useNewFormat = true;
                        query.syntaxVersion = 1;
                        query.version = atts.getValue(VERSION);
                    }
                    return;
                }
            }
            // AttributesTemplate under Query_UI only names the metadata template and is never
            // pushed, so its end tag must not pop.
            if(localName == ATTRIBUTES_TEMPLATE &&
               stack.ns == NS_QUERY_UI &&
               stack.value instanceof String && (String) stack.value == QUERY_UI)
            {
                String s = atts.getValue("", NAME);
                if(s != null && s.length() > 0)
                    query.getQueryUI().setMetadataTemplateName(s);

                return;
            }

            // rewrite tick group
            if(localName == TICKET)
            {
                // A t inside a tl with q:group="YES" opens a ForTicketTypeExpr. It is placed like
                // OR and AND, just above the nearest container, so terms from its children land in
                // it. The t element itself is then pushed as usual.
                if(stack != null && stack.value instanceof String)
                {
                    String pname = (String) stack.value;
                    if(pname == TICKET_LIST)
                    {
                        // found ticket list
                        String group = atts.getValue(NS_QUERY, GROUP);
                        if(group != null && group.equals("YES"))
                        {
                            // grouped
                            String maxiters = atts.getValue(NS_QUERY, MAXITERS);
                            String type = atts.getValue("", TICKET_TYPE);
                            ContainerExpr ce = new ForTicketTypeExpr(type, maxiters);

                            // push on query expr stack
                            Stack prev = null;
                            Stack s;
                            for(s=stack; s!=null; s=s.next)
                            {
                                if(s.ns == NS_QUERY && s.value instanceof ContainerExpr)
                                    break;
                                prev = s;
                            }

                            if(prev == null)
                                stack = new Stack(NS_QUERY, ce, null, stack);
                            else
                                prev.next = new Stack(NS_QUERY, ce, null, prev.next);
                        }
                    }
                }
            }

            }
            else if(namespaceURI == NS_QUERY)
            {

            if(localName == "OR" ||
               localName == "AND" ||
               localName == "NOT" ||
               localName == "Together")
            {
                ContainerExpr ce;

                // add to  query
                if(localName == "OR")
                    ce = new OrExpr();
                else if(localName == "AND")
                    ce = new AndExpr();
                else if(localName == "Together")
                    ce = new TogetherExpr();
                else
                    ce = new NotExpr();

                // Containers are not put on top but just above the nearest enclosing container,
                // under the element names already open. For <ObjectInfo><q:OR><title>, the stack
                // reads title, ObjectInfo, OR, so generateTerm can read the section and path from
                // the entries above the container. Nested containers therefore always sit next to
                // each other.
                Stack prev = null;
                Stack s = stack;
                while(s != null)
                {
                    if(s.ns == NS_QUERY && s.value instanceof ContainerExpr)
                        break;

                    prev = s;
                    s = s.next;
                }

                if(prev == null)
                    stack = new Stack(namespaceURI, ce, null, stack);
                else
                {
                    // insert inside stack, above the enclosing container
                    prev.next = new Stack(namespaceURI, ce, null, prev.next);
                }

                return;
            }

            // Starting Properties replaces any earlier Properties object. Its children are handled
            // on their start tag and never pushed. endElement returns early while inProperties, so
            // nothing is popped for them.
            if(localName == PROPERTIES)
            {
                inProperties = true;
                query.properties = new Properties();

                // This attribute on Properties is namespaced, while child elements use an
                // unqualified value attribute. An unparseable number leaves the field untouched.
                String s = atts.getValue(NS_QUERY, MAX_RESULT_ITEMS);
                if(s != null && s.length() > 0)
                {
                    try
                    {
                        query.properties.maxResultItems = Integer.parseInt(s);
                    }
                    catch(Exception ex)
                    {
                    }
                }
                return;
            }

            if(inProperties)
            {
                if(localName == INDEX ||
                   localName == INDEX_CAP)
                {
                    String s = atts.getValue("", NAME);
                    // Every resolved value becomes an index name. A missing name is passed on as a
                    // one-element array holding null.
                    query.properties.addIndexNameMulti(interpolateCurlyBracketsMulti(resolver, s));
                    return;
                }

                if(localName == MAX_RESULT_ITEMS ||
                   localName == MAX_RESULT_ITEMS_CAP)
                {
                    String s = interpolateCurlyBrackets(resolver, atts.getValue("", VALUE));
                    if(s != null && s.length() > 0)
                    {
                        try
                        {
                            query.properties.maxResultItems = Integer.parseInt(s);
                        }
                        catch(Exception ex)
                        {
                        }
                    }
                    return;
                }

                if(localName == MAX_QUERY_TIMEOUT)
                {
                    String s = interpolateCurlyBrackets(resolver, atts.getValue("", VALUE));
                    if(s != null && s.length() > 0)
                    {
                        try
                        {
                            query.properties.maxQueryTimeout = Integer.parseInt(s);
                        }
                        catch(Exception ex)
                        {
                        }
                    }
                    return;
                }

                if(localName == SORT_CAP)
                {
                    query.properties.addSearchEngineSortKey(new SeSortKey(atts.getValue("", ON), atts.getValue("", TYPE)));
                    
                    return;
                }

                if(localName == DICTIONARY_THRESHOLD)
                {
                    String s = interpolateCurlyBrackets(resolver, atts.getValue("", VALUE));
                    if(s != null && s.length() > 0)
                    {
                        try
                        {
                            query.properties.dictionaryThreshold = Integer.parseInt(s);
                        }
                        catch(Exception ex)
                        {
                        }
                    }
                    return;
                }

                if(localName == OFFSET_START_POINT)
                {
                    String s = interpolateCurlyBrackets(resolver, atts.getValue("", VALUE));
                    if(s != null && s.length() > 0)
                    {
                        try
                        {
                            query.properties.offsetStartPoint = Integer.parseInt(s);
                        }
                        catch(Exception ex)
                        {
                        }
                    }
                    return;
                }

                // Inside Properties, Where sets properties.whereCheckExistence; outside, it sets
                // query.checkExistence.
                if(localName == WHERE)
                {
                    query.properties.whereCheckExistence = atts.getValue("", CHECK_EXISTENCE);
                    return;
                }

                if(localName == EXCLUDE_HIGHLIGHTS_FOR)
                {
                    String s = atts.getValue("", SECTION);
                    query.properties.addExcludeHighlightsForMulti(interpolateCurlyBracketsMulti(resolver, s));
                    return;
                }

                if(localName == LANGUAGE)
                {
                    query.properties.setLanguage(atts.getValue("", RULE), atts.getValue("", MATCH));
                }

                return;
            }

            if(localName == QUERY)
            {
                query.name = atts.getValue(NAME);
                query.type = atts.getValue(TYPE);
                return;
            }

            // Boolean and When collect their terms in query.queryExpr. It is cleared here and
            // moved into booleanQueryExpr or whenQueryExpr at the end tag.
            if(localName == BOOLEAN)
            {
                query.queryExpr = null;
                return;
            }

            if(localName == WHEN)
            {
                query.queryExpr = null;
                return;
            }

            if(localName == EVERYWHERE)
            {
                stack = new Stack(namespaceURI, new EverywhereExpr(), null, stack);
                return;
            }

            if(localName == WHERE)
            {
                query.checkExistence = atts.getValue(CHECK_EXISTENCE);
                return;
            }

            // Two entries are pushed: the WherePath and, on top, a holder for its name.
            // Interpolation children may overwrite the name and trailing text extends it; the end
            // tag pops both.
            if(localName == PATH_CAP)
            {
                stack = new Stack(namespaceURI, new WherePath(null, atts.getValue("", MODE), atts.getValue("", RECURSIVE)), null, stack);

                stack = new Stack(namespaceURI, new DelayedStringValue(interpolateCurlyBrackets(resolver, atts.getValue("", NAME))), null, stack);
                return;
            }

            if(localName == SIMILARITY_CAP)
            {
                stack = new Stack
                (
                    namespaceURI,
                    new Similarity(atts.getValue("", TYPE)),
                    null,
                    stack
                );
                return;
            }

            // The holder takes the interpolated value attribute. Child elements and text can
            // replace or extend it before the end tag.
            if(localName == TEXT)
            {
                stack = new Stack(namespaceURI, new DelayedStringValue(interpolateCurlyBrackets(resolver, atts.getValue("", VALUE))), null, stack);
                return;
            }

            if(localName == LOID_CAP)
            {
                stack = new Stack(namespaceURI, new DelayedStringValue(interpolateCurlyBrackets(resolver, atts.getValue("", VALUE))), null, stack);
                return;
            }

            }
            else if(namespaceURI == NS_QUERY_UI)
            {

            if(localName == SEL_ITEM || localName == SEL_CHILD_ITEM )
            {
                SelItem seli;
                stack = new Stack(namespaceURI, seli = new SelItem(), null, stack);
                seli.setAttributes(atts);

                return;
            }

            if(localName == QUERY_UI)
            {
                QueryUI qui = query.getQueryUI();
                qui.setDomain(atts.getValue(DOMAIN));
                qui.setVersion(atts.getValue(VERSION));

                stack = new Stack(namespaceURI, localName, null, stack);
                return;
            }

            if(stack != null && stack.value instanceof SelItem)
            {
                SelItem seli = (SelItem) stack.value;


                String olddata = seli.getData();
                StringBuffer sb = new StringBuffer();
                if(olddata != null)
                    sb.append(olddata);

                if(text != null)
                    com.evmefen.wa.util.Xml.appendXmlText(sb, text);

                sb.append('<');
                sb.append(qName);

                int n = atts.getLength();
                for(int j=0; j<n; ++j)
                {
                    String qn = atts.getQName(j);
                    String v = atts.getValue(j);
                    sb.append(' ');
                    sb.append(qn);
                    sb.append("='");
                    com.evmefen.wa.util.Xml.appendXmlAttributeValue(sb, v, '\'');
                    sb.append('\'');
                }
                sb.append('>');

                seli.setData(sb.toString());
            }

            return;

            }
            else if(namespaceURI == NS_QUERY_MACRO)
            {
            int r, s, m, h;
            Object macro = null;

            if(localName == "TDelta")
            {
                s = resolveDateModifier(atts.getValue("", "days"));
                m = resolveDateModifier(atts.getValue("", "secs"));
                String format = atts.getValue("", "format");
                macro = new TDeltaMacro(s, m, format);
            }
            else if(localName == "Today")
            {
                s = resolveDateModifier(atts.getValue("", "days"));
                m = resolveDateModifier(atts.getValue("", "secs"));
                String format = atts.getValue("", "format");
                macro = new TodayMacro(s, m, format);
            }
            else if(localName == "TNow" || localName == "TStartOfDay")
            {
                s = resolveDateModifier(atts.getValue("", "days"));
                m = resolveDateModifier(atts.getValue("", "hours"));
                h = resolveDateModifier(atts.getValue("", "minutes"));
                r = resolveDateModifier(atts.getValue("", "seconds"));
                String format = atts.getValue("", "format");
                macro = new TCurrentDate(localName, format, s, m, h, r);
            }
            else if(localName == "MaxDateTime" || localName == "TMaxDateTime" || localName == "MinDateTime" || localName == "TMinDateTime")
            {
                String format = atts.getValue("", "format");
                macro = new MaxMinDateTime(localName, format);
            }
            else
            {
                // unknown macro, ignored
                return;
            }

            // In the old syntax, a macro other than TDelta forms a date range. Pending text
            // becomes the range start, or a macro just before it on the stack is replaced by a
            // range from that macro to this one. In the new syntax, and always for TDelta, the
            // macro is pushed alone.
            if(!useNewFormat && localName != "TDelta")
            {
                if(text != null)
                {
                    stack = new Stack(namespaceURI, new DateRange(text, macro, useNewFormat), null, stack);
                    return;
                }
                else if(stack != null && stack.value instanceof Macro)
                {
                    Object from = stack.value;
                    stack = stack.next;
                    stack = new Stack(namespaceURI, new DateRange(from, macro, useNewFormat), null, stack);
                    return;
                }
            }
            
            stack = new Stack(namespaceURI, macro, null, stack);
            return;

            }
            else if(namespaceURI == NS_INTERPOLATE)
            {

            if(localName == "concat")
            {
                stack = new Stack(namespaceURI, new Concat(null), null, stack);
                return;
            }

            if(text != null && stack != null && stack.value instanceof Concat)
            {
                ((Concat) stack.value).add(text);
                text = null;
            }

            // acceptEmptyValue="true" turns a missing or empty value into an EMPTY term with ""
            // instead of a term with a null value.
            boolean acceptEmpty = "true".equals(atts.getValue("", "acceptEmptyValue"));
            
            if(resolver != null)
            {
                if(localName == "variable")
                {
                    String val = null;
                    String s = atts.getValue("", NAME);
                    if(s != null && s.length() > 0)
                    {
                        val = resolver.resolveVariable(s);
                        if(val != null && val.length() == 0)
                            val = null;
                    }

                    // A resolved value goes to the innermost consumer: an open concat, a value
                    // holder, a LowValue or HighValue bound, or else a new term.
                    if(stack != null && stack.value instanceof Concat)
                    {
                        ((Concat) stack.value).add(val);
                    }
                    else if(stack != null && stack.value instanceof DelayedStringValue)
                    {
                        ((DelayedStringValue) stack.value).value = val;
                    }
                    else if(stack != null && stack.ns == NS_QUERY && stack.value instanceof String && ((String) stack.value == LOW_VALUE || (String) stack.value == HIGH_VALUE))
                    {
                        stack.delayed = new DelayedStringValue(val);
                    }
                    else
                    {
                        if(val == null && acceptEmpty && stack != null)
                        {
                            stack.oper = "EMPTY";
                            val = "";
                        }

                        generateTerm(val);

                        // The EMPTY operator applies only to this term; the entry's operator is
                        // cleared afterwards.
                        if(stack != null && stack.oper == "EMPTY")
                        {
                            stack.oper = null;
                        }
                    }

                    return;
                }

                if(localName == "metadata")
                {
                    String s = atts.getValue("", "select");
                    if(s != null && s.length() > 0)
                    {
                        // we have a metadata request
                        String [] sv = resolver.resolveMetadataValues(s);
                        if(sv != null && sv.length > 0)
                        {
                            if(stack != null && stack.value instanceof DelayedStringValue)
                            {
                                if(sv[0] != null)
                                    ((DelayedStringValue) stack.value).value = sv[0];
                            }
                            else if(stack != null && stack.value instanceof Concat)
                            {
                                if(sv[0] != null)
                                    ((Concat) stack.value).add(sv[0]);
                            }
                            else if(stack != null && stack.ns == NS_QUERY && stack.value instanceof String && ((String) stack.value == LOW_VALUE || (String) stack.value == HIGH_VALUE))
                            {
                                stack.delayed = new DelayedStringValue(sv[0]);
                            }
                            else
                            {
                                // Each metadata value makes its own term, while single-slot
                                // consumers take only the first value.
                                for(int j=0; j<sv.length; ++j)
                                {
                                    String val = sv[j];
                                    if(val != null && val.length() == 0)
                                        val = null;

                                    if(val != null)
                                    {
                                        generateTerm(val);
                                    }
                                    else
                                    {
                                        String op = null;
                                        if(acceptEmpty && stack != null)
                                        {
                                            op = stack.oper;
                                            stack.oper = "EMPTY";
                                            val = "";
                                        }

                                        generateTerm(val);

                                        if(acceptEmpty && stack != null)
                                            stack.oper = op;
                                    }
                                }
                            }
                        }
                        else
                        {
                            // With no metadata values, an open concat or holder is left as it is.
                            if(stack != null && (stack.value instanceof Concat || stack.value instanceof DelayedStringValue))
                                return;

                            String val = null;
                            if(acceptEmpty && stack != null)
                            {
                                stack.oper = "EMPTY";
                                val = "";
                            }

                            generateTerm(val);
                            if(stack != null && stack.oper == "EMPTY")
                            {
                                stack.oper = null;
                            }
                        }

                        return;
                    }
                }
            }
            else
            {
                // Without a resolver, variable and metadata elements give a term with a null
                // value, unless a concat or holder is open.
                if(stack != null && (stack.value instanceof Concat || stack.value instanceof DelayedStringValue))
                    return;

                generateTerm(null);
            }

            return;

            }
            else if(namespaceURI == NS_SORT)
            {
                // Each sort or sortInfo block starts a new list, so the last block decides the
                // sort keys.
                if(localName == "sort" || localName == "sortInfo")
                {
                    // allocate new list
                    sortKeysAL = new ArrayList();
                }
                else if(localName == "sortKey")
                {
                    sortKey = new SortKey();
                }

                return;
            }

            stack = new Stack(namespaceURI, localName, getOper(atts), stack);
        }
        catch(Exception ex)
        {
            log.error("startElement: ", ex);
        }
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        --depth;

        try
        {
            if(!saxInterned)
            {
                // try to intern data
                namespaceURI = namespaceURI.intern();
                localName = localName.intern();
            }

            String text = sb.toString();
            if(namespaceURI != NS_INTERPOLATE)
                text = text.trim();

            if(text.length() == 0)
                text = null;

            sb.setLength(0);

            // A root element without namespace carries compact query syntax as its text. It was
            // pushed in startElement as a plain element, so it is popped here.
            if(depth == 0 && namespaceURI.length() == 0)
            {
                stack = stack.next;

                if(text != null)
                {
                    CompactSyntaxParser cp = new CompactSyntaxParser(text, resolver);
                    query.booleanQueryExpr = cp.parse();
                }

                return;
            }

            // opaque se
            if(namespaceURI == NS_SE)
            {

            if(stack != null && stack.value instanceof SelItem)
            {
                SelItem seli = (SelItem) stack.value;

                String olddata = seli.getData();
                StringBuffer sb = new StringBuffer();
                if(olddata != null)
                    sb.append(olddata);

                if(text != null)
                    com.evmefen.wa.util.Xml.appendXmlText(sb, text);

                sb.append('<');
                sb.append('/');
                sb.append(qName);
                sb.append('>');

                seli.setData(sb.toString());

                return;
            }
            }

            if(namespaceURI == NS_SE || namespaceURI == "")
            {
                // A delayed value (range, macro or holder) replaces the element text as the term
                // value.
                Object o = terminateDelayed(text);
                if(o != null)
                {
                    generateTerm(o);
                    stack = stack.next;
                    return;
                }
            }

            // opaque se
            if(namespaceURI == NS_SE)
            {

            // check if on document root (user element)
            boolean isSection = false;
            for(int j=0; j<Query.sections.length; ++j)
            {
                if(localName == Query.sections[j])
                {
                    assert
                        stack != null &&
                        stack.ns == namespaceURI &&
                        stack.value == localName;

                    isSection = true;
                    break;
                }
            }

            if(!isSection)
            {
                if(depth == 0 || localName == OPTIONS || localName == ATTRIBUTES_TEMPLATE)
                   return;
            }

            // At the end of a grouped t, the ForTicketTypeExpr is unlinked and attached to the
            // next container down, or to the root expression. This happens before the term for t's
            // own text, so that term goes to the enclosing container, not to the group.
            if (localName == TICKET)
            {
                // check if should close group
                Stack prev = null;
                Stack s;
                for(s=stack; s!=null; s=s.next)
                {
                    if(s.ns == NS_QUERY && s.value instanceof ForTicketTypeExpr)
                        break;

                    prev = s;
                }

                if(s != null)
                {
                    QueryExpr expr = (QueryExpr) s.value;
                    if(prev!=null)
                        prev.next = s.next;
                    else
                        stack = s.next;

                    // try finding the container
                    s = s.next;
                    while(s != null)
                    {
                        if(s.ns == NS_QUERY && s.value instanceof ContainerExpr)
                            break;

                        s = s.next;
                    }

                    ContainerExpr container = null;
                    if(s != null)
                        container = (ContainerExpr) s.value;

                    if(container != null)
                    {
                        container.pushChild(expr);
                    }
                    else
                    {
                        if(query.queryExpr == null)
                        {
                            query.queryExpr = expr;
                        }
                        else
                        {
                            if(query.queryExpr instanceof AndExpr)
                            {
                                ((ContainerExpr) query.queryExpr).pushChild(expr);
                            }
                            else
                            {
                                ContainerExpr ce = new AndExpr();
                                ce.pushChild(query.queryExpr);
                                ce.pushChild(expr);
                                query.queryExpr = ce;
                            }
                        }
                    }
                }
            }

            // Elements whose operator is EMPTY or EXIST make a term even without text, with "" as
            // the value.
            if(text != null || isNoDataOperator(stack.oper))
            {
                if(text == null)
                    text = "";

                generateTerm(text);
            }
            
            }
            else if(namespaceURI == NS_QUERY)
            {

            if(localName == "OR" ||
               localName == "AND" ||
               localName == "NOT" ||
               localName == "Together")
            {
                Stack prev = null;
                Stack s;
                for(s=stack; s!=null; s=s.next)
                {
                    if(s.ns == NS_QUERY && s.value instanceof ContainerExpr)
                        break;

                    prev = s;
                }

                assert
                    (
                        s != null &&
                        (
                            (localName == "OR" && s.value instanceof OrExpr) ||
                            (localName == "AND" && s.value instanceof AndExpr) ||
                            (localName == "NOT" && s.value instanceof NotExpr) ||
                            (localName == "Together" && s.value instanceof TogetherExpr)
                        )
                    );

                QueryExpr expr = (QueryExpr) s.value;

                // try finding the container
                ContainerExpr container = null;
                // Only the entry directly beneath counts as the parent. Because containers are
                // always inserted next to each other, an enclosing container is found there
                // whenever one exists.
                if(s.next != null && s.next.value instanceof ContainerExpr)
                    container = (ContainerExpr) s.next.value;

                if(container != null)
                {
                    container.pushChild(expr);
                }
                else
                {
                    // use query.queryExpr
                    if(query.queryExpr == null)
                    {
                        query.queryExpr = expr;
                    }
                    else
                    {
                        if(query.queryExpr instanceof AndExpr)
                        {
                            ((ContainerExpr) query.queryExpr).pushChild(expr);
                        }
                        else
                        {
                            ContainerExpr ce = new AndExpr();
                            ce.pushChild(query.queryExpr);
                            ce.pushChild(expr);
                            query.queryExpr = ce;
                        }
                    }
                }

                if(prev!=null)
                    prev.next = s.next;
                else
                    stack = s.next;

                // move the closed container on top, it is popped below
                s.next = stack;
                stack = s;
            }
            else
            {

            if(localName == PROPERTIES)
            {
                inProperties = false;
                return;
            }

            if(inProperties)
            {
                return;
            }

            // Several Boolean blocks are joined with AND, and query.queryExpr is cleared for the
            // next block.
            if(localName == BOOLEAN)
            {
                if(query.queryExpr != null)
                {
                    if(query.booleanQueryExpr == null)
                    {
                        query.booleanQueryExpr = query.queryExpr;
                    }
                    else
                    {
                        if(query.booleanQueryExpr instanceof AndExpr)
                        {
                            ((ContainerExpr) query.booleanQueryExpr).pushChild(query.queryExpr);
                        }
                        else
                        {
                            ContainerExpr ce = new AndExpr();
                            ce.pushChild(query.booleanQueryExpr);
                            ce.pushChild(query.queryExpr);
                            query.booleanQueryExpr = ce;
                        }
                    }

                    query.queryExpr = null;
                }
                return;
            }

            if(localName == WHEN)
            {
                if(query.queryExpr != null)
                {
                    if(query.whenQueryExpr == null)
                    {
                        query.whenQueryExpr = query.queryExpr;
                    }
                    else
                    {
                        if(query.whenQueryExpr instanceof AndExpr)
                        {
                            ((ContainerExpr) query.whenQueryExpr).pushChild(query.queryExpr);
                        }
                        else
                        {
                            ContainerExpr ce = new AndExpr();
                            ce.pushChild(query.whenQueryExpr);
                            ce.pushChild(query.queryExpr);
                            query.whenQueryExpr = ce;
                        }
                    }

                    query.queryExpr = null;
                }
                return;
            }

            if (localName == QUERY)
                return;

            if (localName == WHERE)
                return;

            if(localName == EVERYWHERE)
            {
                Object o = terminateDelayed(text);
                if(o == null)
                    o = text;

                if(o != null)
                {
                    generateTerm(o);
                    stack = stack.next;
                    return;
                }
            }

            if(localName == TEXT || localName == LOID_CAP)
            {
                if(stack != null && stack.value instanceof DelayedStringValue)
                {
                    DelayedStringValue dv = (DelayedStringValue) stack.value;
                    stack = stack.next;
                    
                    // Text is appended to the held value: value "ab" and text "cd" give "abcd".
                    if(text != null && dv.value != null)
                        dv.value += text;
                    else if(text != null)
                        dv.value = text;

                    // A Text or Loid directly inside Similarity adds its value as an item.
                    if(stack != null && stack.value instanceof Similarity)
                    {
                        // similarity link in Text
                        ((Similarity) stack.value).addItem(dv.value);
                    }
                }
                return;
            }

            if(localName == PATH_CAP)
            {
                if(stack != null && stack.value instanceof DelayedStringValue)
                {
                    DelayedStringValue dv = (DelayedStringValue) stack.value;
                    stack = stack.next;
                    if(text != null && dv.value != null)
                        dv.value += text;
                    else if(text != null)
                        dv.value = text;
                    
                    if(stack != null && stack.value instanceof WherePath)
                    {
                        WherePath wp = (WherePath) stack.value;
                        wp.name = dv.value;
                        query.addWherePath(wp);
                        stack = stack.next;
                    }
                }
                return;
            }

            if(localName == SIMILARITY_CAP)
            {
                if(stack != null && stack.value instanceof Similarity)
                {
                    Similarity sim = (Similarity) stack.value;
                    query.addSimilarity(sim);
                    stack = stack.next;
                }
                return;
            }

            // LowValue and HighValue were pushed as plain element entries. Their value, from
            // interpolation or from text, is stored as a DateRange in the parent's delayed slot.
            // The entry is popped here and the method returns before the common pop, so a parent
            // entry must exist.
            if(localName == LOW_VALUE)
            {
                Object from;
                if(stack.delayed != null)
                    from = stack.delayed;
                else
                    from = text;

                stack = stack.next;
                stack.delayed = new DateRange(from, null, useNewFormat);
                return;
            }

            // HighValue completes a DateRange left by LowValue, or starts one with no lower bound.
            if(localName == HIGH_VALUE)
            {
                Object to;
                if(stack.delayed != null)
                    to = stack.delayed;
                else
                    to = text;

                stack = stack.next;
                if(stack.delayed instanceof DateRange)
                {
                    ((DateRange) stack.delayed).to = to;
                }
                else
                {
                    stack.delayed = new DateRange(null, to, useNewFormat);
                }


                return;
            }

            }

            }
            else if(namespaceURI == NS_QUERY_UI)
            {

            // The SelItem's trailing text is added first. It is then popped and attached to the
            // SelItem beneath it, or to the QueryUI at the outer level.
            if(localName == SEL_ITEM || localName == SEL_CHILD_ITEM)
            {
                Stack prevs = stack;
                SelItem seli = (SelItem) prevs.value;

                if(text != null)
                {
                    String olddata = seli.getData();
                    StringBuffer sb = new StringBuffer();
                    if(olddata != null)
                        sb.append(olddata);

                    com.evmefen.wa.util.Xml.appendXmlText(sb, text);
                    seli.setData(sb.toString());
                }

                stack = stack.next;
                if(stack != null && stack.value instanceof SelItem)
                {
                    SelItem parentseli = (SelItem) stack.value;
                    parentseli.appendChild(seli);
                }
                else
                {
                    QueryUI queryui = query.getQueryUI();
                    queryui.appendChild(seli);
                }

                return;
            }

            // Query_UI was pushed, so it falls through to the common pop; its text is dropped.
            if(localName == QUERY_UI)
            {
                text = null;
            }
            else
            {
                if(stack != null && stack.value instanceof SelItem)
                {
                    SelItem seli = (SelItem) stack.value;

                    String olddata = seli.getData();
                    StringBuffer sb = new StringBuffer();
                    if(olddata != null)
                        sb.append(olddata);

                    if(text != null)
                        com.evmefen.wa.util.Xml.appendXmlText(sb, text);

                    sb.append('<');
                    sb.append('/');
                    sb.append(qName);
                    sb.append('>');

                    seli.setData(sb.toString());
                }

                return;
            }

            }
            else if(namespaceURI == NS_QUERY_MACRO)
            {
            // Unknown macros were never pushed, so the top entry belongs to another element and
            // must be left alone.
            if(stack.ns != NS_QUERY_MACRO)
            {
                // unknown macro, nothing was pushed
                return;
            }

            // The macro's value goes into the parent's delayed slot. The first macro sets it, a
            // DateRange takes it as its end, and any other value becomes the start of a new
            // DateRange ending here. The macro entry is popped by the common pop.
            if(stack.next.delayed == null)
            {
                stack.next.delayed = stack.value;
            }
            else if(stack.next.delayed instanceof DateRange)
            {
                ((DateRange) stack.next.delayed).to = stack.value;
            }
            else
            {
                stack.next.delayed = new DateRange(stack.next.delayed, stack.value, useNewFormat);
            }

            }
            else if(namespaceURI == NS_INTERPOLATE)
            {
            // Trailing text is added before the concatenation becomes a string, which goes to the
            // same consumers as a variable value.
            if(localName == "concat")
            {
                if(stack != null && stack.value instanceof Concat)
                {
                    if(text != null)
                        ((Concat) stack.value).add(text);

                    String s = stack.value.toString();
                    stack = stack.next;
                    if(stack != null && stack.value instanceof DelayedStringValue)
                    {
                        ((DelayedStringValue) stack.value).value = s;
                    }
                    else if(stack != null && stack.ns == NS_QUERY && stack.value instanceof String && ((String) stack.value == LOW_VALUE || (String) stack.value == HIGH_VALUE))
                    {
                        stack.delayed = new DelayedStringValue(s);
                    }
                    else
                    {
                        generateTerm(s);
                    }
                }
            }

            // Only concat pushes an entry in this namespace, and it is popped above, so the common
            // pop is skipped.
            return;

            }
            else if(namespaceURI == NS_SORT)
            {
                if(localName == "metadataNode")
                {
                    if(sortKey != null)
                        sortKey.metadataNode = text;
                }
                else if(localName == "type")
                {
                    if(sortKey != null)
                        sortKey.setType(text);
                }
                else if(localName == "descending")
                {
                    // descending and caseSensitive act by their presence; their text is ignored.
                    if(sortKey != null)
                        sortKey.ascending = false;
                }
                else if(localName == "caseSensitive")
                {
                    if(sortKey != null)
                        sortKey.caseSensitive = true;
                }
                else if(localName == "sortKey")
                {
                    if(sortKeysAL != null)
                        sortKeysAL.add(sortKey);
                    
                    sortKey = null;
                }
                else if(localName == "sort" || localName=="sortInfo")
                {
                    if(sortKeysAL != null)
                        sortKeys = (SortKey []) sortKeysAL.toArray(new SortKey [sortKeysAL.size()]);
                }

                return;
            }
            else
            {
                if(text != null || isNoDataOperator(stack.oper))
                {
                    if(text == null)
                        text = "";

                    generateTerm(text);
                }
            }

            // Pops the entry of the element being closed. Branches that pushed nothing, or already
            // popped, return before this line.
            stack = stack.next;
        }
        catch(Exception ex)
        {
            log.error("startElement: ", ex);
        }
    }

    /**
     * Gives the value a field's end tag uses instead of its text. With operator RANGE, text
     * becomes the range end: an existing DateRange gets it as its to, any other delayed value
     * becomes the start, and with nothing delayed the text alone is parsed as a DateRange. Without
     * RANGE, the delayed value is returned unchanged, or null when there is none.
     */
    private Object terminateDelayed(String text)
    {
        if(stack != null && stack.oper != null && stack.oper == "RANGE")
        {
            Object o;
            if(text != null)
            {
                if(stack.delayed != null)
                {
                    if(stack.delayed instanceof DateRange)
                    {
                        o = stack.delayed;
                        ((DateRange) o).to = text;
                    }
                    else
                    {
                        o = new DateRange(stack.delayed, text, useNewFormat);
                    }
                }
                else
                {
                    o = new DateRange(text, useNewFormat);
                }
            }
            else
            {
                o = stack.delayed;
            }
            
            return o;
        }

        if(stack != null && stack.delayed != null)
        {
            return stack.delayed;
        }

        return null;
    }

    private boolean isNoDataOperator(String oper)
    {
        return
            oper == "EMPTY" ||
            oper == "EXIST";
    }

    /**
     * Example: "q.xml:12:5", or ":12:5" when there is no system id.
     */
    private String getLocationInfo(SAXParseException e)
    {
        StringBuffer sb = new StringBuffer();
        String s = e.getSystemId();
        if(s != null)
            sb.append(s);

        sb.append(':');
        sb.append(e.getLineNumber());
        sb.append(':');
        sb.append(e.getColumnNumber());

        return sb.toString();
    }

    /**
     * Read the file contens in a byte array
     * @param filepath String
     * @return byte[]
     */
    public static byte[] readFile(String filepath)
    {
        // The buffer is sized from File.length(). Errors are logged and null is returned.
        try {
            File f = new File(filepath);
            FileInputStream is = new FileInputStream(f);
            byte [] buf = new byte[(int) f.length()];
            is.read(buf);
            is.close();
            return buf;
        } catch (Exception ex) {
            log.error(ex);
        }
        return null;
    }

    /**
     * A null query means starting from a new Query.
     */
    public Parser(Query query)
    {
        this.query = query;
        if (query == null)
            this.query = new Query();
    }

    public static void initLog()
    {
        Logger r = Logger.getRootLogger();
        try {
            r.addAppender(new ConsoleAppender(
                                  new PatternLayout("%6r %5p %-7c - %m%n")));
            r.setLevel(Level.toLevel("DEBUG", Level.DEBUG));
        }
        catch (Exception ex) {
            System.err.println("init log err" + ex);
        }
    }

    public Query getQuery()
    {
        return query;
    }

    public void parse(byte [] buf, QueryResolver resolver)
    {
        try
        {
            // Anything that isn't XML is taken as compact syntax, decoded as ISO-8859-1 so each
            // byte is one character. A null or empty non-XML buffer leaves the query unchanged.
            if(com.evmefen.wa.util.Xml.isXml(buf))
            {
                parse(new InputSource(new ByteArrayInputStream(buf)), resolver);
            }
            else if(buf != null && buf.length > 0)
            {
                CompactSyntaxParser cp = new CompactSyntaxParser(new String(buf, "ISO-8859-1"), resolver);
                query.booleanQueryExpr = cp.parse();
                pruneBooleanQueryExpr();
            }
        }
        catch(Exception ex)
        {
            log.error("parseString: ", ex);
        }
    }

    public void parse(InputSource is, QueryResolver resolver)
    {
        this.resolver = resolver;

        try
        {
            XMLReader xr = (XMLReader) Class.forName(SAX_PARSER_CLASS).newInstance();
            xr.setContentHandler(this);
            xr.setEntityResolver(this);
            xr.setErrorHandler(this);
            try
            {
                // With this feature on, the reader hands out interned names and both handlers skip
                // their own intern() calls. A reader that rejects the feature throws, which only
                // leaves saxInterned false.
                xr.setFeature("http://xml.org/sax/features/string-interning", true);
                saxInterned = true;
            }
            catch(Exception ex1)
            {
                saxInterned = false;
            }
            xr.parse(is);

            // the old syntax has no Boolean element: its expression is the boolean query
            if(query.booleanQueryExpr == null && !useNewFormat)
                query.booleanQueryExpr = query.queryExpr;

            query.setSortKeys(sortKeys);

            pruneBooleanQueryExpr();
        }
        catch(Exception ex)
        {
            log.error("parse: ", ex);
        }
    }

    /**
     * After pruning, an empty expression becomes null and a redundant one is replaced by its first
     * child.
     */
    private void pruneBooleanQueryExpr()
    {
        if(query.booleanQueryExpr != null)
        {
            query.booleanQueryExpr.prune();
            if(query.booleanQueryExpr.isEmpty())
                query.booleanQueryExpr = null;
            else
            {
                if(query.booleanQueryExpr.isRedundant())
                    query.booleanQueryExpr = query.booleanQueryExpr.getFirst();
            }
        }
    }

    /**
     * An absent expression prints as "null", since StringBuffer appends that for a null String.
     */
    public void logQuery()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Boolean queryExpr:\n");
        if(query.booleanQueryExpr != null)
            query.booleanQueryExpr.trace(2, 2, sb);
        else
            sb.append((String) null);
        sb.append("When queryExpr:\n");
        if(query.whenQueryExpr != null)
            query.whenQueryExpr.trace(2, 2, sb);
        else
            sb.append((String) null);

        log.debug(sb.toString());
    }

    public static void main(String [] args)
    {
        initLog();
        log.debug("start");

        try
        {
            Parser parser = new Parser(null);

            // args[0] is taken as a system id. With no resolver, interpolation forms stay
            // unresolved.
            parser.parse(new InputSource(args[0]), null);
            Serialiser ser = new Serialiser(parser.query);
            String s = ser.serialise();
            log.debug(s);
        }
        catch(Exception ex)
        {
            log.error("run: ", ex);
        }
    }
}
