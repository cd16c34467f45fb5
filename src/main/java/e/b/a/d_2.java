package e.b.a;

import android.content.SharedPreferences;

import com.e1c.mobile.LocationTools;
import com.google.android.gms.common.api.Status;

import e.c.b.a.e.j.ResultCallback;

/**
 * The outcome of removing geofences. Once removed, the regions of pendingRemovals leave the
 * preferences and the list; the native core hears the outcome of command 1.
 */
public class d_2 implements ResultCallback
{
	private final LocationTools tools;

	public d_2(LocationTools tools)
	{
		this.tools = tools;
	}

	@Override
	public void a(Status status)
	{
		if (status.isSuccess() && tools.pendingRemovals != null)
		{
			SharedPreferences.Editor editor = tools.geofencePrefs.edit();
			for (LocationTools.SimpleGeofence region : tools.pendingRemovals)
			{
				editor.remove(region.geofenceId);
				if (tools.geofences != null)
					tools.geofences.remove(region);
			}
			editor.commit();
			tools.pendingRemovals = null;
		}
		LocationTools.NativeOnOperationFinished(LocationTools.nativeHandle, status.isSuccess(), 1);
	}
}
