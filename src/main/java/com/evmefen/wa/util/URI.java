package com.evmefen.wa.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Uniform Resource Identifier management.<br>
 * Follows <a href="http://www.w3.org/TR/html401/appendix/notes.html#ch-urls">W3C recommendations</a>
 * and <a href="rfc2396.txt">RFC 2396</a>.
 *
 */
public class URI
{
    private final static boolean USE_UTF8 = true;

    private static final Logger log = Logger.getLogger("uri");

    /**
     * Raised if queries are invoked on a not hierachical URI.
     */
    public static class NotHierachicalException extends Exception
    {
    };

    /**
     * Tells if this URI is opaque.
     */
    protected boolean bOpaque;

    /**
     * Scheme chars. This is not URL-encoded.
     */
    protected char[] scheme;

    /**
     * Authority chars. This is not URL-encoded.
     * 
     * <p>
     * The authority field holds user, hostname and port together.
     */
    protected char[] auth;

    /**
     * Path chars, URL-encoded.
     */
    protected char[] path;

    /**
     * Query chars, URL-encoded.
     */
    protected char[] query;

    /**
     * Reference chars. This is not URL-encoded.
     * 
     * <p>
     * Identifies the sub-part of the document: when processed in a document the agent scroll to the first specified #ref in that document.
     */
    protected char[] ref;

    /**
     * Drive letter. This is not URL-encoded.
     * 
     * <p>
     * This is used in file: schemes where a drive can be specified.
     */
    protected char drive;

    /**
     * Creates an empty URI.
     */
    public URI()
    {
        // From here on, path is never null. Every constructor and setter stores an empty array in
        // place of null, and getPath and toString rely on that.
        path = new char[0];
    }

    /**
     * Duplicates the specified char[] buffer with System.arraycopy.
     * 
     * @param ca the buffer to duplicate.
     */
    char[] duplicate(char[] ca)
    {
        char[] nca;

        if (ca != null)
        {
            nca = new char[ca.length];
            System.arraycopy(ca, 0, nca, 0, ca.length);
            return nca;
        }
        return null;
    }

    /**
     * Copies the fields of a given URI into a new URI.
     * 
     * @param u The URI to copy.
     */
    public URI(URI u)
    {
        this.bOpaque = u.bOpaque;
        // Each array is copied, so changes to this URI do not affect u. A null array stays null,
        // which keeps "absent" separate from "present but empty".
        this.scheme = duplicate(u.scheme);
        this.auth = duplicate(u.auth);
        this.path = duplicate(u.path);
        this.query = duplicate(u.query);
        this.ref = duplicate(u.ref);
        this.drive = u.drive;
    }

    /**
     * Creates a new URI by parsing a given string. The string must obey the RFC 2396 specification.
     * 
     * @param s The URI to parse.
     */
    public URI(String s)
    {
        if (s != null)
        {
            if (s.length() > 4 && s.regionMatches(true, 0, "www.", 0, 4))
                s = "http://" + s;
        }

        split(s);
    }

    /**
     * Checks if this URI has a scheme declared.
     * 
     * @return <code>true</code> if the scheme is set otherwise <code>false</code>.
     */
    public boolean hasScheme()
    {
        return scheme != null;
    }

    /**
     * Checks if this URI has an authority declared.
     * 
     * @return <code>true</code> if the authority is set otherwise <code>false</code>.
     */
    public boolean hasAuthority()
    {
        return auth != null;
    }

    /**
     * Checks if this URI has a query declared.
     * 
     * @return <code>true</code> if the query is set otherwise <code>false</code>.
     */
    public boolean hasQuery()
    {
        return query != null;
    }

    /**
     * Checks if this URI has a ref declared.
     * 
     * @return <code>true</code> if the ref is set otherwise <code>false</code>.
     */
    public boolean hasRef()
    {
        return ref != null;
    }

    /**
     * Checks if this URI has a drive declared.
     * 
     * @return <code>true</code> if the drive is set otherwise <code>false</code>.
     */
    public boolean hasDrive()
    {
        // A zero char means no drive.
        return drive != 0;
    }

    /**
     * Extracts the scheme from this URI and returns a String. Returns <code>null</code> if this URI has no scheme associated.<br>
     * <br><b>Warning</b>&nbsp;&nbsp;The returned string is not URL encoded.
     * 
     * @return the scheme.
     */
    public String getScheme()
    {
        if (scheme != null)
            return new String(scheme);
        return null;
    }

    /**
     * Replaces this URI's scheme.
     *
     * @param s This URI's scheme.
     */
    public void setScheme(String s)
    {
        if (s != null)
            scheme = s.toCharArray();
        else
            scheme = null;
    }

