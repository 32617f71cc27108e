/*
 * Fields start as empty strings rather than null, so they can be read before any device answers.
 */
package com.velmevan.smartconfig.lib;

/**
 * The device that answered after joining the network: its address and the MAC it sent.
 */
public class ConfigStatus {
	public String ip = "";
	public String mac = "";
}
