package galmenia.avd.com.galmenia.model;

import java.io.Serializable;

/**
 * Login and contact data of the app user; text fields default to "".
 */
public class UserData implements Serializable
{
	public AppData.UserState userState = AppData.UserState.USERSTATE_UNDEFINED;

	public String firstName = "";
	public String lastName = "";
	public String phone = "";
	public String email = "";

	public String street = "";
	public String zipCode = "";
	public String city = "";
	public String address = "";

	public String memberNumber = "";
	public String username = "";
	public String password = "";
}
