/*
 * Declares the repository access the render layer relies on: a session and its EomDb wrapper,
 * cached web type definitions, and lookups that turn a uuid, loid, path, IOR, repository object or
 * result-set item into a WebObject. It extends Cloneable so an implementation can hand out copies,
 * and EomDbHelperImpl.clone gives each copy its own session.
 */
package com.evmefen.wa.render;

import EOM.InvalidURI;
import EOM.ObjectNotFound;
import EOM.PermissionDenied;
import EOM.RepositoryError;
import EOM.ResultSetItem;
import EOM.Session;
import EOM._Object;

import com.evmefen.wa.util.EomDb;

public interface EomDbHelper extends Cloneable {
    
    public Session  getSession();
    public EomDb    getEomDb();
    public void     closeSession();
    public String   getSessionIOR();

    public WebTypes       getWebTypes();
    public void           setWebTypes(WebTypes webTypes);
    public WebTypes       loadWebTypes(String webTypesDbPath) throws PermissionDenied, ObjectNotFound, RepositoryError;

    public WebObject      getWebObjectByUuid(String uuid) throws PermissionDenied, RepositoryError, ObjectNotFound;
    public WebObject      getWebObjectByLoid(String loid) throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidURI;
    public WebObject      getWebObjectByPath(String Xpath) throws PermissionDenied, ObjectNotFound, RepositoryError;
    public WebObject      getWebObjectByIOR(String IOR);
    public WebObject      getWebObject(_Object object);
    public WebObject      getWebObject(ResultSetItem RSI);

    /**
     * Returns one WebObject for each entity that shares the given family identifier.
     */
    public WebObject[]    getFamily(String uuid) throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidURI;
}
