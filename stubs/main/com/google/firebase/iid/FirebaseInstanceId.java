// Stand-in for Firebase's instance id, under the names that PushNotificationService calls.
// Firebase issues tokens from Google's servers, which cannot be reached here: this stand-in
// issues a token of its own when it syncs, and keeps it for the process.
package com.google.firebase.iid;

import e.c.c.g.z;

import java.util.UUID;

public class FirebaseInstanceId
{
	/** Where the issued token is kept. */
	public static class Store
	{
		z token;

		/** Whether a sync is needed: no token has been issued yet. */
		public boolean e()
		{
			return token == null;
		}
	}

	private static FirebaseInstanceId instance;

	public final Store d = new Store();

	public static synchronized FirebaseInstanceId getInstance()
	{
		if (instance == null)
			instance = new FirebaseInstanceId();
		return instance;
	}

	/** The stored token, null before the first sync. */
	public z l()
	{
		return d.token;
	}

	/** Whether the token is missing or older than its refresh period. */
	public boolean g(z token)
	{
		return token == null || System.currentTimeMillis() - token.issued() > z.e * 1000L;
	}

	/** The sync: issues a new token. */
	public synchronized void b()
	{
		d.token = new z(UUID.randomUUID().toString().replace("-", ""), System.currentTimeMillis());
	}
}
