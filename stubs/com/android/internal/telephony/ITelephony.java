/*
 * Compile-time stand-in for the device's hidden telephony interface: only the two members that
 * ShakeService calls. On a device, and under the host, the telephony service's own interface is
 * the one that loads.
 */
package com.android.internal.telephony;

public interface ITelephony {

	void silenceRinger();

	void answerRingingCall();
}
