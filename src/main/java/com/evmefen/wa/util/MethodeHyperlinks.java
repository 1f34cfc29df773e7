/*
 * Forwards each call unchanged to the matching static method of DtxCache, so EmDtdExt expiry
 * checks, lookups, registration and loading by path all go through that cache; this class holds no
 * state of its own.
 */
package com.evmefen.wa.util;

import com.evmefen.dtx.DtxCache;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MethodeHyperlinks {

    public static boolean isExpired(String emDtxPath, long emDtxLastModified) {
        return DtxCache.isExpired(emDtxPath, emDtxLastModified);
    }

    public static EmDtdExt getEmDtxExt(String emDtxPath) {
        return DtxCache.getEmDtxExt(emDtxPath);
    }

    public static void addEmDtdExt(String path, EmDtdExt dtx) {
        DtxCache.addEmDtdExt(path, dtx);
    }

    public static EmDtdExt addEmDtdExt(String path, long lastModified, InputSource is, EntityResolver entityResolver) {
        return DtxCache.addEmDtdExt(path, lastModified, is, entityResolver);
    }

    public static EmDtdExt loadEmDtdExt(String path, long lastModified, InputSource is, EntityResolver entityResolver) {
        return DtxCache.loadEmDtdExt(path, lastModified, is, entityResolver);
    }

}
