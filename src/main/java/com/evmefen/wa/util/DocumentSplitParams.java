package com.evmefen.wa.util;

/** 
 * class used as parameter to DocumentSplit
 */
public class DocumentSplitParams {
    /**
     * Sizes are counts of text characters. maxSize is the default limit per part before
     * breakConstraints apply.
     */
    int maxSize = 5500;
    /**
     * Minimum size for the final part; a cut that leaves less is not made.
     */
    int minSize = 100;
    /**
     * Blocks shorter than this are never cut inside.
     */
    int minBlockSize = 100;
    /**
     * The part of a block after a cut must reach this, or the cut moves after the block.
     */
    int minWidowSize = 80;
    /**
     * The part of a block before a cut must reach this, or the cut moves before the block.
     */
    int minOrphanSize = 80;
    /**
     * Evaluated with the document element as context node.
     */
    String rootElementXPath = "story/text";
    /**
     * An empty value applies no constraints.
     */
    String breakConstraints = "";
    /**
     * Separated by a comma and optional spaces.
     */
    String ignoredElements = "table,ul,ol";
    /**
     * Matching elements mark cut points and are left out of every part.
     */
    String manualSplitXPath = ".//p[@class='split']";
    /**
     * Automatic cuts are moved forward to text whose direct parent has this name.
     */
    String paraName = "p";
    /**
     * When true, at most two documents are produced.
     */
    boolean singleSplit=false;
    
    /** return the xpath to find the root element in the document.
     *  The contents of this element will be splitted.
     *  Default is "story/text"
     */
    public String getRootElementXPath() {
        return rootElementXPath;
    }

    /** sets xpath to find the root element in the document.
     *  The contents of this element will be splitted.
     */
    public void setRootElementXPath(String rootElementXPath) {
        this.rootElementXPath = rootElementXPath;
    }

    /** returns the comma separated list of breakNum,size pairs indicating maximum size for
     * each partial document created when the document splitted during the split contains more than breakNum breaks
     */
    public String getBreakConstraints() {
        return breakConstraints;
    }

    /** sets the comma separated list of breakNum,size pairs indicating maximum size for
     * each partial document created when the document splitted during the split contains more than breakNum breaks
     */
    public void setBreakConstraints(String breakConstraints) {
        this.breakConstraints = breakConstraints;
    }

    /** returns the list of the element names that must be treated as single block
     * during automated (non manual) split.
     * Default is "table,ul,ol"
     */
    public String getIgnoredElements() {
        return ignoredElements;
    }

    /** sets the list of the element names that must be treated as single block
     * during automated (non manual) split.
     */
    public void setIgnoredElements(String ignoredElements) {
        this.ignoredElements = ignoredElements;
    }

    /** returns the xpath expression to match node on which manual split
     * should take place.
     * Default is ".//p[@class='split']"
     */
    public String getManualSplitXPath() {
        return manualSplitXPath;
    }

    /** set the xpath expression to match node on which manual split
     * should take place.
     */
    public void setManualSplitXPath(String manualSplitXPath) {
        this.manualSplitXPath = manualSplitXPath;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getMinSize() {
        return minSize;
    }

    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    public int getMinBlockSize() {
        return minBlockSize;
    }

    public void setMinBlockSize(int minBlockSize) {
        this.minBlockSize = minBlockSize;
    }

    public int getMinWidowSize() {
        return minWidowSize;
    }

    public void setMinWidowSize(int minWidowSize) {
        this.minWidowSize = minWidowSize;
    }

    public int getMinOrphanSize() {
        return minOrphanSize;
    }

    public void setMinOrphanSize(int minOrphanSize) {
        this.minOrphanSize = minOrphanSize;
    }

    public String getParaName() {
        return paraName;
    }

    public void setParaName(String paraName) {
        this.paraName = paraName;
    }

    public void setSingleSplit(boolean singleSplit){
      this.singleSplit=singleSplit;
    }

    public boolean getSingleSplit(){
      return singleSplit;
    }
}
