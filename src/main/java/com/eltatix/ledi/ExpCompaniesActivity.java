/*
 * Lists express delivery companies in a pinyin-sorted list with a letter index and returns the
 * tapped company's JSON to the caller. initContent loads cached company JSON from LocalCacheDB on
 * a background thread, and requests the full list from the network only when the cache yields
 * nothing. It also requests the "common" list from the network every time. Each network reply
 * reaches parseJsonResponse keyed by its request type. filledData converts the JSON into SortModel
 * entries appended to resData, which PinyinComparator then sorts before the adapter refreshes.
 * Names of common companies get a "*" prefix so they take the "*" sort letter, and onItemClick
 * maps a row back to its JSON through the stored position.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.db.LocalCacheDB;
import com.eltatix.ledi.adapter.ExpCompanyAdapter;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.util.model.CharacterParser;
import com.eltatix.util.model.PinyinComparator;
import com.eltatix.util.model.SortModel;
import com.eltatix.view.CustomToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.codehaus.jackson.JsonNode;

/**
 * 快递公司界面
 */
@SuppressLint({ "InflateParams", "DefaultLocale" })
public class ExpCompaniesActivity extends BaseTitleActivity implements OnClickListener,
        OnItemClickListener {

    // all_data holds the full list, from cache or network, and comm_data holds the common list;
    // each SortModel's position indexes into one of them.
    private ArrayList<JsonNode> all_data = new ArrayList<>(),
            comm_data = new ArrayList<>();
    // Collects the entries from both lists; filledData only appends to it and never clears it.
    private ArrayList<SortModel> resData = new ArrayList<>();
    private ListView mList;
    private ExpCompanyAdapter mAdapter;
    private CharacterParser characterParser;
    private PinyinComparator pinyinComparator;
    private LocalCacheDB ldb;
    // These request types are passed to addRequest and come back as the position argument of
    // parseJsonResponse.
    private final int GET_DATA_ALL = 0;// 全部
    private final int GET_DATA_COMMON = 1;// 常用的
    // Filled from the "express_company_id" extra and left at -1 when that extra is absent.
    public int exp_id = -1; // 当前选中的快递公司id

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_exp_companies;
    }

    @Override
    protected int getTitleLayout() {
        return R.layout.activity_title_detail;
    }

    @Override
    protected int getTitleStrId() {
        return R.string.express_title_exp_comp;
    }

    @Override
    protected void initContent() {
        initView();
        initLetterList();
        mList.getSelector().setAlpha(0);
        mList.setOnItemClickListener(this);
        // Must be assigned before getAllCompaniesData, because the background task reads ldb.
        ldb = LocalCacheDB.getInstance(this);
        mAdapter = new ExpCompanyAdapter(this, resData, 1);
        mList.setAdapter(mAdapter);

        // Set before either load can finish, because filledData uses both the parser and the
        // comparator.
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();

        // 获取快递公司id
        exp_id = getIntent().getIntExtra("express_company_id", -1);

        // The two loads run independently, so resData's append order depends on which finishes
        // first; sorting each time gives the same order either way.
        getAllCompaniesData();
        getNetData(GET_DATA_COMMON);
    }

    private void initView() {
        RelativeLayout book = (RelativeLayout) findViewById(R.id.panel_basic);
        // Width in dp, less 104, that the left/middle/right tiles of the header background are
        // built to.
        int width = getScreenWidthDP() - 104;
        Drawable bg = ImageUtil.getMixTileXDrawable(this,
                R.drawable.address_bgmiddle_black, R.drawable.address_bgleft_black,
                R.drawable.address_bgright_black, width);
        book.setBackgroundDrawable(bg);

        View paper = findViewById(R.id.book_layout);
        Drawable paper_bg = ImageUtil.getMixTileYDrawable(this,
                R.drawable.address_bgmiddle_paper, R.drawable.address_bgtop_paper,
                R.drawable.address_bgbottom_paper, 1200);
        paper.setBackgroundDrawable(paper_bg);

        LinearLayout contcats_op = (LinearLayout) findViewById(R.id.contacts_op);
        contcats_op.setVisibility(View.GONE);

        mList = (ListView) findViewById(R.id.contacts_lst);
        FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) mList.getLayoutParams();
        lp1.setMargins(getResources().getDimensionPixelSize(R.dimen.margin_15),
                getResources().getDimensionPixelSize(R.dimen.margin_9), 0,
                getResources().getDimensionPixelSize(R.dimen.margin_9));
        mList.setLayoutParams(lp1);
    }

    private void initLetterList() {
        LinearLayout letter_view = (LinearLayout) findViewById(R.id.letter_layout);
        // 26 letters plus "#", in that order; a tap on any entry jumps to the first row whose
        // section matches.
        String[] letter = {
                "A", "B", "C", "D", "E", "F",
                "G", "H", "I", "J", "K",
                "L", "M", "N", "O", "P",
                "Q", "R", "S", "T", "U",
                "V", "W", "X", "Y", "Z", "#"
        };

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < letter.length; i++) {
            LinearLayout lett = (LinearLayout) inflater.inflate(R.layout.letter_layout,
                    null);
            TextView lett_name = (TextView) lett.findViewById(R.id.letter_name);
            lett_name.setText(letter[i]);
            lett.setOnClickListener(lis());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, CommonUtil.dp(13.0f));
            // The first entry gets a top margin of 30 and the rest get 4; these margins are pixel
            // values, while the height is dp(13).
            lp.setMargins(30, (i == 0 ? 30 : 4), 4, 4);
            lett.setLayoutParams(lp);
            letter_view.addView(lett);
        }
    }

    // The database read runs in doInBackground, and onPostExecute on the main thread decides
    // whether to fetch the full list from the network.
    private void getAllCompaniesData() {
        // 从数据库读取本地缓存
        new AsyncTask<Void, Void, ArrayList<JsonNode>>() {

            @Override
            protected ArrayList<JsonNode> doInBackground(Void... params) {
                ArrayList<String> compabies = ldb
                        .getContent(5);
                return checkLocalDataToList(compabies);
            }

            @Override
            protected void onPostExecute(ArrayList<JsonNode> node) {
                // node is all_data itself, because checkLocalDataToList returns that field, so
                // showListData(false) reads these cached entries.
                if (node.size() > 0)
                    showListData(false);
                else {
                    getNetData(GET_DATA_ALL);
                }

            }
        }.execute();

    }

    private void getNetData(int type) {
        showProgressDialog("正在读取快递公司数据");
        // No parameters are added, so clearing keeps an earlier request's parameters out of this
        // URL.
        nameValuePair.clear();
        String params = getNVPString(nameValuePair);
        // GET_DATA_ALL selects the full-list endpoint and any other type selects the common-list
        // endpoint; the type travels with the request.
        String url = (type == GET_DATA_ALL) ? "https://api.sample-shop.example/express_companies?" + params
                : "https://api.sample-shop.example/express_companies/common?" + params;
        addRequest(0, url, type);
    }

    // Appends the chosen list's entries to resData, sorts resData in place and rebinds the
    // adapter.
    private void showListData(boolean is_comm) {
        filledData((is_comm ? comm_data : all_data), is_comm);
        Collections.sort(resData, pinyinComparator);
        mAdapter.setData(resData);
        mAdapter.notifyDataSetChanged();
    }

    // Runs on the background thread and fills the all_data field directly. Entries that fail to
    // parse are skipped, and an empty or null input leaves all_data empty.
    private ArrayList<JsonNode> checkLocalDataToList(ArrayList<String> compabies) {
        all_data.clear();
        if (compabies != null && compabies.size() > 0) {
            for (String temp : compabies) {
                try {
                    JsonNode node = CommonUtil.jsonToNode(temp);
                    all_data.add(node);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return all_data;
    }

    /**
     * 根据输入框中的值来过滤数据并更新ListView
     * 
     * @param filterStr
     */
    public void filterData(String filterStr) {
        ArrayList<SortModel> filterDateList = new ArrayList<>();

        if (TextUtils.isEmpty(filterStr)) {
            filterDateList = resData;
        } else {
            filterDateList.clear();
            for (SortModel sortModel : resData) {
                String name = sortModel.getName();
                String pinyin = sortModel.getPinyin();
                if (name.indexOf(filterStr) != -1 || pinyin.startsWith(filterStr)) {
                    filterDateList.add(sortModel);
                }
            }
        }

        // 根据a-z进行排序
        Collections.sort(filterDateList, pinyinComparator);
        mAdapter.setData(filterDateList);
        mAdapter.notifyDataSetChanged();
    }

    // Turns each JSON company into a SortModel and appends it to resData. Ids default to -1, names
    // to "" and ratings to 0.
    private void filledData(ArrayList<JsonNode> data, boolean is_comm) {
        int size = data.size();
        for (int i = 0; i < size; i++) {
            JsonNode node = data.get(i);
            SortModel sortModel = new SortModel();
            int id = CommonUtil.getIntFieldValue(node, "id", -1);
            String name = CommonUtil.getStringFieldValue(node, "name", "");
            if (is_comm) {
                name = "*" + name;
            }
            sortModel.setName(name);
            sortModel.setId(id);

            float rating = CommonUtil.getFloatFieldValue(node, "evaluate_level", 0.0f);
            sortModel.setRating(rating);

            String url = CommonUtil.getStringFieldValue(node, "logo_url", "");
            sortModel.setAvatar(url);

            JsonNode tels = node.get("tels");
            if (tels != null && tels.isArray() && tels.size() > 0) {
                String[] com_tels = new String[tels.size()];
                for (int j = 0; j < tels.size(); j++) {
                    // Each phone number is read as a text value, one per array element.
                    com_tels[j] = tels.get(j).getTextValue();
                }
                sortModel.setTels(com_tels);
            }

            // 汉字转换成拼音
            String pinyin = characterParser.getSpelling(name);
            // The section letter is the upper-cased first character of the spelling; for example,
            // a spelling starting with "s" gives "S", and one starting with a digit gives "#".
            String sortString = pinyin.substring(0, 1).toUpperCase();

            // 正则表达式，判断字符串是否是以A-Z或*开头
            if (sortString.matches("[A-Z*]")) {
                sortModel.setSortLetters(sortString.toUpperCase());
            } else {
                sortModel.setSortLetters("#");
            }
            sortModel.setPinyin(pinyin);

            // Index within the source list (comm_data or all_data), which onItemClick uses to
            // fetch the original JSON.
            sortModel.setPosition(i);

            JsonNode business = node.get("business_domains");
            if (business != null && business.isArray()) {
                String bus_str = "";
                for (JsonNode temp : business) {
                    // Each domain is followed by a space; for example, ["a","b"] becomes "a b ".
                    bus_str += temp.getTextValue() + " ";
                }
                sortModel.setBusiness_domains(bus_str);
            }

            resData.add(sortModel);
        }
    }

    // No view ids are handled, so every click falls through to default.
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    protected void parseJsonResponse(JsonNode node, int position) {
        super.parseJsonResponse(node, position);
        // When no data is found, the server's message (or a default network-error text) is shown
        // and the list is left unchanged.
        JsonNode data = getJsonData(node);
        if (data == null) {
            // 网络异常
            new CustomToast(this, CommonUtil.getStringFieldValue(node, "message", "网络异常"), Toast.LENGTH_SHORT);
            return;
        }

        switch (position) {
            case GET_DATA_ALL:
                if (data.isArray()) {
                    all_data.clear();
                    for (JsonNode temp : data) {
                        int id = CommonUtil.getIntFieldValue(temp, "id", -1);
                        if (id != -1) {
                            // Caches each company with a valid id under "express_company_name" +
                            // id, so id 7 gets the key "express_company_name7"; a later launch
                            // then reads these from the cache instead of the network.
                            ldb.putCache("express_company_name" + id,
                                    temp.toString(),
                                    LocalCacheDB.TYPE_EXPRESS_COMPANY);
                        }

                        all_data.add(temp);
                    }
                    showListData(false);

                }
                break;
            case GET_DATA_COMMON:
                // The common list is rebuilt from every reply but is not written to the cache.
                if (data.isArray()) {
                    comm_data.clear();
                    for (JsonNode temp : data) {
                        comm_data.add(temp);
                    }
                    showListData(true);
                }
                break;
        }
    }

    private OnClickListener lis() {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
                TextView lett_name = (TextView) ((LinearLayout) v)
                        .findViewById(R.id.letter_name);
                String currLett = lett_name.getText().toString();
                // 该字母首次出现的位置
                int position = mAdapter.getPositionForSection(currLett.charAt(0));
                if (position != -1) {
                    mList.setSelection(position);
                }
            }
        };
    }

    @Override
    protected boolean restoreState(Bundle savedInstanceState) {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int pos = resData.get(position).getPosition();
        // Uses comm_data when the tapped row index is below comm_data's size and all_data
        // otherwise, and then indexes that list with the entry's stored position.
        JsonNode temp = (position < comm_data.size() ? comm_data : all_data).get(pos);
        Intent data = new Intent();
        data.putExtra("data", temp.toString());
        // Returns the company's JSON string under "data" with result code 11 and then closes the
        // screen.
        setResult(11, data);
        finish();
    }
}
