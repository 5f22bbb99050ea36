/*
 * Checks that a mixed list of BaseData subclasses survives a Bundle written to and read back from
 * a Parcel, each element coming back as its own class with its fields intact.
 */
package com.norvivio.hdc.data;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BaseDataTest {

    @Test
    public void dataComesBackFromAParcelAsItsOwnClass() {
        CameraInfo camera = new CameraInfo();
        camera.setCamNo("3");
        camera.setCamName("옥상");
        camera.setPtz("1");
        camera.setStream1("http://127.0.0.1/clips/a.mp4?cam=3");
        CaptureInfo capture = new CaptureInfo();
        capture.setIdx(7);
        capture.setPath("/sdcard/Download/1.png");
        capture.setTime(42L);
        ArrayList<BaseData> list = new ArrayList<>();
        list.add(camera);
        list.add(capture);
        Bundle bundle = new Bundle();
        // The list is typed as BaseData, so reading relies on BaseData.CREATOR finding each
        // concrete class by the name written first.
        bundle.putParcelableArrayList("list", list);

        // as across processes: the bundle goes through a parcel
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        // Rewinding is needed because writing left the position at the end of the data.
        parcel.setDataPosition(0);
        Bundle back = parcel.readBundle(BaseData.class.getClassLoader());
        parcel.recycle();
        ArrayList<BaseData> read = back.getParcelableArrayList("list");

        // These casts fail if CREATOR rebuilt an element as the wrong class.
        CameraInfo cameraBack = (CameraInfo) read.get(0);
        assertEquals("3", cameraBack.getCamNo());
        assertEquals("옥상", cameraBack.getCamName());
        assertEquals("1", cameraBack.getPtz());
        assertEquals("http://127.0.0.1/clips/a.mp4?cam=3", cameraBack.getStream1());
        CaptureInfo captureBack = (CaptureInfo) read.get(1);
        assertEquals(7, captureBack.getIdx());
        assertEquals("/sdcard/Download/1.png", captureBack.getPath());
        assertEquals(42L, captureBack.getTime());
    }
}
