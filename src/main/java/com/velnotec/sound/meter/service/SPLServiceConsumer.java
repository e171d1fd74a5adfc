/*
 * Service consumer: receives running-state changes and supplies a handler for engine messages.
 */
package com.velnotec.sound.meter.service;

import android.os.Handler;

public interface SPLServiceConsumer {
	public void setRunning(boolean b);
	public Handler getHandler();
}
