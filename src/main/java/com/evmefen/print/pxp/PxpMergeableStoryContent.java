/*
 * Adapts a repository object item to the merge engine's story item interface. The item given to
 * setObjectItem decides mergeability and supplies the name, loid and uuid.
 * bindSourceVersionAndFormat must run before the content is first read; after that the bytes are
 * cached and the merger may replace them. It reports no destination object, so merging works from
 * the source alone.
 */
package com.evmefen.print.pxp;

import EOM.ObjectItem;
import EOM.ReadFormat;
import EOM.ReadFormatHelper;

import com.evmefen.print.Pgl;
import com.evmefen.print.PglImpl;
import com.evmefen.print.merge.MergeableStoryItem;
import com.evmefen.wa.render.WebObject;
import com.evmefen.wa.render.WebObjectImpl;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.Path;

import org.apache.log4j.Logger;

public class PxpMergeableStoryContent implements MergeableStoryItem {

	private EomDb db;
	private ObjectItem objectItem;
	private ReadFormat readFormat;
	private byte[] content;
	private boolean merged;
	private boolean needsHyperlinksResolution;
	private String loid;
	private String uuid;
	private WebObjectImpl webObject;


	public PxpMergeableStoryContent(EomDb db, String loid) {
		this.db = db;
		this.loid = loid;
	}

	public ObjectItem getObjectItem() {
		return objectItem;
	}

	public void setObjectItem(ObjectItem objectItem) {
		this.objectItem = objectItem;
		// A non-null item replaces the loid given to the constructor.
		if(objectItem != null) {
			loid = EomDb.serialiseLoid(objectItem.info.pstate.loid);
		}
	}

	public EomDb getDb() {
		return db;
	}

	@Override
	public void bindSourceVersionAndFormat() throws Exception {
		readFormat = ReadFormatHelper.narrow(objectItem.reference);
	}

	@Override
	public boolean getIsXml() {
		return ".xml".equals(Path.getNameExtension(objectItem.info.name));
	}

	@Override
	public byte[] getSourceContentBuffer() throws Exception {
		// Read once from the bound format; readFormat stays null until bindSourceVersionAndFormat
		// runs.
		if(content == null) {
			content = EomDb.readFormat(readFormat);
		}
		return content;
	}

	@Override
	public String getSourceLoid() {
		return loid;
	}

	@Override
	public String getSourceName() {
		return objectItem.info.name;
	}

	@Override
	public boolean hasDestinationObject() {
		return false;
	}

	@Override
	public boolean isMergeable() {
		return objectItem != null;
	}

	@Override
	public byte[] readDestinationContent() {
		return null;
	}

	@Override
	public void setContentChanged(boolean b) {
	}

	@Override
	public void setMerged(boolean b) {
		merged = b;
	}

	@Override
	public void setNeedsHyperlinksResolution(boolean b) {
		needsHyperlinksResolution = b;
	}

	@Override
	public void setProcessed(boolean b) {
	}

	@Override
	public void setSourceContentBuffer(byte[] buf) {
		content = buf;
	}

	public WebObject getWebObject() {
		// The content buffer is handed to the web object only when it is created, so later buffer
		// changes are not passed on.
		if(webObject == null) {
			webObject = new WebObjectImpl(new EomDbObject(db, objectItem));
			webObject.setContent(content);
		}
		return webObject;
	}

	@Override
	public Pgl[] getSourcePgxPglArray() {
		// A new layout is loaded on each call; any failure is logged and gives null.
		PglImpl pgl = new PglImpl();
		try {
			pgl.load(db, objectItem.reference, objectItem.info, null, null, false);
			return pgl.getPgxPglArray();
		} catch (Exception ex) {
			Logger.getLogger(getClass()).error("getSourcePgxPglArray: ", ex);
			return null;
		}
	}

	@Override
	public String getSourceUuid() {
		// Computed once; stays null while no object item is set.
		if(uuid == null && objectItem != null) {
			uuid = EomDb.serialiseUuid(objectItem.info.pstate.uuid);
		}
		return uuid;
	}

	@Override
	public String getSourcePath() throws Exception {
		WebObject wo = getWebObject();
		if(wo != null) {
			return wo.getPath();
		}
		return null;
	}

}
