/*
 * In-memory model of an XML search query: syntax version, UI settings, boolean and when expression
 * trees, properties, where paths, similarity and sort keys. Constructors pass the XML bytes to a
 * Parser that fills this object's fields. serialise passes the whole object to a Serialiser to
 * write it back. Properties and QueryUI are created on first need by the methods that use them.
 * The static tables list the section, operator and object-info names used in query markup.
 */
package com.evmefen.eom.query;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;

import org.apache.log4j.Logger;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Element;

public class Query
{
	private static final Logger log = Logger.getLogger("query");

	public static final String SECTION_OBJECT_INFO = "ObjectInfo";
	public static final String SECTION_CONTENT = "Content";
	public static final String SECTION_ATTRIBUTES = "Attributes";
	public static final String SECTION_SYS_ATTRIBUTES = "SysAttributes";
	public static final String SECTION_TL = "tl";
	public static final String SECTION_LOID = "Loid";

	public static final String LOGICAL_OR = "OR";
	public static final String LOGICAL_AND = "AND";
	public static final String LOGICAL_NOT = "NOT";
	public static final String TOGETHER = "Together";

	public static final String OP_EQ = "EQ";
	public static final String OP_GT = "GT";
	public static final String OP_GE = "GE";
	public static final String OP_LT = "LT";
	public static final String OP_LE = "LE";
	public static final String OP_INC = "INC";
	public static final String OP_SIM = "SIM";
	public static final String OP_VSM = "VSM";
	public static final String OP_RANGE = "RANGE";
	public static final String OP_EMPTY = "EMPTY";
	public static final String OP_EXIST = "EXIST";

	public static final String OI_LOID = "loid";
	public static final String OI_NAME = "name";
	public static final String OI_TYPE = "type";
	public static final String OI_FOLDER = "folder";
	public static final String OI_PATH = "path";
	public static final String OI_DESCRIPTION = "description";
	public static final String OI_SIZE = "size";
	public static final String OI_STATUS = "status";
	public static final String OI_OWNER = "owner";
	public static final String OI_LOCKER = "locker";
	public static final String OI_LOCKED = "locked";
	public static final String OI_CREATOR = "creator";
	public static final String OI_CREATED = "created";
	public static final String OI_LAST_MODIFIER = "last_modifier";
	public static final String OI_MODIFIED = "modified";

	/**
	 * Values stored in syntaxVersion.
	 */
	public final static byte SYNTAX_V0 = 0;
	public final static byte SYNTAX_V1 = 1;

	public static final String[] sections = {
		SECTION_OBJECT_INFO, SECTION_ATTRIBUTES, SECTION_SYS_ATTRIBUTES, SECTION_CONTENT, SECTION_TL, SECTION_LOID
	};

	public static final String[] operators = {
		OP_EQ, OP_GT, OP_GE, OP_LT, OP_LE, OP_INC, OP_SIM, OP_VSM, OP_RANGE, OP_EMPTY, OP_EXIST
	};

	public static final String[] objectInfoFields = {
		OI_LOID, OI_NAME, OI_TYPE, OI_FOLDER, OI_PATH, OI_DESCRIPTION, OI_SIZE, OI_STATUS, 
		OI_OWNER, OI_LOCKER, OI_LOCKED, OI_CREATOR, OI_CREATED, OI_LAST_MODIFIER, OI_MODIFIED
	};

	String name;
	String type;

	byte syntaxVersion;
	String version;
	QueryUI queryUI;
	/**
	 * getQueryExpr and setQueryExpr use booleanQueryExpr; processQueryFragment sets queryExpr to a
	 * fresh AndExpr before parsing.
	 */
	QueryExpr booleanQueryExpr;
	QueryExpr whenQueryExpr;
	QueryExpr queryExpr;
	Properties properties;
	String checkExistence;
	WherePath[] wherePaths;
	Similarity similarity;
	SortKey[] sortKeys;

	public Query() {}
	public Query(String xmlQuery)
	{
		try {
			// Characters outside ISO-8859-1 become '?' when encoded. Any exception, including one
			// from parsing, is logged, and the constructor returns normally with whatever fields
			// were set.
			String enc = "ISO-8859-1";
			parse(xmlQuery.getBytes(enc), null);
		} catch(Exception ex) {
			log.error("Query: " + ex);
		}
	}
	public Query(byte[] xmlQueryBuf)
	{
		// Unlike the string constructor, runtime exceptions from parsing propagate here.
		parse(xmlQueryBuf, null);
	}
	public Query(byte[] xmlQueryBuf, QueryResolver resolver)
	{
		parse(xmlQueryBuf, resolver);
	}
	void parse(byte[] queryBuf, QueryResolver resolver)
	{
		// The Parser writes into this Query. A resolver, if given, supplies variable and metadata
		// values, as DefaultQueryResolver does.
		Parser p = new Parser(this);
		p.parse(queryBuf, resolver);
	}
	
	
	public String[] getIndexNames()
	{
		// Null when no Properties exist yet; setIndexNames stores the given array itself.
		return (properties != null) ? properties.indexNames : null;
	}

