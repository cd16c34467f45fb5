package e.b.a;

import android.util.Base64;

import com.e1c.mobile.LocationTools;
import com.google.android.gms.common.api.Status;

import e.c.b.a.e.j.ResultCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * The outcome of adding a geofence. Once added, the region is kept in the preferences (its id
 * mapped to the Base64 of the serialised region, as getMonitoredRegion reads it) and in the list,
 * in place of a region with the same id; the native core hears the outcome of command 1.
 */
public class c_2 implements ResultCallback
{
	private final LocationTools tools;
	/** The region being added: lastGeofence when the call was made. */
	private final LocationTools.SimpleGeofence region;

	public c_2(LocationTools tools)
	{
		this.tools = tools;
		this.region = tools.lastGeofence;
	}

	@Override
	public void a(Status status)
	{
		boolean success = status.isSuccess();
		if (success && region != null && tools.geofences != null)
		{
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(region);
				out.close();
				tools.geofencePrefs.edit().putString(region.geofenceId, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).commit();
				for (int i = tools.geofences.size() - 1; i >= 0; i--)
					if (tools.geofences.get(i).geofenceId.equals(region.geofenceId))
						tools.geofences.remove(i);
				tools.geofences.add(region);
			}
			catch (IOException e)
			{
				success = false;
			}
		}
		LocationTools.NativeOnOperationFinished(LocationTools.nativeHandle, success, 1);
	}
}
