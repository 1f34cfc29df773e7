package com.evmefen.wa.util;

import com.evmefen.eom.EomEntityResolver;

import java.io.ByteArrayInputStream;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.InputSource;

/**
 * this class scans a document for hyperlinks and apply a DocumentHyperlinkProcessor for each one of them.
 * hyperlinks are found scanning the document through informations extracted from
 * the dtx file associated with the document.
 * A channelType can be passed restricting the set of hyperlinks visited by this class to only
 * hyperlink that has no channel defined OR search string is contained in the channel attribute
 * of dtx hyperlink
 *
 */
public class DocumentHyperlinksVisitor {
  /**
   * Scans a document for hyperlinks described by its dtx and lets the processor rewrite each href.
   */
  private Logger log = Logger.getLogger(DocumentHyperlinksVisitor.class);

  private String channelType;
  private DocumentHyperlinkProcessor hyperlinkProcessor;
  HashSet visitedURLs;
  private EmDtdExt dtx;

  public DocumentHyperlinksVisitor(String channelType) {
    this.channelType = channelType;

  }

  /**
   * do the visit applying the processor passed setting the href to the url generated
   * by the processor. If processor choose to leave href untouched the processor should
   * return null
   * @param doc is the document to visit
   * @param baseURI is the url to use as base when the dtx keyword is a relative url
   * @param db to be used to read dtx files
   * @param hyperlinkProcessor the hyperlink processor
   */
  public void visit(Document doc, MethodeURL baseURI, EomDb db, DocumentHyperlinkProcessor hyperlinkProcessor){
    // A null document leaves all state from the previous visit untouched.
    if (doc == null){
      return;
    }
    // Reset so a document without an EM-dtdExt instruction never reuses the previous document's
    // dtx.
    dtx=null;
    visitedURLs = new HashSet();
    this.hyperlinkProcessor=hyperlinkProcessor;
    Node c = doc.getFirstChild();
    while (c != null ) {
      if(c.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
        ProcessingInstruction pi  =  (ProcessingInstruction) c;
        // Only the first EM-dtdExt instruction is used; the break below ends the scan.
        if (pi.getTarget().equals("EM-dtdExt")) {
          String data = pi.getData();
          String path=null;
          try {
             MethodeURL u = new MethodeURL(data);
            if(null!=baseURI)
            		u = new MethodeURL( u.resolve(baseURI));
            path = u.getPath();
            // Dtx files are cached by resolved path. On a miss, the file is read from the
            // repository along with its modification time.
            if((dtx=MethodeHyperlinks.getEmDtxExt(path))==null){
              EomDbObject o = new EomDbObject(db, u);
              if (o.isValid()){
                 long lastModified= o.getEomObject().get_modification_time();
                 dtx=MethodeHyperlinks.addEmDtdExt(path,lastModified,new InputSource(new ByteArrayInputStream(o.readContent())),new EomEntityResolver(db));
              }
            }
            if(dtx==null){
                log.error("dtx file not found: " + data);
            }
          }
          catch(Exception ex) {
            log.error("processingInstruction, DTX: " + path, ex);
          }
          break;
        }
      }
      c = c.getNextSibling();
    }
    if(dtx!=null){
      Element el = doc.getDocumentElement();
      if(el!=null){
        visit(el);
      }
    }
  }

  /**
   * Depth-first, with each element handled before its children.
   */
  private void visit(Element el){

    try {
      HyperlinkType ht; //get Hyperlink Type
      if((ht = dtx.getHyperlinkType(el.getNamespaceURI(), el.getLocalName()))!= null) {
        // A null channelType accepts every type, and so does a type with no channel. Otherwise
        // this is a substring test: "web" matches channel "web,print".
        if( channelType==null || ht.getChannel()==null || ht.getChannel().indexOf(channelType)>=0) {  //this hyperlink should be updated
          //get attribute uri name
          String uriattname;
          if( el.hasAttribute(uriattname = ht.getUriAttributeName())) {
            //get uri attribute value
            String outval;
            String templval = el.getAttribute(uriattname);
              //process URL
            if((outval = hyperlinkProcessor.processHyperlink(templval, ht, el)) != null){
              el.setAttribute(uriattname, outval);
            }
          }
        }
      }
    }
    catch(RuntimeException ex){
      throw ex;
    }
    catch(Exception ex) {
      log.error("startElement: ", ex);
    }


    Node c = el.getFirstChild();
    while(c!=null){
      if(c.getNodeType() == Node.ELEMENT_NODE){
        visit( (Element) c);
      }
      c=c.getNextSibling();
    }
  }
}
