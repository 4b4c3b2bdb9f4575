/*
 * Carries one media file's identity, storage paths, metadata and optional GPS position, and lets
 * it travel between Android components as a Parcelable. The secondary constructor rebuilds an
 * instance by reading the Parcel in exactly the order writeToParcel writes it, and CREATOR hands
 * that constructor to the framework.
 */
package com.galranix.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class MediaFile(
    val uri: String,
    val path: String,
    val originalPath: String,
    val name: String,
    val hash: String,
    val size: Long,
    val mimeType: String,
    val takenTime: Long,
    val importTime: Long,
    val isPhonePhoto: Boolean,
    val latitude: Double?,
    val longitude: Double?,
    val thumbnailPath: String? = null
) : Parcelable {
    /**
     * Reads must match writeToParcel one for one: a mismatch shifts every later read, and !!
     * throws when a null lands on a non-null string.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readLong(),
        parcel.readInt() != 0,
        if (parcel.readInt() != 0) parcel.readDouble() else null,
        if (parcel.readInt() != 0) parcel.readDouble() else null,
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uri)
        parcel.writeString(path)
        parcel.writeString(originalPath)
        parcel.writeString(name)
        parcel.writeString(hash)
        parcel.writeLong(size)
        parcel.writeString(mimeType)
        parcel.writeLong(takenTime)
        parcel.writeLong(importTime)
        parcel.writeInt(if (isPhonePhoto) 1 else 0)
        // Each coordinate is written as a presence flag, followed by the double only when the flag
        // is 1; for example, latitude null and longitude 12.5 write 0, 1, 12.5.
        if (latitude != null) {
            parcel.writeInt(1)
            parcel.writeDouble(latitude)
        } else {
            parcel.writeInt(0)
        }
        if (longitude != null) {
            parcel.writeInt(1)
            parcel.writeDouble(longitude)
        } else {
            parcel.writeInt(0)
        }
        // Written without a flag because writeString and readString both carry null.
        parcel.writeString(thumbnailPath)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<MediaFile> {
        override fun createFromParcel(parcel: Parcel): MediaFile = MediaFile(parcel)
        override fun newArray(size: Int): Array<MediaFile?> = arrayOfNulls(size)
    }
}
