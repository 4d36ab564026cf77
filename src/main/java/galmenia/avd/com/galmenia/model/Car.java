/*
 * A serializable vehicle record that combines an enum type with numeric ids and free-text
 * attributes. Unset numbers default to -1 and unset strings to empty, and toString prints every
 * field for logging.
 */
package galmenia.avd.com.galmenia.model;

import java.io.Serializable;

public class Car implements Serializable
{
	/**
	 * Available car types.
	 */
	public enum CarType
	{
		PKW, KRAD, LKW, BUS, WOMO, UNDEFINED
	}

	/**
	 * UNDEFINED marks a car whose type has not been chosen yet, and typeId starts at -1 to match.
	 */
	public CarType type = CarType.UNDEFINED;
	public Number typeId = -1;

	public String model = "";
	public String licensePlate = "";
	public String fuel = "";
	public String drive = "";
	public String weight = "";
	public String hsn = "";
	public String tsn = "";

	public Number manufacturerId = -1;
	public Number modelId = -1;

	public String registrationDate = "";
	public Number carId = -1;
	public String color = "";

	@Override
	public String toString()
	{
		return "Car [type=" + type + ", typeId=" + typeId + ", model=" + model + ", licenseplate=" + licensePlate
				+ ", fuel=" + fuel + ", drive=" + drive + ", weight=" + weight + ", manufacturerId="
				+ manufacturerId + ", modelId=" + modelId + ", registrationdate=" + registrationDate
				+ ", carId=" + carId + ", color=" + color + ", hsn=" + hsn + ", tsn=" + tsn + "]";
	}

}
