/*
 * Arranges Tile children, kept as a doubly linked chain from firstTile to lastTile, into a grid
 * that fills rows left to right, and lets the user reorder them by long-press dragging.
 * layoutTiles gives each tile a targetPoint from its measured size; onMeasure, onLayout, addTile
 * and the drag handlers call it and then move the tiles to those points. The view is its own
 * touch, click and long-click listener, and onTouch stores the touch position that onClick and
 * onLongClick then read. A long click replaces the touched tile in the chain with a same-sized
 * ghost, moves shift the ghost through the chain, and release or cancel puts the dragged tile back
 * in the ghost's place and sets configChanged. getListOfTiles turns the chain order into
 * TileSaveType values.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.briratec.app.android.R;
import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.features.journal.JournalTile;
import com.briratec.app.android.fragments.TilesFragment;
import com.briratec.app.android.listeners.OnDeviceUpdatedListener;
import com.briratec.app.util.PeripheralUtil;

import java.util.ArrayList;
import java.util.List;

public class DraggableTileView extends ViewGroup implements View.OnTouchListener, View.OnLongClickListener, View.OnClickListener {
	
	public enum TileSaveType {
		TILE_CONTENT_STEPS,
		TILE_CONTENT_STAIRS,
		TILE_CONTENT_TIME,
		TILE_CONTENT_DISTANCE,
		TILE_CONTENT_CALORIES,
		TILE_CONTENT_SLEEP,
		
		TILE_CONTENT_LEADERBOARD,
		TILE_CONTENT_CHAT,
		TILE_CONTENT_PLAY,
		TILE_CONTENT_MYLAND,
		
		TILE_CONTENT_NUM,
		
		TILE_CONTENT_WALGREENS,
		TILE_CONTENT_STORE,
		TILE_CONTENT_HEARTRATE,
		TILE_CONTENT_STRESS,
		TILE_CONTENT_HEALTH_STATUS,
		TILE_CONTENT_CUSTOMER_SUPPORT,
		TILE_CONTENT_JOURNAL_PAIN,
		TILE_CONTENT_JOURNAL_ANXIETY,
		TILE_CONTENT_JOURNAL_SLEEP_QUALITY;
		
		/**
		 * Scans the constants comparing names without case, so "tile_content_chat" gives
		 * TILE_CONTENT_CHAT; an unknown name, or null, which equalsIgnoreCase never matches,
		 * returns null.
		 */
		public static TileSaveType getTileSaveTypeFromName(String name) {
    		for (TileSaveType type: TileSaveType.values()) {
    			if (type.name().equalsIgnoreCase(name)) {
    				return type;
    			}
    		}
    		return null;
    	}
	}
	
	/**
	 * Head of the chain that every walk starts from; tiles reach each other only through next and
	 * previous, not through child view order.
	 */
	public Tile firstTile;
	/**
	 * Tail of the chain: addTile appends after it and onMeasure takes the total height from it.
	 */
	private Tile lastTile;
	/**
	 * Non-null only from a long click that found a tile until release or cancel; while set, the
	 * dragged tile is unlinked and ghostTile holds its slot in the chain.
	 */
	private Tile draggedTile;
	private Tile ghostTile;
	/**
	 * Written on every touch event and read by onClick, onLongClick and the drag code, because the
	 * click callbacks get no coordinates.
	 */
	private int clickX;
	private int clickY;
	private TilesFragment.FragmentLauncher fragmentLauncher;
	private GradientDrawable shadowGradient;
	/**
	 * Set after a drop changes the order; only setConfigChanged clears it.
	 */
	private boolean configChanged = false;
	
	public DraggableTileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
		setOnLongClickListener(this);
		setOnClickListener(this);
		setBackgroundColor(0);
		setShadow();
	}
	
	public void setFragmentLauncher(TilesFragment.FragmentLauncher fragmentLauncher) {
		this.fragmentLauncher = fragmentLauncher;
	} 
	
	/**
	 * Padding is 2% of the width except in one build flavor, where it is 0. Example: width 1000
	 * gives padding 20, betweenPadding 10 and available 470, so a size 1 tile is capped at 470
	 * wide, a size 2 tile at 2*470+20 = 960, and both at 470 high; layoutTiles then packs them
	 * with maxX 980.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int padding;
		switch (BuildConfig.FLAVOR) {
			case "acer":
				padding = 0;
				break;
			default:
				padding = (int) (parentWidth * 0.02);
		}
		int betweenPadding = (int) Math.ceil((double) padding / 2);
		int available = parentWidth / 2 - (padding + betweenPadding);
		for (Tile walker = firstTile; walker != null; walker = walker.next) {				
			int xMeasure = MeasureSpec.makeMeasureSpec(walker.size * available + (walker.size - 1) * padding, MeasureSpec.AT_MOST);
			int yMeasure = MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST);
			walker.measure(xMeasure, yMeasure);
		}
		if (firstTile != null) {
			layoutTiles(parentWidth - padding, padding);
		}

		int yTotal = 0;
		if (lastTile != null) {
			// The last tile in the chain is also the lowest one, since layoutTiles only moves y
			// downward, so its bottom plus padding is the content height; with no tiles the height
			// is 0.
			yTotal = lastTile.targetPoint.y + lastTile.getMeasuredHeight() + padding;
		}
		setMeasuredDimension(parentWidth, yTotal);
	}

	/**
	 * The padding is also stored with setPadding, so addTile and the drag code, which read
	 * getPaddingLeft and getPaddingRight, use the same 2% value as onMeasure.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Tile walker = firstTile;
		int padding;
		switch (BuildConfig.FLAVOR) {
			case "acer":
				padding = 0;
				break;
			default:
				padding = (int) (getWidth() * 0.02);
		}
		
		setPadding(padding, padding, padding, padding);
		while (walker != null) {
			layoutTiles(getWidth() - padding, padding);
			// Each tile is placed at the targetPoint just computed, sized by its last measurement,
			// before the animation step runs on it.
			walker.layout(walker.targetPoint.x, walker.targetPoint.y, walker.targetPoint.x
					+ walker.getMeasuredWidth(), walker.targetPoint.y + walker.getMeasuredHeight());
			walker.updatePositionsWithAnimations(true);
			walker = walker.next;
		}
	}
	
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		Tile tile = firstTile;
		while (tile != null) {
			// Draws a 2 pixel strip under each tile's bottom edge, fading from the shadow color at
			// the top to transparent.
			shadowGradient.setBounds(tile.getLeft(), tile.getBottom(), tile.getRight(), tile.getBottom() + 2);
			shadowGradient.draw(c);
			tile = tile.next;
		}
	}
	
	private void setShadow() {
		// Called once from the constructor; onDraw relies on the drawable existing.
		shadowGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
				new int[] {getResources().getColor(R.color.shadow), getResources().getColor(android.R.color.transparent)});
	}
	
	// Adds the given Tile at the end of the current list
	public void addTile(Tile t) {
		// The tile becomes a child before it is linked, then is appended after the old tail, or
		// becomes both head and tail when the chain is empty.
		addView(t);
		if (firstTile == null) {
			firstTile = t;
		} else {
			t.insertAfterTile(lastTile);
		}
		lastTile = t;
		layoutTiles(getWidth() - getPaddingRight(), getPaddingLeft());
		// Only the new tile is positioned here, with false passed to its animation flag; the other
		// tiles keep their points because appending never moves them.
		t.updatePositionsWithAnimations(false);
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Masking drops the pointer index bits so the switch sees only the action code.
		int action = event.getAction();
		// Save current touch location
		clickX = (int) event.getX();
		clickY = (int) event.getY();
		switch (action & MotionEvent.ACTION_MASK) {
			// If we're actively dragging something, we want to move the ghost tile and rearrange the layout
			case MotionEvent.ACTION_MOVE:
				if (draggedTile != null) {
					// The dragged tile is laid out directly, centred on the finger, without
					// touching its targetPoint; it is out of the chain, so layoutTiles never moves
					// it.
					draggedTile.layout(clickX - draggedTile.getWidth() / 2, clickY - draggedTile.getHeight() / 2, clickX + draggedTile.getWidth() / 2,
							clickY + draggedTile.getHeight() / 2);
					
					// Find out which tile we're dragging over
					Tile targetTile = tileAtLocation(clickX, clickY);
					// If it's a new tile, we have to move the ghost tile, and our surroundings
					if (targetTile != ghostTile && targetTile != null) {		
						// Adjust which other Tile is taking the ghost's place if the size of the ghost tile is larger than 1
						if (ghostTile.size == 2) {
							// If the target is in the right column
							if (targetTile.targetPoint.x > getWidth() / 2.0) {
								// A double ghost entering a right column tile that lies after it
								// aims at the tile before that one, and entering a left column
								// tile before it (below) aims at the tile after it, when that
								// neighbour exists.
								if (targetTile.comesAfterTile(ghostTile) && (targetTile.previous != null)) {
									targetTile = targetTile.previous;
								}
							} else {
								if ((!targetTile.comesAfterTile(ghostTile)) && (targetTile.next != null)) {
									targetTile = targetTile.next;
								}
							}
						}
						
						// Outside one build flavor, when the target is a double tile that is not
						// the tail, the ghost's column neighbour is first moved onto the target,
						// then the ghost itself.
						if(!"acer".equals(BuildConfig.FLAVOR)) {
						// When the target is also a double tile, first move the ghost's neighbour onto the target
						if(targetTile.size==2 && lastTile!=targetTile) {
								
									// moveGhostTileTo always works on the ghostTile field, so the
									// field is pointed at the neighbour for the first move and
									// restored from tempGhost afterwards.
									Tile tempGhost = ghostTile; 
									
									// Pick the neighbour depending on which column the ghost is in
									if(ghostTile.targetPoint.x > (getWidth()/2.0)) {
										// A ghost in the right column uses its previous tile and
										// one in the left column uses its next, unless that
										// neighbour is the target; then the field stays on the
										// ghost.
										if(ghostTile.previous != targetTile) {
											ghostTile = ghostTile.previous;	
										}
									} else {
										if(ghostTile.next != targetTile) {
											ghostTile = ghostTile.next;										
										}
									}
									
									// At either end of the chain the neighbour is null, and the
									// first move is skipped.
									if(ghostTile!=null){
										moveGhostTileTo(targetTile);
									}
									
									ghostTile = tempGhost;
								}
						}
						// Move the ghost, the other tiles shift around it
						moveGhostTileTo(targetTile);		
						
						// Relayout and animation run only when the target changes, while
						// invalidate runs on every move so the dragged tile and the shadows are
						// redrawn.
						layoutTiles(getWidth() - getPaddingRight(), getPaddingLeft());
						updateTileLocationsWithAnimations();
					}
					invalidate();
				}
				break;
				// After we release (or the gesture is cancelled), place the dragged tile where the ghost is, remove the ghost, and stop dragging.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (draggedTile != null) {
					// The dragged tile takes the ghost's slot; the end pointers are switched if
					// the ghost was the head or tail, and both drag fields are cleared so the next
					// long click can start a drag.
					draggedTile.insertAfterTile(ghostTile);
					ghostTile.removeTile();
					firstTile = ghostTile == firstTile ? draggedTile : firstTile;
					lastTile = ghostTile == lastTile ? draggedTile : lastTile;
					ghostTile = null;
					draggedTile = null;
					layoutTiles(getWidth() - getPaddingRight(), getPaddingLeft());
					updateTileLocationsWithAnimations();
					// Lets the parent intercept touches again, undoing the request made when the
					// drag started.
					this.getParent().requestDisallowInterceptTouchEvent(false);
					// A new order can change the row layout and so the measured height, which
					// needs a fresh measure pass.
					this.requestLayout();
					configChanged = true;
				}
				break;
		}
		// True while a drag is active consumes the event; false lets the view's own touch handling
		// run, which is what fires onClick and onLongClick.
		return (draggedTile != null);
	}
	
	@Override
	public void onClick(View v) {
		// Uses the position stored by onTouch, which runs before the view's click detection for
		// the same gesture.
		Tile tile = tileAtLocation(clickX, clickY);
		if (tile != null) {
			tile.onClick(fragmentLauncher);
		}
	}
	
	@Override
	public boolean onLongClick(View view) {
		// A drag starts only when none is active and a tile lies under the stored touch point;
		// otherwise false is returned and the long click is not consumed.
		if (draggedTile == null) {
			draggedTile = tileAtLocation(clickX, clickY);
			if (draggedTile != null) {			
				// The ghost is never added as a child, so it takes space in the layout without
				// being drawn.
				ghostTile = new Tile(getContext(), null, draggedTile.size);
				int width = MeasureSpec.makeMeasureSpec(draggedTile.getWidth(), MeasureSpec.UNSPECIFIED);
				int height = MeasureSpec.makeMeasureSpec(draggedTile.getHeight(), MeasureSpec.UNSPECIFIED);
				// Measured to the dragged tile's current size so layoutTiles, which reads measured
				// sizes, gives it the same space.
				ghostTile.measure(width, height);
				// Linking the ghost after the dragged tile before unlinking that tile puts the
				// ghost in exactly the dragged tile's slot.
				ghostTile.insertAfterTile(draggedTile);
				draggedTile.removeTile();
				if (draggedTile == lastTile) {
					lastTile = ghostTile;
				}
				if (draggedTile == firstTile) {
					firstTile = ghostTile;
				}
				layoutTiles(getWidth() - getPaddingRight(), getPaddingLeft());
				updateTileLocationsWithAnimations();
				// Stops a parent, such as a scrolling container, from taking the following move
				// events away from the drag.
				this.getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The head and tail are fixed first because they read ghostTile.next and ghostTile.previous,
	 * which the unlink below changes. Example: if the ghost is the head, its next tile becomes the
	 * new head before the ghost is relinked beside the target on the side chosen by
	 * comesAfterTile.
	 */
	private void moveGhostTileTo(Tile targetTile) {
		if (targetTile == firstTile) {
			firstTile = ghostTile;
		} else if (ghostTile == firstTile) {
			firstTile = ghostTile.next;
		}
		
		if (ghostTile == lastTile) {
			lastTile = ghostTile.previous;
		} else if (targetTile == lastTile) {
			lastTile = ghostTile;
		}

		if (ghostTile.comesAfterTile(targetTile)) {
			ghostTile.removeTile();
			ghostTile.insertAfterTile(targetTile);
		} else {
			ghostTile.removeTile();
			ghostTile.insertBeforeTile(targetTile);
		}
	}
	
	/**
	 * Returns the first tile in chain order whose containsPoint matches the stored clickX and
	 * clickY, which every caller passes as x and y, or null when none does.
	 */
	private Tile tileAtLocation(int x, int y) {
		Tile retval = firstTile;
		while (retval != null) {
			if (retval.containsPoint(clickX, clickY)) {
				break;
			}
			retval = retval.next;
		}
		return retval;
	}
	
	// Update the locations of all of the tiles in our list
	private void updateTileLocationsWithAnimations() {
		Tile walker = firstTile;
		while (walker != null) {
			walker.updatePositionsWithAnimations(true);
			walker = walker.next;
		}
	}
	
	// Returns a list of Tile content types based off what Tiles exist in the current list
	public List<TileSaveType> getListOfTiles() {
		Tile walker = firstTile;
		List<TileSaveType> retval = new ArrayList<TileSaveType>();
		while (walker != null) {
			// Progress and journal tiles map by their category or type, other tiles by class; a
			// tile matching none of the checks, or a category without a case, adds nothing, so the
			// list can be shorter than the chain.
			if (walker instanceof ActivityProgressTile) {
				switch (((ActivityProgressTile) walker).currentCategory) {
					case STEP:
						retval.add(TileSaveType.TILE_CONTENT_STEPS);
						break;
					case STAIR: 
						retval.add(TileSaveType.TILE_CONTENT_STAIRS);
						break;
					case DISTANCE:
						retval.add(TileSaveType.TILE_CONTENT_DISTANCE);
						break;
					case ACTIVITY_MINUTES:
						retval.add(TileSaveType.TILE_CONTENT_TIME);
						break;
					case CALORIE:
						retval.add(TileSaveType.TILE_CONTENT_CALORIES);
						break;
					case SLEEP:
						retval.add(TileSaveType.TILE_CONTENT_SLEEP);
						break;
				}
			}
			else if (walker instanceof LeaderboardTile) {
				retval.add(TileSaveType.TILE_CONTENT_LEADERBOARD);
			}
			else if (walker instanceof DeviceTile) {
				retval.add(TileSaveType.TILE_CONTENT_PLAY);
			}
			else if (walker instanceof ChatTile) {
				retval.add(TileSaveType.TILE_CONTENT_CHAT);
			}
			else if (walker instanceof MyLandTile) {
				retval.add(TileSaveType.TILE_CONTENT_MYLAND);
			}
			else if (walker instanceof WalgreensTile) {
				retval.add(TileSaveType.TILE_CONTENT_WALGREENS);
			}
			else if (walker instanceof StoreTile) {
				retval.add(TileSaveType.TILE_CONTENT_STORE);
			}
			else if (walker instanceof HeartrateTile) {
				retval.add(TileSaveType.TILE_CONTENT_HEARTRATE);
			}
			else if (walker instanceof CustomerSupportTile) {
				retval.add(TileSaveType.TILE_CONTENT_CUSTOMER_SUPPORT);
			}
			else if (walker instanceof JournalTile) {
				switch (((JournalTile) walker).getType()) {
					case PAIN:
						retval.add(TileSaveType.TILE_CONTENT_JOURNAL_PAIN);
						break;
					case ANXIETY:
						retval.add(TileSaveType.TILE_CONTENT_JOURNAL_ANXIETY);
						break;
					case SLEEP:
						retval.add(TileSaveType.TILE_CONTENT_JOURNAL_SLEEP_QUALITY);
						break;
				}
			}

			walker = walker.next;
		}
		return retval;
	}
	
	/**
	 * Fills rows from the left: after placing a tile, x moves past it plus padding, and if the
	 * next tile would end beyond maxX it wraps to x = padding and y grows by the current tile's
	 * height plus padding. With width 1000, two 470-wide tiles sit at x 20 and 510, and a third
	 * wraps since 1000+470 > 980. Tiles must be measured first.
	 */
	private void layoutTiles(int maxX, int padding) {
		Tile walker = firstTile;
		int x = padding;
		int y = padding;
		while (walker != null) {
			walker.targetPoint = new Point(x, y);
			if (walker.next != null) {
				x = walker.targetPoint.x + walker.getMeasuredWidth() + padding;
				if (x + walker.next.getMeasuredWidth() > maxX) {
					x = padding;
					y += walker.getMeasuredHeight() + padding;
				}
			}
			walker = walker.next;
		}
	}
	
	/**
	 * Returns the first tile whose class fits the type, or null. Progress and journal tiles match
	 * on class alone, so TILE_CONTENT_STAIRS returns the first ActivityProgressTile whatever its
	 * category; types not listed here never match.
	 */
	public Tile getTileFromType(TileSaveType type) {
		Tile walker = firstTile;
		while (walker != null) {
			if (((walker instanceof ActivityProgressTile) && ((type == TileSaveType.TILE_CONTENT_STEPS)
					|| (type == TileSaveType.TILE_CONTENT_CALORIES)
					|| (type == TileSaveType.TILE_CONTENT_STAIRS)
					|| (type == TileSaveType.TILE_CONTENT_DISTANCE)
					|| (type == TileSaveType.TILE_CONTENT_TIME)))
					|| ((walker instanceof LeaderboardTile) && (type == TileSaveType.TILE_CONTENT_LEADERBOARD))
					|| ((walker instanceof DeviceTile) && (type == TileSaveType.TILE_CONTENT_PLAY)) 
					|| ((walker instanceof ChatTile) && (type == TileSaveType.TILE_CONTENT_CHAT))
					|| ((walker instanceof WalgreensTile) && (type == TileSaveType.TILE_CONTENT_WALGREENS))
					|| ((walker instanceof StoreTile) && (type == TileSaveType.TILE_CONTENT_STORE))
					|| ((walker instanceof HeartrateTile) && (type == TileSaveType.TILE_CONTENT_HEARTRATE))
					|| ((walker instanceof JournalTile) && ((type == TileSaveType.TILE_CONTENT_JOURNAL_PAIN)
					|| (type == TileSaveType.TILE_CONTENT_JOURNAL_ANXIETY) || (type == TileSaveType.TILE_CONTENT_JOURNAL_SLEEP_QUALITY)))
					){
				return walker;
			}
			walker = walker.next;
		}
		return null;
	}

	/**
	 * Forwards the device to each tile implementing OnDeviceUpdatedListener, in chain order.
	 */
	public void updateDevice(PeripheralUtil.Device device) {
		Tile walker = firstTile;
		while (walker != null) {
			if (walker instanceof OnDeviceUpdatedListener) {
				((OnDeviceUpdatedListener) walker).onDeviceUpdated(device);
			}
			walker = walker.next;
		}
	}

	/**
	 * Only the first matching tile is removed. The head and tail are read from its links before
	 * removeTile unlinks it, then it is removed as a child view too.
	 */
	public void removeTileIfExists(TileSaveType type) {
		Tile tile = getTileFromType(type);
		if (tile != null) {
			firstTile = tile == firstTile ? tile.next : firstTile;
			lastTile = tile == lastTile ? tile.previous : lastTile;
			tile.removeTile();
			this.removeView(tile);
		}
	}

	@Override
	public void removeAllViews() {
		super.removeAllViews();
		firstTile = null;
		lastTile = null;
		draggedTile = null;
		ghostTile = null;
	}

	/**
	 * Tells whether a drop has happened since configChanged was last cleared.
	 */
	public boolean isConfigChanged() {
		return configChanged;
	}

	public void setConfigChanged(boolean configChanged) {
		this.configChanged = configChanged;
	}
	
}
