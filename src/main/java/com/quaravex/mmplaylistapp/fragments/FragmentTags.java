/*
 * String constants that name the app's screens and dialogs; FragmentMyPlaylist also uses MyTracks
 * as its analytics page-view name.
 */
package com.quaravex.mmplaylistapp.fragments;

public class FragmentTags
{
	public static final String FooterPlayer = "FooterPlayer";
	/**
	 * The value "FullScreenPlayer" differs from the constant's name, so compare by constant, not
	 * by literal.
	 */
	public static final String FullPlayer = "FullScreenPlayer";
	public static final String SubscribeDialog = "SubscribeDialog";
	public static final String UnsubscribeDialog = "UnsubscribeDialog";
	public static final String SettingsPageDialog = "SettingsPageDialog";
	public static final String LoginDialog = "LoginDialog";

	public static final String TopMenu = "TopMenu";

	public static final String Status = "Status";

	public static final String Discovery = "Discovery";

	public static final String MyTracks = "MyTracks";

	public static final String Settings = "Settings";

	public static final String Onboarding = "Onboarding";
}
