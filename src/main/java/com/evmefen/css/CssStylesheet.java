package com.evmefen.css;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Statements are kept in source order. A null array and an empty one both count as empty.
 */
public class CssStylesheet {
	Statement[] statements;

	public CssStylesheet() { }
	
// QUERIES:

	public Statement[] getStatements() {
		return statements;
	}

	public boolean isEmpty() {
		return statements == null || statements.length == 0;
	}

// SERIALIZE:

	public StringBuffer serialise(StringBuffer sb) {
		// Statements are separated by a single newline, with none before the first or after the
		// last.
		if (statements != null && statements.length > 0) {
			statements[0].serialise(sb, true);
			for (int i = 1; i < statements.length; i++) {
				sb.append('\n');
				statements[i].serialise(sb, true);
			}
		}
		return sb;
	}

	/**
	 * Returns null when there are no statements at all, but an empty array when no ruleset
	 * matches.
	 */
	public Ruleset[] match(Element el) {
		if (statements != null) {
			Ruleset rs;
			List list = new ArrayList();
			for (int i = 0; i < statements.length; i++) {
				if (statements[i] instanceof Ruleset) {
					rs = (Ruleset)statements[i];
					if (rs.match(el)) list.add(rs);
				}
			}
			return (Ruleset[]) list.toArray(new Ruleset[list.size()]);
		}
		return null;
	}

	public void addStatements(Statement[] sa) {
		List list = new ArrayList();
		if (statements != null)
			for (int i = 0; i < statements.length; i++)
				list.add(statements[i]);
		if (sa != null)
			for (int i = 0; i < sa.length; i++)
				list.add(sa[i]);
		statements = new Statement[list.size()];
		list.toArray(statements);
	}

	/**
	 * A ruleset whose selector equals an existing one's replaces it in place; otherwise it is
	 * appended. An empty sheet takes rsa as it is.
	 */
	public void updateRulesets(Ruleset[] rsa) {
		if (statements == null || statements.length == 0)
			statements = rsa;
		else if (rsa != null) {
			for (int i = 0; i < rsa.length; i++) {
				int j;
				for (j = 0; j < statements.length; j++) {
					if (statements[j] instanceof Ruleset) {
						Ruleset rs = (Ruleset) statements[j];
						if (rs.matchSelector(rsa[i]))
						{
							statements[j] = rsa[i];
							break;
						}
					}
				}
				// Appended rulesets are compared against later entries of rsa too, so of two with
				// the same selector the last one wins.
				if (j == statements.length) {
					Statement[] newa = new Statement[j+1];
					System.arraycopy(statements, 0, newa, 0, j);
					newa[j] = rsa[i];
					statements = newa;
				}
			}
		}
	}

	/**
	 * Keeps only the rulesets that do not match; statements of any other kind are not carried
	 * over.
	 */
	public void matchAndRemove(Element targetElement) {
		if (statements != null) {
			List list = new ArrayList();
			for (int i = 0; i < statements.length; i++) {
				if (statements[i] instanceof Ruleset) {
					Ruleset rs = (Ruleset)statements[i];
					if (!rs.match(targetElement))
						list.add(rs);
				}
			}
			statements = new Ruleset[list.size()];
			list.toArray(statements);
		}
	}

	/**
 	 * for each ruleset matching the source element, a clone is created, its id is replaced
 	 * with the target id, and the clones are returned in an array of Ruleset.
 	 * @param sourceElement - the element the rulesets are matched against
 	 * @param targetId - the id set in the cloned rulesets
 	 * @return - an array of cloned Ruleset, if any
 	 */
	public Ruleset[] matchAndCloneWithNewId(Element sourceElement, String targetId) {
		if (statements != null) {
			List list = new ArrayList();
			for (int i = 0; i < statements.length; i++) {
				if (statements[i] instanceof Ruleset) {
					Ruleset rs = (Ruleset)statements[i];
					if (rs.match(sourceElement)) {
						try {
							Ruleset cloned = (Ruleset)rs.clone();
							cloned.replaceId(targetId);
							list.add(cloned);
						}
						catch (CloneNotSupportedException ex) {
							;
						}
					}
				}
			}
			return (Ruleset[]) list.toArray(new Ruleset[list.size()]);
		}
		return null;
	}

	/**
  	 * rebuild the stylesheet by converting to a string,
  	 * converting with given StyleConverterForWeb and then reparsing to Stylesheet
  	 * @param sconv
  	 * @return the new rebuilt Stylesheet
  	 * @throws Exception if problem
  	 */
	public CssStylesheet convertForWeb(StyleConverterForWeb sconv)
	throws Exception {
		// Never returns null: an empty sheet or an empty conversion result gives a new empty
		// stylesheet.
		if (!isEmpty()) {
			StringBuffer sb = new StringBuffer();
			this.serialise(sb);
			char [] ca = sconv.convert(sb.toString().toCharArray());
			if (ca.length > 0) {
				CssParser parser = new CssParser();
				return parser.parseStylesheet(new String(ca));
			}
		}
		return new CssStylesheet();
	}

	public void applyTo(Element el, Document doc) {
		Selector sel;
		if (statements != null) {
			for (Statement st : statements) {
				if (st instanceof Ruleset) {
					Ruleset rs = (Ruleset)st;
					// A ruleset whose whole selector is a single id goes only to the element the
					// document resolves for that id, and skips rs.applyTo. With a null doc, every
					// ruleset goes through applyTo.
					if (doc != null && (sel = rs.getSelector())!=null && sel.next == null && sel.isId()) {
						IdSelector idsel = (IdSelector)sel;
						if (el == doc.getElementById(idsel.getValue()))
							rs.addTo(el);
						continue;
					}
					rs.applyTo(el);
				}
			}
		}
	}
}
