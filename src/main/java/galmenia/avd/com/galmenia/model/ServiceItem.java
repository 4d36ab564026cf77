package galmenia.avd.com.galmenia.model;

/**
 * A breakdown service offered by the client; description tells whether a destination can be chosen.
 */
public class ServiceItem
{
	public Integer id;
	public String name;
	public boolean description;

	public ServiceItem(int id, String name, boolean zielorte)
	{
		this.id = id;
		this.name = name;
		this.description = zielorte;
	}

	@Override
	public String toString()
	{
		return this.name;
	}
}
