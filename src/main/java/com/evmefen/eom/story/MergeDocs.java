/*
 * Builds one merged DOM document out of several stories' content documents. start deep-copies the
 * first story's document, then tags each content item (an element whose name the DTD extension
 * lists) with its story, an altid and, when it has a channel, a name-channel key. Each merge call
 * walks the next story's document beside the merged one. Matching elements are merged recursively,
 * missing elements are imported, and content items are appended after their same-name group. end
 * drops inheriting elements whose target id exists. Calls must run start, then merge, then end,
 * since the story, channel, altid counter and key map persist across them.
 */
package com.evmefen.eom.story;

import com.evmefen.css.InternalStyles;
import com.evmefen.dtx.DtxCache;
import com.evmefen.wa.util.Dom;
import com.evmefen.wa.util.EmDtdExt;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.MethodeURL;
import com.evmefen.wa.util.PubChannel;
import com.evmefen.wa.util.URI;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MergeDocs
{
  
  private static final String ID = "id";

  private static final String INHERIT = "inherit";

  private static final String STORY = "story";

  private static final String CHANNEL = "channel";
  
  private static final String CHANNELCOPY_CHANNEL = "channelcopy-channel";
  
  private static final String ALTID = "altid";
  
  /**
   * Never null after start: an empty set stands in when the DTD extension gives no names.
   */
  private Set<String> contentItemNames;
  
  /**
   * Created lazily, so it stays null until an imported element carries an inherit attribute; end
   * then does nothing.
   */
  private List<Element> inheritList;
  
  private Date modified;
  
  private Document mdoc;
  
  private InternalStyles internalStyles;
  
  private Story story;
  
  private PubChannel storyChannel;
  
  /**
   * Shared by start and every merge, so generated altids stay distinct across all merged stories.
   */
  private int altidCount;
  
  /**
   * Maps a name-channel key to the content item that currently holds that slot in the merged
   * document.
   */
  private Map<String, Element> nameAndChannelToElement = new HashMap<String, Element>();
  
  public Set<String> getContentItemNames() 
  {
    return(contentItemNames);
  }
  
  public Document getMdoc() 
  {
    return(mdoc);
  }

  public InternalStyles getInternalStyles()
  {
    return(internalStyles);
  }
  
  public Date getModified()
  {
    return(modified);
  }
  
  public List<Element> getInheritList()
  {
    return(inheritList);
  }
  
  public void start(Story st) throws Exception
  {
    this.story = st;
    this.storyChannel = story.getPubChannel();
    
    EomDbObject obj = st.getEomDbObject();
    this.modified = obj.getLastModified();
    // Deep copy, so edits to mdoc leave the first story's own document untouched.
    this.mdoc = (Document)st.getContentDocument().cloneNode(true);
    this.internalStyles = new InternalStyles(mdoc, true);
    EmDtdExt dtx = DtxCache.getEmDtdExt(mdoc, new MethodeURL(obj.getPath()), obj.getEomDb());
    if (dtx != null)
      this.contentItemNames = dtx.getContentItemNames();
    if (contentItemNames == null)
      contentItemNames = new HashSet<String>();
    // Must follow the contentItemNames setup, which it reads for every child element.
    initContentItems(mdoc.getDocumentElement());
  }
  
  public void end()
  {
    List<Element> l = getInheritList();
    if (l != null)
    {
      // Marks the id attribute as an XML ID so getElementById can resolve the inherit targets.
      Dom.setIdAttribute(mdoc, ID);
      List<Element> dl = new ArrayList<Element>();
      for (Iterator<Element> it = l.iterator(); it.hasNext();)
      {
        Element el = it.next();
        String s = el.getAttribute(INHERIT);
        if (s.length() > 0)
        {
          URI uri = new URI(s);
          try
          {
            // An inherit value such as x?id=p3 targets the element with id p3. A non-hierarchical
            // URI throws and the element is kept.
            String id = uri.getQueryParam(ID);
            Element tel = mdoc.getElementById(id);
            if (tel != null)
            {
              dl.add(el);
              tel.setUserData("inherited", "true", null);
            }
          }
          catch (URI.NotHierachicalException ex) { }
        }
      }
      // Removal waits until every lookup is done, so each getElementById call still sees every
      // element.
      for (Iterator<Element> it = dl.iterator(); it.hasNext();)
      {
        Element el = it.next();
        el.getParentNode().removeChild(el);
      }
    }
  }

  public void merge(Story story) throws Exception
  {
    this.story = story;
    this.storyChannel = story.getPubChannel();
    
    EomDbObject obj = story.getEomDbObject();
    Date m = obj.getLastModified();
    if (modified.before(m))
      modified = m;
    Document doc = story.getContentDocument();
    InternalStyles st;
    internalStyles.addStyles(st = new InternalStyles(doc, true));
    Element el1, el2;
    if ((el1=mdoc.getDocumentElement()) != null
      && (el2=doc.getDocumentElement()) != null)
    {
      merge(el1, el2);
      st.toDocument(doc);
    }
  }
  
  /*
   * This method merges el2 childreen into el1 children.
   * 
   */
  private void merge(Element el1, Element el2)
  {
    // c1 is a cursor over el1's element children and only moves forward. c2 walks el2's children
    // in order, so el1's ordering is kept.
    Element c1 = nextElement(el1.getFirstChild());
    Element c2 = nextElement(el2.getFirstChild());
    while (c2 != null)
    {
      boolean hasInherit = c2.hasAttribute(INHERIT);
      Element m = search(c1, c2);
      if (m != null)
      {
        c1 = advanceTo(c1, m);
        if (contentItemNames != null
          && contentItemNames.contains(m.getNodeName()))
        {
          // The copy lands after the last consecutive sibling of the same name. For example, with
          // el1 holding p, p, img and c2 being a p, it goes after the second p.
          c1 = advanceToLastOfGroup(c1);
          Node insertBeforeNode = c1.getNextSibling();
          
          boolean keepContentItem = true;
          String key = null;
          
          String elch = c2.getAttribute(CHANNEL);
          // content item is localized for a channel
          if (elch.length() > 0) 
          {
            // A photo item with channel web gives the key photo-web.
            key = generateNameAndChannelKey(c2.getNodeName(), c2.getAttribute(CHANNEL));
            Element oldci = nameAndChannelToElement.get(key);
            // there was a content item created in the current edition or in a previous subedition for the same channel 
            if (oldci != null)
            {
              PubChannel ccc = (PubChannel)(oldci.getUserData(CHANNELCOPY_CHANNEL));
              // the current storyChannel is a subedition of the ccc channel, to remove the old content item before adding
              if (storyChannel != ccc && storyChannel.includes(ccc, false))
              {
                oldci.getParentNode().removeChild(oldci);
              }
              // otherwise the current se must be discarded
              else
                if (storyChannel != ccc)
                {
                  keepContentItem = false;
                }
            }
          }
          
          if (keepContentItem)
          {
            // copy content item of stories referenced as subedition channel
            Element ne = (Element)el1.getOwnerDocument().importNode(c2, true);
            el1.insertBefore(ne, insertBeforeNode);
            
            if (key != null)
            {
              nameAndChannelToElement.put(key, ne);
              ne.setUserData(CHANNELCOPY_CHANNEL, storyChannel, null);
            }
            
            // The pair shares one altid only when at least one side lacks it. For example, c1 with
            // ai2 and ne without one both end up with ai2. When both lack one, a fresh value is
            // generated. When both have one, both are left as they are.
            if (!c1.hasAttribute(ALTID) || !ne.hasAttribute(ALTID))
            {
              String altid1 = c1.getAttribute(ALTID);
              String altid2 = ne.getAttribute(ALTID);
              if (altid1.length() > 0)
                altid2 = altid1;
              else if (altid2.length()>0)
                altid1 = altid2;
              else
                altid1 = altid2 = generateNextAltid();
              c1.setAttribute(ALTID, altid1);

              ne.setAttribute(ALTID, altid2);
            }
            // Later content items of the same name then append after this copy.
            c1 = ne;
            if (hasInherit)
              addInheritingElement(ne);
            ne.setUserData(STORY, story, null);
          }
          
          c2 = nextElement(c2.getNextSibling());
        }
        else
        {
          merge(c1, c2);
          c2 = nextElement(c2.getNextSibling());
          // Steps to the next element child, which el2's next element may still match by name.
          // Otherwise it skips c1's remaining same-name group.
          c1 = advance1Equal(c1, c2);
        }
      }
      else
      {
        Element ne = (Element)el1.getOwnerDocument().importNode(c2, true);
        Node ref = c1;
        // search(c2, c1) checks whether any later element of el2 shares c1's name. If none does,
        // the new element goes after c1's group and becomes the cursor. Otherwise it goes before
        // c1, so c1 stays matchable. A null ref appends.
        if (ref != null && search(c2, c1) == null)
        {
          c1 = advanceToLastOfGroup(c1);
          ref = c1.getNextSibling();
          c1 = ne;
        }
        el1.insertBefore(ne, ref);
        if (hasInherit)
          addInheritingElement(ne);
        ne.setUserData(STORY, story, null);
        c2 = nextElement(c2.getNextSibling());
      }
    }
    // Only moves the cursor and leaves the tree unchanged.
    while (c1 != null) 
    {
      c1 = nextElement(c1.getNextSibling());
    }
    return;
  }

  /**
   * Returns n itself when it is an element, otherwise the first following element sibling, or
   * null.
   */
  private static Element nextElement(Node n)
  {
    while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
      n = n.getNextSibling();
    return((Element)n);
  }
  
  /**
   * Scans forward from c1 for the first element with c2's name, giving null when c1 is null or
   * there is no match.
   */
  private static Element search(Element c1, Element c2)
  {
    while (c1 != null && !c1.getNodeName().equals(c2.getNodeName()))
      c1 = nextElement(c1.getNextSibling());
    return(c1);
  }
  
  /**
   * m always comes from search starting at c1, so the walk reaches it.
   */
  private static Element advanceTo(Element c1, Element m)
  {
    while (c1 != m)
      c1 = nextElement(c1.getNextSibling());
    return(m);
  }
  
  /**
   * Returns the last element in the run of consecutive same-name siblings starting at c1, skipping
   * non-element nodes. A null c1 gives null.
   */
  private static Element advanceToLastOfGroup(Element c1)
  {
    Element prev = c1;
    if (c1 != null)
    {
      String name = c1.getNodeName();
      for (Node n=c1.getNextSibling(); n != null; n = n.getNextSibling())
      {
        if (n.getNodeType() == Node.ELEMENT_NODE)
        {
          if (!name.equals(n.getNodeName()))
            return(prev);
          else
            prev = (Element)n;
        }
      }
    }
    return(prev);
  }

  private static Element advance1Equal(Element c1, Element c2)
  {
    String s = c1.getNodeName();
    Node n = nextElement(c1.getNextSibling());
    if (!(c2 != null && s.equals(c2.getNodeName())))
      while (n != null && s.equals(n.getNodeName()))
        n = nextElement(n.getNextSibling());
    return((Element)n);
  }
  
  private void addInheritingElement(Element el)
  {
    if (inheritList == null)
      inheritList = new ArrayList<Element>();
    inheritList.add(el);
  }
  
  /**
   * Descends into ordinary elements but not into content items. For duplicate keys, the later item
   * overwrites the earlier map entry.
   */
  private void initContentItems(Element el)
  {
    if (el != null)
    {
      for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
      {
        if (n.getNodeType() == Node.ELEMENT_NODE)
        {
          Element cel = (Element)n;
          String name;
          if (contentItemNames.contains(name = cel.getNodeName()))
          {
            cel.setUserData(STORY, story, null);
            
            if (!cel.hasAttribute(ALTID))
              cel.setAttribute(ALTID, generateNextAltid());
            
            String elch = cel.getAttribute(CHANNEL);
            // content item is localized for a channel
            if (elch.length() > 0) 
            {
              String key = generateNameAndChannelKey(name, cel.getAttribute(CHANNEL));
              cel.setUserData(CHANNELCOPY_CHANNEL, storyChannel, null);

              nameAndChannelToElement.put(key, cel);
            }
          }
          else
            initContentItems(cel);
        }
      }
    }
  }
  
  private String generateNextAltid()
  {
    // Yields ai0, ai1 and so on in call order.
    return "ai" + (altidCount++);
  }

  private String generateNameAndChannelKey(String name, String channel)
  {
    return name + "-" + channel;
  }
}
