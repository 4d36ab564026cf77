/*
 * A serializable brand record whose string form is just its name.
 */
package galmenia.avd.com.galmenia.model;

import java.io.Serializable;

/**
 * Until a brand is set, id stays -1 and the name empty, so toString() returns "".
 */
public class Brand implements Serializable
{
	public Number id = -1;
	public String name = "";

	@Override
	public String toString()
	{
		return this.name;
	}
}
