/*
 * Persists houses in one SQLite table where each peer id is unique. Every database method is
 * synchronized on the instance, opens the database, runs one statement and closes it in finally,
 * so no connection is kept between calls. Writes by peer id go through upsertHouse, which first
 * looks the row up with findHouseId and then either inserts or renames. The room and no-peer
 * methods touch no table and only return -1, log or throw.
 */
package com.obronex.cumulus.home.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obronex.cumulus.app.AppLog;
import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.Room;
import com.obronex.cumulus.model.Thermostat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class SqliteStore extends SQLiteOpenHelper implements HouseStore {
  Context context;
  private static final String[] COLUMNS = {"_id", "peer_id", "name", "notifications", "edit_users" };

  public SqliteStore(Context ctx) {
    super(ctx, "pairing_dna_db.s3db", null, 1);
    context = ctx;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // peer_id is NOT NULL UNIQUE, so a second insert for the same peer fails and upsertHouse must
    // look the peer up first; edit_users holds 1 or 0 for the boolean.
    db.execSQL("CREATE TABLE houses (" +
      "  _id INTEGER PRIMARY KEY AUTOINCREMENT," +
      " peer_id TEXT NOT NULL UNIQUE, notifications INTEGER NOT NULL DEFAULT 0, edit_users INTEGER NOT NULL DEFAULT 1, " +
      " name TEXT )");

    onUpgrade(db, 1, 1);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  private static Cursor queryHouses(SQLiteDatabase db) {
    return db.query("houses", COLUMNS, null, null, null, null, null);
  }

  public synchronized int addOrUpdateHouse(String peerId, String name) {
    return upsertHouse(peerId, name, 0, true);
  }

  public synchronized int upsertHouse(String peerId, String name, int notifications, boolean editUsers) {
    // The look-up and the insert run inside one synchronized call, so two threads on this instance
    // cannot both miss the row and insert the same peer.
    int id = findHouseId(peerId);

    if (id == -1) {
      SQLiteDatabase db = getWritableDatabase();

      try {
        ContentValues values = new ContentValues();
        values.put("peer_id", peerId);
        values.put("name", name);
        values.put("notifications", notifications);
        values.put("edit_users", editUsers ? 1 : 0);

        // db.insert returns the new row id, or -1 on failure, which then comes back to the caller
        // like a missing house.
        id = (int) db.insert("houses", null, values);
      } finally {
        db.close();
      }
    } else {
      // For an existing peer only the name is written; the notifications and editUsers passed in
      // are not stored, and the existing id is returned.
      renameHouse(id, name);
    }

    return id;
  }

  public synchronized int findHouseId(String peerId) {
    // -1 means no row for this peer; upsertHouse tests for it, renameHouseByPeer passes it
    // straight on.
    int houseId = -1;
    SQLiteDatabase db = getReadableDatabase();

    try {
      Cursor cursor =
        db.query(
          "houses",
          new String[] {"_id"},
          "peer_id=?",
          new String[] {peerId},
          null,
          null,
          null);

      int idIndex = cursor.getColumnIndex("_id");

      if (cursor.moveToNext()) {
        houseId = cursor.getInt(idIndex);
      }

      cursor.close();
    } finally {
      db.close();
    }

    return houseId;
  }

  @Override
  public synchronized Set<House2> getHouses() {
    Set<House2> rv = new HashSet<>();

    SQLiteDatabase db = getReadableDatabase();

    try {
      Cursor cursor =
        queryHouses(db);
      int idIndex = cursor.getColumnIndex("_id");
      int nameIndex = cursor.getColumnIndex("name");
      int notificationsIndex = cursor.getColumnIndex("notifications");
      int editUsersIndex = cursor.getColumnIndex("edit_users");
      int peerIndex = cursor.getColumnIndex("peer_id");

      while (cursor.moveToNext()) {
        // edit_users is stored as 1 or 0; any other stored value reads back as false.
        House2 house =
          new Thermostat(cursor.getInt(idIndex), cursor.getString(nameIndex), cursor.getInt(notificationsIndex),
                    cursor.getInt(editUsersIndex)==1, cursor.getString(peerIndex));
        rv.add(house);
      }

      cursor.close();
    } finally {
      db.close();
    }

    return rv;
  }

  @Override
  public synchronized int deleteHouseByPeerId(String peerId) {
    SQLiteDatabase db = getWritableDatabase();

    try {
      // Returns the number of rows removed, 0 when the peer was not stored.
      return db.delete(
        "houses",
        "peer_id=?",
        new String[] { peerId });
    } finally {
      db.close();
    }
  }

  @Override
  public synchronized int addHouseWithoutPeer(String peerId, String name, int notifications) {
    // Outside test builds this returns -1; in a test build it throws, so a test notices any call.
    if (!CumulusApplication.isTestBuild()) {
      return -1;
    }

    throw new UnsupportedOperationException("Not allowed to call in DNA. House needs peerID");
  }

  @Override
  public synchronized int addRoom(Room sample) {
    AppLog.log("Not allowed to call in DNA. House needs peerID");
    return -1;
  }


  @Override
  public synchronized int renameHouse(int id, String name) {
    SQLiteDatabase db = getWritableDatabase();
    try {
      ContentValues values = new ContentValues();
      values.put("name", name);

      // Returns the number of rows changed; an id with no row, such as -1 from findHouseId,
      // changes none and gives 0.
      return db.update("houses", values, "_id=?", new String[]{"" + id});
    } finally {
      db.close();
    }
  }

  @Override
  public synchronized int deleteHouse(int id) {
    SQLiteDatabase db = getWritableDatabase();
    try {
      return db.delete("houses", "_id=?", new String[]{"" + id});
    } finally {
      db.close();
    }
  }


  @Override
  public synchronized int setNotifications(int id, int notifications) {
    SQLiteDatabase db = getWritableDatabase();
    try {
      ContentValues values = new ContentValues();
      values.put("notifications", notifications);

      return db.update("houses", values, "_id=?", new String[]{"" + id});
    } finally {
      db.close();
    }
  }

  /**
   * Like the other queries this is synchronized, so it waits while another thread holds the
   * instance lock.
   */
  @Override
  public synchronized List<String> getPeerIds() {
    List<String> rv = new ArrayList<>();
    SQLiteDatabase db = getReadableDatabase();

    try {
      Cursor cursor =
        queryHouses(db);
      int peerIndex = cursor.getColumnIndex("peer_id");

      while (cursor.moveToNext()) {
        rv.add(cursor.getString(peerIndex));
      }

      cursor.close();
    } finally {
      db.close();
    }

    return rv;
  }

  @Override
  public int addHouse(String peerId) {
    // A new peer gets the name "My House", notifications 0 and edit users on; a known peer is
    // renamed to "My House".
    return addOrUpdateHouse(peerId, "My House");
  }

  @Override
  public House2 createHouse(String id, String name, byte notifications, boolean editUsers) {
    // The byte notifications widens to int for both the row and the Thermostat; when the peer
    // already existed, the returned object carries the arguments rather than the stored
    // notifications and edit flag.
    return new Thermostat(upsertHouse(id, name, notifications, editUsers),
            name, notifications, editUsers, id);
  }

  @Override
  public List<Room> getRooms(int peerId) {
    return Collections.emptyList();
  }

  @Override
  public int addHouseWithNotifications(String peerId, int notifications) {
    AppLog.log("Not allowed to call in DNA");
    return -1;
  }

  @Override
  public int renameHouseByPeer(String peerId, String name) {
    // Example: for an unknown peer findHouseId gives -1, renameHouse(-1, name) updates no row, and
    // this returns 0.
    return renameHouse(findHouseId(peerId), name);
  }
}
