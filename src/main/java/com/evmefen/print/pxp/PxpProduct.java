/*
 * Maps the editions of a prp product to pxp editions, finds each page's pxp XML file in the
 * repository and parses it into books, pages, stories, contents and shapes. Calls run in order:
 * prepare() builds the editions and resolves each page's file, falling back to ancestor pages
 * through page inheritance. Then load() or loadEdition parses the files, orderShapes sorts and
 * optionally reverses page shapes by the ids found in the page pgl, and mergeContents hands off to
 * each edition. State is shared through the edmap lookup, the editions array, one reused
 * DOMParser, and PxpFile objects shared between pages whose loader field records the page that
 * parsed them.
 */
package com.evmefen.print.pxp;

import EOM.File;
import EOM.FileHelper;
import EOM.InvalidURI;
import EOM.ObjectItem;
import EOM.ObjectNotFound;
import EOM.PermissionDenied;
import EOM.RepositoryAdmin;
import EOM.RepositoryError;

import com.evmefen.print.PageInheritanceInfo;
import com.evmefen.print.PglImpl;
import com.evmefen.print.PglLayer;
import com.evmefen.print.ProductInfo;
import com.evmefen.print.PrpImpl;
import com.evmefen.print.PrxEdition;
import com.evmefen.print.PrxPage;
import com.evmefen.siteconfig.Property;
import com.evmefen.wa.util.EomDb;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * pxp product.<br>
 * Builds the pxp editions of a prp product and loads their pages, stories, contents and shapes
 * from the pxp files stored in the repository.
 */
public class PxpProduct
{
	static final Logger log = Logger.getLogger("pxpProd");	
	/**
	 * A compile-time constant set to true, so every debug call guarded by it runs.
	 */
	static final boolean TRACE = true;
	
	/**
	 * Null until prepare() runs, which is why setScale, getLastEditions, orderShapes and
	 * mergeContents test it; loadThisEditionOnly replaces it with at most one edition.
	 */
	PxpEdition[] editions;
	/**
	 * Computed on the first getLastEditions call that finds editions set, then returned as is on
	 * later calls.
	 */
	PxpEdition[] lastEditions;
	/**
	 * Keys are edition names with stars, filled by prepare(); used by loadEdition(String),
	 * getPxpFile and the parent-edition lookup during inheritance.
	 */
	Map edmap = new HashMap();

	float scale;
	
	/**
	 * When true, orderShapes reverses each page's shapes array after trying to reorder it.
	 */
	boolean reverseShapes = true;
		
	PrpImpl prp;
	String prpPath;
	EomDb db;
	RepositoryAdmin ra;
	/**
	 * One parser serves every pxp file; each parse replaces its document, so loadEdition stores
	 * the document element in the PxpFile right after parsing.
	 */
	DOMParser parser = new DOMParser();
	
	/**
	 * Always ends with '/'; prepare() appends each edition's directory to it.
	 */
	String edBaseDir;
		
	/**
	 * init PxpProduct from PrpImpl.
	 * Pxp files are looked up under pxpRoot, or, if not given, under the prp path without extension.
	 */
	public PxpProduct (PrpImpl prp, String prpPath, EomDb db, float scale, String pxpRoot) throws PermissionDenied, ObjectNotFound, RepositoryError
	{
		this.prp = prp;
		this.prpPath = prpPath;
		this.db = db;
		this.scale = scale;
		// Every repository lookup of pxp and pdf files by URI goes through this admin object.
		ra = db.getRepositoryAdmin();
		// do not resolve external entities or DTDs of pxp files
		try
		{
			// If setting a feature throws SAXException, the error is only logged and parsing later
			// runs with the parser's defaults.
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}catch(SAXException ex)
		{
			log.error("pxp parser setup", ex);
		}
		// Example: pxpRoot "/x/pxp" gives "/x/pxp/"; with null or empty pxpRoot, prpPath
		// "/a/prod.prp" gives "/a/prod/". In that case prpPath must contain '.', since
		// substring(0, -1) throws StringIndexOutOfBoundsException.
		if(pxpRoot != null && pxpRoot.length() > 0)
		{
			if(pxpRoot.charAt(pxpRoot.length()-1) == '/')
				edBaseDir = pxpRoot;
			else
				edBaseDir = pxpRoot+'/';
		}else
			edBaseDir = prpPath.substring(0, prpPath.lastIndexOf('.'))+'/';
		
		log.debug("edBaseDir: "+edBaseDir);
	}
	
