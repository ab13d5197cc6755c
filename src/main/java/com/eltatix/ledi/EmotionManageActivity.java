/*
 * Shows the user's purchased emoticon packs in a pull-to-refresh list and lets them download or
 * delete each pack's local files. initContent builds the views and sends one GET request whose
 * parameters depend on screen width. The inherited response path calls parseJsonResponse, which
 * refills datalist, the same list object the adapter holds, and then refreshes the list. The edit
 * button toggles the adapter's isEdit flag, which getView reads for every row to choose between a
 * delete icon and a download/price label. A pack counts as downloaded when a hidden "." + goods_id
 * + ".zip" file exists under the emotion path.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.EmotionUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomToast;
import com.eltatix.view.IDownloadFinishCallBack;
import com.eltatix.view.pulltorefresh.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;

/**
 * 我的表情管理界面
 */
@SuppressLint("InflateParams")
public class EmotionManageActivity extends BaseTitleActivity implements OnClickListener{

	/**
	 * Row states used only by the switch in getView; the state is picked from whether the pack's
	 * zip file exists.
	 */
	private final int				TYPE_EMOJI_UNLOAD	= 0;
	private final int				TYPE_EMOJI_LOADED	= 1;
	
	private PullToRefreshListView	mList;
	private EmotionAdapter			mAdapter;
	private LinearLayout 			op_layout;
	private TextView 				op_edit;
	
