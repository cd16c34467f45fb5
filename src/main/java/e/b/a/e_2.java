/*
 * Stateless comparator with one shared instance b; ids compare by String.compareTo, so "B" sorts
 * before "a".
 */
package e.b.a;

import com.e1c.mobile.LocationTools;

import java.util.Comparator;

/** Orders monitored regions by id. */
public class e_2 implements Comparator<LocationTools.SimpleGeofence>
{
	public static final e_2 b = new e_2();

	@Override
	public int compare(LocationTools.SimpleGeofence a, LocationTools.SimpleGeofence b)
	{
		return a.geofenceId.compareTo(b.geofenceId);
	}
}
