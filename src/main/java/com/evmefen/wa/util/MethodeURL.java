package com.evmefen.wa.util;

/**
 * This class is designed to manage a Methode URL whose item ids and
 * formatting options are carried as query params.
 * */
public class MethodeURL extends URI {
	
    /** 'id' query param name contains the external content item id */
    public static final String	ID					= "id";

    /** 'eomid' query param name contains the methode content item id (LOID) */
    public static final String	EOMID					= "eomid";
	
    /** 'uuid' query param name contains the methode content item uuid */
    public static final String	UUID					= "uuid";
	
	/** 'fa' query param name contains the format alias */
    public static final String	FORMAT_ALIAS			= "fa";
	
	/** 'f' query param name is used in Component method URL type to denote a particular formatting */
    public static final String	FORMAT					= "f";
    
    /** 'source' query param is used in Component method URL type to enable/disable the source mode */
    public static final String	SOURCE					= "source";

	/** 'vn' query param is used set the Version Number that we are interested on */
    public static final String	VERSION_NUMBER			= "vn";
    
    /** 'sf' query param is used to define additional data to identify an external content item (i.e. destination channel id) */
    public static final String	SPECIAL_FOLDER			= "sf";
    
    /** 'lt' query param is used to identify the link type of an external content item */
    public static final String	LT					= "lt";
    
    /** 'xp' query param name */
    public static final String	XP					= "xp";

	/**
	 * Create new empty url.
	 * */
	public MethodeURL() { super(); }
	
	/**
	 * create new url from string
	 * @param url the input url 
	 */
	public MethodeURL( String url ) { super( url ); }
	
	/**
	 * create new url from a given sample URI
	 * @param uri the input url
	 */
	public MethodeURL( URI uri ) { super(uri); }
	
	//----- id -----/
	
    /**
	 * if this url represents a Methode url 
	 * (the ID is accessible by querying the eomid string param) 
	 * then this function returns its value
     * 
     * @return the LOID in string form (base64), null if URL has no eomid query param in URL
     */
	public String getLoid() {
		// Any exception from getQueryParam is swallowed and turned into null, so callers cannot
		// tell a missing eomid from a failed lookup.
		try {
			return getQueryParam( EOMID );
		} catch ( Exception ex ) {}
		return null;
	}

    /**
	 * set a methode url LOID in string form (base64)
	 * 
     * @param loid url LOID in string form (base64)
     */
	public void setLoid( String loid ) {
		try {
			// Failures are ignored, so the caller gets no signal when the eomid param could not be
			// set.
			setQueryParam( EOMID, loid );
		} catch ( Exception ex ) {}
	}

    /**
	 * if this url represents a Methode url 
	 * (the ID is accessible by querying the eomid string param) 
	 * then this function returns its value
     * 
     * @return the LOID in byte array form
     */
	public byte[] getLoidArray() {
		String id;
		try {
			// A missing eomid returns null before EomDb is called; a value EomDb cannot
			// deserialise also ends as null through the catch.
			if ( (id = getQueryParam( EOMID )) == null ) return null;
			return EomDb.deserialiseLoid( id );
		
		} catch ( Exception ex ) {}
		return null;
	}
	
    /**
	 * set a methode url LOID in byte array form
	 * 
     * @param loid url LOID in byte[] form
     */
	public void setLoidArray( byte[] loid ) {
		try {
			// A null array is passed through as a null value, the same call removeVersionNumber
			// uses to drop a param, instead of being serialised.
			if ( loid != null ) setQueryParam( EOMID, EomDb.serialiseLoid( loid ) );
			else setQueryParam( EOMID, null );
		} catch ( Exception ex ) {}
	}
	
    /**
	 * if this url represents a Methode url 
	 * (the UUID is accessible by querying the uuid string param) 
	 * then this function returns its value
     * 
     * @return the UUID in String form
     */
	public String getUuid() {
		try {
			return getQueryParam( UUID );
		} catch ( Exception ex ) {}
		return null;
	}

