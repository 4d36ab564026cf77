package galmenia.avd.com.galmenia.notfallhilfe.common;

import android.util.Base64;

/**
 * Decodes Base64 text (standard alphabet, line breaks allowed).
 */
public class Base64Decoder
{
	public static byte[] decode(String data) throws FormException
	{
		try
		{
			return Base64.decode(data, Base64.DEFAULT);
		}
		catch (IllegalArgumentException ex)
		{
			throw new FormException(ex.getMessage());
		}
	}
}