	public void setIndexNames(String[] indexNames)
	{
		if (properties == null) properties = new Properties();
		properties.indexNames = indexNames;
	}

	public void addIndexName(String indexName)
	{
		if (properties == null) properties = new Properties();
		properties.addIndexName(indexName);
	}

	public void addSearchEngineSortKey(SeSortKey sk)
	{
		if (properties == null) properties = new Properties();
		properties.addSearchEngineSortKey(sk);
	}

	public void addWherePath(WherePath wp)
	{
		if (wherePaths == null) {
			wherePaths = new WherePath[1];
		} else {
			WherePath[] grown = new WherePath[wherePaths.length+1];
			System.arraycopy(wherePaths, 0, grown, 0, wherePaths.length);
			wherePaths = grown;
		}
		wherePaths[wherePaths.length-1] = wp;
	}

	public void addSimilarity(Similarity sim)
	{
		similarity = sim;
	}

	public int getMaxResultItems()
	{
		return (properties != null) ? properties.maxResultItems : 0;
	}
	
	public void setMaxResultItems(int maxitems)
	{
		if (properties == null) properties = new Properties();
		// Negative counts become 0, which serialise treats as unset.
		if (maxitems >= 0) {
			properties.maxResultItems = maxitems;
		} else {
			properties.maxResultItems = 0;
		}
	}

	public String getMetadataTemplateName()
	{
		return (queryUI!=null) ? queryUI.getMetadataTemplateName() : null;
	}
	
	public void setMetadataTemplateName(String name)
	{
		// Goes through getQueryUI so a QueryUI is created if none exists.
		getQueryUI().setMetadataTemplateName(name);
	}

	public QueryUI getQueryUI()
	{
		if (queryUI == null) {
			queryUI = new QueryUI();
		}
		return queryUI;
	}

	public void setQueryUI(QueryUI queryUI)
	{
		this.queryUI = queryUI;
	}

	public String getSimilaritySource()
	{
		return null;	// not supported
	}

	public void setSimilaritySource(String source)
	{
		// not supported
	}
	
	public QueryExpr getQueryExpr()
	{
		return booleanQueryExpr;
	}

	public void setQueryExpr(QueryExpr expr)
	{
		booleanQueryExpr = expr;
	}

	public SortKey[] getSortKeys()
	{
		return sortKeys;
	}

	public void setSortKeys(SortKey[] sks)
	{
		sortKeys = sks;
	}
	
	public String serialise(String encoding)
	{
		Serialiser zer = new Serialiser(this);
		return zer.serialise(encoding);
	}

	/**
	 * Writes the element as indented XML with namespaces and no XML declaration, and returns the
	 * bytes for reparsing.
	 */
	protected static byte[] toByteArray(Element element) throws Exception    
	{
		OutputFormat of = new OutputFormat();    
		of.setIndenting(true);    
		of.setOmitXMLDeclaration(true);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		XMLSerializer xs =  new XMLSerializer(new BufferedOutputStream(os),of);    
		xs.setNamespaces(true);
		xs.serialize(element);    
		return os.toByteArray();
	}

	/**
	 * Parses an element in this query's context and returns the boolean expression it produced. It
	 * then restores booleanQueryExpr and whenQueryExpr so the enclosing query keeps its trees.
	 * Only these two fields are restored; anything else the parse assigns stays changed.
	 */
	public QueryExpr processQueryFragment(org.w3c.dom.Element element)
	{
		try {
			byte[] buf = toByteArray(element); 

			QueryExpr currentBoolean = booleanQueryExpr;
			QueryExpr currentWhen = whenQueryExpr;
			
			// queryExpr receives a fresh AndExpr for this parse and is not restored afterwards.
			queryExpr = new AndExpr();
			parse(buf, null);
			QueryExpr newqe = booleanQueryExpr;

			booleanQueryExpr = currentBoolean;
			whenQueryExpr = currentWhen;
			
			return newqe;
		} catch(Exception ex) {
			log.error("getQueryFragment: " + ex);
			return null;
		}
	}

	/**
	 * Parses into a new throwaway Query, so no existing query is touched; any failure is logged
	 * and yields null.
	 */
	public static QueryExpr getQueryFragment(org.w3c.dom.Element element)
	{
		try {
			byte[] buf = toByteArray(element); 
			Query q = new Query(buf);
			return q.booleanQueryExpr;
		} catch(Exception ex) {
			log.error("getQueryFragment: " + ex);
			return null;
		}
	}

	public int getSyntaxVersion()
	{
		return syntaxVersion;
	}

	public void setSyntaxVersion(int v)
	{
		// Narrowed to a byte, so only the low 8 bits survive; 257 becomes 1.
		syntaxVersion = (byte)v;
	}
}
