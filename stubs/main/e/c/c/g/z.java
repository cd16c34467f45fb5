// Stand-in for Firebase's stored token (see FirebaseInstanceId in stubs/).
package e.c.c.g;

public class z
{
	/** The refresh period of a token, in seconds (a week). */
	public static int e = 7 * 24 * 60 * 60;

	/** The token's text. */
	public final String a;
	private final long issued;

	public z(String token, long issued)
	{
		this.a = token;
		this.issued = issued;
	}

	public long issued()
	{
		return issued;
	}
}
