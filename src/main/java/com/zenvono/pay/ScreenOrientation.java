/*
 * Names the two screen orientations as plain enum constants.
 */
package com.zenvono.pay;

public enum ScreenOrientation {
    portrait,
    landscape
}
