/*
 * Shows a dialog that previews the puzzle picture and closes when the picture is tapped; its title
 * gives the preview label and the hint tries taken out of 3. Any exception while building or
 * showing it is only logged, so the caller gets no sign of failure.
 */
package com.taldetor.android.puzzle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldetor.android.L;
import com.taldetor.android.R;

public class DialogViewHelper
{
	public static void showPreviewDialog(final Context c, Drawable puzzle)
	{
		try
		{
			LinearLayout previewLayout = (LinearLayout) LayoutInflater.from(c).inflate(R.layout.preview, null);
			
			final ImageView imageView = (ImageView) previewLayout.findViewById(R.id.preview_ImageView);
			imageView.setBackgroundDrawable(puzzle);
			
			final TextView titleTextView = (TextView)previewLayout.findViewById(R.id.preview_TitleTextView);
			// With 2 hint tries stored in the Puzzle singleton, the title reads the label followed
			// by " 2 of 3".
			titleTextView.setText(new StringBuilder(c.getString(R.string.lbl_preview)).append(" ").append(Puzzle.getContext().getHintTries()).append(" of ").append(3));
			
			AlertDialog.Builder builder = new AlertDialog.Builder(c).setView(previewLayout);
			
			// The dialog is built before the listener is set so the click handler can capture and
			// dismiss it.
			final Dialog dialog = builder.create();
			imageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});

			dialog.show();
		}
		catch (Exception e)
		{
			L.e(L.LOGTAG, "showPreviewDialog() failed.. ", e);
		}

	}
}
