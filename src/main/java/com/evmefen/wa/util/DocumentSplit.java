/*
 * Splits an XML document into several documents, each holding a consecutive portion of the content
 * of one root element found by XPath. The input is deep-cloned, and the root's children are moved
 * into a scratch document where DOM ranges cut them into fragments. Each fragment is inserted into
 * a fresh clone of the emptied working copy, and the final remainder goes into the working copy
 * itself, which is added after the cloned parts. Cuts fall at marker elements when the
 * manual-split XPath matches, otherwise they are chosen by character counts of text nodes, bounded
 * by the limits in DocumentSplitParams.
 */
package com.evmefen.wa.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.ranges.Range;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

public class DocumentSplit {
    static final Logger log = Logger.getLogger(DocumentSplit.class);

    DocumentSplitParams params;
    /**
     * Deep clone of the caller's document; split() empties its root, every part is a clone of it,
     * and the final remainder is inserted into it directly.
     */
    DocumentImpl doc;
    List docList;
    /**
     * Compiled once and re-evaluated on every clone to locate the root that receives a fragment.
     */
    XPathExpression rootXpe;
    Node root;

    /**
     * A run of content for automatic splitting, begun at the first element of the walk, at a p
     * element, or at the first element or non-blank text after a br; cuts that move a whole block
     * land just before startNode. charOffset is recomputed on each pass as the characters of
     * remaining content preceding the block, charCount is the block's text length when it was
     * closed, and brCount counts br and p elements seen for it.
     */
    static class Block {
        Node startNode;
        int charOffset;
        LinkedList textList;
        int charCount;
        int brCount;

        public Block(Node startNode) {
            textList = new LinkedList();
            this.startNode = startNode;
        }
    }

    /**
     * A new instance per call, because the fields hold the state of one split.
     */
    public static Document[] split(Document doc, DocumentSplitParams params) {
        DocumentSplit ds = new DocumentSplit();
        return ds.splitImpl(doc, params);
    }

    protected Document[] splitImpl(Document doc, DocumentSplitParams params) {
        // Ranges and tree walkers come from the Xerces DocumentImpl, so any other implementation
        // is returned unsplit as a one-element array.
        if (doc instanceof DocumentImpl) {
            this.doc=(DocumentImpl) doc;
            this.params=params;
            split();
            return (Document[]) docList.toArray(new Document[docList.size()]);
        }
        else  {
            log.error("document ignored, found class: " + doc.getClass().getName() + " instead of:  " + DocumentImpl.class.getName());
            return new Document[] {doc};
        }
    }

    /**
     * A null document, a root XPath with no match or any exception leaves docList with only the
     * parts collected so far, possibly none, so callers may receive an empty array.
     */
    protected void split() {
        try {
            docList = new ArrayList();
            if(null==doc)
                return;
            doc = (DocumentImpl) doc.cloneNode(true); //don't modify the original doc  
            if(null==params)
                params=new DocumentSplitParams();
                
            XPathFactory xpf = XPathFactory.newInstance();
            XPath xp = xpf.newXPath();
            rootXpe = xp.compile(params.rootElementXPath);
            // Evaluated relative to the document element, so the default "story/text" matches text
            // elements under story children of that element.
            NodeList nl = (NodeList) rootXpe.evaluate(doc.getDocumentElement(), XPathConstants.NODESET);
            int n;
            if((n = nl.getLength())==0) {
                log.error("no root element found with xpath: " + params.rootElementXPath);
                return;
            }
            else if(n>1) {
                log.warn("multiple root elements found with xpath: " + params.rootElementXPath);
            }
    
            root = nl.item(0);
            
            //move the root contents into a temp document where the split takes place
            DocumentImpl tdoc = new DocumentImpl();
            Element el = (Element) tdoc.createElement(root.getNodeName());        
            tdoc.appendChild(el);
            // Children are moved, not copied, leaving root empty in doc so that each later clone
            // starts with an empty root ready for one fragment; the next sibling is read first
            // because removeChild detaches the node.
            for(Node node=root.getFirstChild();node!=null;) {
                Node next = node.getNextSibling();
                el.appendChild(tdoc.importNode(root.removeChild(node),true));
                node=next;
            }
            
            // Markers are searched in the scratch copy so their nodes can serve as range
            // boundaries there.
            nl = (NodeList) xp.evaluate(params.manualSplitXPath, el, XPathConstants.NODESET);
            if((n = nl.getLength())>0) {
                log.debug("doing manual splitting");
                manualSplit(nl, tdoc);
            }
            else
                automaticSplit(tdoc);
        }
        catch(Exception ex) {
            log.error("split: ", ex);
        }
    }

