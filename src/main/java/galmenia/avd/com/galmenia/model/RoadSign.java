package galmenia.avd.com.galmenia.model;

/**
 * A road-sign category with up to three sample signs; the second and third may be null.
 */
public class RoadSign
{
	private String title;
	private HelpImage firstSign;
	private HelpImage secondSign;
	private HelpImage thirdSign;

	public RoadSign(String title, HelpImage firstSign, HelpImage secondSign, HelpImage thirdSign)
	{
		this.title = title;
		this.firstSign = firstSign;
		this.secondSign = secondSign;
		this.thirdSign = thirdSign;
	}

	public String getTitle()
	{
		return title;
	}

	public String getCategory()
	{
		return title;
	}

	public HelpImage getFirstSign()
	{
		return firstSign;
	}

	public HelpImage getSecondSign()
	{
		return secondSign;
	}

	public HelpImage getThirdSign()
	{
		return thirdSign;
	}
}
