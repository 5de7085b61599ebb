/*
 * Renders a swap picture puzzle: the level's image is split into a GRID×GRID set of square cells,
 * and each cell shows one part of the image. Which part each cell shows is kept in a shared tiles
 * table on Puzzle's context. Touch handling calls grabTile, then dragTile any number of times,
 * then dropTile, which swaps the sources of the grabbed and target cells and redraws. The static
 * shuffle first sets GRID from the level through initPartCount and then stores a new random
 * layout. Optional dashed hint lines mark edges where neighbouring image parts are not yet
 * adjacent, styled from the "gameSettings" preferences.
 */
package com.taldetor.android.puzzle;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.taldetor.android.L;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.SinPreferenceManager;
import com.taldetor.android.util.SoundUtils;

public class PuzzleView extends View {

	/**
	 * Static, so it is shared by every instance and by the static shuffle; initPartCount rewrites
	 * it, and every cell index below is computed as GRID*y+x from it.
	 */
	public static int GRID = 3;
	/**
	 * Grows by the level's click count each time checkIsSolved first sees the puzzle solved, so it
	 * sums moves across levels.
	 */
	public static int totalClickCount = 0;

	public static boolean isNewImage = true;
	
	public static int[] imageArray= { 
		R.drawable.image_001,
	};
	
	/**
	 * One level per image, because init picks the drawable at imageArray[level-1].
	 */
	public static int MAX_LEVEL = imageArray.length;

	private Resources res;

	public Drawable puzzleDrawable;

	private ImageView img;

	private String PREFS_NAME = "gameSettings";


	/**
	 * Pixel origin of the grid: draw adds it to cell positions, and grabTile and dropTile subtract
	 * it from touch points before dividing by the tile size.
	 */
	private int xpos;

	private int ypos;

	/**
	 * click grab position, used to hold tiles grabbed properly
	 */
	private int[] selected = new int[2];

	/**
	 * drop grab position
	 */
	private int[] to = new int[2];


	/**
	 * actual dragging position
	 */
	private int dragX = 0;
	private int dragY = 0;

	private boolean dragging = false;
	/**
	 * True from grabTile until the first dragTile call clears it.
	 */
	private boolean grab = false;

	/**
	 * displacement offset used for tile grabbing
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * Also the fallback for the stored HintLineWidth preference in init.
	 */
	private int strokeWidth = 2;

	/**
	 * Flips between 1 and 2 on every dropTile.
	 */
	private int hintBorderColor = 1;

	/**
	 * Drawn first as a solid line; strokePaint then draws the dashed pattern over it, giving a
	 * two-tone line when the colours differ.
	 */
	private Paint strokePaintBg;

	private Paint strokePaint;

	private PathEffect strokePathEffect;

	public PuzzleView(Context context) {
		super(context);
		init();
	}

	public PuzzleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * strokeWidth must be set before makeStrokeEffect, because the dash shape is sized from it.
	 * The new effect is a new object, so it has to be reapplied to strokePaint.
	 */
	public void setHintLinesWidth(int width) {
		strokePaintBg.setStrokeWidth(width);
		strokePaint.setStrokeWidth(width);
		strokeWidth = width;
		makeStrokeEffect();
		strokePaint.setPathEffect(strokePathEffect);
	}

	public float getHintLinesWidth(){
		return strokePaintBg.getStrokeWidth();
	}

	/**
	 * red selects the white/black two-tone hint lines
	 */
	public void setHintLinesColor(int color){

		if (color == Color.RED) {
			strokePaintBg.setColor(Color.WHITE);
			strokePaint.setColor(Color.BLACK);
		} else {
			strokePaintBg.setColor(color);
			strokePaint.setColor(color);
		}

	}

	public int getHintLinesColor(){
		// The paints differ only in the white/black mode, so this reports RED for it and matches
		// the argument setHintLinesColor accepts.
		return strokePaintBg.getColor() != strokePaint.getColor() ? Color.RED : strokePaintBg.getColor() ;
	}


