/*
 * Checked exception without a message that marks bad path text.
 */
package com.evmefen.geom;

public class PathParserException extends Exception {

}
