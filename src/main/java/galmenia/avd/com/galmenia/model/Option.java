/*
 * Id and label pair whose toString returns the label, so the label is what shows wherever the
 * object is printed as text.
 */
package galmenia.avd.com.galmenia.model;

public class Option {
	public int id;
	public String label;

	@Override
	public String toString() {
		return this.label;
	}
}
