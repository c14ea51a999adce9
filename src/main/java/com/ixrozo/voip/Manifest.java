/*
 * Permission name strings kept as constants in a nested permission class, so code can refer to
 * them by field.
 */
package com.ixrozo.voip;

/** 
 * AndroidManifest.xml 文件中所使用的全部自定义权限列表。
 */
public final class Manifest {
    public static final class permission {
        public static final String CONFIGURE_SIP="android.permission.CONFIGURE_SIP";
        public static final String USE_SIP="android.permission.USE_SIP";
    }
}
