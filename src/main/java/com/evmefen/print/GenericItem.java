/*
 * Contract shared by layout elements: each exposes the configuration Property it was built from.
 */
package com.evmefen.print;

import com.evmefen.siteconfig.Property;

public interface GenericItem {
    public Property getProperty();
}
