package io.telnerio.app.service.models

import android.os.Parcel
import android.os.Parcelable

/**
 * enable turns on the VPN mode, the one that needs the user's VPN permission.
 */
data class VpnOptions(val enable: Boolean) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (enable) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VpnOptions> {
            override fun createFromParcel(source: Parcel) = VpnOptions(source.readInt() != 0)
            override fun newArray(size: Int) = arrayOfNulls<VpnOptions>(size)
        }
    }
}