    /**
     * Cuts the scratch content before each marker in node-list order: the range runs from the
     * previous cut to the marker, its extracted fragment becomes the body of a new clone, and the
     * start then moves past the marker. Two markers give three parts: before the first, between
     * them, and after the second.
     */
    private void manualSplit(NodeList nl, DocumentImpl tdoc) throws Exception {
        Element docel = tdoc.getDocumentElement();
        Range r = tdoc.createRange();
        r.setStart(docel, 0);
        
        int count = nl.getLength();
        for(int j=0;j<count;j++) {
            Node marker = nl.item(j);
            Node parent = marker.getParentNode();
            r.setEnd(parent, getChildOffset(parent, marker));
            DocumentFragment frag = r.extractContents();

            // Cloned from doc, whose root is empty, so the part holds only this fragment, inserted
            // at offset 0 of the clone's root.
            DocumentImpl cdoc = (DocumentImpl) doc.cloneNode(true);
            NodeList cnl = (NodeList) rootXpe.evaluate(cdoc.getDocumentElement(), XPathConstants.NODESET);
            Node croot = cnl.item(0);
            Range rr = cdoc.createRange();
            rr.setStart(croot, 0);
            rr.collapse(true);
            rr.insertNode(cdoc.importNode(frag,true));
            docList.add(cdoc);
            // The marker's index is read again because extraction may have removed earlier
            // siblings; +1 places the start just after it.
            r.setStart(parent, getChildOffset(parent, marker)+1);  //split elements don't get added to document
        }
        //add remaining document
        r.setEnd(docel, docel.getChildNodes().getLength());
        DocumentFragment frag= r.extractContents();

        // The remainder goes into doc itself, added after every cloned part.
        Range rr = doc.createRange();
        rr.setStart(root, 0);
        rr.collapse(true);
        rr.insertNode(doc.importNode(frag,true));
        docList.add(doc);
    }
    
    
    /**
     * Finds child by identity; a null or absent child yields the child count, a position after the
     * last child.
     */
    private int getChildOffset(Node parent, Node child) {
        NodeList nl = parent.getChildNodes();
        int count = nl.getLength();
        if(child!=null) {
            for(int j=0;j<count;j++) {
                Node node = nl.item(j);
                if(node==child)
                    return j;
            }
        }
        return count; //we will add it at the end
    }

