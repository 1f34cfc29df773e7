/*
 * Holds the layout state of one link from a Dwp to a linked repository object: flags, channel and
 * category strings, and a current and a published placement, each with a part page, position and
 * timestamp. The constructor parses the link's stored XML bytes through the inner SAX Deserialiser
 * into these fields. Setters mark the link dirty, and updateDb writes the XML from toString back
 * through the FormatLinkRole only while it is dirty. The publish methods copy placements between
 * current and published. processEmbargo reads start and end times from the linked object's
 * metadata through the Dwp's XPaths, and the usage-ticket methods keep a WebLink ticket on the
 * linked object that points back at the Dwp.
 */
package com.evmefen.wa.util;

import EOM.FileSystemObjectHelper;
import EOM.FormatLinkRole;
import EOM.ObjectInfo;
import EOM.RepositoryError;
import EOM.Utils;
import EOM._Object;

import com.evmefen.eom.metadata.MetadataImpl;
import com.evmefen.eom.tickets.UsageTicket;
import com.evmefen.eom.tickets.UsageTickets;
import com.evmefen.eom.tickets.UsageTicketsFactory;

import java.io.ByteArrayInputStream;
import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.omg.CORBA.portable.ObjectImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class DwpLink implements Cloneable
{
   /**
    * Shared by all instances; most failures in this class are logged here rather than thrown.
    */
   static final Logger log = Logger.getLogger("dwpLink");
   private static final String SAX_PARSER_CLASS = "org.apache.xerces.parsers.SAXParser";
   /**
    * The ticket type used both when adding and when removing tickets, so both methods find the
    * same tickets.
    */
   private static final String UT_TYPE = "WebLink";

   
   /**
    * Public fields are written directly by Deserialiser and read directly by toString and
    * debugShow.
    */
   public String       channels;
   public String       categories;
   public boolean      candidate;
   public boolean      autoPlaced;
   public boolean      deleted;
   public boolean      inProgress;
   public String       templateName;
   /**
    * Serialised as the "automatic" attribute of the layout element, and read back from that
    * attribute.
    */
   public String       dwpPath;
   /**
    * Null means no current placement; getPartPage then returns null and getPosition returns -1.
    */
   public Info     current;
   public Info     published;

   public String       loid;
   public String       familyId;
   /**
    * Set by setters such as setCandidate, setPartPage and setChannels, but not by setDeleted or
    * setTemplateName; it gates updateDb.
    */
   public boolean      dirty;

   public Dwp       dwp;
   public FormatLinkRole linkRef;
   /**
    * False only when the constructor's parse threw.
    */
   public boolean      valid;
   public ObjectInfo     objInfo;
   public _Object        objRef;
   /**
    * Built lazily by processEmbargo and reused on its later calls.
    */
   private Document    linkedObjectDbMetadata;
   private boolean      linkedObjectIsEmbargoed;
   /**
    * Filled only by linkedObjectRefToIOR.
    */
   private String      objIOR;


   /**
    * One placement snapshot. The copy constructor and clone give separate instances, so later
    * edits to current do not change a published copy.
    */
   static public class Info implements Cloneable
   {
      public String partPage;
      public int    position;
      /**
       * Milliseconds in memory; toString stores it as rounded seconds.
       */
      public long   timeStamp;
      public Info () {}
      public Info (Info s)
      {
         this.partPage = s.partPage;
         this.position = s.position;
         this.timeStamp = s.timeStamp;
      }
      /**
       * A shallow clone is enough because the fields are primitives and a String.
       */
      public Object clone () throws CloneNotSupportedException
      {
         Info i = (Info)super.clone();
         return i;
      }
   }

   public DwpLink ()
   {
   }

   /**
    * A null xr makes a new Xerces SAX reader; passing one in lets callers reuse a reader across
    * many links. A null or empty buf leaves every layout field at its default, and the link is
    * still valid. Any parse exception, which Deserialiser wraps in a RuntimeException, marks the
    * link invalid instead of propagating. Fields parsed before the failure stay set.
    */
   public DwpLink (Dwp dwp, FormatLinkRole linkRef, byte [] buf, _Object objRef, ObjectInfo objInfo, XMLReader xr)
   {
      this.dwp = dwp;
      this.linkRef = linkRef;
      this.objRef = objRef;
      this.objInfo = objInfo;
      if (objInfo != null)
      {
         // setPublished, currentToPublished and isPublished all require a non-null loid, so they
         // treat a link built without objInfo as unpublished.
         this.loid = EomDb.serialiseLoid(objInfo.pstate.loid);
         // family ID only when the object has a suid
         if (objInfo.pstate.suid.length > 0)
         {
            this.familyId = EomDb.serialiseUuid(objInfo.pstate.suid);
         }
      }
      try
      {
         if ((buf != null) && (buf.length > 0))
         {
            if (xr == null)
            {
               xr = XMLReaderFactory.createXMLReader (SAX_PARSER_CLASS);
            }
            // The Deserialiser constructor runs the whole parse and writes straight into this
            // link's fields, so the instance is not kept.
            new Deserialiser (buf, xr);
         }
         valid = true;
      }
      catch (Exception ex)
      {
         log.error ("ctor:" + ex);
         valid = false;
      }
   }



   public boolean isValid ()
   {
      return valid;
   }

   public boolean isDirty ()
   {
      return (dirty);
   }
   public void setDirty (boolean tv)
   {
      dirty = tv;
   }

   public void setCandidate (boolean tv)
   {
      this.candidate = tv;
      this.dirty = true;
   }

   public boolean isDeleted ()
   {
      return deleted;
   }
   public void setDeleted (boolean tv)
   {
      this.deleted = tv;
   }

   public FormatLinkRole getFormatLinkRole()
   {
      return linkRef;
   }

   /**
    * Unlinks and destroys the link object, clears the reference, then removes the usage ticket.
    * That removal uses objRef and dwp, not linkRef, so clearing linkRef first does not affect it.
    * A second call throws, because linkRef is then null.
    */
   public void destroyLink () throws Exception
   {
      if (linkRef != null)
      {
         linkRef.unlink_all();
         linkRef.destroy();
         linkRef = null;
         removeWebLinkUsageTicket(dwp);
      }
      else
      {
         throw new Exception ("null link reference");
      }
   }

   /**
    * Same as destroyLink, but any failure, including a null link, is only logged.
    */
   public void destroy ()
   {
      try
      {
         destroyLink ();
      }
      catch (Exception ex)
      {
         log.error ("destroy: " + ex);
      }
   }
   public String getPartPage ()
   {
      if (current != null)
      {
         return current.partPage;
      }
      return null;
   }
   /**
    * The -1 marks a missing current placement, which keeps it apart from the 0 that resetPosition
    * writes.
    */
   public int getPosition ()
   {
      if (current != null)
      {
         return current.position;
      }
      return -1;
   }

   public ObjectInfo getLinkedObjectInfo ()
   {
      return objInfo;
   }
   public void setLinkedObjectInfo (ObjectInfo objInfo) {
      this.objInfo = objInfo;
   }

   public Document getLinkedObjectDbMetadata ()
   {
      return linkedObjectDbMetadata;
   }
   public void setLinkedObjectDbMetadata (Document linkedObjectDbMetadata) {
      this.linkedObjectDbMetadata = linkedObjectDbMetadata;
   }

   public boolean getLinkedObjectIsEmbargoed ()
   {
      return linkedObjectIsEmbargoed;
   }
   public void setLinkedObjectIsEmbargoed (boolean linkedObjectIsEmbargoed) {
      this.linkedObjectIsEmbargoed = linkedObjectIsEmbargoed;
   }

   public void setLinkedObject (_Object objRef) {
      this.objRef = objRef;
   }
   public _Object getLinkedObject ()
   {
      return objRef;
   }

   public void setLinkRef (FormatLinkRole linkRef) {
      this.linkRef = linkRef;
   }
   public FormatLinkRole getLinkRef ()
   {
      return linkRef;
   }

   public Dwp getLinkingObject ()
   {
      return dwp;
   }

   public String getLoid ()
   {
      return loid;
   }

   public String getTemplateName ()
   {
      return templateName;
   }
   public void setTemplateName (String templateName) {
      this.templateName = templateName;
   }

   /**
    * Replaces the live reference with its stringified IOR from its own ORB. After this, objRef is
    * null, so getPath returns "", processEmbargo returns early and the ticket methods do nothing.
    * objRef must be an ObjectImpl stub, or the cast throws ClassCastException.
    */
   public void linkedObjectRefToIOR ()
   {
      if (objRef != null)
      {
         ObjectImpl objImpl = (ObjectImpl)objRef;
         objIOR = objImpl._orb().object_to_string(objRef);
         objRef = null;
      }
   }

   public String getLinkedObjectIOR ()
   {
      return objIOR;
   }

   /**
    * Falls back to loid only when the path lookup throws. It returns "" when there is no objRef,
    * or when the lookup fails and loid is null.
    */
   public String getPath ()
   {
      if (objRef != null)
      {
         try
         {
            return Utils.pathToString(FileSystemObjectHelper.narrow(objRef).get_path());
         }
         catch (Exception e)
         {
            if (loid != null)
            {
               return loid;
            }
         }
      }
      return "";
   }

   /**
    * Needs a non-empty partPage other than the literal "_Expired"; position is not checked.
    */
   public boolean isActive ()
   {
      return ((current != null) &&
              (current.partPage != null) &&
              (current.partPage.length() > 0) &&
              !(current.partPage.equals("_Expired"))
             );
   }

   /**
    * A freshly created Info keeps position 0 and timeStamp 0.
    */
   public void setPartPage (String partPage)
   {
      dirty = true;
      if (current == null)
      {
         current = new Info ();
      }
      current.partPage  = partPage;
   }
   public void setPosition (String partPage, int position, long timeStamp)
   {
      dirty = true;
      if (current == null)
      {
         current = new Info ();
      }
      current.partPage  = partPage;
      current.position  = position;
      current.timeStamp = timeStamp;
   }

   /**
    * Marks the link dirty even when there is no current placement to reset.
    */
   public void resetPosition ()
   {
      dirty = true;
      if (current != null)
      {
         current.position = 0;
      }
   }

   /**
    * With a positive position, this copies current only if published is still null; an existing
    * published snapshot is kept unchanged, although dirty is set. With position 0 or less, an
    * existing published position is zeroed, which makes isPublished false. Example: current at
    * position 3 with no published gives a published copy at position 3.
    */
   public void setPublished ()
   {
      if ((loid != null) && (current != null))
      {
         if (current.position > 0)
         {
            if (published == null)
            {
               published = new Info (current);
            }
            dirty = true;
         }
         else if (published != null)
         {
            published.position = 0;
            dirty = true;
         }
      }
   }

   /**
    * Unlike setPublished, this always replaces published: a copy when every condition holds,
    * otherwise null. It sets dirty in both cases.
    */
   public void currentToPublished ()
   {
      if ((loid != null) &&
            (current != null) &&
            (current.partPage != null) &&
            (current.partPage.length() > 0) &&
            (current.position > 0))
      {
         published  = new Info (current);
      }
      else
      {
         published = null;
      }
      dirty = true;
   }

   /**
    * Checks the same conditions that currentToPublished requires before it copies.
    */
   public boolean isPublished ()
   {
      return ((loid != null) &&
            (published != null) &&
            (published.partPage != null) &&
            (published.partPage.length() > 0) &&
            (published.position > 0));
   }

   /**
    * Does not set dirty. current becomes null when nothing is published.
    */
   public boolean publishedToCurrent ()
   {
      if (isPublished ())
      {
         current = new Info (published);
         return true;
      }
      current = null;
      return false;
   }

   /**
    * Returns true when the link is not dirty or linkRef is null, in which case nothing is written.
    * It returns false only when the write fails. dirty is left as it is; callers clear it with
    * setDirty(false). toString already holds one UTF-8 byte per char, so encoding it as ISO-8859-1
    * yields the UTF-8 bytes that its XML declaration names.
    */
   public boolean updateDb ()
   {
      if (dirty)
      {
         try
         {
            if (linkRef != null)
            {
               linkRef.write_all (toString().getBytes("ISO-8859-1"));
            }
         }
         catch (RepositoryError ex)
         {
            // RepositoryError is caught before Exception because it is more specific; EomDb
            // formats its details after this prefix.
            StringBuffer sb = new StringBuffer ();
            sb.append ("updateDb: (\"" + getPath () + "\"): ");
            log.error (EomDb.getRepositoryError(ex, sb));
            return false;
         }
         catch (Exception e)
         {            
            log.error ("updateDb (\"" + getPath () + "\"): " + e);
            return false;
         }
      }
      return true;
   }

   /**
    * Appends a readable multi-line dump in which only set flags and non-null strings appear.
    */
   public void debugShow (StringBuffer sb)
   {
      if (loid != null)
      {
         sb.append ("\nobject: ").append (getPath ());
      }
      else
      {
         sb.append ("\n=== no object linked:");
      }


      if (getLinkedObjectIsEmbargoed())
      {
         sb.append ("\n\t embargo: ").append (true);
      }
      if (candidate)
      {
         sb.append ("\n\t candidate: ").append (candidate);
      }
      if (autoPlaced)
      {
         sb.append ("\n\t autoPlaced: ").append (autoPlaced);
      }
      if (inProgress)
      {
         sb.append ("\n\t inProgress: ").append (inProgress);
      }
      if (deleted)
      {
         sb.append ("\n\t deleted: ").append (deleted);
      }
      if (dwpPath != null)
      {
         sb.append ("\n\t dwpPath: \"").append (dwpPath).append ('\"');
      }
      if (templateName != null)
      {
         sb.append ("\n\t templateName: \"").append (templateName).append ('\"');
      }
      if (channels != null)
      {
         sb.append ("\n\t channels: \"").append (channels).append ('\"');
      }
      if (categories != null)
      {
         sb.append ("\n\t categories: \"").append (categories).append ('\"');
      }
      if (current != null)
      {
         if (current.partPage != null)
         {
            sb.append ("\n\t curr partPage: ").append (current.partPage);
         }
         sb.append ("\n\t curr position: ").append (current.position);
         // timeStamp is in milliseconds, as Date expects.
         sb.append ("\n\t curr timeStamp: ").append (new Date (current.timeStamp));
      }
      if (published != null)
      {
         if (published.partPage != null)
         {
            sb.append ("\n\t pub  partPage: ").append (published.partPage);
         }
         sb.append ("\n\t pub  position: ").append (published.position);
         sb.append ("\n\t pub  timeStamp: ").append (new Date (published.timeStamp));
      }
   }

   /**
    * Builds the layout XML that Deserialiser reads back, so element and attribute names here must
    * match its checks. Attribute values are escaped for the single quotes that delimit them.
    */
   public String toString ()
   {
      StringBuffer sb = new StringBuffer ();

      sb.append ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

      sb.append ("<layout");
      if (dwpPath != null)
      {
         sb.append (" automatic='");
         Xml.appendXmlAttributeValue(sb, dwpPath, '\'');
         sb.append ('\'');
      }
      if (channels != null)
      {
         sb.append (" channels='");
         Xml.appendXmlAttributeValue(sb, channels, '\'');
         sb.append ('\'');
      }
      if (categories != null)
      {
         sb.append (" categories='");
         Xml.appendXmlAttributeValue(sb, categories, '\'');
         sb.append ('\'');
      }
      sb.append ('>');
      if (candidate)
      {
         sb.append ("<candidate/>");
      }
      if (autoPlaced)
      {
         sb.append ("<autoPlaced/>");
      }
      if (inProgress)
      {
         sb.append ("<inProgress/>");
      }
      if (deleted)
      {
         sb.append ("<deleted/>");
      }
      if (templateName != null)
      {
         sb.append ("<templateName>").append (templateName).append ("</templateName>");
      }
      if (current != null)
      {
         sb.append ("<current>");
         sb.append ("<partPage>");
         if (current.partPage != null)
         {
            Xml.appendXmlAttributeValue(sb, current.partPage);
         }
         sb.append ("</partPage>");
         sb.append ("<position>").append (Integer.toString (current.position)).append ("</position>");
         // Converts milliseconds to seconds rounded to nearest: 1499 gives 1 and 1500 gives 2.
         // Deserialiser multiplies by 1000, so 1499 reads back as 1000.
         sb.append ("<pubDate>").append (Long.toString ((current.timeStamp + 500) / 1000)).append ("</pubDate>");
         sb.append ("</current>");
      }
      if (published != null)
      {
         sb.append ("<published>");
         sb.append ("<partPage>");
         if (published.partPage != null)
         {
            Xml.appendXmlAttributeValue(sb, published.partPage);
         }
         sb.append ("</partPage>");
         sb.append ("<position>").append (Integer.toString (published.position)).append ("</position>");
         sb.append ("<pubDate>").append (Long.toString ((published.timeStamp + 500) / 1000)).append ("</pubDate>");
         sb.append ("</published>");
      }
      sb.append ("</layout>\n");
      String s = sb.toString ();

      try
      {
         // Re-encodes so that each char holds one UTF-8 byte; for example, "é" becomes two chars.
         // If the encoding fails, the string is returned unconverted.
         return new String (s.getBytes("utf-8"), "iso-8859-1");
      }
      catch (Exception ex)
      {
         return s;
      }
   }

   /**
    * st is the element depth: 0 before layout, 1 directly inside it and 2 inside current or
    * published. Flags are therefore recognised only directly under layout, and partPage, position
    * and pubDate only inside a placement element.
    */
   private class Deserialiser extends DefaultHandler
   {
      int         st;
      StringBuffer   sb = new StringBuffer ();
      Info       info;


      Deserialiser (byte [] buf, XMLReader xr)
      {
         try
         {
            xr.setContentHandler (this);
            xr.setEntityResolver (this);
            xr.setErrorHandler (this);
            xr.parse (new InputSource (new ByteArrayInputStream (buf)));
         }
         catch (Exception ex)
         {
            log.error ("Deserialiser:" + ex);
            throw new RuntimeException (ex);
         }
      }

      public void startElement (String uri, String name, String qName, Attributes atts)
      {

         // Starts an empty Info; its fields are filled as the child elements close.
         if ((st == 1) && qName.equals ("current"))
         {
            info = new Info ();
         }
         else if ((st == 1) && qName.equals ("published"))
         {
            info = new Info ();
         }
         else if ((st == 1) && qName.equals ("candidate"))
         {
            candidate = true;
         }
         else if ((st == 1) && qName.equals ("autoPlaced"))
         {
            autoPlaced = true;
         }
         else if ((st == 1) && qName.equals ("inProgress"))
         {
            inProgress = true;
         }
         else if ((st == 1) && qName.equals ("deleted"))
         {
            deleted = true;
         }
         else if ((st == 0) && qName.equals ("layout"))
         {
            dwpPath     = atts.getValue ("automatic");
            channels    = atts.getValue ("channels");
            categories  = atts.getValue ("categories");
         }

         // The depth is raised after the checks, so each check compares against the parent's
         // depth. Clearing the buffer makes each element collect only its own text.
         st++;
         sb.setLength (0);

      }

      public void endElement (String uri, String name, String qName)
      {
         // Decrementing first brings st back to the value it had when the matching start tag was
         // checked. Example: layout, current, partPage raise it to 3, and closing partPage lowers
         // it to 2.
         st--;
         if ((st == 2) && qName.equals ("partPage"))
         {
            info.partPage  = sb.toString ().trim ();
         }
         else if ((st == 2) && qName.equals ("position"))
         {
            try
            {
               // A malformed number is ignored, and the position keeps its default 0.
               info.position  = Integer.parseInt (sb.toString ().trim ());
            }
            catch (Exception ex) {}
         }
         else if ((st == 2) && qName.equals ("pubDate"))
         {
            try
            {
               // Seconds back to milliseconds, the reverse of toString.
               info.timeStamp = Long.parseLong (sb.toString ().trim ()) * 1000;
            }
            catch (Exception ex) {}
         }
         else if ((st == 1) && qName.equals ("current"))
         {
            // Hands the finished snapshot to the outer field and drops the working reference.
            current = info;
            info = null;
         }
         else if ((st == 1) && qName.equals ("published"))
         {
            published = info;
            info = null;
         }
         else if ((st == 1) && qName.equals ("templateName"))
         {
            // A blank templateName leaves the earlier value, which is null unless it was set
            // before.
            String s = sb.toString ().trim ();
            if (s.length () > 0)
            {
               templateName = s;
            }
         }
         // Clearing after every end tag means text that follows a closed child is collected on its
         // own.
         sb.setLength (0);

      }

      public void characters (char [] ch, int start, int length)
      {
         sb.append (ch, start, length);
      }

      /**
       * Every external entity resolves to an empty stream instead of being fetched; the system id
       * is kept for error reporting.
       */
      public InputSource resolveEntity (String publicId, String systemId)
      {
         InputSource is    = new InputSource (new ByteArrayInputStream (new byte [0]));
         is.setSystemId (systemId);
         return is;
      }

   }

   public String getChannels() {
      return channels;
   }
   public void setChannels(String s) {
      dirty = true;
      channels = s;
   }

   public String getCategories() {
      return categories;
   }
   public void setCategories(String s) {
      dirty = true;
      categories = s;
   }

   /**
    * Only current and published are copied. dwp, linkRef, objRef and the metadata document are
    * shared between the clone and the original.
    */
   public Object clone () throws CloneNotSupportedException
   {
      DwpLink l = (DwpLink) super.clone();
      if (l.current != null)
      {
         l.current = (Info)l.current.clone();
      }
      if (l.published != null)
      {
         l.published = (Info)l.published.clone();
      }
      return l;
   }

   /**
    * A null array gives null; a null element throws NullPointerException when it is cloned.
    */
   public static DwpLink [] deepCopy(DwpLink [] links) throws CloneNotSupportedException
   {
      if (links != null)
      {
         DwpLink [] cloned = (DwpLink [])links.clone();
         for (int i=0; i< cloned.length; i++)
         {
            cloned[i] = (DwpLink)cloned[i].clone();
         }
         return cloned;
      }
      return null;
   }
   /**
    * Uses this link's own dwp and a null parser.
    */
   public void processEmbargo()
   {
      processEmbargo(dwp, null);
   }

   /**
    * The flag is cleared first, so every early return leaves the object not embargoed. The method
    * needs a Dwp with embargo processing on, plus both objInfo and objRef. The metadata document
    * is built once and cached; if building fails, the error is logged and the method returns.
    */
   public void processEmbargo(Dwp dwp, DOMParser parser)
   {
      this.setLinkedObjectIsEmbargoed(false);

      if ((dwp == null) || !dwp.getProcessEmbargoLinks())
      {
         return;
      }

      ObjectInfo oi = this.getLinkedObjectInfo();
      _Object o = this.getLinkedObject();

      if ((oi == null) || (o == null))
      {
         return;
      }

      Document doc = this.getLinkedObjectDbMetadata();
      if (doc == null)
      {
         String path = this.getPath();
         try
         {
            doc = EomDb.buildDbMetadata(oi, path, null,
                                        MetadataImpl.create(oi.attributes, null), parser, o);
            this.setLinkedObjectDbMetadata(doc);
         }
         catch (Exception ex)
         {
            log.error("DWP/DWC path: " + dwp.path);
            log.error("linked object path(or loid): " + path);
            log.error("processEmbargoes: ", ex);
            doc = null;
         }
      }

      if (doc == null)
      {
         return;
      }

      // must have existed, or built successfully before now
      //
      Node cn = null;

      if (dwp.getMetadataContextNodeXPath() != null)
      {
         try
         {
            // An XPath error or no match falls back to the whole document as the context.
            cn = (Node)dwp.getMetadataContextNodeXPath().selectSingleNode(doc);
         }
         catch (JaxenException ex)
         {
            log.error("processEmbargoes:", ex);
         }
      }
      if (cn == null)
      {
         cn = (Node)doc; // use top level node
      }

      long startts = 0;
      long endts = 0;

      XPath xp;

      // If both the pub-start and pub-end metadata elements return
      // the same non-zero timestamp the object is embargoed
      //
      if ((xp = dwp.getMetadataPubStartXPath()) != null)
      {
         String s = null;
         try
         {
            // Without a start XPath, or after an XPath error, startts stays 0 and counts as unset.
            startts = MetadataImpl.getMetadataDateTimeMillis(s = xp.stringValueOf(cn));
         }
         catch (JaxenException ex)
         {
            log.error("processEmbargoes:" + s, ex);
         }
      }

      if ((xp = dwp.getMetadataPubEndXPath()) != null)
      {
         String s = null;
         try
         {
            endts = MetadataImpl.getMetadataDateTimeMillis(s = xp.stringValueOf(cn));
         }
         catch (JaxenException ex)
         {
            log.error("processEmbargoes: " + s, ex);
         }
      }

      // Equal non-zero times mark the object embargoed with no further scheduling.
      if ((startts == endts) && (startts > 0))
      {
         // both times the same, and not zero
         this.setLinkedObjectIsEmbargoed(true);
      }
      else
      {
         long currts = System.currentTimeMillis();

         // Example: start 200 and end 100 clear end to 0, so only the start time is used.
         if (startts > endts)
         {
            // if endTime !> startTime clear it
            endts = 0;
         }

         // Example: now 1000 and end 900 make start 999 and end 1000. Neither is then after now,
         // so nothing is scheduled.
         if ((endts > 0) && (endts <= currts))
         {
            // end time now or before: EMBARGOED, tweak startTime
            startts = currts - 1;
            endts = currts;
            this.setLinkedObjectIsEmbargoed(true);
         }
         else if ((startts > 0) && (startts < currts))
         {
            // start is before now
            startts = currts;
         }
         else if ((startts > 0) && (startts > currts))
         {
            // start is still in future. EMBARGOED.
            this.setLinkedObjectIsEmbargoed(true);
         }

         // schedule the next publication at the nearest future time
         if ((startts > currts) || (endts > currts))
         {
            // A start still in the future is used first; otherwise it uses the future end.
            // Example: now 1000 with start 1500 gives 1500. A past start was set to now above, so
            // now 1000 with end 3000 gives 3000.
            long nextts = 0;
            if (startts > currts)
            {
               nextts = startts;
            }
            else
            {
               nextts = endts;
            }
            if (nextts > 0)
            {
               // 0 means no next time is set yet. Otherwise the Dwp's time is only lowered, so it
               // holds the earliest time across all its links.
               if ((dwp.getNextPublicationTime() == 0) ||
                   (dwp.getNextPublicationTime() > nextts))
               {
                  dwp.setNextPublicationTime(nextts);
               }
            }
         }
      }
   }

   /**
    * Reads the linked object's tickets from cached objInfo when present, or fetches them from the
    * object. It finds the WebLink tickets whose uid text equals the Dwp's uuid. The last match is
    * kept, and earlier matches with a positive id are erased by writing empty data. The kept or
    * new ticket is then rewritten, so repeated calls leave a single ticket. Failures are only
    * logged.
    */
   public void addWebLinkUsageTicket(Dwp dwp)
   {
      try
      {
         _Object o = this.getLinkedObject();
         if ((o != null) && (dwp != null))
         {
            String dwpuuid = dwp.eomDbObject.getUuid();

            ObjectInfo oi = this.getLinkedObjectInfo();
            String loid;
            String s;
            if (oi != null)
            {
               loid = EomDb.serialiseLoid(oi.pstate.loid);
               s = oi.usage_tickets;
            }
            else
            {
               loid = o.get_loid_string();
               s = o.get_usage_tickets(UT_TYPE);
            }
            UsageTicketsFactory utf = new UsageTicketsFactory();
            UsageTickets usageTickets = utf.create(s);

            // The selector compares the uid node's string value with the quoted Dwp uuid; the uid
            // text set below is what later calls match.
            UsageTicket[] uta = usageTickets.getByTypeAndSelector(UT_TYPE, "string(uid) = '" + dwpuuid + "'");
            UsageTicket ut = null;
            if ((uta != null) && (uta.length > 0))
            {
               // take the last
               ut = uta[uta.length-1];

               // if more than one, delete any extra ones
               if (uta.length > 1)
               {
                  for (int j=0; j<(uta.length-1); j++)
                  {
                     if (uta[j].getId() > 0)
                     {
                        EomDb.setUsageTicket(o, UT_TYPE, "", uta[j].getId());
                     }
                  }
               }
            }
            if (ut == null)
            {
               // Created only when no existing ticket matches; its id is then passed to
               // setUsageTicket.
               ut = utf.createTicket(UT_TYPE);
            }
            // The uid node carries the loid and the Dwp path as attributes and the Dwp uuid as its
            // text.
            Object n = ut.obtainNode(null, "uid");
            ut.setAttribute(n, "lid", loid);
            ut.setAttribute(n, "path", dwp.eomDbObject.getPath());
            ut.setNodeStringValue(n, dwpuuid);

            n = ut.obtainNode(null, "channel");
            // Records the channel derived from the Dwp's system metadata.
            ut.setNodeStringValue(n, new PubChannel(dwp.eomDbObject.getSystemMetadata()).toString());

            String tdata = ut.getDataXMLString();
            EomDb.setUsageTicket(o, UT_TYPE, tdata, ut.getId());
         }
      }
      catch (Exception ex)
      {
         log.error("addWebLinkUsageTicket", ex);
      }
   }

   /**
    * Erases every ticket that points back at this Dwp and has a positive id, by writing empty data
    * for it. destroyLink calls this after destroying the link; failures are only logged.
    */
   public void removeWebLinkUsageTicket(Dwp dwp)
   {
      try
      {
         _Object o = this.getLinkedObject();
         if ((o != null) && (dwp != null))
         {
            String dwpuuid = dwp.eomDbObject.getUuid();

            ObjectInfo oi = this.getLinkedObjectInfo();
            String s;
            if (oi != null)
            {
               s = oi.usage_tickets;
            }
            else
            {
               s = o.get_usage_tickets(UT_TYPE);
            }
            UsageTicketsFactory utf = new UsageTicketsFactory();
            UsageTickets usageTickets = utf.create(s);

            UsageTicket[] uta = usageTickets.getByTypeAndSelector(UT_TYPE, "string(uid) = '" + dwpuuid + "'");
            if (uta != null)
            {
               for (int j=0; j<uta.length; j++)
               {
                  if (uta[j].getId() > 0)
                  {
                     EomDb.setUsageTicket(o, UT_TYPE, "", uta[j].getId());
                  }
               }
            }
         }
      }
      catch (Exception ex)
      {
         log.error("removeWebLinkUsageTicket", ex);
      }
   }

}
