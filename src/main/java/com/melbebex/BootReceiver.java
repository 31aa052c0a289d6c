/*
 * When it receives a broadcast and the start-on-boot preference is on, it reads the newest history
 * row and starts FakeGPSService at that row's coordinates. It marks the start as no-history, so
 * the restored location is not saved again.
 */
package com.melbebex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.garvibex.fakegps.app.FakeGPSService;

import unnamed.LocationDatabase;
import unnamed.PrefKeys;

public class BootReceiver extends BroadcastReceiver {
	private static final String TAG = "BootReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The preference defaults to off, so nothing starts unless the user enabled it.
		if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PrefKeys.START_ON_BOOT, false))
			return;

		SQLiteDatabase db = new LocationDatabase(context).getReadableDatabase();
		// Rows are sorted by _id descending, so the first row is the latest entry; columns 2 and 3
		// are lat and long.
		Cursor historyCursor = db.query("history",
			new String[] {"_id", "name", "lat", "long", "zoom"},
			null, null, null, null, "_id desc");
		// An empty history gives no location to restore.
		if(!historyCursor.moveToFirst()) {
			historyCursor.close();
			db.close();
			return;
		}
		context.startService(
			new Intent(context, FakeGPSService.class).setAction(FakeGPSService.ACTION_START)
				.putExtra(FakeGPSService.EXTRA_LATITUDE,  historyCursor.getDouble(2))
				.putExtra(FakeGPSService.EXTRA_LONGITUDE, historyCursor.getDouble(3))
				.putExtra(FakeGPSService.EXTRA_NO_HISTORY, true)
		);
		historyCursor.close();
		db.close();
	}
}
