package com.fenvidex.crossword.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Fills a clue list with clueRow rows: the clue text, and the clue's cells as a ClueInput.
 */
public class ClueListAdapter extends ArrayAdapter<Clue> {
	/** The "dimmed landscape clues" setting: clues whose cells are all filled are dimmed. */
	public static boolean markIncomplete = false;

	/** Wrong letters are shown in the rows' cells. */
	public boolean highlightMode = false;
	/** Each row also shows the letters entered so far after its clue. */
	public boolean showAnswers = false;
	public Clue selectedClue;
	public ClueActivity activity;

	private final int rowLayout;

	public ClueListAdapter(Context context, int rowLayout, List<Clue> clues) {
		super(context, rowLayout, clues);
		this.rowLayout = rowLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
		}
		Clue clue = getItem(position);
		TextView text = v.findViewById(ResId.clueText);
		ClueInput input = v.findViewById(ResId.clueInput);
		if (clue.number.equals("")) {
			// A header: "Across" or "Down"
			text.setText(clue.clueText);
			text.setAlpha(1f);
			input.setVisibility(View.GONE);
			return v;
		}
		String line = clue.number + ". " + clue.clueText;
		String letters = new String(clue.getLetters());
		if (showAnswers) {
			line += "  " + letters.replace('.', '-');
		}
		text.setText(line);
		text.setAlpha(markIncomplete && letters.indexOf('.') == -1 ? 0.5f : 1f);
		input.setVisibility(View.VISIBLE);
		input.setClue(clue, activity, clue == selectedClue);
		input.startRow = clue.startY;
		input.startColumn = clue.startX;
		input.highlightErrors = highlightMode;
		input.invalidate();
		return v;
	}
}
