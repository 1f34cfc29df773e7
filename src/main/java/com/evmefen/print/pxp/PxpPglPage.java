/*
 * Holds a pgl page's id, its PrxPage and PxpFile, and an inherited flag, in a container.
 */
package com.evmefen.print.pxp;

import com.evmefen.print.PrxPage;

/***********************************

    Class representing a pgl page.

 ***********************************/
public class PxpPglPage
extends PxpContainer
{
    String id;
    PrxPage prxPage;
    PxpFile pxpFile;
    boolean inherited;
}
