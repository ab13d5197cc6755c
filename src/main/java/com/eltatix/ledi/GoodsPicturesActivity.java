/*
 * Lets the user choose goods pictures from the device's image store, either several at once or a
 * single one that is then cropped, and returns the chosen paths to the caller or forwards them to
 * MarketGoodsNewActivity. init groups every MediaStore image path by its parent directory name
 * into allData (via LocalImgFileList, listAlldir and getfileinfo). It mirrors those groups as
 * FolderItem rows for the folder list and fills the grid adapter with every image. selected_img is
 * the shared record of chosen paths, used to set each CustomGallery's isSeleted flag whenever the
 * grid is refilled. onActivityResult picks up the camera, crop, express and goods-new screens,
 * keyed by the request codes below and by takePhotoPath, which takePhoto sets before the camera
 * returns.
 */
package com.eltatix.ledi;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.adapter.GalleryAdapter;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.data.CustomGallery;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomToast;
import com.eltatix.view.expandable.ExpandableLayout;
import com.eltatix.view.slidinguppanel.SlidingUpPanelLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

@SuppressLint({ "NewApi", "InflateParams" })
public class GoodsPicturesActivity extends BaseTitleActivity implements View.OnClickListener {
	// Request codes sent with startActivityForResult and matched in onActivityResult; the
	// goods-new screen uses the separate literal 102.
	public static final int REQUEST_TAKE_PHOTO = 1;
	public static final int REQUEST_PICK_IMAGE = 2;
	public static final int REQUEST_TAKE_FOLDER = 3;
	public static final int REQUEST_PHOTO_CUT = 4;

	private View Title;
	private SlidingUpPanelLayout mLayout;
	private GridView gridGallery;
	private GalleryAdapter adapter;
	private ImageView img_camera;
	private Uri mTempPhotoUri;
	// Absolute path of the file the camera was told to write; stays "" if generatePicturePath gave
	// no file.
	private String takePhotoPath = "";
	// Paths chosen so far; initContent replaces this list with the "data" extra, which can be
	// null, so readers check for null first.
	private ArrayList<String> selected_img = new ArrayList<String>();
	private ListView folderList;
	private FolderPicsAdapter listAdapter;
	// One FolderItem per allData entry in the same order, so a folder list position also indexes
	// allData.
	private ArrayList<FolderItem> listData = new ArrayList<FolderItem>();
	private ArrayList<FileTraversal> allData = new ArrayList<FileTraversal>();
	private ExpandableLayout panel_bar;
	private TextView choose_pics_books;
	private TextView btn_ok;
	private TextView btn_from_express;
	// Read from the "type" extra with -1 as default; 1 and 4 make the panel fill the screen, while
	// 101 and 1 make startGoodsNew return paths directly.
	private int source = -1;
	// Records whether the title bar has been slid up, so the expand and collapse callbacks never
	// shift it twice in the same direction.
	boolean isToolsHide = false;

	private ImageView imgNoMedia;

	private Handler handler;
	private RelativeLayout llBottomContainer;// 全部图片层