	/**
	 * inits puzzleView's view related things
	 */
	public void init(){

		setFocusable(true);
		Context context = getContext();
		res = context.getResources();

		try{	
			// Levels are 1-based. If the lookup fails, puzzleDrawable stays null and onDraw draws
			// nothing.
			puzzleDrawable = res.getDrawable(imageArray[Puzzle.getContext().getLevel()-1]);
		}catch(Exception e){
			e.printStackTrace();
		}

		// Must come before strokePaint is built, since the new paint takes this effect.
		makeStrokeEffect();

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setPathEffect(strokePathEffect);
		strokePaint.setColor(Color.BLACK);

		strokePaintBg = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaintBg.setStyle(Paint.Style.STROKE);
		strokePaintBg.setColor(Color.WHITE);
		strokePaintBg.setStrokeWidth(strokeWidth);

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		// Stored values override the defaults, which are the current width of 2 and RED, the
		// two-tone mode. This call also gives strokePaint its width and rebuilt dash.
		setHintLinesWidth(settings.getInt("HintLineWidth", strokeWidth));
		setHintLinesColor(settings.getInt("HintLineColor", Color.RED));

	}

	private void makeStrokeEffect() {
		// Stamps the dash shape every strokeWidth*2 pixels along the line. For example, width 4
		// gives a 4 px mark repeated every 8 px.
		strokePathEffect = new PathDashPathEffect(makeStrokePathDash(), strokeWidth*2, 1.0f, PathDashPathEffect.Style.ROTATE);
	}

	/**
	 * Closed four-point outline in integer pixels; for width 4 it runs (0,0) → (2,2) → (4,2) →
	 * (4,0) → (0,0).
	 */
	private Path makeStrokePathDash() {
		Path p = new Path();
		p.moveTo(0, 0);
		p.lineTo(strokeWidth/2, strokeWidth/2);
		p.lineTo(strokeWidth, strokeWidth/2);
		p.lineTo(strokeWidth, 0);
		p.lineTo(0, 0);
		return p;
	}

	/**
	 * Each row of tiles is indexed by slot (GRID*y+x) and holds {source column, source row,
	 * visible flag}. Shuffling moves only the source columns, and every slot ends up visible.
	 */
	public static void shuffle() {
		L.d(L.LOGTAG,"view shuffled ++++++++++++++++++++++++++++++++++++++");
		// GRID must match the current level before the table is sized by it.
		initPartCount();
		int[][] tiles = new int[GRID*GRID][3];

		for(int x = 0 ; x < GRID ; x++) {
			for(int y = 0 ; y < GRID ; y++) {
				tiles[GRID*y+x][0] = x;
				tiles[GRID*y+x][1] = y;
				tiles[GRID*y+x][2] = 1;
			}
		}
		int tileCount = GRID*GRID;
		for(int x = 0 ; x < tileCount ; x++) {
			int[] tmp = new int[2];
			// getRandom returns 0..tileCount-x-1, so rnd+x stays within x..tileCount-1. Each slot
			// is swapped with itself or a later one.
			int rnd = getRandom(tileCount-x);
			//change side
			tmp[0] = tiles[x][0];
			tmp[1] = tiles[x][1];
			tiles[x][0] = tiles[rnd+x][0];
			tiles[x][1] = tiles[rnd+x][1];
			tiles[rnd+x][0] = tmp[0];
			tiles[rnd+x][1] = tmp[1];
		}
		Puzzle.getContext().setTiles(tiles);
	}

	private static int getRandom(int ceiling) {
		// Math.random() is in [0,1), so the result is 0 to ceiling-1; for ceiling 9 it is 0..8.
		return (int)(Math.random()*ceiling);
	}