     /**
     * Extracts the authority from this URI and returns a String.
     * Returns <code>null</code> if this URI has no authority associated.<br>
     * <br><b>Warning</b>&nbsp;&nbsp;The returned string is not URL encoded.
     * 
     * @return the authority.
     */
    public String getAuthority()
    {
        if (auth != null)
            return new String(auth);
        return null;
    }

    /**
     * Replaces this URI's authority data.
     *
     * @param a This URI's authority data.
     */
    public void setAuthority(String a)
    {
        if (a != null)
            auth = a.toCharArray();
        else
            auth = null;
    }

    /**
     * Removes the query portion from the URI.
     */
    public void removeQuery()
    {
        query = null;
    }

    /**
     * Checks if this URI is opaque otherwise is intended to be hierachical.
     * 
     * @return <code>true</code> if this URI is opaque otherwise <code>false</code> (hierachical URI).
     */
    public boolean isOpaque()
    {
        return bOpaque;
    }

    /**
     * Returns <code>true</code> if the URI is a relative URI,
     * that is to say a non-hierachical flat path not starting with '/',
     * like "path/page.html". In all other case it's an absolute URI.
     * 
     * @return <code>true</code> if the URI is a relative URI.
     */
    public boolean isRelativeURI()
    {
        // An empty path does not count as relative.
        return !this.isOpaque() &&
               drive == 0 &&
               scheme == null &&
               auth == null &&
               path != null &&
               path.length > 0 &&
               path[0] != '/';
    }

    /**
     * Returns the drive character of this URI if exists, otherwise a null char. 
     * This char can be only one character in the range 'A'-'Z' or 'a'-'z'.
     * 
     * @return drive char or null character.
     */
    public char getDrive()
    {
        return drive;
    }

    /**
     * Sets the drive character of this URI. This can be only one character
     * in the range 'A'-'Z' or 'a'-'z'.
     * 
     * @param drive the character
     */
    public void setDrive(char drive)
    {
        this.drive = drive;
    }    

    /**
     * Extracts the query from an hierarchical URI and returns a String. Returns <code>null</code>
     * if this URI has no query associated.
     * <p>
     * <b>Warning</b>&nbsp;&nbsp;Returns always <code>null</code> if this URI is opaque even in
     * presence of a query.
     * 
     * @return the query.
     */
    public String getQuery()
    {
        if (query != null)
            return new String(query);
        return null;
    }

    /**
     * Extracts the reference from a URI and returns a String. Returns <code>null</code>
     * if this URI has no reference associated.<br>
     * <br><b>Warning</b>&nbsp;&nbsp;The returned string is not URL encoded.
     * 
     * @return the reference.
     * @see #ref
     */
    public String getRef()
    {
        if (ref != null)
            return new String(ref);
        return null;
    }

    /**
     * Extracts the path from a URI and returns a String.
     * 
     * <p>
     * The path contains the decoded URL path string.
     * 
     * @return the path.
     */
    public String getPath()
    {
        return decode(path, 0, path.length);
    }

    /**
     * Extracts the path from a URI and returns a String.
     * 
     * <p>
     * The path contains the encoded URL path string. For accessing the non-encoded string use
     * method getPath.
     * 
     * @return the path.
     * @see #getPath()
     */
    public String getPathEscaped()
    {
        return new String(path);
    }

    /**
     * Extracts the path including the eventual drive or authority (UNC) from a URI and returns a String.
     * If the path contains IRI symbols they are translated and no more URL encoded.
     * 
     * @return the path with the eventual drive or authority.
     */
    public String getPathWithDrive()
    {
        String p = decode(path, 0, path.length);
        StringBuffer sb = new StringBuffer();
        // With no drive, a non-empty authority on a file: or schemeless URI is rendered in UNC
        // form, as in "//server/share/x".
        if (drive == 0 && ("file".equals(getScheme()) || scheme == null) && auth != null && auth.length > 0)
        {
            sb.append("//");
            sb.append(auth);
        }
        else if (drive != 0)
        {
            sb.append(drive);
            sb.append(':');
        }

        sb.append(p);
        return sb.toString();
    }

    /**
     * Sets the URI path.
     */
    public void setPath(String newpath)
    {
        if (newpath == null)
            path = new char[0];
        else
            path = encodePath(newpath, bOpaque, USE_UTF8);
    }

    /**
     * Sets the URI path to an already escaped string.
     */
    public void setEncodedPath(String newpath)
    {
        if (newpath == null)
            path = new char[0];
        else
            path = newpath.toCharArray();
    }

    /**
     * Skips white spaces.
     * 
     * @param uri The input uri.
     * @param j index into uri.
     * @return a new index.
     */
    private int wsp(char[] uri, int j)
    {
        char c;

        // Spaces are skipped only at the start of a component. Inside a component, nextc drops
        // tab, CR and LF but keeps spaces, and only trailing spaces are trimmed afterwards.
        while (j < uri.length && ((c = uri[j]) == ' ' || c == '\t' || c == '\n' || c == '\r'))
            j++;
        return j;
    }

