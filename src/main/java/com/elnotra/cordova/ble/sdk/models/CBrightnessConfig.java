/*
 * Plain holder for four brightness levels, one for the screen and one for each of three buttons.
 * The no-argument constructor leaves all four at zero, and the other constructor sets them all.
 */
package com.elnotra.cordova.ble.sdk.models;

public class CBrightnessConfig
{
	public short screen = 0;
	public short onOffButton = 0;
	public short settingsButton = 0;
	public short logsButton = 0;
	
	
	public CBrightnessConfig()
	{
	}
	
	public CBrightnessConfig(short _screen, short _onOffButton, short _settingsButton, short _logsButton)
	{
		this.screen =  _screen;
		this.onOffButton =  _onOffButton;
		this.settingsButton =  _settingsButton;
		this.logsButton =  _logsButton;
	}
	

	
	@Override
	public String toString()
	{
		String str = "screen = " + this.screen + " ,";
		str += "onOffButton = " + this.onOffButton + " ,";
		str += "settingsButton = " + this.settingsButton + " ,";
		str += "logsButton = " + this.logsButton + " ,";
		// Cuts the trailing " ," left after the last field, so "... logsButton = 3 ," becomes "...
		// logsButton = 3".
		return str.substring(0, str.length()-2); 
	}
}
