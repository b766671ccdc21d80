/*
 * Shows the current puzzle's clue list above a soft keyboard and feeds typed letters into the
 * puzzle held in CrosswordActivity's static fields. onCreate needs CrosswordActivity.puzzle to be
 * loaded and the intent to carry "puzzleId" and "packId" extras. Hardware keys (onKeyDown) and the
 * soft keyboard (through letterListener) both go to onLetterEntered, which edits the puzzle,
 * refreshes the list and opens the end dialog once the puzzle is solved. Choosing a list row moves
 * the grid cursor to that clue. The static list and keyboard references let the static
 * showKeyboard/hideKeyboard be called from outside, and onPause writes the puzzle to the database
 * and the cache.
 */
package com.fenvidex.crossword.grid;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.Set;

public class ClueActivity extends BaseCrosswordActivity 
    implements AdapterView.OnItemClickListener, LetterListener, View.OnFocusChangeListener,
               AdapterView.OnItemSelectedListener {

    /**
     * Set in onCreate and null before that; it is static so the static keyboard toggles can re-lay
     * it out.
     */
    private static ListView clueList;
    /**
     * Found again on every onResume, since the chosen keyboard layout can change between visits.
     */
    public static SmallKeyboard smallKeyboard;

    /**
     * Acts only when a keyboard exists and is not already GONE, then re-lays out both views so the
     * list can take the freed space. The orientation flag is cleared on every call, even when
     * nothing was hidden.
     */
    public static void hideKeyboard() {
        if (smallKeyboard!=null) {
            if (smallKeyboard.getVisibility()!=View.GONE) {
                smallKeyboard.setVisibility(View.GONE);
                smallKeyboard.requestLayout();

                if (clueList!=null) { 
                    clueList.requestLayout();
                }
            }  
        }  
        CrosswordActivity.skipOrientationReset = false;
    }

    private SmallKeyboard findKeyboard() {
        // Hides the keyboard found earlier, so after a layout change the old one does not stay on
        // screen next to the new one.
        if (ClueActivity.smallKeyboard!=null) { ClueActivity.smallKeyboard.setVisibility(View.GONE); }
        
        // Any keyboardType other than "custom1" or "custom2" keeps the default layout.
        int keyboardId = ResId.keyboard;
        if (BaseCrosswordActivity.keyboardType.equals("custom1")) {
            keyboardId = ResId.keyboardCustom1;
        }
        if (BaseCrosswordActivity.keyboardType.equals("custom2")) {
            keyboardId = ResId.keyboardCustom2;
        }
        
        // May be null if the layout lacks this id; onResume checks for that before attaching the
        // listener.
        return findViewById(keyboardId);
    }

    private void selectCurrentClue() {
    	
        Clue currentClue = CrosswordActivity.puzzle.currentEntry();
        
        currentClue.selected = true;
        // The puzzle index counts within one direction only. Example: with 10 across clues, the
        // cursor in down clue 3 gives list position 13.
        int currentClueIndex = CrosswordActivity.puzzle.clueIndexAt(CrosswordActivity.crosswordView.puzzle.selection.acrossMode, CrosswordActivity.puzzle.curX, CrosswordActivity.puzzle.curY);
        
        // Down clues follow the across clues in the list.
        if (!CrosswordActivity.crosswordView.puzzle.selection.acrossMode) {
            currentClueIndex += CrosswordActivity.crosswordView.puzzle.acrossClues.length;
        }
                
        setClue(currentClue);
        
        // Scrolls the list to the current clue's row.
        clueList.setSelection(currentClueIndex);
        clueList.postInvalidate();

    }

    private void showMessage(String msg, int playState) {
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        // Only statuses other than 4 offer to show the errors.
        if (playState==4) {

            builder.setMessage(msg)
                   .setCancelable(true)
                   .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                              dialog.cancel();
                          }
                      });
            
        } else {
        	
            // The positive button turns on error highlighting through showErrors.
            builder.setMessage(msg)
                   .setCancelable(true)
                   .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                              dialog.cancel();
                          }
                      })
                   .setPositiveButton("Show Errors", new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                              showErrors();
                          }
                      });            
        }

        AlertDialog alert = builder.create();
        alert.show();
        
    }

    /**
     * Offers "Next puzzle" when getNextUnsolvedPuzzle returns an id of 0 or more. A result of -2
     * replaces the message with the pack-completed text and may offer to buy the pack. Other
     * negative ids get only Cancel.
     */
    private void showEndDialog(String message) {
    	
    	final ClueActivity activity = this;
    	
        // Read once and captured by the button listeners below, so every button acts on the same
        // result.
        final int resumeId = getNextUnsolvedPuzzle();

        if (resumeId==-2) {
            if (AppConfig.isLite()) {
                message = "Congratulations!\nTap to buy the full game, or Cancel and press Back to play a new pack.";
            } else {
                message = getString(ResString.packCompleted);
            }
        } 

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setMessage(message)
               .setCancelable(true)
               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                          dialog.cancel();
                          // Cancel counts solved puzzles in the "apprater" preferences, and may
                          // show the rating prompt. This happens only while "dontshowagain" is
                          // false, which is also its default.
                          SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);
                          int puzzleSolvedCount = prefs.getInt("puzzleSolvedCount",0);
                          SharedPreferences.Editor editor = prefs.edit();
                          boolean dontShowAgain = prefs.getBoolean("dontshowagain", false);
                          if (!dontShowAgain) {
                        	  puzzleSolvedCount = puzzleSolvedCount+1;
                              editor.putInt("puzzleSolvedCount", puzzleSolvedCount);
                              editor.apply();

                              if (BaseCrosswordActivity.isFeatureEnabled(activity)) {
                                  boolean shouldShowNag = PrefUtils.shouldShowNag(prefs);
                                  boolean recentlyUsed = PrefUtils.wasUsedRecently(prefs);
                                  boolean feedbackSubmitted = prefs.getBoolean("fedBackToUs", false);
                                  boolean ratingVisited = prefs.getBoolean("ratingVisited", false);

                                  // Needs at least three counted solves: the third Cancel raises
                                  // the count from 2 to 3, which passes the check if the other
                                  // preference flags allow it.
                                  if (AppConfig.enableRatingPrompt && puzzleSolvedCount > 2 && !ratingVisited && !feedbackSubmitted && shouldShowNag && recentlyUsed) {
                                      // The nag time is stored before the prompt opens, so
                                      // PrefUtils.shouldShowNag sees it on later calls.
                                      editor.putLong("lastNagTime", System.currentTimeMillis());
                                      editor.apply();
                                      RatingPrompt.show(activity, editor, activity);
                                  }
                              }
                          }
                      }
                  });
        
        if (resumeId==-2) {
                     
            // When the pack is already unlocked there is no positive button, and only Cancel is
            // offered.
            if (!PackListActivity.isPackUnlocked(AppConfig.getPackId(currentPackId))) {
                builder.setPositiveButton("Buy this pack", new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int id) {
                                  dialog.cancel();
                                  finishWithInAppResult();
                              }
                          });
            }
            
        } else if (resumeId>=0) {
            String comingUp = "Next puzzle";
            builder.setPositiveButton(comingUp, new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                              dialog.cancel();
                              openPuzzleList(resumeId);
                          }
                      });
        }
        
        AlertDialog alert = builder.create();
        
        alert.show();
    }

    /**
     * forceSoftKeyboard overrides the detected hardware keyboard so the soft one always appears.
     * When a hardware keyboard is present and hidden, the method returns early and
     * skipOrientationReset is left unchanged.
     */
    public static void showKeyboard() {
        if (BaseCrosswordActivity.forceSoftKeyboard) {
            CrosswordActivity.hasHardwareKeyboard = false;
            CrosswordActivity.keyboardHidden = false;
        }

        if (CrosswordActivity.hasHardwareKeyboard && CrosswordActivity.keyboardHidden) {
            return;
        }

        if (smallKeyboard!=null) {
            if (smallKeyboard.getVisibility()!=View.VISIBLE) {
                smallKeyboard.setVisibility(View.VISIBLE);
                smallKeyboard.requestLayout();
                if (clueList!=null) { 
                    clueList.requestLayout();
                }
            }
        }

        CrosswordActivity.skipOrientationReset = false;
    }

    public void hideErrors() {
    	
        // The across adapter is the one set on the list in onCreate, so its flag controls all of
        // the list's rows.
        ClueListAdapter clv = CrosswordActivity.puzzle.acrossClueView;
        
        // Notifies only when highlighting was on, so typing does not redraw the list on every key.
        if (clv.highlightMode) {
            clv.highlightMode = false;
            clv.notifyDataSetChanged();
            clueList.postInvalidate();
        }

    }

    public void setClue(Clue clue) {
    	
        // Both adapters get the same clue, so either one marks it as selected whatever its
        // direction.
        CrosswordActivity.puzzle.acrossClueView.selectedClue = clue;
        CrosswordActivity.puzzle.downClueView.selectedClue = clue;

        CrosswordActivity.puzzle.acrossClueView.notifyDataSetChanged();
        CrosswordActivity.puzzle.downClueView.notifyDataSetChanged();

    }

    public void showErrors() {
    	
        ClueListAdapter clv = CrosswordActivity.puzzle.acrossClueView;
        
        clv.highlightMode = true;
        clv.notifyDataSetChanged();
        clueList.postInvalidate();

    }

    @Override
    public void onLetterEntered(char letter, int keyCode) {

        // Any key clears the error highlighting turned on by Show Errors.
        hideErrors();
        
        if (keyCode==KeyEvent.KEYCODE_DEL || keyCode==KeyEvent.KEYCODE_SPACE) {
            // Clear that character.
            CrosswordActivity.puzzle.typeLetter('.');
            
            // Move the cursor.
            if (keyCode==KeyEvent.KEYCODE_SPACE) {
                if (!BaseCrosswordActivity.stationarySpace) {
                    CrosswordActivity.puzzle.moveNext(true);
                }
            } else {
                if (!BaseCrosswordActivity.stationaryDelete) {
                    CrosswordActivity.puzzle.movePrevious();
                }
            }
            
            CrosswordActivity.puzzle.acrossClueView.notifyDataSetChanged();
            
        } else if (keyCode==KeyEvent.KEYCODE_BACK) {
            
            // Back edits nothing; it only makes the grid view announce the current clue.
            CrosswordActivity.crosswordView.announceCurrentClue();
            
        } else {
        	
            // Records whether the cell had a letter before it is overwritten, which moveNextOrSkip
            // uses to pick the next cell.
            boolean existedBefore = CrosswordActivity.puzzle.hasLetterAtCursor();
            CrosswordActivity.puzzle.typeLetter(letter);
            CrosswordActivity.puzzle.moveNextOrSkip(false, existedBefore);
            
            CrosswordActivity.puzzle.acrossClueView.notifyDataSetChanged();
            
            // On a full solve the puzzle's pack is stored in currentPackId before the end dialog
            // opens.
            if (CrosswordActivity.puzzle.checkSolved()) {
                // The solved puzzle's pack index is copied first because showEndDialog reads
                // currentPackId when it decides whether to offer the pack purchase.
                currentPackId = CrosswordActivity.puzzle.packIndex;
                showSolvedDialog();
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Android requires requestFeature before setContentView; both orientations request it
            // and differ only in which hide flag they read.
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar!=null) { 
                if (BaseCrosswordActivity.hidePortraitActionBar) {
                    actionBar.hide(); 
                } else {
                    actionBar.show();
                    int appColor = ContextCompat.getColor(this, ColorIds.actionBar);
                    actionBar.setBackgroundDrawable(new ColorDrawable(appColor));
                }
            }
        } else {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar!=null) {
                if (BaseCrosswordActivity.hideLandscapeActionBar) {
                    actionBar.hide();
                } else {
                    actionBar.show();
                    int appColor = ContextCompat.getColor(this, ColorIds.actionBar);
                    actionBar.setBackgroundDrawable(new ColorDrawable(appColor));
                }
            }
        }

        setContentView(LayoutIds.clueActivity);

        // With no loaded puzzle the activity closes before any view reads it.
        if (CrosswordActivity.puzzle == null) {
            finish();
            return;
        }

        ClueLayout clueLayout = findViewById(ResId.clueLayout);
        
        clueLayout.setClueActivity(this);

        // This one adapter supplies the whole list, across rows followed by down rows.
        ClueListAdapter clueAdapter = CrosswordActivity.puzzle.acrossClueView;

        clueAdapter.activity = this;
        clueAdapter.showAnswers = false;
        
        clueList = findViewById(ResId.clues);
        clueList.setOnItemClickListener(this);
        clueList.setSelected(true);
        clueList.setAdapter(CrosswordActivity.puzzle.acrossClueView);
        clueList.setOnFocusChangeListener(this);
        clueList.setOnItemSelectedListener(this);

        selectCurrentClue();
        
        // Refreshes the hardware-keyboard flags before they are read just below.
        CrosswordActivity.updateKeyboardFlags();

        if (CrosswordActivity.hasHardwareKeyboard && CrosswordActivity.keyboardHidden) {
            hideKeyboard();
        } else {
            showKeyboard();
        }

        CrosswordActivity.puzzle.acrossClueView.notifyDataSetChanged();
        clueList.postInvalidate();

        Bundle extras = getIntent().getExtras();
        // Both ids are zero-based and the title adds 1. Example: packId 0 and puzzleId 4 give
        // "<pack text> 1: <puzzle text> 5".
        int puzzleId = extras.getInt("puzzleId");
        int packId = extras.getInt("packId");
        
        Resources r = getResources();
        String puzzleStr = (String)r.getText(ResString.puzzle);
        String packStr =  (String)r.getText(ResString.pack);
        
        setTitle(packStr + " " + (packId+1) + ": " + puzzleStr + " " + (puzzleId+1));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(LayoutIds.clueMenu, menu);
        return true;
    }

    @Override
    public void onFocusChange(View view, boolean isFocused) {
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
    }

    /**
     * Moves the grid cursor to the start of the chosen clue. Clues with an empty answer are
     * ignored.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ListView listView = (ListView) parent;
        // Takes the list's selected item, not the row at position.
        Clue clue = (Clue) listView.getSelectedItem();
        if (!clue.answer.equals("")) {
            clue.selected = true;
            CrosswordActivity.puzzle.curX = clue.startX;
            CrosswordActivity.puzzle.curY = clue.startY;
            // Any direction other than "ACROSS" puts the grid in down mode.
            if (clue.direction.equals("ACROSS")) {
                CrosswordActivity.puzzle.selection.acrossMode = true;
            } else {
                CrosswordActivity.puzzle.selection.acrossMode = false;
            }
            setClue(clue);
        }
    }

    /**
     * Letter keys, Delete, Space and Back are turned into their virtual-keyboard label and sent to
     * onLetterEntered; other keys, such as volume, keep their normal action. Returning true
     * consumes the key, so Back never reaches the default handler from here.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        KeyCharacterMap kmap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        char ch = kmap.getDisplayLabel(keyCode);
        if (!Character.isLetter(ch) && keyCode != KeyEvent.KEYCODE_DEL
                && keyCode != KeyEvent.KEYCODE_SPACE && keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // For Delete, Space and Back the label in ch is ignored, because onLetterEntered branches
        // on keyCode.
        onLetterEntered(ch, keyCode);
        return true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int itemId = item.getItemId();
        
        // The "bb" flavor shifts the menu item ids by one.
        if (AppConfig.flavor.equals("bb")) {
            itemId = itemId + 1;
        }
        
        if (itemId == ResId.menuReveal) {
        	showRevealMenu();
            return true;
        } else if (itemId == ResId.menuShowResult) {
            showResultDialog(2);
            return true;
        } else if (itemId == ResId.menuCheck) {
            // playState is passed on so showMessage can decide whether to add the Show Errors
            // button.
            String msg = CrosswordActivity.puzzle.getStatusMessage(getApplicationContext(), ResString.statusMessage);
            showMessage(msg, CrosswordActivity.puzzle.playState);
            return true;
        } else if (itemId == ResId.menuClose) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the search key from opening a search.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause saves the answers to the database, closes it at once, then also writes the
        // puzzle to the app cache directory.
        PuzzleDatabase db = new PuzzleDatabase(getApplicationContext());
        db.updatePuzzleAnswer(getApplicationContext(), CrosswordActivity.puzzle);
        db.close();
        CacheWriter.saveToCache(CrosswordActivity.puzzle, getApplicationContext().getCacheDir());
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadPreferences();
        // Announces the clue only after the grid has drawn at least once.
        if (!CrosswordView.firstDraw) {
        	CrosswordActivity.crosswordView.announceCurrentClue();
        }
        applyStatusBarSetting();
        // Runs after loadPreferences, so a keyboardType changed in settings picks the new layout
        // here.
        smallKeyboard = findKeyboard();
        if (smallKeyboard != null) {
            smallKeyboard.letterListener = this;
        }
        // The hideKeyboard preference skips showKeyboard, so the hardware-keyboard checks are not
        // applied.
        if (BaseCrosswordActivity.hideKeyboard) {
            smallKeyboard.setVisibility(View.GONE);
        } else {
            showKeyboard();
        }
    }

    private void showSolvedDialog() {
        showEndDialog(getString(ResString.puzzleSolved));
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onPacksLoaded(Set<String> set) {
    }
}
