/*
 * Moves game state between SharedPreferences and the Puzzle singleton and PuzzleView statics. A
 * global file holds the game mode and current profile; a per-mode file holds the level reached and
 * per-level entries whose keys end in the level number. loadPreferences reads the global file
 * first because the mode picks the per-mode file, and it sets the context that
 * loadProfilePreferences needs for reading score items. Loading also carries the level over from
 * an older file, sends score items to the HighScoreService and reshuffles when needed;
 * storePreferences writes the same entries back.
 */
package com.taldetor.android.puzzle;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.taldetor.android.L;
import com.taldetor.android.R;
import com.taldetor.android.SinPreferenceManager;
import com.taldetor.android.api.model.Score;
import com.taldetor.android.api.service.HighScoreService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PuzzlePreferenceManager
{
	/**
	 * Written under "version" by storeGlobalPreferences.
	 */
	private static String				version					= "DBV1";

	/**
	 * The enum name is stored in the global file and, outside NORMAL, is also the suffix of the
	 * per-mode file name.
	 */
	public static GameMode				gameMode				= GameMode.NORMAL;

	//gets true after first order of loadPreferences()
	public static boolean				isLoaded				= false;

	/**
	 * Set when the loaded level has to be reshuffled; loadProfilePreferences clears it once it has
	 * shuffled.
	 */
	public static boolean				forceShuffle			= false;

	// profile implementation
	public static String				currentProfile			= "Default";
	public static HashMap<String, String>	profiles				= new HashMap<String, String>();

	/**
	 * loadProfilePreferences reads score items through this field, so loadPreferences must have
	 * set it first.
	 */
	private static Context				myContext				= null;

	public static void loadPreferences(Context context, HighScoreService highScoreService)
	{
		myContext = context;

		loadGlobalPreferences(context, highScoreService);
		loadProfilePreferences(context, highScoreService);

		isLoaded = true;
	}

	public static void loadGlobalPreferences(Context context, HighScoreService highScoreService)
	{
		Resources res = context.getResources();

		SharedPreferences preferences =
				context.getSharedPreferences(Puzzle.PREFERENCE_FILE_PREFIX + res.getString(R.string.app_name_short), 0);

		// Enum valueOf throws IllegalArgumentException if the stored string names no GameMode.
		gameMode = GameMode.valueOf(preferences.getString("gameMode", gameMode.toString()));
		L.d("loadGlobalPreferences() gameMode:", gameMode);

		currentProfile = preferences.getString("currentProfile", "Default");
		L.d("loadGlobalPreferences() currentProfile:", currentProfile);

	}

	public static SharedPreferences getGlobalSharedPreferences(Context context)
	{
		Resources res = context.getResources();
		return context.getSharedPreferences(Puzzle.PREFERENCE_FILE_PREFIX + res.getString(R.string.app_name_short), 0);
	}

	public static void loadProfilePreferences(Context context, HighScoreService highScoreService)
	{
		Resources res = context.getResources();

		// NORMAL adds no suffix; KID reads the file named by the prefix, the short app name and
		// "KID".
		String mode = (gameMode.equals(GameMode.NORMAL)) ? "" : gameMode.toString();
		L.d("loadProfilePreferences() mode:", mode);

		//###################################################
		// Preferences before Api Implementation !
		//###################################################

		// load old preference
		SharedPreferences oldPreferences =
				context.getSharedPreferences("pref_" + res.getString(R.string.app_name_short), 0);
		int storeLevelOld = oldPreferences.getInt(Puzzle.GAME_LEVEL_KEY, -1);

		SharedPreferences preferences =
				context.getSharedPreferences(Puzzle.PREFERENCE_FILE_PREFIX + res.getString(R.string.app_name_short) + mode, 0);

		// load gameLevel for the current gameMode
		int storeLevel = preferences.getInt(Puzzle.GAME_LEVEL_KEY, -1); // -1 if not there
		L.d("loadProfilePreferences() storeLevel:", storeLevel);

		// Carries the level over from the older file: with 5 stored there and nothing stored here
		// (-1), level 5 is written here and the older file is cleared, so it reads -1 on the next
		// load.
		if (storeLevelOld > storeLevel)
		{
			storeLevel = storeLevelOld;
			preferences.edit().putInt(Puzzle.GAME_LEVEL_KEY, storeLevel).commit();
			oldPreferences.edit().clear().commit();
		}

		// -1 means this mode has no stored level yet, so its score entries are reset and play
		// starts at level 1 with a shuffle.
		if (storeLevel == -1)
		{
			// reset time and gameCount etc...
			resetScoreItems(context);

			// first time !
			Puzzle.getContext().setLevel(1);
			forceShuffle = true;

			L.d("loadProfilePreferences() first time detected for mode start level:", Puzzle.getContext().getLevel());

		}
		else if (storeLevel == 0)
		{
			// level 0 keeps the current level
		}
		else
		{
			Puzzle.getContext().setLevel(storeLevel);
			L.d("loadProfilePreferences() level:", Puzzle.getContext().getLevel());

		}

		//##################################################
		// write to API
		//##################################################

		ArrayList<ScoreItem> scoresArray = PuzzlePreferenceManager.loadScoreItems(myContext);
		// A single Score and a single JSONObject serve every addScore call; each field is set
		// again before each call.
		ScoreItem scoreItem = null;
		//
		Score tempScore = new Score();
		JSONObject json = new JSONObject();

		Iterator<ScoreItem> itr = scoresArray.iterator();

		// write available scoreItems to db
		// only if scoreItem is valid (that's at least played)
		// skips each scoreItem without a time (the list runs from the highest level down)
		while (itr.hasNext())
		{

			scoreItem = itr.next();
			if (scoreItem.getTime() >= 0)
			{

				// appMode is the enum position: KID 0, NORMAL 1, CONTEST 2.
				tempScore.setAppMode(scoreItem.getGameMode().ordinal());
				tempScore.setLevel(scoreItem.getLevel());
				tempScore.setResult(0);

				// Add Moves to ScoreObject
				try
				{
					json.put("time", scoreItem.getTime());
					json.put("moves", scoreItem.getMoves());
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				// The ext text carries the finished time and the move count, e.g. time 12000 and
				// moves 40.
				tempScore.setExt(json.toString());

				highScoreService.addScore(tempScore);

			}
			else
			{

				continue;

			}
		}

		// if scoreItem is smaller than storeLevel Fill until storeLevel with placeholder (-1/ -1)
		if (storeLevel > scoresArray.size())
		{
		
			// fill database until storeLevel
			for (int i = 0; i < storeLevel - 1; i++)
			{

				// Runs only when the stored level exceeds the number of score items, which equals
				// maxLevel; with maxLevel 0 and stored level 4, placeholders go out for levels 1,
				// 2 and 3, each with time and moves -1.
				tempScore.setAppMode(gameMode.ordinal());
				tempScore.setLevel(i + 1);
				tempScore.setResult(0);

				// Add Moves to ScoreObject
				try
				{
					json.put("time", -1);
					json.put("moves", -1);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				tempScore.setExt(json.toString());

				// write data to db
				highScoreService.addScore(tempScore);
			}
		}

		// When SinPreferenceManager.freshInstall is set, the level read above is overridden and
		// play starts again at level 1.
		if (SinPreferenceManager.freshInstall)
		{
			Puzzle.getContext().setLevel(1);
			forceShuffle = true;

			L.d("loadProfilePreferences() freshInstall detected start level:", Puzzle.getContext().getLevel());
		}

		// All per-level keys read below end with this level number.
		int storedLevel = Puzzle.getContext().getLevel();

		PuzzleView.initPartCount();

		// Grids
		int storedGrid = preferences.getInt("puzzleGrid" + storedLevel, 3);
		L.d("loadProfilePreferences() read stored grid:", storedGrid);
		// The grid defaults to 3 when this level has none stored, and it is set before the tile
		// array is sized from it, e.g. grid 4 gives 16 rows.
		PuzzleView.GRID = storedGrid;

		// Hint Tries
		int storedHintTries = preferences.getInt("hintTries" + storedLevel, 0);
		L.d("loadProfilePreferences() read hintTries:", storedHintTries);
		Puzzle.getContext().setHintTries(storedHintTries);

		int[][] tiles = new int[PuzzleView.GRID * PuzzleView.GRID][3];

		/*
		 * Restore the image flag (defaults to a new image), the finished state, the elapsed time,
		 * the click count and the tile positions of the stored level.
		 */
		PuzzleView.isNewImage = preferences.getBoolean("isNewImage" + storedLevel, true);
		Puzzle.getContext().isFinished = preferences.getBoolean("isFinished" + storedLevel, false);
		L.d("loadProfilePreferences() - isFinished:", Puzzle.getContext().isFinished);

		// -1 when this level has no stored time.
		long time = preferences.getLong(Puzzle.GAME_LEVEL_TIME_KEY + storedLevel, -1);
		Puzzle.getContext().setTime(time);

		// -1 marks a level not played yet; the live count of such a level starts at 0.
		Puzzle.getContext().setCurrentClickCount(Math.max(0, preferences.getInt("currentClickCount" + storedLevel, 0)));
		try
		{
			for (int x = 0; x < PuzzleView.GRID; x++)
			{
				for (int y = 0; y < PuzzleView.GRID; y++)
				{
					// The key joins x and GRID*y as text: with grid 3, x=1, y=2 and level 5 it is
					// "karten[16][0]5". It must match the key built in storeProfilePreferences;
					// missing entries read as 0, and the state column is always set to 1.
					tiles[x + PuzzleView.GRID * y][0] = preferences.getInt("karten[" + x + (PuzzleView.GRID * y)
							+ "][0]" + storedLevel, 0);

					tiles[x + PuzzleView.GRID * y][1] = preferences.getInt("karten[" + x + (PuzzleView.GRID * y)
							+ "][1]" + storedLevel, 0);

					tiles[x + PuzzleView.GRID * y][2] = 1;

				}
			}
		}
		catch (Exception e)
		{
			// A failure while reading the tiles sets forceShuffle to true, since storedLevel is 1
			// here.
			storedLevel = 1;
			forceShuffle = (storedLevel != 0);
			e.printStackTrace();
		}

		/*
		 * A finished level gets its tiles put back in order.
		 */
		if (Puzzle.getContext().isFinished)
		{
			// Finished levels have their tile positions removed on store, so their layout is
			// rebuilt in solved order here.
			tiles = makeInorder(tiles);
			Puzzle.getContext().setTiles(tiles);
		}
		else
		{
			Puzzle.getContext().setTiles(tiles);
		}

		Puzzle.dumpTiles();

		// With no stored tiles every row reads (0,0), so all four lookups return 0, the pairs
		// match, and the puzzle is shuffled.
		if (getValueByCoordinates(0, 0) == getValueByCoordinates(0, 1) && getValueByCoordinates(1, 1) == getValueByCoordinates(1, 0))
		{
			PuzzleView.shuffle();
		}

		if (SinPreferenceManager.freshInstall || SinPreferenceManager.updateInstall || storedGrid != PuzzleView.GRID || forceShuffle)
		{
			L.d("loadProfilePreferences() - something goes wrong - gridValid:", storedGrid != PuzzleView.GRID, " forceShuffling:", forceShuffle,
					" shuffling!!!!!!!!!!!!!");

			// The finished flag is cleared so the freshly shuffled level can be played, and
			// forceShuffle is then used up.
			Puzzle.getContext().isFinished = false;
			PuzzleView.shuffle();

			forceShuffle = false;
		}
	}

	/**
	 * Changes the passed array in place and returns it: with grid 3, row 5 (x=2, y=1) becomes [2,
	 * 1, 1].
	 */
	private static int[][] makeInorder(int[][] tiles)
	{
		// [0] = x, [1] = y, [2] = state

		for (int x = 0; x < PuzzleView.GRID; x++)
		{
			for (int y = 0; y < PuzzleView.GRID; y++)
			{
				tiles[x + PuzzleView.GRID * y][0] = x;
				tiles[x + PuzzleView.GRID * y][1] = y;
				tiles[x + PuzzleView.GRID * y][2] = 1;
			}
		}

		return tiles;

	}

	/**
	 * Linear search for the first tile at (x, y); it returns 0 both when tile 0 is there and when
	 * no tile is.
	 */
	private static int getValueByCoordinates(int x, int y)
	{
		int[][] tiles = Puzzle.getContext().getTiles();

		int ret = 0;

		for (int i = 0; i < PuzzleView.GRID * PuzzleView.GRID; i++)
		{
			if (tiles[i][0] == x && tiles[i][1] == y)
			{
				ret = i;
				break;
			}
		}

		return ret;
	}

	/**
	 * Builds one item per level, from maxLevel down to 1, using the "_finished" time and move
	 * entries (-1 if absent) and the isFinished flag; maxLevel 0 gives an empty list.
	 */
	public static ArrayList<ScoreItem> loadScoreItems(Context context)
	{
		Resources res = context.getResources();

		String mode = (gameMode.equals(GameMode.NORMAL)) ? "" : gameMode.toString();
		L.d("loadScoreItems() mode:", mode);

		SharedPreferences preferences =
				context.getSharedPreferences(Puzzle.PREFERENCE_FILE_PREFIX + res.getString(R.string.app_name_short) + mode, 0);

		ArrayList<ScoreItem> scoreItems = new ArrayList<ScoreItem>();

		// highest level first
		for (int i = Puzzle.getContext().getMaxLevel(); i >= 1; i--)
		{

			long tempTime = preferences.getLong(Puzzle.GAME_LEVEL_TIME_KEY + i + "_finished", -1);
			int tempMoves = preferences.getInt("currentClickCount" + i + "_finished", -1);

			 ScoreItem scoreItem = new ScoreItem(currentProfile, i, gameMode, tempTime, tempMoves);
			scoreItem.setSolved(preferences.getBoolean("isFinished" + i, false));
			scoreItems.add(scoreItem);
		}

		return scoreItems;
	}

	/**
	 * Marks levels 1 to maxLevel of the current mode as unplayed (times and counts -1, not
	 * finished); the stored level, grids, hint tries and tiles are left as they are.
	 */
	public static void resetScoreItems(Context context)
	{
		Resources res = context.getResources();

		String mode = (gameMode.equals(GameMode.NORMAL)) ? "" : gameMode.toString();
		L.d("resetScoreItems() mode:", mode);

		SharedPreferences preferences =
				context.getSharedPreferences(Puzzle.PREFERENCE_FILE_PREFIX + res.getString(R.string.app_name_short) + mode, 0);
		SharedPreferences.Editor editor = preferences.edit();

		for (int i = Puzzle.getContext().getMaxLevel(); i >= 1; i--)
		{

			editor.putLong(Puzzle.GAME_LEVEL_TIME_KEY + i, -1);
			editor.putLong(Puzzle.GAME_LEVEL_TIME_KEY + i + "_finished", -1);
			editor.putInt("currentClickCount" + i, -1);
			editor.putInt("currentClickCount" + i + "_finished", -1);
			editor.putBoolean("isFinished" + i, false);
		}

		editor.commit();
	}

	/**
	 * Returns an editor on the current mode's file; the caller must commit it for the changes to
	 * be written.
	 */
	public static SharedPreferences.Editor getPreferenceEditor(Context context)
	{
		Resources res = context.getResources();
		String mode = (gameMode.equals(GameMode.NORMAL)) ? "" : gameMode.toString();
		L.d("updateScoreItem() mode:", mode);

		SharedPreferences preferences =
				context.getSharedPreferences(Puzzle.PREFERENCE_FILE_PREFIX + res.getString(R.string.app_name_short) + mode, 0);
		return preferences.edit();
	}

	public static void storePreferences(Context context)
	{
		storeGlobalPreferences(context);
		storeProfilePreferences(context);
	}

	public static void storeGlobalPreferences(Context context)
	{
		Resources res = context.getResources();
		SharedPreferences preferences =
				context.getSharedPreferences(Puzzle.PREFERENCE_FILE_PREFIX + res.getString(R.string.app_name_short), 0);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString("gameMode", gameMode.toString());
		L.d("storeGlobalPreferences() gameMode:", gameMode);

		editor.putString("currentProfile", currentProfile);
		editor.putString("version", version);
		L.d("storeGlobalPreferences() currentProfile:", currentProfile);

		editor.commit();
	}

	/**
	 * Writes the current level's state under keys ending in its level number, in the current
	 * mode's file.
	 */
	public static void storeProfilePreferences(Context context)
	{
		Resources res = context.getResources();

		String mode = (gameMode.equals(GameMode.NORMAL)) ? "" : gameMode.toString();
		L.d("storeProfilePreferences() mode:", mode);

		SharedPreferences preferences =
				context.getSharedPreferences(Puzzle.PREFERENCE_FILE_PREFIX + res.getString(R.string.app_name_short) + mode, 0);
		SharedPreferences.Editor editor = preferences.edit();

		int level = Puzzle.getContext().getLevel();
		editor.putInt(Puzzle.GAME_LEVEL_KEY, level);

		L.d("storeProfilePreferences() level:", level);

		editor.putInt("puzzleGrid" + level, PuzzleView.GRID);
		L.d("storeProfilePreferences() puzzleGrid:", PuzzleView.GRID);

		editor.putInt("hintTries" + level, Puzzle.getContext().getHintTries());
		L.d("storeProfilePreferences() read hintTries:", Puzzle.getContext().getHintTries());

		L.d("storeProfilePreferences() isFinished", Puzzle.getContext().isFinished);
		editor.putBoolean("isNewImage" + level, PuzzleView.isNewImage);
		editor.putBoolean("isFinished" + level, Puzzle.getContext().isFinished);

		editor.putLong(Puzzle.GAME_LEVEL_TIME_KEY + level, Puzzle.getContext().getTime());

		editor.putInt("currentClickCount" + level, Puzzle.getContext().getCurrentClickCount());

		// store only finished games / overwrite not_finished games !
		if (Puzzle.getContext().isFinished)
		{
			// The "_finished" entries are written only for a finished level, so a later unfinished
			// play keeps the last finished time and move count.
			editor.putLong(Puzzle.GAME_LEVEL_TIME_KEY + level + "_finished", Puzzle.getContext().getTime());
			editor.putInt("currentClickCount" + level + "_finished", Puzzle.getContext().getCurrentClickCount());
		}
		// only store current level tiles if level is not finished too...
		int[][] tiles = Puzzle.getContext().getTiles();
		// Tile positions are kept only while the level is unfinished; a finished level has them
		// removed and rebuilt in order on load.
		for (int x = 0; x < PuzzleView.GRID; x++)
		{
			for (int y = 0; y < PuzzleView.GRID; y++)
			{
				if (!Puzzle.getContext().isFinished)
				{
					editor.putInt("karten[" + x + ((PuzzleView.GRID * y)) + "][0]" + level, tiles[x
							+ (PuzzleView.GRID * y)][0]);

					editor.putInt("karten[" + x + ((PuzzleView.GRID * y)) + "][1]" + level, tiles[x
							+ (PuzzleView.GRID * y)][1]);
				}
				else
				{
					editor.remove("karten[" + x + ((PuzzleView.GRID * y)) + "][0]" + level);
					editor.remove("karten[" + x + ((PuzzleView.GRID * y)) + "][1]" + level);
				}
			}
		}
		editor.commit();
	}

	/**
	 * The names are stored as text and used as file suffixes, and the positions are sent as
	 * appMode, so renaming or reordering these constants changes how stored data maps.
	 */
	public static enum GameMode
	{
		KID, NORMAL, CONTEST,
	};

	/**
	 * Maps each mode to the label shown for it.
	 */
	public   static String gameModeToString(GameMode gameMode)
	{
		switch (gameMode)
		{
		case KID:
			return "For Kids";
			
		 case NORMAL:
			 return "Progress";
		case CONTEST:
			return "Challenge";
		default:
			return "Game";
		}
	}
	

}
