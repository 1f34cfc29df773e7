/*
 * Holds a property tree as an XML DOM document with a "props" root, built from an XML string or
 * left empty, and offers typed getters and setters over it. Most accessors go through getNode,
 * getProp and setProp, which look only at direct children of a given node, or of the root when
 * that node is null. Last-publication dates are kept per destination as
 * destinations/destination/{name, lastPubDate}. All dates are stored as whole seconds. toByteArray
 * serializes the tree as UTF-8 without an XML declaration.
 */
package com.evmefen.wa.util;

import com.evmefen.crop.CropInfo;
import com.evmefen.geom.TMParser;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.io.ByteArrayOutputStream;
import java.util.Date;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class	SystemMetadata
{
  public static final String	DOCUMENT_ELEMENT =  "props";
  public static final String	DESTINATIONS     =  "destinations";
  public static final String	DESTINATION      =  "destination";
  public static final String	NAME             =  "name";
  public static final String	PUB_DATE         =  "pubDate";
  public static final String	LAST_PUB_DATE    =  "lastPubDate";
  public static final String	TEMPLATE         =  "template";
  public static final String	TEMPLATE_NAME    =  "templateName";
  public static final String	SUMMARY          =  "summary";
  public static final String	PRINCIPAL_INFO   =  "principalInfo";
  public static final String	SITE_CONFIG      =  "siteConfig";
  public static final String	WORD_COUNT       =  "wordCount";
  public static final String	WORK_DIR         =  "workDir";
  public static final String	WORK_FOLDER      =  "workFolder";
  public static final String	PRODUCT_INFO     =  "productInfo";
  public static final String	SECTION          =  "section";
  public static final String	ISSUE            =  "issue";
  public static final String	ISSUE_DATE       =  "issueDate";
  public static final String	EDITION          =  "edition";
  public static final String	CHAIN            =  "chain";
  public static final String	INHERIT          =  "inherit";
  public static final String	EXTERNAL         =  "external";
  public static final String	IMAGE_INFO       =  "imageInfo";
  public static final String	FILE_TYPE        =  "fileType";
  public static final String	COLOR_TYPE       =  "colorType";
  public static final String	WIDTH            =  "width";
  public static final String	HEIGHT           =  "height";
  public static final String	XRES             =  "xres";
  public static final String	YRES             =  "yres";

  
  static final Logger	log	= Logger.getLogger("smeta");

  /**
   * Null only if both parsing and creating an empty document failed; the public methods check for
   * null themselves or reach the document through getNode.
   */
  public Document	doc		= null;
  
  public				SystemMetadata(String xml)
  {
    // A null or empty string skips parsing. A parse failure is logged and falls through to an
    // empty document.
    if(xml!=null && xml.length()>0) {
      try {
        doc		= Dom.toDocument(xml);
      }
      catch(Exception ex) {
    	log.error("new exc.: ", ex);
		log.error("string: " + xml);
      }
    }
    if(doc==null) {
      try {
        doc		= Dom.createDocument();
      }
      catch(Exception ex) {
		log.error("createDocument: ", ex);
      }
    }
    // Ensures a root element, so that getNode(null, ...) and setProp(null, ...) have a parent to
    // search and append to.
    if(doc!=null && doc.getDocumentElement()==null)
		doc.appendChild(doc.createElement(DOCUMENT_ELEMENT));
  }

  public Document		getDocument()
  {
    return(doc);
  }

  /**
   * Returns an empty array when the transform fails, never null.
   */
  public byte[]			toByteArray()
  {
    try {
      Transformer t 	= TransformerFactory.newInstance().newTransformer();
		  
      t.setOutputProperty(OutputKeys.METHOD,"xml");
		  t.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
      t.setOutputProperty(OutputKeys.INDENT, "no");
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");
      
      ByteArrayOutputStream bos	= new ByteArrayOutputStream();
      t.transform(new DOMSource(doc),new StreamResult(bos));
      return(bos.toByteArray());
    }
    catch(Exception ex) {
      log.error("toByteArray: ", ex);
	}
    return(new byte[0]);
  }
  
  public String			toString()
  {
    try {
      return(new String(toByteArray(),"ISO-8859-1"));
    }
    catch(Exception ex) {
      log.error("toString: "+ex);
    }
    return("");
  }
  
  /**
   * Only the first destinations element is searched, and getElementsByTagName matches descendants
   * at any depth. The first destination whose trimmed name equals the argument and that has a
   * lastPubDate wins. Its value is read as seconds, so "1234" gives a Date of 1234000 ms. Returns
   * null when nothing matches.
   */
  public Date			getLastPubDate(String destination)
  {
    if(doc==null) return(null);

    NodeList		nodes;
    int			nrNodes;
    
    if((nodes=doc.getElementsByTagName(DESTINATIONS)).getLength()>0&&(nrNodes=(nodes=((Element)nodes.item(0)).getElementsByTagName(DESTINATION)).getLength())>0) {
      for(int j=0;j<nrNodes;++j) {
        NodeList	nl;
        if((nl=((Element)nodes.item(j)).getElementsByTagName(NAME)).getLength()>0&&nl.item(0).getFirstChild().getNodeValue().trim().equals(destination)&&
            (nl=((Element)nodes.item(j)).getElementsByTagName(LAST_PUB_DATE)).getLength()>0)
          return(new Date(1000*Long.parseLong(nl.item(0).getFirstChild().getNodeValue().trim())));
      }
    }
    return(null);
  }

  public void			setLastPubDate(String destination,Date date) { setLastPubDate(destination,date.getTime()); }
  /**
   * Milliseconds are truncated to whole seconds, so 1999 ms is stored as "1".
   */
  public void			setLastPubDate(String destination,long millis)
  {
    if(doc==null) return;
    // A null or empty destination is ignored, so no nameless entry is ever created.
    if(destination==null||destination.length()==0) return;

    NodeList		nodes;
    String		date	= Long.toString(millis/1000);
    int			nrNodes;
    Element		destinations	= null;
    
    if((nodes=doc.getElementsByTagName(DESTINATIONS)).getLength()>0&&(nrNodes=(nodes=(destinations=(Element)nodes.item(0)).getElementsByTagName(DESTINATION)).getLength())>0) {
      for(int j=0;j<nrNodes;++j) {
        NodeList	nl;
        org.w3c.dom.Node	nd;
        String		s;
        
        // The name and the existing date are touched only when they are text nodes. An empty
        // lastPubDate gets a new text child, and the method stops at the first match.
        if((nl=((Element)nodes.item(j)).getElementsByTagName(NAME)).getLength()>0&&(nd=nl.item(0).getFirstChild())!=null&&nd.getNodeType()==org.w3c.dom.Node.TEXT_NODE&&
            (s=nd.getNodeValue())!=null&&s.trim().equals(destination)&&
            (nl=((Element)nodes.item(j)).getElementsByTagName(LAST_PUB_DATE)).getLength()>0) {
          if((nd=nl.item(0).getFirstChild())!=null&&nd.getNodeType()==org.w3c.dom.Node.TEXT_NODE)
            nd.setNodeValue(date);
          else
            nl.item(0).appendChild(doc.createTextNode(date));
          return;
        }
      }
    }
    // Reached when no destination has both the name and a lastPubDate. A destination with the name
    // but no lastPubDate is left alone, and a second entry with that name is added. A destinations
    // element is created under the root only if none exists.
    if(destinations==null) doc.getDocumentElement().appendChild(destinations=doc.createElement(DESTINATIONS));
    (destinations.appendChild(doc.createElement(DESTINATION))).appendChild(doc.createElement(NAME)).appendChild(doc.createTextNode(destination));
    (destinations.getLastChild()).appendChild(doc.createElement(LAST_PUB_DATE)).appendChild(doc.createTextNode(date));
  }

  /**
   * Unlike the getter, the loop does not stop at the first match: every matching destination loses
   * its first lastPubDate. The destination and its name stay in place.
   */
  public void			removeLastPubDate(String destination)
  {
    if(doc==null) return;
    
    NodeList		nodes;
    int			nrNodes;
    
    if((nodes=doc.getElementsByTagName(DESTINATIONS)).getLength()>0&&(nrNodes=(nodes=((Element)nodes.item(0)).getElementsByTagName(DESTINATION)).getLength())>0) {
      for(int j=0;j<nrNodes;++j) {
        NodeList	nl;
        if((nl=((Element)nodes.item(j)).getElementsByTagName(NAME)).getLength()>0&&nl.item(0).getFirstChild().getNodeValue().trim().equals(destination)&&
            (nl=((Element)nodes.item(j)).getElementsByTagName(LAST_PUB_DATE)).getLength()>0)
          nodes.item(j).removeChild(nl.item(0));
      }
    }
  }

  /**
   * Reads pubDate as seconds directly under the root. A missing or non-numeric value gives null.
   */
  public Date			getPubDate()
  {
    String			date;
    
    if((date=getProp(null,PUB_DATE))!=null) {
      try {
        return(new Date(1000*Long.parseLong(date)));
      }
      catch(Exception e) {
      }
    }
    return(null);
  }

  /**
   * Truncated to seconds like setLastPubDate, so getPubDate returns the time rounded down to a
   * whole second.
   */
  public void			setPubDate(long millis)
  {
    String			date	= Long.toString(millis/1000);
    
    setProp(null,PUB_DATE,date);
  }

  public void			setPubDate(Date date) { setPubDate(date.getTime()); }
  public void			removePubDate() { removeProp(null,PUB_DATE); }

  /**
   * Returns an empty string, not null, when templateName is absent or has no text.
   */
  public String			getTemplateName()
  {
    String		s;
    return((s=getStringValue(null,TEMPLATE_NAME))==null?"":s);
  }

  public String			getWorkFolder()
  {
    String		s;
    return((s=getStringValue(null,WORK_FOLDER))==null?"":s);
  }

  
  /**
   * Reads the cropInfo element under the root and needs both its source and crop children. The
   * width and height attributes are parsed as integers. A missing or non-numeric one throws, is
   * logged, and the method returns null. An empty transform attribute gives the identity
   * transform. Otherwise TMParser turns the attribute into the matrix. The metadata object itself
   * is passed to CropInfo.
   */
  public CropInfo		getCropInfo()
  {
    Node	infoNode;

    if((infoNode=getNode(null,"cropInfo"))!=null) {
      Element	sourceElement;
      Element	cropElement;
      if((sourceElement=(Element) getNode(infoNode,"source"))!=null&&(cropElement=(Element) getNode(infoNode,"crop"))!=null) {
        String	uuid;

		if((uuid=sourceElement.getAttribute("uuid"))!=null) {
	      Dimension2D	sdim, cdim;
          AffineTransform	at;

	      try {
	        sdim	= new Dimension(Integer.parseInt(sourceElement.getAttribute("width")),Integer.parseInt(sourceElement.getAttribute("height")));
	        cdim	= new Dimension(Integer.parseInt(cropElement.getAttribute("width")),Integer.parseInt(cropElement.getAttribute("height")));
          String transform;
	        if((transform=cropElement.getAttribute("transform"))!=null&&transform.length()>0)
	          at	= new AffineTransform((new TMParser(transform)).parse().getMatrix());
	        else
	          at	= new AffineTransform();
	        return(new CropInfo(uuid,sdim,cdim,at,this));
          }
	      catch(Exception ex) {
	        log.error("getCropIinfo",ex);
	      }
		}
	  }
    }
    return(null);
  }

  /**
   * Reads ptWidth and ptHeight under imageInfo and multiplies both by scale. For example, 200 and
   * 100 at scale 0.5 give 100 by 50. Returns null if imageInfo or either value is missing.
   */
  public Dimension2D		getImageDimensionInPoints(double scale)
  {
    Node		imageInfo;
    
    if((imageInfo=getNode(null,"imageInfo"))!=null) {
      String		ptWidth;
      String		ptHeight;
      
      if((ptWidth=getProp(imageInfo,"ptWidth"))!=null&&(ptHeight=getProp(imageInfo,"ptHeight"))!=null) {
        double		w	= Double.parseDouble(ptWidth);
        double		h	= Double.parseDouble(ptHeight);
        
        if(scale==1.0)
          return(new CropInfo.Dimension2Dd(w,h));
        return(new CropInfo.Dimension2Dd(w*scale,h*scale));
      }
    }
    return(null);
  }

  public void			setTemplateName(String name)
  {
    setProp(null,TEMPLATE_NAME,name);
  }

/**
 * Returns the value of the summary property in the system metadata
 *
 * @return A string with the summary
 */
  public String			getSummary()
  {
	return Dom.getStringValue(getNode(null,SUMMARY));
  }

  /**
   * The old children are cleared first, because otherwise setProp would only overwrite the value
   * of the first child. With no children left, setProp appends one fresh text node. A null summary
   * removes the element entirely.
   */
  public void			setSummary(String summary)
  {
    Node	mysummary;
    if((mysummary=getNode(null,SUMMARY))!=null) removeNodeContents(mysummary);
    setProp(null,SUMMARY,summary);
  }

/**
 * Replaces the contents of the summary property in the Sysmeta with the XMLSTORY summary in text2
 *
 * @param  text2	An org.w3c.dom.Node with the text to replace
 */
  public void 			setSummary(Node text2)
  {
	Node mytext2;
	if (doc != null)	{
		if ((mytext2 = getNode(null,SUMMARY,true)) != null) {	// Create node if necessary	
		// Remove summary contents
		removeNodeContents(mytext2);

		// Copy summary from passed document to system metadata document	
		// Clone summary node
		Node prepNode = text2.getFirstChild();
		while (prepNode != null)	{
			Node newChild = doc.importNode(prepNode,true);
			mytext2.appendChild(newChild);
			prepNode = prepNode.getNextSibling();
			}
		}
	}
  }

  /**
   * The value comes from siteConfig under principalInfo. An empty string is returned when either
   * element is missing.
   */
  public String			getSiteConfig()
  {
    Node	principal;
    String	value;

    if((principal=getNode(null,PRINCIPAL_INFO))!=null&&(value=getStringValue(principal,SITE_CONFIG))!=null)
      return(value);
    return("");
  }

  public String			getWorkDir()
  {
    Node	principal;
    String	value;

    if((principal=getNode(null,PRINCIPAL_INFO))!=null&&(value=getStringValue(principal,WORK_DIR))!=null)
      return(value);
    return("");
  }
  public String			getStringValue(Node node,String propertyName) { return(getProp(node,propertyName)); }

  /**
   * Returns the first direct child whose node name matches; deeper descendants are never examined.
   * A null node means the root, and a null name returns the starting node itself.
   */
  public Node			getNode(Node node,String name)
  {
    if(node==null&&(doc==null||(node=doc.getDocumentElement())==null)) return(null);
    if(name==null) return(node);
    
    Node	nd	= node.getFirstChild();
    
    while(nd!=null) {
      if(name.equals(nd.getNodeName()))
        return(nd);
      nd	= nd.getNextSibling();
    }
    return(null);
  }
  
  /**
   * Same lookup as getNode, but when create is true a missing child is appended as a new empty
   * element, so the result is non-null whenever a document exists.
   */
  public Node			getNode(Node node,String name,boolean create)
  {
    if(node==null&&(doc==null||(node=doc.getDocumentElement())==null)) return(null);
    if(name==null) return(node);
    
    Node	nd	= node.getFirstChild();
    
    while(nd!=null) {
      if(name.equals(nd.getNodeName())) break;
      nd	= nd.getNextSibling();
    }
    if(nd==null&&create) nd	= node.appendChild(doc.createElement(name));
    return(nd);
  }
  
  /**
   * Always appends a new element, even when one with that name already exists, so it can produce
   * duplicates that getNode will never reach past the first.
   */
  public Node			addNode(Node node,String name)
  {
    if(node==null&&(doc==null||(node=doc.getDocumentElement())==null)) return(null);
    if(name==null) return(node);
    return(node.appendChild(doc.createElement(name)));
  }
  
  /**
   * The next sibling is saved before each removal, because a removed node no longer links to its
   * former siblings.
   */
  public void			removeNodeContents(Node node)
  {
    Node	nd	= node.getFirstChild();

    while(nd!=null) {
      Node nxt = nd.getNextSibling();

      node.removeChild(nd);
      nd = nxt;
    }
  }

  /**
   * A value is returned only when the element's first child is text or CDATA, and it is trimmed.
   * An element with no children, or whose first child is another kind of node, yields null.
   */
  public String			getProp(Node node,String name)
  {
    if(name==null||name.length()==0) return(null);

    String	value	= null;
    Node	nd;
    int		type;
    
    if((nd=getNode(node,name))!=null&&(nd=nd.getFirstChild())!=null&&((type=nd.getNodeType())==org.w3c.dom.Node.TEXT_NODE||type==org.w3c.dom.Node.CDATA_SECTION_NODE))
      value	= (nd.getNodeValue()).trim();
    return(value);
  }
  
  /**
   * The null node is resolved to the root before the null-value check, so removeProp always gets a
   * concrete parent. When the element already has a first child, only that child's value is
   * replaced; any further children are left as they are.
   */
  public void			setProp(Node node,String name,String value)
  {
    if(node==null) {
      if((node=getNode(null,null))==null) return;
    }
    if(value==null) {
      removeProp(node,name);
      return;
    }
    if(name==null||name.length()==0) return;
    
    Node	prop;
    if((prop=getNode(node,name))==null)
      prop	= node.appendChild(doc.createElement(name));
    else {
      Node	nd	= prop.getFirstChild();
      
      if(nd!=null) {
        nd.setNodeValue(value);
        return;
      }
    }
    prop.appendChild(doc.createTextNode(value));
  }

  /**
   * Unlike setProp, this always appends a new element with a text child, even if a property with
   * that name already exists.
   */
  public void			addProp(Node node,String name,String value)
  {
    if(node==null)
      if((node=getNode(null,null))==null)
        return;
    
    if(name==null||name.length()==0)
      return;
    node	= node.appendChild(doc.createElement(name));
    node.appendChild(doc.createTextNode(value));
  }

  /**
   * Removes only the first direct child with that name; a null node means the root.
   */
  public void			removeProp(Node node,String name)
  {
    if(name==null||name.length()==0)
      return;
    
    Node	nd;

    if((nd=getNode(node,name))!=null)
      nd.getParentNode().removeChild(nd);
  }
}
