/*
 * Keeps a process-wide cache of EmDtdExt objects keyed by path, with every access synchronized on
 * the map. getEmDtdExt finds the EM-dtdExt processing instruction among a document's top-level
 * nodes and resolves its URL against the document's base. It then returns the cached entry, or
 * reads the file from EomDb, parses it and caches it. isExpired compares a cached entry's
 * modification time with a given one.
 */
package com.evmefen.dtx;

import com.evmefen.eom.EomEntityResolver;
import com.evmefen.wa.util.EmDtdExt;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.MethodeURL;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DtxCache  {

	private static final Logger	log = Logger.getLogger( DtxCache.class );

	/**
	 * Entries are only added or replaced here, never removed.
	 */
	private static HashMap cache = new HashMap();

	
	/**
	 * Restituisce true se il dtx non è in cache oppure se quello in cache
	 * è più vecchio di emDtxLastModified
	 * 
	 * @param emDtxPath file path methode
	 * @param emDtxLastModified data di modifica da confrontare
	 */
	public static boolean isExpired(String emDtxPath, long emDtxLastModified) {
		// Equal times count as current: if the cached time is 100, asking with 100 gives false and
		// asking with 101 gives true.
		synchronized ( cache ) {
			EmDtdExt dtx;
			if ((dtx = (EmDtdExt)cache.get(emDtxPath)) != null
			   && dtx.getLastModified() >= emDtxLastModified) return false;
		}
		return true;
	} 

	public static EmDtdExt	getEmDtxExt (String path ) {
		synchronized (cache) {
			return (EmDtdExt) cache.get (path);
		}
	}
	public static void	 addEmDtdExt (String path, EmDtdExt obj) {
		synchronized (cache) {
			cache.put (path, obj);
		}
	}
	/**
	 * The entry is cached only if loading succeeds; a null return means nothing was stored.
	 */
	public static EmDtdExt addEmDtdExt
	(
		String path, long lastModified, InputSource is, EntityResolver er
	) {
		EmDtdExt dtx =loadEmDtdExt (path, lastModified, is, er);
		if ( dtx != null )
			addEmDtdExt (path, dtx);
		return dtx;
	}
	
	public static EmDtdExt loadEmDtdExt
	(
		String path, long lastModified, InputSource is, EntityResolver er
	) {
		// A parse failure is logged and yields null.
		EmDtdExt		dtx = null;
		try {
			dtx = new EmDtdExt (is, path, lastModified, er);
		}
		catch(Exception ex) {
			log.error("loadEmDtdExt: "+ ex);
		}
		return dtx;
	}
	
	
	/**
	 * Ricerca l'istruzione xml processing che indica il file con il dtx
	 * Dopo di che lo carica e torna l'oggetto dtx.
	 */
	public static EmDtdExt getEmDtdExt(Document doc, MethodeURL documentBaseURI, EomDb db){

		EmDtdExt dtx = null;

		if ( doc != null ) {
			// Only the document's direct children are scanned, so a processing instruction inside
			// the root element is ignored.
			for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
					ProcessingInstruction pi = (ProcessingInstruction)n;
					if (pi.getTarget().equals("EM-dtdExt")) {
						String data = pi.getData();
						try {
							MethodeURL methodeUrl = new MethodeURL( data );
							if (documentBaseURI != null) methodeUrl = new MethodeURL (methodeUrl.resolve (documentBaseURI));
							// The path of the resolved URL is the cache key.
							String path = methodeUrl.getPath();
							// A cached entry is returned without any modification-time check;
							// isExpired does that check separately.
							if ((dtx = getEmDtxExt( path )) == null) {
								EomDbObject dbObject = new EomDbObject( db, methodeUrl );
								if (dbObject.isValid()) {
									// The EOM modification time becomes the entry's lastModified,
									// which isExpired compares.
									long lm = dbObject.getEomObject().get_modification_time();
									dtx = addEmDtdExt(
											path,
											lm,
											new InputSource( new ByteArrayInputStream( dbObject.readContent() ) ),
											new EomEntityResolver( db )
									);
								}
							}
							// Reached when the object is invalid or loading failed, and also after
							// a cache miss that could not be filled.
							if (dtx == null) {
								log.error("dtx file not found: " + data);
							}
						}
						catch (Exception ex) {
							log.error("processingInstruction: ", ex);
						}
						// Only the first EM-dtdExt instruction is used, even if loading it failed.
						break;
					}
				}
			}	
		}
				
		return dtx;
	}

}
