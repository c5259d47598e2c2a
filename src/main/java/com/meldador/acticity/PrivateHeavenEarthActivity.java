/*
 * Shows a two-level list of article groups for one column, fetched from the server on worker
 * threads whose results reach the UI through the message handler. onCreate asks for the first page
 * of groups, and DATA_SUCC puts them in a fresh ExpandableAdapter with every group expanded.
 * Tapping a group's "more" row requests that group's next page through getMart; UPDATA_SUCC adds
 * the rows, rebuilds the adapter and selects the first new child. Tapping a row's content greys it
 * and opens ContentActivity with the article id. The fields page, upDataGroupPosition and
 * upDataChildPosition are written by the click listener and read later by the handler, so they
 * pair each reply with the tap that caused it.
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
import com.meldador.datacenter.IDataCenter;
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

/**
 * @description:私塾天地
 */

public class PrivateHeavenEarthActivity extends Activity implements View.OnClickListener {
  /**
   * Column id used for the first load and for refresh; "more" requests instead use the cid of the
   * tapped group.
   */
  private static final int CID = 28;
  private Button btn_back = null;
  private Button btn_refresh = null;
  private ExpandableListView elv_content = null;
  private Context mContext = null;
  private ProgressBarDialog mBarDialog = null;
  private User mUser = null;
  private int tempgroupPosition = -1;
  /**
   * Set by a "more" tap and read back by the UPDATA_* cases to reopen that group and pick a row in
   * it.
   */
  private int upDataGroupPosition = 0;
  private int upDataChildPosition = 0;
  private IOnChildClickListener mIOnChildClickListener = null;
  private static final int DATA_SUCC = 1;
  private static final int DATA_FAIL = 2;
  private static final int MSG_CONNECT_ERROR = 3;
  private static final int ADV_SUCC = 4;
  private static final int ADV_FAIL = 5;
  private static final int UPDATA_SUCC = 6;
  private static final int UPDATA_FAIL = 7;
  /**
   * Shared by both loaders: refresh resets it to 1, a "more" tap sets it to the tapped group's
   * next page, and UPDATA_SUCC uses it to find the first new child.
   */
  private int page = 1;
  private int limit = 4;
  /**
   * Replaced as a whole on DATA_SUCC; group items are changed in place by UPDATA_SUCC and by the
   * read flag set on a content tap.
   */
  private ArrayList<XYZL_Item> XYZLItemList = new ArrayList<XYZL_Item>();
  private ArrayList<Adv> advArray = new ArrayList<Adv>();

  /**
   * Created on the main thread during field initialisation, so this handler runs on the UI thread.
   * The worker threads below only send messages and leave all view changes and dialog
   * dismissal to it.
   */
  private Handler mHandler = new Handler() {
    @SuppressWarnings("unchecked")
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case DATA_SUCC:
          // Adopts the list built on the worker thread, so the handler and the adapter hold the
          // same list object.
          XYZLItemList = (ArrayList<XYZL_Item>) msg.obj;
          elv_content.setAdapter(new ExpandableAdapter(mContext, XYZLItemList, mIOnChildClickListener));
          // Read once, before any group is expanded, while the fresh adapter shows only collapsed
          // groups, so it counts the groups.
          int groudCount = elv_content.getCount();
          for (int i = 0; i < groudCount; i++) {
            elv_content.expandGroup(i);
          }
          mBarDialog.cancel();
          break;
        case DATA_FAIL:
          mBarDialog.cancel();
          break;
        case MSG_CONNECT_ERROR:
          Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
          mBarDialog.cancel();
          break;
        case UPDATA_SUCC:
          // arg1 carries the group position that getMart was given, so the reply goes to the group
          // that was tapped.
          XYZLItemList.get(msg.arg1).ResolveMoreData((JSONArray) msg.obj);
          elv_content.setAdapter(new ExpandableAdapter(mContext, XYZLItemList, mIOnChildClickListener));
          System.out.println("tempgroupPosition =" + tempgroupPosition);
          // The fresh adapter starts with its groups collapsed, so only the updated group is
          // opened again.
          elv_content.expandGroup(upDataGroupPosition);
          // With 4 rows per page, a reply for page 2 selects child (2 - 1) * 4 = 4, the first row
          // of the new page.
          elv_content.setSelectedChild(upDataGroupPosition, (page - 1) * 4, true);
          mBarDialog.cancel();
          break;
        case UPDATA_FAIL:
          elv_content.expandGroup(upDataGroupPosition);
          // The "more" entry sits on the last child, so this selects the row before it: with 4
          // children the tap gives 3 and child 2 is selected.
          elv_content.setSelectedChild(upDataGroupPosition, upDataChildPosition - 1, true);
          mBarDialog.cancel();
          break;
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.private_heaven_earth);
    // The user is read from MainActivity's static field; its token is read inside each worker's
    // try, so a missing user ends as a connection-error toast.
    mUser = MainActivity.mUser;
    mContext = this;

