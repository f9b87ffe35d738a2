/*
 * Implementers must write their own state into a given Parcel, honoring flags.
 */
package model;

import android.os.Parcel;

public interface ParcelRequest {
    void writeToParcel(Parcel parcel, int flags);
}
