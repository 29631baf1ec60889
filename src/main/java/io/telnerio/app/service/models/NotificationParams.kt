/*
 * Carries a notification's title and content across processes as a Parcelable. The two strings are
 * written and read in the same order, and a null read becomes an empty string.
 */
package io.telnerio.app.service.models

import android.os.Parcel
import android.os.Parcelable

data class NotificationParams(val title: String, val content: String) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(content)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NotificationParams> {
            override fun createFromParcel(source: Parcel) =
                NotificationParams(source.readString().orEmpty(), source.readString().orEmpty())
            override fun newArray(size: Int) = arrayOfNulls<NotificationParams>(size)
        }
    }
}
