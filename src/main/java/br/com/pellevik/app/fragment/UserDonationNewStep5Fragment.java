/*
 * Photo step that lets the user attach one to three JPEG images from the camera or the gallery,
 * then hands the file list to the activity's pet. Capture and pick go through
 * startActivityForResult. onActivityResult turns the returned URI into a File, appends it to files
 * and adds a preview row through showPicture. The files list and the photoLayout children are kept
 * in the same order, which the delete listener depends on. The list and any pending camera URI
 * survive recreation through the bundle, and the previews are rebuilt from the list.
 */
package br.com.pellevik.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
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
import br.com.pellevik.app.UserDonationNewActivity;
import br.com.pellevik.utils.AppUtils;
import br.com.pellevik.utils.MediaUtils;
import br.com.pellevik.view.ToastHelper;

import java.io.File;
import java.util.ArrayList;

public class UserDonationNewStep5Fragment extends Fragment {
	
	/**
	 * Request codes that let onActivityResult tell a camera capture from a gallery pick.
	 */
	public static final int REQUEST_TAKE_PHOTO = 1;
	public static final int REQUEST_GET_PHOTO = 2;
	
	private static final String KEY_FILES = "files";
	private static final String KEY_TEMP_URI = "tempUri";
	
	private ViewGroup photoLayout;
	/**
	 * Files in the order they were added; index i matches the i-th preview row in photoLayout.
	 */
	private ArrayList<File> files;
	/**
	 * MediaStore URI given to the camera as its output. It is set only while a capture is pending
	 * and is cleared once that result arrives.
	 */
	private Uri tempUri;
	/**
	 * Window width in pixels, used as the size bound when decoding previews.
	 */
	private int screenWidth;
	
	private OnClickListener deleteButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			File file = (File) v.getTag();
			// The view index equals the list index because showPicture appends one row per file in
			// list order, so removing both at that index keeps them aligned. For example, with
			// three photos, deleting the second removes files[1] and row 1.
			int index = files.indexOf(file);
			files.remove(index);
			photoLayout.removeViewAt(index);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Point point = AppUtils.getWindowDimentions(getActivity());
		screenWidth = point.x;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.pellevik_new_photos, container, false);
		
		photoLayout = (ViewGroup) rootView.findViewById(R.id.photoLayout);
		
		rootView.findViewById(R.id.galleryButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addGalleryPhoto();
			}
		});
		
		rootView.findViewById(R.id.cameraButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addCameraPhoto();
			}
		});

		rootView.findViewById(R.id.nextButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nextStep();
			}
		});
		
		rootView.findViewById(R.id.previousButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UserDonationNewActivity activity = (UserDonationNewActivity) getActivity();
				activity.previousStep();
			}
		});
		
		if (savedInstanceState != null) {
			// After recreation, preview rows are rebuilt from the saved list in its order, which
			// restores the alignment between list and rows.
			files = (ArrayList<File>) savedInstanceState.getSerializable(KEY_FILES);
			tempUri = savedInstanceState.getParcelable(KEY_TEMP_URI);
			
			for (File file: files) {
				showPicture(file);
			}
			
		} else {
			// The capacity of 3 matches the photo limit checked in addCameraPhoto and
			// addGalleryPhoto.
			files = new ArrayList<File>(3);
		}
		
		return rootView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQUEST_TAKE_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {
				// The camera wrote to tempUri, so the file is resolved from the URI created before
				// the capture rather than from the result intent.
				File file = MediaUtils.getImageFile(getActivity(), tempUri);
				files.add(file);
				showPicture(file);
			} else if (tempUri != null) {
				// A cancelled capture leaves the empty MediaStore row behind, so it is deleted.
				getActivity().getContentResolver().delete(tempUri, null, null);
			}
			
			tempUri = null;
		} else if (requestCode == REQUEST_GET_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {
				// A picked item with no local file shows an error toast instead of being added.
				File file = MediaUtils.getImageFile(getActivity(), data.getData());
				
				if (file.exists()) {
					files.add(file);
					showPicture(file);
				} else {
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
		// At three photos a toast is shown instead of a capture, so this path never grows the list
		// past three.
		if (files.size() >= 3) {
			ToastHelper.show(getActivity(), R.string.error_max_number_of_pics, Toast.LENGTH_LONG);
		} else {
			ContentValues values = new ContentValues();
			// An empty MediaStore image row is inserted first so the camera has a content URI to
			// write the JPEG into. The title includes the current time in milliseconds to tell
			// rows apart.
			values.put(MediaStore.Images.Media.TITLE, "PelleVik" + System.currentTimeMillis());
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			
			Activity activity = getActivity();
			tempUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri); 
			startActivityForResult(takePhotoIntent, REQUEST_TAKE_PHOTO);
		}
	}
	
	private void addGalleryPhoto() {
		if (files.size() >= 3) {
			ToastHelper.show(getActivity(), R.string.error_max_number_of_pics, Toast.LENGTH_LONG);
		} else {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/jpeg");
			// Only local JPEG content is requested, and the exists() check in onActivityResult
			// still rejects items with no local file.
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			startActivityForResult(intent, REQUEST_GET_PHOTO);
		}
	}
	
	private void nextStep() {
		UserDonationNewActivity activity = (UserDonationNewActivity) getActivity();
		
		if (files.size() < 1) {
			ToastHelper.show(activity, R.string.validate_at_least_one_photo, Toast.LENGTH_LONG);
		} else {
			// The list itself, not a copy, goes to the pet, so later deletions on this step also
			// change pet.files.
			activity.pet.files = files;
			activity.nextStep();
		}
	}
	
	@SuppressLint("InflateParams")
	private void showPicture(File file) {
		Activity activity = getActivity();
		// The screen width is passed as both the width and the height bound for the sampled
		// preview.
		Bitmap bm = MediaUtils.decodeSampledBitmap(file, screenWidth, screenWidth);
		String size = AppUtils.formatBytes(file.length());
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View imageLayout = inflater.inflate(R.layout.image_item, null);
		ImageView imageView = (ImageView) imageLayout.findViewById(R.id.imageView);
		imageView.setImageBitmap(bm);
		TextView nameText = (TextView) imageLayout.findViewById(R.id.nameText);
		nameText.setText(file.getName());
		TextView siteText = (TextView) imageLayout.findViewById(R.id.siteText);
		siteText.setText(size);
		View deleteButton = imageLayout.findViewById(R.id.deleteButton);
		// The delete button carries its File as a tag so the shared listener can find which entry
		// to remove.
		deleteButton.setTag(file);
		deleteButton.setOnClickListener(deleteButtonClickListener);
		photoLayout.addView(imageLayout);
	}
}