    /**
     * Skips CR LF, TAB, and LWSP characters that happen to be inside
     * a URI reference
     * @see RFC 2396
     */
    private int nextc(char[] uri, int j)
    {
        char c = 0;

        while (j < uri.length && ((c = uri[j]) == '\t' || c == '\n' || c == '\r'))
            j++;
        return j;
    }

    private void convertBackslashes(char[] path)
    {
        for (int j = 0; j < path.length; j++)
        {
            if (path[j] == '\\')
                path[j] = '/';
        }
    }

    /**
     * Splits a string URI into the URI fields.
     * 
     * @param s The string URI to parse.
     */
    private void split(String s)
    {
        char[] uri = s.toCharArray();
        char[] buf;
        int len = uri.length, j = 0, k = 0;
        char c;
        // The fields are parsed into the same array they are read from. This is sound because a
        // char is copied to buf[k] only after uri[j] has been read, so k never passes j.
        buf = uri;

        // This applies when the string starts with '\' or has ':' as its second char, as in
        // "C:\a\b", which becomes "C:/a/b". All backslashes are converted, including any in a
        // query or ref.
        if (len > 0 && uri[0] == '\\' || len > 1 && uri[1] == ':')
            convertBackslashes(uri);

        // Skip leading white space
        j = wsp(uri, j);

        // Scheme
        j = nextc(uri, j);
        // If this scan stops at '/', '?', '#' or the end without taking a scheme, the chars
        // already in buf stay there. They become the start of the path, which is why k is not
        // reset. For example, "dir/x" leaves "dir" in buf and the path loop appends "/x".
        while (j < len)
        {
            c = uri[j];

            if (c == ':' || c == '/' || c == '?' || c == '#')
                break;

            buf[k++] = c;
            j = nextc(uri, j + 1);
        }

        // Requiring more than one char keeps a drive such as "C:/x" from being read as the scheme
        // "C". Its ':' then falls through into the path scan.
        if (j < len && uri[j] == ':' && k > 1)
        {
            // Trim trailing spaces in scheme
            while ((k > 0) && (buf[k - 1] == ' '))
                k--;
            scheme = new char[k];
            if (k > 0)
                System.arraycopy(buf, 0, scheme, 0, k);
            k = 0;
            j = wsp(uri, j + 1);

            // Opaque, unless the scheme is file:
            if (j < len && uri[j] != '/' &&
                !(this.scheme.length == 4 &&
                    this.scheme[0] == 'f' &&
                    this.scheme[1] == 'i' &&
                    this.scheme[2] == 'l' &&
                    this.scheme[3] == 'e')
               )
            {
                // An opaque URI such as "mailto:a@b" keeps everything up to '#' as its path and
                // never gets a query. The "file" test is case-sensitive, so "file:C:/x" stays
                // hierarchical and its drive is parsed.
                bOpaque = true;
                cycle : while (j < len)
                {
                    j = nextc(uri, j);
                    if (j >= len || (c = uri[j]) == '#')
                        break cycle;
                    buf[k++] = c;
                    j = nextc(uri, j + 1);
                    continue cycle;
                }

                // Trim trailing spaces in opaque
                while ((k > 0) && (buf[k - 1] == ' '))
                    k--;
                path = new char[k];
                if (k > 0)
                    System.arraycopy(buf, 0, path, 0, k);
                k = 0;
                j = wsp(uri, j);
            }
        }

        // Hierarchical URI
        if (!bOpaque)
        {
            // Authority
            if (k == 0 && j + 1 < len && uri[j] == '/' && uri[j + 1] == '/')
            {
                j = wsp(uri, j + 2);

                authcycle : while (j < len)
                {
                    j = nextc(uri, j);
                    if (j >= len)
                        break authcycle;

                    c = uri[j];

                    if ((c == '/') || (c == '?') || (c == '#'))
                        break authcycle;
                    buf[k++] = c;
                    j = nextc(uri, j + 1);
                    continue authcycle;
                }

                // Trim trailing spaces in authority
                while ((k > 0) && (buf[k - 1] == ' '))
                    k--;
                auth = new char[k];
                if (k > 0)
                    System.arraycopy(buf, 0, auth, 0, k);
                k = 0;

                j = wsp(uri, j);
            }

            // Path
            pathcycle : while (j < len)
            {
                j = nextc(uri, j);
                if (j >= len)
                    break pathcycle;

                c = uri[j];

                if ((c == '?') || (c == '#'))
                    break pathcycle;
                buf[k++] = c;
                j = nextc(uri, j + 1);
                continue pathcycle;
            }

            j = wsp(uri, j);

            // Trim trailing spaces in path
            while ((k > 0) && (buf[k - 1] == ' '))
                k--;

            // drop adjacent slashes
            if (k > 0)
            {
                int i = 0;
                boolean slash = false;
                boolean cp = false;
                int n;

                // After the first doubled slash, each kept char is copied down to index i. For
                // example, "a//b///c" becomes "a/b/c".
                for (n = 0; n < k; n++)
                {
                    if ((c = buf[n]) == '/')
                    {
                        if (slash)
                        {
                            if (!cp)
                            {
                                cp = true;
                                i = n;
                            }
                            continue;
                        }
                        else
                        {
                            slash = true;
                        }
                    }
                    else
                    {
                        slash = false;
                    }
                    if (cp)
                    {
                        buf[i++] = c;
                    }
                }

                if (cp)
                {
                    k = i;
                }

                // Drive letter
                i = 0;
                n = 0;
                if (buf[i] == '/')
                    n++;
                if (n + 1 < len && buf[n + 1] == ':')
                {
                    c = buf[n];
                    if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
                    {
                        drive = buf[n];
                        i = n + 2;
                        // Worked cases: "C:/x" gives drive 'C' and path "/x". "/C:/x" gives the
                        // same. "C:x" has its ':' slot overwritten with '/', giving path "/x". The
                        // stored path never includes the drive.
                        if (!(i < len && buf[i] == '/'))
                            buf[--i] = '/';
                    }
                }

                // The path is the collected text after any drive prefix. It is empty, not null,
                // when nothing remains.
                path = new char[k - i];
                if (k > i)
                {
                    System.arraycopy(buf, i, path, 0, k - i);
                }
                k = 0;
            }
            else
            {
                path = new char[0];
            }

            // Query
            if ((j < len) && (uri[j] == '?'))
            {
                j = wsp(uri, j + 1);

                cycle : while (j < len)
                {
                    j = nextc(uri, j);
                    if (j >= len || (c = uri[j]) == '#')
                        break cycle;
                    buf[k++] = c;
                    j = nextc(uri, j + 1);
                    continue cycle;
                }

                // Trim trailing spaces in query
                while ((k > 0) && (buf[k - 1] == ' '))
                    k--;
                query = new char[k];
                if (k > 0)
                    System.arraycopy(buf, 0, query, 0, k);
                k = 0;

                j = wsp(uri, j);
            }
        }

        // Ref
        if ((j < len) && (uri[j] == '#'))
        {
            j = wsp(uri, j + 1);

            cycle : while (j < len)
            {
                j = nextc(uri, j);
                if (j >= len)
                    break cycle;
                buf[k++] = uri[j];
                j = nextc(uri, j + 1);
                continue cycle;
            }

            // Trim trailing spaces in ref
            while ((k > 0) && (buf[k - 1] == ' '))
                k--;

            ref = new char[k];
            if (k > 0)
                System.arraycopy(buf, 0, ref, 0, k);
        }
    }

