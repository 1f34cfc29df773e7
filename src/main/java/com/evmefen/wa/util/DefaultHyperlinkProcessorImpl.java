package com.evmefen.wa.util;

import EOM.InvalidPath;
import EOM.ObjectNotFound;
import EOM.PermissionDenied;
import EOM.RepositoryError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Collects every hyperlink passed in and sorts it into lists. allURLsAL and allURLsContextPathAL
 * grow together, so the same index pairs a URL with its element path. The three methodeObjects
 * lists also grow together, with one entry per distinct loid.
 */
public class DefaultHyperlinkProcessorImpl implements HyperlinkProcessor {
  ArrayList allURLsAL  = new ArrayList();
  ArrayList methodeURLsAL  = new ArrayList();
  ArrayList methodeURLsBrokenAL  = new ArrayList();
  ArrayList restURLsAL  = new ArrayList();
  ArrayList methodeObjectsAL  = new ArrayList();
  ArrayList methodeObjectsURLsAL  = new ArrayList();
  ArrayList allURLsContextPathAL  = new ArrayList();
  ArrayList methodeObjectsContextPathAL  = new ArrayList();

  List<Hyperlink> hyperlinksAL = new ArrayList<Hyperlink>();
  /**
   * Loids already listed, so an object reached through several URLs appears once in
   * methodeObjectsAL.
   */
  HashSet visited = new HashSet();
  Hyperlinks hyperlinks = new Hyperlinks();
  EomDb db;

  public DefaultHyperlinkProcessorImpl(EomDb db) {
    this.db = db;
  }

  /***
   *  creates Hyperlinks object that contains all collected info
   */
  Hyperlinks getHyperlinks() {
    // Each call builds fresh arrays on the same Hyperlinks instance, so earlier callers see the
    // replaced arrays.
    hyperlinksAL.toArray(hyperlinks.hyperlinks= new Hyperlink[hyperlinksAL.size()]);
    allURLsAL.toArray(hyperlinks.allURLs = new String[allURLsAL.size()]);
    methodeURLsAL.toArray(hyperlinks.methodeURLs = new String[methodeURLsAL.size()]);
    methodeURLsBrokenAL.toArray(hyperlinks.methodeURLsBroken = new String[methodeURLsBrokenAL.size()]);
    restURLsAL.toArray(hyperlinks.restURLs = new String[restURLsAL.size()]);
    methodeObjectsAL.toArray(hyperlinks.methodeObjects = new EomDbObject[methodeObjectsAL.size()]);
    allURLsContextPathAL.toArray(hyperlinks.allURLsContextPaths = new String[allURLsContextPathAL.size()]);
    methodeObjectsContextPathAL.toArray(hyperlinks.methodeObjectsContextPaths= new String[methodeObjectsContextPathAL.size()]);
    methodeObjectsURLsAL.toArray(hyperlinks.methodeObjectsURLs= new String[methodeObjectsURLsAL.size()]);
    return hyperlinks;
  }

  /** collects the hyperlink, classifying it as methode url, broken methode url or rest url */
  @Override
  public void processHyperlink( String hyperlink, String elementsPath, String namespaceURI,
                                String localName, String qName, Attributes atts)
    throws PermissionDenied, RepositoryError, ObjectNotFound, InvalidPath {

    //set hyperlink for element
    Hyperlink ht;
    hyperlinksAL.add(ht = new Hyperlink(hyperlink, elementsPath, namespaceURI, localName, qName, atts) );

    //added allURLs
    allURLsAL.add(hyperlink);
    allURLsContextPathAL.add(elementsPath);
     //set whether this is a MethodeURL
    MethodeURL u = new MethodeURL(hyperlink);
    // Fragments, absolute URLs and URLs without a uuid are never looked up in the repository.
    if (hyperlink.startsWith("#") || u.hasScheme() || u.hasAuthority() || u.getUuid() == null) {
      //this is rest url because it has scheme, authority, hash, or we could not get uuid
    	restURLsAL.add(hyperlink);
    }
    else {

      //test if this is a valid methode url
      EomDbObject o = new EomDbObject(db, u);
      // An invalid file is still kept in hyperlinksAL, but with no EomDbObject attached.
      if (o.isValidFile()) {
        //this is a valid methode url
        //add it to methodeObject
        ht.setEomDbObject(o);
        methodeURLsAL.add(hyperlink);
        //add methodeObject to distinct methodeObjects
        String loid = o.getLoid();
        // The first link to a loid wins; later links to it don't change the recorded path or URL.
        if ( !visited.contains(loid)) {
          visited.add(loid);
          methodeObjectsAL.add(o);
          methodeObjectsContextPathAL.add(elementsPath);
          methodeObjectsURLsAL.add(u.toString());
        }
      }
      else {
        methodeURLsBrokenAL.add(hyperlink);
      }
    }
  }

}