	/**
	 * set scale value.
	 * @param scale the scaling factor.
	 */
	public void setScale(float scale)
	{
		this.scale = scale;
		// Pages created later read the scale field when they are built; pages already loaded are
		// reached through each edition's getPages and updated here.
		if(editions != null)
		{
			PxpPage[] pages;
			PxpEdition ed;
			for(int j=0; j < editions.length; j++)
			{
				ed = editions[j];
				if( (pages= ed.getPages()) != null)
				{
					for(int k=0; k < pages.length; k++)
						pages[k].setScale(scale);
				}
			}
		}
	}
	

	public void setReverseShapes(boolean reverseShapes)
	{
		this.reverseShapes = reverseShapes;
	}
	
	/**
	 * @return the product info of the prp.
	 */
	public ProductInfo getInfo() { return prp.getProductInfo(); }
	
	/**
	 * get the pxp editions objects.
	 * @return the pxp editions objects.
	 */
	public PxpEdition[] getEditions() { return editions; }
	
	/**
	 * Keeps one edition per name, in order of first appearance, choosing the highest stars count.
	 * Example: A(0), B(0), A(2) gives [A(2), B(0)]. A tie keeps the earlier edition because only a
	 * strictly greater count replaces it. The local edmap hides the field of the same name.
	 */
	public PxpEdition[] getLastEditions()
	{
		if(lastEditions == null && editions != null)
		{
			List namelist = new ArrayList();
			Map edmap = new HashMap();
			String name;
			PrxEdition prxed;
			PxpEdition ed, preved;
			for(int j=0; j < editions.length; j++)
			{
				ed = editions[j];
				prxed = ed.getData();
				if((preved=(PxpEdition)edmap.get(name = prxed.getName())) == null)
				{
					namelist.add(name);
					edmap.put(name, ed);
				}else
				{
					if(preved.getData().getStarsNumber() < prxed.getStarsNumber())
						edmap.put(name, ed);
				}
			}
			lastEditions = new PxpEdition[namelist.size()];
			int k = 0;
			for(Iterator it = namelist.iterator(); it.hasNext(); )
				lastEditions[k++] = (PxpEdition)edmap.get(it.next());
		}
		return lastEditions;
	}
	
	/**
	 * loads pxp objects
	 */
	public void load() throws Exception
	{
		PxpEdition ed;
		// Needs prepare() to have set editions; each edition's pages are parsed by
		// loadEdition(PxpEdition).
		for(int j=0; j < editions.length; j++)
		{
			ed = editions[j];
			loadEdition(ed);
		}
	}

	/**
	 * load one pxp edition only.
	 * @param nameWithStars name of edition, with stars.
	 * @return the matching pxp edition object, or null.
	 */
	public PxpEdition loadEdition(String nameWithStars) throws Exception
	{
		// The key must match the name-with-stars form that prepare() used; an unknown key returns
		// null and loads nothing.
		PxpEdition ed = (PxpEdition)edmap.get(nameWithStars);
		if(ed != null)
			loadEdition(ed);
		return ed;
	}
	
	public void loadThisEditionOnly(String nameWithStars) throws Exception
	{	
		PxpEdition ed = loadEdition(nameWithStars);
		// Later calls to setScale, orderShapes and mergeContents then see only this edition, or
		// nothing when the name was not found.
		editions = (ed != null) ? new PxpEdition[]{ed} : new PxpEdition[0];
	}
	