    // Views must be bound before any handler message arrives, because every case touches
    // elv_content.
    initControls();
    mIOnChildClickListener = new IOnChildClickListener() {

      @Override
      public void OnMoreChildClickListener(int groupPosition, int childPosition) {
        // Worked example of the page formula: a group holding 4 children gives (4 + 3) / 4 + 1 =
        // 2, and one holding 6 gives 9 / 4 + 1 = 3.
        int cid = XYZLItemList.get(groupPosition).getCid();
        tempgroupPosition = -1;
        upDataGroupPosition = groupPosition;
        upDataChildPosition = childPosition;
        // The next page of the tapped group: the pages of 4 it already holds, plus one.
        page = (XYZLItemList.get(groupPosition).getSubclassList().size() + 3) / 4 + 1;
        // Pages after the first are requested 4 at a time, the same size as the first load (limit).
        getMart(cid, page, 4, groupPosition);
      }

      @Override
      public void OnContentChildClickListener(int groupPosition, int childPosition, View v) {
        // v is the whole row that the adapter passes in, so the text can be greyed at once without
        // rebuilding the list.
        TextView tv_child_content = (TextView) v.findViewById(R.id.tv_child_content);
        tv_child_content.setTextColor(Color.GRAY);
        XYZL_Item.XYZL_Item_Subclass mXYZL_Item_Subclass =
            XYZLItemList.get(groupPosition).getSubclassList().get(childPosition);
        // The flag stays on the model, so rows rebuilt later by a new adapter are drawn grey as
        // well.
        mXYZL_Item_Subclass.setIs_click(true);
        int content_id = mXYZL_Item_Subclass.getId();
        Intent mIntent = new Intent(mContext, ContentActivity.class);
        mIntent.putExtra("id", content_id);
        startActivity(mIntent);
      }
    };
    getXYZLData(CID, page, limit);
  }

  /**
   * 初始化界面控件方法
   * 
   * @return void
   */
  private void initControls() {
    btn_back = (Button) findViewById(R.id.btn_back);
    btn_back.setOnClickListener(this);
    btn_refresh = (Button) findViewById(R.id.btn_refresh);
    btn_refresh.setOnClickListener(this);
    elv_content = (ExpandableListView) findViewById(R.id.elv_content);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_back:
        finish();
        break;
      case R.id.btn_refresh:
        // The groups shown stay until the answer brings its own list (DATA_SUCC).
        page = 1;
        getXYZLData(CID, page, limit);
        break;

      default:
        break;
    }
  }

  /**
   * 获取私塾天地各二级栏目获取子文章方法
   * 
   * @param _cid
   * @param _page
   * @param _limit
   * @return void
   */
  private void getXYZLData(final int _cid, final int _page, final int _limit) {
    // Each call creates a new dialog and stores it in the shared field; the handler cancels
    // whatever dialog that field holds when the reply arrives.
    mBarDialog = new ProgressBarDialog.Builder(mContext).create();
    mBarDialog.show();
    Thread mThread = new Thread() {
      @Override
      public void run() {
        // The request callbacks run on this thread. It needs its own Looper so code such as the
        // Toast in getMart can be created here, and loop() processes what is queued; the
        // looper is quit after the request, so the thread then ends.
        Looper.prepare();
        try {
          HttpManager.getDataCenter().getXYZL(new IDataCenter.IDataCenterEvent() {

            @Override
            public void onDataRequestSucc(String jsonStr) {
              JSONObject result;
              try {
                result = new JSONObject(jsonStr);
                // Success needs a "result" key and code 200; if "code" is missing, getInt throws
                // JSONException, which is reported as DATA_FAIL.
                if (result.has("result") && result.getInt("code") == 200) {
                  JSONArray jsonArray = result.optJSONArray("result");
                  ArrayList<XYZL_Item> items = new ArrayList<XYZL_Item>();
                  int jsonArray_size = jsonArray.length();
                  for (int i = 0; i < jsonArray_size; i++) {
                    // Each element is one group object; XYZL_Item.resolveJsonStr reads its fields,
                    // children included.
                    JSONObject _jsonObject = jsonArray.optJSONObject(i);
                    XYZL_Item mXyzl_Item = new XYZL_Item();
                    mXyzl_Item.resolveJsonStr(_jsonObject);
                    // This answer's own list is filled here. DATA_SUCC hands it to the handler,
                    // which shows it in a new adapter.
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
              // A failed request shows the connection-error toast and closes the dialog, leaving
              // the current list as it is.
              mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
            }
          }, HttpManager.HttpMethod.POST, mUser.getAccess_token(), _cid, _page, _limit);
        } catch (Exception e) {
          // Exceptions thrown while making the request, including reading the token, are reported
          // like a failed request.
          mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
          e.printStackTrace();
        }
        Looper.myLooper().quitSafely();
        Looper.loop();
      }
    };
    mThread.start();
  }

  /**
   * 获取各二级栏目子文章更多文章详细方法
   * 
   * @param _cid
   * @param _page
   * @param _limit
   * @param _groupPosition
   * @return void
   */
  private void getMart(final int _cid, final int _page, final int _limit, final int _groupPosition) {
    // Shows its own dialog, which replaces the field in the same way as in getXYZLData.
    mBarDialog = new ProgressBarDialog.Builder(mContext).create();
    mBarDialog.show();
    Thread mThread = new Thread() {
      public void run() {
        Looper.prepare();
        try {
          HttpManager.getDataCenter().getMart(new IDataCenter.IDataCenterEvent() {

            @Override
            public void onDataRequestSucc(String jsonStr) {
              System.out.println("mart = " + jsonStr);
              try {
                JSONObject result = new JSONObject(jsonStr);
                if (result.has("result") && result.getInt("code") == 200) {
                  JSONArray jsonArray = result.optJSONArray("result");
                  // An empty page means the group has no more articles, so the list is left as it
                  // was and only the selection moves.
                  if (jsonArray.length() != 0) {
                    // The handler appends the new children to the clicked group's item and then
                    // sets a fresh adapter.
                    mHandler.obtainMessage(UPDATA_SUCC, _groupPosition, 0, jsonArray).sendToTarget();
                  } else {
                    Toast.makeText(mContext, "没有更多数据了", Toast.LENGTH_SHORT).show();
                    mHandler.sendEmptyMessage(UPDATA_FAIL);
                  }
                } else {
                  // A non-200 answer is handled like an empty page: the group is reopened without
                  // new rows.
                  mHandler.sendEmptyMessage(UPDATA_FAIL);
                }

              } catch (JSONException e1) {
                mHandler.sendEmptyMessage(UPDATA_FAIL);
              }

            }

            @Override
            public void onDataRequestFail(int errorCode, String jsonStr) {
              // Unlike UPDATA_FAIL, this path neither reopens the group nor moves the selection.
              mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
            }

          }, HttpManager.HttpMethod.POST, mUser.getAccess_token(), _cid, _page, _limit);

        } catch (Exception e) {
          mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
        }
        Looper.myLooper().quitSafely();
        Looper.loop();
      }
    };
    mThread.start();
  }

  /**
   * 获取广告方法
   * 
   * @return void
   */
  @SuppressWarnings("unused")
  private void getAdv() {
    // Shows no progress dialog and takes no paging arguments, only the access token.
    Thread mThread = new Thread() {
      public void run() {
        Looper.prepare();
        try {
          HttpManager.getDataCenter().getAdv(new IDataCenter.IDataCenterEvent() {

            @Override
            public void onDataRequestSucc(String jsonStr) {
              try {
                JSONObject result = new JSONObject(jsonStr);
                if (result.has("result") && result.getInt("code") == 200) {
                  // Each successful reply replaces the ad list instead of adding to the previous
                  // one.
                  advArray = new ArrayList<Adv>();
                  JSONArray jsonArray = result.optJSONArray("result");
                  int jsonSize = jsonArray.length();
                  for (int i = 0; i < jsonSize; i++) {
                    JSONObject json = jsonArray.optJSONObject(i);
                    Adv adv = new Adv();
                    adv.setPic_name(json.optString("pic_name"));
                    adv.setAdv_link(json.optString("adv_link"));
                    // The picture is fetched here, on the worker thread, from the pic_name value
                    // before the ad is added.
                    adv.setmBitmap(ImageUtil.getUrlBitMap(adv.getPic_name()));
                    System.out.println(adv.getPic_name());
                    advArray.add(adv);
                  }
                  mHandler.sendEmptyMessage(ADV_SUCC);
                } else {
                  mHandler.sendEmptyMessage(ADV_FAIL);
                }

              } catch (JSONException e1) {
                mHandler.sendEmptyMessage(ADV_FAIL);
              }

            }

            @Override
            public void onDataRequestFail(int errorCode, String jsonStr) {
              mHandler.sendEmptyMessage(ADV_FAIL);
            }

          }, HttpManager.HttpMethod.POST, mUser.getAccess_token());

        } catch (Exception e) {
          mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
        }
        Looper.myLooper().quitSafely();
        Looper.loop();
      }
    };
    mThread.start();
  }

  /**
   * Reads the list it is given on every call, so later changes to those items show up once the
   * views are redrawn.
   */
  class ExpandableAdapter extends BaseExpandableListAdapter {
    private ArrayList<XYZL_Item> mXYZLItemList = null;
    private LayoutInflater mInflater = null;
    private IOnChildClickListener mIOnChildClickListener = null;
    private Context mContext;
    List<List<Map<String, String>>> childs;
    List<Map<String, String>> groups;

    public ExpandableAdapter(Context context, ArrayList<XYZL_Item> _XYZLItemList,
        IOnChildClickListener _IOnChildClickListener) {
      mContext = context;
      mInflater = LayoutInflater.from(mContext);
      mXYZLItemList = _XYZLItemList;
      mIOnChildClickListener = _IOnChildClickListener;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
      return mXYZLItemList.get(groupPosition).getSubclassList().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
      // Ids are plain positions, which matches hasStableIds returning false.
      return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
        ViewGroup parent) {
      XYZL_Item.XYZL_Item_Subclass mXYZL_Item_Subclass =
          mXYZLItemList.get(groupPosition).getSubclassList().get(childPosition);
      // A new row is inflated on every call and convertView is not used, so each row's click
      // listeners hold the positions of the current call.
      final LinearLayout linearLayout =
          (LinearLayout) mInflater.inflate(R.layout.expandablelistview_child_phe, null);
      LinearLayout ll_content = (LinearLayout) linearLayout.findViewById(R.id.ll_content);
      LinearLayout ll_more = (LinearLayout) linearLayout.findViewById(R.id.ll_more);
      LinearLayout ll_line_dashed = (LinearLayout) linearLayout.findViewById(R.id.ll_line_dashed);
      TextView tv_child_title = (TextView) linearLayout.findViewById(R.id.tv_child_title);
      tv_child_title.setText(mXYZL_Item_Subclass.getTitle());
      TextView tv_child_content = (TextView) linearLayout.findViewById(R.id.tv_child_content);
      tv_child_content.setText(mXYZL_Item_Subclass.getContent());
      // The gray color is only set here, never reset, because each row is newly inflated with the
      // layout's default color.
      if (mXYZL_Item_Subclass.isIs_click()) {
        tv_child_content.setTextColor(Color.GRAY);
      }
      TextView tv_child_time = (TextView) linearLayout.findViewById(R.id.tv_child_time);
      // If the time cannot be formatted, the exception is printed and the view keeps the text from
      // the layout.
      try {
        tv_child_time.setText(DateUtils.getFormatTime(String.valueOf(mXYZL_Item_Subclass.getTime())));
      } catch (Exception e) {
        e.printStackTrace();
      }
      LinearLayout ll_image = (LinearLayout) linearLayout.findViewById(R.id.ll_image);
      ImageView imageView = (ImageView) linearLayout.findViewById(R.id.iv_child_img);
      // The URL is trimmed first, so a value made only of spaces hides the image container as an
      // empty one would.
      String imgUrl = mXYZL_Item_Subclass.getImg_url().trim();
      if (imgUrl.length() != 0) {
        AsyncImageLoader.getImageLoader().loadPortrait(mContext, imageView, imgUrl);
      } else {
        ll_image.setVisibility(View.GONE);
      }
      linearLayout.setFocusable(false);
      ll_more.setVisibility(View.GONE);
      ll_line_dashed.setVisibility(View.VISIBLE);
      // the last child of a group shows the "more" entry instead of the dashed line
      if (childPosition + 1 == getChildrenCount(groupPosition)) {
        ll_more.setVisibility(View.VISIBLE);
        ll_line_dashed.setVisibility(View.GONE);
      }
      ll_content.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // Passes the whole row so the listener can find tv_child_content in it and grey that
          // text.
          mIOnChildClickListener.OnContentChildClickListener(groupPosition, childPosition, linearLayout);
        }
      });
      ll_more.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // ll_more is visible only on a group's last child, so the childPosition sent from here
          // is the last index of that group.
          mIOnChildClickListener.OnMoreChildClickListener(groupPosition, childPosition);
        }
      });
      return linearLayout;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
      return mXYZLItemList.get(groupPosition).getSubclassList().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
      return mXYZLItemList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
      return mXYZLItemList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
      return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
      XYZL_Item mXYZL_Item = mXYZLItemList.get(groupPosition);
      RelativeLayout mRelativeLayout =
          (RelativeLayout) mInflater.inflate(R.layout.expandablelistview_group, null);
      TextView textView = (TextView) mRelativeLayout.findViewById(R.id.tv_group_tilte);
      textView.setText(mXYZL_Item.getName());
      ImageView iv_group_icon = (ImageView) mRelativeLayout.findViewById(R.id.iv_group_icon);

      // The arrow image follows the group's expanded state each time the group view is built.
      if (!isExpanded) {
        iv_group_icon.setBackgroundResource(R.drawable.btn_updown);
      } else {
        iv_group_icon.setBackgroundResource(R.drawable.btn_updown_active);
      }
      return mRelativeLayout;
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
      return true;
    }

  }
}
