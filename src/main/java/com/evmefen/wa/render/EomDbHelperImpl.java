/*
 * Wraps an EomDb and turns repository lookups into WebObjectImpl instances that keep a reference
 * to this helper, and through it to the session and the cached web types. The web types stay null
 * until a constructor, setter or load call supplies them, and a load replaces the cache even when
 * it yields null. Lookups return null instead of a WebObject when nothing usable is found. clone
 * hands the copy its own session, while closeSession releases this one.
 */
package com.evmefen.wa.render;

import EOM.Entity;
import EOM.File;
import EOM.FileHelper;
import EOM.FileSystemObject;
import EOM.Folder;
import EOM.InvalidURI;
import EOM.ObjectItemIteratorHolder;
import EOM.ObjectItemsHolder;
import EOM.ObjectNotFound;
import EOM.PermissionDenied;
import EOM.RepositoryAdmin;
import EOM.RepositoryError;
import EOM.ResultSetItem;
import EOM.Session;
import EOM._Object;

import com.evmefen.eom.EomInputStream;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

public class EomDbHelperImpl implements EomDbHelper  {
    
    static final Logger log = Logger.getLogger("dbh");
    
    private static final byte LL_NONE         = 0;
    private static final byte LL_ERROR        = 1;
    private static final byte LL_DEBUG        = 2;
    private static final byte LL_TRACE_ERROR  = 3;
    private static final byte LL_TRACE        = 4;
    
    private static final byte LL = LL_TRACE;

    private static final boolean LOG_ERROR        = true;
    private static final boolean LOG_DEBUG        = true;
    private static final boolean LOG_TRACE_ERROR  = true;
    private static final boolean LOG_TRACE        = true;

    protected EomDb       eomDb;
    protected WebTypesImpl webTypesImpl;
    private   String      originalSessionUser;
    
    
    public EomDbHelperImpl(EomDb eomDb)  {
        this.eomDb = eomDb;
    }
    
    public EomDbHelperImpl(EomDb eomDb, WebTypesImpl webTypesImpl)  {
        this.eomDb = eomDb;
        this.webTypesImpl = webTypesImpl;
    }
    public EomDb getEomDb() {
        return eomDb;
    }
    
    public String getOriginalSessionUser() {
        return originalSessionUser;
    }
    
    public void setOriginalSessionUser(String originalSessionUser) {
        this.originalSessionUser = originalSessionUser;
    }
    
    /**
     * Caches the result even when it is null, so a null path or a missing file clears any web
     * types that were set before.
     */
    WebTypesImpl loadWebTypesImpl(String path) throws PermissionDenied, ObjectNotFound, RepositoryError  {    
        webTypesImpl = loadWebTypesImpl(path,eomDb);
        return webTypesImpl;
    }
    
    /**
     * Streams the file at path, sized by its reported length, into WebTypesImpl as a SAX
     * InputSource. Returns null when path is null or getFileByPath finds nothing, and lets
     * repository exceptions propagate.
     */
    public static WebTypesImpl loadWebTypesImpl(String path, EomDb eomDb) throws PermissionDenied, ObjectNotFound, RepositoryError  {
        File f = null;
        WebTypesImpl wt = null;
        if (path != null && (f = eomDb.getFileByPath(path,null)) != null) {
            wt = new WebTypesImpl(new InputSource(new EomInputStream(f, f.get_size())), null);
        }
        return wt;
    }
    
    public WebTypesImpl getWebTypesImpl()  {
        return webTypesImpl;
    }
    
    public Session getSession()  {
        return eomDb.getSession();
    }
    
    public void closeSession()  {
        // Does nothing when the helper has no EomDb.
        if (eomDb != null) eomDb.release();
    }
    
    public Object clone()  {
        try  {
            EomDbHelperImpl dbh;
            Session clonedSession;
            // super.clone is shallow, so without the session swap below the copy would share this
            // EomDb, and webTypesImpl and originalSessionUser do stay shared. Null is returned if
            // there is no EomDb or the session copy fails, and a RepositoryError is logged before
            // that.
            dbh = (EomDbHelperImpl)super.clone();
            // the clone gets its own copy of the repository session
            if (this.eomDb == null || (clonedSession = EomDb.copySession(this.eomDb.getSession(),true)) == null)
                return null;
            dbh.eomDb = new EomDb(clonedSession);
            return dbh;
        }
        catch (CloneNotSupportedException ex)   {
            return null;
        }
        catch (RepositoryError ex)  {
            log.error("",ex); 
            return null;
        }
    }
    
    public String getSessionIOR() {
        if (eomDb != null)  return eomDb.getIOR();
        return null;
    }
    
    public void setWebTypes(WebTypesImpl wt)  {
        webTypesImpl = wt;
    }
    
