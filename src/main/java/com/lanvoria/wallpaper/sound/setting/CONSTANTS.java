package com.lanvoria.wallpaper.sound.setting;

/**
 * Constants shared by the application and the purchase screen.
 */
public interface CONSTANTS {
	/** The store's product id of the full version. */
	String SKU_FULL_VERSION = "full_version";
}
