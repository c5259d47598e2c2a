/*
 * An Activity that loads a list of groups, each holding short articles, from the data center and
 * shows them in an ExpandableListView with every group expanded. Requests run on short-lived
 * worker threads and report back to mHandler, which updates XYZLItemList, sets a new
 * ExpandableAdapter over it and cancels the progress dialog that the request opened. Inside each
 * group, the last row carries a "more" control that fetches the group's next page of 4 through
 * getMart and appends it to that group. Tapping an article greys it and opens ContentActivity with
 * its id. onCreate builds the child-click listener before the first request, so every adapter made
 * in the handler receives it.
 */
package com.meldador.acticity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldador.R;
import com.meldador.datacenter.HttpManager;
import com.meldador.datacenter.HttpManager.HttpMethod;
import com.meldador.datacenter.IDataCenter.IDataCenterEvent;
import com.meldador.mode.Adv;
import com.meldador.mode.User;
import com.meldador.mode.XYZL_Item;
import com.meldador.my_interface.IOnChildClickListener;
import com.meldador.tools.AsyncImageLoader;
import com.meldador.tools.DateUtils;
import com.meldador.tools.ImageUtil;
import com.meldador.widget.progressbar_dialog.ProgressBarDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 交易策略池
 */
public class TradingStrategyPoolActivity extends Activity implements OnClickListener {
    /**
     * These are message codes for mHandler. Only the UPDATA_CUSS message carries extras: arg1 is
     * the group position and obj is the JSONArray of new items. DATA_SUCC carries the new
     * ArrayList of groups in obj.
     */
    private static final int DATA_SUCC = 1, DATA_FAIL = 2, MSG_CONNECT_ERROR = 3,
            ADV_SUCC = 4, ADV_FAIL = 5, /*更多成功*/UPDATA_CUSS = 6,/*更多失败*/UPDATA_FAIL = 7;
    /**
     * This column id is sent with both the first load and each refresh through getXYZLData.
     */
    private static final int CID = 25;//请求的栏目 CID