	/**
	 * loads the books and pages of the pxp "edition" element matching the edition name and stars,
	 * for every pgl page of the edition; pxp files already loaded by another page are shared.
	 */
	void loadEdition(final PxpEdition ed) throws Exception
	{
		Element ednode;
		String name, elname, cname, starsstr, elstarsstr;
		int stars, elstars;
		Node cnode, edlist;
		PxpPglPage pglPage;
		PxpPage page;
		List edstarsv;
		int k;
		// pglPages holds only pages that prepare() matched to a pxp file, whether the page's own
		// file or an inherited one.
		for(k=0; k < ed.pglPages.length; k++)
		{
			pglPage = ed.pglPages[k];
			if(TRACE) log.debug("@=== pxpFile: "+pglPage.pxpFile.path);
			try
			{
			// A null loader means this PxpFile has not been parsed yet; the page that parses it
			// becomes the loader. Other pages sharing the same PxpFile object, such as inherited
			// pages, take the else branch and copy the loader's children, pages and books.
			if(pglPage.pxpFile.loader == null)
			{
				if(TRACE) log.debug("@=== loading");
				if(pglPage.pxpFile.file == null)
					pglPage.pxpFile.file = FileHelper.narrow(ra.get_entity_with_uri(pglPage.pxpFile.path));
				
				// The whole file is read into memory and control bytes are replaced before
				// parsing, so the parser never sees them.
				parser.parse(new InputSource(new ByteArrayInputStream(fixupBadChars(pglPage.pxpFile.file.read_all()))));
				pglPage.pxpFile.documentElement = parser.getDocument().getDocumentElement();
				pglPage.pxpFile.loader = pglPage;
				name = pglPage.pxpFile.edition.getName();
				// A null edition name returns from the whole method, so the remaining pages of
				// this edition are not loaded.
				if(name == null)
					return;
				starsstr = pglPage.pxpFile.edition.getStars();
				// A missing or non-numeric stars value counts as 0, as does the element's "stars"
				// attribute below.
				if(starsstr == null)
					stars = 0;
				else
				{ 
					try{
						stars = Integer.parseInt(starsstr);
					}catch(NumberFormatException ex)
					{
						stars = 0;
					}
				}
				edstarsv = new ArrayList();
				
				// Only direct children of the root named "edition" are checked; the first one
				// whose name and stars both match is read, and the break stops the search.
				for(edlist = pglPage.pxpFile.documentElement.getFirstChild(); edlist != null;  edlist = edlist.getNextSibling())
				{
					if(!edlist.getNodeName().equals("edition"))
						continue;
					ednode = (Element)edlist;
					elname = ednode.getAttribute("name");
					elstarsstr = ednode.getAttribute("stars");
					// getAttribute returns an empty string for an absent attribute; parseInt
					// rejects it, so an absent attribute compares as 0 stars.
					if(elstarsstr == null)
						elstars = 0;
					else
					{ 
						try{
							elstars = Integer.parseInt(elstarsstr);
						}catch(NumberFormatException ex)
						{
							elstars = 0;
						}
					}
					
					if(name.equals(elname) && stars == elstars)
					{
						for(cnode = ednode.getFirstChild(); cnode != null; cnode = cnode.getNextSibling())
						{
							
							// Each "book" child goes through loadBook, which also adds its pages
							// to pglPage. Each "page" child becomes a PxpPage with the current
							// scale, the grid named by its "grid" attribute on the prp channel,
							// and the file's coordinate mode.
							if((cname=cnode.getNodeName()).equals("book"))
							{
								pglPage.mergeBook(loadBook(cnode, pglPage));
							}else if(cname.equals("page"))
							{
								page = loadPage(cnode, new PxpPage(cnode, this.scale, this.db, PrpImpl.getGrid(((Element)cnode).getAttribute("grid"), this.prp.getChannel(), this.db), pglPage.pxpFile.getCoordinatesMode()));
								if(page != null)
									pglPage.addPage(page);
							}
						}
						break;
					}
				}

				// Merged only after all books and pages are added, so the edition receives the
				// page's complete children.
				ed.mergeChildren(pglPage);
			}
			else
			{
				if(TRACE) log.debug("@=== already loaded");
				ed.mergeChildren(pglPage.pxpFile.loader);	
				pglPage.setChildren(pglPage.pxpFile.loader.getChildren());
				pglPage.setPages(pglPage.pxpFile.loader.getPages());
				pglPage.setBooks(pglPage.pxpFile.loader.getBooks());
			}
			} catch(InvalidURI ex)
			{
				// InvalidURI is logged as a missing file and any other exception with its trace.
				// Either way the loop continues with the next page.
				log.error("pxp file not found: "+pglPage.pxpFile.path);
			}catch(Exception ex)
			{
				log.error(pglPage.pxpFile.path+" : ", ex);
			}
			
		}
	}
	
