package com.evmefen.eom.story;

import EOM.ObjectNotFound;
import EOM.PermissionDenied;
import EOM.RepositoryError;
import EOM.TypeNotFound;

import com.evmefen.css.InternalStyles;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.MethodeURL;
import com.evmefen.wa.util.PubChannel;
import com.evmefen.wa.util.StringUtil;
import com.evmefen.wa.util.SystemMetadata;
import com.evmefen.wa.util.VirtualMetadata;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Access to a story and its content.
 */
public interface Story
{
  /**
   * Get the EomDbObject for this Story. Metadata can be examined through the returned
   * object without accessing the repository.
   * 
   * @return the EomDbObject for this Story.
   */
  EomDbObject getEomDbObject();
  
  /**
   * Get virtual metadata. This method causes a round-trip on the repository.
   * @return the virtual metadata for this story's channel.
   * @throws PermissionDenied if the contact has not read rights on the story.
   * @throws RepositoryError for a generic repository error.
   * @throws StringUtil.Not_ISO_8859_1_String to signal the presence of invalid characters.
   */
  VirtualMetadata getVirtualMetadata() throws PermissionDenied, RepositoryError, SAXException, IOException, StringUtil.Not_ISO_8859_1_String;
  
  /**
   * Get system metadata. This method causes a round-trip on the repository.
   * @return the system metadata for this story.
   * @throws PermissionDenied if the contact has not read rights on the story.
   * @throws RepositoryError for a generic repository error.
   */
  SystemMetadata getSystemMetadata() throws PermissionDenied, RepositoryError;
  
  /**
   * Get the PubChanel for this Story. 
   * This method may cause a round-trip on the repository.
   * 
   * @return the pub-channel.
   * @throws PermissionDenied if the contact has not read rights on the story.
   * @throws RepositoryError for a generic repository error.
   */
  PubChannel getPubChannel() throws PermissionDenied, RepositoryError;
  
  /**
   * Get the in-memory XML Document for this Story.
   * This method may cause a round-trip on the repository.
   * 
   * @return the Document for this Story.
   * @throws Exception for any error. If repository errors, the real
   * cause will be attached.
   */
  Document getContentDocument() throws Exception;
  
  /** used to change the content document to the one passed as argument
   */
  public void setContentDocument(Document doc);
  
  /**
   * Get the internal styles declared in the Story document for this Story.
   * 
   * @return the list of internal styles.
   * @throws Exception for any error. If repository errors, the real
   * cause will be attached.
   */
  InternalStyles getInternalStyles() throws Exception;
  
  Date getLastModified(PubChannel[] channels) throws Exception;
  
  Story selectStoryChannel(PubChannel chan, boolean strict) throws Exception;
  
  /**
   * Return true if the object represents a compound story.
   * 
   * @return true if the object represents a compound story.
   */
  boolean isCompoundStory();
  
  /**
   * Return true if the Story represents a plain non-compound story.
   * This method may cause a round-trip on the repository.
   * 
   * @return true if the Story represents a plain non-compound story.
   * @throws PermissionDenied 
   * @throws TypeNotFound 
   * @throws RepositoryError 
   * @throws ObjectNotFound 
   */
  boolean isSimpleStory() throws PermissionDenied, TypeNotFound, RepositoryError, ObjectNotFound;
  
  /**
   * Return the root of the Story. If the Story is a child of another
   * Story, the root is the ancestor which has not a parent.
   * This method may cause a round-trip on the repository.
   * 
   * @return the root of the Story.
   * @throws Exception for any error. If repository errors, the real
   * cause will be attached.
   */ 
  Story getRootStory() throws Exception;
  
  /**
   * Return the parent of the Story if exists, otherwise null.
   * This method may cause a round-trip on the repository.
   * 
   * @return the parent of the Story if exists, otherwise null.
   * @throws PermissionDenied if the contact has not read rights on the story.
   * @throws RepositoryError for a generic repository error.
   */ 
  Story getParentStory() throws PermissionDenied, RepositoryError;
    