    /**
	 * set a methode url UUID in string form
	 * 
     * @param uuid url UUID in string form
     */
	public void setUuid( String uuid ) {
		try {
			setQueryParam( UUID, uuid );
		} catch ( Exception ex ) {}
	}

    /**
	 * if this url represents a Methode url 
	 * (the UUID is accessible by querying the uuid string param) 
	 * then this function returns its value
     * 
     * @return the UUID in byte array form
     */
	public byte[] getUuidArray() {
		String id;
		try {
			// Same rule as getLoidArray: a missing or undecodable uuid gives null.
			if ( (id = getQueryParam( UUID )) == null ) return null;
			return EomDb.deserialiseUuid( id );
		
		} catch ( Exception ex ) {}
		return null;
	}
	
    /**
	 * set a methode url UUID in byte array form
	 * 
     * @param uuid url UUID in byte[] form
     */
	public void setUuidArray( byte[] uuid ) {
		try {
			// A null array is passed through as a null value rather than serialised.
			if ( uuid != null ) setQueryParam( UUID, EomDb.serialiseUuid( uuid ) );
			else setQueryParam( UUID, null );
		} catch ( Exception ex ) {}
	}
	
	//----- fa -----/
	
	/**
	 * if this url represents a Methode url for a resized picture 
	 * (the formatter is accessible by querying the fa string param)
	 * @return formatter name if it exists, otherwise null
	 */
	public String getFormatAlias() {
		try {
			return getQueryParam( FORMAT_ALIAS );
		} catch ( Exception ex ) {}
		return null;
	}
	
	/**
	 * set the format alias of a Methode url for a resized picture 
	 * (the fa string param)
	 * @param fa the format alias
	 */
	public void setFormatAlias( String fa ) {
		try {
			setQueryParam( FORMAT_ALIAS, fa );
		} catch ( Exception ex ) {}
	}
	
	/**
	 * helper function that setup the url for a low resolution picture
	 */
	public void setLowresFormatAlias() {
		try {
			// Overwrites any existing fa value with the fixed alias "lowres".
			setQueryParam( FORMAT_ALIAS, "lowres" );
		} catch ( Exception ex ) {}
	}
	
	/**
	 * helper function that setup the url for a thumbnail resolution picture
	 */
	public void setThumbnailFormatAlias() {
		try {
			// Overwrites any existing fa value with the fixed alias "thumbnail".
			setQueryParam( FORMAT_ALIAS, "thumbnail" );
		} catch ( Exception ex ) {}
	}

	//----- f -----/
	
	/**
	 * if this url represents a Methode url for a resized picture 
	 * (the formatter is accessible by querying the f string param)
	 * @return formatter name if it exists, otherwise null
	 */
	public String getFormat() {
		
		try {
			return getQueryParam( FORMAT );
		} catch ( Exception ex ) {}
		return null;
	}
	
	/**
	 * if this url represents a Methode url for a resized picture 
	 * (the formatter is accessible by querying the f string param)
	 */
	public void setFormat( String f ) {
		try {
			setQueryParam( FORMAT, f );
		} catch ( Exception ex ) {}
	}
	
	//----- vn -----/
	
	/**
	 * if this url represents a Methode url for a particular version
	 * of content (the vn string param is available).
	 * @return true if the query param vn is present, false otherwise
	 */
	public boolean hasVersionNumber() {
		try {
			// Checks presence only: "vn=abc" counts as present here while getVersionNumber returns
			// -1 for it.
			return (getQueryParam( VERSION_NUMBER ) != null);
		} catch ( Exception ex ) {}
		return false;
	}
	
	/**
	 * retrieve the version number specified into this url
	 * @return the version number found into this url. -1 if none
	 */
	public int getVersionNumber() {
		// -1 covers both "no vn" and "vn not an integer", and also an explicit "vn=-1", so the
		// three cannot be told apart from the result.
		int vn = -1;
		try {
			String s = getQueryParam( VERSION_NUMBER );
			if ( s != null ) try { vn = Integer.parseInt(s); } catch ( Exception ex ) {}
		} catch ( Exception ex ) {}
		return vn;
	}
	
