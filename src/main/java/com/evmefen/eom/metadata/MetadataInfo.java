package com.evmefen.eom.metadata;

import org.w3c.dom.Node;

/**
 *	Interfaccia sostitutiva del servizio readPolicy nel gestire le definizioni
 *	degli elementi della metadata per l'editor.
 *	Rappresenta le informazioni relative ad un documento di dtd per l'editor oltre
 *	a informazioni sul content model del dtd in cui esso si inserisce.
 *	Da impostare sopra un metadata document come un foglio di carta trasparente con
 *	delle scritte che spiegano gli elementi sotto di loro.
 */
public interface MetadataInfo {

	/**
	 * 0 means no information exists for the element; real types start at 1.
	 */
	public static final short UNKNOWN = 0;					// scheda di informazione assente
	public static final short TYPE_STRING = 1;			// stringa semplice
	public static final short TYPE_TEXT = 2;			// testo
	public static final short TYPE_LIST = 3;			// lista
	public static final short TYPE_TREE_DB = 4;			// db dell'albero
	public static final short TYPE_TREE_DB_FS = 5;		// db dell'albero da filesystem ad ora null
	public static final short TYPE_TREE_DB_XMLFILE = 6;		// db dell'albero da xml file in remoto ad ora null
	public static final short TYPE_DATE = 7;			// data
	public static final short TYPE_DATE_TIME = 8;		// data e ora completa
	public static final short TYPE_DATASOURCE = 9;		// datasource (generico)
	public static final short TYPE_DATASOURCE_MASTER = 10;	// datasource master
	public static final short TYPE_RANGE_DATE_TIME = 11;	// range di date e ore complete
	public static final short TYPE_TIME = 12;			// solo orario

	/**
	 * Validity codes start at 1, so 0 is not a valid validity.
	 */
	public static final short VALIDITY_NONE = 1;		// elemento non valido
	public static final short VALIDITY_SHOW_ONLY = 2;	// non selezionabile
	public static final short VALIDITY_ACTIVE = 3;		// valido

	/**
	 * Chooses whether a full path or only the leaf is returned.
	 */
	public static final short RESULT_FULL_PATH = 1;		// modalita' di restituzione
	public static final short RESULT_LEAF_ONLY = 2;

	public static final short EXPAND_MODE_EXPANDED = 1;	// expand mode per l'albero
	public static final short EXPAND_MODE_COLLAPSED = 2;

	public static final short VISIBILITY_READ_ONLY = 1;	// selezionabile ma non modificabile
	public static final short VISIBILITY_INVISIBLE = 2;	// invisibile, non modificabile e no GUI

	/**
	 * Occurrence of a child within its parent's DTD content model: once, optional, any number or
	 * at least one. 0 signals an error.
	 */
	public static final short CM_FREQUENCY_ERROR = 0;
	public static final short CM_FREQUENCY_ONE = 1;
	public static final short CM_FREQUENCY_ZERO_OR_ONE = 2;
	public static final short CM_FREQUENCY_ZERO_OR_MORE = 3;
	public static final short CM_FREQUENCY_ONE_OR_MORE = 4;

	public short getType(String elementName);
	public String getTitle(String elementName);
	public String getShortTitle(String elementName);
	public short getValidity(String elementName);
	public short getExpandMode(String elementName);
	public String getListName(String elementName);
	/**
	 * The variant with pomNode lets the list depend on a given node.
	 */
	public String getListName(String elementName, Node pomNode);	// POM per transazioni...
	public boolean getDistinct(String elementName);
	public short getResult(String elementName);
	public String getDefaultContent(String elementName);
	public String[] getListValues(String elementName);
	public String[] getListValues(String elementName, Node pomNode);// POM per transazioni...
	public String getTemplate(String elementName);
	public short getVisibility(String elementName);
	public String getFilter(String elementName);
	public boolean getShowPartPage(String elementName);
	public String getDataSourceURL(String elementName);
	public String getDataSourceResultTemplate(String elementName);
	/**
	 * The frequency depends on the parent, because the same element may occur differently in
	 * different content models.
	 */
	public short getContentModelFrequency(String parentName, String elementName);
	public SimpleContentModel getContentModel(String elementName);
	public String getDefaultAttributeValue(String elementName, String attrName);
	public String getEmExtension();

}
