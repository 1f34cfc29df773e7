package com.evmefen.wa.util;

import org.w3c.dom.Element;

/**
 * interface used to process an hyperlink of a dtx hyperlink.
 * In particular the processHyperlink method is passed the dtx hyperlink and the dtx type (hyperlink) and
 * should return null if no change is required, the new processed hyperlink otherwise
 *
 */
public interface DocumentHyperlinkProcessor {
  /**
   * @param hyperlink is the dtx hyperlink
   * @param ht is the dtx hyperlink type
   * @param el is the document element
   * @return null if no change is required, otherwise the new processed hyperlink
   */
  public String processHyperlink(String hyperlink, HyperlinkType ht, Element el);
}
