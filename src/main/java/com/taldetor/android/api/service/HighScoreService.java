/*
 * Keeps one row per level and app mode pair in a local SQLite table, holding the result and ext of
 * a Score. Call open before any query, since db stays null until then; close releases the helper's
 * connection. getHighScore reads a pair's row, addScore inserts only for a new pair, and
 * updateScore rewrites result and ext of an existing pair. None of these methods compares results,
 * so deciding whether a new score beats the stored one happens outside them.
 */
package com.taldetor.android.api.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taldetor.android.api.model.Score;

/**
 * Local store of the best score per level and game mode (one row each), kept in SQLite.
 */
public class HighScoreService {

	private static final String DATABASE_NAME = "hightscore.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE = "hightscore";
	private static final String KEY_ID = "_id";
	private static final String KEY_APP_MODE = "app_mode";
	private static final String KEY_LEVEL = "level";
	private static final String KEY_RESULT = "result";
	private static final String KEY_EXT = "ext";

	/**
	 * Level comes first here and in levelAndMode; changing the order in one without the other
	 * would match the wrong rows.
	 */
	private static final String WHERE_LEVEL_AND_MODE = KEY_LEVEL + " = ? AND " + KEY_APP_MODE + " = ?";

	private final DatabaseHelper dbHelper;

	private SQLiteDatabase db;

	public HighScoreService(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	public void open() {
		db = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * The stored score for the level and mode, or an empty Score (result 0) when there is none.
	 */
	public Score getHighScore(int level, int appMode) {
		Score score = new Score();
		Cursor cursor = db.query(TABLE, new String[] { KEY_APP_MODE, KEY_LEVEL, KEY_RESULT, KEY_EXT },
				WHERE_LEVEL_AND_MODE, levelAndMode(level, appMode), null, null, null);
		try {
			if (cursor.moveToFirst()) {
				score.setAppMode(cursor.getInt(0));
				score.setLevel(cursor.getInt(1));
				score.setResult(cursor.getInt(2));
				score.setExt(cursor.getString(3));
			}
		} finally {
			cursor.close();
		}
		return score;
	}

	/**
	 * Inserts the score and returns its row id; returns 0 without writing when its level and mode
	 * already have a row (the caller then uses updateScore).
	 */
	public long addScore(Score score) {
		// The table has no unique constraint on level and mode, so this lookup is what keeps one
		// row per pair.
		Cursor cursor = db.query(TABLE, new String[] { KEY_ID }, WHERE_LEVEL_AND_MODE,
				levelAndMode(score.getLevel(), score.getAppMode()), null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return 0;
			}
		} finally {
			cursor.close();
		}
		ContentValues values = toValues(score);
		// toValues leaves out mode and level so that update never changes the columns it matches
		// on. Insert needs them, so they are added here.
		values.put(KEY_APP_MODE, score.getAppMode());
		values.put(KEY_LEVEL, score.getLevel());
		return db.insert(TABLE, null, values);
	}

	public void updateScore(Score score) {
		db.update(TABLE, toValues(score), WHERE_LEVEL_AND_MODE, levelAndMode(score.getLevel(), score.getAppMode()));
	}

	private static ContentValues toValues(Score score) {
		ContentValues values = new ContentValues();
		values.put(KEY_RESULT, score.getResult());
		values.put(KEY_EXT, score.getExt());
		return values;
	}

	/**
	 * For example, level 3 and mode 1 give {"3", "1"}, in the order that WHERE_LEVEL_AND_MODE
	 * expects.
	 */
	private static String[] levelAndMode(int level, int appMode) {
		return new String[] { String.valueOf(level), String.valueOf(appMode) };
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ KEY_APP_MODE + " INTEGER NOT NULL, " + KEY_LEVEL + " INTEGER NOT NULL, "
					+ KEY_RESULT + " INTEGER NOT NULL, " + KEY_EXT + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
