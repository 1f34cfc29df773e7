/*
 * Builds a catalogue of web types, zone types and templates by SAX-parsing an XML definition, then
 * answers lookups by type name, by repository object type, or by a type name read from user
 * metadata through a configured XPath. The inner handler fills three shared maps while it parses,
 * creating placeholder objects for names that are used before they are defined and filling them in
 * place when the definition arrives. After parsing, load first merges zones, templates, URL params
 * and story URL settings down from supertypes, then adds each zone's item-type templates. Subtype
 * checks and property searches walk the resulting supertype graph, with visited sets that stop on
 * cycles.
 */
package com.evmefen.wa.render;

import EOM.File;
import EOM.ObjectNotFound;
import EOM.PermissionDenied;
import EOM.RepositoryError;

import com.evmefen.eom.EomInputStream;
import com.evmefen.eom.metadata.Metadata;
import com.evmefen.eom.metadata.MetadataImpl;
import com.evmefen.siteconfig.Property;
import com.evmefen.siteconfig.PropertyImpl;
import com.evmefen.wa.util.Dom;
import com.evmefen.wa.util.EomDb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class WebTypesImpl implements WebTypes
{

	/**
	 * Levels are ordered from quiet to verbose, and LL picks the active one.
	 */
	private static final byte	LL_NONE			= 0;
	private static final byte	LL_ERROR		= 1;
	private static final byte	LL_DEBUG		= 2;
	private static final byte	LL_TRACE_ERROR	= 3;
	private static final byte	LL_TRACE		= 4;
	private static final byte	LL				= LL_TRACE;

	/**
	 * Each flag is true when LL is at or above its level, so with LL set to LL_TRACE all four are
	 * true.
	 */
	private static final boolean	LOG_ERROR		= LL >= LL_ERROR;
	private static final boolean	LOG_DEBUG		= LL >= LL_DEBUG;
	private static final boolean	LOG_TRACE_ERROR	= LL >= LL_TRACE_ERROR;
	private static final boolean	LOG_TRACE		= LL >= LL_TRACE;

	static final Logger log = Logger.getLogger( "wtypes" );

	/**
	 * Set from the text of a webTypeXPath element directly under the root. While it is null,
	 * getWebType(Document, String) skips the XPath step and resolves by repository type only.
	 */
	String webTypeXPath;

	/**
	 * Keyed by type name. After a parse it also holds placeholders for names that were referenced
	 * but never defined, and the root type under both "WebObject" and "*".
	 */
	HashMap webTypesMap		= new HashMap();
	HashMap webZoneTypesMap	= new HashMap();
	/**
	 * When several types declare the same repository type, the one whose element closes last wins.
	 */
	Map<String, WebType> eomTypesMap = new HashMap<String, WebType>();

	class WebZoneTypeImpl implements WebZoneType
	{

		String id;
		String name;
		int minCount;
		int maxCount;
		WebTypeImpl itemType;
		WebTypeTemplateImpl defaultTemplate;
		WebTypeTemplateImpl[] templates;
		PropertyImpl prop;

		WebZoneTypeImpl( PropertyImpl prop )
		{
			this.prop = prop;
		}

		/**
		 * Copies every field by reference, so arrays and the property are shared with r. Returns
		 * this so it can be chained.
		 */
		WebZoneTypeImpl shallowCopyFrom( WebZoneTypeImpl r )
		{
			id = r.id;
			name = r.name;
			minCount = r.minCount;
			maxCount = r.maxCount;
			itemType = r.itemType;
			defaultTemplate = r.defaultTemplate;
			templates = r.templates;
			prop = r.prop;
			return this;
		}

		public String getName()
		{
			return name;
		}

		public WebType getItemType()
		{
			return itemType;
		}

		public int getMinCount()
		{
			return minCount;
		}

		public int getMaxCount()
		{
			return maxCount;
		}

		public String getDefaultTemplateName()
		{
			if ( defaultTemplate != null )
				return defaultTemplate.name;
			return null;
		}

		public WebTypeTemplate[] getTemplates()
		{
			return templates;
		}

		public WebTypeTemplate getDefaultTemplate()
		{
			return defaultTemplate;
		}

		/**
		 * Returns the first default template whose scope equals the argument; "item" also matches
		 * a template with no scope, and null matches only unscoped templates. With [t1 default
		 * unscoped, t2 default "list"], "item" gives t1, "list" gives t2 and null gives t1. It
		 * searches only when this zone has both templates and a name.
		 */
		public WebTypeTemplate getDefaultTemplate( String scope )
		{
			if ( templates != null && name != null )
			{
				for ( int j = 0; j < templates.length; j++ )
				{
					WebTypeTemplateImpl t = templates[j];
					if ( t.defaultFlag && ( scope != null && ( scope.equals( t.scope ) || ( "item".equals( scope ) && t.scope == null ) ) || scope == t.scope ) )
						return t;
				}
			}
			return null;
		}

		/**
		 * The parameter hides the field. Returns the first template with that name.
		 */
		public WebTypeTemplate getTemplate( String name )
		{
			if ( templates != null && name != null )
			{
				for ( int j = 0; j < templates.length; j++ )
				{
					if ( templates[j].name != null && templates[j].name.equals( name ) )
						return templates[j];
				}
			}
			return null;
		}

		public Property getProperty()
		{
			return prop;
		}
	}

	class WebTypeTemplateImpl implements WebTypeTemplate
	{

		String name;
		String scope;
		String path;
		String jspPath;
		boolean defaultFlag;
		PropertyImpl prop;

		WebTypeTemplateImpl( PropertyImpl prop )
		{
			this.prop = prop;
		}

		public String getName()
		{
			return name;
		}

		public String getScope()
		{
			return scope;
		}

		public String getPath()
		{
			return path;
		}

		public String getJspPath()
		{
			return jspPath;
		}

		public boolean getIsDefault()
		{
			return defaultFlag;
		}

		public Property getProperty()
		{
			return prop;
		}
	}

	/**
	 * A node in the type graph. Its supertypes may point at placeholders that are filled later, so
	 * identity is by object and matching is by name.
	 */
	class WebTypeImpl implements WebType
	{

		String name;
		WebZoneTypeImpl[] zones;
		WebTypeImpl[] supertypes;
		String[] eomTypes;
		WebTypeTemplateImpl defaultTemplate;
		WebTypeTemplateImpl[] templates;
		UrlParam[] urlParams;
		String urlStoryTemplate;
		String urlStoryXpAnchor;
		PropertyImpl prop;

		WebTypeImpl( PropertyImpl prop )
		{
			this.prop = prop;
		}

		/**
		 * Used to fill a placeholder with a freshly parsed definition so that earlier references
		 * see it. urlParams is not copied; the parser assigns it only when the type element
		 * closes, which is after this copy.
		 */
		WebTypeImpl shallowCopyFrom( WebTypeImpl r )
		{
			name = r.name;
			zones = r.zones;
			supertypes = r.supertypes;
			eomTypes = r.eomTypes;
			defaultTemplate = r.defaultTemplate;
			templates = r.templates;
			urlStoryTemplate = r.urlStoryTemplate;
			urlStoryXpAnchor = r.urlStoryXpAnchor;
			prop = r.prop;
			return this;
		}

		public String toString()
		{
			return name;
		}

		public String getName()
		{
			return name;
		}

		public WebZoneType getZone( String name )
		{
			if ( zones != null )
			{
				for ( int j = 0; j < zones.length; j++ )
				{
					if ( zones[j].name != null && zones[j].name.equals( name ) )
						return zones[j];
				}
			}
			return null;
		}

		public WebZoneType[] getZones()
		{
			return zones;
		}

		public WebType[] getSuperTypes()
		{
			return supertypes;
		}

		/**
		 * Reflexive: a type counts as a subtype of itself. The comparison is by name, not by
		 * object.
		 */
		public boolean isSubtypeOf( WebType supertype )
		{
			HashSet visited = new HashSet();
			return isSubtypeOf( supertype, visited );
		}

		public boolean getIsSubtypeOf( WebType supertype )
		{
			return isSubtypeOf( supertype );
		}

		public String getDefaultTemplateName()
		{
			if ( defaultTemplate != null )
				return defaultTemplate.name;
			return null;
		}

		public WebTypeTemplate[] getTemplates()
		{
			return templates;
		}

		public WebTypeTemplate getDefaultTemplate()
		{
			return defaultTemplate;
		}

		/**
		 * Uses the same scope matching as the zone version, and searches only when this type has a
		 * name.
		 */
		public WebTypeTemplate getDefaultTemplate( String scope )
		{
			if ( templates != null && name != null )
			{
				for ( int j = 0; j < templates.length; j++ )
				{
					WebTypeTemplateImpl t = templates[j];
					if ( t.defaultFlag && ( scope != null && ( scope.equals( t.scope ) || ( "item".equals( scope ) && t.scope == null ) ) || scope == t.scope ) )
						return t;
				}
			}
			return null;
		}

		public WebTypeTemplate getTemplate( String name )
		{
			if ( templates != null && name != null )
			{
				for ( int j = 0; j < templates.length; j++ )
				{
					if ( templates[j].name != null && templates[j].name.equals( name ) )
						return templates[j];
				}
			}
			return null;
		}

		public WebTypeTemplate getTemplateByJspPath( String jspPath )
		{
			if ( templates != null && jspPath != null )
			{
				for ( int j = 0; j < templates.length; j++ )
				{
					if ( templates[j].jspPath != null && templates[j].jspPath.equals( jspPath ) )
						return templates[j];
				}
			}
			return null;
		}

		/**
		 * The name is marked visited only after the equality test, so a cycle through supertypes
		 * ends with false instead of recursing forever. For Article -> Base -> WebObject, checking
		 * against WebObject fails at Article, descends into Base and matches there.
		 */
		boolean isSubtypeOf( WebType supertype, HashSet visited )
		{
			if ( supertype == null || supertype.getName() == null || name == null )
				return false;
			if ( visited.contains( name ) )
				return false;
			if ( name.equals( supertype.getName() ) )
				return true;
			visited.add( name );
			if ( supertypes != null )
			{
				int n = supertypes.length;
				for ( int j = 0; j < n; j++ )
				{
					if ( supertypes[j].isSubtypeOf( supertype, visited ) )
						return true;
				}
			}
			return false;
		}

		/**
		 * Merges inherited zones, templates and URL params into this type, keyed by name. Own
		 * entries override inherited ones, and among supertypes the earlier one wins. The visited
		 * set is shared across all types, so each type is merged only once.
		 */
		void inheritAttributes( HashSet visited )
		{
			int j, k;

			if ( visited.contains( name ) )
				return;
			visited.add( name );

			// Own names are seeded first, so a supertype entry with the same name is skipped
			// rather than duplicated.
			HashSet zset = new HashSet();
			LinkedList resultZones = new LinkedList();
			if ( zones != null )
			{
				for ( j = 0; j < zones.length; j++ )
					zset.add( zones[j].name );
			}

			HashSet tset = new HashSet();
			LinkedList resultTemplates = new LinkedList();
			if ( templates != null )
			{
				for ( j = 0; j < templates.length; j++ )
					tset.add( templates[j].name );
			}
			
			HashSet upset = new HashSet();
			LinkedList resultUrlParams = new LinkedList();
			if ( urlParams != null )
			{
				for ( j = 0; j < urlParams.length; j++ )
					upset.add( urlParams[j].getName() );
			}

			if ( supertypes != null )
			{
				int n = supertypes.length;
				for ( j = 0; j < n; j++ )
				{
					if ( supertypes[j] == null )
						continue;
					// Recursing first means the supertype's lists already include everything it
					// inherits before they are copied here.
					supertypes[j].inheritAttributes( visited );
					// Takes the template and the anchor together, from the first supertype that
					// has a template.
					if ( urlStoryTemplate == null )
					{
						urlStoryTemplate = supertypes[j].urlStoryTemplate;
						urlStoryXpAnchor = supertypes[j].urlStoryXpAnchor;
					}
					WebZoneTypeImpl[] superzones = supertypes[j].zones;
					if ( superzones != null )
					{
						for ( k = 0; k < superzones.length; k++ )
						{
							if ( !zset.contains( superzones[k].name ) )
							{
								zset.add( superzones[k].name );
								resultZones.add( superzones[k] );
							}
						}
					}
					WebTypeTemplateImpl[] supertemplates = supertypes[j].templates;
					if ( supertemplates != null )
					{
						for ( k = 0; k < supertemplates.length; k++ )
						{
							if ( !tset.contains( supertemplates[k].name ) )
							{
								tset.add( supertemplates[k].name );
								resultTemplates.add( supertemplates[k] );
							}
						}
					}
					UrlParam[] superup = supertypes[j].urlParams;
					if ( superup != null )
					{
						for ( k = 0; k < superup.length; k++ )
						{
							if ( !upset.contains( superup[k].getName() ) )
							{
								upset.add( superup[k].getName() );
								resultUrlParams.add( superup[k] );
							}
						}
					}
				}
			}

			// Inherited entries come first and own entries follow. With own [full] and a supertype
			// with [full, teaser], the result is [teaser, full].
			if ( zones != null )
				resultZones.addAll( Arrays.asList( zones ) );
			if ( templates != null )
				resultTemplates.addAll( Arrays.asList( templates ) );
			if ( urlParams != null )
				resultUrlParams.addAll( Arrays.asList( urlParams ) );
			// After this step all three arrays are non-null, though possibly empty.
			resultZones.toArray( zones = new WebZoneTypeImpl[resultZones.size()] );
			resultTemplates.toArray( templates = new WebTypeTemplateImpl[resultTemplates.size()] );
			resultUrlParams.toArray( urlParams = new UrlParam[resultUrlParams.size()] );

			// A default declared on the type itself was already set during parsing, so this
			// fallback can only pick an inherited default template that is unscoped or scoped
			// "item".
			if ( defaultTemplate == null )
			{
				for ( k = 0; k < templates.length; k++ )
				{
					WebTypeTemplateImpl t = templates[k];
					if ( t.defaultFlag )
					{
						if ( t.scope == null || "item".equals( t.scope ) )
						{
							defaultTemplate = t;
							break;
						}
					}
				}
			}
		}

		/**
		 * Requires supertypes to be non-null. The first pass checks every direct supertype's own
		 * property at this depth and returns on the first hit. Only if none has it does the second
		 * pass recurse deeper.
		 */
		private Pdval searchProperty( String propname, int depth, Set<String> visited )
		{
			Pdval pdv = null;
			
			int n = supertypes.length;
			Property p = null;
			WebTypeImpl st;
			
			// tutti i supertipi di primo livello
			for ( int j = 0; j < n; j++ )
				if ( ( st = supertypes[j] ) != null && st.prop != null && ( p = st.prop.getProperty( propname ) ) != null ) 
					return new Pdval(p, depth);			
			
			Pdval curr;
			// visited.add both tests and marks, so each supertype subtree is searched once. The
			// strict comparison keeps the first result found when two results have the same depth.
			for ( int j = 0; j < n; j++ )
				if (    ( st = supertypes[j] ) != null 
					 && visited.add( st.name ) 
					 && st.supertypes != null
					 && ( curr = st.searchProperty(propname, depth + 1, visited) ) != null
					 && ( pdv == null || pdv.depth > curr.depth )
				)
					pdv = curr;
			
			return pdv;
		}
		
		/**
		 * Checks this type's own property, then returns the property from the shallowest supertype
		 * that has one. If B is a direct supertype and has nothing, B's supertype D (depth 2)
		 * beats a property found at depth 3 through another branch.
		 */
		public Property searchProperty( String propname )
		{
			Property p;
			if ( prop != null && ( p = prop.getProperty( propname ) ) != null )
				return p;
			if ( supertypes != null )
			{
				Pdval pdv = searchProperty( propname, 1, new HashSet<String>() );
				if ( pdv != null )
				{
					return pdv.prop;
				}
			}
			return null;
		}
		
		/**
		 * For each zone with an item type, adds the item type's templates that the zone lacks,
		 * then picks a default template if the zone has none.
		 */
		void fixupZonesTemplates( HashSet visited )
		{
			if ( visited.contains( name ) )
				return;
			visited.add( name );
			if ( zones != null )
			{
				int n = zones.length;
				for ( int j = 0; j < n; j++ )
				{
					if ( zones[j] == null )
						continue;
					WebTypeImpl itemType = zones[j].itemType;
					if ( itemType != null )
					{
						// Unlike inheritAttributes, the zone's own templates come first here and
						// the item type's follow.
						HashSet tset = new HashSet();
						LinkedList resultTemplates = new LinkedList();
						if ( zones[j].templates != null )
						{
							resultTemplates.addAll( Arrays.asList( zones[j].templates ) );
							for ( int k = 0; k < zones[j].templates.length; k++ )
								tset.add( zones[j].templates[k].name );
						}
						WebTypeTemplateImpl[] itemTypeTemplates = itemType.templates;
						if ( itemTypeTemplates != null )
						{
							for ( int k = 0; k < itemTypeTemplates.length; k++ )
							{
								if ( !tset.contains( itemTypeTemplates[k].name ) )
								{
									tset.add( itemTypeTemplates[k].name );
									resultTemplates.add( itemTypeTemplates[k] );
								}
							}
						}
						// Zone objects can be shared between types, through ref or through
						// inheritance, so this replacement is seen by every type that holds the
						// zone.
						resultTemplates.toArray( zones[j].templates = new WebTypeTemplateImpl[resultTemplates.size()] );
						
						if ( zones[j].defaultTemplate == null )
						{
							for ( int k = 0; k < zones[j].templates.length; k++ )
							{
								WebTypeTemplateImpl t = zones[j].templates[k];
								if ( t.defaultFlag )
								{
									if ( t.scope == null || "item".equals( t.scope ) )
									{
										zones[j].defaultTemplate = t;
										break;
									}
								}
							}
						}
					}
				}
			}
		}

		public UrlParam[] getUrlParams()
		{
			return urlParams;
		}

		public Property getProperty()
		{
			return prop;
		}
	}

	/**
	 * All maps start empty, so every lookup returns null until load is called.
	 */
	public WebTypesImpl()
	{
	}

	/**
	 * Load failures are logged, not thrown, leaving whatever was parsed before the failure.
	 */
	public WebTypesImpl( InputSource is, EntityResolver er )
	{
		try
		{
			load( is, er );
		}
		catch ( Exception ex )
		{
			log.error( ex );
		}
	}

	/**
	 * With a repository handle, the path is resolved there and the file is streamed; otherwise the
	 * path is used as the XML system id. Parse failures are ignored, while errors from resolving
	 * the path in the repository propagate.
	 */
	public WebTypesImpl( String path, EomDb db ) throws PermissionDenied, ObjectNotFound, RepositoryError
	{
		if ( db != null )
		{
			File f = db.getFileByPath( path, null );
			if ( f != null )
			{
				try
				{
					load( new InputSource( new EomInputStream( f, f.get_size() ) ), null );
				}
				catch ( Exception ex )
				{
				}
			}
		}
		else if ( path != null )
		{
			try
			{
				load( new InputSource( path ), null );
			}
			catch ( Exception ex )
			{
			}
		}
	}

	/**
	 * One shared visited set means each type is merged once, with supertypes handled before the
	 * types below them by recursion.
	 */
	void inheritAttributes()
	{
		HashSet visited = new HashSet();
		for ( Iterator it = webTypesMap.values().iterator(); it.hasNext(); )
		{
			WebTypeImpl wt = (WebTypeImpl) it.next();
			if ( wt != null )
				wt.inheritAttributes( visited );
		}
	}

	/**
	 * Must run after inheritAttributes so that item types already carry their inherited templates.
	 */
	void fixupZonesTemplates()
	{
		HashSet visited = new HashSet();
		for ( Iterator it = webTypesMap.values().iterator(); it.hasNext(); )
		{
			WebTypeImpl wt = (WebTypeImpl) it.next();
			if ( wt != null )
				wt.fixupZonesTemplates( visited );
		}
	}

	/**
	 * Each call creates a fresh handler but adds to the existing maps instead of replacing them. A
	 * fatal parse error reaches the catch, which logs it and skips both post-processing steps.
	 */
	public void load( InputSource is, EntityResolver er ) throws Exception
	{
		try
		{
			XMLReader xr = XMLReaderFactory.createXMLReader();
			if ( xr != null )
			{
				ContentH h = new ContentH();
				xr.setContentHandler( h );
				xr.setErrorHandler( h );
				if ( er != null )
					xr.setEntityResolver( er );
				xr.parse( is );
				inheritAttributes();
				fixupZonesTemplates();
			}
		}
		catch ( Exception ex )
		{
			log.error( "", ex );
		}
	}

	public WebType getType( String typeName )
	{
		return (WebType) webTypesMap.get( typeName );
	}
	
	/**
	 * Tries the name first, then the repository type. The closing lookup repeats the name lookup,
	 * so for a null or empty name it returns whatever the map holds under that key, if anything.
	 */
	public WebType getType( String typeName, String eomType )
	{
		WebType t = null;
		if ( typeName != null && typeName.length() > 0 )
			if ( ( t = (WebType) webTypesMap.get( typeName ) ) != null )
				return t;
		if ( eomType != null && eomType.length() > 0 )
			if ( ( t = eomTypesMap.get(eomType) ) != null )
				return t;
		return (WebType) webTypesMap.get( typeName );
	}
	
	public WebType getTypeFromEomType( String eomType )
	{
		return eomTypesMap.get(eomType);
	}
	
	public WebType getTypeUsingMetadata( String userMetadata, String eomType )
	{
		return getWebType( userMetadata, eomType );
	}
	
	public WebType getTypeUsingMetadata( Document userMetadata, String eomType )
	{
		return getWebType( userMetadata, eomType );
	}
	
	public WebType getTypeUsingMetadata( String userMetadata )
	{
		return getWebType( userMetadata, (String)null );
	}
	
	public WebType getTypeUsingMetadata( Document userMetadata )
	{
		return getWebType( userMetadata, null );
	}

	public WebType getWebType( String _userMetadata )
	{
		return getWebType( _userMetadata, (String)null );
	}
	
	public WebType getWebType( Document userMetadata )
	{
		return getWebType( userMetadata, null );
	}
	
	public WebType getWebType( Metadata userMetadata )
	{
		return getWebType( userMetadata.getDocument(), null );
	}

	/**
	 * typeName is never assigned here. If the metadata string is empty or cannot be turned into
	 * Metadata, only eomType is used.
	 */
	public WebType getWebType( String _userMetadata, String eomType )
	{
		String typeName = null;
		if ( _userMetadata != null && _userMetadata.length() > 0 )
		{
			Metadata userMetadata = MetadataImpl.create( _userMetadata, null );
			if ( userMetadata != null )
				return getWebType( userMetadata.getDocument(), eomType );
		}
		return getType( typeName, eomType );
	}
	
	/**
	 * Compiles the XPath on every call and takes the trimmed text of the first matching node as
	 * the type name. Any failure leaves the name null, so resolution falls back to eomType.
	 */
	public WebType getWebType( Document userMetadata, String eomType )
	{
		String typeName = null;
		if ( webTypeXPath != null )
		{
			try
			{
				Node n;
				DOMXPath dxp = new DOMXPath( webTypeXPath );
				if ( ( n = (Node) dxp.selectSingleNode( userMetadata ) ) != null )
					typeName = Dom.getTrimmedChildText( n );
			}
			catch ( Exception ex )
			{
			}
		}
		return getType( typeName, eomType );
	}

	public String getWebTypeXPath()
	{
		return webTypeXPath;
	}

	/**
	 * The same object can appear more than once, for example the root type under "WebObject" and
	 * again under "*".
	 */
	public WebType[] getWebTypes()
	{
		return (WebTypeImpl[]) webTypesMap.values().toArray( new WebTypeImpl[webTypesMap.size()] );
	}

	/**
	 * Tracks nesting depth in st. The root element is at depth 0, its children (such as
	 * webTypeXPath) at 1, type and top-level zone elements at 2, their children at 3, and children
	 * of a zone inside a type at 4.
	 */
	class ContentH extends DefaultHandler
	{

		/**
		 * Holds the number of currently open elements. At startElement, and after the decrement in
		 * endElement, it equals the depth of the element being handled.
		 */
		int st = 0;
		StringBuffer sb = new StringBuffer();
		/**
		 * These lists collect the parts of the type or zone currently open and are cleared when
		 * that element closes.
		 */
		ArrayList zonesAL = new ArrayList();
		ArrayList supertypesAL = new ArrayList();
		ArrayList zoneTemplatesAL = new ArrayList();
		ArrayList templatesAL = new ArrayList();
		ArrayList<UrlParam> uplist = new ArrayList<UrlParam>();
		ArrayList<String> eomTypesAL = new ArrayList<String>();
		WebTypeImpl rootType;
		WebTypeImpl webTypeImpl;
		WebZoneTypeImpl webZoneTypeImpl;
		/**
		 * Holds objects created for names used before their definition. Definitions fill them in
		 * place, and any left over are moved into the public maps when the root closes.
		 */
		HashMap undefinedTypesMap = new HashMap();
		HashMap undefinedZonesMap = new HashMap();
		/**
		 * Keeps each supertype name once per type.
		 */
		HashSet superset = new HashSet();
		/**
		 * The property node of the innermost open element.
		 */
		PropertyImpl prop;

		/**
		 * "*" is also an alias for the root type. Its entry stays in place unless a type named "*"
		 * is defined, so the root type usually ends up in webTypesMap under two keys.
		 */
		ContentH()
		{
			rootType = new WebTypeImpl( null );
			rootType.name = "WebObject";

			undefinedTypesMap.put( rootType.name, rootType );
			undefinedTypesMap.put( "*", rootType );

		}

		WebTypeImpl getType( String id )
		{
			WebTypeImpl wt;
			if ( ( wt = (WebTypeImpl) webTypesMap.get( id ) ) == null )
			{
				if ( ( wt = (WebTypeImpl) undefinedTypesMap.get( id ) ) == null )
				{
					wt = new WebTypeImpl( null );
					wt.name = id;
					undefinedTypesMap.put( id, wt );
				}
			}
			return wt;
		}

		/**
		 * A placeholder zone has no id until its defining element is seen.
		 */
		WebZoneTypeImpl getZone( String id )
		{
			WebZoneTypeImpl wz;
			if ( ( wz = (WebZoneTypeImpl) webZoneTypesMap.get( id ) ) == null )
			{
				if ( ( wz = (WebZoneTypeImpl) undefinedZonesMap.get( id ) ) == null )
				{
					wz = new WebZoneTypeImpl( null );
					undefinedZonesMap.put( id, wz );
				}
			}
			return wz;
		}

		public void characters( char[] ch, int start, int length )
		{
			sb.append( ch, start, length );
		}

		public void startElement( String namespaceURI, String localName, String qName, Attributes atts )
		{
			// Clearing here means a parent element only keeps the text that comes after its last
			// child.
			sb.setLength( 0 );
			
			// Every element becomes a property node attached to its parent, which builds a tree
			// that mirrors the document.
			PropertyImpl childprop = new PropertyImpl( qName, prop, atts );
			if ( prop != null )
				prop.addProperty( childprop );
			prop = childprop;

			if ( st == 2 && qName.equals( "type" ) )
			{
				webTypeImpl = new WebTypeImpl( prop );
			}
			else if ( ( st == 2 || st == 3 ) && qName.equals( "zone" ) )
			{
				webZoneTypeImpl = new WebZoneTypeImpl( prop );
				webZoneTypeImpl.id = atts.getValue( "id" );
				String ref;
				// A zone with ref and no id reuses the named zone, or a placeholder for it.
				// Nulling the current zone makes any child elements of the ref element be ignored.
				if ( webZoneTypeImpl.id == null && ( ref = atts.getValue( "ref" ) ) != null )
				{
					zonesAL.add( getZone( ref ) );
					webZoneTypeImpl = null;
				}
				else if ( webZoneTypeImpl.id != null )
				{
					// Fills an existing placeholder so that earlier ref users share this
					// definition.
					WebZoneTypeImpl wz = (WebZoneTypeImpl) undefinedZonesMap.get( webZoneTypeImpl.id );
					if ( wz != null )
					{
						undefinedZonesMap.remove( webZoneTypeImpl.id );
						wz.id = webZoneTypeImpl.id;
						wz.prop = webZoneTypeImpl.prop;
						webZoneTypeImpl = wz;
					}
					webZoneTypesMap.put( webZoneTypeImpl.id, webZoneTypeImpl );
				}
			}
			else if ( qName.equals( "template" ) )
			{
				WebTypeTemplateImpl t = new WebTypeTemplateImpl( prop );
				t.name = atts.getValue( "name" );
				t.scope = atts.getValue( "scope" );
				t.path = atts.getValue( "path" );
				t.jspPath = atts.getValue( "jspPath" );
				// Inside a zone (depth 3 for a top-level zone, 4 for an inline one) the template
				// belongs to the zone; otherwise, at depth 3 inside a type, it belongs to the
				// type.
				if ( ( st == 3 || st == 4 ) && webZoneTypeImpl != null )
				{
					zoneTemplatesAL.add( t );
				}
				else if ( st == 3 && webTypeImpl != null )
				{
					templatesAL.add( t );
				}
				String def = atts.getValue( "default" );
				if ( def != null )
				{
					// "true" or "yes" in any letter case marks the template as default. Only an
					// unscoped or "item" template becomes the owner's default, and a later one
					// replaces an earlier one.
					if ( def.equalsIgnoreCase( "true" ) || def.equalsIgnoreCase( "yes" ) )
					{
						t.defaultFlag = true;
						if ( t.scope == null || "item".equals(t.scope) )
						{
							if ( ( st == 3 || st == 4 ) && webZoneTypeImpl != null )
							{
								webZoneTypeImpl.defaultTemplate = t;
							}
							else if ( st == 3 && webTypeImpl != null )
							{
								webTypeImpl.defaultTemplate = t;
							}
						}
					}
				}
			}
			else if ( st == 3 && qName.equals("urlStory") )
			{
				webTypeImpl.urlStoryTemplate = atts.getValue("template");
				webTypeImpl.urlStoryXpAnchor = atts.getValue("xpAnchor");				
			}
			else if ( st == 3 && qName.equals("urlParam") )
			{
				uplist.add( new UrlParam( atts.getValue("name") ) );				
			}

			// Incremented only after all the checks above, so they see the parent's depth.
			st++;
		}

		public void endElement( String namespaceURI, String localName, String qName )
		{
			// Decremented first so that st matches the value seen in startElement for this same
			// element.
			st--;
			String s = sb.toString().trim();
			sb.setLength( 0 );

			if ( s.length() > 0 )
				prop.addText(s);
			// Moves back to the parent node; this needs every start to be paired with an end.
			prop = prop.getParentImpl();
			
			// At depth 3 a name belongs to the open type, or, when no type is open, to a top-level
			// zone.
			if ( st == 3 && qName.equals( "name" ) )
			{
				if ( webTypeImpl != null )
				{
					webTypeImpl.name = s;
					WebTypeImpl wt = (WebTypeImpl) undefinedTypesMap.get( s );
					if ( wt != null )
					{
						undefinedTypesMap.remove( s );
						// From here on the placeholder itself is the object being built.
						webTypeImpl = wt.shallowCopyFrom( webTypeImpl );
					}
					webTypesMap.put( webTypeImpl.name, webTypeImpl );
				}
				else if ( webZoneTypeImpl != null )
				{
					webZoneTypeImpl.name = s;
				}
			}
			else if ( st == 3 && qName.equals( "subtypeof" ) )
			{
				if ( !superset.contains( s ) )
				{
					superset.add( s );
					supertypesAL.add( getType( s ) );
				}
			}
			else if ( st == 3 && qName.equals( "eomType" ) )
			{
				if ( s.length() > 0 )
				{
					eomTypesAL.add( s );
				}
			}
			else if ( st == 4 && qName.equals( "name" ) )
			{
				if ( webZoneTypeImpl != null )
				{
					webZoneTypeImpl.name = s;
				}
			}
			else if ( ( st == 3 || st == 4 ) && qName.equals( "minCount" ) )
			{
				if ( webZoneTypeImpl != null )
				{
					try
					{
						webZoneTypeImpl.minCount = Integer.parseInt( s );
					}
					catch ( Exception ex )
					{
					}
				}
			}
			else if ( ( st == 3 || st == 4 ) && qName.equals( "maxCount" ) )
			{
				if ( webZoneTypeImpl != null )
				{
					try
					{
						webZoneTypeImpl.maxCount = Integer.parseInt( s );
					}
					catch ( Exception ex )
					{
					}
				}
			}
			else if ( ( st == 3 || st == 4 ) && qName.equals( "itemType" ) )
			{
				if ( webZoneTypeImpl != null )
				{
					webZoneTypeImpl.itemType = getType( s );
				}
			}
			else if ( st == 2 && qName.equals( "type" ) )
			{
				// Every type gets the root type as its last supertype unless it names it, or "*",
				// explicitly, so the supertypes list is never empty at this point.
				if ( !superset.contains( rootType.name ) && !superset.contains("*") )
					supertypesAL.add( rootType );
				if ( supertypesAL.size() > 0 )
				{
					supertypesAL.toArray( webTypeImpl.supertypes = new WebTypeImpl[supertypesAL.size()] );
					supertypesAL.clear();
					superset.clear();
				}
				if ( zonesAL.size() > 0 )
				{
					zonesAL.toArray( webTypeImpl.zones = new WebZoneTypeImpl[zonesAL.size()] );
					zonesAL.clear();
				}
				if ( templatesAL.size() > 0 )
				{
					templatesAL.toArray( webTypeImpl.templates = new WebTypeTemplateImpl[templatesAL.size()] );
					templatesAL.clear();
				}
				if ( uplist.size() > 0 )
				{
					uplist.toArray( webTypeImpl.urlParams = new UrlParam[uplist.size()] );
					uplist.clear();
				}
				if ( eomTypesAL.size() > 0 )
				{
					eomTypesAL.toArray( webTypeImpl.eomTypes = new String[eomTypesAL.size()] );
					eomTypesAL.clear();
					// Registers each repository type this type declares.
					for ( String et : webTypeImpl.eomTypes )
						eomTypesMap.put(et, webTypeImpl);
				}
				webTypeImpl = null;
			}
			else if ( ( st == 2 || st == 3 ) && qName.equals( "zone" ) )
			{
				if ( webZoneTypeImpl != null )
				{
					if ( zoneTemplatesAL.size() > 0 )
					{
						zoneTemplatesAL.toArray( webZoneTypeImpl.templates = new WebTypeTemplateImpl[zoneTemplatesAL.size()] );
						zoneTemplatesAL.clear();
					}
					// Only an inline zone, at depth 3, is attached to the current type. A
					// top-level zone is reachable only through webZoneTypesMap and ref.
					if ( st == 3 )
					{
						zonesAL.add( webZoneTypeImpl );
					}
					webZoneTypeImpl = null;
				}
			}
			else if ( st == 1 && qName.equals( "webTypeXPath" ) )
			{
				webTypeXPath = s;
			}
			else if ( st == 0 )
			{
				Set set;
				Iterator it;
				Map.Entry entry;
					
				set = undefinedTypesMap.entrySet();
				it = set.iterator();
				while (it.hasNext())
				{
				    entry = (Map.Entry) it.next();
					webTypesMap.put( entry.getKey(), entry.getValue() );
				}

				set = undefinedZonesMap.entrySet();
				it = set.iterator();
				while (it.hasNext())
				{
				    entry = (Map.Entry) it.next();
					webZoneTypesMap.put( entry.getKey(), entry.getValue() );
				}
			}
		}

		/**
		 * Warnings and recoverable errors only print the line number and parsing continues. A
		 * fatal error is rethrown and stops the parse.
		 */
		public void warning( SAXParseException ex ) throws SAXException
		{
			System.err.println( " line: " + ex.getLineNumber() );
		}

		public void error( SAXParseException ex ) throws SAXException
		{
			System.err.println( " line: " + ex.getLineNumber() );
		}

		public void fatalError( SAXParseException ex ) throws SAXException
		{
			throw new SAXException( ex + " line: " + ex.getLineNumber() );
		}
	}
	
	private static class Pdval
	{
		Property prop;
		int depth;
		
		public Pdval(Property prop, int depth)
		{
			this.prop = prop;
			this.depth = depth;
		}
	}
}
