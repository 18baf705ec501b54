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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.pellevik.R;
import br.com.pellevik.app.UserReproductionNewActivity;
import br.com.pellevik.utils.AppUtils;
import br.com.pellevik.utils.MediaUtils;
import br.com.pellevik.view.ToastHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * Photo step. It keeps between one and three image files and hands the list to pet on Next.
 */
public class UserReproductionNewStep5Fragment extends Fragment {

	// Request codes tell camera and gallery results apart in onActivityResult.
	public static final int REQUEST_TAKE_PHOTO = 1;
	public static final int REQUEST_GET_PHOTO = 2;
	private static final String KEY_FILES = "files";
	private static final String KEY_TEMP_URI = "tempUri";

	// Screen width
	private int screenWidth;

	// Views
	private ViewGroup photoLayout;

	// The current list of files
	private ArrayList<File> files;

	// Temp URI
	private Uri tempUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the values
		Point size = AppUtils.getWindowDimentions(getActivity());
		screenWidth = size.x;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pellevik_new_photos, container, false);

		// Photo layout
		photoLayout = (ViewGroup) view.findViewById(R.id.photoLayout);

		// Set button listener
		view.findViewById(R.id.galleryButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addGalleryPhoto();
			}
		});

		// Set button listener
		view.findViewById(R.id.cameraButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addCameraPhoto();
			}
		});

		// Buttons
		view.findViewById(R.id.nextButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nextStep();
			}
		});
		view.findViewById(R.id.previousButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UserReproductionNewActivity activity = (UserReproductionNewActivity) getActivity();
				activity.previousStep();
			}
		});

		if (savedInstanceState != null) {
			// The list was stored as a serializable ArrayList<File>. Each restored file is drawn
			// again, in the same order as the list.
			files = (ArrayList<File>) savedInstanceState.getSerializable(KEY_FILES);
			tempUri = savedInstanceState.getParcelable(KEY_TEMP_URI);

			// Show the restored pictures
			for (File file : files) {
				showPicture(file);
			}
		} else {
			// The capacity matches the limit of three checked before adding.
			files = new ArrayList<File>(3);
		}

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_TAKE_PHOTO) {
			// Process only if the result was OK
			if (resultCode == Activity.RESULT_OK) {
				// Get the photo file
				File file = MediaUtils.getImageFile(getActivity(), tempUri);
				// With EXTRA_OUTPUT the camera writes to tempUri, so the file comes from tempUri
				// and not from the result intent. tempUri is then cleared whatever the result.
				files.add(file);
				showPicture(file);
			} else if (tempUri != null) {
				// A cancelled capture leaves the empty MediaStore row behind, so it is deleted.
				getActivity().getContentResolver().delete(tempUri, null, null);
			}

			// Discard the URI generated
			tempUri = null;
		} else if (requestCode == REQUEST_GET_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {
				// Get the photo file
				File file = MediaUtils.getImageFile(getActivity(), data.getData());

				// Check if the image file exists
				if (file.exists()) {
					// Only files present on the device are kept. Anything else just shows a toast.
					files.add(file);

					// Show the picture
					showPicture(file);
				} else {
					// Show message to the user
					ToastHelper.show(getActivity(), R.string.error_image_not_local, Toast.LENGTH_LONG);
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
		// Check if there is space for more images
		if (files.size() >= 3) {
			// Show message to the user
			ToastHelper.show(getActivity(), R.string.error_max_number_of_pics, Toast.LENGTH_LONG);
		} else {
			// Prepare the media URI
			ContentValues values = new ContentValues();
			// The timestamp keeps each new MediaStore title distinct.
			values.put(MediaStore.Images.Media.TITLE, "PelleVik" + System.currentTimeMillis());
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

			// Insert the URI
			Activity activity = getActivity();
			tempUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

			// Call for the camera to shot
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
			startActivityForResult(intent, REQUEST_TAKE_PHOTO);
		}
	}

	private void addGalleryPhoto() {
		// Check if there is space for more images
		if (files.size() >= 3) {
			// Show message to the user
			ToastHelper.show(getActivity(), R.string.error_max_number_of_pics, Toast.LENGTH_LONG);
		} else {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/jpeg");
			// Asks the picker for content already on the device, matching the exists() check on
			// return.
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			startActivityForResult(intent, REQUEST_GET_PHOTO);
		}
	}

	private void nextStep() {
		UserReproductionNewActivity activity = (UserReproductionNewActivity) getActivity();

		// There is at least one photo attached
		if (files.size() < 1) {
			// At least one photo is required before advancing.
			ToastHelper.show(activity, R.string.validate_at_least_one_photo, Toast.LENGTH_LONG);
		} else {
			// Set image properties
			activity.pet.files = files;
			// pet receives this same list object, so later deletions here also change pet.files.
			activity.nextStep();
		}
	}

	@SuppressLint("InflateParams")
	private void showPicture(File file) {
		Activity activity = getActivity();

		// Decode the file
		Bitmap bm = MediaUtils.decodeSampledBitmap(file, screenWidth, screenWidth);
		String size = AppUtils.formatBytes(file.length());
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.image_item, null);

		// Image view
		ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
		imageView.setImageBitmap(bm);

		// Name text view
		TextView nameTextView = (TextView) view.findViewById(R.id.nameText);
		nameTextView.setText(file.getName());

		// Size text view
		TextView sizeTextView = (TextView) view.findViewById(R.id.siteText);
		sizeTextView.setText(size);

		// Delete button
		View deleteButton = view.findViewById(R.id.deleteButton);
		// The tag carries the File, so the delete listener can find its position by equals().
		deleteButton.setTag(file);
		deleteButton.setOnClickListener(deleteButtonClickListener);

		// Add to the layout
		photoLayout.addView(view);
	}

	// Delete button listener
	private OnClickListener deleteButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			File file = (File) v.getTag();
			int index = files.indexOf(file);
			// The index in files doubles as the child index in photoLayout. This holds because
			// views and files are added and removed together, in the same order, with nothing else
			// in the layout.
			files.remove(index);
			photoLayout.removeViewAt(index);
		}
	};
}
