/*
 * Keeps the app's fixed English texts in a static map filled once when the class loads, so every
 * caller shares one copy; get returns the text for a key, or null for a key that was never put.
 */
package com.jalvolin.photoeditorstudio;

import java.util.HashMap;

public class Words {

	private static final HashMap<String, String> words = new HashMap<String, String>();

	static {
		words.put("saveandshare", "The picture has to be saved before it is shared. Save it now?");
		words.put("cancel", "Cancel");
		words.put("areyousuredelete", "Are you sure you want to delete");
		words.put("filewasdeleted", "The file was deleted");
		words.put("filecouldnotdeleted", "The file could not be deleted");
		words.put("share", "Share");
		words.put("imagesavedin", "Image saved in");
		words.put("permissiondenied", "Permission denied: the pictures cannot be read");
	}

	// obtiene el texto de una clave
	public static String get(String key) {
		return words.get(key);
	}
}
