/*
 * A geographic point with city, district and address text, used as a Group's location and carried
 * as Parcelable and Serializable. Coordinates are rounded when built from values. Equality
 * tolerates small coordinate differences, while hashing uses only the text fields.
 */
package com.melrabex.chatroulette.structs;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.math.BigDecimal;

public class MyLocation implements Parcelable, Serializable {

    public double latitude;
    public double longitude;
    public final String district;
    public final String address;
    public String city;

    /**
     * Rounds each coordinate to 7 decimal places, half up, so 12.345678949 becomes 12.3456789.
     * Null texts become "".
     */
    public MyLocation(double latitude, double longitude, String city, String district, String address) {
        this.latitude = new BigDecimal(latitude).setScale(7, BigDecimal.ROUND_HALF_UP).doubleValue();
        this.longitude= new BigDecimal(longitude).setScale(7, BigDecimal.ROUND_HALF_UP).doubleValue();
        this.city = city == null ? "" : city;
        this.district = district==null?"" : district;
        this.address = address==null?"":address;
    }


    @Override
    public boolean equals(Object x) {
        MyLocation y = (MyLocation)x;
        if(!city.equals(y.city)){
            return false;
        }
        if(!district.equals(y.district)) {
            return false;
        }

        if(!address.equals(y.address)) {
            return false;
        }
        // Coordinates count as equal within 0.0001, so a difference of 0.00005 still matches; the
        // text fields must match exactly.
        if(Math.abs(latitude-y.latitude)>0.0001f) {
            return false;
        }

        if(Math.abs(longitude-y.longitude)>0.0001f) {
            return false;
        }
        return true;
    }

    /**
     * Built only from city and district, which equals compares exactly, so equal locations hash
     * alike. City "A" with district "B" hashes "A_B", and an empty or "null" district falls back
     * to the city alone.
     */
    @Override
    public int hashCode() {
        if(district == null || district.length()==0 || district.equals("null")) {
            return city.hashCode();
        }
        return (new String(city+"_"+district)).hashCode();
    }

    @Override
    public String toString() {
        // Longitude comes first, matching the "lc" array order in Group's JSON.
        return ""+longitude+","+latitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(city);
        dest.writeString(district);
        dest.writeString(address);
    }

    public static final Creator<MyLocation> CREATOR = new Creator<MyLocation>() {
        @Override
        public MyLocation createFromParcel(Parcel in) {
            return new MyLocation(in);
        }
        @Override
        public MyLocation[] newArray(int size) {
            return new MyLocation[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel writes them, without rounding them again or
     * replacing nulls.
     */
    public MyLocation(Parcel in){
        latitude = in.readDouble();
        longitude= in.readDouble();
        city = in.readString();
        district = in.readString();
        address = in.readString();
    }
}
