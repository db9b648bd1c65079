/*
 * Fills each list row from a FileData with its title, update text, a delete button and a
 * thumbnail. Thumbnails come from ImageCache. On a miss, the row shows the default image and a
 * DownloadImageTask is started. The image view is tagged with the entry's path, so a late result
 * lands only on the row still showing that entry. The delete button asks for confirmation, then
 * removes the entry from the adapter and deletes doc.xml inside its folder on a separate thread.
 */
package com.ralriro.stickycamera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class FileListAdapter extends ArrayAdapter<FileData> {

	private LayoutInflater layoutInflater_;
	private Context context_;

	public FileListAdapter(Context context, int textViewResourceId, List<FileData> objects) {
		super(context, textViewResourceId, objects);
		context_ = context;
		layoutInflater_ = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public FileListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		context_ = context;
		layoutInflater_ = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileData item = getItem(position);

		if (convertView == null) {
			// Recycled rows come back with the old entry's contents, so every field below is set
			// again on each call.
			convertView = layoutInflater_.inflate(R.layout.file_listcell, null);
		}

		TextView title = (TextView) convertView.findViewById(R.id.cell_title);
		title.setText(item.getTitle());

		TextView update = (TextView) convertView.findViewById(R.id.cell_user);
		update.setText(item.getUpdate());

		ImageButton del_btn = (ImageButton) convertView.findViewById(R.id.delete_button);
		// A focusable child in a row would take the row's clicks, so the button is made
		// unfocusable.
		del_btn.setFocusable(false);
		del_btn.setVisibility(View.VISIBLE);
		// The listener reads the entry from the tag at click time, so a recycled button always
		// acts on its current entry.
		del_btn.setTag(this.getItem(position));
		del_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Vibrator vibrator = (Vibrator) context_.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(100);

				final FileData item = (FileData) v.getTag();

				String message = context_.getString(R.string.dialog_mes_delete) + "\n'" + item.getTitle() + "'";

				new AlertDialog.Builder(context_, R.style.MyAlertDialogStyle).setMessage(message)
						.setPositiveButton(context_.getString(android.R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface _dialog, int whichButton) {
										// The list entry is removed on the UI thread, while the
										// file is deleted off it. Only doc.xml is removed; the
										// folder and its other files stay.
										remove(item);
										new Thread(new Runnable() {
											public void run() {
												File directory = new File(item.getUri() + "/doc.xml");
												directory.delete();
											}
										}).start();
									}
								})
						.setNegativeButton(context_.getString(android.R.string.no), null).create().show();

			}
		});

		ImageView vImage = (ImageView) convertView.findViewById(R.id.cell_image);
		// The tag is set before the lookup, so any task still loading an earlier entry into this
		// recycled view sees a mismatch and does nothing.
		vImage.setTag(item.getUri());
		Bitmap bmp = ImageCache.getImage(item.getUri());
		if (bmp != null) {
			vImage.setImageBitmap(bmp);
		} else {
			vImage.setImageBitmap(item.getImageDef());
			try {
				// サムネイル設定
				DownloadImageTask task = new DownloadImageTask(vImage, context_);
				// Exceptions from starting the task are swallowed, and the row keeps the default
				// image.
				task.execute(item.getUri());
			} catch (Exception e) {
			}
		}

		return convertView;
	}
}
