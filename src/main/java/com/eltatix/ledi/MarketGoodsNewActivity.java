/*
 * Builds a marketplace goods listing from a picture grid and five collapsible sections: basics and
 * address, trade and price, details, tags, and visibility settings. Input is checked and shaped as
 * it is typed. Text watchers keep the original price, current price and discount consistent with
 * each other. On submit, SaveMarketInfo packs every filled field into a JSON object and starts a
 * preview activity along with the picture paths. When `source` is 1, every section is hidden and
 * only the picture grid and a confirm bar are shown, and the chosen paths are handed back to the
 * caller. Other activities report back through onActivityResult, keyed by the request-code
 * constants.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.adapter.GalleryAdapter;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.base.Consts;
import com.eltatix.ledi.data.CustomGallery;
import com.eltatix.ledi.data.LediLocation;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.PrefUtil;
import com.eltatix.view.ClipEditText;
import com.eltatix.view.CustomDialogPicker;
import com.eltatix.view.CustomDialogPicker3;
import com.eltatix.view.CustomDialogPopupCenter;
import com.eltatix.view.CustomToast;
import com.eltatix.view.IDialogCallback;
import com.eltatix.view.NestedGridView;
import com.eltatix.view.RadioTextView;
import com.eltatix.view.RadioTextView2;
import com.eltatix.view.ResizeRela;
import com.eltatix.view.ResizeRela.OnResizeListener;
import com.eltatix.view.expandable.ExpandableLayout;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.codehaus.jackson.JsonNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "InflateParams", "SimpleDateFormat" })
public class MarketGoodsNewActivity extends BaseTitleActivity implements
		OnClickListener {

	private EditText goods_name;
	private EditText goods_spot;
	private EditText orig_price;
	private EditText pres_price;
	private EditText discount;

	private EditText goods_brand;
	private EditText goods_addr;
	private EditText goods_material;
	private EditText goods_length;
	private EditText goods_width;
	private EditText goods_height;
	private EditText goods_quantity;
	private EditText goods_weight;
	private ClipEditText shop_link;
	private ClipEditText video_link;
	private TextView goods_date;

	private EditText tags;

	private EditText trade_remark;

	private ExpandableLayout layout1;
	private ExpandableLayout layout2;
	private ExpandableLayout layout3;
	private ExpandableLayout layout4;
	private ExpandableLayout layout5;
	private RelativeLayout title_disc_1;

	private RadioTextView rtv_wish;
	private RadioTextView rtv_delivered;
	private RadioTextView rtv_deliverable;
	private RadioTextView2 rtv_currency1;
	private RadioTextView2 rtv_currency2;
	private RadioTextView2 rtv_currency3;
	private RadioTextView2 rtv_exchange1;
	private RadioTextView2 rtv_exchange2;
	private RadioTextView2 rtv_exchange3;
	private RadioTextView2 rtv_exchange4;
	private RadioTextView2 rtv_exchange5;

	// Sale status that is sent as "status". The rtv_wish, rtv_delivered and rtv_deliverable clicks
	// set it to 0, 1 or 2. It starts at 2 so it matches the deliverable radio, which setCmdButtons
	// checks by default.
	private int goodsStatus = 2;
	// Index of the checked currency radio (0 to 2). SaveMarketInfo sends it as "payment" only when
	// exchangeType is 2.
	private int currencyType;
	// Index of the checked trade radio (0 to 4), sent as "trade". It also decides the postage
	// label list, whether the discount is derived, and whether trade_remark is sent. The default 0
	// matches rtv_exchange1, which setCmdButtons checks at start.
	private int exchangeType;
	private TextView postage_type;

	private TextView can_read;
	private TextView can_comments;
	private TextView can_share;

	private LinearLayout hottags;
	private NestedGridView gridGallery;
	private GalleryAdapter adapter;
	// The "type" intent extra, read in getTitleStrId. A value of 1 switches the screen to the
	// picture-only layout. The value -1 means the extra was absent; in that case 101 is forwarded
	// to the picker instead.
	private int source = -1;
	// Picture paths shown in the grid, passed to the picker, and attached to the preview intent.
	// This field can become null when an intent extra is missing, so every reader checks for null
	// first.
	private ArrayList<String> all_path = new ArrayList<String>();

	// Province, city and district of the goods. An empty object means no location was chosen, and
	// SaveMarketInfo then leaves out "location".
	private JSONObject goods_address = new JSONObject();

	boolean flag = true;

	public MarketGoodsNewActivity() {
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_market_goods_new;
	}

	@Override
	protected int getTitleStrId() {
		// `source` is assigned only here. init() and setCmdButtons test it, so they see -1 unless
		// this method has already run.
		source = getIntent().getIntExtra("type", -1);
		return source == 1 ? R.string.str_goods_pictures
				: R.string.str_goods_new;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected void initContent() {
		layout1 = (ExpandableLayout) findViewById(R.id.goods_new_1);
		layout1.contentRelativeLayout.setVisibility(View.VISIBLE);
		layout1.findViewById(R.id.arrow).setSelected(true);
		title_disc_1 = (RelativeLayout) layout1.findViewById(R.id.title_disc);
		title_disc_1.setVisibility(View.GONE);
		layout1.headerRelativeLayout.setOnClickListener(listener);

		init();
		initSelectedPicures();
		// When the root view resizes, the screen height is compared with the visible window frame.
		// The result is posted to `handler` so the bottom action bar can be hidden while the soft
		// keyboard covers part of the screen.
		final ResizeRela activityRootView = (ResizeRela) findViewById(R.id.root);
		activityRootView.setOnResizeListener(new OnResizeListener() {

			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				Rect r = new Rect();
				activityRootView.getWindowVisibleDisplayFrame(r);
				int heightDiff = activityRootView.getRootView().getHeight()
						- (r.bottom - r.top);

				Message msg = new Message();
				msg.what = 1;
				if (heightDiff > 100) { // 说明键盘是弹出状态
					msg.obj = 0;
				} else {
					msg.obj = 1;
				}

				handler.sendMessage(msg);
			}
		});
	}

	// Handles what-code 1 from the resize listener. msg.obj is 0 when the keyboard is up, which
	// hides market_new_op, and 1 when it is down, which shows market_new_op again.
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			CommonUtil.debug(TAG, "handleMessage msg = " + msg);
			if (msg == null || (msg.obj == null))
				return;

			int expid = (Integer) msg.obj;
			if (expid >= 0) {
				switch (msg.what) {
				case 1:
					market_new_op.setVisibility((Integer) msg.obj == 1 ? View.VISIBLE
							: View.GONE);
					break;
				}
			}
		};
	};

	// Toggles one section between expanded and collapsed, and shows its clear icon only while it
	// is open. After 250 ms the collapsed summary row (title_disc) and the arrow state are synced
	// to the final visibility. With idHide set, the whole section is also hidden at that point,
	// which is how the trade section disappears for the wish and delivered statuses.
	private void contentRelativeLayout(final ExpandableLayout layout_c,
			final ImageView img_del, final boolean idHide) {
		final RelativeLayout disc = (RelativeLayout) layout_c
				.findViewById(R.id.title_disc);
		final View arrow = layout_c.findViewById(R.id.arrow);
		final int duration = 250;
		// Clicks that arrive while an earlier toggle is still within its 250 ms window are
		// dropped. The flag is cleared only by the delayed runnable below.
		if (!layout_c.isAnimationRunning) {
			if (layout_c.contentRelativeLayout.getVisibility() == View.VISIBLE) {
				layout_c
						.collapse(layout_c.contentRelativeLayout);
				layout_c.headerRelativeLayout.setSelected(false);
				img_del.setVisibility(View.GONE);
			} else {
				layout_c.expand(layout_c.contentRelativeLayout);
				layout_c.headerRelativeLayout.setSelected(true);
				img_del.setVisibility(View.VISIBLE);
			}
			layout_c.isAnimationRunning = true;
			// The delay matches `duration`, so the runnable reads contentRelativeLayout's
			// visibility after collapse or expand has settled rather than halfway through.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					disc.setVisibility(layout_c.contentRelativeLayout
							.getVisibility() == View.VISIBLE ? View.GONE
							: View.VISIBLE);
					arrow.setSelected(layout_c
							.contentRelativeLayout.getVisibility() == View.VISIBLE);
					layout_c.isAnimationRunning = false;
					if (idHide) {
						disc.setVisibility(View.VISIBLE);
						layout_c
								.setVisibility(View.GONE);
					}
				}
			}, duration);
		}
	}

	// Headers 1 to 4 toggle their own section; any other header is section 5.
	private OnClickListener listener = new OnClickListener() {
		public void onClick(View v) {
			final ExpandableLayout layout;
			final ImageView img_del;
			if (v.equals(layout2.headerRelativeLayout)) {
				layout = layout2;
				img_del = img_delete_2;
			} else if (v.equals(layout3.headerRelativeLayout)) {
				layout = layout3;
				img_del = img_delete_3;
			} else if (v.equals(layout4.headerRelativeLayout)) {
				layout = layout4;
				img_del = img_delete_4;
			} else if (v.equals(layout1.headerRelativeLayout)) {
				layout = layout1;
				img_del = img_delete_1;
			} else {
				layout = layout5;
				img_del = img_delete_5;
			}
			contentRelativeLayout(layout, img_del, false);
		}
	};

	private void init() {
		gridGallery = (NestedGridView) findViewById(R.id.gridGallery);
		gridGallery.setFastScrollEnabled(true);
		// The adapter always ends with an "add" cell, set up by setToAdd(true). The click handler
		// below depends on the last position being that cell.
		adapter = new GalleryAdapter(this);
		adapter.setMultiplePick(false);
		adapter.setToAdd(true);
		gridGallery.setAdapter(adapter);

		gridGallery.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The last cell opens the multiple-pick screen. It passes the current paths so
				// earlier choices stay selected. The result arrives under RESULT_FROM_PHOTOLIST.
				if (position == adapter.getCount() - 1) {
					Intent intent = new Intent(
							"com.eltatix.ACTION_MULTIPLE_PICK");
					intent.putExtra("type",
							source != -1 ? source : 101);
					intent.putExtra("data", all_path);
					startActivityForResult(intent, RESULT_FROM_PHOTOLIST);
				} else if (position < adapter.getCount() - 1) {
					// A changeSelection result of 3 removes the picture. The first path equal to
					// the item's sdcardPath is dropped from both all_path and the adapter, and the
					// loop breaks at once so the list is not modified during further iteration.
					int result = adapter.changeSelection(view, position);
					if (result == 3) {
						CustomGallery item = (CustomGallery) adapter
								.getItem(position);
						for (String path : all_path) {
							if (path.equals(item.sdcardPath)) {
								all_path.remove(path);
								adapter.removeData(position);
								adapter.notifyDataSetChanged();
								break;
							}
						}
						showPictures();
					}
				}
			}
		});
		// Hides the grid's pressed or selected highlight by making its selector drawable fully
		// transparent.
		Drawable d = gridGallery.getSelector();
		d.setAlpha(0);

		layout2 = (ExpandableLayout) findViewById(R.id.goods_new_2);
		layout3 = (ExpandableLayout) findViewById(R.id.goods_new_3);
		layout4 = (ExpandableLayout) findViewById(R.id.goods_new_4);
		layout5 = (ExpandableLayout) findViewById(R.id.goods_new_5);

		market_new_op = (LinearLayout) findViewById(R.id.market_new_op);
		market_sure_op = (LinearLayout) findViewById(R.id.market_sure_op);

		setBottomButton(R.string.btn_confirm);
		setBottomButton(R.string.btn_abandon, R.string.btn_complete,
				R.drawable.tabbottom_icon_giveup,
				R.drawable.tabbottom_icon_release);

		// In picture-only mode none of the section fields below are looked up, so every
		// field-based handler depends on source not being 1.
		if (source == 1) {
			layout1.setVisibility(View.GONE);
			layout2.setVisibility(View.GONE);
			layout3.setVisibility(View.GONE);
			layout4.setVisibility(View.GONE);
			layout5.setVisibility(View.GONE);
			market_new_op.setVisibility(View.GONE);
			market_sure_op.setVisibility(View.VISIBLE);
		} else {
			goods_name = (EditText) layout1.findViewById(R.id.edt_goods_name);
			goods_name.setOnFocusChangeListener(focusChangeStoreHintText);
			goods_name.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				// Weighs the name so that letters count 0.5 and any other character counts 1.
				// Character.isLetter is also true for CJK ideographs. Once the weight passes 20, a
				// toast is shown and the text is cut to the first i-1 characters. For example,
				// with 41 letters the weight first exceeds 20 at i=40 (20.5), so 39 characters are
				// kept.
				public void afterTextChanged(Editable s) {
					float length = 0;
					String str = s.toString();
					char[] ch = str.toCharArray();
					for (int i = 0; i < ch.length; i++) {
						if (Character.isLetter(ch[i])) {
							length += 0.5;
						} else {
							length += 1;
						}
						if (length > 20) {
							new CustomToast(MarketGoodsNewActivity.this,
									"物品名称请不要超过20个字", Toast.LENGTH_SHORT);
							// The watcher is detached around setText, so the truncation does not
							// re-enter afterTextChanged. It is attached again afterwards so later
							// edits are still checked.
							goods_name.removeTextChangedListener(this);
							goods_name.setText(str.substring(0, i - 1));
							goods_name.setSelection(i - 1);
							goods_name.addTextChangedListener(this);
							break;
						}
					}
				}
			});

			goods_spot = (EditText) layout1
					.findViewById(R.id.txt_goods_desc_hint);
			goods_spot.setOnFocusChangeListener(focusChangeStoreHintText);
			goods_spot.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				// Uses the same weighting as the name, with a limit of 100, but keeps the first i
				// characters. For example, with 201 letters the weight first passes 100 at i=200
				// (100.5), and 200 characters remain.
				public void afterTextChanged(Editable s) {
					float length = 0;
					String str = s.toString();
					char[] ch = str.toCharArray();
					for (int i = 0; i < ch.length; i++) {
						if (Character.isLetter(ch[i])) {
							length += 0.5;
						} else {
							length += 1;
						}
						if (length > 100) {
							new CustomToast(MarketGoodsNewActivity.this,
									"亮点描述请不要超过100个字", Toast.LENGTH_SHORT);
							goods_spot.removeTextChangedListener(this);
							goods_spot.setText(str.substring(0, i));
							goods_spot.setSelection(i);
							goods_spot.addTextChangedListener(this);
							break;
						}
					}
				}
			});

			addr_detl = (TextView) layout1.findViewById(R.id.addr_detail);
			img_pin = (ImageView) layout1.findViewById(R.id.img_pin);
			img_pin.setOnClickListener(this);

			img_delete_1 = (ImageView) findViewById(R.id.delete_1);
			img_delete_1.setVisibility(View.VISIBLE);
			img_delete_1.setOnClickListener(this);

			layout2.headerRelativeLayout.setOnClickListener(listener);
			layout2.contentRelativeLayout.setVisibility(View.VISIBLE);
			currency_layout = (RelativeLayout) layout2
					.findViewById(R.id.currency_layout);
			currency_layout.setVisibility(View.GONE);
			current_divider = (ImageView) layout2
					.findViewById(R.id.current_divider);
			current_divider.setVisibility(View.GONE);
			orig_price = (EditText) layout2.findViewById(R.id.edt_price_old);
			// Both price fields allow at most two decimals. Their decimal watchers also call
			// setPriceAndDiscount on each change, so the discount follows price edits.
			setEditTextDecimal(orig_price, 2);
			pres_price = (EditText) layout2.findViewById(R.id.edt_price_now);
			setEditTextDecimal(pres_price, 2);

			discount = (EditText) layout2.findViewById(R.id.edt_percent);
			// Only the discount field gets discountWatcher at setup. The price watchers
			// newPriceWatcher and oldPriceWatcher are attached to the price fields only when
			// discountWatcher re-adds them after writing a derived price.
			discount.addTextChangedListener(discountWatcher);

			postage_type = (TextView) layout2
					.findViewById(R.id.txt_express_fee_select);
			postage_type.setOnClickListener(this);

			trade_remark = (EditText) layout2.findViewById(R.id.trade_remark);

			img_delete_2 = (ImageView) findViewById(R.id.delete_2);
			img_delete_2.setVisibility(View.VISIBLE);
			img_delete_2.setOnClickListener(this);

			txt_price_now_signal = (TextView) layout2
					.findViewById(R.id.txt_price_now_signal);
			txt_price_now_unit = (TextView) layout2
					.findViewById(R.id.txt_price_now_unit);
			txt_currency = (TextView) layout2.findViewById(R.id.txt_currency);

			now_price_layout = (RelativeLayout) layout2
					.findViewById(R.id.now_price_layout);
			now_price_layout.setVisibility(View.GONE);
			now_price_divider = (ImageView) layout2
					.findViewById(R.id.now_price_divider);

			postage_layout = (RelativeLayout) layout2
					.findViewById(R.id.postage_layout);

			layout3.headerRelativeLayout.setOnClickListener(listener);

			goods_brand = (EditText) layout3.findViewById(R.id.edt_brand_name);
			goods_brand.setOnFocusChangeListener(focusChangeStoreHintText);
			goods_addr = (EditText) layout3.findViewById(R.id.edt_origin_name);
			goods_addr.setOnFocusChangeListener(focusChangeStoreHintText);

			goods_date = (TextView) layout3.findViewById(R.id.edt_mdate_name);
			goods_date.setOnClickListener(this);

			goods_material = (EditText) layout3
					.findViewById(R.id.edt_material_name);
			goods_material.setOnFocusChangeListener(focusChangeStoreHintText);
			goods_length = (EditText) layout3.findViewById(R.id.edt_size_l);
			setEditTextDecimal(goods_length, 2);
			goods_length.setOnFocusChangeListener(focusChangeStoreHintText);
			goods_width = (EditText) layout3.findViewById(R.id.edt_size_w);
			setEditTextDecimal(goods_width, 2);
			goods_width.setOnFocusChangeListener(focusChangeStoreHintText);
			goods_height = (EditText) layout3.findViewById(R.id.edt_size_h);
			setEditTextDecimal(goods_height, 2);
			goods_height.setOnFocusChangeListener(focusChangeStoreHintText);
			goods_quantity = (EditText) layout3.findViewById(R.id.edt_quantity);
			goods_quantity.setOnFocusChangeListener(focusChangeStoreHintText);
			goods_weight = (EditText) layout3.findViewById(R.id.edt_weight);
			// Weight allows three decimals, while the sizes allow two.
			setEditTextDecimal(goods_weight, 3);
			goods_weight.setOnFocusChangeListener(focusChangeStoreHintText);
			shop_link = (ClipEditText) layout3
					.findViewById(R.id.edt_shopping_url_name);
			shop_link.setOnFocusChangeListener(focusChangeStoreHintText);
			video_link = (ClipEditText) layout3
					.findViewById(R.id.edt_video_url_name);
			video_link.setOnFocusChangeListener(focusChangeStoreHintText);

			img_delete_3 = (ImageView) findViewById(R.id.delete_3);
			img_delete_3.setOnClickListener(this);

			layout4.headerRelativeLayout.setOnClickListener(listener);
			tags = (EditText) layout4.findViewById(R.id.edt_tags);
			hottags = (LinearLayout) layout4.findViewById(R.id.ll_tags_hot);

			img_delete_4 = (ImageView) findViewById(R.id.delete_4);
			img_delete_4.setOnClickListener(this);

			tags.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				// First converts full-width characters to half-width with ToDBC, so a full-width
				// comma also counts as a separator. Then it counts commas and, when a third one
				// appears, shows a toast and cuts the text at its last comma. The text is
				// rewritten and the cursor moved to the end on every non-empty change, with the
				// watcher detached so the rewrite does not loop.
				public void afterTextChanged(Editable s) {
					if (!s.toString().isEmpty()) {
						String str = ToDBC(s.toString());
						tags.removeTextChangedListener(this);
						boolean is_ok = true;
						String temp = str;
						int tg_f = 0, tg_s = 0;
						while (is_ok) {
							tg_f = temp.indexOf(",");
							if (tg_f == -1)
								is_ok = false;
							else {
								// Trace for "a,b,c,d": two commas are consumed, leaving temp as
								// "c,d" with tg_s at 2. The third comma then trips this branch,
								// and str becomes "a,b,c", so at most three tags remain.
								if (tg_s > 1) {
									CustomToast
											.makeText(MarketGoodsNewActivity.this,
													"最多只能设置三个标签",
													Toast.LENGTH_SHORT).show();
									str = str.substring(0, str.lastIndexOf(","));
									is_ok = false;
								} else {
									temp = temp.substring(tg_f + 1);
									tg_s++;
								}
							}
						}
						tags.setText(str);
						tags.setSelection(tags.getText().length());
						tags.addTextChangedListener(this);
					}
				}
			});

			layout5.headerRelativeLayout.setOnClickListener(listener);
			can_read = (TextView) layout5.findViewById(R.id.txt_can_view_value);
			// Each visibility label starts from the stored preference index into pref_string.
			// Index 4 also loads the stored group-tag list that goes with it.
			goods_view_type = PrefUtil.getViewVisible(this);
			can_read.setText(pref_string[goods_view_type]);
			if (goods_view_type == 4) {
				goods_view_team = PrefUtil.getViewVisibleTags(this);
			}
			can_read.setOnClickListener(this);
			can_comments = (TextView) layout5
					.findViewById(R.id.txt_can_comment_value);
			goods_comment_type = PrefUtil.getCommVisible(this);
			can_comments.setText(pref_string[goods_comment_type]);
			if (goods_comment_type == 4) {
				goods_comment_team = PrefUtil.getCommVisibleTags(this);
			}
			can_comments.setOnClickListener(this);
			can_share = (TextView) layout5
					.findViewById(R.id.txt_can_share_value);
			goods_share_type = PrefUtil.getShareVisible(this);
			can_share.setText(pref_string[goods_share_type]);
			if (goods_share_type == 4) {
				goods_share_team = PrefUtil.getShareVisibleTags(this);
			}
			can_share.setOnClickListener(this);

			img_delete_5 = (ImageView) findViewById(R.id.delete_5);
			img_delete_5.setOnClickListener(this);

			rtv_wish = (RadioTextView) findViewById(R.id.rtv_wish);
			rtv_delivered = (RadioTextView) findViewById(R.id.rtv_delivered);
			rtv_deliverable = (RadioTextView) findViewById(R.id.rtv_deliverable);
			rtv_currency1 = (RadioTextView2) findViewById(R.id.rtv_currency_1);
			rtv_currency2 = (RadioTextView2) findViewById(R.id.rtv_currency_2);
			rtv_currency3 = (RadioTextView2) findViewById(R.id.rtv_currency_3);
			rtv_exchange1 = (RadioTextView2) findViewById(R.id.rtv_exchange_1);
			rtv_exchange2 = (RadioTextView2) findViewById(R.id.rtv_exchange_2);
			rtv_exchange3 = (RadioTextView2) findViewById(R.id.rtv_exchange_3);
			rtv_exchange4 = (RadioTextView2) findViewById(R.id.rtv_exchange_4);
			rtv_exchange5 = (RadioTextView2) findViewById(R.id.rtv_exchange_5);

			// Fetched only outside picture-only mode, because hottags is looked up only in this
			// branch.
			getHotTags();
		}
	}

	// When the discount changes, the price that is missing is derived from the one that is
	// present. An original price takes precedence over a current price. Results are cut, not
	// rounded, to two decimals by slicing the string form of the float.
	private TextWatcher discountWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String discount_str = s.toString();
			String old_str = orig_price.getText().toString();
			String new_str = pres_price.getText().toString();
			if (old_str.isEmpty() && new_str.isEmpty() && discount_str.isEmpty()) {

			} else {
				if (!old_str.isEmpty() && !discount_str.isEmpty()) {
					// Example: original price 99.9 with discount 85 gives about 84.915. The string
					// is longer than two decimals, so it is cut to "84.91" and written to
					// pres_price.
					float calc_price = Float.parseFloat(old_str)
							* Integer.parseInt(discount_str) / 100;
					String new_value = String.valueOf(calc_price);
					if (new_value.contains(".")) {
						if (new_value.length() - new_value.indexOf(".") > 3)
							new_value = new_value.substring(0,
									new_value.indexOf(".") + 3);
					}
					pres_price.removeTextChangedListener(newPriceWatcher);
					pres_price.setText(new_value);
					pres_price.addTextChangedListener(newPriceWatcher);
				} else if (!new_str.isEmpty() && !discount_str.isEmpty()) {
					// Reverse case: current price 80 with discount 80 gives 80*100/80 = 100.0. Its
					// string "100.0" has only one decimal, so it is written to orig_price
					// unchanged.
					float calc_price = Float.parseFloat(new_str) * 100
							/ Integer.parseInt(discount_str);
					String old_value = String.valueOf(calc_price);
					if (old_value.contains(".")) {
						if (old_value.length() - old_value.indexOf(".") > 3)
							old_value = old_value.substring(0,
									old_value.indexOf(".") + 3);
					}
					orig_price.removeTextChangedListener(oldPriceWatcher);
					orig_price.setText(old_value);
					orig_price.addTextChangedListener(oldPriceWatcher);
				}
			}
		}
	};

	// Recomputes the discount from the current price being edited and the original price already
	// in its field.
	private TextWatcher newPriceWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String old_str = orig_price.getText().toString();
			String new_str = s.toString();
			setPriceAndDiscount(old_str, new_str);
		}
	};

	private TextWatcher oldPriceWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String old_str = s.toString();
			String new_str = pres_price.getText().toString();
			setPriceAndDiscount(old_str, new_str);
		}
	};

	AdapterView.OnItemClickListener mItemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			if (position == adapter.getCount() - 1) {
				Intent i = new Intent("com.eltatix.ACTION_MULTIPLE_PICK");
				startActivityForResult(i, 200);
			}
		}
	};

	// Shared step for both price fields. A value with more than two decimals is cut back, and the
	// method returns, because setText makes the field's watcher call this method again with the
	// shortened text. Only when both values are within limits is the discount derived.
	private void setPriceAndDiscount(String old_str, String new_str) {
		if (old_str.contains(".")) {
			int count = old_str.substring(old_str.indexOf(".") + 1).length();
			if (count > 2) {
				String str = old_str
						.substring(0, old_str.indexOf(".") + 3);
				// The cursor is moved to the end of orig_price after the cut; the pres_price
				// branch below leaves the cursor where setText puts it.
				orig_price.setText(str);
				setCursorAddr(orig_price);
				return;
			}
		}
		if (new_str.contains(".")) {
			int count = new_str.substring(new_str.indexOf(".") + 1).length();
			if (count > 2) {
				String str = new_str.substring(0, new_str.indexOf(".") + 3);
				pres_price.setText(str);
				return;
			}
		}
		// The discount is only derived when exchange type 2 is selected, and not while the discount
		// itself is typed. For every other trade type the discount field is left as it is.
		if (exchangeType == 2 && !discount.isFocused()) {
			if (!old_str.isEmpty() && !new_str.isEmpty()) {
				float old_price = Float.parseFloat(old_str);
				float new_price = Float.parseFloat(new_str);
				// Discount is the current price as a rounded percentage of the original. For
				// example, original 200 and current 150 gives round(15000/200) = 75.
				// discountWatcher is detached while writing so it does not derive a price back
				// from this value.
				int discount_value = Math
						.round((new_price * 100) / old_price);
				discount.removeTextChangedListener(discountWatcher);
				discount.setText("" + discount_value);
				discount.addTextChangedListener(discountWatcher);
			} else {
				discount.removeTextChangedListener(discountWatcher);
				discount.setText("");
				discount.addTextChangedListener(discountWatcher);
			}
		}
	}

	private void setCursorAddr(EditText ed) {
		Editable etext = ed.getText();
		Selection.setSelection(etext, etext.length());
	}

	// Sends a GET for hot tags with an emptied parameter list. The reply reaches
	// parseJsonResponse.
	private void getHotTags() {
		nameValuePair.clear();
		String url = "https://api.market.example/activities/hot_tags?" + getNVPString(nameValuePair);
		addRequestGet(url);
	}

	// Reads the "tags" array from the response data and adds each entry as a clickable hot tag.
	protected void parseJsonResponse(JsonNode node, int position) {
		super.parseJsonResponse(node, position);
		if (okStatus(node)) {
			JsonNode data = getJsonData(node);
			if (data != null) {
				JsonNode tags = data.get("tags");
				if (tags.isArray()) {
					for (int i = 0; i < tags.size(); i++) {
						JsonNode json = tags.get(i);
						String tag = json.getTextValue();
						// Stops after indexes 0 to 2, so no more than three hot tags are added per
						// response.
						if (i > 2) {
							return;
						}
						addHotTag(tag);
					}
				}
			}
		}
	}

	// Background drawables; each hot tag picks one of them at random.
	private int[] tagbackgd = { R.drawable.market_label_1,
			R.drawable.market_label_2, R.drawable.market_label_3 };

	// Appends one tag chip to hottags. A separator image goes before every chip except when the
	// row is empty. Tapping a chip adds its text to the tags field.
	private void addHotTag(final String tag_str) {
		int size = hottags.getChildCount();
		if (size > 0) {
			ImageView dot = new ImageView(this);
			dot.setImageDrawable(getResources().getDrawable(
					R.drawable.boutique_icon_delimiter));
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp.leftMargin = 15;
			lp.gravity = Gravity.CENTER_VERTICAL;
			dot.setLayoutParams(lp);
			hottags.addView(dot);
		}
		size = hottags.getChildCount();
		final TextView tag = new TextView(this);
		tag.setText(tag_str);
		tag.setTextColor(getResources().getColor(R.color.market_new_tag_color));
		tag.setTextSize(12);
		tag.setGravity(Gravity.CENTER);
		// Math.random() is in [0, 1), so the product is in [0, 3) and the cast always gives a
		// valid index 0, 1 or 2.
		tag.setBackgroundResource(tagbackgd[(int) (Math.random() * 3)]);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		if (size == 1) {
			lp.leftMargin = 40;
		} else {
			lp.leftMargin = 15;
		}
		tag.setLayoutParams(lp);
		// The tag is appended only if its text is not already a substring of the field. A comma is
		// added unless the field is empty. The tags watcher then applies the three-tag limit to
		// the result.
		tag.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String tagsStr = tags.getText().toString();
				String tvStr = tag.getText().toString();
				if (tagsStr.indexOf(tvStr) == -1) {
					if (TextUtils.isEmpty(tagsStr))
						tags.setText(tvStr);
					else
						tags.setText(tagsStr + "," + tvStr);
				}
			}
		});
		hottags.addView(tag);
		tag.setPadding(getResources().getDimensionPixelSize(R.dimen.margin_9), getResources()
				.getDimensionPixelSize(R.dimen.margin_1),
				getResources().getDimensionPixelSize(R.dimen.margin_9),
				getResources().getDimensionPixelSize(R.dimen.margin_3));
	}

	// Seeds the grid from the launching intent. It takes the "all_pictures" list and, for an
	// ACTION_SEND of an image type, also appends the file path of the shared stream.
	private void initSelectedPicures() {
		Intent data = getIntent();
		if (data != null) {
			// getStringArrayListExtra returns null when the extra is absent, which is why all_path
			// is created on demand below.
			all_path = data.getStringArrayListExtra("all_pictures");
			String action = data.getAction();
			String type = data.getType();
			if ((action != null && action.equals(Intent.ACTION_SEND))
					&& (type != null && type.startsWith("image/"))) {
				Uri imageUri = (Uri) data
						.getParcelableExtra(Intent.EXTRA_STREAM);
				if (imageUri != null) {
					String fileName = getUriFilePath(imageUri);
					if (fileName != null) {
						if (all_path == null)
							all_path = new ArrayList<String>();
						all_path.add(fileName);
					}
				}
			}
			showPictures();
		}
	}

	// Resolves a content Uri to a file path through the MediaStore DATA column, reading the first
	// row. It returns null when the query gives no cursor.
	private String getUriFilePath(Uri uri) {
		String s = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			int columnIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			s = cursor.getString(columnIndex);
		}
		return s;
	}

	// Wraps each path in a CustomGallery item and hands the list to the adapter. A null all_path
	// gives an empty list.
	private void showPictures() {
		ArrayList<CustomGallery> dataT = new ArrayList<CustomGallery>();
		if (all_path != null) {
			for (String string : all_path) {
				CustomGallery item = new CustomGallery();
				item.sdcardPath = string;
				dataT.add(item);
			}
		}

		adapter.addAll(dataT);
	}

	@Override
	protected void setCmdButtons() {
		super.setCmdButtons();
		if (source != 1) {
			rtv_wish.setNameAndDesc(0, R.string.str_goods_status_hint1);
			rtv_wish.setTextViewBackground(R.drawable.view_image_wish);
			rtv_wish.setOnClickListener(this);
			rtv_delivered.setNameAndDesc(0, R.string.str_goods_status_hint2);
			rtv_delivered.setTextViewBackground(R.drawable.view_image_delivered);
			rtv_delivered.setOnClickListener(this);
			rtv_deliverable.setNameAndDesc(0, R.string.str_goods_status_hint3);
			rtv_deliverable
					.setTextViewBackground(R.drawable.view_image_deliverable);
			rtv_deliverable.setOnClickListener(this);
			if (!rtv_delivered.isChecked())
				rtv_deliverable.setChecked(true);

			rtv_currency1.setName(R.string.str_currency_1);
			rtv_currency1.setChecked(true);
			rtv_currency1.setOnClickListener(this);
			rtv_currency2.setName(R.string.str_currency_2);
			rtv_currency2.setOnClickListener(this);
			rtv_currency3.setName(R.string.str_currency_3);
			rtv_currency3.setOnClickListener(this);
			rtv_exchange1.setName(R.string.str_exchange_1);
			rtv_exchange1.setChecked(true);
			rtv_exchange1.setOnClickListener(this);
			now_price_layout.setVisibility(View.GONE);
			now_price_divider.setVisibility(View.GONE);
			rtv_exchange2.setName(R.string.str_exchange_2);
			rtv_exchange2.setOnClickListener(this);
			rtv_exchange3.setName(R.string.str_exchange_3);
			rtv_exchange3.setOnClickListener(this);
			rtv_exchange4.setName(R.string.str_exchange_4);
			rtv_exchange4.setOnClickListener(this);
			rtv_exchange5.setName(R.string.str_exchange_5);
			rtv_exchange5.setOnClickListener(this);
		}
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}// restoreState

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// Clearing the basics also drops the coordinates and address, so SaveMarketInfo sends
		// neither "coordinate" nor "location".
		case R.id.delete_1:
			goods_name.setText("");
			goods_spot.setText("");
			addr_detl.setText("");
			mLatitude = 0.0;
			mLongitude = 0.0;
			goods_address = new JSONObject();
			break;
		case R.id.delete_2:
			orig_price.setText("");
			pres_price.setText("");
			discount.setText("");
			trade_remark.setText("");
			break;
		case R.id.delete_3:
			goods_brand.setText("");
			goods_addr.setText("");
			goods_date.setText("");
			goods_date.setText("");
			goods_material.setText("");
			goods_length.setText("");
			goods_width.setText("");
			goods_height.setText("");
			goods_quantity.setText("");
			goods_weight.setText("");
			shop_link.setText("");
			video_link.setText("");
			break;
		case R.id.delete_4:
			tags.setText("");
			break;
		case R.id.addr_city:
			startPickCity();
			break;
		// Returns the current picture paths with result code 11 and closes. This is the confirm
		// path used by the picture-only layout.
		case R.id.btn_11:
			Intent data = new Intent();
			data.putStringArrayListExtra("pictures", all_path);
			setResult(11, data);
			finish();
			break;
		// Asks for confirmation before leaving. Only the second dialog button finishes the
		// activity; the first just closes the dialog.
		case R.id.ll_1:
			final CustomDialogPopupCenter dialog = new CustomDialogPopupCenter(
					this, "", R.drawable.integral_exchange_btn_cancel,
					R.drawable.integral_exchange_btn_sure, "如果放弃,已填写内容不能保存",
					new IDialogCallback() {

						@Override
						public void onBtn2Click() {
							MarketGoodsNewActivity.this.finish();
						}

						@Override
						public void onBtn1Click() {
						}
					});
			dialog.show();
			dialog.hideEditText();
			dialog.hideImageLayout();
			dialog.setContextCenter();
			break;
		// Validates the form and opens the preview; see SaveMarketInfo.
		case R.id.ll_2:
			SaveMarketInfo();
			break;
		case R.id.img_pin:
			Intent intent1 = new Intent(this, GetCustomAddressActivity.class);
			startActivityForResult(intent1, RESULT_FROM_CUSTOM_ADDRESS);
			break;
		// Wish and delivered statuses hide the trade section. An expanded section is collapsed
		// first and hidden after the animation (idHide true); a collapsed one is hidden at once.
		// The details header then switches to the top-card background.
		case R.id.rtv_wish:
			goodsStatus = 0;
			rtv_wish.setChecked(true);
			rtv_delivered.setChecked(false);
			rtv_deliverable.setChecked(false);
			if (layout2.contentRelativeLayout.getVisibility() == View.VISIBLE)
				contentRelativeLayout(layout2, img_delete_2, true);
			else
				layout2.setVisibility(View.GONE);
			layout3.findViewById(R.id.title_3).setBackgroundResource(
					R.drawable.market_card_detailas_top2);
			break;
		case R.id.rtv_delivered:
			goodsStatus = 1;
			rtv_wish.setChecked(false);
			rtv_delivered.setChecked(true);
			rtv_deliverable.setChecked(false);
			if (layout2.contentRelativeLayout.getVisibility() == View.VISIBLE)
				contentRelativeLayout(layout2, img_delete_2, true);
			else
				layout2.setVisibility(View.GONE);
			layout3.findViewById(R.id.title_3).setBackgroundResource(
					R.drawable.market_card_detailas_top2);
			break;
		// Deliverable brings the trade section back and toggles it open again, and restores the
		// original details header background.
		case R.id.rtv_deliverable:
			goodsStatus = 2;
			rtv_wish.setChecked(false);
			rtv_delivered.setChecked(false);
			rtv_deliverable.setChecked(true);
			layout2.setVisibility(View.VISIBLE);
			contentRelativeLayout(layout2, img_delete_2, false);
			layout3.findViewById(R.id.title_3).setBackgroundResource(
					R.drawable.market_card_detailas_top);
			break;

		// Trade 0 hides the currency row and the current-price row, and sets the unit label to 元.
		case R.id.rtv_exchange_1:
			exchangeType = 0;
			rtv_exchange1.setChecked(true);
			rtv_exchange2.setChecked(false);
			rtv_exchange3.setChecked(false);
			rtv_exchange4.setChecked(false);
			rtv_exchange5.setChecked(false);
			currency_layout.setVisibility(View.GONE);
			current_divider.setVisibility(View.GONE);
			txt_price_now_unit.setText("元");
			postage_type.setText(R.string.str_express_fee_2);
			now_price_layout.setVisibility(View.GONE);
			now_price_divider.setVisibility(View.GONE);
			break;
		// Trade 1 shows the current-price row and switches its unit label to 积分.
		case R.id.rtv_exchange_2:
			exchangeType = 1;
			rtv_exchange1.setChecked(false);
			rtv_exchange2.setChecked(true);
			rtv_exchange3.setChecked(false);
			rtv_exchange4.setChecked(false);
			rtv_exchange5.setChecked(false);
			currency_layout.setVisibility(View.GONE);
			current_divider.setVisibility(View.GONE);
			txt_price_now_unit.setText("积分");
			postage_type.setText(R.string.str_express_fee_2);
			now_price_layout.setVisibility(View.VISIBLE);
			now_price_divider.setVisibility(View.VISIBLE);
			break;
		// Trade 2 is the only type that shows the three currency radios and sends "payment". It is
		// also the only type for which setPriceAndDiscount derives a discount. The trade remark is
		// hidden for it.
		case R.id.rtv_exchange_3:
			exchangeType = 2;
			rtv_exchange1.setChecked(false);
			rtv_exchange2.setChecked(false);
			rtv_exchange3.setChecked(true);
			rtv_exchange4.setChecked(false);
			rtv_exchange5.setChecked(false);
			currency_layout.setVisibility(View.VISIBLE);
			current_divider.setVisibility(View.VISIBLE);
			rtv_currency1.setVisibility(View.VISIBLE);
			rtv_currency2.setVisibility(View.VISIBLE);
			rtv_currency3.setVisibility(View.VISIBLE);
			trade_remark.setVisibility(View.GONE);
			txt_price_now_unit.setText("元");
			txt_currency.setText("货币支付");
			postage_type.setText(R.string.str_express_fee_2);
			now_price_layout.setVisibility(View.VISIBLE);
			now_price_divider.setVisibility(View.VISIBLE);
			break;
		// Trade 3 shows the remark field instead of the currency radios and uses the alternative
		// postage label set. SaveMarketInfo reads back that same set.
		case R.id.rtv_exchange_4:
			exchangeType = 3;
			rtv_exchange1.setChecked(false);
			rtv_exchange2.setChecked(false);
			rtv_exchange3.setChecked(false);
			rtv_exchange4.setChecked(true);
			rtv_exchange5.setChecked(false);
			txt_currency.setText("以物易物");
			currency_layout.setVisibility(View.VISIBLE);
			current_divider.setVisibility(View.VISIBLE);
			txt_price_now_unit.setText("元");
			rtv_currency1.setVisibility(View.GONE);
			rtv_currency2.setVisibility(View.GONE);
			rtv_currency3.setVisibility(View.GONE);
			trade_remark.setVisibility(View.VISIBLE);
			trade_remark.setGravity(Gravity.RIGHT);
			postage_type.setText(R.string.str_express_fee_3);
			now_price_layout.setVisibility(View.GONE);
			now_price_divider.setVisibility(View.GONE);
			break;
		case R.id.rtv_exchange_5:
			exchangeType = 4;
			rtv_exchange1.setChecked(false);
			rtv_exchange2.setChecked(false);
			rtv_exchange3.setChecked(false);
			rtv_exchange4.setChecked(false);
			rtv_exchange5.setChecked(true);
			txt_currency.setText("其他");
			currency_layout.setVisibility(View.VISIBLE);
			current_divider.setVisibility(View.VISIBLE);
			txt_price_now_unit.setText("元");
			rtv_currency1.setVisibility(View.GONE);
			rtv_currency2.setVisibility(View.GONE);
			rtv_currency3.setVisibility(View.GONE);
			trade_remark.setVisibility(View.VISIBLE);
			trade_remark.setGravity(Gravity.RIGHT);
			postage_type.setText(R.string.str_express_fee_2);
			now_price_layout.setVisibility(View.GONE);
			now_price_divider.setVisibility(View.GONE);
			break;
		case R.id.rtv_currency_1:
			currencyType = 0;
			rtv_currency1.setChecked(true);
			rtv_currency2.setChecked(false);
			rtv_currency3.setChecked(false);
			break;
		case R.id.rtv_currency_2:
			currencyType = 1;
			rtv_currency1.setChecked(false);
			rtv_currency2.setChecked(true);
			rtv_currency3.setChecked(false);
			break;
		case R.id.rtv_currency_3:
			currencyType = 2;
			rtv_currency1.setChecked(false);
			rtv_currency2.setChecked(false);
			rtv_currency3.setChecked(true);
			break;
		// The picker list depends on the trade type. The chosen label is written to postage_type,
		// and SaveMarketInfo later maps it back to an index.
		case R.id.txt_express_fee_select:
			setPickerViewData(
					postage_type,
					exchangeType == 3 ? Consts.postage_type_string1
							: Consts.postage_type_string);
			break;
		case R.id.edt_mdate_name:
			setDatePopupViewData((TextView) v);
			break;
		// All three visibility rows open the same settings screen with their current index and
		// group list. The request codes 1, 2 and 3 equal RESULT_FOR_CAN_READ, RESULT_FOR_CAN_COMMU
		// and RESULT_FOR_CAN_SHARE, and onActivityResult uses them to pick which setting to
		// update.
		case R.id.txt_can_view_value:
		case R.id.txt_can_comment_value:
		case R.id.txt_can_share_value:
			Intent permissions;
			permissions = new Intent(this, SettingsAuthorityActivity.class);
			permissions.putExtra("activity_setting_auth", 101);
			if (id == R.id.txt_can_view_value) {
				permissions.putExtra("auth_visible", goods_view_type);
				permissions.putIntegerArrayListExtra("tags", goods_view_team);
				startActivityForResult(permissions, 1);
			} else if (id == R.id.txt_can_comment_value) {
				permissions.putExtra("auth_visible", goods_comment_type);
				permissions.putIntegerArrayListExtra("tags",
						goods_comment_team);
				startActivityForResult(permissions, 2);
			} else if (id == R.id.txt_can_share_value) {
				permissions.putExtra("auth_visible", goods_share_type);
				permissions.putIntegerArrayListExtra("tags", goods_share_team);
				startActivityForResult(permissions, 3);
			}
			break;
		}
	}

	private TextView addr_detl;
	private ImageView img_pin;

	/* 清除界面按钮 */
	private ImageView img_delete_1;
	private ImageView img_delete_2;
	private ImageView img_delete_3;
	private ImageView img_delete_4;
	private ImageView img_delete_5;

	// Splits the city picker's "province-city-district" text at its first two dashes. For example,
	// "A-B-C" gives province A, city B and district C. It replaces goods_address with those three
	// values.
	protected void setAddrData() {
		String temp_city = cityPicker.getCurrentPick();
		int index = temp_city.indexOf("-");
		mCurrentProviceName = temp_city.substring(0, index);
		temp_city = temp_city.substring(index + 1);
		index = temp_city.indexOf("-");
		mCurrentCityName = temp_city.substring(0, index);
		mCurrentDistrictName = temp_city.substring(index + 1);

		goods_address = new JSONObject();
		try {
			goods_address.put("province", mCurrentProviceName);
			goods_address.put("city", mCurrentCityName);
			goods_address.put("district", mCurrentDistrictName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/* 拍摄物品售卖状态 */

	private RelativeLayout currency_layout;
	private ImageView current_divider;
	private RelativeLayout now_price_layout;
	private RelativeLayout postage_layout;

	private ImageView now_price_divider;

	private TextView txt_price_now_signal;
	private TextView txt_price_now_unit;
	private TextView txt_currency;

	/*---------------操作区域------------------*/
	private LinearLayout market_new_op;
	private LinearLayout market_sure_op;

	// Request codes for startActivityForResult. Each reply is routed by these values in
	// onActivityResult.
	private final int RESULT_FOR_CAN_READ = 1;
	private final int RESULT_FOR_CAN_COMMU = 2;
	private final int RESULT_FOR_CAN_SHARE = 3;
	private final int RESULT_FROM_PHOTOLIST = 0;
	private final int RESULT_FROM_PUBLIC = 4;
	private final int RESULT_FROM_CUSTOM_ADDRESS = 5;

	// Requires a name, a highlight and at least one picture, and shows a toast and returns
	// otherwise. Only non-empty optional fields are added to the goods JSON. The JSON, together
	// with the auth token and the picture paths, goes to the preview activity under
	// RESULT_FROM_PUBLIC.
	private void SaveMarketInfo() {
		String name = goods_name.getText().toString();
		String content = goods_spot.getText().toString();
		if (name.isEmpty() || content.isEmpty()) {
			CustomToast.makeText(this, "物品名字和亮点不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (all_path == null || all_path.size() <= 0) {
			CustomToast.makeText(this, "请为您的物品至少添加一张照片", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		JSONObject marketinfo = new JSONObject();
		JSONObject goods = new JSONObject();
		try {
			goods.put("name", name);
			goods.put("content", content);
			goods.put("status", goodsStatus);
			String oldP = orig_price.getText().toString();
			String newP = pres_price.getText().toString();
			if (!TextUtils.isEmpty(oldP)) {
				float oldprice = Float.parseFloat(oldP);
				goods.put("original_price", oldprice);
			}
			if (!TextUtils.isEmpty(newP)) {
				float newprice = Float.parseFloat(newP);
				goods.put("current_price", newprice);
			}

			goods.put("trade", exchangeType);
			// A trade remark is sent only for trade types 3 and 4, the two that show the remark
			// field.
			if (exchangeType == 4
					|| exchangeType == 3) {
				String remark = trade_remark.getText().toString();
				if (!TextUtils.isEmpty(remark)) {
					goods.put("trade_remark", remark);
				}
			}
			if (exchangeType == 2)
				goods.put("payment", currencyType);
			// For barter, postage_payment is the index of the label that matches postage_type. If
			// no label matches, the key is left out.
			if (exchangeType == 3) {
				for (int i = 0; i < Consts.postage_type_string1.length; i++) {
					if (postage_type.getText().toString()
							.equals(getString(Consts.postage_type_string1[i])))
						goods.put("postage_payment", i);
				}
			} else {
				// For other trade types, postage_payment is 0 when the label equals the first
				// entry and 1 for anything else.
				goods.put(
						"postage_payment",
						postage_type
								.getText()
								.toString()
								.equals(getString(Consts.postage_type_string[0])) ? 0
								: 1);
			}
			String brand = goods_brand.getText().toString();
			if (!TextUtils.isEmpty(brand)) {
				goods.put("brand", brand);
			}
			String made_in = goods_addr.getText().toString();
			if (!TextUtils.isEmpty(made_in)) {
				goods.put("made_in", made_in);
			}
			String made_at = goods_date.getText().toString();
			if (!TextUtils.isEmpty(made_at)) {
				goods.put("made_at", made_at);
			}
			String material = goods_material.getText().toString();
			if (!TextUtils.isEmpty(material)) {
				goods.put("material", material);
			}

			String quantity = goods_quantity.getText().toString();
			if (!TextUtils.isEmpty(quantity)) {
				int quantity_value = Integer.parseInt(quantity);
				goods.put("quantity", quantity_value);
			}
			String weight = goods_weight.getText().toString();
			if (!TextUtils.isEmpty(weight)) {
				float weight_value = Float.parseFloat(weight);
				goods.put("weight", weight_value);
			}

			// Sizes are sent as the raw strings typed, unlike weight and quantity, which are
			// parsed to numbers. The "size" object is sent only when at least one dimension is
			// filled.
			JSONObject size = new JSONObject();
			String length = goods_length.getText().toString();
			if (!TextUtils.isEmpty(length)) {
				size.put("length", length);
			}
			String width = goods_width.getText().toString();
			if (!TextUtils.isEmpty(width)) {
				size.put("width", width);
			}
			String height = goods_height.getText().toString();
			if (!TextUtils.isEmpty(height)) {
				size.put("height", height);
			}
			if (size.length() > 0)
				goods.put("size", size);

			String shop_url = shop_link.getText().toString();
			if (!TextUtils.isEmpty(shop_url)) {
				goods.put("shop_url", shop_url);
			}

			String video_url = video_link.getText().toString();
			if (!TextUtils.isEmpty(video_url)) {
				goods.put("video_url", video_url);
			}

			if (goods_address.length() != 0) {
				goods.put("location", goods_address);
			}

			// Sent as [longitude, latitude], and only when both are non-zero, because 0.0 is what
			// delete_1 and the defaults use for "no point".
			if (mLongitude != 0.0 && mLatitude != 0.0) {
				JSONArray coord = new JSONArray();
				coord.put(mLongitude);
				coord.put(mLatitude);
				goods.put("coordinate", coord);
			}

			String tags_str = tags.getText().toString();
			if (!TextUtils.isEmpty(tags_str)) {
				goods.put("tags", tags_str);
			}

			// Each visibility setting is sent as its index. A group list is added only for index
			// 4.
			JSONObject auth_setting = new JSONObject();
			auth_setting.put("goods_view", goods_view_type);
			if (goods_view_type == 4) {
				JSONArray team = new JSONArray();
				for (int id : goods_view_team) {
					team.put(id);
				}
				auth_setting.put("goods_view_tags", team);
			}
			auth_setting.put("goods_comment", goods_comment_type);
			if (goods_comment_type == 4) {
				JSONArray team = new JSONArray();
				for (int id : goods_comment_team) {
					team.put(id);
				}
				auth_setting.put("goods_comment_tags", team);
			}
			auth_setting.put("goods_share", goods_share_type);
			if (goods_share_type == 4) {
				JSONArray team = new JSONArray();
				for (int id : goods_share_team) {
					team.put(id);
				}
				auth_setting.put("goods_share_tags", team);
			}
			goods.put("auth_setting", auth_setting);

			marketinfo.put("goods", goods);
			marketinfo.put("auth_token", Consts.CURRENT_USER_TOKEN);
			Intent intent = new Intent(this, MarketPreviewActivity.class);
			intent.putExtra("data", marketinfo.toString());
			intent.putStringArrayListExtra("pictures", all_path);
			startActivityForResult(intent, RESULT_FROM_PUBLIC);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * 全角转半角
	 */
	private String ToDBC(String input) {
		// Converts characters one by one. Char 12288 becomes a plain space, and any char strictly
		// between 65280 and 65375 is shifted down by 65248. For example, 65292 becomes 44, the
		// ASCII comma.
		int sbcSpacePosition = 12288;
		int SbcCharIndex = 65280;
		int SbcCharIndexEnd = 65375;
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == sbcSpacePosition) {
				c[i] = ' ';
			} else if (c[i] > SbcCharIndex && c[i] < SbcCharIndexEnd) {
				c[i] -= 65248;
			}
		}
		return new String(c);
	}

	/*--------------默认线性显示---------------*/
	private void setPickerViewData(final TextView tv, final int[] data) {
		// Shows a single-column picker over the given string resources. Only the second button
		// writes the choice to tv. The dialog is kept in a field so setCurrentPicker can read its
		// selection.
		dialogPicker = new CustomDialogPicker(this, data,
				new IDialogCallback() {

					@Override
					public void onBtn2Click() {
						setCurrentPicker(tv, data);
					}

					@Override
					public void onBtn1Click() {
					}
				});
		if (!dialogPicker.isShowing())
			dialogPicker.show();
	}

	private void setCurrentPicker(TextView tv, int[] data) {
		String text = dialogPicker.getCurrentPick();
		if (tv != null) {
			tv.setText(text);
		}
	}

	private CustomDialogPicker dialogPicker;

	private CustomDialogPicker3 dialogPicker3;

	/*---------------------三级联动------------------------*/
	private void setDatePopupViewData(final TextView tv) {
		// The year column lists 16 years, from 15 years before the current year up to the current
		// year, each with the 年 suffix.
		ArrayList<String> data1 = new ArrayList<String>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
		Date date = new Date();
		String y = sdf.format(date);
		int year = Integer.parseInt(y);
		for (int i = year - 15; i <= year; i++) {
			data1.add(String.valueOf(i) + "年");
		}
		SimpleDateFormat sdf1 = new SimpleDateFormat("MM");
		String m = sdf1.format(date);
		ArrayList<String> data2 = new ArrayList<String>();
		int month_half = Consts.date_month.length / 2;
		for (int i = 0; i < Consts.date_month.length; i++) {
			if (Consts.date_month[i].equals(m)) {
				if (i == 0)
					month_half = 0;
				else
					month_half = Consts.date_month.length - i;
			}
			data2.add(Consts.date_month[i] + "月");
		}

		SimpleDateFormat sdf2 = new SimpleDateFormat("dd");
		String d = sdf2.format(date);
		ArrayList<String> data3 = new ArrayList<String>();
		int day_half = Consts.date_day.length / 2;
		for (int i = 0; i < Consts.date_day.length; i++) {
			if (Consts.date_day[i].equals(d)) {
				if (i == 0)
					day_half = 0;
				else
					day_half = Consts.date_day.length - i;
			}
			data3.add(Consts.date_day[i] + "日");
		}

		dialogPicker3 = new CustomDialogPicker3(this, data1, data2, data3,
				new IDialogCallback() {
					@Override
					public void onBtn1Click() {
					}

					@Override
					public void onBtn2Click() {
						// The picked text has its 年, 月 and 日 suffixes removed and its dashes
						// turned into dots before it is shown in tv.
						String res = dialogPicker3.getCurrentPick();
						res = res.replace("年", "");
						res = res.replace("月", "");
						res = res.replace("日", "");
						res = res.replace("-", ".");
						tv.setText(res);
					}
				});
		if (!dialogPicker3.isShowing())
			dialogPicker3.show();
	}

	// Group ids that go with a visibility index of 4. They are filled from preferences or from the
	// settings screen.
	private ArrayList<Integer> goods_view_team;
	private ArrayList<Integer> goods_comment_team;
	private ArrayList<Integer> goods_share_team;
	// Labels indexed by the goods_*_type values. user_type holds the same list and is used to map
	// a returned label back to its index.
	int[] pref_string = { R.string.str_authority_all,
			R.string.str_authority_follower, R.string.str_authority_friend,
			R.string.str_authority_self, R.string.str_authority_group };
	private int goods_view_type = 0;
	private int goods_share_type = 0;
	private int goods_comment_type = 0;
	private int[] user_type = new int[] { R.string.str_authority_all,
			R.string.str_authority_follower, R.string.str_authority_friend,
			R.string.str_authority_self, R.string.str_authority_group, };

	// Dispatches replies by request code. Each branch acts only on its own success code, which is
	// 11 for the picker, settings and address screens. The preview reply finishes on 1101 or 11,
	// and only 11 is passed on to the caller.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RESULT_FROM_PHOTOLIST:
			// The picker's list replaces all_path outright. If the reply also carries a "goods"
			// JSON, its content, weight, quantity, sizes and picture URLs are filled in.
			if (resultCode == 11 && data != null) {
				if (all_path == null)
					all_path = new ArrayList<String>();
				all_path.clear();
				all_path = data.getStringArrayListExtra("all_pictures");

				String goods = data.getStringExtra("goods");
				if (goods != null) {
					try {
						JsonNode goods_node = CommonUtil.jsonToNode(goods);
						if (goods_node != null) {
							goods_spot.setText(CommonUtil.getStringFieldValue(
									goods_node, "content", ""));
							float weight = CommonUtil.getFloatFieldValue(
									goods_node, "weight", 0f);
							if (weight > 0f)
								goods_weight.setText(String.valueOf(weight));
							int quan = CommonUtil.getIntFieldValue(goods_node,
									"quantity", 0);
							if (quan > 0)
								goods_quantity.setText(String.valueOf(quan));
							JsonNode size = goods_node.get("size");
							if (size != null) {
								goods_width.setText(CommonUtil
										.getStringFieldValue(size, "width", ""));
								goods_height.setText(CommonUtil
										.getStringFieldValue(size, "height", ""));
								goods_length
										.setText(CommonUtil.getStringFieldValue(
												size, "length", ""));
							}

							// Picture URLs from the goods JSON replace the paths returned by the
							// picker, but only when the array is non-empty.
							JsonNode pics = goods_node.get("pictures");
							if (pics != null && pics.isArray()
									&& pics.size() > 0) {
								if (all_path == null)
									all_path = new ArrayList<String>();
								else
									all_path.clear();
								for (JsonNode pic : pics) {
									String path = CommonUtil
											.getStringFieldValue(pic, "url", "");
									if (!path.isEmpty())
										all_path.add(path);
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Imported goods are forced to the delivered status, using the same steps as
					// an rtv_delivered click, so the trade section is hidden.
					goodsStatus = 1;
					rtv_wish.setChecked(false);
					rtv_delivered.setChecked(true);
					rtv_deliverable.setChecked(false);
					if (layout2.contentRelativeLayout.getVisibility() == View.VISIBLE)
						contentRelativeLayout(layout2,
								img_delete_2, true);
					else
						layout2.setVisibility(View.GONE);
					layout3.findViewById(R.id.title_3).setBackgroundResource(
							R.drawable.market_card_detailas_top2);
				}
				// A fresh adapter is set so the grid is rebuilt from the new all_path alone,
				// rather than added onto the previous adapter's items.
				if (all_path != null) {
					adapter = new GalleryAdapter(this);
					adapter.setToAdd(true);
					adapter.setMultiplePick(false);
					gridGallery.setAdapter(adapter);
					showPictures();
				}
			}
			break;
		case RESULT_FOR_CAN_READ:
		case RESULT_FOR_CAN_COMMU:
		case RESULT_FOR_CAN_SHARE:
			if (resultCode == 11 && data != null) {
				String res = data.getStringExtra("type");
				int tag = 0;
				ArrayList<Integer> ids = data
						.getIntegerArrayListExtra("tags");
				// Finds the index of the returned label in user_type. If no label matches, the
				// index stays at 0.
				for (int i = 0; i < user_type.length; i++) {
					if (res.equals(getResources().getString(user_type[i]))) {
						tag = i;
						break;
					}
				}
				if (!TextUtils.isEmpty(res)) {
					if (requestCode == RESULT_FOR_CAN_READ) {
						goods_view_type = tag;
						goods_view_team = ids;
						can_read.setText(res);
					} else if (requestCode == RESULT_FOR_CAN_COMMU) {
						goods_comment_type = tag;
						goods_comment_team = ids;
						can_comments.setText(res);
					} else if (requestCode == RESULT_FOR_CAN_SHARE) {
						goods_share_type = tag;
						goods_share_team = ids;
						can_share.setText(res);
					}
				}
			}
			break;
		case RESULT_FROM_PUBLIC:
			if (resultCode == 1101) {
				finish();
			}
			if (resultCode == 11) {
				setResult(resultCode);
				finish();
			}
			break;
		case RESULT_FROM_CUSTOM_ADDRESS:
			// Address text is parsed into province, city and district for goods_address, and the
			// detail line is shown next to them. Coordinates are read even when no address text
			// came back, and default to 0 when the extras are missing.
			if (resultCode == 11 && data != null) {
				String addr = data.getStringExtra("data");
				if (!TextUtils.isEmpty(addr)) {
					try {
						LediLocation address = CommonUtil.jsonToObj(addr,
								LediLocation.class);
						goods_address = new JSONObject();
						String prov = address.province;
						String city = address.city;
						String dist = address.district;
						try {
							goods_address.put("province", prov);
							goods_address.put("city", city);
							goods_address.put("district", dist);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						addr_detl.setText(prov + city + dist + address.detail);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				mLongitude = data.getFloatExtra("longitude", 0f);
				mLatitude = data.getFloatExtra("latitude", 0f);
			}
			break;
		default:
			break;
		}
	}

	// Adds a watcher that caps decimals at deciNum and normalises leading zeros. For the two price
	// fields it also calls setPriceAndDiscount. The work is done in onTextChanged, so each setText
	// here re-enters the same watcher with the corrected text.
	private void setEditTextDecimal(final EditText et, final int deciNum) {
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 删除多余输入的字（不会显示出来）
				if (s.toString().contains(".")) {
					// Example with deciNum 2: "12.345" has three digits after the dot, so it is
					// cut to "12.34" and the cursor moves to the end.
					if (s.length() - 1 - s.toString().indexOf(".") > deciNum) {
						s = s.toString().subSequence(0,
								s.toString().indexOf(".") + deciNum + 1);
						et.setText(s);
						et.setSelection(s.length());
					}
				}
				// 第一个为. 则 -> 0.
				if (s.toString().trim().substring(0).equals(".")) {
					s = "0" + s;
					et.setText(s);
					et.setSelection(2);
				}

				// 最前面不能多个0
				if (s.toString().startsWith("0")
						&& s.toString().trim().length() > 1) {
					// A leading 0 followed by anything other than a dot collapses to "0". For
					// example, typing 5 after 0 leaves "0". The method returns so the price sync
					// is skipped for that intermediate text.
					if (!s.toString().substring(1, 2).equals(".")) {
						et.setText(s.subSequence(0, 1));
						et.setSelection(1);
						return;
					}
				}
				// The price fields pass their fresh text together with the other field's text, so
				// the discount tracks every accepted price edit.
				if (et.equals(orig_price)) {
					String old_str = et.getText().toString();
					String new_str = pres_price.getText().toString();
					setPriceAndDiscount(old_str, new_str);
				}
				if (et.equals(pres_price)) {
					String old_str = orig_price.getText().toString();
					String new_str = et.getText().toString();
					setPriceAndDiscount(old_str, new_str);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	// Set from the custom-address reply and reset to 0 by delete_1. A value of 0 in either
	// coordinate keeps "coordinate" out of the saved goods.
	private double mLongitude = 0d;
	private double mLatitude = 0d;

}