	/**
	 * Recurses into nested books. Every page is added both to its book and to pglPage, so pglPage
	 * holds a flat list of pages at any nesting depth.
	 */
	PxpBook loadBook(Node pnode, PxpPglPage pglPage)
	{
		String name;
		Node node;
		PxpBook pbook = new PxpBook(pnode);
		PxpPage page;
		for(node = pnode.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if((name=node.getNodeName()).equals("book"))
			{
				pbook.addBook(loadBook(node, pglPage));
			}else if(name.equals("page"))
			{
				page = loadPage(node, new PxpPage(node, this.scale, this.db, PrpImpl.getGrid(((Element)node).getAttribute("grid"), this.prp.getChannel(), this.db), pglPage.pxpFile.getCoordinatesMode()));
				if(page != null)
				{
					pbook.addPage(page);
					pglPage.addPage(page);
				}
			}
		}
		return pbook;
	}
	
	/**
	 * Stories nested inside contents are appended to the same storylist, and shapes and inlines of
	 * every kept content gather in the per-page lists. toArray with an exactly sized array fills
	 * that array, which the same expression assigns to the page field.
	 */
	static PxpPage loadPage(Node pgnode, PxpPage page)
	{
		Node stnode;
		PxpStory s;
		List storylist = new ArrayList();
		List perpageshapelist = new ArrayList();
		List perpageinlinelist = new ArrayList();
		for(stnode = pgnode.getFirstChild(); stnode != null; stnode = stnode.getNextSibling())
		{
			if(stnode.getNodeName().equals("story"))
			{
				s = loadStory(stnode, new PxpStory(stnode, page), storylist, perpageshapelist, perpageinlinelist);
				if(s != null)
					storylist.add(s);
			}
		}
		storylist.toArray(page.stories = new PxpStory[storylist.size()] );
		perpageshapelist.toArray(page.shapes = new PxpShape[perpageshapelist.size()]);
		perpageinlinelist.toArray(page.inlines = new PxpNode[perpageinlinelist.size()]);
		return page;
	}
	
	/**
	 * If any content returns null, the whole story is dropped. By then, stories nested inside it
	 * are already in storylist, and shapes of its other contents are already in the per-page
	 * lists.
	 */
	static PxpStory loadStory(Node parent, PxpStory story, List storylist, List perpageshapelist, List perpageinlinelist)
	{
		Node conode;
		PxpContent c;
		boolean contentIsPartPage = false;
		List contentlist = new ArrayList();

		for(conode = parent.getFirstChild(); conode != null; conode = conode.getNextSibling())
		{
			if(conode.getNodeName().equals("content"))
			{
				c = loadContent(conode, new PxpContent(conode, story), storylist, perpageshapelist, perpageinlinelist);
				if(c != null)
					contentlist.add(c);
				else
					contentIsPartPage = true;
			}
		}
		if(contentIsPartPage)
			return null;
		story.setContents(contentlist);
		return story;
	}
	