    /**
     * Returns a string representation of this URI.
     * 
     * @return a string representation of this URI.
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        if (scheme != null)
        {
            sb.append(scheme);
            sb.append(':');
        }
        if (auth != null)
        {
            sb.append('/');
            sb.append('/');
            sb.append(auth);
        }
        if (drive != 0)
        {
            // The drive is stored outside the path, so it is put back here. A '/' separates it
            // from a scheme or authority, as in "file:/C:/x".
            if (scheme != null || auth != null)
                sb.append('/');
            sb.append(drive);
            sb.append(':');
        }
        sb.append(path);
        if (query != null)
        {
            sb.append('?');
            sb.append(query);
        }
        if (ref != null)
        {
            sb.append('#');
            sb.append(ref);
        }

        return sb.toString();
    }

    /**
     * Gets the components of this URI that, together with the base URI as context,
     * construct an absolute URI.
     * 
     * <p>
     * Normalizes the path by removing occurrences of things like
     * ".&#47;" and "&#47;.."<br>
     * This is not a complete implementation of RFC2396 so "&#47;...&#47;" is left unchanged.
     * <p>
     * Drive letter support.
     * 
     * @param baseURI the base URI.
     * @return the resolved URI.
     */
    public URI resolve(URI baseURI)
    {
        URI r = new URI(this);

        // A reference with nothing but a ref, such as "#top", is returned unchanged, without the
        // base's scheme or path.
        if (this.path.length == 0 && this.scheme == null && this.auth == null && this.query == null)
            return r;

        // A reference that has its own scheme is returned as a copy, without dot-segment removal.
        if (this.scheme != null)
            return r;

        r.scheme = duplicate(baseURI.scheme);

        if (this.auth == null)
            r.auth = duplicate(baseURI.auth);

        // A reference with no drive, no authority and no leading '/' is appended to the base
        // directory. For example, base "/a/b/c.html" with "d/e" gives "/a/b/d/e". A base path
        // without any '/' gets a single "/" prefix.
        if (drive == 0 &&
            (auth == null || auth.length <= 0) &&
            (path.length <= 0 || path[0] != '/'))
        {
            r.drive = baseURI.drive;
            StringBuffer sb = new StringBuffer();
            String bpath = new String(baseURI.path);
            int n = bpath.lastIndexOf('/');

            if (n >= 0)
                sb.append(bpath.substring(0, n + 1));
            else
                sb.append('/');
            sb.append(this.path);
            r.path = new char[sb.length()];

            try
            {
                sb.getChars(0, sb.length(), r.path, 0);
            }
            catch (Exception ex)
            {
            }
        }

        int len = r.path.length;
        boolean cp = false;
        char c = 0, c1 = 0, c2 = 0;
        int j, k = 0;

        // Dot segments are removed in place, with k as the write index once the first one is seen.
        // For example, "/a/./b" becomes "/a/b", "/a/b/../c" becomes "/a/c", and "/../x" becomes
        // "/x".
        for (j = 0; j < len; j++)
        {
            if (((c = r.path[j]) == '.') &&
                 (j == 0 || r.path[j - 1] == '/') &&
                 (
                    j + 1 == len ||
                    (c1 = r.path[j + 1]) == '/' ||
                    (
                      c1 == '.' &&
                        (
                          j + 2 == len ||
                          (c2 = r.path[j + 2]) == '/'
                        )
                    )
                 )
               )
               {
                if (!cp)
                {
                    cp = true;
                    k = j;
                }
                if (j + 1 != len)
                {
                    if (c1 != '/')
                    {
                        // rule is "some-dir/.."
                        if (k > 2)
                        {
                            // On entry, k points at the first '.' of "..". Stepping back 3 skips
                            // the slash and at least one char of the previous segment. The scan
                            // then finds the slash before that segment, so "/ab/../c" keeps only
                            // "/" before "c". When k is 2 or less there is no segment to drop, and
                            // the ".." is simply removed.
                            k -= 3;
                            for (; k >= 0; k--)
                            {
                                if (r.path[k] == '/')
                                {
                                    k++;
                                    break;
                                }
                            }
                            if (k < 0)
                                k = 0;
                        }
                        if (j + 2 == len)
                        {
                            // j now at path end
                            j++;
                        }
                        else
                        {
                            // slash
                            j += 2;
                        }
                    }
                    else
                    {
                        // remove slash after "." if lone "." is not at path end
                        j++;
                    }
                }
            }
            else
            {
                if (cp)
                    r.path[k++] = c;
            }
        }
        if (cp)
        {
            char[] np = new char[k];
            System.arraycopy(r.path, 0, np, 0, k);
            r.path = np;
        }

        // A path starting with '/' and having no authority still inherits the base drive, so "/x"
        // against "file:/C:/y" stays on drive C.
        if (r.drive == 0 && (auth == null || auth.length <= 0))
            r.drive = baseURI.drive;

        return r;
    }