    private Button btn_back = null;
    private Button btn_refresh = null;
    private ExpandableListView elv_content = null;
    private Context mContext = null;
    private ProgressBarDialog mBarDialog = null;
    private User mUser = null;
    private int tempgroupPosition = -1;
    /**
     * These hold the group and child of the last tapped "more" row. The handler uses them to
     * expand that group again and scroll back to it after a new adapter is set.
     */
    private int upDataGroupPosition = 0, upDataChildPosition = 0;
    private IOnChildClickListener mIOnChildClickListener = null;
    /**
     * This is the page number sent with the next request. A refresh resets it to 1, and a "more"
     * tap sets it from the tapped group's current size.
     */
    private int page = 1;
    /**
     * This page size is used only for the first load and for refreshes. getMart is always called
     * with a literal 4, which the page arithmetic in the handler also assumes.
     */
    private int limit = 4;
    /**
     * This list is the data behind the adapter. The adapter keeps a reference to this same list,
     * so the merge in UPDATA_CUSS changes what the next adapter shows. DATA_SUCC replaces the
     * whole list.
     */
    private ArrayList<XYZL_Item> XYZLItemList = new ArrayList<XYZL_Item>();
    private ArrayList<Adv> advArray = null;
    private Intent mIntent = null;
    /**
     * The handler is created as a field while the Activity is constructed on the main thread. Its
     * handleMessage therefore runs on the UI thread, and that is where the worker threads' results
     * touch views and the list.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATA_CUSS:
                    // arg1 is the group position that getMart captured. ResolveMoreData adds the
                    // new JSON items to that existing group object.
                    XYZLItemList.get(msg.arg1).ResolveMoreData((JSONArray) msg.obj);
                    // Setting a new adapter starts every group collapsed, so the tapped group has
                    // to be expanded again on the next line.
                    elv_content.setAdapter(new ExpandableAdapter(mContext, XYZLItemList, mIOnChildClickListener));
                    System.out.println("tempgroupPosition =" + tempgroupPosition);
                    elv_content.expandGroup(upDataGroupPosition);
                    // This scrolls to the first item of the page just loaded. For example, a group
                    // holding 8 items requests page (8+3)/4+1 = 3, and the selection then lands on
                    // child (3-1)*4 = 8, the first appended item.
                    elv_content.setSelectedChild(upDataGroupPosition, (page - 1) * 4, true);
                    break;
                case UPDATA_FAIL:
                    elv_content.expandGroup(upDataGroupPosition);
                    // Nothing was added, so the selection goes to the child just before the tapped
                    // position, which is the last article shown.
                    elv_content.setSelectedChild(upDataGroupPosition, upDataChildPosition - 1, true);
                    break;
                case DATA_SUCC:
                    XYZLItemList = (ArrayList<XYZL_Item>) msg.obj;
                    elv_content.setAdapter(new ExpandableAdapter(mContext, XYZLItemList, mIOnChildClickListener));
                    // The count is read once, right after setAdapter, while all groups are still
                    // collapsed. The loop then expands each group.
                    int groudCount = elv_content.getCount();
                    for (int i = 0; i < groudCount; i++) {
                        elv_content.expandGroup(i);
                    }
                    break;
                case DATA_FAIL:
                    break;
                case MSG_CONNECT_ERROR:
                    Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
                    break;
                case ADV_SUCC:
                    break;
                case ADV_FAIL:
                    break;

                default:
                    break;
            }

            // Every message, including failures, reaches this line. This is what closes the dialog
            // that getXYZLData or getMart showed before starting its thread.
            mBarDialog.cancel();
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trading_strategy_pool);
        // The user is taken from MainActivity's static field. Its access token is passed with
        // every request made here.
        mUser = MainActivity.mUser;
        mContext = this;
        initControls();
        //ExpandableListView点击事件
        mIOnChildClickListener = new IOnChildClickListener() {
            @Override
            public void OnMoreChildClickListener(int groupPosition, int childPosition) {
                //点击更多使用 -----
                int cid = XYZLItemList.get(groupPosition).getCid();
                tempgroupPosition = -1;
                upDataGroupPosition = groupPosition;
                upDataChildPosition = childPosition;
                // The next page of the tapped group: the pages of 4 it already holds, plus one.
                page = (XYZLItemList.get(groupPosition).getSubclassList().size() + 3) / 4 + 1;//点击更多，页面加1
                getMart(cid, page, 4, groupPosition);

            }

            @Override
            public void OnContentChildClickListener(int groupPosition, int childPosition, View v) {
                //显示详情页，同时将子文本设置为已读
                ((TextView) v.findViewById(R.id.tv_child_content)).setTextColor(Color.GRAY);

                // The row is marked as clicked in the data item. getChildView checks this flag, so
                // the grey colour survives the adapter being rebuilt.
                XYZL_Item.XYZL_Item_Subclass mXYZL_Item_Subclass = XYZLItemList.get(groupPosition).getSubclassList().get(childPosition);
                mXYZL_Item_Subclass.setIs_click(true);
                int content_id = mXYZL_Item_Subclass.getId();
                Intent mIntent = new Intent(mContext, ContentActivity.class);
                mIntent.putExtra("id", content_id);
                startActivity(mIntent);

            }
        };
        // The first load uses page 1 and limit 4. When it succeeds, the handler builds the adapter
        // and expands every group.
        getXYZLData(CID, page, limit);
    }

    private void initControls() {
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_refresh = (Button) findViewById(R.id.btn_refresh);
        btn_refresh.setOnClickListener(this);
        elv_content = (ExpandableListView) findViewById(R.id.elv_content);
    }

    @Override
    public void onClick(View v) {
        // btn_back closes the screen. btn_refresh repeats the first-page request.
        switch (v.getId()) {
            case R.id.btn_back:
                this.finish();
                break;
            case R.id.btn_refresh:
                // The groups shown stay until the answer brings its own list (DATA_SUCC).
                // A refresh sets the page back to the first one.
                page = 1;//刷新 页面设置为1
                getXYZLData(CID, page, limit);
                break;

            default:
                break;
        }
    }

    /**
     * This fetches advertisement entries, and each entry's bitmap is downloaded on this worker
     * thread through ImageUtil.getUrlBitMap. It fills advArray and then sends ADV_SUCC. It sends
     * ADV_FAIL when the code is not 200, "result" is missing or the JSON does not parse, and
     * MSG_CONNECT_ERROR when the request itself throws.
     */
    private void getAdv() {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    HttpManager.getDataCenter().getAdv(new IDataCenterEvent() {
                        @Override
                        public void onDataRequestSucc(String jsonStr) {
                            try {
                                JSONObject result = new JSONObject(jsonStr);
                                // has("result") is checked first, so a reply without it never
                                // reaches getInt("code"). A reply that has "result" but no "code"
                                // makes getInt throw, and the catch below sends ADV_FAIL.
                                if (result.has("result") && result.getInt("code") == 200) {
                                    advArray = new ArrayList<Adv>();
                                    JSONArray jsonArray = result.optJSONArray("result");
                                    int jsonSize = jsonArray.length();

                                    for (int i = 0; i < jsonSize; i++) {
                                        JSONObject json = jsonArray.optJSONObject(i);
                                        Adv adv = new Adv();
                                        adv.setPic_name(json.optString("pic_name"));
                                        adv.setAdv_link(json.optString("adv_link"));
                                        System.out.println("Bitmap = " + adv.getPic_name());
                                        adv.setmBitmap(ImageUtil.getUrlBitMap(adv.getPic_name()));
                                        System.out.println(adv.getPic_name());
                                        advArray.add(adv);
                                    }
                                    mHandler.sendEmptyMessage(ADV_SUCC);
                                } else {
                                    mHandler.sendEmptyMessage(ADV_FAIL);
                                }
                            } catch (JSONException e) {
                                mHandler.sendEmptyMessage(ADV_FAIL);
                            }
                        }

                        @Override
                        public void onDataRequestFail(int errorCode, String jsonStr) {
                            mHandler.sendEmptyMessage(ADV_FAIL);
                        }
                    }, HttpMethod.POST, mUser.getAccess_token());
                } catch (Exception e) {
                    System.out.println("广告---Exception" + e);
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * This shows the progress dialog on the calling UI thread, then requests groups for _cid,
     * _page and _limit on a worker thread. A reply with code 200 becomes one XYZL_Item per array
     * element, sent as DATA_SUCC. Any other code, or a parse error, sends DATA_FAIL and leaves the
     * current list on screen. A failed request sends MSG_CONNECT_ERROR, which shows a toast.
     */
    private void getXYZLData(final int _cid, final int _page, final int _limit) {
        mBarDialog = new ProgressBarDialog.Builder(mContext).create();
        mBarDialog.show();
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    HttpManager.getDataCenter().getXYZL(new IDataCenterEvent() {
                        @Override
                        public void onDataRequestSucc(String jsonStr) {
                            try {
                                JSONObject result = new JSONObject(jsonStr);
                                if (result.has("result") && result.getInt("code") == 200) {

                                    JSONArray jsonArray = result.optJSONArray("result");
                                    ArrayList<XYZL_Item> items = new ArrayList<XYZL_Item>();
                                    int jsonArray_size = jsonArray.length();

                                    for (int i = 0; i < jsonArray_size; i++) {
                                        JSONObject _jsonObject = jsonArray.optJSONObject(i);
                                        XYZL_Item mXyzl_Item = new XYZL_Item();
                                        // resolveJsonStr fills the group, including its list of
                                        // articles, from one element of the reply array.
                                        mXyzl_Item.resolveJsonStr(_jsonObject);
                                        // Each answer fills its own list, handed to the handler
                                        // in DATA_SUCC.
                                        items.add(mXyzl_Item);
                                    }
                                    mHandler.obtainMessage(DATA_SUCC, items).sendToTarget();
                                    System.out.println("xingyespecialColumn = " + jsonArray.toString());
                                } else {
                                    mHandler.sendEmptyMessage(DATA_FAIL);
                                    System.out.println("xingyespecialColumn");
                                }

                            } catch (JSONException e) {
                                mHandler.sendEmptyMessage(DATA_FAIL);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onDataRequestFail(int errorCode, String jsonStr) {
                            // Transport failures are reported as a connection error rather than
                            // DATA_FAIL, so the user sees the connect_error toast.
                            mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
                        }
                    }, HttpMethod.POST, mUser.getAccess_token(), _cid, _page, _limit);
                } catch (Exception e) {
                    mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
                    e.printStackTrace();
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * This fetches one further page of articles for a single group. _groupPosition is carried
     * through the message so the handler knows which group to extend.
     */
    private void getMart(final int _cid, final int _page, final int _limit, final int _groupPosition) {
        mBarDialog = new ProgressBarDialog.Builder(mContext).create();
        mBarDialog.show();
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                try {
                    HttpManager.getDataCenter().getMart(new IDataCenterEvent() {
                        @Override
                        public void onDataRequestSucc(String jsonStr) {
                            System.out.println("mart = " + jsonStr);
                            try {
                                JSONObject result = new JSONObject(jsonStr);
                                if (result.has("result") && result.getInt("code") == 200) {
                                    JSONArray jsonArray = result.optJSONArray("result");
                                    // An empty page means the group has no more items. The user is
                                    // told so, and UPDATA_FAIL returns the view to the tapped
                                    // position without changing the list.
                                    if (jsonArray.length() != 0) {
                                        // On UPDATA_CUSS the handler merges the new items into the
                                        // existing group object, so the whole list is kept and the
                                        // adapter is rebuilt from it.
                                        mHandler.obtainMessage(UPDATA_CUSS, _groupPosition, 0, jsonArray).sendToTarget();
                                    } else {
                                        Toast.makeText(mContext, "没有更多数据了", Toast.LENGTH_SHORT).show();
                                        mHandler.sendEmptyMessage(UPDATA_FAIL);
                                    }

                                } else {
                                    mHandler.sendEmptyMessage(UPDATA_FAIL);
                                }

                            } catch (JSONException e) {
                                mHandler.sendEmptyMessage(UPDATA_FAIL);
                            }
                        }

                        @Override
                        public void onDataRequestFail(int errorCode, String jsonStr) {
                            mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
                        }
                    }, HttpMethod.POST, mUser.getAccess_token(), _cid, _page, _limit);
                } catch (Exception e) {
                    mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * This adapter reads groups and their articles directly from the list passed to its
     * constructor. Group and child ids are just their positions. It inflates a fresh view on every
     * call instead of reusing convertView.
     */
    class ExpandableAdapter extends BaseExpandableListAdapter {
        List<List<Map<String, String>>> childs;
        List<Map<String, String>> groups;
        private ArrayList<XYZL_Item> mXYZLItemList = null;
        private LayoutInflater mInflater = null;
        private IOnChildClickListener mIOnChildClickListener = null;
        private Context mContext;

        public ExpandableAdapter(Context context, ArrayList<XYZL_Item> _XYZLItemList, IOnChildClickListener _IOnChildClickListener) {
            this.mContext = context;
            this.mInflater = LayoutInflater.from(mContext);
            this.mXYZLItemList = _XYZLItemList;
            mIOnChildClickListener = _IOnChildClickListener;
        }

        public Object getChild(int groupPosition, int childPosition) {
            // This returns the article object itself. getChildView reads the same object by
            // position.
            return mXYZLItemList.get(groupPosition).getSubclassList().get(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * This builds one article row. It shows the title, the content (grey if already opened)
         * and the formatted time. It loads the image asynchronously when the URL is not blank, and
         * otherwise hides the image area. Only the group's last row shows the "more" control. The
         * click listeners capture this row's positions and hand them to the shared
         * IOnChildClickListener.
         */
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            XYZL_Item.XYZL_Item_Subclass mXYZL_Item_Subclass = mXYZLItemList.get(groupPosition).getSubclassList().get(childPosition);

            final LinearLayout linearLayout = (LinearLayout) mInflater.inflate(R.layout.expandablelistview_child_phe, null);
            LinearLayout ll_content = (LinearLayout) linearLayout.findViewById(R.id.ll_content);
            LinearLayout ll_more = (LinearLayout) linearLayout.findViewById(R.id.ll_more);
            LinearLayout ll_line_dashed = (LinearLayout) linearLayout.findViewById(R.id.ll_line_dashed);

            TextView tv_child_title = (TextView) linearLayout.findViewById(R.id.tv_child_title);
            tv_child_title.setText(mXYZL_Item_Subclass.getTitle());
            TextView tv_child_content = (TextView) linearLayout.findViewById(R.id.tv_child_content);
            tv_child_content.setText(mXYZL_Item_Subclass.getContent());
            if (mXYZL_Item_Subclass.isIs_click()) {
                tv_child_content.setTextColor(Color.GRAY);
            }
            TextView tv_child_time = (TextView) linearLayout.findViewById(R.id.tv_child_time);
            try {
                // The time is converted to a string before formatting. If formatting throws, the
                // exception is printed and the time view keeps whatever text the layout gives it.
                tv_child_time.setText(DateUtils.getFormatTime(mXYZL_Item_Subclass.getTime() + ""));
            } catch (Exception e) {
                e.printStackTrace();
            }


            LinearLayout ll_image = (LinearLayout) linearLayout.findViewById(R.id.ll_image);
            ImageView imageView = (ImageView) linearLayout.findViewById(R.id.iv_child_img);
            // A URL that is empty or only whitespace counts as no image, and the whole ll_image
            // container is hidden.
            String imgUrl = mXYZL_Item_Subclass.getImg_url().trim();
            if (imgUrl.length() != 0) {
                AsyncImageLoader.getImageLoader().loadPortrait(mContext, imageView, imgUrl);

            } else {
                ll_image.setVisibility(View.GONE);
            }
            linearLayout.setFocusable(false);

            // This is the default for every row. In a group of 4 children, rows 0 to 2 keep the
            // dashed separator, and row 3 swaps it for the "more" row.
            ll_more.setVisibility(View.GONE);

            ll_line_dashed.setVisibility(View.VISIBLE);
            // 组内最后一项显示“更多”
            if (childPosition + 1 == getChildrenCount(groupPosition)) {
                ll_more.setVisibility(View.VISIBLE);
                ll_line_dashed.setVisibility(View.GONE);
            }

            ll_content.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The whole row is passed so the listener can find tv_child_content inside it
                    // and grey it at once.
                    mIOnChildClickListener.OnContentChildClickListener(groupPosition, childPosition, linearLayout);
                }
            });
            ll_more.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // childPosition here is always the group's last index, because ll_more is only
                    // visible on that row.
                    mIOnChildClickListener.OnMoreChildClickListener(groupPosition, childPosition);
                }
            });

            return linearLayout;
        }

        public int getChildrenCount(int groupPosition) {
            // The size is read live from the group's list. After a "more" merge, the next adapter
            // sees the larger count and moves the "more" row to the new last item.
            return mXYZLItemList.get(groupPosition).getSubclassList().size();
        }

        public Object getGroup(int groupPosition) {
            return mXYZLItemList.get(groupPosition);
        }

        public int getGroupCount() {
            return mXYZLItemList.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * This inflates the group header with the group's name. The arrow drawable is chosen by
         * isExpanded, so it flips when a group opens or closes.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            XYZL_Item mXYZL_Item = mXYZLItemList.get(groupPosition);

            RelativeLayout mRelativeLayout = (RelativeLayout) mInflater.inflate(R.layout.expandablelistview_group, null);
            TextView textView = (TextView) mRelativeLayout.findViewById(R.id.tv_group_tilte);
            textView.setText(mXYZL_Item.getName());
            ImageView iv_group_icon = (ImageView) mRelativeLayout.findViewById(R.id.iv_group_icon);
            if (!isExpanded) {
                iv_group_icon.setBackgroundResource(R.drawable.btn_updown);
            } else {
                iv_group_icon.setBackgroundResource(R.drawable.btn_updown_active);
            }
            return mRelativeLayout;
        }

        public boolean hasStableIds() {
            // Ids are bare positions, which change whenever the list is replaced, so they are
            // reported as not stable.
            return false;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }
}
