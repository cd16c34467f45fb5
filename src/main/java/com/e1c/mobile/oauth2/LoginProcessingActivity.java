package com.e1c.mobile.oauth2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.content.ContextCompat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LoginProcessingActivity extends Activity
{
	/// Объект для связи с сервисом для открытия браузерной вкладки
	public CustomTabsServiceConnection serviceConnection;
	/// Объект для связи с браузерной вкладкой
	public CustomTabsClient tabsClient;
	/**
	 * Set only after binding succeeds; it lets onResume tell the first launch apart from the
	 * return from the browser.
	 */
	public boolean tabBound;
	public long nativeHandle;
	public boolean logout;
	public String redirectUrl;
	/**
	 * True only once onCreate has built a complete URL; otherwise the first onResume finishes with
	 * result code 2.
	 */
	public boolean launchReady;
	/**
	 * Base64 (NO_WRAP) of the generated AES key, sent as clikey and later used to decrypt the
	 * response; it stays null for logout.
	 */
	public String encryptionKey;

	/// Связывание с сервисом для управления браузерной вкладкой
	public class CustomTabsConnection extends CustomTabsServiceConnection
	{
		@Override
		public void onCustomTabsServiceConnected(
			android.content.ComponentName componentName,
			CustomTabsClient client)
		{
			tabsClient = client;
			// newSession can return null, so the builder below falls back to one without a
			// session.
			CustomTabsSession tabsSession = client.newSession(null);
			// Открываем браузерную вкладку Chrome напрямую, через интент

			// The session puts the browser's package and the session's binder in the intent
			CustomTabsIntent.Builder builder = tabsSession == null
				? new CustomTabsIntent.Builder() : new CustomTabsIntent.Builder(tabsSession);
			//Толбар. Задаем цвет
			builder.setToolbarColor(0xFFFCE750);
			//Показываем заголовок страницы в тулбаре
			builder.setShowTitle(true);
			//Отключаем возможность открытия веб-страницы в виде мгновенного приложения
			builder.setInstantAppsEnabled(false);
			Intent intent = builder.build().intent;
			
			// The intent is started directly instead of through launchUrl, so the target URL has
			// to be set as its data here.
			intent.setData(Uri.parse(redirectUrl));
			ContextCompat.startActivity(LoginProcessingActivity.this, intent, null);
		}
		
		@Override
		public void onServiceDisconnected(android.content.ComponentName componentName)
		{
			tabsClient = null;
		}
	}

	/**
	 * Always delivers a non-null intent carrying the native handle, so the native side can match
	 * the result to its request.
	 */
	public final void finishWithResult(Intent result, int resultCode)
	{
		if (result == null)
		{
			result = new Intent();
		}

		/*
		 * Для обработки на стороне НАтивных компонент добавляется дескриптор
		 * Платформнонезависимой компоненты
		 */
		result.putExtra("native", nativeHandle);
		setResult(resultCode, result);
		finish();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// onResume reads the redirect URI through getIntent(), so without this it would still see
		// the launching intent and report RESULT_CANCELED.
		setIntent(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Resetting both flags means any early return below leaves launchReady false, and onResume
		// then finishes with code 2.
		tabBound = false;
		launchReady = false;

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle == null)
		{
			return;
		}
		nativeHandle = bundle.getLong("native");
		logout = bundle.getBoolean("logout");
		String packageName = getPackageName();
		Intent oauth2RedirectIntent = new Intent(Intent.ACTION_VIEW, 
			Uri.parse("e1c://" + packageName + "/oauth2redirect"));
		// Обработчик обратного вызова е1с:// не установлен
		if(oauth2RedirectIntent.resolveActivity(getPackageManager()) == null)
		{
			return;
		}	

		redirectUrl = bundle.getString("url");
		if (redirectUrl == null || redirectUrl.isEmpty())
		{
			return;		
		}

		if (!logout)
		{
			try
			{
				// Генерируем ключ шифрования
				KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
				SecretKey secretKey = keyGenerator.generateKey();
				encryptionKey = new String(
					Base64.encode(secretKey.getEncoded(), Base64.NO_WRAP),
					"UTF-8");
			}			
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			// A failed key generation leaves encryptionKey null, so the launch is abandoned.
			if (encryptionKey == null || encryptionKey.isEmpty())
			{
				return;
			}
			redirectUrl += "&clikey=" + encryptionKey;
		}
		redirectUrl += "&appid=" + packageName;
		launchReady = true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (!tabBound)
		{
			if (launchReady)
			{
				serviceConnection = new CustomTabsConnection();
				String packageName = "com.android.chrome";
				// If binding fails, the activity finishes at once with code 2.
				if (!CustomTabsClient.bindCustomTabsService(
						this,
						packageName,
						serviceConnection))
					{
						finishWithResult(null, 2);
					}
					else
					{
						tabBound = true;
					}
			}
			else
			{
				finishWithResult(null, 2);
			}
		}
		else
		{
			Intent intent = getIntent();
			// Returning without redirect data, for example after the tab was closed, ends the flow
			// as canceled.
			if (intent.getData() != null)
			{
				Intent result = null;
	
				// The label lets a failed decryption break out with result still null, so the
				// caller gets RESULT_OK with only the native handle.
				l1:
				if (!logout)
				{
					Uri uri = getIntent().getData();
					if (uri != null)
					{
						String res = uri.getQueryParameter("res");
						// "res" is wrapped twice: one Base64 decode gives text, and a second
						// decode of that text gives the ciphertext bytes.
						String encodedValue = new String(Base64.decode(res, Base64.DEFAULT));
						if (logout)
						{
							res = encodedValue;
						}
						else
						{
							try
							{
								byte[] encodedBytes = Base64.decode(encodedValue, Base64.DEFAULT);
								byte[] encyptionKeyBytes = Base64.decode(encryptionKey, Base64.DEFAULT);
								SecretKeySpec key = new SecretKeySpec(encyptionKeyBytes, "AES");
								// A new array holds 16 zero bytes; decryption succeeds only if the
								// sender used the same IV and the key sent as clikey.
								byte[] initializationVector = new byte[16]; // значения по-умолчанию
								IvParameterSpec ivSpec = new IvParameterSpec(initializationVector);
								Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
								cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
								// A wrong key or bad padding throws here; the catch sets res to
								// empty, and the empty check then breaks out of l1.
								byte[] decodedBytes = cipher.doFinal(encodedBytes);
								res = new String(decodedBytes, "UTF-8");
							}			
							catch(Exception ex)
							{
								ex.printStackTrace();
								res = "";
							}
							if (res.isEmpty())
							{
								break l1;
							}
						}
						// The plaintext is a query string such as "vrs=...&un=...&pn=..."; the
						// prefix turns it into a URI so getQueryParameter can split and unescape
						// it.
						Uri uri2 = Uri.parse("fake.uri?" + res);
						String vrsParameter = uri2.getQueryParameter("vrs");
						// A vrs of exactly "0" is passed through as is; any other value is
						// Base64-decoded.
						String vrs = vrsParameter.equals("0") ? 
							vrsParameter : new String(Base64.decode(vrsParameter, Base64.DEFAULT));
						Bundle bundle = new Bundle();
						bundle.putString("vrs", vrs);
						bundle.putString("un", uri2.getQueryParameter("un"));
						bundle.putString("pn", uri2.getQueryParameter("pn"));
						String idt = uri2.getQueryParameter("idt");
						// idt is optional, so the receiver always gets a string, empty when it is
						// absent.
						if (idt == null)
						{
							idt = "";
						}
						bundle.putString("idt", idt);
						result = new Intent();
						result.putExtras(bundle);
					}
				}
				finishWithResult(result, Activity.RESULT_OK);
			}
			else
			{
				finishWithResult(null, Activity.RESULT_CANCELED);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		if (serviceConnection != null)
		{
			// Cleared after unbinding so a connection is released at most once.
			unbindService(serviceConnection);
			serviceConnection = null;
		}
		super.onDestroy();
	}
}
