/*
 * Read-only holder for one configured correlation type: the link name and display title of its
 * outgoing end and of its ingoing end.
 */
package com.evmefen.correlation;

public class ConfiguredCorrelation {
    private String outgoingName;
    private String outgoingTitle;
    private String ingoingName;
    private String ingoingTitle;

    /**
     * ConfiguredCorrelations fills these from the linkName, name, reverseLinkName and reverse_name
     * attributes, in that order. Any of them may be null when the attribute is absent.
     */
    public ConfiguredCorrelation(String outgoingName, String outgoingTitle, String ingoingName, String ingoingTitle) {
        this.outgoingName = outgoingName;
        this.outgoingTitle = outgoingTitle;
        this.ingoingName = ingoingName;
        this.ingoingTitle = ingoingTitle;
    }

    public String getOutgoingName() {
        return this.outgoingName;
    }

    public String getOutgoingTitle() {
        return this.outgoingTitle;
    }

    public String getIngoingName() {
        return this.ingoingName;
    }

    public String getIngoingTitle() {
        return this.ingoingTitle;
    }
}
