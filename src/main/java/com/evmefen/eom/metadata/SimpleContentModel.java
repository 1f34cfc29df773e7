/*
 * Holder filled by MetadataInfoImpl.getContentModel, where frequency uses 1 for exactly one, 2 for
 * ?, 3 for * and 4 for +.
 */
package com.evmefen.eom.metadata;

public class SimpleContentModel {
  public int  type;
  public static final byte TYPE_ANY        =0;
  public static final byte TYPE_EMPTY      =1;
  public static final byte TYPE_MIXED      =2;
  public static final byte TYPE_CHILDREN   =3;

  public int  childrenType;
  public static final byte CHILDREN_ELEMENT  =0;
  public static final byte CHILDREN_CHOICE   =1;
  public static final byte CHILDREN_SEQUENCE =2;

  public int          frequency;
  public ElementSpec[] elementSpecs;
}