	private void replace(int[] fromCell, int[] toCell) {
		int[][] tiles = Puzzle.getContext().getTiles();
		// Cell index from column and row; with GRID 3, cell (2,1) gives 2 + 1*3 = 5.
		int from = fromCell[0] + fromCell[1] * PuzzleView.GRID;
		int to = toCell[0] + toCell[1] * PuzzleView.GRID;
		//max value check
		if(to > PuzzleView.GRID*PuzzleView.GRID-1 || to < 0) {
			// A target index outside the table turns the move into a swap of the cell with itself,
			// so only its visible flag changes.
			to = from;
		}
		int[] tmp = new int[2];
		try{
			L.d("puzzleView.replace() - moving from:",from," to:",to);
			tmp[0] = tiles[from][0];
			tmp[1] = tiles[from][1];
			// Undoes the hiding done by setVisible in grabTile, so the grabbed cell is drawn in
			// the grid again.
			tiles[from][2] = 1;

			tiles[from][0] = tiles[to][0];
			tiles[from][1] = tiles[to][1];

			tiles[to][0] = tmp[0];
			tiles[to][1] = tmp[1];
		}catch(Exception e){
			L.e(L.LOGTAG,"failed moving from:"+from+" to:"+to);
			e.printStackTrace();
		}
	}

	/** Draws the resting tiles first, then the grabbed one on top. */
	@Override
	protected void onDraw(Canvas canvas) {
		if(puzzleDrawable != null) { 
			final int[][] tiles = Puzzle.getContext().getTiles();

			for(int x = 0;x < GRID; x++) {
				for(int y = 0 ; y < GRID; y++) {
					if(tiles[GRID*y+x][2] == 1)
						draw(canvas,tiles[GRID*y+x][2], tiles[GRID*y+x][0], tiles[GRID*y+x][1], x, y);
				}
			}
			for(int x = 0 ; x < GRID; x++) {
				for(int y = 0 ; y < GRID; y++) {
					if(tiles[GRID*y+x][2] == 0) draw(canvas,tiles[GRID*y+x][2], tiles[GRID*y+x][0], tiles[GRID*y+x][1], x, y);	
				}
			}
		}

	}

	public int getTileSize() {
		// The puzzle is a square as wide as the screen; for a width of 720 and GRID 3 each tile is
		// 240 px, and any remainder of the division is left unused.
		return SinContext.getContext(null).getScreenWidth() /GRID;
	}

	public void grabTile(float x, float y) {
		grab = true;
		dragX = (int)x;
		dragY = (int)y;
		int tSize = getTileSize();
		// Truncating division turns the touch point into a cell; with tiles of 240 px, x = 500
		// gives column 2.
		selected[0] = (int) (( x-xpos ) / tSize); 
		selected[1] = (int) (( y-ypos ) / tSize);
		// Remainder within the tile; dragTile subtracts it so the tile keeps its place under the
		// finger instead of jumping its corner to the touch point.
		offsetX = dragX % tSize;
		offsetY = dragY % tSize;
		// Sets the grabbed cell's flag to 0 so onDraw skips it in the grid pass and draws it at
		// the drag position instead.
		setVisible(selected);
		L.d("puzzleView.gragTile() - x:",x,",y:",y,",xpos:",xpos,",ypos:",ypos,",tSize:",tSize);
	}

	public void dragTile(float x, float y) {
		dragging = true;
		// For example, grabbing at x = 500 with 240 px tiles gives offsetX 20, so a move to x =
		// 600 puts the tile's left edge at 580.
		dragX = (int)x-offsetX;
		dragY = (int)y-offsetY;
		grab = false;
		invalidate();
	}

	public void dropTile(float x, float y) {
		dragging = false;
		dragX = (int)x;
		dragY = (int)y;
		int tSize = getTileSize();

		// Every drop counts as a move, even a drop back onto the same cell.
		Puzzle.getContext().setCurrentClickCount(Puzzle.getContext().getCurrentClickCount() + 1);

		to[0] = (int) (( x-xpos ) / tSize ); 
		to[1] = (int) (( y-ypos ) / tSize);

		// Swaps sources only; the puzzle is not checked here, that is left to checkIsSolved.
		replace(selected,to);
		invalidate();

		if (SinPreferenceManager.soundOn) {
			SoundUtils.getInstance().soundPoolPlay(getContext(), R.raw.puzzleswap);
		}

		dumpGrid();

		if(hintBorderColor == 1) {
			hintBorderColor = 2;
		} else {
			hintBorderColor = 1;
		}

	}