	/**
	 * A content holding a nested "page" or "story" returns null, and shapes and inlines directly
	 * under it are discarded. A nested "page" is read into this same content by recursion, so if
	 * it has no further page or story, its shapes reach the per-page lists and content.shapes.
	 * Shapes reporting getIsEmpty are skipped.
	 */
	static PxpContent loadContent(Node parent, PxpContent content, List storylist, List perpageshapelist, List perpageinlinelist)
	{
		List shapelist, inlinelist;
		Node sinode;
		PxpShape shape;
		PxpNode inline;
		PxpStory story;
		String nodename;
		boolean contentIsPartPage = false;

		shapelist = new ArrayList();
		inlinelist = new ArrayList();
		for(sinode = parent.getFirstChild(); sinode != null; sinode = sinode.getNextSibling())
		{
			nodename = sinode.getNodeName();
			if(nodename.equals("shape"))
			{
				shape = new PxpShape(sinode, content.story.page, content);
				if(!shape.getIsEmpty())
					shapelist.add(shape);
			}else if(nodename.equals("inline"))
			{
				inline = new PxpNode(sinode);
				inlinelist.add(inline);
			}else if(nodename.equals("page"))
			{
				contentIsPartPage = true;
				loadContent(sinode, content, storylist, perpageshapelist, perpageinlinelist);
			}else if(nodename.equals("story"))
			{
				contentIsPartPage = true;
				story = loadStory(sinode, new PxpStory(sinode, content.story.page), storylist, perpageshapelist, perpageinlinelist);
				if(story != null)
					storylist.add(story);
			}
		}
		if(contentIsPartPage)
			return null;
		perpageshapelist.addAll(shapelist);
		perpageinlinelist.addAll(inlinelist);
		shapelist.toArray(content.shapes = new PxpShape[shapelist.size()]);
		inlinelist.toArray(content.inlines = new PxpNode[inlinelist.size()]);
		return content;
	}
	
    /**
          * fix shapes in right order.
          */
         public void orderShapes()
         {
        	 PxpEdition ed;
        	 try
             {
        		PxpPage[] pages;
            	 PxpPage page;
            	 String[] sids;
            	 Object o;
            	 Map sidsmap = new HashMap();
            	 Map shmap = new HashMap();
            	 List shlist = new ArrayList();
            	 Element el;
                 byte[][] loidaa;
            	 byte[] loidBytes;
                 ObjectItem[] oia;      
                 ObjectItem oi;
                 PglImpl pgl;
                 PglLayer[] layers;
                 List idlist;
                 Property svgprop;
                 Property[] pglshapes;
                 StringBuilder sb;
                 Iterator<String> it;
                 String loid;
                 // For each page, the ids of the svg child properties of every pgl layer, in layer
                 // order, are cached in sidsmap per loid. Example: shapes [a,b,c] and ids
                 // [c,x,a,b] give [c,a,b]. With shapes [a,d] and ids [a], d is unmatched, so the
                 // order is kept and d is logged. Duplicate shape ids collapse in shmap, the
                 // counts differ, and no reorder happens.
                 if(this.editions != null)
                 for(int j=0; j < this.editions.length; j++)
                 {
                	 ed = this.editions[j];
                	 if(ed == null || (pages= ed.getPages()) == null)
                 		continue;
                 	for(int k=0; k < pages.length; k++)
                 	{
                		 page = pages[k];
                 		if(page == null || page.shapes == null || page.shapes.length <= 0)
                 			continue;
                 		// order page shapes as the shape ids in the svg of the page pgl layers
                 		try
                 		{
                 			if(page.shapes[0].getId() != null)
                 			{
                 				el = (Element)page.node;
                 				// getAttribute gives an empty string rather than null when "loid"
                 				// is absent; that string is then passed to deserialiseLoid.
                 				if(el != null && (loid=el.getAttribute("loid")) != null)
                 				{
                         			if(TRACE) log.debug("pgl loid: "+loid);
                         			sids = (String[])sidsmap.get(loid);
                         			if(sids == null)
                         			{
                         				{   // get pgl file
                         					loidaa = new byte[1][];
                         					if((loidBytes=EomDb.deserialiseLoid(loid)) != null)
                         					{
                         						loidaa[0] = loidBytes;
                                                oia = db.getFileSystemAdmin().get_objects_with_loids(loidaa);
                                                if(oia[0] != null)
                                                {
                                                	oi = oia[0];
                 									pgl = new PglImpl(null,false);
                 									pgl.load(db,oi.reference,oi.info,null,null,false);
                 									layers = pgl.getLayers();
                 									if(layers != null)
                 									{
                 										idlist = new ArrayList(100);
                 										for(int i=0; i < layers.length; i++)
                 										{
                 											svgprop = layers[i].getProperty().getProperty("svg");
                 											if(svgprop != null && (pglshapes=svgprop.getProperties()) != null)
                 											{
                 												for(Property p: pglshapes)
                 													idlist.add(p.getAttribute("id"));
                 											}
                 										}
                 										sidsmap.put(loid, sids=(String[])idlist.toArray(new String[idlist.size()]));
                 									}
                                                }
                         					}
                                         }
                         				// An empty array is used but not cached, so another page
                         				// with the same loid tries the pgl again.
                         				if(sids == null)
                         				{
                         					log.error("cannot reorder page shapes: pgl processing error");
                         					sids = new String[0];
                         				}
                         			}
                         			if(sids.length > 0) // reorder shapes array
                         			{
                         				// new ordered shapes array:
                         				shmap.clear();
                         				shlist.clear();
                         				for(int i=0; i < page.shapes.length; i++)
                         					shmap.put(page.shapes[i].getId(), page.shapes[i]);
                         				for(int i=0; i < sids.length; i++)
                         					if( (o=shmap.remove(sids[i]))!= null)
                         						shlist.add(o);
                         				if(page.shapes.length == shlist.size())
                         					shlist.toArray(page.shapes = new PxpShape[shlist.size()] );
                         				else
                         				{
                         					sb = new StringBuilder();
                         					sb.append("cannot reorder page shapes: some pxp shapes not found in pgl, ids not found:");
                         					for(it=shmap.keySet().iterator(); it.hasNext(); )
                         					{
                         						sb.append('\n');
                         						sb.append(it.next());
                         					}
                         					log.error(sb.toString());
                         				}
                         			}
                 				}else
                     				log.error("cannot reorder page shapes: no pgl \"loid\" attribute");
                 			}else
                 				log.error("cannot reorder page shapes: \"shape\" elements without \"id\" attribute");
                 			// Reversal runs whether or not the reorder succeeded. An exception on
                 			// one page is logged and the loop moves on to the next page.
                 			if(reverseShapes)
                 				reverse(page.shapes);
                 		}catch(Exception exx)
                 		{
                         	log.error("orderShapes(page)", exx);
                 		}
                 	}
                 }
    }catch(Exception ex)
    {
    	log.error("orderShapes: ", ex);
    }
      }
	
