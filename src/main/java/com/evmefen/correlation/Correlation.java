/*
 * Represents one repository correlation seen from a "left" object, with the link name, role and
 * object at each end. When the far end lives in another database, it is described by
 * cross-correlation data instead of a right object. Two constructors take repository items and one
 * takes explicit parts; the last always counts as outgoing and leaves the roles to be fetched
 * lazily. Each instance also carries a sort position. The position is read from the correlation's
 * system attributes under a key that depends on direction, falls back to a value derived from the
 * modification time, and is written back by savePosition.
 */
package com.evmefen.correlation;

import EOM.CorrelationExItem;
import EOM.CorrelationItem;
import EOM.InvalidAttributes;
import EOM.ObjectInfo;
import EOM.ObjectLocked;
import EOM.PermissionDenied;
import EOM.RepositoryError;
import EOM.Role;

import com.evmefen.wa.util.CrossCorrelationData;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.SystemMetadata;
import com.evmefen.wa.util.VirtualMetadata;

import org.apache.log4j.Logger;

public class Correlation {
    /**
     * Outgoing and ingoing ends use separate keys, so each end of the same correlation keeps its
     * own ordering.
     */
    static String OUT_POSITION = "outPosition";
    static String IN_POSITION = "inPosition";

    private String leftLinkName;
    private Role leftRole;
    private EomDbObject leftObject;
    private EOM.Correlation eomCorrelation;
    private ObjectInfo correlationInfo;
    private String rightLinkName;
    private Role rightRole;
    private EomDbObject rightObject;
    private CrossCorrelationData crossCorrelationData;
    private boolean outgoing;
    private SystemMetadata correlationSystemMetadata;
    private String correlationLoid;

    /**
     * Null until getPosition computes it or a setter assigns it.
     */
    private Long position;

    public Correlation(EomDbObject leftObject, CorrelationItem correlationItem, boolean outgoing) {
        this.leftObject = leftObject;
        leftRole = correlationItem.correlation_info.source_role_item.reference;
        leftLinkName = correlationItem.correlation_info.source_role_item.name;

        eomCorrelation = correlationItem.reference;
        correlationInfo = correlationItem.info;

        rightRole = correlationItem.correlation_info.role_item.reference;
        rightLinkName = correlationItem.correlation_info.role_item.name;
        // The right object is built in the left object's database, and its path comes from the
        // item's correlated path.
        rightObject = new EomDbObject(leftObject.getEomDb(), correlationItem.correlation_info.object_item);
        rightObject.setPathArray(correlationItem.correlated_path);
        this.outgoing = outgoing;
    }

    public Correlation(EomDbObject leftObject, CorrelationExItem correlationItem, boolean outgoing) {
        this.leftObject = leftObject;
        leftRole = correlationItem.correlation_info.source_role_item.reference;
        leftLinkName = correlationItem.correlation_info.source_role_item.name;

        eomCorrelation = correlationItem.reference;
        correlationInfo = correlationItem.info;

        rightRole = correlationItem.correlation_info.role_item.reference;
        rightLinkName = correlationItem.correlation_info.role_item.name;
        // A null reference means the far end is not in this database. Its location is then read
        // from the virtual attributes. A parse failure is logged and leaves crossCorrelationData
        // null, so this correlation has neither a right object nor cross data.
        if (correlationItem.correlation_info.object_item.reference != null) {
            rightObject = new EomDbObject(leftObject.getEomDb(), correlationItem.correlation_info.object_item);
            if (correlationItem.correlated_path != null && correlationItem.correlated_path.length > 0)
                rightObject.setPathArray(correlationItem.correlated_path);
        } else {
            try {
                crossCorrelationData = new VirtualMetadata(correlationInfo.virtual_attributes).getCrossCorrelationData();
            } catch (Exception ex) {
                Logger.getLogger(Correlation.class).error("", ex);
            }

        }
        this.outgoing = outgoing;
    }

    /**
     * Roles are not set here, so getLeftRole and getRightRole fetch them from the correlation on
     * first use.
     */
    public Correlation(EomDbObject leftObject, String leftLinkName, EOM.Correlation correlation, ObjectInfo correlationInfo, String rightLinkName, EomDbObject rightObject) {
        this.leftObject = leftObject;
        this.leftLinkName = leftLinkName;
        this.eomCorrelation = correlation;
        this.correlationInfo = correlationInfo;
        this.rightLinkName = rightLinkName;
        this.outgoing = true;

        try {
            crossCorrelationData = new VirtualMetadata(correlationInfo.virtual_attributes).getCrossCorrelationData();
        } catch (Exception ex) {
            Logger.getLogger(Correlation.class).error("", ex);
        }
    }

