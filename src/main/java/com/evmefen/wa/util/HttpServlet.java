/*
 * Derives paths, URLs, query parameters and the client address from a servlet request.
 * getContextRelativePath builds on getPath, and replaceURLPath rebuilds the request URL with a new
 * path.
 */
package com.evmefen.wa.util;

import javax.servlet.http.HttpServletRequest;

public class HttpServlet {

    public static String getPath(HttpServletRequest req) {
        String s = req.getRequestURI();
        char[] chars = s.toCharArray();
        for (int j = 0, len = chars.length; j < len; j++) {
            // Each character is cut to its low 8 bits, so U+00E9 is kept but U+0101 becomes
            // U+0001.
            chars[j] &= 0xff;
        }
        return new String(chars);
    }

    public static String getContextRelativePath(HttpServletRequest req) {
        return getContextRelativePath(req, null);
    }

    public static String getContextRelativePath(HttpServletRequest req, String path) {
        if (path == null) {
            path = getPath(req);
        }
        String ctxpath = req.getContextPath();
        // A null or empty context path leaves the path unchanged; with context "/app", the path
        // "/app/x" gives "/x".
        return ctxpath != null && ctxpath.length() > 0 && path.startsWith(ctxpath)
                ? path.substring(ctxpath.length())
                : path;
    }

    public static String getContextURL(HttpServletRequest req) {
        StringBuffer sb = new StringBuffer();
        sb.append(req.getScheme());
        sb.append("://");
        sb.append(req.getServerName());
        int port = req.getServerPort();
        if (port != 80) {
            sb.append(':');
            sb.append(req.getServerPort());
        }
        sb.append(req.getContextPath());
        return sb.toString();
    }

    public static String getURL(HttpServletRequest req) {
        return req.getRequestURL().toString();
    }

    public static StringBuffer getFullURL(HttpServletRequest req, StringBuffer sb) {
        sb.append(req.getRequestURL());
        String qs;
        if((qs = req.getQueryString()) != null) sb.append('?').append(qs);
        return sb;
    }

    public static String replaceURLPath(HttpServletRequest req, String newPath) {
        String url = req.getRequestURL().toString();
        URI uri = new URI(url);
        // The new path is encoded by URI.encodePath and placed after the context path, which is
        // not encoded.
        uri.setEncodedPath(req.getContextPath() + URI.encodePath(newPath));
        return uri.toString();
    }

    public static String getQueryParam(String queryString, String paramName) {
        int pos1, pos2;
        if(queryString != null && paramName != null) {
            int len = paramName.length();
            if(len == 0) return null;
            pos1 = 0;
            while((pos1 = queryString.indexOf(paramName, pos1)) >= 0) {
                // A match counts only at the start or right after '&', and only when '=' follows.
                // In "xa=1&a=2" the name "a" is skipped at position 1 and matched at 5, giving
                // "2"; a name without '=' is never found.
                if((pos1 == 0 || queryString.charAt(pos1 - 1) == '&') && pos1 + len < queryString.length() && queryString.charAt(pos1 + len) == '=') break;
                pos1++;
            }
            if(pos1 == -1) return null;
            pos1 += len + 1;
            if((pos2 = queryString.indexOf('&', pos1)) == -1) pos2 = queryString.length();
            // The value runs to the next '&' or to the end, and it is returned without URL
            // decoding.
            return queryString.substring(pos1, pos2);
        } else return null;
    }

    public static String getRemoteHost(HttpServletRequest req) {
        // When X-Forwarded-For is present it is returned as sent, which may be a comma-separated
        // list of several addresses.
        String h = req.getHeader("x-forwarded-for");
        if(h == null) h = req.getRemoteHost();
        return h;
    }
}
