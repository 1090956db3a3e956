/*
 * Carries the settings of one notification channel as a Parcelable so they can travel inside
 * NotificationData. writeToParcel and createFromParcel must keep the same field order: id, name,
 * description, importance.
 */
package com.fennolia.patient.services

import android.os.Parcel
import android.os.Parcelable

data class NotificationChannelData(
    val id: String,
    val name: String,
    val description: String? = null,
    val importance: Int,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(name)
        out.writeString(description)
        out.writeInt(importance)
    }

    companion object CREATOR : Parcelable.Creator<NotificationChannelData> {
        override fun createFromParcel(parcel: Parcel): NotificationChannelData {
            // Id and name are asserted non-null on read because they are always written from
            // non-null properties; description may come back null.
            return NotificationChannelData(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readInt(),
            )
        }

        override fun newArray(size: Int): Array<NotificationChannelData?> {
            return arrayOfNulls(size)
        }
    }
}