    /**
     * Resolution order: cached value, then the direction's key in the system attributes, then the
     * modification time scaled by 1000 (modified 5 gives 5000). A non-numeric stored value makes
     * Long.parseLong throw NumberFormatException, and the position stays null.
     */
    public long getPosition() {
        if (position == null) {
            if (correlationSystemMetadata == null) {
                // Empty system attributes create no metadata object here, so the modification-time
                // fallback is used.
                if (correlationInfo.system_attributes.length() > 0)
                    correlationSystemMetadata = new SystemMetadata(correlationInfo.system_attributes);
            }
            if (correlationSystemMetadata != null) {
                String s;
                if (outgoing)
                    s = correlationSystemMetadata.getProp(null, OUT_POSITION);
                else
                    s = correlationSystemMetadata.getProp(null, IN_POSITION);
                if (s != null && s.length() > 0)
                    position = Long.parseLong(s);
            }
            if (position == null)
                position = ((long) correlationInfo.modified & 0xffffffff) * 1000L;
        }
        return position.longValue();
    }

    /**
     * Changes only the in-memory value; savePosition also writes it to the repository.
     */
    public void setPosition(long position) {
        this.position = new Long(position);
    }

    /**
     * Serialised once from the persistent state's loid and then cached.
     */
    public String getCorrelationLoid() {
        if (correlationLoid == null)
            correlationLoid = EomDb.serialiseLoid(correlationInfo.pstate.loid);
        return correlationLoid;
    }

    public String getLeftLinkName() {
        return leftLinkName;
    }

    public String getRightLinkName() {
        return rightLinkName;
    }

    public EomDbObject getLeftObject() {
        return leftObject;
    }

    public EomDbObject getRightObject() {
        return rightObject;
    }

    public void setRightObject(EomDbObject rightObject) {
        this.rightObject = rightObject;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    /**
     * True when the virtual attributes yielded cross-correlation data or it was set later.
     */
    public boolean isCrossCorrelation() {
        return crossCorrelationData != null;
    }

    public EOM.Correlation getEomCorrelation() {
        return eomCorrelation;
    }

    public CrossCorrelationData getCrossCorrelationData() {
        return crossCorrelationData;
    }

    public void setCrossCorrelationData(CrossCorrelationData crossCorrelationData) {
        this.crossCorrelationData = crossCorrelationData;
    }

    /**
     * For an outgoing correlation the left end is the correlating role, and for an ingoing one the
     * correlated role. A missing role is fetched once from the repository and cached, and
     * repository errors propagate.
     */
    public Role getLeftRole() throws PermissionDenied, RepositoryError {
        if (leftRole == null && outgoing) {
            leftRole = eomCorrelation.get_correlating_role();
        } else if (leftRole == null && !outgoing) {
            leftRole = eomCorrelation.get_correlated_role();
        }
        return leftRole;
    }

    /**
     * Mirrors getLeftRole: the right end of an outgoing correlation is the correlated role.
     */
    public Role getRightRole() throws PermissionDenied, RepositoryError {
        if (rightRole == null && outgoing) {
            rightRole = eomCorrelation.get_correlated_role();
        } else if (rightRole == null && !outgoing) {
            rightRole = eomCorrelation.get_correlating_role();
        }
        return rightRole;
    }

    public ObjectInfo getObjectInfo() {
        return correlationInfo;
    }

    /**
     * Unlike getPosition, this creates the metadata object even from empty system attributes, so
     * savePosition always has one to write into.
     */
    private SystemMetadata getSystemMetadata() {
        if (correlationSystemMetadata == null)
            correlationSystemMetadata = new SystemMetadata(correlationInfo.system_attributes);
        return correlationSystemMetadata;
    }

    /**
     * Stores pos under the direction's key, writes the whole metadata string back to the
     * correlation, then re-reads the object info. The re-read keeps correlationInfo, including its
     * modification time, matching the repository after this write.
     */
    public void savePosition(int pos) throws PermissionDenied, ObjectLocked, InvalidAttributes, RepositoryError {
        position = new Long(pos);
        SystemMetadata smeta = getSystemMetadata();
        String s = position.toString();
        if (outgoing)
            smeta.setProp(null, OUT_POSITION, s);
        else
            smeta.setProp(null, IN_POSITION, s);
        // This is the same object as smeta, which getSystemMetadata assigned to the field.
        s = correlationSystemMetadata.toString();
        eomCorrelation.set_system_attributes(s);
        correlationInfo = eomCorrelation.get_object_info();
    }
}