    /**
     * Works in two phases: a tree walk groups non-blank text into Blocks while counting
     * characters, then a loop picks a cut near maxSize in the remaining blocks, adjusts it for
     * paragraphs, word boundaries and block limits, and extracts everything before it into a new
     * part. totalCount holds the characters not yet assigned and decides when the rest is small
     * enough to stop.
     */
    private void automaticSplit(DocumentImpl tdoc) throws Exception {
        // Names are split on commas with optional following spaces, so a space before a comma
        // stays part of a name.
        final String ignored[] = params.ignoredElements.split(", *");
        int j, n;
        
        //1. create block list
        LinkedList blockList = new LinkedList();
        // FILTER_REJECT makes the walker skip an ignored element's whole subtree, so text inside
        // it is never counted nor used as a cut point.
        TreeWalker tw = doc.createTreeWalker(tdoc.getDocumentElement(), NodeFilter.SHOW_ELEMENT | NodeFilter.SHOW_TEXT, 
                new NodeFilter() {
                    public short acceptNode(Node n) {
                        if(n.getNodeType() != Node.ELEMENT_NODE)
                            return NodeFilter.FILTER_ACCEPT;
                        
                        String name = n.getNodeName();
                        for(int i=0;i<ignored.length;i++) {
                            String s = ignored[i];
                            if(name.equals(s)) {
                                return NodeFilter.FILTER_REJECT;
                            }
                        }
                        return NodeFilter.FILTER_ACCEPT;
                    }
                }, true);
        int totalCount=0;
        int mode=0; //0:init, 1:after br/p
        Block block=null;
        Node node;
        int prevTotal=0;
                
        while((node = tw.nextNode())!=null) {
            if(node.getNodeType()==Node.ELEMENT_NODE) {
                block = new Block(node);
                break;
            }
        }
        
        while((node = tw.nextNode())!=null) {
            if(node.getNodeType()==Node.TEXT_NODE) {
                Text t = (Text) node;
                // Whitespace-only text is skipped, while counted text adds its untrimmed length.
                n = t.getData().trim().length();
                if(n==0)
                    continue;
                
                if(mode>0) { //we are breaking block because we have a new text node after a br/p
                    mode=0;
                    block.charCount = totalCount - prevTotal;
                    prevTotal = totalCount;
                    blockList.add(block);
                    block = new Block(node);
                }
                
                n = t.getData().length();
                totalCount+=n;
                block.textList.add(t);
            }
            else {
                String name = node.getNodeName();
                // A br only flags the break and the block closes at the next non-blank text or
                // element; a p, or any element after a br, closes the block at once and starts a
                // new one at itself, both incrementing the closing block's brCount.
                if(name.equals("br")) {
                    mode = 1;
                    block.brCount++;
                }
                else if(mode>0||name.equals("p")) {
                    mode = 0;
                    block.brCount++;
                    block.charCount = totalCount - prevTotal;
                    prevTotal = totalCount;
                    blockList.add(block);
                    block = new Block(node);
                    continue;
                }
            }
        }
        
        //end of last block
        if(block!=null && totalCount-prevTotal>0) {
            block.charCount = totalCount - prevTotal;
            blockList.add(block);
        }
        
        //2. split
        Element docel = tdoc.getDocumentElement();
        // With no text-bearing block, a single block at the root lets the loop below put all
        // content into the final part.
        if(blockList.isEmpty())
            blockList.add(new Block(docel));
        Range r = tdoc.createRange();
        // After each extractContents the range collapses at the cut, so its start marks where the
        // next part begins.
        r.setStart(docel, 0);
    
        // Read as breakNum,size pairs: the default empty string yields one empty item and so no
        // pairs, an odd trailing item is ignored, and a non-numeric item throws
        // NumberFormatException, which split() logs.
        String sa[] = params.breakConstraints.split(", *");
        int breaks[] = new int[sa.length/2];
        int sizes[] = new int[sa.length/2];
        for(j=0;j<breaks.length;j++) {
            breaks[j]=Integer.parseInt(sa[j*2]);
            sizes[j]=Integer.parseInt(sa[j*2+1]);
        }
        
        while(!blockList.isEmpty()) {
            boolean done;
            int size;
            int charCount, brCount;
            Block b=null;
            Text t=null;
        
            charCount=0;
            brCount=0;
            n=0;
            // Accumulates remaining text lengths, setting each block's charOffset, until the total
            // exceeds maxSize; b and t then point at the text node where the limit was passed and
            // n is its length. If it is never passed, done stays false and the rest becomes the
            // last part.
            for(done=false,j=0;!done&&j<blockList.size();j++) {
                b = (Block) blockList.get(j);
                b.charOffset = charCount;
                brCount+=b.brCount;
                for(int k=0;!done&&k<b.textList.size();k++) {
                    t = (Text) b.textList.get(k);
                    charCount+=n=t.getLength();
                    if(charCount>params.maxSize) {
                        done=true;
                    }
                }
            }
            
            if(done) {
                /* default size = params.maxSize */
                size = params.maxSize;
                // Pairs are checked in order and checking stops at the first break count not
                // exceeded: with "3,4000,6,3000", brCount 5 gives 4000 and brCount 7 gives 3000.
                for(j=0;j<breaks.length&&brCount>breaks[j];j++) {
                    /* if there are more that "breaks[j]" "brs" then use "sizes[j]" size */
                    size = sizes[j];
                }
                
                int bpos = blockList.indexOf(b);
                int pos = b.textList.indexOf(t);
                // Steps back text node by text node, across blocks if needed, until t starts at or
                // before size; it stops at the first text of the first block or at an empty block.
                for(;;) {
                    //scroll back into limits
                    if(charCount-n>size) {
                        if(pos==0) {
                            if(bpos>0) {
                                bpos--;
                                b = (Block) blockList.get(bpos);
                                if((pos = b.textList.size())==0) {
                                    break;
                                }
                            }
                            else {
                                break;
                            }
                        }
                        
                        charCount-=n;
                        t = (Text) b.textList.get(--pos);
                        n = t.getLength();
                    }
                    else
                        break;
                }

                Node para = t.getParentNode();
                // While t is not directly inside a paraName element, moves to the next text node
                // of the same block, adding the skipped length to size.
                while(!para.getNodeName().equals(params.paraName)&&pos+1<b.textList.size()) {
                    size+=n;
                    t = (Text) b.textList.get(++pos);
                    n = t.getLength();
                    para = t.getParentNode();
                    charCount+=n;
                }
                
                // pos equals the list size only for a block with no text, and then the whole
                // counted length is taken.
                if(pos==b.textList.size())
                    size=charCount;
                else {
                    String data = t.getData();
                    // j is the cut's index within t and moves forward until the preceding
                    // character is a space or the text ends: in "hello world" a cut at 3 moves to
                    // 6, before "world", and size grows by 3.
                    j = size - (charCount-n);
                    while(j<n&&j!=0&&data.charAt(j-1)!=' ') {
                        j=j+1;
                        size=size+1;
                    }
                }

                int offset = size - (charCount-n);
                if(totalCount-size<params.minSize || (params.singleSplit && docList.size()>0)) { //ensure last page is big enough or single split option set
                    done = false;
                }
                else {
                    totalCount-=size;
                    Node parent = t.getParentNode();
                    int markerOffset = getChildOffset(parent, t);
                    // Example: charOffset 5400, size 5450, minOrphanSize 80 leaves only 50
                    // characters of the block here, so the cut moves before the block start and
                    // totalCount regains those 50.
                    if(b.charCount<params.minBlockSize || size-b.charOffset<params.minOrphanSize) {  //limit back and remove first block
                        totalCount += size-b.charOffset;
                        pos = 0;
                        parent = b.startNode.getParentNode();
                        markerOffset = getChildOffset(parent, b.startNode);
                        if(bpos>0) {
                            Block b1 = (Block) blockList.get(bpos-1);
                            if(b1.charCount<params.minBlockSize) { //limit back and remove previous block
                                bpos--;
                                parent = b1.startNode.getParentNode();
                                markerOffset = getChildOffset(parent, b1.startNode);
                                totalCount += b1.charCount;
                            }
                        }
                    }
                    else if(b.charCount-(size-b.charOffset)<params.minWidowSize) {  //limit forward and remove this block
                        totalCount -= b.charCount-(size-b.charOffset);
                        pos = 0;
                        bpos++;
                        if(bpos<blockList.size()) {
                            b = (Block) blockList.get(bpos);
                            parent = b.startNode.getParentNode();
                            markerOffset = getChildOffset(parent, b.startNode);
                        }
                        else {
                            markerOffset = getChildOffset(parent, null);
                        }
                    }
                    else {
                        // The text node is split at offset; the second half joins the block's list
                        // and the marker moves past the first half.
                        Text newt = t.splitText(offset);
                        t = newt;
                        pos++;
                        b.textList.add(pos, t);
                        markerOffset++;
                    }
                    
                    // Everything from the previous cut to the marker becomes the next part,
                    // inserted into a fresh clone of doc's emptied root.
                    r.setEnd(parent, markerOffset);
                    DocumentFragment frag= r.extractContents();
            
                    DocumentImpl cdoc = (DocumentImpl) doc.cloneNode(true);
                    NodeList cnl = (NodeList) rootXpe.evaluate(cdoc.getDocumentElement(), XPathConstants.NODESET);
                    Node croot = cnl.item(0);

                    Range rr = cdoc.createRange();
                    rr.setStart(croot, 0);
                    rr.collapse(true);
                    rr.insertNode(cdoc.importNode(frag,true));
                    docList.add(cdoc);
            
                    // Drops what is now in the part: pos text nodes from b, then bpos leading
                    // blocks, counting b itself once its list is empty.
                    for(j=0;j<pos;j++)
                        b.textList.removeFirst();
                    if(b.textList.isEmpty())
                        bpos++;
                    for(j=0;j<bpos;j++)
                        blockList.removeFirst();
                }
            }

            // No further cut: the remaining content goes into doc itself, which closes the result.
            if(!done) {
                r.setEnd(docel, docel.getChildNodes().getLength());
                DocumentFragment frag= r.extractContents();

                Range rr = doc.createRange();
                rr.setStart(root, 0);
                rr.collapse(true);
                rr.insertNode(doc.importNode(frag,true));
                docList.add(doc);
                return;
            }
        }       
    }    
    
    /**
     * Walking back from markerOffset, finds the last child of parent that is a non-br element or
     * non-blank text, extracts any br or blank text between it and markerOffset using the given
     * range, whose boundaries it changes, and returns the new offset. A non-element parent or an
     * offset outside 1..child count returns markerOffset unchanged; if every preceding child is br
     * or blank it returns 0 and removes nothing.
     */
    private int trimBrElements(Node parent, int markerOffset, Range r) {
        if(parent.getNodeType()!=Node.ELEMENT_NODE)
            return markerOffset;
        
        NodeList nl = parent.getChildNodes();
        int count = nl.getLength();
        int j;
        Node node;
        int t;
        
        if(markerOffset<=0||markerOffset>count)
            return markerOffset;

        for(j=markerOffset;j>0;j--) {
            node = (Node) nl.item(j-1);
            if((t = node.getNodeType())==Node.ELEMENT_NODE&&!node.getNodeName().equals("br")
                ||(t==Node.TEXT_NODE&&node.getNodeValue().trim().length()>0)) {
                    
                if(j<markerOffset) {
                    r.setStart(parent, j);
                    r.setEnd(parent, markerOffset);
                    r.extractContents();
                }
                
                return j;
            }
        }
        
        return 0;
     }
}
