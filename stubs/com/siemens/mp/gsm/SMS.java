/*
 * Plain stand-in for the Siemens phone's SMS sender (com.siemens.mp.gsm.SMS): the GSM network is a
 * device, so nothing is sent; the number and the text are printed on standard output.
 */
package com.siemens.mp.gsm;

public class SMS {
	public static int send(String number, String data) {
		System.out.println("SMS to " + number + ": " + data);
		return data.length();
	}
}
