/*
 * Wraps an EomDb session to create EOM query objects and run searches. createQuery is the single
 * creation path, and all temporary and permanent overloads funnel into it. It goes through the
 * query factory when no positive folder-object limit is given, and through a file-system URI when
 * one is. doQuery runs either an existing query object or a raw query string, then wraps the first
 * batch of items and the server result set in a ResultsIterator. The static methods form a
 * command-line harness: open a session, parse a query file against one object's metadata, run it
 * and log result paths in batches.
 */
package com.evmefen.eom.query;

import EOM.Factory;
import EOM.FactoryHelper;
import EOM.Folder;
import EOM.QueryInfoInput;
import EOM.QueryInfoInputHelper;
import EOM.Repository;
import EOM.RepositoryHelper;
import EOM.ResultSetHolder;
import EOM.ResultSetItemsHolder;
import EOM.SearchEngineAdmin;
import EOM.SearchEngineAdminHelper;
import EOM.Utils;

import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.OrbHelper;

import java.io.File;
import java.io.FileInputStream;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.omg.CORBA.Any;
import org.w3c.dom.Document;

/**
 * Helper class to perform queries
 *
 */
public class QueryHelper
{
    private static final Logger log = Logger.getLogger("qh");
    private static final boolean USE_NEXT_ONE=false;

	/**
	 * Session used for every remote lookup: initial references via session, the ORB for Any
	 * values, and the file system admin.
	 */
	private EomDb db;
	/**
	 * Cached after the first factory-path creation; null until then.
	 */
	private Factory queryFactory;
	/**
	 * Resolved lazily and shared by doQuery(String) and getSearchEngineAdmin, so whichever runs
	 * first resolves it.
	 */
	private SearchEngineAdmin searchEngineAdmin;
	
	public QueryHelper(EomDb db)
	{
		this.db=db;
	}

	/**
	 * Resolves the factory from the session's initial references and narrows it; the assert only
	 * fires when assertions are enabled.
	 */
	private void getQueryFactory() throws Exception
	{
		queryFactory=FactoryHelper.narrow(
			db.session.resolve_initial_references("SearchEngine::QueryFactory"));
		assert queryFactory!=null;
	}
    /**
     * Generic query creation method
     */
	protected EOM.Query createQuery(Folder folder,boolean isAlert,String name,String queryString,boolean istemp,int maxFolderObjects) throws Exception
	{
		// The type name is used both as the factory type argument and as the type parameter of the
		// URI.
		String typename=isAlert? "EOM::AlertQuery": "EOM::Query";

		// A limit of zero or less, as every overload without a limit passes, selects the factory
		// route.
		if (maxFolderObjects <= 0) {
			// no folder limit: create the query through the query factory
			if (queryFactory==null) {
				getQueryFactory();
			}
			// Parent may be null, as it is for temporary queries; the info is packed into a CORBA
			// Any because the factory's create takes generic parameters.
			QueryInfoInput qi = new QueryInfoInput();
			qi.parent = folder;
			qi.temporary = istemp;
			qi.query_string = queryString;
			Any any = db.getOrb().create_any();
			QueryInfoInputHelper.insert(any, qi);

	        return EOM.QueryHelper.narrow(queryFactory.create(typename, name, any));
        }

        // folder limit given: create the query through a file system URI
		StringBuffer sb = new StringBuffer();
		// Without a folder, the URI is just the name. For example, a temporary query with a limit
		// of 50 yields ".qry?type=EOM::Query&recent=50&temp".
		if (folder != null) {
			sb.append(folder.get_uri("eomfs"));
			sb.append('/');
		}
		sb.append(name);
        sb.append("?type=");
		sb.append(typename);
		sb.append("&recent=");
		sb.append(maxFolderObjects);
		// The temp flag is a bare parameter with no value.
		if (istemp)
			sb.append("&temp");

        log.debug("@==== create_object_with_uri: " + sb.toString());
		// The URI carries only type, limit and temp flag, so the query string has to be set on the
		// object after creation.
		EOM.Query q = EOM.QueryHelper.narrow(db.getFileSystemAdmin().create_object_with_uri(sb.toString()));
		q.set_query_string(queryString);
		return q;
	}

    /**
     * Create an temporary query.
     */
	public EOM.Query createTemporaryQuery(String queryString,boolean isAlert,int maxFolderItems) throws Exception
	{
		// Temporary queries always use the name ".qry" and no parent folder.
		return createQuery(null,isAlert,".qry",queryString,true,maxFolderItems);
	}
	
