/*
 * Loads the configured correlation types once from a repository configuration file and shares them
 * as a cached array. The file is XML read with a StAX pull reader. The parser steps past the root
 * element and then visits every later start element at any depth. Only elements named
 * "correlation" become ConfiguredCorrelation entries. Any failure is logged rather than thrown,
 * and whatever was collected up to that point is cached and returned, so an unreadable file yields
 * an empty array that is never reloaded.
 */
package com.evmefen.correlation;

import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

public class ConfiguredCorrelations {
    private static final String CORRELATION_CONFIG_PATH = "/SysConfig/correlationConfig.cfg";

    private static ConfiguredCorrelation[] configuredCorrelations;

    public static ConfiguredCorrelation[] getConfiguredCorrelations(EomDb db) {
        // The second null check inside the lock stops two threads that both saw null from loading
        // twice. Whichever thread loads first fixes the result for every later caller.
        if (configuredCorrelations == null) {
            synchronized (ConfiguredCorrelations.class) {
                if (configuredCorrelations == null) {
                    configuredCorrelations = load(db);
                }
            }
        }
        return configuredCorrelations;
    }

    private static ConfiguredCorrelation[] load(EomDb db) {
        List<ConfiguredCorrelation> cclist = new ArrayList<ConfiguredCorrelation>();
        try {
            EomDbObject obj = new EomDbObject(db, CORRELATION_CONFIG_PATH, true);
            ByteArrayInputStream bis = new ByteArrayInputStream(obj.readContent());
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // Coalescing merges adjacent text into one event, and external entities are disabled
            // so the document cannot pull in outside content.
            factory.setProperty("javax.xml.stream.isCoalescing", Boolean.TRUE);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLStreamReader r = factory.createXMLStreamReader(bis);
            // The value -1 means no event has been read yet. If the document has no start element
            // after the root, the last event read is not START_ELEMENT and the parsing block is
            // skipped.
            int xmlEventType = -1;
            while (r.hasNext() && (xmlEventType = r.next()) != XMLStreamConstants.START_ELEMENT) ;
            // skip the root element
            while (r.hasNext() && (xmlEventType = r.next()) != XMLStreamConstants.START_ELEMENT) ;
            if (xmlEventType == XMLStreamConstants.START_ELEMENT) {
                // Each pass handles the current start element, then advances to the next start
                // element. The loop stops when events run out or the last one read is not a start
                // element.
                do {
                    String name = r.getLocalName();
                    if (name.equals("correlation"))
                        cclist.add(new ConfiguredCorrelation(r.getAttributeValue(null, "linkName"), r.getAttributeValue(null, "name"), r.getAttributeValue(null, "reverseLinkName"), r.getAttributeValue(null, "reverse_name")));

                    while (r.hasNext() && (xmlEventType = r.next()) != XMLStreamConstants.START_ELEMENT) ;
                } while (r.hasNext() && (xmlEventType == XMLStreamConstants.START_ELEMENT));
                r.close();
            }
        } catch (Exception ex) {
            Logger.getLogger(ConfiguredCorrelations.class).error("load: ", ex);
        }

        // The result is empty when the file is missing or parsing failed before the first
        // correlation element.
        return cclist.toArray(new ConfiguredCorrelation[cclist.size()]);
    }

}
