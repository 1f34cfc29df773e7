package com.evmefen.print;

import EOM.Correlation;
import EOM.CorrelationItem;
import EOM.CorrelationItemIteratorHolder;
import EOM.CorrelationItemsHolder;
import EOM.DuplicatedName;
import EOM.File;
import EOM.FileSystemAdmin;
import EOM.Folder;
import EOM.FolderHelper;
import EOM.FormatRole;
import EOM.FormatRoleHelper;
import EOM.LinkAdmin;
import EOM.ObjectItem;
import EOM.ObjectRoleExItem;
import EOM.ObjectRoleExItemIteratorHolder;
import EOM.ObjectRoleExItemsHolder;
import EOM.ObjectType;
import EOM.RelationshipAdmin;
import EOM.RelationshipRole;
import EOM.RelationshipRoleHelper;
import EOM.RepositoryAdmin;
import EOM.Task;
import EOM.TaskHelper;
import EOM.TaskStatus;
import EOM._Object;

import com.evmefen.eom.EomIterator;
import com.evmefen.eom.tickets.UsageTicket;
import com.evmefen.eom.tickets.UsageTicketsFactory;
import com.evmefen.siteconfig.Property;
import com.evmefen.siteconfig.PropertyImpl;
import com.evmefen.siteconfig.SiteConfig;
import com.evmefen.siteconfig.WorkFolder;
import com.evmefen.siteconfig.varresolver.BasePathResolverContext;
import com.evmefen.siteconfig.varresolver.PathResolver;
import com.evmefen.siteconfig.varresolver.VariableMap;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.Path;
import com.evmefen.wa.util.SystemMetadata;
import com.evmefen.wa.util.Xml;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class PglTaskImpl {
	
	final static Logger log = Logger.getLogger("pgltaskimpl");
	final static String RT_PRINT_PAGE_LINKED = "EOM::PrintPageLinked";
	final static boolean TRACE = true;
	final static String CN_ASSIGNEMENT = "EOM::Assignment";

	public static EomDbObject getTaskStory(Task task, EomDb db) throws Exception {
		
		ObjectItem[] attached;
		
		// Only the first attached object is used; null when nothing is attached.
		if ((attached = task.list_objects()) != null && attached.length > 0) {
			return new EomDbObject(db, attached[0]);
		}
		return null;
	}
	
	
	/**
	 * returns the path of the story linked to the task in the format:
	 * 
	 * baseFolder/[storyFolderPath]/storyName
	 * 
	 * @param task
	 * @param db
	 * @param siteConfig
	 * 
	 * @return
	 * @throws Exception
	 */
	public static String getTaskStoryPath(Task task, EomDb db, SiteConfig siteConfig) throws Exception {
		
		TaskData td = loadTaskData(task, db);
		
		try {
			// Any failure here is logged and replaced by a generic exception, including a task
			// with no system metadata. The cause appears only in the log.
			getTaskStoryPath(task, db, siteConfig, td);		
			return td.storyFolderPath+'/'+td.storyName;
		} catch (Exception ex) {
			log.error("getTaskStoryPath: ", ex);
			throw new Exception("error or no linked pgl");
		}
	}
	

	/**
	 * completes the task and attaches it to the story
	 * 
	 * @param task
	 * @param db
	 * @param storyObj
	 * @throws Exception
	 */
	public static void completeTask(Task task, EomDb db, EomDbObject storyObj) throws Exception {
		
		TaskData td = loadTaskData(task, db);
		// The path and file must be set before createPgxRole, whose content href uses storyPath.
		td.storyPath = storyObj.getPath();
		td.storyFile = storyObj.getFile();
		
		createPgxRole(task, task.get_loid_string(), db, td);
		
		moveTask(task, db, td, TaskStatus.TASK_STATUS_COMPLETED);
	}
	
	
	/**
	 * @param task
	 * @param db
	 * @param siteConfig
	 * @param createIfNotFound
	 * @return
	 * @throws Exception
	 */
	public static EomDbObject getTaskStory(
			Task task, 
			EomDb db, 
			SiteConfig siteConfig, 
			boolean createIfNotFound) throws Exception {
		return getTaskStory(task, task.get_loid_string(), db, siteConfig, createIfNotFound);
	}

	
	/**
	 * returns the object representing the story linked to the given task.
	 * 
	 * if the story does not exist and createIfNotFound is true, it is created
	 * 
	 * @param task the task
	 * @param taskloid the loid string for the task
	 * @param db
	 * @param siteConfig
	 * @param createIfNotFound
	 * @return the object
	 * @throws Exception
	 */
	public static EomDbObject getTaskStory(
			Task task,
			String taskloid,
			EomDb db, 
			SiteConfig siteConfig, 
			boolean createIfNotFound) throws Exception {
		TaskData td = getTaskDataAndStory(taskloid, db, siteConfig, createIfNotFound);
		return td.storyObj;
	}
	
	public static TaskData getTaskDataAndStory(
			String taskloid,
			EomDb db, 
			SiteConfig siteConfig, 
			boolean createStoryIfNotFound) throws Exception
	{
		// Defaults: a generic task (no pgl required) with the template content kept.
		return getTaskDataAndStory(
				taskloid,
				db, 
				siteConfig, 
				createStoryIfNotFound,
				true,		// genericTask
				false);
	
	}
	

	/**
	 * returns info about the task including the object representing the story 
	 * linked to the given task.
	 * 
	 * if the story does not exist and createIfNotFound is true, it is created
	 * 
	 * @param taskloid
	 * @param db
	 * @param siteConfig
	 * @param createStoryIfNotFound
	 * @param genericTask
	 * @param discardTemplateContent
	 * @return
	 * @throws Exception
	 */
	public static TaskData getTaskDataAndStory(
			String taskloid,
			EomDb db, 
			SiteConfig siteConfig, 
			boolean createStoryIfNotFound,
			boolean genericTask,
			boolean discardTemplateContent) throws Exception
	{
		RepositoryAdmin ra = db.getRepositoryAdmin();
		
		// The task is looked up by its loid URI, for example "eom:/loids/" plus taskloid.
		Task task = TaskHelper.narrow(ra.get_entity_with_uri("eom:/loids/"+taskloid));
		
		ObjectItem[] attached;
		
		// Precedence is (story attached) || !createStoryIfNotFound. So this returns early when a
		// story is already attached, or when creation is off. In the second case storyObj stays
		// null, and no folder, name or pgl is resolved.
		if ((attached = task.list_objects()) != null && attached.length > 0 || !createStoryIfNotFound) {
			TaskData td = new TaskData();
			td.task = task;
			td.smeta = new SystemMetadata(task.get_system_attributes());
			if (attached != null && attached.length > 0) {
				td.storyObj = new EomDbObject(db, attached[0]);
				// Load correlation item from the task
				loadCorrelations(task, CN_ASSIGNEMENT, td, db, false);
				// Move correlations from the task to the story
				moveCorrelations(td, db, attached[0].reference, CN_ASSIGNEMENT);
				// Reload from the story after the move. td.correlationItems then holds the story's
				// correlations; the task's items were destroyed and nulled by moveCorrelations.
				loadCorrelations(attached[0].reference, CN_ASSIGNEMENT, td, db, false);
			}
			return td;
		}
		
		TaskData td = loadTaskData(task, db);
		
		if (td.smeta == null) {
			throw new Exception("invalid task: no content and/or story element(s)");
		}
		
		if (td.pglObjectItem == null && !genericTask) {
			log.error("task: no page linked");
			throw new Exception("task: no page linked");
		}

		// No story and no pgl, this object must be handled by a generic task (non style task)
		if (td.story == null && !genericTask) {
			throw new Exception("invalid task: no pgl or no content and/or story element(s)");
		}
		
		// Load correlation item from the task
		loadCorrelations(task, CN_ASSIGNEMENT, td, db, false);
		
		// Resolve story folder, name and template from the site configuration
		getTaskStoryPath(task, db, siteConfig, td);

		FileSystemAdmin fsa = db.getFileSystemAdmin();

		Folder storyFolder = FolderHelper.narrow(fsa.obtain_object_with_uri(td.storyFolderPath+"?type=EOM::Folder"));

		log.debug("story folder: "+td.storyFolderPath);
		
		Random random = null;
		ObjectType ot = null;
		EomDbObject templateObj = null;
		if (td.templatePath != null) {
			try {
				// A template that fails to load is logged and ignored. The file is then created
				// with a null type and no template attributes or content.
				templateObj = new EomDbObject(db, td.templatePath, true);
				ot = db.getObjectTypeAdmin().get_object_type(templateObj.getTypeName());
			} catch (Exception ex) {
				log.error("loading template: ", ex);
				templateObj = null;
			}
		}
		
		// A resolved template type lifts this check. A null content property is accepted.
		if (ot == null && td.sysmetaContent != null && !td.sysmetaContent.equals("story")) {
			throw new Exception("task content is not of type 'story'");
		}
		
		// Retries until create_file stops raising DuplicatedName, and nothing bounds the number of
		// attempts. Any other exception ends the method. Each retry replaces the name with
		// basename-XYZ plus the extension, for example "page1-story0.xml" becomes
		// "page1-story0-QKD.xml".
		while (true) {
			try {
				td.storyFile = storyFolder.create_file(td.storyName, ot);
				log.debug("story created: "+td.storyName);
			} catch (DuplicatedName ex) {
				// The generator is created once per call and only when the first name is taken.
				if (random == null) random = new Random(System.currentTimeMillis());
				StringBuffer sb = new StringBuffer();
				sb.append(td.basename);
				sb.append('-');
				// Three random letters from 'A' to 'Z' (0x41 + 0..25), giving 17576 possible
				// suffixes per basename.
				for (int j = 0; j < 3; j++) sb.append((char)(random.nextInt(26)+0x41));
				sb.append(td.extension);
				td.storyName = sb.toString();
				continue; // retry
			}
			break;
		}
		// storyPath must be set before createPgxRoleWithCompletePgl, whose content href is built
		// from it.
		td.storyPath = td.storyFolderPath+'/'+td.storyName;

		EomDbObject obj = new EomDbObject(db, td.storyFile);
		obj.setPath(td.storyPath);
		td.storyObj = obj;
		
		if (templateObj != null) {
			// Template attributes are always copied. Template content is copied only when
			// discardTemplateContent is false.
			obj.setAttributes(templateObj.getAttributes());
			if (!discardTemplateContent) obj.writeContent(templateObj.readContent());
		}
		
		// set new system metadata

		SystemMetadata smeta = new SystemMetadata(null);
		
		if (td.templatePath != null) smeta.setProp(null, "template", td.templatePath);
		
		// transfer the workfolder active session info
		String wf = td.smeta.getWorkFolder();
		if (wf != null && wf.length() > 0) {
			smeta.setProp(null, "workFolder", wf);
		}		

		// transfer product and date info into the story system metadata
		
		ProductInfo pi = td.getProductInfo();
				
		// channel and issueDate must be set before moveTask, which copies them into the PrintLink
		// usage ticket.
		td.channel = pi.getName();
		td.issueDate = pi.getIssueDateString();
		
		if (td.channel != null || td.issueDate != null) {

			Node n = smeta.getNode(null, "productInfo", true);
			
			if (td.channel != null) {
				smeta.setProp(n, "name", td.channel);
			}
			if (td.issueDate != null) {
				smeta.setProp(n, "issueDate", td.issueDate);		
			}
		}

		// transfer the initial story status info
		if (td.initialStatus != null && td.initialStatus.length() > 0 && (td.initialStatus.charAt(0) != '$'))
			smeta.setProp(null, "initialStatus", td.initialStatus);
			
		
		obj.setSystemMetadata(smeta);
		
		if (td.pgl != null) {
			createPgxRoleWithCompletePgl(task, taskloid, db, td);
		}
		
		// When a pgl exists, moveTask also links the story to the page
		moveTask(task, db, td, TaskStatus.TASK_STATUS_IN_PROGRESS);
		
		// Move correlations from the task to the story
		moveCorrelations(td, db, td.storyFile, CN_ASSIGNEMENT);
		
		return td;
	}
	
	/**
	 * returns the name without extension
	 * 
	 * @param path
	 * @return
	 */
	static String getBaseName(String path) {
		// Examples: "/a/page1.pgl" gives "page1". "/a/.hidden" keeps ".hidden" because the dot
		// directly follows the slash. "/a.b/c" gives "c" because the last dot is before the last
		// slash.
		int islash = path.lastIndexOf('/');
		int idot = path.lastIndexOf('.');
		if (idot > islash + 1) return path.substring(islash+1, idot);
		return path.substring(islash+1);
	}
	
	static String getName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}
	
	/**
	 * load task data
	 * 
	 * @param task
	 * @param db
	 * @return
	 * @throws Exception
	 */
	protected static TaskData loadTaskData(Task task, EomDb db) throws Exception {
		
		TaskData td = new TaskData();
		
		td.task = task;

		String sysattr = task.get_system_attributes();
		
		// smeta stays null for a task with empty system attributes. getTaskStoryPath then
		// dereferences it, so callers check it first (see the "invalid task" check).
		if (sysattr.length() > 0) {
			td.smeta = new SystemMetadata(sysattr);
		}
	
		// find the page the task is linked to and load its pgl
		
		RelationshipAdmin rela = db.getRelationshipAdmin();
		
		ObjectRoleExItemsHolder h = new ObjectRoleExItemsHolder();
	    ObjectRoleExItemIteratorHolder ith = new ObjectRoleExItemIteratorHolder();
	    
	    // Fetches 20 items in the first batch; EomIterator goes through the rest. Only the first
	    // role whose object is an EOM::PrintPage is used, and the loop breaks after it.
	    rela.list_ex(task, RT_PRINT_PAGE_LINKED, "*", 20, h, ith);
	    
	    ObjectRoleExItem orexi;
	    
	    if (h.value != null && h.value.length > 0) {

	    	if (TRACE) log.debug("task EOM::PrintPageLinked : "+h.value.length);
	    	
	    	EomIterator it = new EomIterator(h, ith);
	    	
	    	while (it.hasNext()) {
	    		orexi = (ObjectRoleExItem)it.next();
	    		if (!orexi.object_item.info.type.equals("EOM::PrintPage")) continue;
	    		td.taskLinked = RelationshipRoleHelper.narrow(orexi.source_role_item.reference);
	    		td.pglObjectItem = orexi.object_item;
	    		td.printPageLinks = RelationshipRoleHelper.narrow(orexi.role_item.reference);
	    		td.rn = orexi.source_role_item.name;
	    		log.debug("role name: "+td.rn);
	    		
	    		String product = null;
	    		String edition = null;
	    		
	    		// role name is in the format id@product/edition
	    		// where
	    		//  @product and /edition are optional
	    		
	    		int atpos = td.rn.indexOf('@');
	    		int slpos = td.rn.indexOf('/', atpos + 1);
	    		
	    		if (atpos >= 0) {
	    			td.id = td.rn.substring(0, atpos);
	    			if (slpos >= 0) {
	    				product = td.rn.substring(atpos + 1, slpos);
	    				edition = td.rn.substring(slpos + 1);
	    			} else {
	    				product = td.rn.substring(atpos + 1);
	    			}
	    		} else {
	    			td.id = td.rn;
	    		}
	    		
	    		// load Object Item pgl via pgl implementation class
	    		String [] editions = null;
	    		
	    		if (edition != null) {
	    			editions = new String[1];
	    			editions[0] = edition;
	    		}
	    		
	    		td.pgl = new PglImpl(null, false);
	    		td.pgl.load(db, td.pglObjectItem.reference, td.pglObjectItem.info, product, editions, false);
	    						
	    		// get the content and the story
	    		if ((td.content = td.pgl.getContent(td.id)) != null && (td.storyElement = td.content.getParent()) != null) {
	    			td.story = td.storyElement.getParent();
	    		}
	    		break;
	    	}
	    	it.destroy();
	    }
	    
	    td.sysmetaContent = td.smeta != null ? td.smeta.getProp(null, "content") : null;
	    
	    return td;
	}
	
	/**
	 * calculates the baseFolder/[storyFolderPath] and the initial status info from site config for the story linked to the pgl 
	 * 
	 * @param task
	 * @param db
	 * @param siteConfig
	 * @param td
	 * @throws Exception
	 */
	protected static void getTaskStoryPath(Task task, EomDb db, SiteConfig siteConfig, TaskData td) throws Exception {
				
		// get story folder and initial status from the site configuration
		
		String wfpath = td.smeta.getWorkFolder();		
		
		WorkFolder wf = null;
		Property basef;
		Property [] dirs;
		
		// The first "dir" entry with content="story" wins; its path and workStatus are both taken
		// from it.
		if (wfpath != null && siteConfig != null && (wf = siteConfig.getWorkFolder(wfpath)) != null && (basef = wf.getInheritedProperty("baseFolders"))  != null) {
			
			if ((dirs = basef.getProperties("dir")) != null) {
				String s;
				
				for (int j = 0; j < dirs.length; j++) {
					
					if ((s = dirs[j].getAttribute("content")) != null && s.equals("story")) {
						
						td.storyFolderPath = dirs[j].getAttribute("path");
						td.initialStatus = dirs[j].getAttribute("workStatus");
						
						break;
					}					
				}
			} 
		}

		if (td.storyFolderPath != null) {
			
			log.debug("siteconfig story folder path: "+td.storyFolderPath);

			// Only paths containing '{' are resolved. If resolution fails, the error is logged and
			// the unresolved pattern is kept as the folder path.
			if (td.storyFolderPath.indexOf('{') >= 0) {
			
				// resolve pattern
	        	PathResolver pr = new PathResolver(new BasePathResolverContext(db));
	        	VariableMap variables = new VariableMap();

	        	variables.set("product", td.getProductInfo().getName());
	        	variables.set("issuedate", td.getProductInfo().getIssueDate());
		        if (wf != null) {
		        	String s;
		        	
		        	variables.set("workfolder", wf.getAttribute("name"));
		        	variables.set("workfoldercode", wf.getAttribute("code"));
		        	variables.set("workfolderpath", wf.getNamePath());
		        	if ((s = wf.getDir()) != null && s.length() > 0) {
		        		// Example: "/Sites/News" becomes "/Sites/News/". A null or empty dir is
		        		// passed through unchanged.
		        		if (s.charAt(s.length() - 1) != '/') s = s + '/';
		        		variables.set("workfolderdir", s);		        		
		        	} else {
		        		variables.set("workfolderdir", s);		        		
		        	}
		        }
				try {
					td.storyFolderPath = pr.resolve(td.storyFolderPath, variables);
					log.debug("siteconfig resolved folder path: "+td.storyFolderPath);
				} catch (Exception ex) {
					log.error("resolve path: ", ex);
				}
			}
		}
		
		int n;
		
		// With no configured folder, stories go to "/Temp". Only one trailing slash is removed:
		// "/News/out/" becomes "/News/out".
		if (td.storyFolderPath == null || (n = td.storyFolderPath.length()) == 0) {
			td.storyFolderPath = "/Temp";
		} else if (td.storyFolderPath.charAt(n - 1) == '/') {
			td.storyFolderPath = td.storyFolderPath.substring(0, n - 1);
		}
			
		// resolve template and story names
		
		if (td.pgl != null) {
			// pgl renamed in context
			String s = td.smeta.getStringValue(null, "pgl");
			if (s == null) s = "pgl";
			String s1 = td.smeta.getStringValue(null, "story");
			if (s1 == null) s1 = "story";
			// Example: pgl "page1.pgl" and story "story0" give "page1-story0". The defaults give
			// "pgl-story". The story value keeps any extension it has.
			td.basename = getBaseName(s) + '-' + s1;
		} else {
			// best effort (article dynamic template)
			td.basename = task.get_name();
		}
		
		String template = td.smeta.getProp(null, "template");
		
		if (template != null && template.length() > 0) {

			td.templatePath = template;

			String tname = Path.getName(template);

			// The extension starts at the first dot, so "story.tmpl.xml" gives ".tmpl.xml".
			// Without a template or a dot, ".xml" is used.
			int j = tname.indexOf('.');
			if (j >= 0) {
				td.extension = tname.substring(j);
			}
		}

		if (td.extension == null) td.extension = ".xml"; 
		
		td.storyName = td.basename+td.extension;				
	}
	
	
	private static void createPgxRoleWithCompletePgl(
			Task task, 
			String taskloid, 
			EomDb db, 
			TaskData td) throws Exception {
		
		// create Format role with pgx
		PropertyImpl pgxprop = new PropertyImpl("pgx", null, null);
		
		pgxprop.setAttribute("taskLoid", taskloid);
				
		// create the pgl in the pgx
		PropertyImpl pglprop = td.pgl.getPglProperty();
		pglprop.setAttribute("sref", td.id);
		
		// set the first content in the pgl..
		Property cprop = td.content.getProperty();
		// Example href: "/News/out/page1-story0.xml?li=7vB" for story path
		// /News/out/page1-story0.xml and id 7vB.
		cprop.setAttribute("href", td.storyPath+"?li="+td.id);
		
		pgxprop.addProperty(pglprop);
		
		StringBuffer sb = new StringBuffer();
		
		pgxprop.serialise(sb);
		
		FormatRole dbf = FormatRoleHelper.narrow(td.storyFile.create_role("EOM::Format", "Xsmile::Shape"));
		
		dbf.write_all(sb.toString().getBytes("UTF-8")); 
	}
	
	
	/**
	 * Requires td.pgl, td.content, td.storyElement, td.story and td.storyPath to be set; they are
	 * used without null checks. Attribute values are single-quoted and escaped for that quote.
	 */
	private static void createPgxRole(
			Task task, 
			String taskloid, 
			EomDb db, 
			TaskData td) throws Exception {
		
		// create Format role with pgx
		// xml shape is created by hand (without a dom)
		
		String s;
		StringBuffer sb = new StringBuffer();

		sb.append("<pgx");
		
		if (taskloid != null) {
			sb.append(" taskLoid='");
			sb.append(taskloid);
			sb.append('\'');
		}
		sb.append("><pgl");
		
		if ((s = td.pgl.getGridHref()) != null) {
			sb.append(" hrefGrid='");
			Xml.appendXmlAttributeValue(sb, s, '\'');
			sb.append('\'');
		}
		if ((s = td.pgl.getPageAccessoriesHref()) != null) {
			sb.append(" hrefAux='");
			Xml.appendXmlAttributeValue(sb, s, '\'');
			sb.append('\'');
		}
		
		sb.append(" sref='");
		Xml.appendXmlAttributeValue(sb, td.id, '\'');
		sb.append('\'');

		if ((s = td.pgl.getChannel()) != null) {
			sb.append(" channel='");
			Xml.appendXmlAttributeValue(sb, s, '\'');
			sb.append('\'');
		}		
		
		sb.append(">\n");
			
		// <stories><story id="3" name="story0.xml"><content href="/News/out/example.xml" id="7vBqP5EPk5" type="EOM::Smile::XML"/></story></stories>

		sb.append("<stories><story");
		if ((s = td.story.getName()) != null) {
			sb.append(" name='");
			Xml.appendXmlAttributeValue(sb, s, '\'');
			sb.append('\'');
		}
		if ((s = td.storyElement.getId()) != null) {
			sb.append(" id='");
			Xml.appendXmlAttributeValue(sb, s, '\'');
			sb.append('\'');
		}
		sb.append(">\n<content");

		if ((s = td.content.getName()) != null) {
			sb.append(" name='");
			Xml.appendXmlAttributeValue(sb, s, '\'');
			sb.append('\'');
		}

		sb.append(" href='");
		Xml.appendXmlAttributeValue(sb, td.storyPath, '\'');
		sb.append("?li=");
		sb.append(td.id);
		sb.append('\'');
		
		sb.append(" id='");
		Xml.appendXmlAttributeValue(sb, td.id, '\'');
		sb.append('\'');
		

		sb.append(">");
			
		// Ids of this content's items. Only svg children whose iref is one of them are copied into
		// the layers below.
		Set irefset = new HashSet();

		PglItem [] items = td.content.getItems();
		
		if (items != null) {
			
			for (int j = 0; j < items.length; j++) {
				PglItem i = items[j];
				
				if ((s = i.getId()) != null) irefset.add(s);
				
				sb.append("\n<item");
				i.serialiseAttributes(sb, '\'');
				sb.append("/>");
			}
		}
		
		sb.append("\n</content></story></stories>\n<layers>");
		
		// <layers><layer ...><svg><image .../></svg><xGuides/><yGuides/></layer></layers>
		
		PglLayer [] layers = td.pgl.getLayers();
		
		if (layers != null) {
			Property p;
			
			for (int j = 0; j < layers.length; j++) {
	
				sb.append("\n<layer");
				
				if ((p = layers[j].getProperty()) != null) {
					p.serialiseAttributes(sb, '\'');

					sb.append(">");
					
					if ((p = p.getProperty("svg")) != null) {
						
						sb.append("\n<svg>");
						
						Property [] pa = p.getProperties();
						if (pa != null) {
							for (int k = 0; k < pa.length; k++) {
								
								String iref = pa[k].getAttribute("iref");
								
								if (iref != null && irefset.contains(iref)) {
									sb.append("\n<");
									sb.append(pa[k].getName());
									pa[k].serialiseAttributes(sb, '\'');
									sb.append("/>");
								}
							}
						}
						sb.append("\n</svg>\n<xGuides/><yGuides/>");
					}
					
					sb.append("</layer>");
				}				
			}
		}
		
		sb.append("</layers>\n<spreads><spread><page>");
		// Second pass: one lref per layer, in the same order as the layers section.
		if (layers != null) {
			Property p;
			
			for (int j = 0; j < layers.length; j++) {
	
				sb.append("\n<layer");
				
				if ((p = layers[j].getProperty()) != null && (s = p.getAttribute("id")) != null) {
					sb.append(" lref='");
					Xml.appendXmlAttributeValue(sb, s, '\'');
					sb.append('\'');
				}
				sb.append("/>");
			}
		}
		sb.append("\n</page></spread></spreads></pgl></pgx>");
		
		FormatRole dbf = FormatRoleHelper.narrow(td.storyFile.create_role("EOM::Format", "Xsmile::Shape"));
		
		dbf.write_all(sb.toString().getBytes("UTF-8")); 
	}
	
	/**
	 * move the task from the pgl to the story, add a PrintLink usage ticket to the story
	 * and set the task status
	 * 
	 * @param task the task
	 * @param db
	 * @param td the task data
	 * @param taskStatus the status to set on the task
	 * @throws Exception
	 */
	protected static void moveTask(Task task, EomDb db, TaskData td, TaskStatus taskStatus) throws Exception {
		
		// Order: create the story's page-link role, unlink the task's role from the page, then
		// link the page to the story. The page keeps exactly one linked role under this name.
		if (td.pgl != null) {
			
			// create the page link role on the story
			RelationshipRole storyLinked = 
				RelationshipRoleHelper.narrow(td.storyFile.create_role(RT_PRINT_PAGE_LINKED, td.rn));
			
			log.debug("shape role created: ");
			
			// release the task from the page
			td.printPageLinks.unlink(td.taskLinked);
			log.debug("task unlinked from page");
			
			// link the page to the new story
			td.printPageLinks.link(storyLinked);
			
			log.debug("story linked to the page");
			
			EomDbObject pglobj = new EomDbObject(db, td.pglObjectItem);
			
			// link information on pgl and story
			UsageTicket ut = new UsageTicketsFactory().createTicket("PrintLink");
			
			Object o = ut.obtainNode(null, "uid");
			ut.setAttribute(o, "lid", td.rn);
			ut.setAttribute(o, "path", pglobj.getPath());
			ut.setNodeStringValue(o, pglobj.getUuid());
			
			if (td.channel != null) {
				o = ut.obtainNode(null, "channel");
				ut.setNodeStringValue(o, td.channel);
			}
			if (td.issueDate != null) {
				o = ut.obtainNode(null, "issueDate");
				ut.setNodeStringValue(o, td.issueDate);			
			}
			
			// A failure to set the ticket is only logged; attaching the task and setting its
			// status still happen.
			if (!EomDb.setUsageTicket(td.storyFile, ut.getType(), ut.getDataXMLString(), 0)) {
				log.error("error setting usage ticket("+ut.getType()+"): "+td.storyPath);
			} else {
				log.debug("added PrintLink usage ticket to the story");
			}
		}
		
		// This runs for every task, with or without a pgl. The task is attached to td.storyFile
		// and gets the given status.
		_Object [] oa = new _Object[1];

		oa[0] = td.storyFile;
		
		// attach the task to the story
		task.attach(oa);
		
		log.debug("task attached to the story");

		task.set_task_status(taskStatus);

		log.debug("task status set");
	}

	
	/**
	 * move the correlations defined into the task to an object
	 * @param td
	 * @param db
	 * @param targetObj
	 * @param corrname
	 * @throws Exception
	 */
	static void moveCorrelations(TaskData td, EomDb db, _Object targetObj, String corrname) throws Exception {
		
		if (td.correlationItems != null && td.correlationItems.length > 0) {
			
			log.debug("correlations: "+td.correlationItems.length);
			
			LinkAdmin linka = db.getLinkAdmin();
			
			for (int j = 0; j < td.correlationItems.length; j++) {
				
				CorrelationItem ci = td.correlationItems[j];
				ObjectRoleExItem orexi = ci.correlation_info;
				Correlation dbc;
				
				try {
					// The correlation is recreated with the same name on both ends. Description
					// and attributes are copied only when non-empty, and the task's correlation is
					// destroyed only after the new one exists.
					dbc = linka.correlate(targetObj, corrname, orexi.object_item.reference, corrname);
					if (ci.info.description.length() > 0) dbc.set_description(ci.info.description);
					if (ci.info.attributes.length() > 0) dbc.set_attributes(ci.info.attributes);
					if (ci.info.system_attributes.length() > 0) {
						dbc.set_system_attributes(ci.info.system_attributes);
					}
									
					// destroy the correlation from the task
					ci.reference.destroy();
					// Nulled so the item is not moved again; a second pass on it throws inside the
					// try and is only logged.
					ci.reference = null;
					ci.info = null;
					
					orexi.source_role_item = null;
				} catch (Exception exx) {
					log.error("correlate: "+EomDb.getError(exx));
				}				
			}			
		}		
	}
	
	
	/**
	 * loads the correlations of an object into an array of CorrelationItem
	 * 
	 * @param obj
	 * @param corrname
	 * @param td
	 * @param db
	 * @param append
	 */
	static void loadCorrelations(_Object obj, String corrname, TaskData td, EomDb db, boolean append) throws Exception {
		LinkAdmin linka = db.getLinkAdmin();
		
		CorrelationItemsHolder h = new CorrelationItemsHolder();
		
		CorrelationItemIteratorHolder ith = new CorrelationItemIteratorHolder();

		EomIterator it = null;
	    List corrilist = new ArrayList();
		
	    try {
			// The first batch is 20 items. On error the list so far is kept (possibly empty) and
			// only logged.
			linka.list_correlated_objects(obj, corrname, 20, h, ith);
			it = new EomIterator(h, ith);
			
			if (h.value != null && h.value.length > 0) {
				
				log.debug("correlations: "+h.value.length);
				
				while (it.hasNext()) {
					CorrelationItem ci = (CorrelationItem)it.next();
			    	corrilist.add(ci);
				}
			
				// A drained iterator is not destroyed in finally. One left unread, or an empty
				// result, is destroyed there.
				it = null;
			}
		} catch (Exception ex) {
			log.error("list_correlated_objects: "+EomDb.getError(ex));
		} finally {
			if (it != null) it.destroy();
		}
		
		CorrelationItem [] cia = (CorrelationItem[])corrilist.toArray(new CorrelationItem[corrilist.size()]);
		
		// append puts the new items after the existing ones. Otherwise the new array replaces
		// them, even when it is empty.
		if (append && td.correlationItems != null && td.correlationItems.length > 0) {
			CorrelationItem [] ncia = new CorrelationItem[td.correlationItems.length + cia.length];
			System.arraycopy(td.correlationItems, 0, ncia, 0, td.correlationItems.length);
			System.arraycopy(cia, 0, ncia, td.correlationItems.length, cia.length);
			td.correlationItems = ncia;
		} else {
			td.correlationItems = cia;
		}
	}
	
	
	public static class TaskData {
		
		Task task;
		SystemMetadata smeta;
		private ProductInfoImpl pi;
		EomDbObject storyObj;
		CorrelationItem [] correlationItems;
		RelationshipRole taskLinked;
		RelationshipRole printPageLinks;
		ObjectItem pglObjectItem;
		PglImpl pgl;
		PglContent content;
		PglStoryElement storyElement;
		PglStory story;
		String id;
		String rn;
		String storyFolderPath;
		String initialStatus;
		
		String basename;
		String extension;
		String storyName;
		File storyFile;
		String storyPath;
		String channel;
		String issueDate;
		String templatePath;
		String sysmetaContent;
		
		
		public Task getTask() {
			return task;
		}
		
		public SystemMetadata getTaskSystemMetadata() {
			return smeta;
		}
		
		public EomDbObject getStoryObject() {
			return storyObj;
		}
		
		
		public CorrelationItem [] getCorrelationItems() {
			return correlationItems;
		}
		
		
		/**
		 * Built once and cached, so later changes to smeta are not seen. channel and issueDate
		 * props fill in only what ProductInfoImpl left null.
		 */
		public ProductInfo getProductInfo() {
			if (pi == null) {
				pi = new ProductInfoImpl(smeta);
				
				if (smeta != null) {
					if (pi.getName() == null) pi.setName(smeta.getProp(null, "channel"));
					if (pi.getIssueDateString() == null) pi.setIssueDateString(smeta.getProp(null, "issueDate"));
				}
				
			}
			
			return pi;
		}
	}
}
