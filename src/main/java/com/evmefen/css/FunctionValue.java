/*
 * Shared base for function values, giving them a common type code through getType.
 */
package com.evmefen.css;

/**
 * abstract base for function values.
 */
public abstract class FunctionValue implements Value {
    byte FUNCTION_UNKNOWN = 0;
    byte FUNCTION_RGB = 0;
    byte FUNCTION_SYSTEM_COLOR = 0;
    byte FUNCTION_URI = 0;
    byte FUNCTION_ATTR = 0;
	
	public byte getType() {
		return 4;
	}
}