    /**
     * Checks if a query param has been declared in this URI.
     * 
     * @param name the query variable name.
     * @return <code>true</code> if the query variable is set.
     * @throws NotHierachicalException if this URI is opaque.
     */
    public boolean hasQueryParam(String name) throws NotHierachicalException
    {
        if (bOpaque)
            throw new NotHierachicalException();

        if (query == null || query.length == 0)
            return false;

        name = encodeQuery(name);
        int len = name.length();
        String s;
        int pos1 = 0;

        if (query != null)
        {
            s = new String(query);

            while ((pos1 = s.indexOf(name, pos1)) != -1)
            {
                // A match must start the query or follow '&', and must be followed directly by
                // '='. This stops "b" from matching inside "ab=1" or "x=b". A parameter written
                // without '=' is never found. The name is compared in its encoded form.
                if ((pos1 == 0 || query[pos1 - 1] == '&') && pos1 + len < query.length && query[pos1 + len] == '=')
                    return true;
                pos1 += len;
            }
        }

        return false;
    }

    /**
     * Extracts a query variable value from this URI. Returns <code>null</code> if the param value
     * is not set.<br>
     * Strips the eventual surrounding double or single quotes, like in <br>
     * &nbsp;&nbsp;<code>Filename="API_Usage.dg"</code> or <code>Filename='API_Usage.dg'</code>.
     * 
     * @param name The query variable name.
     * @return The query variable value.
     * @throws NotHierachicalException declared for hierachical-only query access.
     */
    public String getQueryParam(String name) throws NotHierachicalException
    {
        if (query == null || query.length == 0)
            return null;

        name = encodeQuery(name);
        int len = name.length(), pos1 = 0, pos2;
        String s = new String(query);
        while ((pos1 = s.indexOf(name, pos1)) != -1)
        {
            if ((pos1 == 0 || query[pos1 - 1] == '&') && pos1 + len < query.length && query[pos1 + len] == '=')
                break;
            pos1 += len;
        }

        if (pos1 == -1)
            return null;

        // This moves past the name and its '=', so pos1 is now the first char of the value. Only
        // the first matching occurrence is used.
        pos1 += len + 1;

        pos2 = s.indexOf('&', pos1);
        if (pos2 == -1)
            pos2 = query.length;

        // strip surrounding double or single quotes
        if (pos2 - pos1 > 1 && query[pos1] == '"')
        {
            if (query[pos2 - 1] == '"')
            {
                pos1++;
                pos2--;
            }
        }
        else if (pos2 - pos1 > 1 && query[pos1] == '\'' && query[pos2 - 1] == '\'')
        {
            pos1++;
            pos2--;
        }
        // An empty value, which setQueryParam stores as "''", comes back here as "".
        return decode(query, pos1, pos2);
    }