	private String action;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_goods_pictures;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.str_goods_pictures;
	}

	@Override
	protected int getTitleLayout() {
		return 0;
	}

	@Override
	protected void setCmdButtons() {
		super.setCmdButtons();
		Title = findViewById(R.id.title_bar);
		((TextView) findViewById(R.id.txt_title)).setText(R.string.str_goods_new);
		img_camera = (ImageView) findViewById(R.id.img_camera);
		img_camera.setOnClickListener(this);
		panel_bar = (ExpandableLayout) findViewById(R.id.panel_bar);
		panel_bar.headerRelativeLayout.setOnClickListener(null);
		choose_pics_books = (TextView) findViewById(R.id.choose_pics_books);
		choose_pics_books.setOnClickListener(this);

		TextView btn_from_gallery = (TextView) findViewById(R.id.btn_from_gallery);
		btn_from_gallery.setOnClickListener(this);
		btn_ok = (TextView) findViewById(R.id.btn_ok);

		// The OK button starts enabled only when at least one path was passed in as already
		// selected.
		if (selected_img != null && selected_img.size() > 0) {
			btn_ok.setEnabled(true);
		} else {
			btn_ok.setEnabled(false);
		}
		btn_ok.setOnClickListener(this);
		btn_from_express = (TextView) findViewById(R.id.btn_from_express);
		btn_from_express.setOnClickListener(this);
		if (source == 1) {
		}

		mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		mLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				CommonUtil.debug(TAG, "onPanelSlide, offset " + slideOffset);
			}

			@Override
			public void onPanelExpanded(View panel) {
				CommonUtil.debug(TAG, "onPanelExpanded");
				if (!isToolsHide) {
					hideTools();
				}
			}

			@Override
			public void onPanelCollapsed(View panel) {
				CommonUtil.debug(TAG, "onPanelCollapsed");

				if (isToolsHide) {
					showTools();
				}
			}

			@Override
			public void onPanelAnchored(View panel) {
				CommonUtil.debug(TAG, "onPanelAnchored");
			}

			@Override
			public void onPanelHidden(View panel) {
				CommonUtil.debug(TAG, "onPanelHidden");
			}
		});

		CommonUtil.debug(TAG, "source = " + source);
		// Fixed full-height panel; e.g. a 1920 px screen with a 144 px title and a 75 px status
		// bar gives a 1701 px panel, and sliding is turned off so it stays there.
		if (source == 1 || source == 4) {
			mLayout.setSlidingEnabled(false);
			// 占满屏幕
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenHeight = dm.heightPixels;
			int titleBarHeight = getResources().getDimensionPixelOffset(R.dimen.activity_title_height);

			mLayout.setPanelHeight(screenHeight - titleBarHeight - getStatusBarHeight());
			img_camera.setOnClickListener(null);
			((TextView) findViewById(R.id.txt_title)).setText(R.string.str_goods_pictures);

			panel_bar.contentRelativeLayout.setVisibility(View.VISIBLE);
			panel_bar.headerRelativeLayout.setVisibility(View.GONE);

			// Extra bottom padding keeps the last grid row from sitting under the bottom bar.
			gridGallery.setPadding(CommonUtil.dp(5), CommonUtil.dp(5), CommonUtil.dp(5), CommonUtil.dp(60));
		}
	}

	// Moves the title bar down by its own height, undoing hideTools.
	private void showTools() {
		ObjectAnimator anim = ObjectAnimator.ofFloat(Title, "y", Title.getY(), Title.getY() + Title.getHeight());
		anim.setDuration(500);
		anim.start();
		isToolsHide = false;
	}

	// Moves the title bar up by its own height so the expanded panel can use the space.
	private void hideTools() {
		ObjectAnimator anim = ObjectAnimator.ofFloat(Title, "y", Title.getY(), Title.getY() - Title.getHeight());
		anim.setDuration(500);
		anim.start();
		isToolsHide = true;
	}

	@Override
	protected void initContent() {
		// init runs before selected_img and source are read from the intent, but the grid fill it
		// posts runs later on the main thread, so by then selected_img already holds the caller's
		// list; an intent without an action closes the screen.
		Intent data = getIntent();
		if (data != null) {
			action = data.getAction();
			if (action == null) {
				finish();
				return;
			}
			init(); // 初始化相册列表控件
			selected_img = data.getStringArrayListExtra("data");
			source = data.getIntExtra("type", -1);
		}
	}

	@Override
	protected boolean restoreState(Bundle inState) {
		return true;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.img_camera:
			takePhoto();
			break;
		case R.id.fl_gallery_pictures_bg:
			showGalleryFullscreen();
			break;
		case R.id.llBottomContainer:// 确定
		case R.id.btn_ok:
			startGoodsNew(false);
			break;
		case R.id.choose_pics_books:
			startPicBooks();
			break;
		case R.id.btn_from_gallery:
			// Clearing the flag first means the check below always passes, so every tap toggles
			// the panel between expanded and collapsed.
			if (panel_bar.isAnimationRunning == true) {
				panel_bar.isAnimationRunning = false;
			}
			if (!panel_bar.isAnimationRunning) {
				if (panel_bar.contentRelativeLayout.getVisibility() == View.VISIBLE) {
					panel_bar.collapse(panel_bar.contentRelativeLayout);
					panel_bar.headerRelativeLayout.setSelected(false);
				} else {
					panel_bar.expand(panel_bar.contentRelativeLayout);
					panel_bar.headerRelativeLayout.setSelected(true);
					panel_bar.setVisibility(View.VISIBLE);
				}
				panel_bar.isAnimationRunning = true;
			}
			break;
		case R.id.btn_from_express:
			startGoodsFromExpress();
			break;
		}
	}

	private void showGalleryFullscreen() {
		CommonUtil.debug(TAG, "showGalleryFullscreen");
		img_camera.setVisibility(View.GONE);
	}

	private void takePhoto() {
		if (!CommonUtil.isSDExists()) {
			CustomToast.makeText(this, "sd卡不可用", Toast.LENGTH_SHORT).show();
		} else {
			// If no file can be made, the camera is started without EXTRA_OUTPUT and takePhotoPath
			// keeps its previous value.
			Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			File file = CommonUtil.generatePicturePath();
			if (file != null) {
				mTempPhotoUri = Uri.fromFile(file);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempPhotoUri);
				takePhotoPath = file.getAbsolutePath();
			}
			startActivityForResult(intent, REQUEST_TAKE_PHOTO);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_TAKE_PHOTO:
			// Any result but cancel counts as a photo; it is added to the media gallery, then with
			// fewer than 5 pictures selected (e.g. 3) startGoodsNew(true) forwards those 3 plus
			// the photo, otherwise the grid is reloaded from MediaStore instead.
			if (resultCode != RESULT_CANCELED) {
				CommonUtil.addMediaToGallery(takePhotoPath);

				if (adapter.getSelected().size() < 5) {
					startGoodsNew(true);
				} else {
					new Thread() {
						public void run() {
							Looper.prepare();
							// handler was created on the main thread in init, so the grid reload
							// posted here runs on the main thread, not on this worker.
							handler.post(new Runnable() {
								@Override
								public void run() {
									adapter.addAll(getGalleryPhotos());
									checkImageStatus();
								}
							});
							Looper.myLooper().quit();
							Looper.loop();
						}
					}.start();
				}
			}
			break;
		case REQUEST_TAKE_FOLDER:
			// Result code 11 with data from the express screen is handed back to this screen's
			// caller unchanged.
			if (resultCode == 11) {
				if (data != null) {
					setResult(resultCode, data);
					finish();
				}
			}
			break;

		case REQUEST_PHOTO_CUT:
			if (resultCode == RESULT_OK) {
				// The crop request asked for return-data, so the cropped bitmap comes back in the
				// "data" extra; it is written to a new file as JPEG at quality 100 and its path is
				// returned under "select_only_one_picture".
				Bitmap bmap = data.getParcelableExtra("data");
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				File pic = CommonUtil.generatePicturePath();

				FileOutputStream fos;
				try {
					fos = new FileOutputStream(pic);
					fos.write(baos.toByteArray());
					fos.flush();
					fos.close();

				} catch (Exception e) {
					e.printStackTrace();

				}
				String path = pic.getPath();
				Intent intent = new Intent().putExtra("select_only_one_picture", path);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		// Request 102 comes from startGoodsNew; when the goods-new screen ends with OK, 11 or
		// cancel, that code is passed up and this screen closes too.
		case 102:
			// 如果来自新品发布，
			if (resultCode == RESULT_OK || resultCode == 11 || resultCode == RESULT_CANCELED) {
				setResult(resultCode);
				finish();
			}
			break;
		}
	}

	// Builds the path list in the adapter's selection order, with the new photo last when
	// hastakephoto is true; source 101 returns it under "all_pictures", source 1 under both
	// "all_pictures" and "pictures", and any other source opens the goods-new screen with it.
	private void startGoodsNew(boolean hastakephoto) {
		ArrayList<CustomGallery> selected = adapter.getSelected();
		ArrayList<String> allPath = new ArrayList<String>();
		for (CustomGallery select : selected) {
			allPath.add(select.sdcardPath);
		}
		if (hastakephoto) {
			allPath.add(takePhotoPath);
		}
		if (source == 101) {
			Intent intent = new Intent();
			intent.putStringArrayListExtra("all_pictures", allPath);
			setResult(11, intent);
			finish();
		} else if (source == 1) {
			Intent intent = new Intent();
			intent.putStringArrayListExtra("all_pictures", allPath);
			intent.putStringArrayListExtra("pictures", allPath);
			setResult(11, intent);
			finish();
		} else {
			Intent intent = new Intent(GoodsPicturesActivity.this, MarketGoodsNewActivity.class);
			intent.putStringArrayListExtra("all_pictures", allPath);
			startActivityForResult(intent, 102);
		}
	}

	// Opens the express screen with type 3; its result arrives under REQUEST_TAKE_FOLDER.
	private void startGoodsFromExpress() {
		Intent intent = new Intent(GoodsPicturesActivity.this, ExpressActivity.class);
		intent.putExtra("type", 3);
		startActivityForResult(intent, REQUEST_TAKE_FOLDER);
	}

	// Needs action already set, because the pick mode is chosen from it below.
	private void init() {
		CommonUtil.debug(TAG, "init");
		allData = LocalImgFileList();

		for (FileTraversal temp : allData) {
			FolderItem folder = new FolderItem();
			folder.name = temp.filename;
			folder.count = temp.filecontent.size();
			if (folder.count > 0) {
				// An empty folder keeps firstUrl as "", so its row shows no preview path.
				folder.firstUrl = temp.filecontent.get(0).sdcardPath;
			}
			listData.add(folder);
		}
		View view = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.gallery_list_footer, null, false);

		handler = new Handler();
		gridGallery = (GridView) findViewById(R.id.gridGallery);
		adapter = new GalleryAdapter(this);

		// Setting the selector's alpha to 0 hides the grid's press highlight.
		Drawable d = gridGallery.getSelector();
		d.setAlpha(0);
		// ----初始化侧面文件夹列表------------------------------
		folderList = (ListView) findViewById(R.id.folder_list);
		listAdapter = new FolderPicsAdapter(this, listData);
		// The footer is added as not selectable, so taps on it never reach the item listener and
		// positions stay aligned with allData.
		folderList.addFooterView(view, null, false);
		folderList.setAdapter(listAdapter);
		folderList.setVisibility(View.GONE);

		folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				folderList.setVisibility(View.GONE);
				gridGallery.setVisibility(View.VISIBLE);
				llBottomContainer.setVisibility(View.VISIBLE);
				choose_pics_books.setText(allData.get(position).filename);

				// Flags are resynced only when something is selected; with an empty or null list
				// the folder's images keep whatever flags they had.
				if (selected_img != null && selected_img.size() > 0) {
					for (CustomGallery temp : allData.get(position).filecontent) {
						temp.isSeleted = false;
						for (String sel_str : selected_img) {
							if (sel_str.equals(temp.sdcardPath)) {
								temp.isSeleted = true;
								break;
							}
						}
					}
				}

				adapter.addAll(allData.get(position).filecontent);
				checkImageStatus();
			}
		});
		llBottomContainer = (RelativeLayout) findViewById(R.id.llBottomContainer);
		llBottomContainer.setOnClickListener(this);

		// The action picks the mode: multiple pick shows the bottom bar and toggles selections,
		// single pick hides it and goes to cropping; any other action leaves the grid without an
		// item listener.
		if (action.equalsIgnoreCase("com.eltatix.ACTION_MULTIPLE_PICK")) {
			// 多选
			llBottomContainer.setVisibility(View.VISIBLE);
			gridGallery.setOnItemClickListener(mItemMulClickListener);
			adapter.setMultiplePick(true);

		} else if (action.equalsIgnoreCase("com.eltatix.ACTION_PICK")) {
			// 单选
			llBottomContainer.setVisibility(View.GONE);
			gridGallery.setOnItemClickListener(mItemSingleClickListener);
			adapter.setMultiplePick(false);

		}
		gridGallery.setAdapter(adapter);

		imgNoMedia = (ImageView) findViewById(R.id.imgNoMedia);

		// ----加载相册数据-----------------------------------------------
		new Thread() {
			public void run() {
				Looper.prepare();
				handler.post(new Runnable() {
					@Override
					public void run() {
						ArrayList<CustomGallery> allPath = new ArrayList<CustomGallery>();
						for (FileTraversal folderData : allData) {
							if (selected_img != null) {
								for (CustomGallery temp : folderData.filecontent) {
									temp.isSeleted = false;
									for (String sel_str : selected_img) {
										if (sel_str.equals(temp.sdcardPath)) {
											temp.isSeleted = true;
											break;
										}
									}
								}
							}
							allPath.addAll(folderData.filecontent);
						}
						adapter.addAll(allPath);
						checkImageStatus();
					}
				});
				Looper.myLooper().quit();
				Looper.loop();// 进入loop中的循环，查看消息队列
			}
		}.start();
	}

	// Shows the no-media image only when the adapter has no items.
	private void checkImageStatus() {
		if (adapter.isEmpty()) {
			imgNoMedia.setVisibility(View.VISIBLE);
		} else {
			imgNoMedia.setVisibility(View.GONE);
		}
	}

	View.OnClickListener mOkClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ArrayList<CustomGallery> selected = adapter.getSelected();
			String[] allPath = new String[selected.size()];
			for (int i = 0; i < allPath.length; i++) {
				allPath[i] = selected.get(i).sdcardPath;
			}
			Intent data = new Intent().putExtra("all_pictures", allPath);
			setResult(RESULT_OK, data);
			finish();
		}
	};
	// changeSelection reports the item's new state: 0 removes its path from selected_img and
	// disables OK once the list is empty, 2 adds the path and enables OK, other values change
	// nothing.
	AdapterView.OnItemClickListener mItemMulClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			CustomGallery item = adapter.getItem(position);
			int state = adapter.changeSelection(v, position);
			switch (state) {
			case 0:
				for (String path : selected_img) {
					if (path == item.sdcardPath || (path != null && path.equals(item.sdcardPath))) {
						selected_img.remove(path);
						break;
					}
				}
				if (selected_img.size() == 0) {
					btn_ok.setEnabled(false);
				}
				break;
			case 2:
				String path = item.sdcardPath;
				if (selected_img == null) {
					selected_img = new ArrayList<String>();
				}
				selected_img.add(path);
				btn_ok.setEnabled(true);
				break;
			}

		}
	};
	// Single pick opens the system crop action on the tapped file with a 1:1 frame and a 150 by
	// 150 output, returned as a bitmap to REQUEST_PHOTO_CUT.
	AdapterView.OnItemClickListener mItemSingleClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			CustomGallery item = adapter.getItem(position);

			Intent intent = new Intent();
			Uri uri = Uri.parse("file://" + item.sdcardPath);
			intent.setAction("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);// 裁剪框比例
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 150);// 输出图片大小
			intent.putExtra("outputY", 150);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, REQUEST_PHOTO_CUT);
		}
	};

	protected void onResume() {
		super.onResume();
	};

	protected void onPause() {
		super.onPause();
	}

	// Reads the DATA column of every external image, ordered by _ID ascending and then reversed so
	// the highest _ID comes first, and marks items whose path is in selected_img; on an exception
	// the images read so far are still returned, reversed.
	private ArrayList<CustomGallery> getGalleryPhotos() {
		CommonUtil.debug(TAG, "getGalleryPhotos");
		ArrayList<CustomGallery> galleryList = new ArrayList<CustomGallery>();

		try {
			final String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
			final String orderBy = MediaStore.Images.Media._ID;
			// Stores all the images from the gallery in Cursor
			Cursor imagecursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, orderBy);

			if (imagecursor != null && imagecursor.getCount() > 0) {

				while (imagecursor.moveToNext()) {
					CustomGallery item = new CustomGallery();

					int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
					item.sdcardPath = imagecursor.getString(dataColumnIndex);

					if (selected_img != null) {
						for (String path : selected_img) {
							if (path != null && path.equals(item.sdcardPath)) {
								item.isSeleted = true;
								break;
							}
						}
					}
					galleryList.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Collections.reverse(galleryList);
		return galleryList;
	}

	// Works as a toggle driven by the button's own text; after a folder is chosen the text is that
	// folder's name, which falls to the last branch and shows the folder list again.
	private void startPicBooks() {
		if (choose_pics_books.getText().toString().equals(getResources().getString(R.string.goods_photos_books))) {
			gridGallery.setVisibility(View.GONE);
			folderList.setVisibility(View.VISIBLE);
			choose_pics_books.setText(R.string.goods_all_photo);
		} else if (choose_pics_books.getText().toString().equals(getResources().getString(R.string.goods_all_photo))) {
			folderList.setVisibility(View.GONE);
			gridGallery.setVisibility(View.VISIBLE);
			// Rebuilds the full grid from allData, resyncing isSeleted flags only when at least
			// one path is selected.
			ArrayList<CustomGallery> allPath = new ArrayList<CustomGallery>();
			for (FileTraversal folderData : allData) {
				if (selected_img != null && selected_img.size() > 0) {
					for (CustomGallery temp : folderData.filecontent) {
						temp.isSeleted = false;
						for (String sel_str : selected_img) {
							if (sel_str.equals(temp.sdcardPath)) {
								temp.isSeleted = true;
								break;
							}
						}
					}
				}
				allPath.addAll(folderData.filecontent);
			}
			adapter.addAll(allPath);
			choose_pics_books.setText(R.string.goods_photos_books);
		} else {
			gridGallery.setVisibility(View.GONE);
			folderList.setVisibility(View.VISIBLE);
			choose_pics_books.setText(R.string.goods_all_photo);
		}
	}

	// One folder group: its parent directory name and the images found in it.
	class FileTraversal {
		public String filename;
		public ArrayList<CustomGallery> filecontent = new ArrayList<CustomGallery>();
	}

	// 列出所有图片文件分类方法
	private ArrayList<FileTraversal> LocalImgFileList() {
		ArrayList<FileTraversal> data = new ArrayList<FileTraversal>();
		ArrayList<String> allimglist = listAlldir();// 存放所有文件路径
		ArrayList<String> retulist = new ArrayList<String>();

		if (allimglist != null) {
			Set set = new TreeSet();
			int i = 0;
			for (i = 0; i < allimglist.size(); i++) {
				retulist.add(getfileinfo(allimglist.get(i)));
			}
			for (i = 0; i < retulist.size(); i++) {
				// 添加获取到的所有文件目录名
				set.add(retulist.get(i));
			}
			// 把当前所有文件目录名存入字符串数组
			String names[] = new String[set.size()];
			names = (String[]) set.toArray(names);
			// 每个目录名建一个分类
			for (i = 0; i < names.length; i++) {
				String filename = names[i];
				FileTraversal ftl = new FileTraversal();
				ftl.filename = filename;
				data.add(ftl);
			}
			for (i = 0; i < data.size(); i++) {
				for (int j = 0; j < allimglist.size(); j++) {
					if (data.get(i).filename.equals(getfileinfo(allimglist.get(j)))) {
						// 存入图片路径和文件名
						CustomGallery temp = new CustomGallery();
						temp.sdcardPath = allimglist.get(j);
						temp.isSeleted = false;
						data.get(i).filecontent.add(temp);
					}
				}
			}
		}
		return data;
	}

	// 列出所有图片文件
	public ArrayList<String> listAlldir() {
		String[] proj;
		Cursor cursor;
		ArrayList<String> list = null;

		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		Uri uri = intent.getData();

		list = new ArrayList<String>();
		proj = new String[] { MediaStore.Images.Media.DATA };
		cursor = getContentResolver().query(uri, proj, null, null, null);

		int pscursor = 0;
		String paths = "";
		while (cursor.moveToNext()) {
			paths = cursor.getString(pscursor);
			File ff = new File(paths);
			list.add(ff.getAbsolutePath());
		}
		return list;
	}

	// 获取文件目录名
	public String getfileinfo(String data) {
		String filename[] = data.split("/");
		if (filename != null) {
			return filename[filename.length - 2];
		} else {
			return null;
		}
	}

	// Holds the same listData list the activity fills in init, so rows reflect that list directly.
	class FolderPicsAdapter extends BaseAdapter {

		private ArrayList<FolderItem> mData = new ArrayList<FolderItem>();
		private LayoutInflater mInflater;
		private Context mContext;

		/**
		 * mContext is only used to get the inflater.
		 */
		public FolderPicsAdapter(Context context, ArrayList<FolderItem> data) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			mData = data;
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		public void setData(ArrayList<FolderItem> data) {
			// A null argument is ignored and the current list is kept.
			if (data != null) {
				mData = data;
			}
		}

		@Override
		public Object getItem(int index) {
			return mData == null ? null : mData.get(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView name;
			ImageView img;
			TextView count;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// Rows are inflated once and reused through the ViewHolder stored in the view's tag.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.pics_folder_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.txt_folder_name);
				holder.img = (ImageView) convertView.findViewById(R.id.img_pic);
				holder.count = (TextView) convertView.findViewById(R.id.txt_count);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			FolderItem node = (FolderItem) getItem(position);

			if (node != null) {
				holder.name.setText(node.name);
				holder.count.setText(String.valueOf(node.count));
				// Loads the folder's first image path into the row's preview.
				ImageUtil.setImageView(holder.img, node.firstUrl);
			}

			return convertView;
		}

	}

	// One folder row: its name, how many images it holds and the path of its first image.
	class FolderItem {
		String name = "";
		int count;
		String firstUrl = "";
	}

}
