package pl.alnedex.mobile2.security;

/**
 * What the root check of BaseActivity looks for: the packages of root managers, Xposed and hook
 * frameworks, the directories an su binary is installed in, the system mount points that must stay
 * read-only and the build tag of a build signed with test keys.
 */
public class DetectionConfig {

    /** Directory of Magisk's files, looked for under external storage and the app's files. */
    public final String magiskDir = "/.magisk";

    /** Packages of the Magisk manager, including its renamed forks. */
    public final String[] magiskPackages = {
            "com.topjohnwu.magisk",
            "io.github.vvb2060.magisk",
            "io.github.huskydg.magisk"
    };

    /** Tag of a build signed with test keys (Build.TAGS). */
    public final String testKeys = "test-keys";

    /** Mount points of the system image, mounted read-only on an unmodified device. */
    public final String[] systemMountPoints = {
            "/system",
            "/system/bin",
            "/system/sbin",
            "/system/xbin",
            "/vendor/bin",
            "/sbin",
            "/etc"
    };

    /** Mount option of a read-write mount. */
    public final String rw = "rw";

    /** Command that lists the mounts. */
    public final String mount = "mount";

    /** File the Xposed framework installs. */
    public final String xposedProp = "/system/framework/XposedBridge.jar";

    /** Packages of Xposed installers and managers. */
    public final String[] xposedPackages = {
            "de.robv.android.xposed.installer",
            "org.meowcat.edxposed.manager",
            "org.lsposed.manager",
            "com.solohsu.android.edxp.manager",
            "io.va.exposed",
            "me.weishu.exp"
    };

    /** Packages of hook frameworks and of tools that hide root or patch apps. */
    public final String[] hookPackages = {
            "com.saurik.substrate",
            "de.robv.android.xposed",
            "com.devadvance.rootcloak",
            "com.devadvance.rootcloakplus",
            "com.amphoras.hidemyroot",
            "com.formyhm.hideroot",
            "com.zachspong.temprootremovejb",
            "com.chelpus.lackypatch",
            "com.dimonvideo.luckypatcher",
            "eu.chainfire.supersu",
            "com.noshufou.android.su",
            "com.koushikdutta.superuser",
            "com.thirdparty.superuser",
            "com.kingroot.kinguser",
            "com.kingo.root"
    };

    /** Directories an su binary is installed in. */
    public final String[] suPaths = {
            "/data/local/",
            "/data/local/bin/",
            "/data/local/xbin/",
            "/sbin/",
            "/su/bin/",
            "/system/bin/",
            "/system/bin/.ext/",
            "/system/bin/failsafe/",
            "/system/sd/xbin/",
            "/system/usr/we-need-root/",
            "/system/xbin/",
            "/cache/",
            "/data/",
            "/dev/"
    };
}