    public Map<String,String> getQueryParamsMap() throws NotHierachicalException
    {
        if (query == null || query.length == 0)
            return null;

        Map<String,String> map = new HashMap<String,String>();
        String s[] = new String(query).split("&");

        for (String qs: s)
        {
            if (qs.length() > 0)
            {
                String n, v;
                int pos;

                // The split requires '=' to be beyond index 0. An entry like "=x" or "flag" is
                // therefore taken whole as the name, with a null value.
                if ((pos = qs.indexOf('=')) > 0)
                {
                    n = qs.substring(0, pos);
                    v = qs.substring(pos+1);
                }
                else
                {
                    n = qs;
                    v = null;
                }

                n = decodeURL(n);
                if (v != null) v = decodeURL(v);

                // If a name repeats, the later value replaces the earlier one. Values keep any
                // surrounding quotes.
                map.put(n, v);
            }
        }

        return map;
    }

    /**
     * Sets a query variable value to this URI. It replaces if this URI contains
     * already one with the same name.<br>
     * Empty strings are automatically wrapped by two single quotes.
     * This method is safe in case of empty string or reserved characters strings.
     * 
     * @param name The query variable name.
     * @param value The query variable value.
     * @throws NotHierachicalException if this URI is opaque.
     */
    public void setQueryParam(String name, String value) throws NotHierachicalException
    {
        if (bOpaque)
            throw new NotHierachicalException();

        // detect remove query param request
        if (value == null)
        {
            // A null value means removal, so this also throws on an opaque URI.
            removeQueryParam(name);
            return;
        }

        name = encodeQuery(name);
        int len = name.length();
        // An empty value is stored as two single quotes so that the '=' is never left without a
        // value. getQueryParam strips them back to "".
        if (value.length() == 0)
            value = "''";
        else
            value = encodeQuery(value);
        StringBuffer sb = new StringBuffer();
        String s = null;
        int pos1 = -1;

        if (query != null)
        {
            s = new String(query);

            if (query != null)
            {
                pos1 = 0;

                while ((pos1 = s.indexOf(name, pos1)) != -1)
                {
                    if ((pos1 == 0 || query[pos1 - 1] == '&') && pos1 + len < query.length && query[pos1 + len] == '=')
                        break;
                    pos1 += len;
                }
            }
        }

        if (pos1 == -1)
        { // add the new param
            if (query != null)
            {
                sb.append(query);
                sb.append('&');
            }

            sb.append(name);
            sb.append('=');
            sb.append(value);
            query = new char[len = sb.length()];
            sb.getChars(0, len, query, 0);
        }
        else
        {
            int pos2 = 0;

            if (s != null)
            {
                pos2 = s.indexOf('&', pos1 + len + 1);
                if (pos2 == -1)
                    pos2 = query.length;
            }
            // The part from pos2 onward starts at the following '&', so the other parameters keep
            // their order. For example, setting a=3 on "a=1&b=2" gives "a=3&b=2".
            sb.append(query, 0, pos1);
            sb.append(name);
            sb.append('=');
            sb.append(value);
            sb.append(query, pos2, query.length - pos2);
            query = new char[len = sb.length()];
            sb.getChars(0, len, query, 0);
        }
    }

