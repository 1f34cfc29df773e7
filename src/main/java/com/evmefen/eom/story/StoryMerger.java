/*
 * Combines the stories of a bundle into one DOM document for a chosen set of publication channels.
 * A caller first picks stories with selectStoryChannels, which fills selectedStoryChannels and the
 * newest modification time among them. mergeChannels then either deep-clones the single story's
 * content or feeds every picked story through MergeDocs, runs a ContentResolver over the result,
 * and keeps its document, its internal styles and any later modification time. The overloads that
 * take channels select and merge in one call, while the others reuse the last selection and throw
 * if none was made. After a MergeDocs merge, fixup walks the tree and, when marking is on, inserts
 * a marker element before each content item.
 */
package com.evmefen.eom.story;

import EOM.PermissionDenied;
import EOM.RepositoryError;

import com.evmefen.css.InternalStyles;
import com.evmefen.wa.util.PubChannel;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class StoryMerger {

  private final static Logger log = org.apache.log4j.Logger.getLogger(StoryMerger.class);

  private final static boolean TRACE_TO_FILE = false;

  private Story storyBundle;
  private Date contentModificationTime;
  private org.w3c.dom.Document mergedDocument;
  private InternalStyles internalStyles;

  private boolean addInternalStylesToDocument;
  private boolean markContentItems;

  private Story selectedStoryChannels[];

  private PubChannel pubChannels[];
  private boolean acceptMoreSpecificChannels;

  /**
   * Leaves markContentItems false and turns on adding internal styles to the merged document.
   */
  public StoryMerger(Story storyBundle) {
    this.storyBundle = storyBundle;
    this.addInternalStylesToDocument = true;
  }

  public StoryMerger(Story storyBundle, boolean markContentItems, boolean addInternalStylesToDocument) {
    this.storyBundle = storyBundle;
    this.markContentItems = markContentItems;
    this.addInternalStylesToDocument = addInternalStylesToDocument;
  }

  /**
   * A null or empty array becomes null channels, which keeps every bundle story in its bundle
   * order.
   */
  public void selectStoryChannels(String channels[], boolean acceptMoreSpecificChannels)
      throws Exception {
    PubChannel[] pubChannels = null;
    if ((channels != null) && (channels.length > 0))
      pubChannels = PubChannel.toPubChannelArray(channels);
    selectStoryChannels(pubChannels, acceptMoreSpecificChannels);
  }

  public void selectStoryChannels(PubChannel pubChannels[], boolean acceptMoreSpecificChannels)
      throws Exception {
    this.pubChannels = pubChannels;
    this.acceptMoreSpecificChannels = acceptMoreSpecificChannels;
    selectedStoryChannels = null;
    Story stories[] = storyBundle.getBundleStories();
    // Only a bundle with more than one story is filtered; otherwise the bundle itself is selected
    // further down.
    if (stories.length > 1) {
      LinkedList<Story> stlist = new LinkedList<Story>();
      Set<Story> stvisited = new HashSet<Story>();
      if (pubChannels != null) {
        // For each requested channel, the story with the smallest inclusion code becomes the best
        // match, while stories whose code counts as more specific (when those are accepted) are
        // appended at once.
        for (PubChannel pubc : pubChannels) {
          int mindist = Integer.MAX_VALUE;
          // Marks where this channel's entries begin, so its best match goes ahead of its more
          // specific stories; with 2 entries already listed and one more specific story added at
          // index 2, the best match is inserted at index 2.
          int pos = stlist.size();
          Story stselected = null;
          for (Story story : stories) {
            PubChannel pc = story.getPubChannel();
            // A story without a channel is compared as a default PubChannel.
            if (pc == null)
              pc = new PubChannel();
            int dist = pubc.inclusionCode(pc);
            if (!acceptMoreSpecificChannels || !PubChannel.isMoreSpecificExclusionCode(dist)) {
              if (mindist > dist) {
                mindist = dist;
                stselected = story;
              }
            } else {
              // stvisited keeps each story in the list once, even when several channels reach it.
              if (stvisited.add(story))
                stlist.add(story);
            }
          }
          if (stselected != null) {
            // The best match is kept only if its smallest code still counts as an inclusion.
            if (PubChannel.isInclusionCode(mindist, false)) {
              if (stvisited.add(stselected)) {
                stlist.add(pos, stselected);
              }
            }
          }
        }
      } else {
        for (Story story : stories)
          stlist.add(story);
      }
      // If no story matched, selectedStoryChannels stays null and the bundle itself is used.
      if (stlist.size() > 0)
        stlist.toArray((selectedStoryChannels = new Story[stlist.size()]));
    }
    if (selectedStoryChannels == null)
      selectedStoryChannels = new Story[] { storyBundle };
    // Takes the latest last-modified date of the selected stories; on equal dates the earlier
    // entry's date is kept.
    Date modified = selectedStoryChannels[0].getEomDbObject().getLastModified();
    for (int j = 1; j < selectedStoryChannels.length; j++) {
      Date m = selectedStoryChannels[j].getEomDbObject().getLastModified();
      if (modified.before(m))
        modified = m;
    }
    contentModificationTime = modified;
  }

  /**
   * Ignores alternate content items, accepts more specific channels, uses no strike-through class
   * and non-strict inclusion.
   */
  public void mergeChannels(String channels[]) throws Exception {
    PubChannel[] pubChannels = null;
    if ((channels != null) && (channels.length > 0))
      pubChannels = PubChannel.toPubChannelArray(channels);
    mergeChannels(pubChannels, true, true, null, false);
  }

  public void mergeChannels(
      PubChannel pubChannels[],
      boolean ignoreAlternateContentItems,
      boolean acceptMoreSpecificChannels,
      String strikeThroughClass,
      boolean strictInclusion)
      throws Exception {
    selectStoryChannels(pubChannels, acceptMoreSpecificChannels);
    mergeChannels(ignoreAlternateContentItems, strikeThroughClass, strictInclusion);
  }

  /**
   * Reuses the channels and the acceptMoreSpecificChannels flag from the last selectStoryChannels
   * call.
   */
  public void mergeChannels()
      throws Exception {
    mergeChannels(true, null, false);
  }

  public void mergeChannels(boolean ignoreAlternateContentItems, String strikeThroughClass, boolean strictInclusion)
      throws Exception {
    org.w3c.dom.Document mdoc = null;
    MergeDocs md = null;
    if ((selectedStoryChannels == null) || (selectedStoryChannels.length == 0))
      throw new Exception("no selected story channels");
    Story firstStory = selectedStoryChannels[0];
    // A single story with no marking is deep-cloned, so the resolver's changes never touch the
    // story's own content document.
    if ((selectedStoryChannels.length <= 1) && (!markContentItems)) {
      mdoc = (org.w3c.dom.Document) firstStory.getContentDocument().cloneNode(true);
      boolean merge = true;
      internalStyles = new InternalStyles(mdoc, merge);
    } else {
      // MergeDocs needs start with the first story, then merge for each remaining story, then end,
      // before its document is read.
      md = new MergeDocs();
      md.start(firstStory);
      for (int j = 1; j < selectedStoryChannels.length; j++)
        md.merge(selectedStoryChannels[j]);
      md.end();
      mdoc = md.getMdoc();
      internalStyles = md.getInternalStyles();
    }
    if ((mdoc != null) && (mdoc.getDocumentElement() != null)) {
      ContentResolver cr = new ContentResolver(pubChannels, ignoreAlternateContentItems, strikeThroughClass);
      cr.setAcceptMoreSpecificChannels(acceptMoreSpecificChannels);
      cr.setStrictInclusion(strictInclusion);
      // Inherited content is marked only when the document came from MergeDocs.
      cr.setMarkInherited(md != null);
      cr.setRemoveChannelCopyExternalContentURLs(true);
      cr.resolve(mdoc, internalStyles, storyBundle);
      if (addInternalStylesToDocument)
        cr.addInternalStylesToDocument();
      mergedDocument = cr.getDocument();
      internalStyles = cr.getInternalStyles();
      Date modified = cr.getContentModificationTime();
      // The modification time only moves forward, to the resolver's time if that is later.
      if ((modified != null) && ((contentModificationTime == null) || contentModificationTime.before(modified)))
        contentModificationTime = modified;
    }
    // fixup needs the content item names that only MergeDocs supplies.
    if ((md != null) && (mergedDocument != null) && (mergedDocument.getDocumentElement() != null)) {
      fixup(md.getContentItemNames(), firstStory, mergedDocument.getDocumentElement(), new HashSet<String>(), mergedDocument);
    }
  }

  /**
   * Recursively visits element children: an element whose name is a content item name is handled
   * and not descended into, while any other element is searched in turn. The story comes from the
   * element's "story" user data, or else from parentStory.
   */
  private void fixup(Set<String> cinames, Story parentStory, org.w3c.dom.Element el, Set<String> altidset, Document doc)
      throws org.w3c.dom.DOMException, PermissionDenied, RepositoryError {
    // Inserting a marker before cel does not disturb the walk, because the next sibling is taken
    // from cel.
    for (org.w3c.dom.Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
        org.w3c.dom.Element cel = (org.w3c.dom.Element) n;
        final String name = cel.getNodeName();
        if (cinames.contains(name)) {
          Story st = (Story) cel.getUserData("story");
          if (st == null)
            st = parentStory;
          if (markContentItems) {
            org.w3c.dom.Element m = doc.createElement("_cimark");
            el.insertBefore(m, cel);
            m.setAttribute("type", name);
            String ch = cel.getAttribute("channel");
            // A non-empty zone is appended to the channel, so channel "web" with zone "top" gives
            // "web#top".
            String z = cel.getAttribute("zone");
            if (z.length() > 0)
              ch += '#' + z;
            m.setAttribute("channel", ch);
            String altid = cel.getAttribute("altid");
            if (altid.length() > 0)
              m.setAttribute("altid", altid);
            m.setAttribute("fileName", st.getEomDbObject().getName());
            try {
              // Items from a story other than the bundle's own file are flagged external, and
              // inherited ones are also flagged inherited; on an exception these flags are skipped
              // and the error is logged.
              if (!storyBundle.isSameFile(st)) {
                m.setAttribute("external", "true");
                if (cel.getUserData("inherited") != null)
                  m.setAttribute("inherited", "true");
              }
            } catch (Exception ex) {
              log.error("fixup", ex);
            }
          }
        } else {
          fixup(cinames, parentStory, cel, altidset, doc);
        }
      }
    }
  }

  public Story getStory() {
    return storyBundle;
  }

  public Story[] getSelectedStoryChannels() {
    return selectedStoryChannels;
  }

  public java.util.Date getContentModificationTime() {
    return contentModificationTime;
  }

  public Document getMergedDocument() {
    return mergedDocument;
  }

  public InternalStyles getInternalStyles() {
    return internalStyles;
  }


}
