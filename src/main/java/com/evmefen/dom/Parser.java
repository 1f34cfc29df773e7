/*
 * Exposes the Xerces DOM parser under this package's own class name.
 */
package com.evmefen.dom;

import org.apache.xerces.parsers.DOMParser;

public class Parser extends DOMParser {}
