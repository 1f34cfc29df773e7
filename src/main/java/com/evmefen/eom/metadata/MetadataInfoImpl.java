/*
 * Answers per-element metadata questions from a Xerces DTD grammar: each setting is the declared
 * default value of a fixed-name attribute on the element. Most getters go through
 * getDefaultAttributeValue and map its text to short codes where needed. Attribute and element
 * names first pass through the shared symbol table, so declarations are matched by reference
 * equality. Dependent list names and values read an extra -dependency attribute that points,
 * through %Parent steps and a slash path, into a DOM node whose text picks a suffixed attribute.
 * Content-model methods parse the grammar's string form of a content spec into frequency codes and
 * a SimpleContentModel.
 */
package com.evmefen.eom.metadata;

import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.xerces.impl.dtd.DTDGrammar;
import org.apache.xerces.impl.dtd.XMLAttributeDecl;
import org.apache.xerces.impl.dtd.XMLElementDecl;
import org.apache.xerces.util.SymbolTable;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MetadataInfoImpl implements MetadataInfo {
	// constants
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_TITLE = "title";
	private static final String ATTR_SHORT_TITLE = "short-title";
	private static final String ATTR_VALIDITY = "validity";
	private static final String ATTR_EXPAND_MODE = "expandMode";
	private static final String ATTR_FILE_NAME = "file-name";
	private static final String ATTR_LIST_NAME = "list-name";
	private static final String ATTR_LIST_NAME_DEPENDENCY = "list-name-dependency";
	private static final String ATTR_DEFAULT_CONTENT = "default-content";
	private static final String ATTR_LIST_VALUES = "list-values";
	private static final String ATTR_LIST_VALUES_DEPENDENCY = "list-values-dependency";
	private static final String ATTR_TEMPLATE = "template";
	private static final String ATTR_DISTINCT = "distinct";
	private static final String ATTR_RESULT = "result";
	private static final String ATTR_VISIBILITY = "visibility";
	private static final String ATTR_FILTER = "filter";
	private static final String ATTR_SHOW_PARTPAGE = "show-partpage";
	private static final String ATTR_DATASOURCE_URL = "dataSourceURL";
	private static final String ATTR_DATASOURCE_RESULT_TEMPLATE = "dataSourceResultTemplate";

	private static final String LIST = "list-";
	private static final String NAME = "name";
	private static final String VALUES = "values";
	private static final String DEPENDENCY = "-dependency";
	private static final String PARENT_PARAM = "%Parent";

	private static final Logger log = Logger.getLogger("MetadataInfoImpl");

	// public members

	public SymbolTable symbolTable;
	/**
	 * The grammar and symbolTable are the only state the lookups read; names returned by
	 * symbolTable.addSymbol are compared by reference against the grammar's attribute names, so
	 * both must share the same table.
	 */
	public DTDGrammar grammar;
	/**
	 * Only stored here and handed back by getEmExtension.
	 */
	String emExtension;

	/**
	 * Maps the type attribute's default text to the code getType returns; the empty key gives 0,
	 * as does any unlisted text. Codes do not follow key order, e.g. range-date-time is 11 while
	 * dataSource is 9.
	 */
	static HashMap typeMap;
	static {
		typeMap = new HashMap();
		typeMap.put("", new Short((short) 0));
		typeMap.put("string", new Short((short) 1));
		typeMap.put("text", new Short((short) 2));
		typeMap.put("list", new Short((short) 3));
		typeMap.put("tree-db", new Short((short) 4));
		typeMap.put("tree-db/filesystem", new Short((short) 5));
		typeMap.put("tree-db/XMLfile", new Short((short) 6));
		typeMap.put("date", new Short((short) 7));
		typeMap.put("date-time", new Short((short) 8));
		typeMap.put("range-date-time", new Short((short) 11));
		typeMap.put("time", new Short((short) 12));
		typeMap.put("dataSource", new Short((short) 9));
		typeMap.put("dataSourceMaster", new Short((short) 10));
	}

	public MetadataInfoImpl(SymbolTable p_symbolTable, DTDGrammar p_grammar, String p_emExtension) {
		this.symbolTable = p_symbolTable;
		this.grammar = p_grammar;
		this.emExtension = p_emExtension;
	}

	// public methods

	public boolean isAttributeDeclared(String p_elementName, String p_attributeName) {
		// Walks the element's attribute declarations in the grammar's linked order until one has
		// the same local name. Reference equality works because addSymbol returns the table's
		// canonical string. An undeclared element or any exception yields false.
		try {
			p_attributeName = symbolTable.addSymbol(p_attributeName);
			int decl = grammar.getElementDeclIndex(symbolTable.addSymbol(p_elementName));
			XMLAttributeDecl ad = new XMLAttributeDecl();
			int adi = grammar.getFirstAttributeDeclIndex(decl);
			while (adi != -1) {
				if (grammar.getAttributeDecl(adi, ad) && ad.name.localpart == p_attributeName) {
					return true;
				}
				adi = grammar.getNextAttributeDeclIndex(adi);
			}
		} catch (Exception ex) {
		}
		return false;
	}

	@Override
	public String getDefaultAttributeValue(String p_elementName, String p_attributeName) {
		// Uses the same walk as isAttributeDeclared but returns the declared default of the first
		// matching attribute; a declared attribute without a default, an undeclared attribute or
		// element, and any exception all give "", so these cases look the same to callers.
		try {
			p_attributeName = symbolTable.addSymbol(p_attributeName);
			int decl = grammar.getElementDeclIndex(symbolTable.addSymbol(p_elementName));
			XMLAttributeDecl ad = new XMLAttributeDecl();
			int adi = grammar.getFirstAttributeDeclIndex(decl);
			while (adi != -1) {
				if (grammar.getAttributeDecl(adi, ad) && ad.name.localpart == p_attributeName) {
					return ad.simpleType.defaultValue != null ? ad.simpleType.defaultValue : "";
				}
				adi = grammar.getNextAttributeDeclIndex(adi);
			}
		} catch (Exception ex) {
		}
		return "";
	}

	@Override
	public short getType(String p_elementName) {
		try {
			// An unlisted type string makes get return null, and unboxing it throws, which the
			// catch turns into 0, the same result as having no type attribute.
			return ((Short) typeMap.get(getDefaultAttributeValue(p_elementName, ATTR_TYPE))).shortValue();
		} catch (Exception ex) {
		}
		return 0;
	}

	@Override
	public String getTitle(String p_elementName) {
		return getDefaultAttributeValue(p_elementName, ATTR_TITLE);
	}

	@Override
	public String getShortTitle(String p_elementName) {
		return getDefaultAttributeValue(p_elementName, ATTR_SHORT_TITLE);
	}

	@Override
	public short getValidity(String p_elementName) {
		// Matching ignores case; absent or unrecognized text gives 0.
		String value = getDefaultAttributeValue(p_elementName, ATTR_VALIDITY);
		if (value.equalsIgnoreCase("None"))
			return 1;
		if (value.equalsIgnoreCase("ShowOnly"))
			return 2;
		if (value.equalsIgnoreCase("Active"))
			return 3;
		return 0;
	}

	@Override
	public short getExpandMode(String p_elementName) {
		String value = getDefaultAttributeValue(p_elementName, ATTR_EXPAND_MODE);
		if (value.equalsIgnoreCase("Expanded"))
			return 1;
		if (value.equalsIgnoreCase("Collapsed"))
			return 2;
		return 0;
	}

	@Override
	public String getListName(String p_elementName) {
		return getDefaultAttributeValue(p_elementName, ATTR_LIST_NAME);
	}

	@Override
	public String getListName(String p_elementName, Node p_node) {
		// Resolves through list-name-dependency first and falls back to list-name, as
		// getFolderName describes.
		return getFolderName(p_elementName, p_node, NAME);
	}

	public String getFileName(String p_elementName) {
		return getDefaultAttributeValue(p_elementName, ATTR_FILE_NAME);
	}

	/**
	 * A non-empty list-<suffix>-dependency value is read as an optional leading '*', then
	 * "%Parent/" steps that each move p_node up one level, then a slash path. With '*' the path is
	 * walked down through child element names, and the found node's first child text T selects
	 * attribute list-<suffix>-T, whose default is returned if non-empty. Without '*' the
	 * dependency text is returned, prefixed by the reached node's name when %Parent steps were
	 * taken.
	 */
	String getFolderName(String p_elementName, Node p_node, String p_suffix) {
		String dependencyName = LIST + p_suffix + DEPENDENCY;
		String primaryName = LIST + p_suffix;
		String value = getDefaultAttributeValue(p_elementName, dependencyName);
		int valueLength = value.length();
		if (valueLength > 0) {

			// indice nella stringa
			int i = 0;
			// '*' iniziale: il valore va dereferenziato
			boolean fromRoot = value.charAt(i) == '*';
			if (fromRoot) {
				i++;
			}

			// calcola il nodo di partenza risalendo un livello per ogni %Parent
			while ((i < valueLength) && value.startsWith(PARENT_PARAM, i) && (p_node != null)) {
				p_node = p_node.getParentNode();
				// Skips "%Parent" plus the one separator after it, so for "%Parent/%Parent/x" i
				// goes 0, 8, 16 and lands on x; the loop also stops once p_node becomes null.
				i += PARENT_PARAM.length() + 1;
			}

			if (fromRoot && p_node != null) {
				// gestisce il caso
				// p_DatasourceXPath = /DatasourcePath/param1/value
				// partendo dalla radice del documento
				if (i == 1 && i < valueLength && value.charAt(i) == '/') {
					p_node = p_node.getOwnerDocument();
					i++;
				}

				// Each segment picks the first child whose node name matches; empty segments from
				// doubled or trailing slashes are skipped, and a missing segment ends the lookup
				// with "" instead of falling back.
				while (i < valueLength && p_node != null) {
					// prendo il tag successivo quindi salto lo slash
					int j = value.indexOf('/', i);
					if (j < 0) {
						j = valueLength;
					}
					String name = value.substring(i, j);
					if (name.length() > 0) {
						int s = 0;
						NodeList elements = p_node.getChildNodes();
						int c = elements.getLength();
						while (s < c && !elements.item(s).getNodeName().equals(name))
							s++;
						if (s == c) {
							// elemento non trovato
							return "";
						}
						p_node = elements.item(s);
					}
					i = j + 1;
				}

				if (p_node != null) {
					// Trace: "*%Parent/Header/Type" goes up once, down to Header and Type, and
					// with Type's text " news " reads attribute list-name-news; an empty default
					// there or a childless node falls back to list-<suffix>.
					p_node = p_node.getFirstChild();
					if (p_node != null) {
						// il testo del nodo trovato sceglie l'attributo <primaryName>-<testo>
						value = p_node.getNodeValue();
						value = getDefaultAttributeValue(p_elementName, primaryName + '-' + value.trim());
						if (value.length() > 0) {
							return value;
						}
					}
				}
			}
			// nessun %Parent: si usa la stringa di dipendenza cosi' com'e'
			else if (i == 0) {
				return value;
			}
			// mette come prefisso il nome del nodo di partenza
			else if (p_node != null) {
				// E.g. "%Parent/Header" from a node whose parent is Section gives
				// "Section/Header", since substring(8) is "Header".
				value = p_node.getNodeName() + '/' + value.substring(i);
				return value;
			}

		}
		// Reached with an empty dependency, a '*' path whose text selects no non-empty attribute,
		// or a start node that became null.
		return getDefaultAttributeValue(p_elementName, primaryName);
	}

	/**
	 * Parses the dependency exactly like getFolderName but returns an attribute name, not a value:
	 * list-<suffix>-<text> when the '*' path reaches a node with a child, and list-<suffix> in
	 * every other case, including a missing segment. E.g. with suffix "values" and text "red" the
	 * result is list-values-red, which getListValues then checks is declared.
	 */
	String getListValuesAttributeName(String p_elementName, Node p_node, String p_suffix) {
		String dependencyName = LIST + p_suffix + DEPENDENCY;
		String primaryName = LIST + p_suffix;
		String value = getDefaultAttributeValue(p_elementName, dependencyName);
		int valueLength = value.length();
		if (valueLength > 0) {

			// indice nella stringa
			int i = 0;
			// '*' iniziale: il valore va dereferenziato
			boolean fromRoot = value.charAt(i) == '*';
			if (fromRoot) {
				i++;
			}

			// calcola il nodo di partenza risalendo un livello per ogni %Parent
			while ((i < valueLength) && value.startsWith(PARENT_PARAM, i) && (p_node != null)) {
				p_node = p_node.getParentNode();
				i += PARENT_PARAM.length() + 1;
			}

			if (fromRoot && p_node != null) {
				if (i == 1 && i < valueLength && value.charAt(i) == '/') {
					p_node = p_node.getOwnerDocument();
					i++;
				}

				while (i < valueLength && p_node != null) {
					// prendo il tag successivo quindi salto lo slash
					int j = value.indexOf('/', i);
					if (j < 0) {
						j = valueLength;
					}
					String name = value.substring(i, j);
					if (name.length() > 0) {
						int s = 0;
						NodeList elements = p_node.getChildNodes();
						int c = elements.getLength();
						while (s < c && !elements.item(s).getNodeName().equals(name))
							s++;
						if (s == c) {
							return primaryName;
						}
						p_node = elements.item(s);
					}
					i = j + 1;
				}

				if (p_node != null) {
					p_node = p_node.getFirstChild();
					if (p_node != null) {
						// il testo del nodo trovato sceglie l'attributo <primaryName>-<testo>
						value = p_node.getNodeValue();
						return (primaryName + '-' + value.trim());
					}
				}
			}
			else if (i == 0) {
				return primaryName;
			}
			else if (p_node != null) {
				return primaryName;
			}

		}
		return primaryName;
	}

	@Override
	public boolean getDistinct(String p_elementName) {
		return getDefaultAttributeValue(p_elementName, ATTR_DISTINCT).equalsIgnoreCase("true");
	}

	@Override
	public short getResult(String p_elementName) {
		String value = getDefaultAttributeValue(p_elementName, ATTR_RESULT);
		if (value.equalsIgnoreCase("Fullpath"))
			return 1;
		if (value.equalsIgnoreCase("LeafOnly"))
			return 2;
		return 0;
	}

	@Override
	public String getDefaultContent(String p_elementName) {
		return getDefaultAttributeValue(p_elementName, ATTR_DEFAULT_CONTENT);
	}

	@Override
	public String[] getListValues(String p_elementName) {
		return getEnumValues(p_elementName, ATTR_LIST_VALUES);
	}

	@Override
	public String[] getListValues(String p_elementName, Node p_node) {
		// usa l'attributo dipendente se dichiarato, altrimenti ATTR_LIST_VALUES
		String attrName = getListValuesAttributeName(p_elementName, p_node, VALUES);
		if (isAttributeDeclared(p_elementName, attrName))
			return getEnumValues(p_elementName, attrName);
		return getEnumValues(p_elementName, ATTR_LIST_VALUES);
	}

	/**
	 * Returns the attribute's enumerated values plus one extra last slot holding its declared
	 * default, or "" when it has none; e.g. enumeration (a|b) with default b gives {a, b, b}. An
	 * attribute without an enumeration, an undeclared name or any exception gives an empty array.
	 */
	String[] getEnumValues(String p_elementName, String p_attributeName) {
		try {
			p_attributeName = symbolTable.addSymbol(p_attributeName);
			int decl = grammar.getElementDeclIndex(symbolTable.addSymbol(p_elementName));
			XMLAttributeDecl ad = new XMLAttributeDecl();
			int adi = grammar.getFirstAttributeDeclIndex(decl);

			while (adi != -1) {
				if (grammar.getAttributeDecl(adi, ad)) {
					if (ad.name.localpart == p_attributeName && ad.simpleType.enumeration != null) {
						String[] values = new String[ad.simpleType.enumeration.length + 1];
						// Copies only the enumeration's length, leaving the last slot for the
						// default.
						System.arraycopy(ad.simpleType.enumeration, 0, values, 0, values.length - 1);
						if (ad.simpleType.defaultValue != null) {
							values[values.length - 1] = ad.simpleType.defaultValue;
							return values;
						}
						values[values.length - 1] = "";
						return values;
					}
					adi = grammar.getNextAttributeDeclIndex(adi);
				}
			}
		} catch (Exception ex) {
		}
		return new String[0];
	}

	@Override
	public String getTemplate(String p_elementName) {
		return getDefaultAttributeValue(p_elementName, ATTR_TEMPLATE);
	}

	@Override
	public short getVisibility(String p_elementName) {
		String value = getDefaultAttributeValue(p_elementName, ATTR_VISIBILITY);
		if (value.equalsIgnoreCase("ReadOnly"))
			return 1;
		if (value.equalsIgnoreCase("Invisible"))
			return 2;
		return 0;
	}

	@Override
	public String getFilter(String p_elementName) {
		return getDefaultAttributeValue(p_elementName, ATTR_FILTER);
	}

	@Override
	public boolean getShowPartPage(String p_elementName) {
		String value = getDefaultAttributeValue(p_elementName, ATTR_SHOW_PARTPAGE);
		// Accepts yes or true in any case; anything else, including a missing attribute, is false.
		return value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true");
	}

	// ritorna l'url al DataSource Object
	@Override
	public String getDataSourceURL(String p_elementName) {
		return getDefaultAttributeValue(p_elementName, ATTR_DATASOURCE_URL);
	}

	// ritorna il template per il risultato del DataSource
	@Override
	public String getDataSourceResultTemplate(String p_elementName) {
		return getDefaultAttributeValue(p_elementName, ATTR_DATASOURCE_RESULT_TEMPLATE);

	}

	// returns the cardinality of an element inside a parent element
	// 0 - not found, 1 - one, 2 - zero or one (?), 3 - zero or more (*), 4 - one or more (+)
	@Override
	public short getContentModelFrequency(String p_parentElementName, String p_elementName) {
		// Works on the text form of the parent's content spec, taking the first whole-name
		// occurrence and reading the character right after it. E.g. in "(Header?,Body*)" Body is
		// followed by '*' and gives 3, while a following ',', '|' or ')' gives 1.
		try {
			String parent = symbolTable.addSymbol(p_parentElementName);
			symbolTable.addSymbol(p_elementName);
			int decl = grammar.getElementDeclIndex(parent);
			String model = grammar.getContentSpecAsString(decl);
			int index;
			// the whole element name, not a part of another one
			Matcher m = null;
			// The lookbehind and lookahead reject matches inside longer names such as Body within
			// BodyText or my-Body, since word characters, '.', ':' and '-' may appear in XML
			// names.
			if (model == null || !(m = Pattern.compile("(?<![\\w.:-])" + Pattern.quote(p_elementName) + "(?![\\w.:-])").matcher(model)).find()) {
				return 0;
			}
			index = m.start();
			char chn = model.charAt(index + p_elementName.length());
			// For "(Body)?" the name is followed by ')' and preceded by '(', so the '?' after the
			// parenthesis gives 2; in "(a,Body)?" the '(' check fails and the result is 1.
			if (chn == ')') {
				int len = model.length();
				int elementLen = p_elementName.length();
				// caso (elemento)? : il quantificatore segue la parentesi
				if (index > 0 && index + elementLen + 1 < len && model.charAt(index - 1) == '(') {
					chn = model.charAt(index + elementLen + 1);
				}
			}
			switch (chn) {
			case '?':
				return 2;
			case '*':
				return 3;
			case '+':
				return 4;
			}
			return 1;
		} catch (Exception ex) {
			// Logged and mapped to 0, the same code as an element that is not found.
			log.error("getContentModelFrequency: ", ex);
			return 0;
		}
	}

	@Override
	public SimpleContentModel getContentModel(String p_elementName) {
		// Returns null when the element is undeclared or parsing throws; otherwise type comes from
		// the declaration, and MIXED and CHILDREN models are split into ElementSpec entries using
		// the same frequency codes as getContentModelFrequency. ANY and EMPTY leave frequency 0
		// and elementSpecs null.
		try {
			p_elementName = symbolTable.addSymbol(p_elementName);
			int decl = grammar.getElementDeclIndex(p_elementName);
			XMLElementDecl elementDecl = new XMLElementDecl();
			boolean found = grammar.getElementDecl(decl, elementDecl);
			int ct = grammar.getContentSpecType(decl);
			String model = grammar.getContentSpecAsString(decl);
			log.debug(p_elementName + " type: " + ct + " model: " + model);

			if (!found)
				return null;

			log.debug(" element decl type: " + elementDecl.type);
			SimpleContentModel cm = new SimpleContentModel();
			switch (elementDecl.type) {
			case XMLElementDecl.TYPE_ANY:
				cm.type = SimpleContentModel.TYPE_ANY;
				break;
			case XMLElementDecl.TYPE_EMPTY:
				cm.type = SimpleContentModel.TYPE_EMPTY;
				break;
			case XMLElementDecl.TYPE_MIXED:
				cm.type = SimpleContentModel.TYPE_MIXED;
				cm.frequency = 1;
				if (model != null) {
					cm.frequency = 3;
					// E.g. "(#PCDATA|a|b)*" becomes "|a|b" after dropping #PCDATA, and
					// StringTokenizer skips the empty leading token, giving specs a and b with
					// frequency 1 each, while the model itself gets 3; a null model keeps
					// frequency 1 and no specs.
					String names = model.substring(1, model.lastIndexOf(')'));
					if (names.startsWith("#PCDATA"))
						names = names.substring("#PCDATA".length());
					StringTokenizer tokens = new StringTokenizer(names, "|");
					int len = tokens.countTokens();
					cm.elementSpecs = new ElementSpec[len];
					for (int i = 0; i < len; i++)
						cm.elementSpecs[i] = new ElementSpec(tokens.nextToken(), 1);
				}
				break;
			case XMLElementDecl.TYPE_CHILDREN:
				cm.type = SimpleContentModel.TYPE_CHILDREN;
				cm.frequency = 1;
				String tokenSeparator = null;
				StringTokenizer tokens;
				int len;
				// analizza il quantificatore finale, es.
				// (Header?,(Paragraph|NewsSpecific|ListItem)*)?
				int cmsize = model.length() - 1;
				// For the example above the trailing '?' sets frequency 2 and cmsize steps back
				// onto the closing parenthesis, so substring(1, cmsize) drops both outer
				// parentheses and the quantifier, leaving
				// "Header?,(Paragraph|NewsSpecific|ListItem)*".
				char chn = model.charAt(cmsize);
				if (chn != ')') {
					--cmsize;
					switch (chn) {
					case '?':
						cm.frequency = 2;
						break;
					case '*':
						cm.frequency = 3;
						break;
					case '+':
						cm.frequency = 4;
						break;
					}
				}
				model = model.substring(1, cmsize);
				// Any comma makes it a sequence split on ',' only, even when '|' appears inside a
				// nested group; the example yields "Header?" and
				// "(Paragraph|NewsSpecific|ListItem)*".
				if (model.indexOf(',') > 0) {
					tokenSeparator = ",";
					cm.childrenType = SimpleContentModel.CHILDREN_SEQUENCE;
				} else {
					if (model.indexOf('|') > 0) {
						tokenSeparator = "|";
						cm.childrenType = SimpleContentModel.CHILDREN_CHOICE;
					} else {
						cm.childrenType = SimpleContentModel.CHILDREN_ELEMENT;
						cm.elementSpecs = new ElementSpec[1];
						// A single name such as "(Body)+" becomes one spec Body with frequency 1,
						// the '+' having already gone to cm.frequency as 4.
						cm.elementSpecs[0] = new ElementSpec(model, 1);
					}
				}
				if (tokenSeparator != null) {
					tokens = new StringTokenizer(model, tokenSeparator);
					len = tokens.countTokens();
					ElementSpec[] elementSpecs = cm.elementSpecs = new ElementSpec[len];
					for (int i = 0; i < len; i++) {
						int frq = 1;
						String elementSpec = tokens.nextToken();
						cmsize = elementSpec.length() - 1;
						chn = elementSpec.charAt(cmsize);
						switch (chn) {
						case '?':
							frq = 2;
							break;
						case '*':
							frq = 3;
							break;
						case '+':
							frq = 4;
							break;
						}
						elementSpecs[i] = new ElementSpec(elementSpec, frq);
						// toglie il quantificatore dal nome dell'elemento
						if (frq != 1) {
							// E.g. "Header?" is stored as Header with frequency 2, while a nested
							// group keeps its parentheses, as in (Paragraph|NewsSpecific|ListItem)
							// with frequency 3.
							elementSpecs[i].elementName = elementSpec.substring(0, cmsize);
						}
					}
				}
				break;
			}
			return cm;
		} catch (Exception ex) {
			log.error("getContentModel: ", ex);
		}
		return null;
	}

	@Override
	public String getEmExtension() {
		return this.emExtension;
	}
}