  /**
   * Return a Story representing a story-fragment of this compound, referenced and located
   * by the EomDbObject. 
   * 
   * @param obj the EomDbObject
   * @return a Story representing a story-fragment of this compound.
   * @throws Exception for any error. If repository errors, the real
   * cause will be attached.
   */
  Story getStory(EomDbObject obj) throws Exception;
  
  /**
   * Return the number of childreen.
   * 
   * @return the number of childreen.
   * @throws PermissionDenied
   * @throws RepositoryError
   * @throws SAXException 
   * @throws IOException 
   * @throws StringUtil.Not_ISO_8859_1_String 
   */
  int getChildrenCount() throws PermissionDenied, RepositoryError, SAXException, IOException, StringUtil.Not_ISO_8859_1_String;
  
  /**
   * Return the array of Story childreen. The retuned array can be empty but not null.
   * This method may cause a roundtip on the repository. 
   * 
   * @return the array of Story childreen.
   * @throws Exception for any error. If repository errors, the real
   * cause will be attached.
   */
  Story[] getChildren() throws Exception;
  
  /**
   * Return the child Story with given name.
   * This method may cause a roundtip on the repository.
   * 
   * @param childName the name of the child.
   * @return the child Story with the given name.
   * @throws Exception for any error. If repository errors, the real
   * cause will be attached.
   */
  Story getChildByName(String childName) throws Exception;
  
  /**
   * Return all the tree of inner compound fragments of this compound story.
   * The number of childreen can be found calling <i>getChildrenCount()</i>.
   * The retuned array can be empty but not null.
   * This method may cause a roundtip on the repository.
   * 
   * @return the array of compound fragments childreen.
   * @throws Exception for any error. If repository errors, the real
   * cause will be attached.
   */
  Story[] getDescendents() throws Exception;
  
  /**
   * Return plain stories referenced created in a bundle with this story (assumed to be a root story),
   * including bundled bundles.
   * The retuned array can be empty but not null.
   * This method may cause a roundtip on the repository.
   * 
   * @return the array of bundled referenced stories
   * @throws Exception for any error. If repository errors, the real
   * cause will be attached. 
   */
  Story[] getBundleStories() throws Exception;
  
  /**
   * Return all the stories included (referenced) in a compound story (self included).
   * The number of children can be found calling <i>getChildrenCount()</i>.
   * The retuned array can be empty but not null.
   * This method may cause a roundtip on the repository.
   * 
   * @return the array of compound fragments childreen.
   * @throws Exception for any error. If repository errors, the real
   * cause will be attached. 
   */
  Story[] getAllCompoundStoryFiles() throws Exception;
  
  /**
   * Resolves the content using the given content resolver.
   * @param contentResolver
   * @return a ContentResolver
   * @throws Exception
   */
  ContentResolver resolveContent(ContentResolver contentResolver) throws Exception;
  
  public Document getResolvedDocument() throws Exception;

  public Map<String, List<PubChannel>> getEditionStarMap() throws Exception;
  
  public boolean isSameFile(Story compareTo) throws Exception;

	/**
	 * return true if the story is a child story included as content-item for
	 * external sourcing
	 * 
	 * @throws PermissionDenied
	 * @throws RepositoryError
	 */
  public boolean isExternalContentItemChild() throws PermissionDenied, RepositoryError;

	/**
	 * return true if the story is a child story included as content-item for
	 * channelcopy
	 * 
	 * @throws PermissionDenied
	 * @throws RepositoryError
	 */
  public boolean isChannelCopyChild() throws PermissionDenied, RepositoryError;

	/**
	 * return true if the story is a child story included as chain story in a template
	 * 
	 * @throws PermissionDenied
	 * @throws RepositoryError
	 */
  public boolean isChainChild() throws PermissionDenied, RepositoryError;
	
	/**
	 * return the element representing the inclusion of the story 
	 * @param templateId
	 * @throws Exception
	 */
	public Element getExternalContentItemElement(String templateId) throws Exception;
	
	/**
	 * returns the story for an external content item
	 * 
	 * @param mURL
	 * @param path
	 * @throws Exception
	 */
  public Story getExternalContentItem(MethodeURL mURL, String path) throws Exception;
}
