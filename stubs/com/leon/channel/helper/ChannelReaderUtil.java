// Small working replacement for the channel reader (its library can't be had here): the channel that
// packaging wrote into the installed APK as that zip file's comment.
package com.leon.channel.helper;

import android.content.Context;

import java.io.IOException;
import java.util.zip.ZipFile;

public class ChannelReaderUtil {
    /** The APK's zip comment, or null when there is no such file or comment. */
    public static String getChannel(Context context) {
        try (ZipFile apk = new ZipFile(context.getPackageCodePath())) {
            return apk.getComment();
        } catch (IOException e) {
            return null;
        }
    }
}
