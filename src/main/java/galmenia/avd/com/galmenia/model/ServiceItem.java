package galmenia.avd.com.galmenia.model;

/**
 * A breakdown service offered by the client; zielorte tells whether a destination can be chosen.
 */
public class ServiceItem
{
	public Integer id;
	public String name;
	public boolean zielorte;

	public ServiceItem(int id, String name, boolean zielorte)
	{
		this.id = id;
		this.name = name;
		this.zielorte = zielorte;
	}

	@Override
	public String toString()
	{
		return this.name;
	}
}
