/*
 * An in-app image picker. onCreate walks the public Pictures, DCIM and Download folders
 * recursively, collects every jpg, jpeg and png path, and shows the paths fifteen at a time in a
 * grid. Left and right buttons move between pages. Layout, views and strings are all looked up by
 * name. Tapping a cell returns its path with RESULT_OK, under the extra key ImageBridge.ImagePath.
 * Back returns RESULT_CANCELED. currentPage and totalPage are shared: the buttons check hasPrePage
 * or hasNextPage before moving, and getPage also updates the page counter.
 */
package com.brarotra.image;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ImageChooserActivity extends Activity {
	public static final int PerPageNum = 15;
	public static final List<String> FILE_EXTN = Arrays.asList("jpg",
			"jpeg", "png");
	private GridView imageGrid;
	private TextView imageTotal;
	private TextView pageNumber;
	private ImageGridAdapter adapter;
	private int currentPage = 0;
	private int totalPage = 0; 
	private Locale defLoc = Locale.getDefault();
	private LinkedList<String> allImagePath = new LinkedList<>();



	/**
	 * The extension is the text after the last dot, lowercased in the default locale, so "a.PNG"
	 * passes. With no dot, lastIndexOf gives -1 and the whole name is compared.
	 */
	private boolean IsSupportedFile(String filePath) {
		String ext = filePath.substring((filePath.lastIndexOf(".") + 1),
				filePath.length());
		if (FILE_EXTN.contains(ext.toLowerCase(defLoc)))
			return true;
		else
			return false;
	}
	
	private ArrayList<String> getNextPage() {
		++currentPage;
		return getPage();
	}
	
	/**
	 * Page 1 of 32 paths covers indices 15 to 29. Page 2 ends at min(45, 32), so it covers 30 to
	 * 31. The counter shows a 1-based page, such as "3/3".
	 */
	private ArrayList<String> getPage() {
		int total = allImagePath.size();
		int startIndex = currentPage * PerPageNum;
		int endIndex = Math.min((currentPage + 1) * PerPageNum, total);
		ArrayList<String> data = new ArrayList<>();
		for (int i = startIndex; i < endIndex; i++) {
			data.add(allImagePath.get(i));
		}
		pageNumber.setText(String.format("%d/%d", currentPage + 1, totalPage));
		return data;
	}
	
	private ArrayList<String> getPrePage() {
		--currentPage;
		return getPage();
	}
	
	private int getStringResource(String name) {
		return this.getResources().getIdentifier(name, "string", this.getPackageName());
	}
	
	/**
	 * With totalPage 0 this is false, as is hasPrePage at page 0. The buttons therefore never
	 * touch the unset adapter when there are no images.
	 */
	private boolean hasNextPage() {
		return currentPage < totalPage - 1;
	}
	
	private boolean hasPrePage() {
		return currentPage > 0;
	}

	/**
	 * addr names a standard public directory type. If that folder is missing or is not a
	 * directory, nothing is added.
	 */
	private void queryAllImages(String addr)
	{
		File folder = Environment.getExternalStoragePublicDirectory(addr);
		if (folder.isDirectory()) {
			queryFolder(folder);
		}
	}

	/**
	 * A null listing, such as an unreadable folder, is skipped. Subfolders are searched
	 * recursively, and paths are added in listFiles order.
	 */
	private void queryFolder(File folder) {
		File[] imagesFiles = folder.listFiles();
		if (imagesFiles != null && imagesFiles.length > 0) {
			for (int j = 0; j < imagesFiles.length; j++) {
				File img = imagesFiles[j];
				String path = img.getAbsolutePath();
				if (img.isDirectory()){
					queryFolder(img);
				}
				else if (IsSupportedFile(path)) {
				    allImagePath.add(path);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED, null);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String packageName = this.getPackageName();
		final Resources r = this.getResources();
		this.setContentView(r.getIdentifier("image_chooser", "layout", packageName));

		imageGrid = findViewById(r.getIdentifier("grid_view", "id", packageName));
		imageTotal = findViewById(r.getIdentifier("title", "id", packageName));
		pageNumber = findViewById(r.getIdentifier("count", "id", packageName));
		
		findViewById(r.getIdentifier("leftBtn", "id", packageName)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (hasPrePage()) {
					adapter.setDataSource(getPrePage());
					adapter.notifyDataSetChanged();	
				}
				
			}
		});
		
		findViewById(r.getIdentifier("rightBtn", "id", packageName)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (hasNextPage()) {
					adapter.setDataSource(getNextPage());
					adapter.notifyDataSetChanged();
				}
			}
		});
		
		// This only shows a warning. The scan below still runs and finds whatever it can read.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(this, getStringResource("no_perm_img") , Toast.LENGTH_LONG)
					.show();
		}

		queryAllImages(Environment.DIRECTORY_PICTURES);
		queryAllImages(Environment.DIRECTORY_DCIM);
		queryAllImages(Environment.DIRECTORY_DOWNLOADS);
        imageTotal.setText(Integer.toString(allImagePath.size()));
		if (allImagePath.size() > 0) {
		    currentPage = 0;
		    // This is the ceiling of size divided by 15. For example, 31 images give 30/15+1 = 3
		    // pages, and 30 images give 29/15+1 = 2.
		    totalPage = (allImagePath.size() - 1) / PerPageNum + 1;
		    adapter = new ImageGridAdapter(this, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is the path that ImageGridAdapter.getView set on this cell.
				final String filePath = (String) v.getTag();
				final Intent data = new Intent();
				data.putExtra(ImageBridge.ImagePath, filePath);
				ImageChooserActivity.this.setResult(RESULT_OK, data);
				ImageChooserActivity.this.finish();
			}
		    });
		    adapter.setDataSource(getPage());
		    imageGrid.setAdapter(adapter);
		}
		else {
			pageNumber.setText("0/0");
		}
	}
}
