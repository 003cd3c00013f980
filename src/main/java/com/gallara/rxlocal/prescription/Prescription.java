/*
 * Carries a prescription's number and drug name, and flattens them into a Parcel so they can
 * travel in Intents and Bundles.
 */
package com.gallara.rxlocal.prescription;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A prescription that a refill names.
 */
public class Prescription implements Parcelable {
    public String rxNumber;
    public String drugName;

    public Prescription(String rxNumber, String drugName) {
        this.rxNumber = rxNumber;
        this.drugName = drugName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rxNumber);
        dest.writeString(drugName);
    }

    public static final Creator<Prescription> CREATOR = new Creator<Prescription>() {
        @Override
        public Prescription createFromParcel(Parcel in) {
            // Reads back in the order writeToParcel wrote them, number first and then drug name.
            // Changing only one side would swap the fields.
            return new Prescription(in.readString(), in.readString());
        }

        @Override
        public Prescription[] newArray(int size) {
            return new Prescription[size];
        }
    };
}
