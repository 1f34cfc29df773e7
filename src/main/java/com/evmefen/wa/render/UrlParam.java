/*
 * Immutable holder for a single URL parameter name, set once at construction.
 */
package com.evmefen.wa.render;

public class UrlParam
{
    private String name;

    public UrlParam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
