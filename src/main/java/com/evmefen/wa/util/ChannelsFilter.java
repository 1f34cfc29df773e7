/*
 * Filters a SAX event stream by channel: elements whose channel attribute does not fit the
 * channels requested at construction are suppressed along with their content. The requested list
 * is parsed once into a set of desired channels and maps from products to their editions and back.
 * A linked stack of per-element states is pushed in startElement and popped in endElement, so the
 * output flag and the positive and negative sets of enclosing elements narrow what nested ones may
 * emit. With no requested channels, only a bare "!" channel suppresses output.
 */
package com.evmefen.wa.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ChannelsFilter  extends SaxFilter
{
    protected static final Logger log =  Logger.getLogger("chfilter");

    protected final static boolean TRACE = false;




    /**
     * One frame per open element; a new frame takes its parent's output flag and positive and
     * negative sets, so changes made for an element vanish when it closes.
     */
    private static class Stack
    {
        Stack next;
        boolean doOutput = true;
        Set expandedPositive;
        Set positiveChannels;
        Set negativeChannels;

        Stack(Stack next) {
            this.next = next;
            if (next != null) {
                doOutput = next.doOutput;
                positiveChannels = next.positiveChannels;
                positiveChannels = next.positiveChannels;
                negativeChannels = next.negativeChannels;
            }
        }
    }

    private static class Chan
    {
        String name;
        boolean selectable;
    }

    /**
     * Maps a product to a set holding the product and its requested product/edition channels;
     * chToProduct maps each such edition back to its product, bare products having no entry.
     */
    Map productToDescendents = new HashMap();
    Stack active;
    Map chToProduct = new HashMap();
    Set desired = new HashSet();
    String desiredChannels;


    public ChannelsFilter(EntityResolver entityResolver, String channels)
    {
        super(entityResolver, true, false, false);
        // A blank channel list is treated as null.
        if (channels != null && (channels =channels.trim()).length() == 0)
            channels =null;
        desiredChannels = channels;
        buildStacks();
    }


    public void filter(InputSource inputSource, OutputStream os)
            throws SAXException, IOException, UnsupportedEncodingException
    {
        super.filter(inputSource, os);
    }



    /**
     * Commas separate tokens, and slashes separate a product from one or more editions, each
     * stored as product/edition. For "web/en,print" desired becomes {web/en, print}, chToProduct
     * {web/en → web} and productToDescendents {web → {web, web/en}, print → {print}}; "web/en/it"
     * yields both web/en and web/it.
     */
    void buildStacks()
    {
        if (desiredChannels != null) {
            StringTokenizer stc = new StringTokenizer(desiredChannels, ",");
            while (stc.hasMoreTokens())  {
                String tc = stc.nextToken().trim();
                if (tc.length() > 0) {
                    StringTokenizer st = new StringTokenizer(tc,"/");
                    if (st.hasMoreTokens()) {
                        String product = st.nextToken(), t;
                        Set productToEditions = new HashSet();
                        productToEditions.add(product);
                        if (st.hasMoreTokens()) {
                            String prefix = product + '/';
                            do {
                                t = prefix + st.nextToken();
                                productToEditions.add(t);
                                desired.add(t);
                                chToProduct.put(t, product);
                            } while (st.hasMoreTokens());
                        } else {
                            productToEditions.add(tc);
                            desired.add(tc);
                        }
                        Set desc;
                        if ((desc = (Set)productToDescendents.get(product)) != null)
                            desc.addAll(productToEditions);
                        else productToDescendents.put(product, productToEditions);
                    }
                }
            }
        }

        //  definisce lo stack iniziale con il lista di uscita vuota
        active = new Stack(null);
    }


    /**
     * Applies one element's channel attribute to the current frame. A leading '!' marks a negation
     * and a bare '!' suppresses output outright; a token with an empty product is skipped, and a
     * trailing slash is dropped so "web/" counts as "web".
     */
    void updateActive(String channels)
    {
        Set positiveChannels = new HashSet();
        Set negativeChannels = new HashSet();

        //  deve scorrere l'input e partire coi positivi, poi controllare
        StringTokenizer stc = new StringTokenizer(channels, ",");
        while (stc.hasMoreTokens())  {
            String tc = stc.nextToken().trim();
            boolean positive = true;
            String product, edition;
            int pos;
            if (tc.length() > 0) {
                if (tc.charAt(0) == '!') {
                    //  controlla se negativo applicabile
                    positive = false;
                    tc = tc.substring(1).trim();
                    if (tc.length() == 0) {
                        //  matching totale: niente e' desiderato
                        active.doOutput = false;
                        return;
                    }
                }
                if ((pos = tc.indexOf('/')) >= 0) {
                    product = tc.substring(0, pos);
                    if (product.length() == 0)
                        continue;
                    edition = tc.substring(pos+1);
                    if (edition.length() == 0) {
                        edition = null;
                        tc = product;
                    }
                } else {
                    product = tc;
                    edition = null;
                }
                if (positive)
                    positiveChannels.add(tc);
                else negativeChannels.add(tc);
            }
        }
        if (desiredChannels == null)
            return;
        // Negations accumulate down the stack and are expanded, so "!web" also rules out web/en.
        active.negativeChannels = combineWithExpansion(active.negativeChannels, negativeChannels);




        //  sottrae le negazioni dal desiderato, se vuoto non propagare
        Set diff = subtract(desired, active.negativeChannels);
        // Negating any requested channel suppresses the element: with desired {web/en, print},
        // "!print" removes print and so stops output.
        if (diff.size() != desired.size()) {
            //  e' applicabile una negazione
            active.doOutput = false;
            return;
        }

        //  scorre i positivi e aggiorna active.positive se il positivo
        //  o un suo predecessore proviene da active.
        active.positiveChannels = processPositive(positiveChannels, active);
        // Positives apply only when some are in force here or inherited. With desired {web/en,
        // print}, channel "web" keeps web/en and emits, while "sms" keeps nothing and suppresses
        // the element.
        if ((active.positiveChannels != null && active.positiveChannels.size() != 0)
                || positiveChannels.size() != 0) {
            //  intersect diff con positive
            Set result = intersect(diff, active.positiveChannels, active.expandedPositive);
            if (result.size() == 0) 
            	active.doOutput = false;
        }
    }


    static void logset(Set set, String title)
    {
    }

    /**
     * Keeps each requested channel that the positives allow: a product/edition passes when set2
     * holds it or its product, a bare product only when set2Expanded holds it.
     */
    Set intersect(Set set1, Set set2, Set set2Expanded)
    {
        Set result = new HashSet();
        Iterator it = set1.iterator();
        String s, parent;
        while (it.hasNext())  {
            s = (String)it.next();
            parent = (String)chToProduct.get(s);
            if (parent != null && set2 != null) {
                if (set2.contains(s) || set2.contains(parent))
                    result.add(s);
            } else if (parent == null && set2Expanded != null && set2Expanded.contains(s))
                result.add(s);
        }
        return result;
    }


    /**
     * Returns a new union of both sets, adding for each member of the second every descendant
     * recorded in productToDescendents; neither input is modified.
     */
    Set combineWithExpansion(Set set1, Set set2ToBeExpanded)
    {
        Set result = new HashSet();
        if (set1 != null)
            result.addAll(set1);
        if (set2ToBeExpanded != null) {
            Iterator it = set2ToBeExpanded.iterator();
            while(it.hasNext()) {
                Object o = it.next();
                result.add(o);
                Set set;
                if ((set = (Set)productToDescendents.get(o)) != null)
                    result.addAll(set);
            }
        }
        return result;
    }


    /**
     * With no new positives the inherited set is returned unchanged. Otherwise a channel is kept
     * when nothing was inherited, when its product is an inherited positive, or when it is a bare
     * product in the frame's expanded positives; kept channels, plus the product of each kept
     * edition, become active.expandedPositive.
     */
    static Set processPositive(Set setnew, Stack active)
    {
        if (setnew == null || setnew.size() <= 0)
            return active.positiveChannels;
        Set result = new HashSet();
        Set expandedPositive = new HashSet();
        Iterator it = setnew.iterator();
        while (it.hasNext())  {
            String tc = (String)it.next();
            String product, edition;
            int pos;
            if ((pos = tc.indexOf('/')) >= 0) {
                product = tc.substring(0, pos);
                if (product.length() == 0)
                    continue;
                edition = tc.substring(pos+1);
                if (edition.length() == 0) {
                    edition = null;
                    tc = product;
                }
            } else {
                product = tc;
                edition = null;
            }
            if ((active.positiveChannels == null  ||
                    (edition == null && active.expandedPositive != null &&
                    active.expandedPositive.contains(product))) ||
                    active.positiveChannels.contains(product))   {
                result.add(tc); // ch
                expandedPositive.add(tc); // ch
                if (edition != null)
                    expandedPositive.add(product); // product
            }
        }
        active.expandedPositive = expandedPositive;
        return result;
    }


    static Set subtract(Set from, Set set)
    {
        Set result = new HashSet();
        Iterator it = from.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (!set.contains(o))
                result.add(o);
        }
        return result;
    }


    // methods to override

    public void startElement
            (String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {


        // Every element pushes a frame, with or without a channel attribute, so each endElement
        // pops exactly one. Children of a suppressed element stay suppressed because their
        // attributes are not read, and the flag is set before forwarding so the start tag itself
        // is filtered.
        active = new Stack(active);

        //  determina il nuovo stato per l'elemento corrente
        //  (include determinare output/no output).
        if (active.doOutput)  {
            String chan = atts.getValue("channel");
            if (chan != null && chan.length() > 0)
                updateActive(chan);
        }
        setDoOutput(active.doOutput);
        super.startElement(namespaceURI, localName, qName, atts);
    }



    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException
    {
        // The end tag is forwarded under the element's own flag before the pop restores the
        // parent's; an endElement with no matching startElement would pop the root frame and leave
        // active null.
        super.endElement(namespaceURI, localName, qName);
        active = active.next;
        setDoOutput(active.doOutput);
    }

}
