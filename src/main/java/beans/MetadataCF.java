/*
 * Collects the text of an element during SAX-style parsing. startElement opens a buffer when a
 * title is set, characters appends to it, and endElement passes the title and collected text to
 * OutContext.print and then drops the buffer.
 */
package beans;

import org.xml.sax.Attributes;

public class MetadataCF
{
	public String tit;
	public StringBuffer sb = null;

	boolean noTit = false;

	public MetadataCF(String tit)
	{
		this.tit = tit;
		if (tit != null) {
			// An empty title makes startElement take each element's qualified name as the title. A
			// null title disables collection entirely.
			noTit = (tit.length() == 0);
		}
	}

	public void characters(char[] ch, int start, int length, OutContext oc)
	{
		if (tit != null && sb != null) {
			sb.append(ch, start, length);
		}
	}

	public void endElement(String namespaceURI, String localName, String qName, OutContext oc)
	{
		if (tit != null && sb != null) {
			oc.print(tit, sb.toString());
		}
		sb = null;
	}

	public boolean startElement(String namespaceURI, String localName, String qName, Attributes atts, OutContext oc)
	{
		if (tit != null && noTit) {
			tit = qName;
		}
		if (tit != null) {
			sb = new StringBuffer();
		}
		return (tit != null);
	}
}