	public EOM.Query createTemporaryQuery(String queryString,boolean isAlert) throws Exception
	{
		return createQuery(null,isAlert,".qry",queryString,true,0);
	}
	
	public EOM.Query createTemporaryQuery(String queryString) throws Exception
	{
		return createQuery(null,false,".qry",queryString,true,0);
	}

    /**
     * Create a permanent query in the passed in folder, with the passed in name
     */	
	public EOM.Query createPermanentQuery(Folder folder,String name,String queryString,boolean isAlert,int maxFolderItems) throws Exception
	{
		return createQuery(folder,isAlert,name,queryString,false,maxFolderItems);
	}

	public EOM.Query createPermanentQuery(Folder folder,String name,String queryString,boolean isAlert) throws Exception
	{
		return createQuery(folder,isAlert,name,queryString,false,0);
	}
	
    /**
     * Create a permanent query in the passed in folder, with the passed in name.
     */	
	public EOM.Query createPermanentQuery(Folder folder,String name,String queryString) throws Exception
	{
		return createQuery(folder,false,name,queryString,false,0);
	}
	
    /**
     * Executes one query
     */	
	public ResultsIterator doQuery(EOM.Query eomq) throws Exception
	{
		// CORBA out holders: do_query fills rsitems with a first batch of items and rsit with the
		// result set for fetching the rest.
		ResultSetItemsHolder rsitems = new ResultSetItemsHolder();
		ResultSetHolder rsit = new ResultSetHolder();
		
		eomq.do_query(0,rsitems,rsit);
		return new ResultsIterator(rsitems,rsit);
	}

	public ResultsIterator doQuery(String querystr) throws Exception
	{
		ResultSetItemsHolder rsitems = new ResultSetItemsHolder();
		ResultSetHolder rsit = new ResultSetHolder();
		
		// Same lazy resolution as getSearchEngineAdmin; the cached instance is reused on later
		// calls.
		if (searchEngineAdmin == null) {
			searchEngineAdmin = SearchEngineAdminHelper.narrow(db.session.resolve_initial_references("SearchEngineAdmin"));
		}
		searchEngineAdmin.find(querystr,0,rsitems,rsit);
		return new ResultsIterator(rsitems,rsit);
	}
	
	public SearchEngineAdmin getSearchEngineAdmin() throws Exception {
		if (searchEngineAdmin == null) {
			searchEngineAdmin = SearchEngineAdminHelper.narrow(db.session.resolve_initial_references("SearchEngineAdmin"));
		}
		return searchEngineAdmin;
	}
	
	/**
	 * Adds a console appender to the root logger at DEBUG (elapsed ms, level, category, message);
	 * failures are printed to stderr rather than thrown.
	 */
	static void initLog()
	{
		Logger r=Logger.getRootLogger();

     try
     {
      r.addAppender(new ConsoleAppender(new PatternLayout("%6r %5p %-7c - %m%n")));
      r.setLevel(Level.toLevel("DEBUG", Level.DEBUG));
     }
     catch (Exception ex)
     {
       System.err.println("init log err"+ex);
     }
	}

	/**
	 * Builds a sample query capped at 2 results, with an AND expression holding one "path" term
	 * for "/Temp", serialised as UTF-8; returns an empty string on any failure.
	 */
	static String getTestQuery()
	{
	 try
	 {
	   Query q = new Query();
	   String meta1[]={"ObjectMetadata","DistributionChannels","Online","WebLevel"};
	   String meta2[]={"ObjectMetadata","DistributionChannels","Online","WebPage"};
	   
	   q.setMaxResultItems(2);
	   
	   AndExpr and=new AndExpr();
	   OrExpr orr=new OrExpr();
	   and.pushChild(new QueryTerm("path",null,"/Temp"));
	   
	   q.setQueryExpr(and);
	   
	   String querystr=q.serialise("UTF-8");
	   log.debug("test: "+querystr);
	   
	   return querystr;
	 }
	 catch (Exception ex)
	 {
	  log.error("getQueryString: ",ex);
	  return "";
	 }
	}
	
