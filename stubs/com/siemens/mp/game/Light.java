/*
 * Plain stand-in for the Siemens phone's backlight (com.siemens.mp.game.Light): the light is a
 * device, so switching it does nothing here.
 */
package com.siemens.mp.game;

public class Light {
	public static void setLightOn() {
	}

	public static void setLightOff() {
	}
}
