/*
 * Checked exception for form errors, with an optional message.
 */
package galmenia.avd.com.galmenia.notfallhilfe.common;

public class FormException extends Exception
{

	public FormException() {
		super();
	}

	public FormException(String detailMessage) {
		super(detailMessage);
	}

}