	private void draw(Canvas canvas,int visible, int sx, int sy, int dx, int dy) {
		int tSize = getTileSize();
		// Cell index currently holding image part (sx,sy), compared below with the cells holding
		// its neighbouring parts.
		int currentValue = getValueByCoordinates(sx,sy);
		canvas.save();
		int cx = xpos+dx*tSize;
		int cy = ypos+dy*tSize;
		boolean drawHintBorders = true;
		Rect rect = new Rect();
		// Flag 0 marks the grabbed tile: it is placed at the drag position and gets no hint lines.
		if(visible == 0) {
			cx = dragX;
			cy = dragY;
			drawHintBorders = false;
			rect.left = cx-20;
			rect.top = cy-20;
			rect.right = cx+tSize+20;
			rect.bottom = cy+tSize+20;
		}

		// Limits drawing to this one tile; the matching canvas.restore() below removes the clip
		// before the next tile.
		canvas.clipRect(cx, cy, cx+tSize, cy+tSize);

		// Shifts the full image so part (sx,sy) lands on the clip; with 240 px tiles, part (2,1)
		// drawn at the origin puts the image at (-480,-240).
		int xp = cx-sx*tSize;
		int yp = cy-sy*tSize;
		int puzzleSize = SinContext.getContext(null).getScreenWidth();
		puzzleDrawable.setBounds(xp, yp, xp+puzzleSize, yp+puzzleSize);
		img = new ImageView(getContext());
		img.setImageDrawable(puzzleDrawable);
		img.draw(canvas);


		if (!drawHintBorders) { // do this if we're drawing the grabbed tile

			int i = grab ? 60 : 40;
			rect.left = cx-i;
			rect.top = cy-i;
			rect.right = cx+tSize+i;
			rect.bottom = cy+tSize+i;
		}
		
		// interdict hint drawing when solved
		if(SinPreferenceManager.hintOn && !isSolved()) {
			// Top edge: drawn unless the cell holding the part above is exactly GRID cells
			// earlier. With GRID 3, part (1,1) in cell 4 needs part (1,0) in cell 1.
			if(sy-1 > -1) {
				if(drawHintBorders && currentValue - GRID != getValueByCoordinates(sx, sy-1) ) {
					canvas.drawLine(cx, cy, cx + tSize, cy, strokePaintBg);
					// Solid background pass first, then the dashed pass on top.
					canvas.drawLine(cx, cy, cx + tSize, cy, strokePaint);
				}																			
			} else{
				// Parts on the image's outer edge always get the line while hints are shown.
				if(drawHintBorders) {
					canvas.drawLine(cx, cy, cx + tSize, cy, strokePaintBg);
					canvas.drawLine(cx, cy, cx + tSize, cy, strokePaint);
				}
			}

			if(sx+1 < GRID) {
				// Right edge: drawn unless the part to the right sits in the next cell index.
				if(drawHintBorders && currentValue + 1 != getValueByCoordinates(sx+1, sy)) {
					canvas.drawLine(cx + tSize, cy, cx + tSize, cy + tSize, strokePaintBg);
					canvas.drawLine(cx + tSize, cy, cx + tSize, cy + tSize, strokePaint);			
				}
			} else {
				if(drawHintBorders) {
					canvas.drawLine(cx + tSize, cy, cx + tSize, cy + tSize, strokePaintBg);
					canvas.drawLine(cx + tSize, cy, cx + tSize, cy + tSize, strokePaint);
				}
			}

			if(sy+1 < GRID) {
				// Bottom edge: drawn unless the part below sits GRID cells later.
				if(drawHintBorders && GRID + currentValue != getValueByCoordinates(sx, sy+1)) {
					canvas.drawLine(cx + tSize, cy + tSize, cx, cy + tSize, strokePaintBg);
					canvas.drawLine(cx + tSize, cy + tSize, cx, cy + tSize, strokePaint);
				}
			} else {
				if(drawHintBorders){
					canvas.drawLine(cx + tSize, cy + tSize, cx, cy + tSize, strokePaintBg);
					canvas.drawLine(cx + tSize, cy + tSize, cx, cy + tSize, strokePaint);
				}
			}

			if(sx-1 > -1) {
				// Left edge: drawn unless the part to the left sits in the previous cell index.
				if(drawHintBorders && currentValue - 1 != getValueByCoordinates(sx-1, sy)) {
					canvas.drawLine(cx, cy + tSize, cx, cy, strokePaintBg);
					canvas.drawLine(cx, cy + tSize, cx, cy, strokePaint);
				}
			} else {
				if(drawHintBorders) {
					canvas.drawLine(cx, cy + tSize, cx, cy, strokePaintBg);
					canvas.drawLine(cx, cy + tSize, cx, cy, strokePaint);
				}
			}
		}

		canvas.restore();

	}

