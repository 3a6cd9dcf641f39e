/*
 * Callback the connectivity receiver uses to signal that the network returned.
 */
package com.cydafen.OldPhoneRingtones;

interface RefreshListener{
	void onRefresh();
}
