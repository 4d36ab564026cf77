/*
 * Serializable filter entry whose no-argument constructor presets id and label and leaves value
 * empty.
 */
package galmenia.avd.com.galmenia.model;

import java.io.Serializable;

public class DefaultFilter implements Serializable {
	public String id = "";
	public String label = "";
	public String value = "";
	
	public DefaultFilter() {		
		id = "e5";
		label = "Alle";
	}
}
