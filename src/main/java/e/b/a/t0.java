package e.b.a;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The trust manager of the wss connections. A chain is trusted when its leaf is the given
 * certificate, or when one of the trust sources accepts it: the given key store, the given trust
 * manager and, when asked, the system's default trust store.
 */
public class t0 implements X509TrustManager
{
	private final List<X509TrustManager> sources = new ArrayList<>();
	private final X509Certificate certificate;

	public t0(KeyStore keyStore, X509TrustManager trustManager, boolean useSystemStore, X509Certificate certificate)
		throws GeneralSecurityException
	{
		if (keyStore != null)
			sources.add(fromStore(keyStore));
		if (trustManager != null)
			sources.add(trustManager);
		if (useSystemStore)
			sources.add(fromStore(null));
		this.certificate = certificate;
	}

	/** The X509 trust manager of a key store; null stands for the system's default store. */
	private static X509TrustManager fromStore(KeyStore keyStore) throws GeneralSecurityException
	{
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		for (TrustManager tm : tmf.getTrustManagers())
			if (tm instanceof X509TrustManager)
				return (X509TrustManager) tm;
		throw new KeyStoreException("no X509 trust manager");
	}

	private void check(X509Certificate[] chain, String authType, boolean server) throws CertificateException
	{
		if (certificate != null && chain != null && chain.length > 0 && certificate.equals(chain[0]))
			return;
		CertificateException failure = new CertificateException("no trust source accepts the chain");
		for (X509TrustManager tm : sources)
		{
			try
			{
				if (server)
					tm.checkServerTrusted(chain, authType);
				else
					tm.checkClientTrusted(chain, authType);
				return;
			}
			catch (CertificateException e)
			{
				failure = e;
			}
		}
		throw failure;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		check(chain, authType, false);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		check(chain, authType, true);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		List<X509Certificate> issuers = new ArrayList<>();
		if (certificate != null)
			issuers.add(certificate);
		for (X509TrustManager tm : sources)
			for (X509Certificate c : tm.getAcceptedIssuers())
				issuers.add(c);
		return issuers.toArray(new X509Certificate[0]);
	}
}
