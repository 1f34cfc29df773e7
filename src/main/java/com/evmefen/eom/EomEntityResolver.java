/*
 * Resolves XML external entities for a SAX parser by loading their bytes from the repository
 * through EomDb, using the path part of the system identifier. Content fetched for a system
 * identifier is cached in a map. Later requests for the same identifier are then served from
 * memory without another repository call. When a fetch fails, the ignoreUnresolvedEntities flag
 * chooses between aborting the parse and substituting an empty entity.
 */
package com.evmefen.eom;

import EOM.PermissionDenied;
import EOM.Session;

import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.URI;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EomEntityResolver implements EntityResolver
{
    private static final Logger log = Logger.getLogger(EomEntityResolver.class);
    private EomDb eomDb;
    /**
     * Cache keyed by the full system identifier, not by the derived path, so two identifiers with
     * the same path are fetched and stored separately; guarded by synchronizing on the map itself.
     */
    private Map<String, byte[]> entities = new HashMap<String, byte[]>();
    /**
     * Defaults to false in the constructors that do not take it, so there a failed fetch aborts
     * the parse.
     */
    private boolean ignoreUnresolvedEntities;
    
    public EomEntityResolver(EomDb eomDb) {
        super();
        this.eomDb = eomDb;
    }

    public EomEntityResolver(EomDb eomDb, boolean ignoreUnresolvedEntities) {
        super();
        this.eomDb = eomDb;
        this.ignoreUnresolvedEntities = ignoreUnresolvedEntities;
    }

    public EomEntityResolver(Session session) {
        super();
        this.eomDb = new EomDb(session);
    }

    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        // The lock is released before the repository fetch, so two threads missing the same
        // identifier may both fetch it, and the later put replaces the earlier one.
        synchronized(entities) {
            byte[] buf;
            if ((buf = entities.get(systemId)) != null) {
                InputSource is = new InputSource(new ByteArrayInputStream(buf));
                is.setSystemId(systemId);
                return is;
            }
        }
        String path;
        // If the identifier cannot be parsed as a URI, the raw system identifier is used as the
        // repository path.
        try {
            path = new URI(systemId).getPath();
        }
        catch (Exception e) {
            path = systemId;
        }
        if (log.isDebugEnabled())
            log.debug("resolveEntity (publicId, systemId, path): " + publicId + ", " + systemId + ", " + path);
        if (eomDb != null) {
            try {
                byte[] buf = eomDb.getContentByPath(path);
                // Missing content becomes an empty entity and is cached as such, so the repository
                // is not asked again for that identifier.
                if (buf == null)
                    buf = new byte[0];
                synchronized(entities) {
                    entities.put(systemId, buf);
                }
                InputSource is = new InputSource(new ByteArrayInputStream(buf));
                is.setSystemId(systemId);
                return is;
            }
            catch (PermissionDenied ex) {
                log.error(ex);
                if (!ignoreUnresolvedEntities)
                    throw new SAXException(ex);
            }
            catch (Exception ex) {
                log.error(ex);
                if (!ignoreUnresolvedEntities)
                    throw new SAXException(ex);
            }
            // Reached only when a failure is being ignored; this empty source has no system
            // identifier and is not cached, so the next request retries the fetch.
            return new InputSource(new ByteArrayInputStream(new byte[0]));
        }
        throw new SAXException("no EomDb session");
    }
}
