/*
 * Classifies a hyperlink element kind from its type name and answers which kind it is. The
 * constructor looks the name up in a static table, and any name the table lacks, including the
 * null passed by the no-argument constructor, becomes SET_UNKNOWN. isAssetType and
 * isExternalContent test the resolved kind against fixed sets. The attribute-name and channel
 * getters return their fields as they are.
 */
package com.evmefen.wa.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HyperlinkTypeImpl implements HyperlinkType {

	HyperlinkType.SpecialElementType specialElementType;
	 String typeName;

	 String channel;
	 String element;
	 String uriAttr;
	 String widthAttr;
	 String heightAttr;
	
   /**
    * Accepted type names and their kinds; any other name, such as "fooElementInfo", resolves to
    * SET_UNKNOWN in the constructor.
    */
   private static final Map<String,HyperlinkType.SpecialElementType> nameToType 
	   = new HashMap<String, HyperlinkType.SpecialElementType>();

   static { 
		   nameToType.put("imageElementInfo",    HyperlinkType.SpecialElementType.SET_IMAGE);
		   nameToType.put("graphicElementInfo",  HyperlinkType.SpecialElementType.SET_GRAPHIC);
		   nameToType.put("audioElementInfo",    HyperlinkType.SpecialElementType.SET_AUDIO);
		   nameToType.put("videoElementInfo",    HyperlinkType.SpecialElementType.SET_VIDEO);
		   nameToType.put("officeElementInfo",   HyperlinkType.SpecialElementType.SET_OFFICE);
		   nameToType.put("anchorElementInfo",   HyperlinkType.SpecialElementType.SET_ANCHOR);
		   nameToType.put("objectElementInfo",   HyperlinkType.SpecialElementType.SET_OBJECT);
		   nameToType.put("externalContentElementInfo", HyperlinkType.SpecialElementType.SET_EXTERNAL_CONTENT);
   		   nameToType.put("externalContentItem", 		HyperlinkType.SpecialElementType.SET_EXTERNAL_CONTENT_ITEM);
   } 
   
   /**
    * Kinds that count as assets; anchors, both external-content kinds and SET_UNKNOWN are not in
    * this set.
    */
   private static final Set<HyperlinkType.SpecialElementType> assetTypes 
   		= new HashSet<HyperlinkType.SpecialElementType> ();
   	
   static { 
		   assetTypes.add(HyperlinkType.SpecialElementType.SET_IMAGE);
		   assetTypes.add(HyperlinkType.SpecialElementType.SET_GRAPHIC);
		   assetTypes.add(HyperlinkType.SpecialElementType.SET_AUDIO);
		   assetTypes.add(HyperlinkType.SpecialElementType.SET_VIDEO);
		   assetTypes.add(HyperlinkType.SpecialElementType.SET_OFFICE);
		   assetTypes.add(HyperlinkType.SpecialElementType.SET_OBJECT);
   }  
      
   public HyperlinkTypeImpl() {
	   // A HashMap lookup of null yields null, so this instance gets SET_UNKNOWN.
	   this(null);
   }
   
   public HyperlinkTypeImpl(String specialElementTypeName) {
	   // The raw name is kept even when it is not recognised, so typeName and the resolved kind
	   // can disagree.
	   typeName = specialElementTypeName;
	   specialElementType = nameToType.get(specialElementTypeName);
	   if (specialElementType == null) {
		   specialElementType = HyperlinkType.SpecialElementType.SET_UNKNOWN;
	   }
   }
	 
   @Override
   public String getUriAttributeName() {
   		return uriAttr;
   }

   @Override
   public String getWidthAttributeName() {
   		return widthAttr;
   }

   @Override
   public String getHeightAttributeName() {
   		return heightAttr;
   }
   
   @Override
   public String getChannel() {
	   return channel;
   }

   @Override
   public HyperlinkType.SpecialElementType getSpecialElementType() {
	   return specialElementType;
   }

   @Override
   public boolean isAssetType() {
	   return assetTypes.contains(specialElementType);
   }

   /* (non-Javadoc)
 * @see com.evmefen.wa.util.HyperlinkType#isExternalContent()
 */
@Override
public boolean isExternalContent() { 
	   		// True for both the external-content element and the single external-content item.
	   		return specialElementType == HyperlinkType.SpecialElementType.SET_EXTERNAL_CONTENT
	   				|| specialElementType == HyperlinkType.SpecialElementType.SET_EXTERNAL_CONTENT_ITEM;
   }
}