    /**
     * Removes a query param from this URI.
     */
    public void removeQueryParam(String name) throws NotHierachicalException
    {
        if (bOpaque)
            throw new NotHierachicalException();
        name = encodeQuery(name);
        int len = name.length();

        if (query != null)
        {
            String s = new String(query);
            StringBuffer sb = new StringBuffer();
            int pos1 = -1;

            if (query != null)
            {
                pos1 = 0;

                while ((pos1 = s.indexOf(name, pos1)) != -1)
                {
                    if ((pos1 == 0 || query[pos1 - 1] == '&') && pos1 + len < query.length && query[pos1 + len] == '=')
                        break;
                    pos1 += len;
                }
            }

            if (pos1 >= 0)
            {
                int pos2;

                pos2 = s.indexOf('&', pos1 + len + 1);
                if (pos2 == -1)
                    pos2 = query.length;

                // One separator is removed along with the parameter: the '&' before it, or the one
                // after it when it comes first. For example, removing b from "a=1&b=2&c=3" gives
                // "a=1&c=3", and removing a gives "b=2&c=3".
                if (pos1 > 0)
                    pos1--;
                else if (query.length > pos2)
                    pos2++;

                if (pos1 > 0)
                    sb.append(query, 0, pos1);
                if (query.length > pos2)
                    sb.append(query, pos2, query.length - pos2);
                if ((len = sb.length()) > 0)
                {
                    query = new char[len];
                    sb.getChars(0, len, query, 0);
                }
                else
                {
                    // Removing the only parameter leaves no query at all, not an empty one.
                    query = null;
                }
            }
        }
    }

    /**
     * Utility function that transforms a string like docs/my stuff
     * into docs/my%20stuff using lowercase hex values.
     * 
     * @param s a plain path component to escape.
     * @return escaped string.
     */
    public static String encodePathUtf8(String s)
    {
        return new String(encodePath(s, false, USE_UTF8));
    }

    /**
     * Utility function that transforms a string like docs/my stuff
     * into docs/my%20stuff.
     * 
     * <p>
     * If the URI contains non Latin-1 chars (GB2312 for example) these chars are first encoded
     * to UTF8.
     * 
     * @param s a plain path component to escape.
     * @return escaped string.
     */
    public static String encodePath(String s)
    {
        return new String(encodePath(s, false, USE_UTF8));
    }

    /**
     * Utility function that transforms a previously encoded string into a new one
     * with encoded chars replaced.
     * 
     * @param url a previously encoded string.
     * @return A new string with encoded chars replaced.
     */
    public static String decodeURL(String url)
    {
        char[] ca = url.toCharArray();
        return decode(ca, 0, ca.length);
    }

    /**
     * Encodes a plain path with escaped sequences, but maintaining slashes '/'.
     * 
     * <p>
     * If the URI contains non Latin-1 chars (GB2312 for example) this chars are first encoded
     * to UTF8.
     * 
     * @param s the plain path to escape.
     * @param opaqueMode if <code>true</code> a reduced set of characters is escaped.
     * @param useUtf8 If <code>true</code> the plain path is first converted to UTF-8 bytes.
     * @return a new char[.] with escaped sequences.
     */
    protected static char[] encodePath(String s, boolean opaqueMode, boolean useUtf8)
    {
        StringBuffer sb = new StringBuffer();
        int j, len, c, c1, c2;

        if (USE_UTF8 && useUtf8)
        {
            s = toUtf8(s);
        }
        len = s.length();
        j = 0;

        if (!opaqueMode)
        {
            while (j < len)
            {
                c = s.charAt(j++);

                // '/' is never escaped, so separators survive. '?', '&' and '\'' are escaped only
                // outside opaque mode. For example, "docs/my stuff" becomes "docs/my%20stuff".
                if (c <= 32 ||
                    c == '<' ||
                    c == '>' ||
                    c == '#' ||
                    c == '%' ||     // keep already present escapes from being eaten
                    c == '"' ||
                    c == '?' ||
                    c == '&' ||
                    c == '\'' ||
                    c >= 127
                )
                {
                    // The hex digits are lowercase. For example, ' ' (0x20) becomes "%20" and '<'
                    // (0x3C) becomes "%3c".
                    c1 = (c >> 4) & 0x000f; // high nibble
                    c2 = c & 0x000f;        // low nibble
                    c1 = (c1 <= 9 ? c1 + '0' : c1 - 10 + 'a');
                    c2 = (c2 <= 9 ? c2 + '0' : c2 - 10 + 'a');
                    sb.append('%');
                    sb.append((char) c1);
                    sb.append((char) c2);
                }
                else
                {
                    sb.append((char) c);
                }
            }
        }
        else
        {
            while (j < len)
            {
                c = s.charAt(j++);

                if (c <= 32 ||
                    c == '<' ||
                    c == '>' ||
                    c == '#' ||
                    c == '%' ||
                    c == '"' ||
                    c >= 127
                )
                {
                    c1 = (c >> 4) & 0x000f; // high nibble
                    c2 = c & 0x000f;        // low nibble
                    c1 = (c1 <= 9 ? c1 + '0' : c1 - 10 + 'a');
                    c2 = (c2 <= 9 ? c2 + '0' : c2 - 10 + 'a');
                    sb.append('%');
                    sb.append((char) c1);
                    sb.append((char) c2);
                }
                else
                {
                    sb.append((char) c);
                }
            }
        }

        char[] ca = new char[sb.length()];
        sb.getChars(0, ca.length, ca, 0);
        
        return ca;
    }