	/**
	 * Linear search over the table for the cell showing part (x,y); if none matches it returns 0,
	 * the same as cell 0.
	 */
	private int getValueByCoordinates(int x, int y) {
		int value = 0;
		int[][] tiles = Puzzle.getContext().getTiles();
		for(int i=0; i < GRID * GRID; i++) {
			if(tiles[i][0] == x && tiles[i][1] == y)
			{
				value = i;
				break;
			}
		}//end for

		return value;
	}

	/**
	 * Counts cells that show their own part and are not grabbed; the puzzle is solved when this
	 * reaches GRID*GRID.
	 */
	private int getInorder() {
		int result = 0;
		int[][] tiles = Puzzle.getContext().getTiles();
		for(int x = 0 ; x < GRID ; x++) {
			for(int y = 0 ; y < GRID ; y++) {
				if(tiles[GRID*y+x][0] == x && tiles[GRID*y+x][1] == y && tiles[GRID*y+x][2] == 1) result++;
			}
		}
		return result;
	}


	/**
	 * Hides only the given cell and makes every other cell visible; an off-grid cell leaves all of
	 * them visible.
	 */
	public void setVisible(int[] selected) {
		int x1 = selected[0], y1 = selected[1];
		int[][] tiles = Puzzle.getContext().getTiles();

		for(int x = 0; x < GRID; x++) {
			for(int y = 0; y < GRID; y++) {
				if(x1 == x && y1 == y) {
					tiles[GRID*y+x][2]=0;
				} else {
					tiles[GRID*y+x][2]=1;
				}
			}

		}

		Puzzle.getContext().setTiles(tiles);
	}

	public boolean checkIsSolved() {
		boolean result;
		// Once finished it returns early, so the level's clicks are added to totalClickCount only
		// once.
		if(Puzzle.getContext().isFinished) {
			result = true;
			L.d("checkIsSolved()- isFinished:true - returning");
		} else {
			if(getInorder() == GRID*GRID) {
				totalClickCount += Puzzle.getContext().getCurrentClickCount();
				L.d("checkIsSolved()- making isFinished True");
				Puzzle.getContext().isFinished = true;	
				result = true;
			} else {
				result = false;
			}
		}

		return result;
	}

	public boolean isSolved() {
		return Puzzle.getContext().isFinished;
	}

	public static void initPartCount() {
		int level = Puzzle.getContext().getLevel();
		// Maps the level to the grid size; CONTEST and NORMAL share thresholds, e.g. level 8 gives
		// 5. Any other mode leaves GRID unchanged.
		switch (PuzzlePreferenceManager.gameMode) {
		case CONTEST:
			if(level <= 2)							GRID = 3;	
			if(level > 2 && level <= 7)				GRID = 4;	
			if(level > 7 && level <= 25)			GRID = 5;
			if(level > 25)							GRID = 6;																			
			break;
		case KID:
			if(level <= 10)							GRID = 3;	
			if(level > 10)							GRID = 4;	
			break;
		case NORMAL:
			if(level <= 2) 							GRID = 3;

			if(level > 2 && level <= 7)				GRID = 4;

			if(level > 7 && level <= 25)			GRID = 5;
			if(level > 25)							GRID = 6;
			break;
		}
	}

	/**
	 * Replaces the image only; no redraw is requested here.
	 */
	public void setPuzzleDrawable(Drawable puzzleDrawable) {
		this.puzzleDrawable = puzzleDrawable;
	}
	
	private void dumpGrid() {
		Puzzle.getContext().getTiles();
	}
}
