/*
 * Merges the per-page XML files of every edition of a product into one DOM document.
 * buildInputList asks the PrpImpl to load its editions and builds one repository path per page
 * from the product path, the edition name, the page number and the page id. merge then fetches
 * each path through the RepositoryAdmin, parses it with the shared parser and copies the root's
 * children into the first document that parsed. The candidates and doc fields carry state between
 * these steps, so merge must run before doc holds anything.
 */
package com.evmefen.print;

import EOM.File;
import EOM.FileHelper;
import EOM.InvalidURI;
import EOM.ObjectNotFound;
import EOM.PermissionDenied;
import EOM.RepositoryAdmin;
import EOM.RepositoryError;

import com.evmefen.wa.util.EomDb;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

class MergePxpFiles {
    static final Logger log = Logger.getLogger("mergePxpFiles");
    static final boolean TRACE = false;
    PrpImpl prp;
    String prpPath;
    EomDb db;
    RepositoryAdmin ra;

    DOMParser parser = new DOMParser();
    String edBaseDir;
    String[] candidates;

    Document doc;

    MergePxpFiles(PrpImpl prp, String prpPath, EomDb db) throws PermissionDenied, ObjectNotFound, RepositoryError {
        this.prp = prp;
        this.prpPath = prpPath;
        this.db = db;
        this.ra = db.getRepositoryAdmin();
        // prpPath must contain a dot; "/x/prod.prp" gives the base directory "/x/prod/".
        this.edBaseDir = prpPath.substring(0, prpPath.lastIndexOf('.')) + '/';
    }

    Document merge() throws Exception {
        buildInputList();

        // do not resolve external entities in the parsed page files
        try {
            // Stops the parser from fetching external entities named in page files; if a feature
            // cannot be set, parsing goes on with the parser's defaults.
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (Exception ex) {}

        for (int j=0; j < candidates.length; j++) {
            try {
                File f = FileHelper.narrow(ra.get_entity_with_uri(candidates[j]));

                parser.parse(new InputSource(new ByteArrayInputStream(f.read_all())));

                Document d = parser.getDocument();

                // The first parsed file becomes the result; nodes from each later file belong to
                // another Document, so importNode deep-copies them before they are appended.
                if (doc != null) {
                    Element de = doc.getDocumentElement();

                    for (Node n = d.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                        de.appendChild(doc.importNode(n, true));
                    }
                }
                else
                    doc = d;
            }
            catch (InvalidURI ex) {
            }
            catch (Exception ex) {
                log.error(candidates[j] + " : " + EomDb.getError(ex));
            }
        }
        return doc;
    }

    void buildInputList() throws Exception {
        List fileList = new ArrayList();

        prp.loadEditions();

        PrxEdition[] eds = prp.getEditions();

        for (int j = 0; j < eds.length; j++) {
            PrxPage[] pages = eds[j].getPages();

            String edfname = eds[j].getInfo().name;

            // An edition named "mon.prx" adds the folder "mon/" under the base directory; the name
            // must contain a dot.
            String bdir = edBaseDir + edfname.substring(0, edfname.lastIndexOf('.')) + '/';

            for (int k = 0; k < pages.length; k++) {
                PrxPage p = pages[k];

                String pid = p.getId();
                int pn = p.getPageNumber();

                // Page number 3 with id "p7" gives bdir + "3-p7.pxp".
                String candidate = bdir + pn + '-' + pid + ".pxp";

                fileList.add(candidate);
            }
        }
        // Assigns candidates to the new array inside the call, so the field holds the filled array
        // afterwards.
        fileList.toArray(candidates = new String[fileList.size()]);
    }
}
