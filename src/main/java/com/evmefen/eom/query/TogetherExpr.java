/*
 * Adds no members; it differs from ContainerExpr only by its type.
 */
package com.evmefen.eom.query;

public
class TogetherExpr extends ContainerExpr
{
}
