/*
 * Declares, as abstract public methods only, what rendering code can ask of a repository object:
 * identifiers and path, a byte-coded database type plus web type and container checks, metadata
 * and content as DOM, string and byte forms, usage tickets, correlated, family and parent objects,
 * zones and hyperlinks, and story and channel selection. Apart from four byte constants it holds
 * no state and fixes no call order. Most methods declare checked repository exceptions or plain
 * Exception, so every caller must catch or rethrow them.
 */
package com.evmefen.wa.render;

import EOM.File;
import EOM.InvalidLink;
import EOM.InvalidPath;
import EOM.InvalidTicketData;
import EOM.InvalidURI;
import EOM.ObjectInfo;
import EOM.ObjectNotFound;
import EOM.PermissionDenied;
import EOM.RepositoryError;
import EOM.TicketNotFound;

import com.evmefen.css.PageAccessories;
import com.evmefen.eom.story.Story;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.StringUtil;

import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public interface WebObject {

	/**
	 * Four distinct byte codes, 1 to 4. Interface fields are implicitly public, static and final,
	 * so these are compile-time constants inlined into callers, and changing a value means
	 * recompiling the code that uses it.
	 */
	public final static byte 
			DB_TYPE_XML   = 1,
			DB_TYPE_DWC   = 2,
			DB_TYPE_DWP   = 3,
			DB_TYPE_OTHER = 4;

	/**
	 * Redeclaring equals as abstract does not force implementations to write their own, because
	 * every class already inherits Object.equals, which satisfies this declaration.
	 */
	@Override
	public abstract boolean equals( Object obj );
	public abstract void setSessionId( EomDbHelper eomDbHelper ) throws Exception;
	public abstract void clearCache();
	public abstract File getEomFile();
	public abstract EomDbHelper getEomDbHelper();
	public abstract String getObjectIOR();
	public abstract ObjectInfo getObjectInfo() throws PermissionDenied, RepositoryError;
	public abstract ObjectInfo getObjectInfoFresh() throws PermissionDenied, RepositoryError;
	public abstract boolean getIsShortcut() throws Exception;
	public abstract WebObject getShortcutTarget() throws Exception;
	public abstract boolean getIsFolder() throws Exception;	
	public abstract EomDbObject getEomDbObject();
	/**
	 * Returns the same primitive type as the DB_TYPE_ constants, so results compare with them by
	 * ==; the signature itself does not limit the value to those four codes.
	 */
	public abstract byte getDbType() throws PermissionDenied, RepositoryError;	
	public abstract WebType getWebType() throws PermissionDenied, RepositoryError;
	public abstract boolean isWebContainer() throws PermissionDenied, RepositoryError;
	/**
	 * This get-prefixed twin of isWebContainer has the same signature. JavaBeans introspection
	 * exposes it as a boolean property named isWebContainer, while isWebContainer on its own would
	 * map to webContainer. The same pairing recurs for the four database-type checks below.
	 */
	public abstract boolean getIsWebContainer() throws PermissionDenied, RepositoryError;
	public abstract String getWebTypeName() throws PermissionDenied, RepositoryError;
	public abstract WebContainer[] getParentContainers() throws PermissionDenied, RepositoryError, ObjectNotFound;
	public abstract WebLink[] getParentLinks() throws PermissionDenied, RepositoryError, ObjectNotFound, SAXException, InvalidPath;
	public abstract WebContainer getContainer();
	public abstract void loadContainerFromWebTypeTemplate( WebTypeTemplate webTypeTemplate ) throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidPath, Exception;
	public abstract Map getLinked() throws Exception;
	public abstract Map getZonesMap() throws Exception;
	/**
	 * Both getHyperlinks overloads are marked deprecated, so compiling a call to either yields a
	 * warning. getDocumentHyperlinks takes a single channel and returns the same Hyperlinks type
	 * without that mark.
	 */
	@Deprecated
	public abstract Hyperlinks getHyperlinks( String channel, String category ) throws PermissionDenied, RepositoryError, Exception;
	@Deprecated
	public abstract Hyperlinks getHyperlinks( String channel ) throws PermissionDenied, RepositoryError, Exception;
	public abstract Hyperlinks getDocumentHyperlinks( String channel ) throws Exception;
	public abstract WebObject[] getCorrelated( String webType ) throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidLink;
	public abstract WebObject[] getCorrelating( String webType ) throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidLink;
	public abstract String getUuid() throws PermissionDenied, RepositoryError;
	public abstract String getUuid64() throws PermissionDenied, RepositoryError;
	public abstract String getLoid() throws PermissionDenied, RepositoryError;
	public abstract String getPath() throws PermissionDenied, RepositoryError;
	public abstract String getFamilyUuid() throws PermissionDenied, RepositoryError;
	public abstract String getFamilyUuid64() throws PermissionDenied, RepositoryError;
	public abstract WebObject[] getFamily() throws PermissionDenied, ObjectNotFound, RepositoryError, InvalidURI;
	/**
	 * Every metadata accessor declares StringUtil.Not_ISO_8859_1_String besides the SAX and IO
	 * exceptions, so callers must handle that nested checked exception too. The no-argument
	 * overloads sit next to forms that take an encoding or an includeSystemMetadata flag.
	 */
	public abstract Document getMetadata() throws PermissionDenied, RepositoryError, SAXException, IOException, StringUtil.Not_ISO_8859_1_String;
	public abstract String getMetadataString( boolean includeSystemMetadata ) throws PermissionDenied, RepositoryError, SAXException, IOException, StringUtil.Not_ISO_8859_1_String;
	public abstract String getMetadataString() throws PermissionDenied, RepositoryError, SAXException, IOException, StringUtil.Not_ISO_8859_1_String;
	public abstract byte[] getMetadataBytes( String encoding, boolean includeSystemMetadata ) throws PermissionDenied, RepositoryError, SAXException, IOException, StringUtil.Not_ISO_8859_1_String;
	public abstract byte[] getMetadataBytes() throws PermissionDenied, RepositoryError, SAXException, IOException, StringUtil.Not_ISO_8859_1_String;
	/**
	 * This declares the metadata accessors' exceptions plus ParserConfigurationException, whereas
	 * the XML-string variants declare only PermissionDenied and RepositoryError.
	 */
	public abstract Document getUsageTickets( String appId ) throws PermissionDenied, RepositoryError, ParserConfigurationException, SAXException, IOException, StringUtil.Not_ISO_8859_1_String;
	public abstract Document getUsageTickets() throws PermissionDenied, RepositoryError, ParserConfigurationException, SAXException, IOException, StringUtil.Not_ISO_8859_1_String;
	public abstract String getUsageTicketsXMLString( String appId ) throws PermissionDenied, RepositoryError;
	public abstract String getUsageTicketsXMLString() throws PermissionDenied, RepositoryError;
	/**
	 * Unlike the other ticket methods it also declares TicketNotFound and InvalidTicketData, and
	 * it returns a boolean.
	 */
	public abstract boolean setUsageTicket( String appId, String newTicket, int doa ) throws PermissionDenied, TicketNotFound, InvalidTicketData, RepositoryError;
	public abstract boolean needsPublication( String appId ) throws Exception;
	public abstract void setPublished( String appId ) throws Exception;
	public abstract boolean isContentInMemory();
	public abstract byte[] getContent() throws PermissionDenied, RepositoryError, Exception;
	public abstract String getContentString( boolean includeSystmMetadata ) throws Exception;
	public abstract Document getContentDocument() throws Exception;
	public abstract Document getMetadataAndContent() throws Exception;
	public abstract boolean isXmlDbType() throws PermissionDenied, RepositoryError;
	public abstract boolean getIsXmlDbType() throws PermissionDenied, RepositoryError;
	public abstract boolean isDwpDbType() throws PermissionDenied, RepositoryError;
	public abstract boolean getIsDwpDbType() throws PermissionDenied, RepositoryError;
	public abstract boolean isDwcDbType() throws PermissionDenied, RepositoryError;
	public abstract boolean getIsDwcDbType() throws PermissionDenied, RepositoryError;
	public abstract boolean isOtherDbType() throws PermissionDenied, RepositoryError;
	public abstract boolean getIsOtherDbType() throws PermissionDenied, RepositoryError;
	public abstract byte[] getFilteredContent( String channel, PageAccessories pageAccessories ) throws Exception;
	public abstract Document getFilteredDocument( String channel, PageAccessories pageAccessories ) throws Exception;
	public abstract Document getFilteredDocument() throws Exception;
	public abstract Document getMetadataAndFilteredContent() throws Exception;
	public abstract Document getMetadataAndFilteredContent( String channel, PageAccessories pageAccessories ) throws Exception;
	public abstract void selectContentFormat( String channel, boolean applyXslt ) throws Exception;
	public abstract byte[] filterFormatWithScript( String channel, boolean applyXslt, String[] accessories ) throws Exception;
	/**
	 * The two content setters declare no checked exceptions, unlike getContent, getContentString
	 * and getContentDocument, which all declare Exception.
	 */
	public abstract void setContent( byte[] content );
	public abstract void setContentDocument( Document contentDocument );
	public abstract Document getUserMetadata() throws Exception;
	public abstract void setUserMetadata( Document userMetadataDocument ) throws Exception;
	public abstract Document getSystemMetadata() throws Exception;
	public abstract void setSystemMetadata( Document metadataDocument ) throws Exception;
	public abstract boolean isCompoundStory() throws Exception;
	public abstract boolean isSimpleStory() throws Exception;
	public abstract boolean isStory() throws Exception;
	public abstract Story getRootStory() throws Exception;
	public abstract Story getCurrentStory() throws Exception;
	public abstract Story selectRootStory() throws Exception;
	public abstract Story selectChannelFile( String channelName ) throws Exception;
	public abstract void deselectChannelFile();
	public abstract void resolveChannelContent( String channelName ) throws Exception;
	public abstract void mergeChannelContents( String channelName ) throws Exception;
	public abstract void clearContent();

}