	/**
	 * set the version number to be included into
	 * this URL.
	 * @param vn the version number to be set
	 */
	public void setVersionNumber( int vn ) {
		try {
			// Any int is written as decimal text, negatives included, e.g. -1 becomes "-1".
			setQueryParam( VERSION_NUMBER, Integer.toString(vn) );
		} catch ( Exception ex ) {}
	}
	
	/**
	 * remove the Version Number from this URL
	 */
	public void removeVersionNumber() {
		try {
			setQueryParam( VERSION_NUMBER, null );
		} catch ( Exception ex ) {}
	}

	//----- SourceMode -----/
	
	/**
	 * return if the "Source Mode" is enable or not
	 */
	public boolean getSourceMode() {
		try {
			String s = getQueryParam( SOURCE );
			if ( s == null ) return false;
			// Only "0" and "false" disable, ignoring case and surrounding spaces: " FALSE " reads
			// as false, while "yes" or "2" read as true.
			s = s.trim().toLowerCase();
			return !(s.equals("0") || s.equals("false"));
		} catch ( Exception ex ) {}
		return false;
	}
	
	/**
	 * enable or disable the "Source Mode"
	 */
	public void setSourceMode( boolean sourceMode ) {
		try {
			// Enabling writes "1"; disabling removes the param rather than writing "0", and both
			// absent and "0" read back as false.
			if ( sourceMode ) setQueryParam( SOURCE, "1" );
			else removeQueryParam( SOURCE );
		} catch ( Exception ex ) {}
	}

    /**
	 * return a detail used to identify an external content item
	 * (i.e. destination channel id)
     * 
     * @return the special folder value, null if none
     */
	public String getSpecialFolder() {
		try {
			return getQueryParam( SPECIAL_FOLDER );
		} catch ( Exception ex ) {}
		return null;
	}
	
    /**
	 * define a detail used to identify an external content item
	 * (i.e. destination channel id)
	 * 
     * @param specialFolder the special folder value
     */
	public void setSpecialFolder( String specialFolder ) {
		try {
			setQueryParam( SPECIAL_FOLDER, specialFolder );
		} catch ( Exception ex ) {}
	}		
	
	//----- id -----/
	
	/**
	 * test if this URL represent a MethodeURL reference to an external
	 * content item (id param = samId)
	 * @return true if param id is present and there is no reference to another server,
	 * false also if the URL is not hierarchical
	 */
	public boolean isExternalContentItemURL() {
		try {
			return hasQueryParam( ID ) && !hasScheme() && !hasAuthority();
		} catch ( NotHierachicalException ex ) {
			return false;
		}
	}

	/**
	 * test if this URL represent a MethodeURL reference to an external
	 * content item (id param = samId) without LinkType (lt)
	 * @return true if param id is present, lt is absent and there is no reference to another server,
	 * false also if the URL is not hierarchical
	 */
	public boolean isExternalContentItemIgnorableURL() {
		try {
			// Same test as isExternalContentItemURL, with the extra requirement that no lt param
			// is present.
			return hasQueryParam( ID ) && !hasQueryParam( LT ) && !hasScheme() && !hasAuthority();
		} catch ( NotHierachicalException ex ) {
			return false;
		}
	}

	/**
	 * test if this URL is a direct link to a copy located into a channel
	 * (a relative path made of exactly two segments)
	 * @return true if this is a channel copy url
	 */
	public boolean isChannelCopyExternalContentItemURL() {
		// path[0] must not be '/', so absolute paths are rejected before counting. The loop then
		// starts at index 1 because index 0 is already known not to be '/'.
		if ( isExternalContentItemURL() && path != null && path.length > 0 && path[0] != '/' ) {
			int count = 0;
			// Stops as soon as a second '/' is seen. Examples: "chan/item" is true; "a/b/c",
			// "a//b", "chan/" and "chan" are false.
			for ( int i=1; i<path.length; i++ ) if ( path[i] == '/' && ++count > 1 ) return false;
			return (count == 1 && path[path.length-1] != '/');
		
		} else return false;
	}
}
