/*
 * Sink to which MetadataCF.endElement passes a title and the text collected for an element.
 */
package beans;

public interface OutContext
{
	public void print(String titl, String val);
}
