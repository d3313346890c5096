/*
 * Writes and reads WakeLockEvent as a safe-parcel object of numbered fields, and serves as its
 * Parcelable.Creator. The static writer emits fields 1, 2, 4–6, 8 and 10–17 between the start
 * marker from b_2.a(parcel) and the closing b_2.a(parcel, start) call. The reader walks fields
 * until the recorded end and assigns each value by its id alone. The id-to-field mapping in the
 * two methods must therefore stay in step.
 */
package com.google.android.gms.common.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.a_2;
import com.google.android.gms.common.internal.safeparcel.b_2;

import java.util.ArrayList;

public class g
  implements Parcelable.Creator
{
  static void a(WakeLockEvent event, Parcel parcel, int flags)
  {
    int start = b_2.a(parcel);
    b_2.a(parcel, 1, event.a);
    b_2.a(parcel, 2, event.a());
    b_2.a(parcel, 4, event.c(), false);
    b_2.a(parcel, 5, event.f());
    b_2.a(parcel, 6, event.g(), false);
    b_2.a(parcel, 8, event.j());
    b_2.a(parcel, 10, event.d(), false);
    b_2.a(parcel, 11, event.b());
    b_2.a(parcel, 12, event.h(), false);
    b_2.a(parcel, 13, event.m(), false);
    b_2.a(parcel, 14, event.k());
    b_2.a(parcel, 15, event.n());
    b_2.a(parcel, 16, event.o());
    b_2.a(parcel, 17, event.e(), false);
    b_2.a(parcel, start);
  }
  
  public WakeLockEvent a(Parcel parcel)
  {
    // Any field missing from the parcel keeps its default here: 0, 0.0 or null.
    int versionCode = 0;
    int end = a_2.b(parcel);
    long timeMillis = 0L;
    String wakeLockName = null;
    ArrayList<String> packages = null;
    String secondaryName = null;
    String wakeLockKey = null;
    float deviceLevel = 0.0F;
    long timeout = 0L;
    String packageName = null;
    String hostName = null;
    int lockType = 0;
    int eventType = 0;
    int deviceState = 0;
    long elapsedRealtime = 0L;
    // Read fields by id until the end of the object; unknown ids are skipped
    while (parcel.dataPosition() < end)
    {
      int header = a_2.a(parcel);
      int fieldId = a_2.a(header);
      switch (fieldId)
      {
      // The writer never emits ids 7 and 9, so they fall through to the same skip as unknown ids.
      case 7: 
      case 9: 
      default: 
        a_2.b(parcel, header);
        break;
      case 1: 
        versionCode = a_2.d(parcel, header);
        break;
      case 2: 
        timeMillis = a_2.f(parcel, header);
        break;
      case 4: 
        wakeLockName = a_2.k(parcel, header);
        break;
      case 5: 
        lockType = a_2.d(parcel, header);
        break;
      case 6: 
        packages = a_2.n(parcel, header);
        break;
      case 8: 
        elapsedRealtime = a_2.f(parcel, header);
        break;
      case 10: 
        secondaryName = a_2.k(parcel, header);
        break;
      case 11: 
        eventType = a_2.d(parcel, header);
        break;
      case 12: 
        wakeLockKey = a_2.k(parcel, header);
        break;
      case 13: 
        packageName = a_2.k(parcel, header);
        break;
      case 14: 
        deviceState = a_2.d(parcel, header);
        break;
      case 15: 
        deviceLevel = a_2.h(parcel, header);
        break;
      case 16: 
        timeout = a_2.f(parcel, header);
        break;
      case 17: 
        hostName = a_2.k(parcel, header);
        break;
      }
    }
    // Stopping anywhere other than exactly at end means the last field ran past the object's
    // declared size, so it throws instead of returning a possibly corrupt event.
    if (parcel.dataPosition() != end) {
      throw new a_2.a_3("Overread allowed size end=" + end, parcel);
    }
    // The constructor's argument order differs from the id order (eventType is third, deviceState
    // ninth), so check both places when adding a field.
    return new WakeLockEvent(versionCode, timeMillis, eventType, wakeLockName, lockType, packages, wakeLockKey, elapsedRealtime, deviceState, secondaryName, packageName, deviceLevel, timeout, hostName);
  }
  
  public WakeLockEvent[] a(int size)
  {
    return new WakeLockEvent[size];
  }
  
  /**
   * These untyped Creator methods only delegate to the typed a methods.
   */
  @Override
  public Object createFromParcel(Parcel parcel)
  {
    return a(parcel);
  }
  
  @Override
  public Object[] newArray(int size)
  {
    return a(size);
  }
}
