// Stand-in for Google Play services location, under the names that LocationTools calls. The real
// client talks to Google's on-device service, which is not here: this one does the work on this
// side (connecting, keeping the registered geofences with their PendingIntent, removing them,
// handing each call's outcome to its callback).
package com.google.android.gms.internal.location;

import android.os.Parcel;
import android.os.Parcelable;

import e.c.b.a.i.a_2;

/** A geofence, as Play services keeps it and marshals it into a crossing's intent. */
public class zzbh implements a_2, Parcelable
{
	public final String requestId;
	public final int transitionTypes;
	public final short type;
	public final double latitude;
	public final double longitude;
	public final float radius;
	public final long expiration;
	public final int responsiveness;
	public final int loiteringDelay;

	public zzbh(String requestId, int transitionTypes, short type, double latitude, double longitude, float radius,
		long expiration, int responsiveness, int loiteringDelay)
	{
		this.requestId = requestId;
		this.transitionTypes = transitionTypes;
		this.type = type;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.expiration = expiration;
		this.responsiveness = responsiveness;
		this.loiteringDelay = loiteringDelay;
	}

	/** The geofence's id. */
	@Override
	public String j()
	{
		return requestId;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(requestId);
		out.writeInt(transitionTypes);
		out.writeInt(type);
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeFloat(radius);
		out.writeLong(expiration);
		out.writeInt(responsiveness);
		out.writeInt(loiteringDelay);
	}

	public static final Parcelable.Creator<zzbh> CREATOR = new Parcelable.Creator<zzbh>()
	{
		@Override
		public zzbh createFromParcel(Parcel in)
		{
			return new zzbh(in.readString(), in.readInt(), (short) in.readInt(), in.readDouble(), in.readDouble(),
				in.readFloat(), in.readLong(), in.readInt(), in.readInt());
		}

		@Override
		public zzbh[] newArray(int size)
		{
			return new zzbh[size];
		}
	};
}
