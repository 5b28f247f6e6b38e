/*
 * Reports as parameter 101 whether the device shows signs of root access. The signs are a su or
 * busybox executable on the PATH or in the two system binary folders, a superuser package under
 * /system/app, or test-keys in the build tags. get wraps the check so that any exception yields
 * null and error 104. Devices older than Gingerbread get an empty string instead of a true or
 * false verdict.
 */
package com.telranix.android;

import android.os.Build;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class ParameterJailbroken implements NativeParameter {
    private int errorStatus = 0;

    // CHECKSTYLE.OFF: MagicNumber
    private String getRooted() {

        /*
         * Returns "true" if su or busybox is found, a superuser apk is installed
         * or the build carries test-keys, "false" otherwise.
         */

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return "";
        }

        // get every directory from the PATH-variable and check for generally suspected executables.
        boolean rooted;
        String path = System.getenv("PATH");
        // A set drops duplicates when PATH already lists the system folders added below.
        Set<String> paths = new HashSet<String>();
        if (path != null) {
            // -1 -> don't remove trailing empty strings
            paths.addAll(Arrays.asList(path.split(File.pathSeparator, -1)));
        }
        paths.add("/system/xbin");
        paths.add("/system/bin");

        final String[] suspectedExecutables = {"su", "busybox"};

        // The labelled block lets any positive finding jump past the remaining checks with rooted
        // already true. The build-tag test decides the result only when no executable or package
        // was found.
        rooted_loop:
        {
            for (String executableName : suspectedExecutables) {
                if (CollectorUtils.findExecutable(paths, executableName) != null) {
                    rooted = true;
                    break rooted_loop;
                }
            }

            for (String installedApk : new String[]{ "/system/app/Superuser.apk", "/system/app/Su.apk" }) {
                try {
                    File apk = new File(installedApk);
                    if (apk.exists()) {
                        rooted = true;
                        break rooted_loop;
                    }
                } catch (SecurityException ignored) {
                }
            }

            final String buildTags = Build.TAGS;
            rooted = (buildTags != null && buildTags.contains("test-keys"));
        }

        return Boolean.toString(rooted);
    }
    // CHECKSTYLE.ON: MagicNumber

    @Override
    public Integer error() {
        return (errorStatus != 0) ? errorStatus : null;
    }

    @Override
    public String get() {
        String rooted = null;

        try {
            rooted = getRooted();
        } catch (Exception e) {
            errorStatus = 104;
        }

        return rooted;
    }

    @Override
    public int index() {
        return 101;
    }
}
