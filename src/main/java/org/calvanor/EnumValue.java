package org.calvanor;

// Constants of the enum inputs of DummyClass
public enum EnumValue {
	/**
	 * Selects built from getEnumConstants offer the constants in this order.
	 */
	ENUM1, ENUM2, ENUM3, ENUM4
}
