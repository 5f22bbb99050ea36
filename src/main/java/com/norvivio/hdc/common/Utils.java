package com.norvivio.hdc.common;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers shared by the screens.
 */
public class Utils {

    /**
     * Shows a message with a single confirm button.
     */
    public static void showDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("확인", null)
                .show();
    }

    public static int getDpToPix(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A capture's time (millis) as "yyyy.MM.dd HH:mm:ss".
     */
    public static String getTimestampByDateOnText(long time) {
        return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
    }
}
