package com.valsazo.callforwarding.listeners;

/**
 * Told by CallForwardingManager how forwarding turned out.
 */
public interface IForwardingManager {

	void setCurrentItem();

	void setForwardOn();

	void setForwardingOff();
}