    /**
     * Encodes a string suitable for passing in to a query.
     * 
     * @param s the plain query string to escape.
     * @return a new string with escaped sequences.
     */
    public static String encodeQuery(String s)
    {
        StringBuffer sb = new StringBuffer();
        int j, c, c1, c2;

        s = toUtf8(s);
        int len = s.length();
        j = 0;
        while (j < len)
        {
            c = s.charAt(j++);
            // '&', '=', '+', ',', '$' and '?' are escaped as well, so a name or value can never
            // split the name=value&... structure. For example, "a&b" becomes "a%26b".
            if (c <= 32 ||
                c == '<' ||
                c == '>' ||
                c == '#' ||
                c == '%' ||
                c == '"' ||
                c == '?' ||
                c == '&' ||
                c == '=' ||
                c == '+' ||
                c == ',' ||
                c == '$' ||
                c == '\'' ||
                c >= 127
            )
            {
                c1 = (c >> 4) & 0x000f; // high nibble
                c2 = c & 0x000f;        // low nibble
                c1 = (c1 <= 9 ? c1 + '0' : c1 - 10 + 'a');
                c2 = (c2 <= 9 ? c2 + '0' : c2 - 10 + 'a');
                sb.append('%');
                sb.append((char) c1);
                sb.append((char) c2);
            }
            else
            {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /**
     * Every char of the result lies in 0..255. This lets the encoders write each char as exactly
     * two hex digits. For example, 'é' becomes the chars 0xC3 0xA9, which are written as "%c3%a9".
     */
    protected static String toUtf8(String s)
    {
        try
        {
            // Stores the UTF-8 bytes one per char in the returned String.
            return new String(s.getBytes("utf-8"), "ISO-8859-1");
        }
        catch (Exception ex)
        {
            return s;
        }
    }

    protected static String decode(char[] buf, int index, int length)
    {
        // The escapes are decoded to one char per byte. The result is then tried as UTF-8, and
        // that reading is kept only if re-encoding gives back the same bytes. For example,
        // "%c3%a9" becomes "é", while a lone "%e9" is not valid UTF-8 and is returned as the
        // single Latin-1 char 0xE9.
        String s = decodeHH(buf, index, length);

        // check valid UTF-8 sequence
        try
        {
            byte[] before = s.getBytes("ISO-8859-1");
            String un = new String(before, "utf-8");
            byte[] after = un.getBytes("utf-8");
            if (!Arrays.equals(after, before))
            {
                return s;
            }
            else
                return un;
        }
        catch (Exception ex)
        {
            return s;
        }
    }

    /**
     * The third argument is an end index, not a count. Callers pass path.length or the '&'
     * position as the end.
     */
    protected static String decodeHH(char[] buf, int index, int len)
    {
        StringBuffer sb = new StringBuffer();
        int j = index, c, c1, c2;
        while (j < len)
        {
            c = buf[j++];
            // A '%' with fewer than two chars left before the end is kept literally. For example,
            // a trailing "%4" stays "%4".
            if (c == '%' && j + 1 < len)
            {
                c1 = buf[j];
                c2 = buf[j + 1];
                if (c1 >= '0' && c1 <= '9')
                {
                    c1 -= '0';
                }
                else if (c1 >= 'A' && c1 <= 'F')
                {
                    c1 = c1 - 'A' + 10;
                }
                else if (c1 >= 'a' && c1 <= 'f')
                {
                    c1 = c1 - 'a' + 10;
                }
                else
                {
                    // If the first digit is not hex, '%' and that char are kept. The second char
                    // is then scanned again as ordinary input.
                    sb.append('%');
                    sb.append((char) c1);
                    j++;
                    continue;
                }
                if (c2 >= '0' && c2 <= '9')
                {
                    c2 -= '0';
                }
                else if (c2 >= 'A' && c2 <= 'F')
                {
                    c2 = c2 - 'A' + 10;
                }
                else if (c2 >= 'a' && c2 <= 'f')
                {
                    c2 = c2 - 'a' + 10;
                }
                else
                {
                    // c1 already holds the digit's numeric value here, so the original char is
                    // re-read from buf[j] to keep the sequence unchanged.
                    sb.append('%');
                    sb.append(buf[j]);
                    sb.append((char) c2);
                    j += 2;
                    continue;
                }

                c = (c1 << 4) | c2;
                sb.append((char) c);
                j += 2;
            }
            else
            {
                sb.append((char) c);
            }
        }

        return sb.toString();
    }
}