	// create the pxp editions and pages from the prx editions, and find the pxp file of each page
	public void prepare() throws Exception
	{
		// Editions without an EomDb are skipped. Paths: edition file "ed1.prx" gives directory
		// edBaseDir+"ed1/" and pdf ".../ed1/ed1.pdf". A page with number string "3" and id "p7"
		// gives ".../ed1/3-p7.pxp". prxPxpPglPages keeps every page at its prx index, while
		// pglPages is cut down in the second pass.
		List edlist = new ArrayList();
		PrxEdition[] eds = prp.getEditions();
		PxpPglPage pxpPglPage;
		List pglist;
		PrxPage p;
		PrxPage[] pages;
		String edfname, namestars, edfbasename, bdir, pns, candidate;
		PxpEdition pxped;
		int j, k; 
		for(j=0; j < eds.length; j++)
		{
			PrxEdition ed = eds[j];
			if(ed.getEomDb() != null)
			{
				ed.loadPglLinks();
				namestars = ed.getNameWithStars();
				pxped =new PxpEdition();
				pxped.prxEdition = ed;
				pxped.name = ed.getName();
				pxped.stars = ed.getStars();
				edlist.add(pxped);
				edmap.put(namestars, pxped);
				pglist = new ArrayList();
				pages = ed.getPages();
				pxped.prxPxpPglPages = new PxpPglPage[ pages.length ];
				edfname = ed.getInfo().name;
				edfbasename = edfname.substring(0, edfname.lastIndexOf('.'));
				bdir = edBaseDir+edfbasename+'/';
				pxped.editionPdfPath = bdir+edfbasename+".pdf";
				log.info(namestars+": expected edition pdf path: "+pxped.editionPdfPath);
				for(k=0; k < pages.length; k++)
				{
					p = pages[k];
					pxpPglPage = new PxpPglPage();
					pxped.prxPxpPglPages[k] = pxpPglPage;
					pxpPglPage.prxPage = p;
					pxpPglPage.id = p.getId();
					pglist.add(pxpPglPage);
					pxped.pagemap.put(pxpPglPage.id, pxpPglPage);
					pns = p.getPageNumberString();
					candidate = bdir+pns+'-'+pxpPglPage.id+".pxp";
					pxpPglPage.pxpFile = new PxpFile(candidate, ed);
				}
				pxped.pglPages = (PxpPglPage[])pglist.toArray(new PxpPglPage[pglist.size()]);
			}
		}
		editions = (PxpEdition[])edlist.toArray(new PxpEdition[edlist.size()]);
		for(j=0; j < editions.length; j++)
		{
			PxpEdition ed = editions[j];
			if(TRACE) log.debug("@==== edition: "+ed.prxEdition.getNameWithStars());
			if(ed.editionPdfPath != null)
			{
				try
				{
					// If the pdf cannot be opened, editionPdfLoid stays unset and nothing is
					// logged.
					File f = FileHelper.narrow(ra.get_entity_with_uri(ed.editionPdfPath));
					ed.editionPdfLoid = f.get_loid_string();
					log.info(ed.prxEdition.getNameWithStars()+" : edition pdf found");
				}catch(Exception ex)
				{
					// no edition pdf
				}
			}
			pglist = new ArrayList();
			for(k=0; k < ed.pglPages.length; k++)
			{
				pxpPglPage = ed.pglPages[k];
				if(pxpPglPage.pxpFile != null && pxpPglPage.pxpFile.file == null)
				{
					try
					{
						pxpPglPage.pxpFile.file = FileHelper.narrow(ra.get_entity_with_uri(pxpPglPage.pxpFile.path));
					}catch(Exception ex1)
					{
						// missing pxp file: looked up in the parent pages below
					}
				}
				if(pxpPglPage.pxpFile.file != null)
					pglist.add(pxpPglPage);
				else // use the pxp file of the nearest ancestor page that has one
				{
					if(TRACE) log.debug("@==== going up, pn: "+pxpPglPage.prxPage.getPageNumber()+" - not found pxp file: "+pxpPglPage.pxpFile.path);
					// Inheritance is followed only while mode is null, for at most 50 steps, which
					// also ends cyclic chains. pi.edition is looked up in edmap, so it must be a
					// name with stars of an edition that has an EomDb.
					PageInheritanceInfo pi = pxpPglPage.prxPage.getPageInheritanceInfo();
					if(pi != null && pi.mode == null)
					{
						for(int n=0; n < 50; n++)
						{
							if(TRACE) log.debug("@==== parent edition: "+pi.edition+( (pi.getPageId() != null) ? ", page id: "+pi.getPageId() : ", page index: "+pi.pageIndex ));
							PxpEdition parented = (PxpEdition )edmap.get(pi.edition);
							if(parented != null)
							{
								PrxPage prxpage;
								if(pi.getPageId() != null)
									prxpage = parented.prxEdition.getPage(pi.getPageId());
								else
									prxpage = parented.prxEdition.getPageByIndex(pi.pageIndex);
								if(prxpage != null)
								{
									PxpPglPage parentpage = (PxpPglPage )parented.pagemap.get(prxpage.getId());
									// The parent may belong to an edition not yet handled by this
									// second loop, so its own file is opened here if needed.
									if(parentpage != null && parentpage.pxpFile != null && parentpage.pxpFile.file == null)
									{
										if(TRACE) 
											log.debug("  pxp file path: "+parentpage.pxpFile.path);
										try
										{
											parentpage.pxpFile.file = FileHelper.narrow(ra.get_entity_with_uri(parentpage.pxpFile.path));
										}catch(InvalidURI ex1)
										{ 
											// parent pxp file does not exist
										}catch(Exception ex2)
										{
											log.error(" opening pxp file: "+EomDb.getError(ex2));
										}
									}
									if(parentpage != null && parentpage.pxpFile != null && parentpage.pxpFile.file != null)
									{
										// Sharing the parent's PxpFile object lets loadEdition
										// parse it once; later pages copy the result through its
										// loader.
										pxpPglPage.pxpFile = parentpage.pxpFile;
										pxpPglPage.inherited = true;
										pglist.add(pxpPglPage);
										if(TRACE) log.debug("@==== found pxp file: "+pxpPglPage.pxpFile.path);
										break; // Ok
									}
									if(parentpage != null)
									{
										// When the parent also lacks a file, the search moves one
										// level up using the parent's own inheritance info.
										pi = parentpage.prxPage.getPageInheritanceInfo();
										if(pi != null && pi.mode == null)
											continue;
									}
								}
								else
									if(TRACE) log.debug("  parent prx page not found");
							}
							else
								if(TRACE) log.debug("  parent edition not found");
							if(TRACE) log.debug("@==== pxp not found");
							break; // No
						}
					}
				}
			}
			// Pages with no own or inherited file are dropped here, so loadEdition never visits
			// them.
			ed.pglPages = (PxpPglPage[])pglist.toArray(new PxpPglPage[pglist.size()]);
		}
	}
	
