/*
 * Stores pairings and houses in SQLite, in two tables: pairings holds one row per unique peer_id
 * with an optional house_id, description, zone and sort order, and houses holds a name,
 * notifications and edit_users. The schema is at version 3: onCreate builds the version 1 tables
 * and then runs onUpgrade to add the later columns. Each data-access method is synchronized, opens
 * the database, runs a single query or write, and closes it in finally. Writes return the new row
 * id or the count of affected rows, and HomeManager checks that count against 1.
 */
package com.obronex.cumulus.home.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obronex.cumulus.model.House;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.Room;
import com.obronex.cumulus.model.ThermostatDevice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class SqliteHomeDataSource extends SQLiteOpenHelper implements HouseStore {

	/**
	 * Columns are later looked up by name with getColumnIndex, so their order here does not
	 * matter.
	 */
	private static final String[] pairingColumns = { "_id", "peer_id", "description", "mtimestamp", "house_id", "zone", "sort_order" };
	/**
	 * notifications and edit_users exist only after onUpgrade, so this query needs the full
	 * version 3 schema.
	 */
	private static final String[] houseColumns  = {"_id", "name", "notifications", "edit_users"};
	Context context;

	public SqliteHomeDataSource(Context ctx){
		// When a file with an older version is opened, onUpgrade runs with that old version before
		// any query.
		super(ctx, "pairing_db.s3db", null, 3);
		this.context = ctx;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Create the tables
		db.execSQL("CREATE TABLE pairings "+
						"( _id INTEGER PRIMARY KEY AUTOINCREMENT, "+
						"peer_id TEXT NOT NULL UNIQUE, "+
						"description TEXT, "+
						"mtimestamp TIMESTAMP, "+
						"house_id INTEGER REFERENCES houses (_id), "+
						"zone TEXT, "+
						"sort_order INTEGER "+
						")"
		);
		db.execSQL("CREATE TABLE houses "+
						"(  _id INTEGER PRIMARY KEY AUTOINCREMENT, "+
						" name TEXT"+
						" )");

		// New and upgraded databases go through the same path. For example, a fresh install runs
		// case 1 and falls into case 2, adding both columns.
		onUpgrade(db, 1, 3);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Falls through so an older schema gets every later column
		switch (oldVersion){
			case 1:
				// Existing houses get 0, the same value createHouse receives from HomeManager.
				db.execSQL("ALTER TABLE houses ADD COLUMN notifications INTEGER NOT NULL DEFAULT 0");
			case 2:
				// A version 2 database starts here. The default of 1 makes existing houses read
				// back with editUsers true.
				db.execSQL("ALTER TABLE houses ADD COLUMN edit_users INTEGER NOT NULL DEFAULT 1");
		}
	}

	private static Cursor queryPairingsWithHouse(SQLiteDatabase db){
		// Only pairings with a house are returned; getPeerIds depends on this filter.
		return db.query("pairings", pairingColumns, "house_id IS NOT NULL", null, null, null, null);
	}

	private static Cursor queryHouses(SQLiteDatabase db){
		return db.query("houses", houseColumns, null, null, null, null, null);
	}

	@Override
	public synchronized int addHouse(String peerId) {
		// This inserts a pairing, not a house. A peer that already exists returns its current id,
		// so the UNIQUE constraint is not hit. findPairingId is synchronized on the same object,
		// and the lock is reentrant.
		int id = findPairingId(peerId);
		if (id == -1) {
			SQLiteDatabase writable = this.getWritableDatabase();
			try {
				ContentValues values = new ContentValues();
				values.put("peer_id", peerId);
				values.put("description", (byte[]) null);
				// Stored as milliseconds since the epoch.
				values.put("mtimestamp", new Date().getTime());
				// With no house_id, the new pairing stays out of getPeerIds until
				// addHouseWithNotifications gives it a house.
				values.put("house_id", (byte[]) null);
				values.put("zone", "Living");
				values.put("sort_order", 1);
				// SQLiteDatabase.insert returns -1 on failure, and that value is what gets
				// returned.
				id = (int) writable.insert("pairings", null, values);
			} finally {
				writable.close();
			}
		}
		return id;
	}

	// Returns the row id of the pairing with this peer, or -1 if there is none
	public synchronized int findPairingId(String peerId){
		SQLiteDatabase readable = this.getReadableDatabase();
		int id = -1;
		try {
			Cursor cursor = readable.query("pairings",
					new String[]{"_id"},
					"peer_id=?",
					new String[]{peerId},
					null, null, null);

			int idIndex = cursor.getColumnIndex("_id");
			// peer_id is UNIQUE, so at most one row can match.
			if(cursor.moveToNext()){
				id = cursor.getInt(idIndex);
			}
			cursor.close();
		} finally{
			readable.close();
		}
		return id;
	}

	@Override
	public synchronized House2 createHouse(String peerId, String name, byte notifications, boolean editUsers) {
		long id;
		SQLiteDatabase writable = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("notifications", notifications);
			values.put("edit_users", editUsers ? 1 : 0);
			// The House below is built even when insert returns -1, so the failure reaches the
			// caller only through the id.
			id = writable.insert("houses", null, values);
		} finally {
			writable.close();
		}

		return new House((int) id, name, notifications, editUsers);
	}

	@Override
	public synchronized int renameHouseByPeer(String peerId, String name) {
		SQLiteDatabase writable = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("description", name);

			// Returns the number of updated rows, either 0 or 1 because of the UNIQUE peer_id.
			return writable.update("pairings", values, "peer_id=?", new String[]{peerId});
		} finally {
			writable.close();
		}
	}

	@Override
	public synchronized int addHouseWithNotifications(String peerId, int houseId){
		SQLiteDatabase writable = this.getWritableDatabase();
		try{
			ContentValues values = new ContentValues();
			// Of the methods here, this is the only one that sets house_id, which moves the
			// pairing into getPeerIds and into getRooms for that house.
			values.put("house_id", houseId);

			return writable.update("pairings", values, "peer_id=?", new String[] {peerId});
		} finally{
			writable.close();
		}
	}

	@Override
	public synchronized List<String> getPeerIds(){
		List<String> peerIds = new ArrayList<String>();
		SQLiteDatabase readable = getReadableDatabase();
		try{
			Cursor cursor = queryPairingsWithHouse(readable);
			int index = cursor.getColumnIndex("peer_id");
			while(cursor.moveToNext()){
				peerIds.add(cursor.getString(index));
			}
			cursor.close();
		} finally{
			readable.close();
		}
		return peerIds;
	}

	@Override
	public synchronized List<Room> getRooms(int houseId) {
		List<Room> pairings = new ArrayList<Room>();
		SQLiteDatabase readable = this.getReadableDatabase();
		try {
			Cursor cursor = readable.query("pairings",
					pairingColumns,
					"house_id=?",
					new String[]{""+houseId},
					null, null, null);

			int indexId = cursor.getColumnIndex("_id");
			int indexName = cursor.getColumnIndex("peer_id");
			int indexDescription = cursor.getColumnIndex("description");
			int indexZone = cursor.getColumnIndex("zone");
			int indexSortOrder = cursor.getColumnIndex("sort_order");
			int indexTimestamp = cursor.getColumnIndex("mtimestamp");
			int indexAssociatedHouse = cursor.getColumnIndex("house_id");

			while (cursor.moveToNext()) {
				final ThermostatDevice p = new ThermostatDevice(
						cursor.getInt(indexId),
						cursor.getString(indexName),
						cursor.getString(indexDescription));
				// zone becomes the room type and sort_order becomes the floor; addRoom writes
				// these same fields back.
				p.setRoomType(cursor.getString(indexZone));
				p.setFloor(cursor.getInt(indexSortOrder));
				pairings.add(p);
			}
			cursor.close();
		} finally {
			readable.close();
		}
		return pairings;
	}

	@Override
	public synchronized Set<House2> getHouses() {
		Set<House2> houses = new HashSet<House2>();
		SQLiteDatabase readable = this.getReadableDatabase();
		try {
			Cursor cursor = queryHouses(readable);

			int indexId = cursor.getColumnIndex("_id");
			int indexName = cursor.getColumnIndex("name");
			int indexNotifications = cursor.getColumnIndex("notifications");
			int indexEditUsers = cursor.getColumnIndex("edit_users");

			while (cursor.moveToNext()) {
				final House2 p = new House(
						cursor.getInt(indexId),
						cursor.getString(indexName),
						cursor.getInt(indexNotifications),
						cursor.getInt(indexEditUsers) == 1);

				houses.add(p);
			}
			cursor.close();
		} finally {
			readable.close();
		}
		return houses;
	}

	@Override
	public synchronized int deleteHouseByPeerId(String peerId) {
		SQLiteDatabase writable = this.getWritableDatabase();
		try{
			return writable.delete("pairings", "peer_id=?", new String[]{ peerId });
		} finally{
			writable.close();
		}
	}

	@Override
	public synchronized int addHouseWithoutPeer(String peerId, String zone, int sortOrder) {
		SQLiteDatabase writable = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("zone", zone);
			values.put("sort_order", sortOrder);

			// Updates only zone and sort_order for the matching peer and returns the count of
			// changed rows.
			return writable.update("pairings", values, "peer_id=?", new String[] {peerId});
		} finally {
			writable.close();
		}
	}

	@Override
	public synchronized int addRoom(Room room) {
		SQLiteDatabase writable = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("description", room.getDescription());
			values.put("zone", room.getRoomType());
			values.put("sort_order", room.getFloor());
			// The row is matched by _id through room.getId(), not by peer_id.
			return writable.update("pairings", values, "_id=?",
					new String[]{""+room.getId()});
		} finally{
			writable.close();
		}
	}

	@Override
	public synchronized int renameHouse(int houseId, String name) {
		SQLiteDatabase writable = getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("name", name);
			return writable.update("houses", values, "_id=?", new String[]{""+houseId});
		} finally{
			writable.close();
		}
	}

	@Override
	public synchronized int deleteHouse(int houseId) {
		SQLiteDatabase writable = getWritableDatabase();
		try {
			// Deletes only the house row and leaves pairings' house_id unchanged;
			// HomeManager.removeHouse first checks that no pairings remain.
			return writable.delete("houses", "_id=?", new String[]{ "" + houseId });
		} finally {
			writable.close();
		}
	}

	@Override
	public synchronized int setNotifications(int houseId, int notifications) {
		SQLiteDatabase writable = getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("notifications", notifications);
			return writable.update("houses", values, "_id=?", new String[]{""+houseId});
		} finally{
			writable.close();
		}
	}
}
