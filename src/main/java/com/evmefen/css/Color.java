package com.evmefen.css;

/**
 * Interface implemented by colors.
 */
public interface Color {

    /**
     * Returns the colour as RGB bytes. How precision is used depends on the implementation.
     */
    byte[] toRgb(int precision);
}
