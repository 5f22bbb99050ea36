package com.norvivio.hdc.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable base of the data classes. It writes the concrete class name first, so CREATOR, which
 * subclasses inherit, can rebuild an object of the same class; the subclass fields follow it.
 */
public class BaseData implements Parcelable {

    public static final Creator<BaseData> CREATOR = new Creator<BaseData>() {
        @Override
        public BaseData createFromParcel(Parcel src) {
            int start = src.dataPosition();
            String className = src.readString();
            src.setDataPosition(start);
            try {
                BaseData data = (BaseData) Class.forName(className, true, BaseData.class.getClassLoader()).newInstance();
                data.readFromParcel(src);
                return data;
            } catch (Exception e) {
                throw new IllegalStateException("Cannot rebuild " + className, e);
            }
        }

        @Override
        public BaseData[] newArray(int size) {
            return new BaseData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getClass().getName());
    }

    public void readFromParcel(Parcel src) {
        // the class name, already used by CREATOR
        src.readString();
    }
}
