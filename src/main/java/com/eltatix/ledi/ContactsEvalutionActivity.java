/*
 * Shows a courier company's rating summary and lets the user submit their own star score. On start
 * it reads the company id from the intent extra "id" and, if one is given, requests the company's
 * evaluations. The reply fills in the name, logo, average rating and a bar per star level. Tapping
 * the submit view sends the large rating bar's whole-star value. Both replies arrive in one
 * response handler, which tells them apart only by whether the reply carries a data node.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomDialogPrompt;
import com.eltatix.view.CustomToast;
import com.eltatix.view.GlideCircleImageView;

import java.math.BigDecimal;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;

public class ContactsEvalutionActivity extends BaseTitleActivity implements
View.OnClickListener {
	private TextView comp_name, star_result, evalu_count, five_prop, four_prop,
			three_prop, two_prop, one_prop, sure, star_tips;
	private RatingBar star_small, star_large;
	private ProgressBar five_prog, four_prog, three_prog, two_prog, one_prog;
	private GlideCircleImageView compLogo;
	/**
	 * -1 means no company id was passed; the initial fetch is skipped in that case.
	 */
	private int compId = -1;
	/**
	 * Request tags passed to addRequest; parseJsonResponse does not branch on them.
	 */
	private final int GET_EVALUTION = 0, POST_EVALUTION = 1;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_contact_evalution;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.commu_title_evalution;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected void initContent() {
		initView();
	}

	@SuppressLint("NewApi")
	private void initView() {
		comp_name = (TextView) findViewById(R.id.comp_name);
		star_result = (TextView) findViewById(R.id.txt_result_star);
		evalu_count = (TextView) findViewById(R.id.evaluation_count);
		five_prop = (TextView) findViewById(R.id.txt_five_value);
		four_prop = (TextView) findViewById(R.id.txt_four_value);
		three_prop = (TextView) findViewById(R.id.txt_three_value);
		two_prop = (TextView) findViewById(R.id.txt_two_value);
		one_prop = (TextView) findViewById(R.id.txt_one_value);
		sure = (TextView) findViewById(R.id.evalution_sure);
		sure.setOnClickListener(this);
		star_small = (RatingBar) findViewById(R.id.evalution_star);
		star_large = (RatingBar) findViewById(R.id.my_evalution);
		five_prog = (ProgressBar) findViewById(R.id.pro_five);
		four_prog = (ProgressBar) findViewById(R.id.pro_four);
		three_prog = (ProgressBar) findViewById(R.id.pro_three);
		two_prog = (ProgressBar) findViewById(R.id.pro_two);
		one_prog = (ProgressBar) findViewById(R.id.pro_one);
		compLogo = (GlideCircleImageView) findViewById(R.id.comp_logo);
		star_tips = (TextView) findViewById(R.id.txt_star_tips);
		star_tips.setOnClickListener(this);
		setBottomButton(R.string.btn_complain, R.string.btn_report);
		// A missing extra yields -1, which leaves the screen unfilled because no request is made.
		compId = getIntent().getIntExtra("id", -1);
		if (compId != -1) {
			getEvalutionData();
		}

		FrameLayout book = (FrameLayout) findViewById(R.id.bg);
		// The horizontally tiled background is sized to the screen width in dp minus a fixed 104.
		int width = getScreenWidthDP() - 104;
		Drawable bg = ImageUtil.getMixTileXDrawable(this,
				R.drawable.address_bgmiddle_black,
				R.drawable.address_bgleft_black,
				R.drawable.address_bgright_black, width);
		book.setBackgroundDrawable(bg);

		View paper = findViewById(R.id.paper);
		Drawable paper_bg = ImageUtil.getMixTileYDrawable(this,
				R.drawable.address_bgmiddle_paper,
				R.drawable.address_bgtop_paper,
				R.drawable.address_bgbottom_paper, 1200);
		paper.setBackgroundDrawable(paper_bg);
	}

	private void getEvalutionData() {

		nameValuePair.clear();
		String params = getNVPString(nameValuePair);
		// The company id is placed into the path through %s. An empty parameter list still leaves
		// the trailing "?" on the URL.
		String url = String.format("https://api.courier.example/" + "express_companies"
				+ "/%s" + "/evalutions" + "?", compId)
				+ params;

		addRequest(0, url, GET_EVALUTION);
	}

	@Override
	protected void parseJsonResponse(JsonNode node, int position) {
		super.parseJsonResponse(node, position);
		// A failed status shows the server's "message" field, or the built-in fallback text when
		// that field is absent.
		if (!okStatus(node)) {
			new CustomToast(this, CommonUtil.getStringFieldValue(node,
					"message", "\u7f51\u7edc\u5f02\u5e38"),
					Toast.LENGTH_SHORT);
		} else {
			JsonNode data = getJsonData(node);
			// A data node means the fetch reply, which fills the summary. An ok reply with no data
			// is taken as an accepted score, so submit is disabled to block a second post.
			if (data != null)
				setEvalutionData(data);
			else {
				CustomToast.makeText(this, "评价成功", Toast.LENGTH_SHORT)
						.show();
				sure.setEnabled(false);
			}
		}
	}

	private void setEvalutionData(JsonNode data) {
		comp_name.setText(CommonUtil.getStringFieldValue(data,
				"name", " "));

		String url = CommonUtil.getStringFieldValue(data, "logo_url", "");
		ImageUtil.setImageUrlAndBorder(compLogo, url,
				R.drawable.express_icon_expressdefaulthead,
				R.drawable.portrait_intimate_no_intimacy);
		
		// A missing average falls back to 4, which is then shown on both the small bar and the
		// text.
		float level = CommonUtil.getFloatFieldValue(data,
				"evaluate_level", 4);
		star_small.setRating(level);
		star_result.setText(String.valueOf(level));
		// Per-star counts are keyed "1" to "5" under "scores", with 0 for a missing key. Their sum
		// is the total used for every percentage.
		JsonNode scores = data.get("scores");
		int count_one = CommonUtil.getIntFieldValue(scores, "1", 0), count_two = CommonUtil
				.getIntFieldValue(scores, "2", 0), count_three = CommonUtil
				.getIntFieldValue(scores, "3", 0), count_four = CommonUtil
				.getIntFieldValue(scores, "4", 0), count_five = CommonUtil
				.getIntFieldValue(scores, "5", 0), count = count_one
				+ count_two + count_three + count_four + count_five;
		evalu_count.setText(String.format(getResources().getString(
				R.string.commu_evaluation_user_number), count));

		setProgress(one_prog, count_one, count, one_prop);
		setProgress(two_prog, count_two, count, two_prop);
		setProgress(three_prog, count_three, count, three_prop);
		setProgress(four_prog, count_four, count, four_prop);
		setProgress(five_prog, count_five, count, five_prop);

		// Read as an int, so a fractional score is truncated. Any non-zero value locks the large
		// bar and the submit view, so no further score can be sent from this screen.
		float evaluate_score = CommonUtil.getIntFieldValue(data,
				"evaluate_score", 0);
		if (evaluate_score != 0) {
			star_large.setRating(evaluate_score);
			star_large.setEnabled(false);
			sure.setEnabled(false);
		}
	}

	private void setProgress(ProgressBar bar, int count, int total_count,
			TextView txt_ratio) {
		// no evaluations yet: show 0%
		float ratio_one = total_count == 0 ? 0 : (count * 100) / total_count;
		// 33.0 scaled to zero decimals with half-up rounding becomes "33", which sets the bar to
		// 33 and the label to "33%".
		BigDecimal bd = new BigDecimal(String.valueOf(ratio_one)).setScale(0,
				BigDecimal.ROUND_HALF_UP);
		bar.setProgress(Integer.parseInt("" + bd));
		txt_ratio.setText(bd + "%");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_star_tips:
			CustomDialogPrompt dialog = new CustomDialogPrompt(this,
					R.string.commu_compdetail_credit_star, 0,
					R.string.comp_star_tips);
			dialog.show();
			dialog.setButtonBackground(R.drawable.express_btn_confirm);
			break;
		case R.id.evalution_sure:
			// The rating is cast to int, so 3.5 stars posts 3. A zero rating shows a prompt toast
			// and sends nothing.
			int myScore = (int) star_large.getRating();
			if (myScore == 0) {
				new CustomToast(this, "请轻按星星评分", Toast.LENGTH_SHORT);
				break;
			}
			nameValuePair.clear();
			nameValuePair
					.add(new BasicNameValuePair("score", String.valueOf(myScore)));
			String url = String.format("https://api.courier.example/"
					+ "express_companies" + "/%s" + "/evaluate" + "?", compId)
					+ getNVPString(nameValuePair);
			addRequest(1, url, POST_EVALUTION);
			break;

		default:
			break;
		}

	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

}
