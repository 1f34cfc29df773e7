/*
 * Turns the XML content of a repository object into a typed array of items and attaches each item
 * to its linked repository object. The property tree is loaded once, by whichever of getRootProp
 * or getItems runs first. getItems creates and fills one item per factory-selected property, keyed
 * by its id attribute. loadItems then sets each item's object from the link whose role name
 * matches that id. Results are cached.
 */
package com.evmefen.topic;

import EOM.LinkAdmin;
import EOM.LinkAdminHelper;
import EOM.ObjectNotFound;
import EOM.ObjectRoleItem;
import EOM.ObjectRoleItemIteratorHolder;
import EOM.ObjectRoleItemsHolder;
import EOM.PermissionDenied;
import EOM.RepositoryError;

import com.evmefen.eom.EomEntityResolver;
import com.evmefen.siteconfig.Property;
import com.evmefen.siteconfig.PropertyImpl;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.InputSource;

public class TopicCommon<T extends TopicBase> 
{
	private CommonFactory<T> factory;
	private EomDbObject obj;
	private PropertyImpl rootProp;
	private T[] items;
	
	public TopicCommon(EomDbObject eomDbObject, CommonFactory<T> factory)
	{
		obj = eomDbObject;
		this.factory = factory;
	}
	
	public PropertyImpl getRootProp() throws Exception
	{
		if ( rootProp == null )
			loadProp();
		
		return rootProp;
	}
	
	public T[] getItems() throws Exception
	{
		if ( items == null )
		{
			if ( rootProp == null )
				loadProp();
			
			Property[] tp = factory.getItems(rootProp);
			if ( tp != null )
			{
				items = factory.makeArray(tp.length);
				Map<String, T> ordermap = new HashMap<String, T>();
				for(int i=0; i<tp.length; i++)
				{
					items[i] = factory.make();
					
					// With duplicate ids only the last item stays in the map, so earlier items
					// never receive a linked object.
					String id = tp[i].getAttribute("id");
					items[i].setId(id);
					
					factory.fillItemProperties(items[i], tp[i]);
					
					ordermap.put(id, items[i]);
				}
				
				loadItems(ordermap);
			}
			else
				items = factory.makeArray(0);
		}
		
		return items;
	}
	
	private void loadProp() throws Exception
	{
		byte[] buf;
		// A missing object or empty content yields an empty property tree instead of a parse;
		// otherwise the object's path serves as system id, alongside an entity resolver for the
		// repository.
		if ( obj!=null && (buf=obj.readContent()).length>0 )
		{
			InputSource is = new InputSource(new ByteArrayInputStream(buf));
			is.setSystemId(obj.getPath());
			
			rootProp = PropertyImpl.load(is, new EomEntityResolver(obj.getEomDb()));
		}
		else
			rootProp = new PropertyImpl();
	}
	
	private void loadItems(Map<String, T> ordermap) throws PermissionDenied, ObjectNotFound, RepositoryError 
	{
		EomDb db = obj.getEomDb();
     	LinkAdmin linka = LinkAdminHelper.narrow(db.resolve("LinkAdmin"));
     	
     	ObjectRoleItemsHolder h = new ObjectRoleItemsHolder();
     	ObjectRoleItemIteratorHolder ith = new ObjectRoleItemIteratorHolder();
     	linka.list(obj.getEomObject(), "EOM::PrintPageLinks", "Xsmile::Link", 0, h, ith);
     	if ( h.value!=null && h.value.length>0 )
     	{
     		String dbtype = factory.getDbType();
     		for(int j=0; j<h.value.length; j++)
     		{
     			ObjectRoleItem ori = h.value[j];
     			// Links whose object type differs from the factory's type, or whose role name
     			// matches no item id, are skipped, leaving that item's object null.
     			if ( dbtype.equals(ori.object_item.info.type) )
     			{
     				T item = ordermap.get(ori.role_item.name);
     				if ( item!= null )
     					item.setObj(new EomDbObject(db, ori.object_item));
     			}
     		}
     	}
	}
}
