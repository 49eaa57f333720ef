package signin;

/**
 * Stand-in for the sign-in service: hands out the signed-in player's id and name. The seeded
 * player unless a run picks another with signInAs.
 */
public class SignIn {

	private static String sId = "1001";
	private static String sName = "Ana Souza";

	public static void signInAs(String id, String name) {
		sId = id;
		sName = name;
	}

	public static String getId() {
		return sId;
	}

	public static String getName() {
		return sName;
	}
}
