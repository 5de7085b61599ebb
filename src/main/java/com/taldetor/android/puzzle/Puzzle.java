/*
 * Holds the state of the game in progress in one lazily created instance that other classes reach
 * through getContext(): the progress, timing and tile layout of the current level, plus hint
 * tries, highest level and theme. Setters store values as given, without checks.
 * PuzzlePreferenceManager fills this instance from stored preferences and writes it back.
 */
package com.taldetor.android.puzzle;

import com.taldetor.android.L;

import java.util.Arrays;

/**
 * Model storing the puzzle state.
 * 
 */
public class Puzzle
{
	/**
	 * Preference key names; PuzzlePreferenceManager appends the level number to
	 * GAME_LEVEL_TIME_KEY, e.g. "gameTime3" for level 3.
	 */
	public static final String	GAME_MODE_KEY				= "gameMode";
	public static final String	GAME_LEVEL_KEY				= "gameLevel";
	public static final String	GAME_LEVEL_TIME_KEY			= "gameTime";
	public static final String	PUZZLE_FILE_NAME_KEY		= "puzzleFileName";
	public static final String	GAME_SUBMIT_SCORE_KEY		= "scoreSubmitted";

	/**
	 * Start of every preference file name, followed by the short app name and, outside NORMAL
	 * mode, the mode name.
	 */
	public static final String	PREFERENCE_FILE_PREFIX		= "puzzle_";

	private static Puzzle		context						= null;

	private int					level						= 1;

	private String				puzzleFileName				= null;

	private int					currentClickCount			= 0;

	private long				time						= 0;

	/**
	 * One row per tile, GRID*GRID rows, each holding x, y and a state value; the row for position
	 * (x, y) is x + GRID*y.
	 */
	private int[][]				tiles;

	public boolean				isFinished;

	private int					hintTries					= 0;

	private int					maxLevel					= 0;

	private ThemeManager		theme						= null;

	/*
	 * Make sure we don't get instantiated from the outside.
	 */
	private Puzzle()
	{
		// Sized from PuzzleView.GRID at construction; after a grid change PuzzlePreferenceManager
		// builds an array of the new size and passes it to setTiles.
		tiles = new int[PuzzleView.GRID * PuzzleView.GRID][3];
		isFinished = false;
		setTheme(new ThemeManager());
	}

	public static Puzzle getContext()
	{
		if (context == null)
		{
			context = new Puzzle();
		}
		return context;
	}

	/**
	 * Logs each tile row and returns false at the first null row, true otherwise.
	 */
	public static boolean dumpTiles()
	{
		int[][] tiles = getContext().getTiles();
		for (int i = 0; i < tiles.length; i++)
		{
			if (tiles[i] == null)
			{
				return false;
			}

			L.d("dumpTiles() - tiles[", i, "]=", Arrays.toString(tiles[i]));
		}
		return true;

	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public int getLevel()
	{
		return level;
	}

	public void setCurrentClickCount(int currentClickCount)
	{
		this.currentClickCount = currentClickCount;
	}

	public int getCurrentClickCount()
	{
		return currentClickCount;
	}

	/**
	 * Keeps the caller's array itself, so later changes to that array show up here.
	 */
	public void setTiles(int[][] tiles)
	{
		this.tiles = tiles;
	}

	public int[][] getTiles()
	{
		return tiles;
	}

	public void setPuzzleFileName(String puzzleFileName)
	{
		this.puzzleFileName = puzzleFileName;
	}

	public String getPuzzleFileName()
	{
		return puzzleFileName;
	}

	public void setTime(long time)
	{
		this.time = time;
	}

	public long getTime()
	{
		return time;
	}

	public void setMaxLevel(int maxLevel)
	{
		this.maxLevel = maxLevel;
	}

	public int getMaxLevel()
	{
		return maxLevel;
	}

	public void setHintTries(int hintTries)
	{
		this.hintTries = hintTries;
	}

	public int getHintTries()
	{
		return hintTries;
	}

	public void setTheme(ThemeManager theme)
	{
		this.theme = theme;
	}

	public ThemeManager getTheme()
	{
		return theme;
	}
	
}
