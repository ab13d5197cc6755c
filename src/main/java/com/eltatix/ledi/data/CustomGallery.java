/*
 * Mutable record pairing a storage path with a selection flag that starts out false.
 */
package com.eltatix.ledi.data;

public class CustomGallery {
	
	public CustomGallery() {
		
	}
	
	public String sdcardPath;
	public boolean isSeleted = false;
}
