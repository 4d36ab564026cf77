/*
 * Keeps one static, shared list of Option entries parsed from a JSON array. load passes straight
 * to parse, which clears the list and then appends one Option per element. A missing ID or
 * Bezeichnung makes parse return false, but the options added before it stay in the list.
 */
package galmenia.avd.com.galmenia.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OptionCatalog
{
	public static List<Option> options = new ArrayList<Option>();

	public static Option getOption(int index)
	{
		// An index at or past the end returns null; a negative index reaches options.get and
		// throws.
		if(index < options.size())
			return options.get(index);
		else
			return null;
	}

	public static boolean load(Context context, JSONArray data)
	{
		return parse(data);
	}

	private static synchronized boolean parse(JSONArray data)
	{
		if (data == null)
			return false;

		options.clear();
		try
		{
			for (int i = 0; i < data.length(); i++)
			{
				JSONObject o = data.getJSONObject(i);

				if (o != null)
				{
					int id = o.getInt("ID");
					String bezeichnung = o.getString("Bezeichnung");

					Option option = new Option();
					option.id = id;
					option.label = bezeichnung;

					options.add(option);
				}
			}
		}
		catch (Exception e)
		{
			return false;
		}
		catch (Error e)
		{
			return false;
		}

		return true;
	}
}
