/*
 * Runs one crossword puzzle screen. onCreate loads the puzzle chosen by the pack and puzzle
 * indexes in the launching intent and wires the grid view, the clue list and the word buttons.
 * onResume then picks the on-screen keyboard and shows or hides it. Most widgets are held in
 * static fields, so static helpers such as showSmallKeyboard, hideSmallKeyboard and setTitleText
 * can be called from elsewhere, but they only work after onCreate and onResume have filled those
 * fields. Clue list taps and grid selections stay in step through each clue's selected flag and a
 * refresh of both clue adapters. onPause stores the answers, writes a cache copy and reports the
 * time played.
 */
package com.fenvidex.crossword.grid;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;
import java.util.Set;

/**
 * Activity to play crosswords.
 */
public class CrosswordActivity extends BaseCrosswordActivity implements
		AdapterView.OnItemClickListener, PackSelectListener {

	public static TextView titleView;
	public static ListView clueListView;
	public static SmallKeyboard smallKeyboard;	
	public static CrosswordGrid puzzle;
	/**
	 * keyboardHidden and hasHardwareKeyboard are written only by updateKeyboardFlags.
	 * skipOrientationReset stops onResume from hiding the keyboard in landscape and is cleared
	 * once a resume happens in portrait.
	 */
	public static boolean keyboardHidden;
	public static boolean hasHardwareKeyboard = false;
	public static boolean skipOrientationReset = false;

	/**
	 * Start of the current play session. It is reset in each onResume, so onPause reports only the
	 * time since the latest resume.
	 */
	long startTimeMillis = System.currentTimeMillis();
	protected static CrosswordView crosswordView; 
	/**
	 * Number of the clue last picked from the list. onItemClick compares against it to tell a
	 * repeat tap from a new one, and it stays empty until the first pick.
	 */
	private String lastClueKey = "";
	private static LinearLayout keyboardContainer;


	/**
	 * Does nothing when there is no keyboard or it is already gone. Otherwise it also asks the
	 * grid view and the container to lay out again so the grid can take the freed space.
	 * crosswordView must already be set.
	 */
	public static void hideSmallKeyboard() {
		if (smallKeyboard != null && smallKeyboard.getVisibility() != View.GONE) {			
			smallKeyboard.setVisibility(View.GONE);
			smallKeyboard.requestLayout();			
			crosswordView.requestLayout();
			if (keyboardContainer != null) {
				keyboardContainer.requestLayout();
			}
		}
	}

	/**
	 * Hides the keyboard found earlier, then returns the keyboard view that matches keyboardType.
	 * custom1 and custom2 pick their own layouts and any other value picks the default one. The
	 * result is null if the layout has no view with that id.
	 */
	private SmallKeyboard getKeyboardForLayout() {
		if (smallKeyboard != null) {
			smallKeyboard.setVisibility(View.GONE);
		}
		int layoutName = ResId.smallKeyboard;	
		if (keyboardType.equals("custom1")) {
			layoutName = ResId.smallKeyboardCustom1;
		} else if (keyboardType.equals("custom2")) {
			layoutName = ResId.smallKeyboardCustom2;
		}
		return findViewById(layoutName);
	}		

	public static void setTitleText(String text) {
		// The title is sized to four lines of its font: with top at -20 and bottom at 5, one line
		// is 25 pixels, so the height becomes 100.
		Paint.FontMetrics fm = titleView.getPaint().getFontMetrics();
		int lineWidth = (int) (fm.bottom - fm.top);
		titleView.setText(text);
		titleView.setHeight(4 * lineWidth);
		titleView.invalidate();		
	}	

	/**
	 * Order matters here. hideKeyboard overrides everything; otherwise a QWERTY configuration
	 * counts as a hardware keyboard except in the bb flavor, and forceSoftKeyboard finally
	 * overrides that result. keyboardHidden is true when a hardware keyboard is exposed and false
	 * when it is closed. With no hardware keyboard and no forcing, keyboardHidden keeps its
	 * previous value.
	 */
	public static Configuration updateKeyboardFlags() {	
		Configuration config = Resources.getSystem().getConfiguration();
		if (hideKeyboard) {
			hasHardwareKeyboard = true;
			keyboardHidden = true;
		} else {
			if (config.keyboard == Configuration.KEYBOARD_QWERTY) {
				if (AppConfig.flavor.equals("bb")) { 
					hasHardwareKeyboard = false;
				} else {
					hasHardwareKeyboard = true;
				}
			} else {
				hasHardwareKeyboard = false;
			}
			if (hasHardwareKeyboard) { 
				if (config.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
					keyboardHidden = true; // hardware keyboard open
				} else {
					keyboardHidden = false; // or closed
				}
			}
			
			if (forceSoftKeyboard) {
				hasHardwareKeyboard = false;
				keyboardHidden = false;
			}
		}

		return config;			
	}

	/**
	 * messageType 4 gets only an OK button. Every other value also offers Show Errors, which
	 * reveals the solution in the grid. The caller passes the puzzle's play state as the type.
	 */
	private void showErrorDialog(String message, int messageType) {
		// Put up a dialog with a message and an ok button that canels the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (messageType == 4) {
			builder.setMessage(message)
			.setCancelable(true)
			.setNegativeButton("OK",
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});			
		} else {
			builder.setMessage(message).setCancelable(true).setNegativeButton(
					"OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).setPositiveButton("Show Errors",
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							crosswordView.revealSolution();
						}
					});

		}
		AlertDialog alert = builder.create();
		alert.show();
	}

	public static void showSmallKeyboard() {		
		if (smallKeyboard != null && smallKeyboard.getVisibility() != View.VISIBLE) {
			smallKeyboard.setVisibility(View.VISIBLE);
			smallKeyboard.postInvalidate();
			smallKeyboard.requestLayout();			
			crosswordView.requestLayout();			
			if (keyboardContainer != null) {
				keyboardContainer.requestLayout();
			}
		}
	}

	@Override
	public void onPackSelected(int position, String clue, boolean across) {

		// Ignored when the layout has no clue list or the list is invisible.
		if (clueListView == null || clueListView.getVisibility() == View.INVISIBLE) {
			return;
		}				


		// Now select that clue in the clue list
		for (Clue c : puzzle.clueEntries) {
			// Entries that match both the number and the direction are marked selected and all
			// others are cleared, so the list highlights only the chosen clue.
			if (c.direction.equals("ACROSS") && across && c.number.equals(clue)) {
				c.selected = true;						
			} else if (c.direction.equals("DOWN") && !across && c.number.equals(clue)) {
				c.selected = true;						
			} else {
				c.selected = false;						
			}			
		}

		// The index key joins position and direction; for example, position 5 across gives
		// 5ACROSS. The key must be present in clueIndexMap, because the looked-up value is unboxed
		// to int.
		String cluestr = "";
		if (across) {
			cluestr = position + "ACROSS";
		} else {
			cluestr = position + "DOWN";
		}

		puzzle.acrossClueView.notifyDataSetChanged();						
		puzzle.downClueView.notifyDataSetChanged();

		int index = puzzle.clueIndexMap.get(cluestr);
		clueListView.setSelection(index);

		clueListView.postInvalidate();								


	}


	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			String action = intent.getStringExtra("result");
			// A show-inapp result opens the full version's store page. Outside the azp flavor the
			// intent is limited to the Play Store app, and a missing handler is silently ignored.
			if (action != null && action.equals("show-inapp")) {
				try {
					final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					marketIntent.setData(AppConfig.fullStoreUri);

					if (!AppConfig.isAzpFlavor()) {
						marketIntent.setPackage("com.android.vending");						
					}

					startActivity(marketIntent);
				} catch (final ActivityNotFoundException e) {
					// It doesn't matter
				}
			}
		}
		// Set after every returned result, whatever the result code.
		navigatingToPuzzles = true;

	}

	@Override
	public void onBackPressed() {
		// In landscape with the keyboard showing, back ends the pinch view in the grid instead of
		// leaving; otherwise the activity finishes. Orientation is read from the system resources
		// configuration.
		if (Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			if (smallKeyboard.getVisibility() != View.GONE) {			
				crosswordView.finishPinch(null);								
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	/**
	 * Opens the clue screen without passing pack or puzzle extras, unlike the Clues menu item.
	 */
	public void onClick(View v) {
		Intent intent = new Intent(this, ClueActivity.class);
		startActivity(intent);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Fills in preference defaults without overwriting stored values. loadPreferences runs
		// here only while prefsLoaded is false.
		PreferenceManager.setDefaultValues(this, PreferenceIds.preferencesXml, false);
		if (!prefsLoaded) {
			loadPreferences();			
		}

		setContentView(LayoutIds.crossword);

		titleView = findViewById(ResId.clueTitle);
		clueListView = findViewById(ResId.clueList);


		// When the layout has a clue list, titleView is replaced by a new TextView that is not
		// part of the layout.
		if (clueListView != null) {
			titleView = new TextView(getApplicationContext());
		}						

		// Retrieve the puzzle for the requested pack
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras. puzzleId indexes the list loaded for packId, so
		// it must be in range for that pack.
		startPuzzleIndex = extras.getInt("puzzleId");	
		currentPackId = extras.getInt("packId");	

		crosswordView = findViewById(ResId.crosswordView);

		List<CrosswordGrid> puzzles = PackPreferences.loadPuzzles(getApplicationContext(), currentPackId);
		puzzle = puzzles.get(startPuzzleIndex);
		puzzle.ensureInitialized();

		// smallKeyboard is static and may still hold a view from an earlier instance, so it is
		// pointed at the new grid here; onResume later replaces it with this layout's keyboard.
		if (smallKeyboard != null) {
			smallKeyboard.crosswordView = crosswordView;

		}

		if (clueListView != null) {
			titleView = new TextView(getApplicationContext());
			clueListView.setAdapter(puzzle.downClueView);					
			clueListView.setOnItemClickListener(this);
			clueListView.setFocusable(false);
		}

		crosswordView.setGridListener(this);
		crosswordView.setPuzzleId(startPuzzleIndex);


		keyboardContainer = findViewById(ResId.crosswordLayout);
		updateKeyboardFlags();		
		CrosswordLayout clayout = findViewById(ResId.crosswordLayout);
		clayout.setCrosswordActivity(this);		
	

		
		Resources res = getResources();
		String puzzleStr = (String) res.getText(ResString.puzzle);
		String crosswordStr = (String) res.getText(ResString.crossword);
		// Set the title to the pack and puzzle number
		setTitle(crosswordStr + " " + (currentPackId+1) + ": " + puzzleStr + " " + (startPuzzleIndex+1));

		// Set the next and previous words to go to buttons
		ImageButton prevButton = findViewById(ResId.previousWordButton);
		if (prevButton != null) {
			// The word buttons are optional in the layout. Each one moves the grid selection and
			// then redraws.
			prevButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					crosswordView.moveToPreviousWord();
					crosswordView.postInvalidate();
				}
			});	
		}
		ImageButton nextButton = findViewById(ResId.nextWordButton);
		if (nextButton != null) {
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					crosswordView.moveToNextWord();
					crosswordView.postInvalidate();
				}
			});				
		}
		// Tapping the title flips the current selection between across and down and redraws the
		// grid.
		titleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				puzzle.selection.acrossMode = !puzzle.selection.acrossMode;		            
				crosswordView.updateSelection();
				crosswordView.postInvalidate();
			}
		});
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		android.view.MenuInflater inflater = getMenuInflater();
		inflater.inflate(LayoutIds.crosswordMenu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Hides the zoom controls before the activity goes away, checking each step for null.
		if (crosswordView != null) {
			if (crosswordView.zoomController != null) {
				if (crosswordView.zoomController.isVisible()) {
					crosswordView.zoomController.setVisible(false);
				}
			}
		}
		super.onDestroy();
		
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key goes to the grid view and its return value is used as is. super.onKeyDown is
		// not called, so keys the view does not handle are not passed on here.
		return crosswordView.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Get the clue number from the first textview in the linear layout,
		LinearLayout itemView = (LinearLayout) view;
		// The clue number is the text before the first period, for example 12 from "12. Capital of
		// France". Rows without a period are ignored.
		TextView nameTextView = itemView.findViewById(ResId.clueText);
		String name = nameTextView.getText().toString();
		int index = name.indexOf(".");	
		if (index == -1) {
			return;
		}
		String clue = nameTextView.getText().subSequence(0, index).toString();

		// Get the corresponding clue from the list of across clues,
		// and update the crossword view accordingly.

		boolean across = true;
		// Rows up to and including acrossClues.length count as across: with 10 across clues,
		// positions 0 to 10 are across and 11 onward are down.
		if (position > puzzle.acrossClues.length) {
			across = false;
		}

		// Get the clue entry under the cursor, so we can see if the list item we've
		// clicked on is the same one
		Clue currentClue = puzzle.currentEntry();				
		// Direction code 0 is treated as across. A repeat tap on the same clue and direction only
		// readjusts the grid for the keyboard, and only when the keyboard is gone or the soft
		// keyboard is forced.
		if (clue.equals(lastClueKey) && ((currentClue.getDirectionCode() == 0) == across)) {
			// This is the same as the previous item
			if (smallKeyboard.getVisibility() == View.GONE || forceSoftKeyboard) {
				crosswordView.adjustForKeyboard(null);
			}
		} else {
			// The new clue is selected in the grid first. The current entry is then read again, so
			// the highlighted rows use the direction the grid actually chose.
			lastClueKey = clue;
			crosswordView.selectClue(across, clue);
			currentClue = puzzle.currentEntry();

			for (Clue entry : puzzle.clueEntries) {

				if (entry.number.equals(clue) && entry.direction == currentClue.direction) {
					entry.selected = true;
				} else { 
					entry.selected = false;
				}
			}
			crosswordView.resetScroll();
			puzzle.acrossClueView.notifyDataSetChanged();
			puzzle.downClueView.notifyDataSetChanged();			
			clueListView.postInvalidate();			
		}

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// In the bb flavor the item id is raised by one before it is matched against the menu ids.
		int id = item.getItemId();
		if (AppConfig.flavor.equals("bb")){
			id++;
		}
		
		if (id == ResId.menuReveal) {
			showRevealMenu();
			return true;
		} else if (id == ResId.menuShowResult) {
			showResultDialog(2);
			return true;
		} else if (id == ResId.menuCheck) {
			showErrorDialog(puzzle.getStatusMessage(getApplicationContext(), ResString.statusMessage),
					puzzle.playState);
			return true;
		} else if (id == ResId.menuClues) {
			// Passes the same pack and puzzle indexes this screen was started with; the result
			// comes back to onActivityResult.
			Intent intent = new Intent();
			intent.setClass(this, ClueActivity.class);
			Bundle extras = getIntent().getExtras();
			int puzzleIndex = extras.getInt("puzzleId");	
			int packIndex = extras.getInt("packId");	
			intent.putExtra("packId", packIndex);
			intent.putExtra("puzzleId", puzzleIndex);
			startActivityForResult(intent, 1);
			return true;
		} else {
			return super.onOptionsItemSelected(item);	
		}	           
	}

    
    /**
	 * Save the preferences and the puzzle state, and report the play time.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		// A database is opened on each pause, updated with the puzzle's answers and closed again,
		// before the cache copy is written.
		PuzzleDatabase db = new PuzzleDatabase(getApplicationContext());
		db.updatePuzzleAnswer(getApplicationContext(), puzzle);
		db.close();
		
		CacheWriter.saveToCache(puzzle, getApplicationContext().getCacheDir());
		
		Tracker tracker = ((CrosswordApplication) getApplication()).getTracker(
				CrosswordApplication.TrackerName.APP_TRACKER);

		// Milliseconds since the latest onResume, for example 90000 for a minute and a half of
		// play.
		long timeTaken = System.currentTimeMillis() - startTimeMillis;

		tracker.send(new HitBuilders.EventBuilder()
				.setCategory("PlayTime")
				.setValue(timeTaken)
				.setAction("puzzle")
				.setLabel(puzzle.packIndex + " " + puzzle.puzzleIndex)
				.build());

	}


	/** Reload the preferences and refresh the action bar and keyboard. */
	@Override
	protected void onResume() {
		super.onResume();
		startTimeMillis = System.currentTimeMillis();
		loadPreferences();
		if (!CrosswordView.firstDraw) {
			crosswordView.announceCurrentClue();
		}
		applyStatusBarSetting();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {			
			ActionBar ab = getSupportActionBar();
			if (ab != null) {
				ab.show();
				int c = ContextCompat.getColor(this, ColorIds.actionBar);
				ColorDrawable actionBarBackground = new ColorDrawable(c);				
				ab.setBackgroundDrawable(actionBarBackground);
			}
		} else {
			ActionBar ab = getSupportActionBar();
			if (ab != null) {
				ab.show();
				int c = ContextCompat.getColor(this, ColorIds.actionBar);
				ColorDrawable actionBarBackground = new ColorDrawable(c);				
				ab.setBackgroundDrawable(actionBarBackground);
			}
		}
		// The keyboard is looked up on every resume, because keyboardType can change with the
		// preferences just reloaded.
		smallKeyboard = getKeyboardForLayout();
		if (smallKeyboard != null) {
			smallKeyboard.crosswordView = crosswordView;
		}


		// hideKeyboard hides the keyboard outright, landscape hides it unless skipOrientationReset
		// is set, and otherwise it is shown. The hideKeyboard branch needs a keyboard view in the
		// layout.
		if (hideKeyboard) {
			smallKeyboard.setVisibility(View.GONE);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !skipOrientationReset) {	
			hideSmallKeyboard();								
		} else {
			showSmallKeyboard();									
		}
		// skipOrientationReset lasts until a resume happens in portrait.
		if (skipOrientationReset && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			skipOrientationReset = false;
		}				
		
		crosswordView.invalidate();
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search key from starting a search on this screen.
		return false;
	}

	/**
	 * Routes to the same back handling as the system back key.
	 */
	protected void handleBack() {
		onBackPressed();

	}

	@Override
	public void onPacksLoaded(Set<String> packs) {
		// Nothing to do here
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Preferences are saved on stop as well as in onPause.
		savePreferences();
		
	}

}
