/*
 * Lets the user attach between one and three photos to the report, taken with the camera or picked
 * from local storage. Each accepted image becomes a File in the files list and a preview row in
 * photoLayout, added in the same order, and the delete handler depends on that order. Camera
 * captures go to a MediaStore entry created beforehand, whose URI is kept until the result
 * arrives. Next hands the list to the activity's pet once it holds at least one file. The list and
 * the pending URI are saved and restored across recreation.
 */
package br.com.pellevik.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.pellevik.R;
import br.com.pellevik.app.UserLostFoundNewActivity;
import br.com.pellevik.utils.AppUtils;
import br.com.pellevik.utils.MediaUtils;
import br.com.pellevik.view.ToastHelper;

import java.io.File;
import java.util.ArrayList;

public class UserLostFoundNewStep6Fragment extends Fragment {

	/**
	 * Request codes that onActivityResult uses to tell camera results from gallery results.
	 */
	public static final int REQUEST_TAKE_PHOTO = 1;
	public static final int REQUEST_GET_PHOTO = 2;

	private static final String KEY_FILES = "files";
	private static final String KEY_TEMP_URI = "tempUri";

	/**
	 * Set by addCameraPhoto and cleared in onActivityResult once the capture returns.
	 */
	private Uri tempUri;

	private int screenWidth;

	private ViewGroup photoLayout;

	/**
	 * Image files in the order they were added; index i matches child i of photoLayout.
	 */
	private ArrayList<File> files;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Point size = AppUtils.getWindowDimentions(getActivity());
		screenWidth = size.x;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.pellevik_new_photos, container,
				false);

		photoLayout = (ViewGroup) view.findViewById(R.id.photoLayout);

		view.findViewById(R.id.galleryButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						addGalleryPhoto();
					}
				});

		view.findViewById(R.id.cameraButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						addCameraPhoto();
					}
				});

		view.findViewById(R.id.nextButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						nextStep();
					}
				});

		view.findViewById(R.id.previousButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((UserLostFoundNewActivity) getActivity())
								.previousStep();
					}
				});

		if (savedInstanceState != null) {
			// ArrayList and File are both Serializable, which lets the list travel through the
			// bundle and be cast back here.
			files = (ArrayList<File>) savedInstanceState
					.getSerializable(KEY_FILES);
			tempUri = savedInstanceState.getParcelable(KEY_TEMP_URI);

			// Previews are rebuilt in the saved order, which restores the match between list and
			// layout indexes.
			for (File file : files) {
				showPicture(file);
			}

		} else {
			// Capacity 3 matches the limit checked in addCameraPhoto and addGalleryPhoto.
			files = new ArrayList<File>(3);
		}

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_TAKE_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {
				File file = MediaUtils.getImageFile(getActivity(), tempUri);
				files.add(file);
				showPicture(file);
			} else if (tempUri != null) {
				// A cancelled capture leaves the empty MediaStore entry behind, so it is deleted.
				getActivity().getContentResolver().delete(tempUri, null, null);
			}
			// Cleared on both success and cancel, so a later result cannot reuse this URI.
			tempUri = null;

		} else if (requestCode == REQUEST_GET_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {
				File file = MediaUtils.getImageFile(getActivity(),
						data.getData());
				// A URI that does not map to an existing local file is rejected with a message
				// instead of being added.
				if (file.exists()) {
					files.add(file);
					showPicture(file);
				} else {
					ToastHelper.show(getActivity(),
							R.string.error_image_not_local, Toast.LENGTH_LONG);
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable(KEY_FILES, files);
		// The camera may outlive this fragment, so its pending URI is kept for onActivityResult.
		outState.putParcelable(KEY_TEMP_URI, tempUri);
	}

	private void addCameraPhoto() {
		// The limit is checked before launching, so with three files a tap only shows the error
		// and no fourth photo is requested.
		if (files.size() >= 3) {
			ToastHelper.show(getActivity(), R.string.error_max_number_of_pics,
					Toast.LENGTH_LONG);
		} else {
			ContentValues values = new ContentValues();

			// The title joins a fixed prefix with the current time in milliseconds, so captures
			// made at different times get different titles.
			values.put(MediaStore.Images.Media.TITLE, "PelleVik"
					+ System.currentTimeMillis());
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

			Activity activity = getActivity();
			// The empty entry is created first so the camera has a target URI to write the
			// full-size image to.
			tempUri = activity.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);

			startActivityForResult(intent, REQUEST_TAKE_PHOTO);
		}
	}

	private void addGalleryPhoto() {

		if (files.size() >= 3) {
			ToastHelper.show(getActivity(), R.string.error_max_number_of_pics,
					Toast.LENGTH_LONG);
		} else {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			startActivityForResult(intent, REQUEST_GET_PHOTO);
		}
	}

	private void nextStep() {
		UserLostFoundNewActivity activity = (UserLostFoundNewActivity) getActivity();

		if (files.size() < 1) {
			ToastHelper.show(activity,
					R.string.validate_at_least_one_photo, Toast.LENGTH_LONG);
		} else {
			// The pet gets this same list object, not a copy.
			activity.pet.files = files;
			activity.nextStep();
		}
	}

	@SuppressLint("InflateParams")
	private void showPicture(File file) {
		Activity activity = getActivity();

		// Decoding is sampled to the screen width on both sides to keep preview bitmaps small.
		Bitmap bm = MediaUtils.decodeSampledBitmap(file, screenWidth,
				screenWidth);

		String size = AppUtils.formatBytes(file.length());

		LayoutInflater layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = layoutInflater.inflate(R.layout.image_item, null);

		ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
		imageView.setImageBitmap(bm);

		TextView nameText = (TextView) view.findViewById(R.id.nameText);
		nameText.setText(file.getName());

		TextView siteText = (TextView) view.findViewById(R.id.siteText);
		siteText.setText(size);

		View deleteButton = view.findViewById(R.id.deleteButton);
		deleteButton.setTag(file);
		deleteButton.setOnClickListener(deleteButtonClickListener);

		photoLayout.addView(view);
	}

	private View.OnClickListener deleteButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			File file = (File) v.getTag();
			// indexOf compares Files by path. The same index is removed from both the list and the
			// layout, which keeps them aligned.
			int index = files.indexOf(file);
			files.remove(index);
			photoLayout.removeViewAt(index);
		}
	};

}
