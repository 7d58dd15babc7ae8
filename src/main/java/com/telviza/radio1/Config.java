/*
 * Holds the app's settings as static fields that every activity shares: fixed endpoints and
 * constants, plus values filled in from the downloaded settings JSON.
 */
package com.telviza.radio1;

import org.json.JSONObject;

public abstract class Config {
	public static final String CONFIGURL = "http://config.example/";
	public static final String IMAGEURL = "http://images.example/";
	public static final String APPHASH = "5be00a4";
	public static final int SAMPLERATE = 44100;
	
	public static String streamURL;
	public static String title;
	public static String contact;
	public static String website;
	public static String themeColour;
	public static String textColour;
	public static String backgroundType;
	public static String backgroundValue;
	
	public static double  playButtonX;
	public static double  playButtonY;
	
	public static int ICONSET = 1;
	public static boolean toastEnabled = false;
	public static boolean showTitle = true;
	
	/**
	 * Stays null until a settings download parses. LoadSettings skips the download when this is
	 * set and resets it to null after a parse error.
	 */
	public static JSONObject json = null;
}