	/**
	 * get pxp file at page index of pxp edition .<br>
	 * edition is given as name and stars.
	 * @param nameWithStars the name with stars of the pxp edition.
	 * @param pageNumberIndex the page index.
	 * @returns the required pxp file, or null.
	 */
	public PxpFile getPxpFile(String nameWithStars, int pageNumberIndex)
	{
		PxpEdition ed;
		// Indexes prxPxpPglPages, which still holds pages without a file. Such a page returns its
		// PxpFile with file null; an inherited page returns the parent's PxpFile.
		if((ed= (PxpEdition)edmap.get(nameWithStars)) != null)
			if(ed.prxPxpPglPages != null && ed.prxPxpPglPages.length > pageNumberIndex && pageNumberIndex >= 0)
				return ed.prxPxpPglPages[pageNumberIndex].pxpFile;
		return null;
	}
	
	public static void mergeContents(final PxpProduct pxpProduct, final String groupingAttributeName, final boolean mergeImages, final boolean mergeFromScratch) throws ObjectNotFound
	{
		// Same as the five-argument form with logMergedContent false.
		PxpProduct.mergeContents(pxpProduct, groupingAttributeName, mergeImages, mergeFromScratch, false);
	}

	public static void mergeContents(final PxpProduct pxpProduct, final String groupingAttributeName, final boolean mergeImages, final boolean mergeFromScratch, final boolean logMergedContent) throws ObjectNotFound
	{
		// Without a product, editions or db, the method returns without merging anything.
		if(pxpProduct == null || pxpProduct.editions == null || pxpProduct.db == null)
			return;
		final ProductInfo pi = pxpProduct.getInfo();
		String channel;
		String productName;
		if(pi != null)
			productName = pi.getName();
		else
			productName = null;
		for(PxpEdition ed: pxpProduct.editions)
		{
			// Example: product "P" and edition "E" give channel "P/E"; with no product info, the
			// channel begins with "null/".
			channel = productName + '/' + ed.getNameWithStars();
			ed.mergeStoryContents(pxpProduct.db, channel, groupingAttributeName, mergeImages, mergeFromScratch, logMergedContent);
		}
	}
	
	static void reverse(Object[] array)
	{
		 // Swaps mirrored pairs up to half the length; for [a,b,c,d,e] it swaps positions 0 and 4,
		 // then 1 and 3, and c stays. Arrays of length 0 or 1 are unchanged.
		 int nh = array.length/2;
		 Object t;
		 int j0 = 0;
		 int j1 = array.length - 1;
		 for(int j=0; j < nh ; j++)
		 {
			 t = array[j0 + j];
			 array[j0 + j] = array[j1 - j];
			 array[j1 - j] = t;
		 }
	}
	
	/**
	 * Works on the given array in place and returns it; null comes back as null. Bytes are signed,
	 * so values 128 and above are negative and left untouched, which keeps multibyte UTF-8 intact.
	 * Example: 0x01 becomes '?' while 0x0A stays.
	 */
	static byte[] fixupBadChars(final byte[] buf) // control chars 0 - 31, except TAB, CR and LF, become '?'
	{
		byte c;
		if(buf != null)
			for(int j=0; j < buf.length; j++)
			{
				if( (c=buf[j]) < 32 && c >= 0 && c != 0x09 && c != 0x0d && c != 0x0a)
					buf[j] = '?';
			}	
		return buf;
	}
	
}