    public WebTypes getWebTypes()  {
        return (WebTypes)webTypesImpl;
    }
    
    /**
     * Casts to WebTypesImpl, so any other WebTypes implementation throws ClassCastException.
     */
    public void setWebTypes(WebTypes wt)  {
        webTypesImpl = (WebTypesImpl)wt;
    }
    
    public WebTypes loadWebTypes(String path) throws PermissionDenied, ObjectNotFound, RepositoryError   {    
        return (WebTypes)loadWebTypesImpl(path);
    }
    
    /**
     * Returns null, not an exception, when the uuid resolves to nothing or to an object that fails
     * isValidFile.
     */
    public WebObject getWebObjectByUuid(String uuid) throws PermissionDenied, RepositoryError, ObjectNotFound {
        WebObjectImpl wo = null;
        EomDbObject o = eomDb.getEomDbObjectByUuid(uuid);
        if (o != null && o.isValidFile()) wo = new WebObjectImpl(this,o);
        return (WebObject)wo;
    }
    
    public WebObject getWebObjectByIOR(String ior) {
        File f = null;
        if ((f = FileHelper.narrow(eomDb.stringToObject(ior))) != null)
            return new WebObjectImpl(this,f);
        return null;
    }
    
    
    /**
     * Resolves the loid to a file-system object, then narrows it to File, and returns null if
     * either step yields null; getWebObjectByPath does the same starting from a path.
     */
    public WebObject getWebObjectByLoid(String loid) throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidURI  {
        FileSystemObject fso = null;
        File f = null;
        if ((fso = eomDb.getFileSystemObjectByLoid(loid)) != null && (f = FileHelper.narrow(fso)) != null)
            return new WebObjectImpl(this,f);
        return null;
    }
    
    public WebObject getWebObjectByPath(String path) throws PermissionDenied, ObjectNotFound, RepositoryError  {
        FileSystemObject fso = null;
        File f = null;
        if ((fso = eomDb.getFileSystemObjectByPath(path)) != null && (f = FileHelper.narrow(fso)) != null)
            return new WebObjectImpl(this,f);
        return null;
    }
         
    public WebObject getWebObject(_Object obj) {
        return new WebObjectImpl(this,obj);
    }
    
    public WebObject getWebObject(ResultSetItem rsi) {
        return (WebObject)getWebObjectImpl(rsi);
    }
    
    /**
     * Also copies the item's file_path into the wrapped object's path array, so the result carries
     * its location.
     */
    public WebObjectImpl getWebObjectImpl(ResultSetItem rsi) {
        WebObjectImpl wo = new WebObjectImpl(this,rsi.reference,rsi.info);
        wo.obj.setPathArray(rsi.file_path);
        return wo;
    }
        
    /**
     * Asks the repository admin for all entities under "eom:/suids/" plus the family identifier,
     * and wraps each one, narrowed to File, in the order returned.
     */
    public WebObject[] getFamily(String familyUuid) throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidURI {
        RepositoryAdmin ra = eomDb.getRepositoryAdmin();
        Entity entities[] = ra.get_entities_with_uri("eom:/suids/"+familyUuid);
        int n = entities.length;
        WebObject wo[] = new WebObjectImpl[n];
        for (int j=0; j<n; j++)
            wo[j] = new WebObjectImpl(this,FileHelper.narrow(entities[j]));
        return wo;
    }
    
    /**
     * Casts dbh to EomDbHelperImpl, so any other implementation throws ClassCastException.
     */
    public static WebObject[] listFolder(EomDbHelper dbh, String folderPath, String sortInfo) throws Exception {
        return ((EomDbHelperImpl)dbh).listFolder(folderPath, sortInfo);
    }
    
    public WebObject[] listFolder(String folderPath, String sortInfo) throws Exception  {
        Folder fsroot = eomDb.getFileSystemRoot();
        if (fsroot != null) {
            StringBuffer sb = new StringBuffer();
            if (folderPath != null && folderPath.length() > 0)  {
                sb.append(folderPath);
                if (folderPath.charAt(folderPath.length()-1) != '/') sb.append('/');
            }
            sb.append('*');
            if (sortInfo != null && sortInfo.length() > 0)  {
                sb.append("?sort="); 
                sb.append(sortInfo);
            }
            ObjectItemsHolder h = new ObjectItemsHolder();
            ObjectItemIteratorHolder ith = new ObjectItemIteratorHolder();
            fsroot.list_with_uri(sb.toString(),0,h,ith);
            if (h.value != null) {
                int size = h.value.length;
                WebObject a[] = new WebObject[size];  
                for (int j=0; j<size; j++)
                    a[j] = (WebObject)new WebObjectImpl(this,h.value[j].reference,h.value[j].info);
                return a;
            }
        }    
        return new WebObject[0];
    }
}