	/**
	 * The adapter is given this same list, so parseJsonResponse refills it in place rather than
	 * replacing it.
	 */
	private ArrayList<JsonNode> 	datalist=new ArrayList<>();

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_list;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.str_emoj_manage;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}
	
	@Override
	protected void initContent() {
		
		LinearLayout ll_bg=(LinearLayout) findViewById(R.id.ll_bg);
		ImageUtil.setBackground(this, ll_bg, R.drawable.me_setting_bg);
		
		op_layout=(LinearLayout) findViewById(R.id.interactive_op);
		op_layout.setVisibility(View.VISIBLE);
		
		setBottomButton(R.string.btn_edit);
		op_edit=(TextView) findViewById(R.id.btn_11);
		
		mList = (PullToRefreshListView) findViewById(R.id.list);
		mList.setDividerDrawable(getResources().getDrawable(R.drawable.emoji_divider));
		mAdapter = new EmotionAdapter(this,datalist);
		
		// Setting the selector's alpha to 0 keeps tapped rows from showing a highlight.
		Drawable selector = mList.mRefreshableView.getSelector();
		selector.setAlpha(0);
		mList.setAdapter(mAdapter);
		
		RelativeLayout rl_empty=(RelativeLayout) findViewById(R.id.rl_empty);
		TextView emptyTxtView = (TextView) findViewById(R.id.txt_empty);
        // The empty view stays visible until a response puts at least one pack into datalist.
        mList.setEmptyView(rl_empty);
        emptyTxtView.setText(R.string.empty_emoji);
        
        ImageUtil.setBackground(this, mList, R.drawable.me_setting_list_bg);
        
        // Screens wider than 720 send tel_type 3 and all others send 2; for example, width 1080
        // gives 3 and width 720 gives 2.
        int tel_type=2;
        if(this.getScreenWidth()>720)
        	tel_type=3;
        
        // nameValuePair is inherited and shared by requests, so it is cleared before this
        // request's two parameters are added.
        nameValuePair.clear();
        nameValuePair.add(new BasicNameValuePair("order_type",String.valueOf(1)));
        nameValuePair.add(new BasicNameValuePair("tel_type",String.valueOf(tel_type)));
		String params=getNVPString(nameValuePair);
		
		String url = "https://api.sample-shop.example/goods/purchased_goods?"+params;
		// The reply arrives later through parseJsonResponse.
		addRequestGet(url);
	}

	class EmotionAdapter extends BaseAdapter {


		private LayoutInflater			mInflater;
		private Context					mContext;
		private ArrayList<JsonNode>		mData;
		/**
		 * The activity's onClick flips this flag directly, and every row rebind reads it.
		 */
		private boolean 				isEdit=false;

		public EmotionAdapter(Context context, ArrayList<JsonNode> data) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			mData=data;
		} 

		@Override
		public int getCount() {
			return (mData == null) ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return (mData == null) ? null : mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * A null argument is ignored, so the adapter keeps its current list.
		 */
		public void setData(ArrayList<JsonNode> data) {
			if (data != null) {
				this.mData = data;
			}
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.emotion_manage_list_row, null);
				holder.txt_name = (TextView) convertView.findViewById(R.id.txt_goods_name);
				holder.txt_info = (TextView) convertView.findViewById(R.id.txt_goods_info);
				holder.txt_operation=(TextView) convertView.findViewById(R.id.operation);
				holder.img_goods = (ImageView) convertView.findViewById(R.id.img_goods);
				holder.txt_sorting=(TextView) convertView.findViewById(R.id.sorting);
				holder.img_delete=(ImageView) convertView.findViewById(R.id.img_delete);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			JsonNode node = (JsonNode) getItem(position);
			if (node != null) {
				
				// Removes any background that an earlier row left on a recycled view before this
				// row's picture is loaded.
				holder.img_goods.setBackgroundResource(0);
				String url=CommonUtil.getStringFieldValue(node, "picture","");
				ImageUtil.setImageView(holder.img_goods, url);
				
				holder.txt_name.setText(CommonUtil.getStringFieldValue(node, "name",""));
				holder.txt_info.setText(CommonUtil.getStringFieldValue(node, "content",""));
				// Declared final so the click listeners created below can capture them.
				final String downloadUrl=CommonUtil.getStringFieldValue(node, "download_url","");
				final int emotionId=CommonUtil.getIntFieldValue(node, "goods_id",0);
				
				if(isEdit){
					holder.txt_operation.setVisibility(View.GONE);
					holder.img_delete.setVisibility(View.VISIBLE);
					holder.img_delete.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// For goods_id 42 this names ".42.zip" (the archive), the ".42"
							// directory and the "42" directory under the emotion path. Files and
							// the DB record are removed only when the zip exists. The row stays in
							// the list afterwards, because datalist is not changed.
							String unzipFile=CommonUtil.getEmotionPath()+"."+emotionId;
							File emotionFileZip=new File(unzipFile+".zip");
							if(emotionFileZip.exists()){
								emotionFileZip.delete();
								
								File emotionFileDot=new File(unzipFile);
								CommonUtil.deleteDirectory(emotionFileDot);
								
								String unzip=CommonUtil.getEmotionPath()+emotionId;
								File emotionFile=new File(unzip);
								CommonUtil.deleteDirectory(emotionFile);
								
								//删除数据库
								EmotionUtil.removeEmotionFromDB(mContext, String.valueOf(emotionId));
								
								CustomToast.makeText(mContext, "删除表情成功", Toast.LENGTH_SHORT).show();
							}else{
								CustomToast.makeText(mContext, "您还未下载该表情", Toast.LENGTH_SHORT).show();
							}
							
						}
					});
				}else{
					holder.txt_operation.setVisibility(View.VISIBLE);
					holder.txt_sorting.setVisibility(View.GONE);
					holder.img_delete.setVisibility(View.GONE);
					
					// Once the pack is downloaded, this price is shown followed by a points label.
					final float price=CommonUtil.getFloatFieldValue(node, "current_price",0.0f);
					String unzipFile=CommonUtil.getEmotionPath()+"."+emotionId;
					File emotionFile=new File(unzipFile+".zip");
					// Final copy so that the download callback can rewrite this holder's operation
					// label.
					final ViewHolder holderRef=holder;
					// The check runs on every bind, so a row switches to the price label the next
					// time it is rebound after its zip appears.
					int downloadState=emotionFile.exists()?TYPE_EMOJI_LOADED:TYPE_EMOJI_UNLOAD;
					
					switch(downloadState){
					case TYPE_EMOJI_UNLOAD:
						holder.txt_operation.setBackgroundResource(R.drawable.btn_download);
						holder.txt_operation.setText("");
						holder.txt_operation.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Switches to a transparent background and an in-progress label
								// before the download starts.
								holderRef.txt_operation.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
								holderRef.txt_operation.setText("下载中");
								
								// Status 2 shows a success toast and the price, and status 1 shows
								// a failure label; the row is not rebound here.
								EmotionUtil.downloadEmotionZip(mContext, downloadUrl, String.valueOf(emotionId), new IDownloadFinishCallBack() {

									@Override
									public void onFinishStatus2(int id) {
										CustomToast.makeText(mContext, "下载成功", Toast.LENGTH_SHORT).show();
										holderRef.txt_operation.setText(price+"  积分");
									}

									@Override
									public void onFinishStatus1(int id) {
										holderRef.txt_operation.setText("下载失败");
									}
								});
								
							}
						});
						break;
					case TYPE_EMOJI_LOADED:
						// A recycled view may still carry the download listener from an
						// undownloaded row, so it is cleared here.
						holder.txt_operation.setOnClickListener(null);
						holder.txt_operation.setText(price+"  积分");
						holder.txt_operation.setBackgroundDrawable(null);
						break;
					default:
						break;
					}
				}
			}
			return convertView;
		}
	}
	
	/**
	 * Cached in each row's tag so getView looks its views up only when it inflates a new row.
	 */
	class ViewHolder {
		TextView 		txt_name, txt_info,txt_operation,txt_sorting;
		ImageView 		img_goods,img_delete;
	}

	/**
	 * A response with a bad status shows a toast and leaves the list untouched. A missing or empty
	 * data array also keeps the previous items. In both of those last cases checkBottomLayout
	 * still runs.
	 */
	@Override
	protected void parseJsonResponse(JsonNode node, int position) {
		super.parseJsonResponse(node, position);
		
		if(!okStatus(node)){
			new CustomToast(this, "网络异常,请检查您的网络", Toast.LENGTH_LONG);
			return ;
		}
		
		JsonNode data=node.get("data");
		if(data!=null && data.isArray() && data.size()>0){
			datalist.clear();
			for(JsonNode emoji : data){
				datalist.add(emoji);
			}
			mAdapter.setData(datalist);
			mAdapter.notifyDataSetChanged();
		}
		
		checkBottomLayout();
	}

	/**
	 * Only btn_11 is handled. Each press flips edit mode, rebinds all rows and swaps the button
	 * label between edit and finish.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_11: //编辑
			if(!mAdapter.isEdit){
				mAdapter.isEdit=true;
				mAdapter.notifyDataSetChanged();
				op_edit.setText(R.string.btn_finish);
			}else{
				mAdapter.isEdit=false;
				mAdapter.notifyDataSetChanged();
				op_edit.setText(R.string.btn_edit);
			}
			break;
		}
	}
	
	/**
	 * Only hides the edit bar when there are no rows; nothing here shows it again once it is
	 * hidden.
	 */
	private void checkBottomLayout(){
		if (mAdapter.isEmpty()) {
			
			op_layout.setVisibility(View.GONE);
		} 
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	/**
	 * Sets RESULT_OK on every pause, so the caller receives OK whenever this screen is left.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		setResult(RESULT_OK);
	}
}
