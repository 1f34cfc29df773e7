/*
 * SAX error handler that logs warnings and recoverable errors with their location and lets parsing
 * go on. Fatal errors are logged and then rethrown, which stops the parse.
 */
package com.evmefen.wa.util;

import org.apache.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SaxErrorHandler implements ErrorHandler
{

  public void warning(org.xml.sax.SAXParseException pe) throws SAXException
  {
	Logger.getLogger(SaxErrorHandler.class).warn(getLocationInfo(pe)+": "+pe.toString());
 }

  public void error(SAXParseException pe) throws SAXException
  {
	  Logger.getLogger(SaxErrorHandler.class).error(getLocationInfo(pe)+": "+pe.toString());
  }

  public void fatalError(SAXParseException pe) throws SAXException
  {
	  Logger.getLogger(SaxErrorHandler.class).error(getLocationInfo(pe)+": "+pe.toString());
	  throw pe;
  }

  /**
   * Builds "systemId:ln L:col C" and leaves out the system id when it is null; SAX reports -1 for
   * a line or column it does not know.
   */
  private String getLocationInfo(org.xml.sax.SAXParseException e)
   {
       StringBuffer sb = new StringBuffer();
       String s = e.getSystemId();

       if (s != null)
       {
           sb.append(s);
       }
       
       sb.append(":ln ");
       sb.append(e.getLineNumber());
       sb.append(":col ");
       sb.append(e.getColumnNumber());

       return sb.toString();
   }
  
}