	/**
	 * Reads the whole file into a buffer sized from its length and parses it, with the resolver
	 * filling dynamic tags, then reserialises it. Read errors propagate, while parse or serialise
	 * errors are logged and give null.
	 */
	static String getFromFile(String filename,DefaultQueryResolver resolver) throws Exception
	{
	File f=new File(filename);
	FileInputStream is=new FileInputStream(f);
	int len=(int)f.length();
	byte buf[]=new byte[len];
	
	is.read(buf);
	is.close();

	try
	{
	  log.debug("getFromFile: source: "+new String(buf,"ISO-8859-1"));

	  Parser parser=new Parser(null);
	  parser.parse(buf,resolver);
	  
	  Serialiser ser=new Serialiser(parser.getQuery());
	  String s=ser.serialise();
	  
	  log.debug("getFromFile: after parse/serialize: "+s);
	  return s;
	}
	catch (Exception ex)
	{
	  log.error("getFromFile: ",ex);
	  return null;
	}
	}
	
 static void test(EomDb db,String objpath) throws Exception
 {
  QueryHelper qe=new QueryHelper(db);
  
  EomDbObject obj=new EomDbObject(db,objpath);
  
  // The object's metadata DOM feeds the resolver, so dynamic metadata in the query file resolves
  // against this object.
  Document doc=obj.buildDbMetadata();
  assert doc!=null;
  
  DefaultQueryResolver resolver=new DefaultQueryResolver(doc,db.session);

  String querystr=getFromFile(System.getProperty("queryFile","c:/tmp/test1.qry"),resolver);
  assert querystr!=null;
  
  try
  {
   EOM.Query eomq=qe.createTemporaryQuery(querystr);

   assert eomq!=null;
   
   log.debug("get_query_string:"+eomq.get_query_string());

   ResultSetItemsHolder rsitems = new ResultSetItemsHolder();
   ResultSetHolder rsit = new ResultSetHolder();
   
   // Runs the query directly rather than through ResultsIterator, so the size of each batch can be
   // logged.
   eomq.do_query(0,rsitems,rsit);
       
   log.debug("items count:"+rsitems.value.length);

   // A size of -1 means unknown, so the fetch loop still runs in that case.
   long count=rsit.value.get_size();
   log.debug("iterator size:"+count);

   int maxResults=50;
   int num=1;

   if (count==-1 || count>0)
   {
    int nextn=20;
    // Number of next_n batches, rounded to nearest: (50+10)/20 = 3 batches of 20, so at most 60
    // paths are logged; with nextn 0 it would fall back to maxResults.
    int actnext=nextn>0? ((maxResults+(nextn/2))/nextn): maxResults;
   
    for (;;)
    {
     // next_n replaces rsitems with up to nextn items and returns whether more remain.
     boolean avail=rsit.value.next_n(nextn,rsitems);
		int n=rsitems.value.length;
	
     log.debug("next_n: "+n);
	
     for (int j=0;j<n;j++)
     {
      log.debug("path "+(num++)+" "+Utils.pathToString(rsitems.value[j].file_path));
     }
     // Stops when the server reports no more items or the batch budget is used up.
     if (!avail || --actnext<=0)
      break;
    }
   }
  }
  catch (Exception ex)
  {
   log.error("err ",ex);
   // The second line adds the error text that EomDb extracts from the exception.
   log.error("err "+EomDb.getError(ex));
  }
 }

 public static void main(String args[])
 {
  initLog();
  log.debug("start");

  EomDb db = null;
  // Connection settings come from system properties, each with a default.
  String nsaddr=System.getProperty("nsaddr","//nameserver.example/methode/admin/ns_ior");
  /** Naming service path of repository object. */
  String repositoryNsPath = "EOM/Repositories/Repository";
  
  String user=System.getProperty("user","testuser");
  String password=System.getProperty("password","<password>");
 
  try
  {
   OrbHelper orbh=new OrbHelper(nsaddr);
   // Looks up the repository in the naming service, then opens an authenticated session on it.
   Repository rep=RepositoryHelper.narrow(orbh.resolveNamingPath(repositoryNsPath));
   db=new EomDb(rep,user,password);
  }
  catch (Exception ex)
  {
   log.error(ex);
  }
  
  // db stays null when connecting threw, so either failure exits with status 1.
  if (db == null || !db.isValid())
  {
  	log.error("cannot open a valid db session");
  	System.exit(1);
  }

  try
  {
   test(db,"/testuser/prova.dwp");
  }
  catch (Exception ex)
  {
   log.error("test: ",ex);
  }
  finally
  {
  	// Released in finally, so the session is freed even when the test throws.
  	db.release();
   log.debug("end");
  }
 }
}
