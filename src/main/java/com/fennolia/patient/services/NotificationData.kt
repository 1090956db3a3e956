/*
 * Bundles everything needed to show or cancel one notification and makes it Parcelable so it can
 * travel as an Intent extra. The writer and the reader mirror each other field for field. The
 * optional channel is prefixed by an int presence flag and is then written inline in the same
 * parcel.
 */
package com.fennolia.patient.services

import android.os.Parcel
import android.os.Parcelable

data class NotificationData(
    val channel: NotificationChannelData? = null,
    val id: Int,
    val group: String? = null,
    val title: String? = null,
    val body: String? = null,
    val url: String? = null,
    val queryKey: List<String>? = null,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Presence flag for the optional channel, followed by the channel itself
        channel?.let {
            out.writeInt(1)
            // The channel's fields go straight into this parcel, so the reader must call the
            // channel creator at exactly this position before it reads the id.
            channel.writeToParcel(out, flags)
        } ?: let {
            out.writeInt(0)
        }
        out.writeInt(id)
        out.writeString(group)
        out.writeString(title)
        out.writeString(body)
        out.writeString(url)
        out.writeStringList(queryKey)
    }

    companion object CREATOR : Parcelable.Creator<NotificationData> {
        override fun createFromParcel(parcel: Parcel): NotificationData {
            // The first int is the presence flag: 0 yields a null channel, and any other value
            // reads a channel inline from the same parcel.
            return NotificationData(
                if (parcel.readInt() == 0) null else NotificationChannelData.createFromParcel(
                    parcel
                ),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.createStringArrayList()
            )
        }

        override fun newArray(size: Int): Array<NotificationData?> {
            return arrayOfNulls(size)
        }
    }
}
