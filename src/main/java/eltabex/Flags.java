/*
 * Holds one boolean Option that defaults to false and parses its text value with Boolean.valueOf.
 */
package eltabex;

import thunderheadeng.Option;

public class Flags {
	public static final Option<Boolean> EXPORT_IFC_ENABLE = new Option<>(
				"export.ifc.enable",
				"EXPORT_IFC_ENABLE",
				"export_ifc_enable",
				false,
				Boolean::valueOf
			);
}
