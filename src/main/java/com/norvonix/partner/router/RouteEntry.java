/*
 * Describes one route target: the activity class, a login flag, a request code and the class name
 * it came from. The shorter constructors delegate to the three-argument one with needLogin false,
 * and the one-argument form uses -1 as requestCode.
 */
package com.norvonix.partner.router;

public class RouteEntry {
    /** 目标页 */
    public final Class<?> activityClass;
    /** 是否需要登录 */
    public final boolean needLogin;

    public final int requestCode;
    /** 完整类名，activityClass为空时使用 */
    public final String className;

    public RouteEntry(String activityClazzName) {
        this(-1, activityClazzName, false);
    }

    public RouteEntry(int requestCode, String activityClazzName) {
        this(requestCode, activityClazzName, false);
    }

    public RouteEntry(int requestCode, String activityClazzName, boolean needLogin) {
        Class<?> target = null;
        if (activityClazzName != null) {
            try {
                // A failed lookup only prints the trace and leaves activityClass null, while
                // className still keeps the name so the router can start the page by name.
                target = Class.forName(activityClazzName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.requestCode = requestCode;
        this.activityClass = target;
        this.needLogin = needLogin;
        if (activityClazzName != null) {
            this.className = activityClazzName;
        } else {
            this.className = null;
        }
    }

}
