/*
 * Stand-in for DialogX's iOS style (the DialogXIOSStyle artifact is not served): the Material
 * style under the name and static factory that the app calls.
 */
package com.kongzue.dialogx.style;

public class IOSStyle extends MaterialStyle {
    public static IOSStyle style() {
        return new IOSStyle();
    }
}
