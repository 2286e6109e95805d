/*
 * Holds a device's ID, name and public key bytes in public fields.
 */
package com.evronex.models;

public class DeviceData {
	public String deviceId;
	public String deviceName;
	public byte[] publicKeyBytes;
}
