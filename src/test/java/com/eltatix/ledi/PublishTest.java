/*
 * Exercises publishing goods from the market: filling the new-goods form, choosing pictures from a
 * gallery served by a fake media provider or from the camera, previewing, publishing, and finding
 * the item in the market's published page. Pictures is installed before each test so that photo
 * can register image files for the picture screen to list. Robolectric only records started
 * activities, so each result is handed back to the screen that asked for it with receiveResult.
 */
package com.eltatix.ledi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltatix.ledi.base.Consts;
import com.eltatix.ledi.data.CustomGallery;
import com.eltatix.ledi.data.GoodsActivity;
import com.eltatix.ledi.fragment.MarketGridFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PublishTest extends MarketBase {

	/** The phone's pictures: the paths inserted, as _id, _data rows. */
	public static class Pictures extends RowsProvider {
		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}
	}

	@Before
	public void gallery() {
		// Runs before each test, so photo inserts land in a freshly installed provider.
		Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
	}

	/** A picture put into the phone's gallery. */
	static String photo(String name, int w, int h) throws Exception {
		// The image file comes from the inherited picture helper; only its path goes into the
		// provider's DATA column.
		String path = picture("DCIM/Camera/" + name, w, h).getPath();
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, path);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		return path;
	}

	static void clickCell(Activity a, int position) {
		GridView grid = (GridView) a.findViewById(R.id.gridGallery);
		// Builds a fresh cell view for the position and clicks it through the grid. It then idles
		// so the click's effects settle before callers read the next started activity.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		idle();
	}

	/** The new-goods screen as the market's button opens it, with a name and highlights typed. */
	MarketGoodsNewActivity newGoods(MarketActivity market) throws Exception {
		market.findViewById(R.id.btn_new_more).performClick();
		// The new-goods screen is looked up among the activities started by main, not by market.
		MarketGoodsNewActivity goods = next(main, MarketGoodsNewActivity.class);
		type(goods, R.id.edt_goods_name, "台灯");
		type(goods, R.id.txt_goods_desc_hint, "九成新的台灯");
		return goods;
	}

	@Test
	public void publishesGoodsWithGalleryPicturesAndShowsThemInThePublishedList() throws Exception {
		Object[] other = user();
		// Another account publishes goods tagged 复古 and 灯具, so 灯具 appears among the hot tags
		// offered to this user.
		publish(other[0], "旧物", "别人的旧物", "goods[tags]", "复古,灯具");
		String lamp = photo("a.jpg", 80, 60);
		photo("b.jpg", 64, 48);
		loggedIn();
		MarketActivity market = market();
		MarketGoodsNewActivity goods = newGoods(market);
		type(goods, R.id.edt_size_l, "30");
		type(goods, R.id.edt_size_w, "20");
		type(goods, R.id.edt_size_h, "40");
		LinearLayout hot = (LinearLayout) goods.findViewById(R.id.ll_tags_hot);
		idleUntil(() -> texts(hot).contains("灯具"));
		// Clicks each TextView child whose text is 灯具. The assertion then shows the tag field
		// holding just that tag.
		for (int i = 0; i < hot.getChildCount(); i++)
			if (hot.getChildAt(i) instanceof TextView && "灯具".equals(((TextView) hot.getChildAt(i)).getText().toString()))
				hot.getChildAt(i).performClick();
		assertEquals("灯具", ((EditText) goods.findViewById(R.id.edt_tags)).getText().toString());

		// the last cell adds pictures from the phone's gallery
		clickCell(goods, 0);
		Intent pick = shadowOf(goods).getNextStartedActivityForResult().intent;
		assertEquals("com.eltatix.ACTION_MULTIPLE_PICK", pick.getAction());
		// The recorded intent is reopened by hand as GoodsPicturesActivity, keeping its extras.
		GoodsPicturesActivity gallery = open(GoodsPicturesActivity.class, new Intent(pick).setClass(goods, GoodsPicturesActivity.class));
		GridView cells = (GridView) gallery.findViewById(R.id.gridGallery);
		// Waits until both pictures inserted by photo are listed.
		idleUntil(() -> cells.getAdapter().getCount() == 2);
		clickCell(gallery, 0);
		clickCell(gallery, 1);
		gallery.findViewById(R.id.btn_ok).performClick();
		// The picker finishes with result code 11, and that code and result intent are passed back
		// to the new-goods screen unchanged.
		assertEquals(11, shadowOf(gallery).getResultCode());
		shadowOf(goods).receiveResult(pick, 11, shadowOf(gallery).getResultIntent());
		// The first chosen picture is the lamp photo, so the picked order is kept in the form's
		// grid.
		assertEquals(lamp, ((CustomGallery) ((GridView) goods.findViewById(R.id.gridGallery)).getAdapter().getItem(0)).sdcardPath);

		goods.findViewById(R.id.ll_2).performClick();
		Intent show = shadowOf(goods).getNextStartedActivityForResult().intent;
		MarketPreviewActivity preview = open(MarketPreviewActivity.class, show);
		// The preview shows the name, the highlights and the size formatted as length X width X
		// height with cm.
		assertTrue(texts(preview.findViewById(R.id.rl_bg)).containsAll(List.of("台灯", "九成新的台灯", "30 X 20 X 40 cm")));
		preview.findViewById(R.id.ll_33).performClick();
		idleUntil(() -> preview.isFinishing());
		assertEquals("物品发布成功", toast());
		// The preview's publish outcome is handed back to the new-goods screen. Then the result
		// that screen set is relayed to main for the intent main started, so the market's
		// published page can show the item.
		shadowOf(goods).receiveResult(show, 11, null);
		Intent fromMarket = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(fromMarket, shadowOf(goods).getResultCode(), null);

		MarketGridFragment published = grid(market, 1);
		// Page 1 is the published page and lists only this user's goods, so the other account's
		// item is absent and the count is 1.
		idleUntil(() -> published.mAdapter.getCount() == 1);
		GoodsActivity item = published.mAdapter.getItem(0);
		assertEquals("台灯", item.goods.name);
		assertEquals("灯具", item.goods.tags[0]);
		// the app's first picture is the cover, the second follows
		assertEquals(80, item.goods.pictures.get(0).width);
		assertEquals(60, item.goods.pictures.get(0).height);
		assertEquals(64, item.goods.pictures.get(1).width);
		// After publishing, the market's pager is left on page 1.
		assertEquals(1, ((android.support.v4.view.ViewPager) market.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void aPhotoTakenForTheGoodsIsAddedToTheChosenOnes() throws Exception {
		loggedIn();
		MarketGoodsNewActivity goods = newGoods(market());
		clickCell(goods, 0);
		Intent pick = shadowOf(goods).getNextStartedActivityForResult().intent;
		GoodsPicturesActivity gallery = open(GoodsPicturesActivity.class, new Intent(pick).setClass(goods, GoodsPicturesActivity.class));
		gallery.findViewById(R.id.img_camera).performClick();
		Intent camera = shadowOf(gallery).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a 40x40 picture at the output path the camera intent asked for, as a camera app
		// would, before answering RESULT_OK.
		Files.copy(picture("shot.jpg", 40, 40).toPath(), new File(out.getPath()).toPath());
		shadowOf(gallery).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(11, shadowOf(gallery).getResultCode());
		// The taken photo alone comes back in all_pictures, with the same result code as a gallery
		// pick.
		assertEquals(List.of(out.getPath()), shadowOf(gallery).getResultIntent().getStringArrayListExtra("all_pictures"));
	}

	@Test
	public void aNameHighlightsAndAPictureAreNeeded() throws Exception {
		loggedIn();
		MarketGoodsNewActivity goods = newGoods(market());
		goods.findViewById(R.id.ll_2).performClick();
		// With a name and highlights typed but no picture, the picture message shows.
		assertEquals("请为您的物品至少添加一张照片", toast());
		type(goods, R.id.edt_goods_name, "");
		goods.findViewById(R.id.ll_2).performClick();
		// Clearing the name gives the name message although there is still no picture, so the text
		// check runs before the picture check.
		assertEquals("物品名字和亮点不能为空", toast());
	}
}
