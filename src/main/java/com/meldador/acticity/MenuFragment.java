/*
 * Builds a side menu of ten sections, each with a title, an icon and the Intent of the activity it
 * opens, and shows them in a ListView through MainListViewAdapter. The context is taken from the
 * host activity in onCreate, before onCreateView builds the list, since the Intents need it. A tap
 * starts the Intent stored in the tapped entry.
 */
package com.meldador.acticity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meldador.R;
import com.meldador.adaper.MainListViewAdapter;
import com.meldador.mode.MainLogo;

import java.util.ArrayList;

public class MenuFragment extends Fragment implements AdapterView.OnItemClickListener{
	
	private Context mContext = null;
	
	private ListView lv_logo = null;
	
	private MainListViewAdapter mMainListViewAdapter=null;
	private ArrayList<MainLogo>  mLogoList = null;
	
	private Intent mIntent = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_fragment, null);
		
		// A fresh list is made each time the view is created, so a recreated view holds ten
		// entries rather than adding to the old ones.
		mLogoList = new ArrayList<MainLogo>();
		initData();
		
		lv_logo = (ListView) view.findViewById(R.id.lv_logo);
		mMainListViewAdapter = new MainListViewAdapter(mContext, mLogoList);
		lv_logo.setAdapter(mMainListViewAdapter);
		lv_logo.setOnItemClickListener(this);

		return view;
	
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * titles, imgId and intents are parallel by index, and the loop below reads ten of each.
	 * imgId lists ico08 twice, so all three arrays still hold ten entries.
	 */
	private void initData(){
		String[] titles ={"兴证专栏","多空理由","私募天地","交易策略","图解行情","机构观点","专家看市","市场动态","公司动态","交易感想"};
		int[] imgId = new int[]{R.drawable.ico01,
				R.drawable.ico02,R.drawable.ico03,R.drawable.ico04,R.drawable.ico05,
				R.drawable.ico06,R.drawable.ico07,R.drawable.ico08,R.drawable.ico08,R.drawable.ico09};
		
		Intent[] intents = new Intent[] {
				new Intent(mContext, XingYeSpecialColumnActivity.class),//兴证专栏
				new Intent(mContext, LongShortReasonActivity.class),//多空理由
				new Intent(mContext, PrivateHeavenEarthActivity.class),//私募天地
				new Intent(mContext, TradingStrategyPoolActivity.class),//策略池
				new Intent(mContext, GraphicQuotesActivity.class),//图解行情
				new Intent(mContext, AgencyActivity.class),//机构
				new Intent(mContext, ExpertsSeeCityActivity.class),//专家看市
				new Intent(mContext, MarketDynamicsActivity.class), //市场动态
				new Intent(mContext, CompanyNewsActivity.class), //公司动态
				new Intent(mContext, TransactionFeelingsActivity.class)//交易感想
				};
				
		for (int i = 0; i < 10; i++) {
			MainLogo m = new MainLogo();
			
			m.setName(titles[i]);
			m.setImg_id(imgId[i]);
			m.setmIntent(intents[i]);
			mLogoList.add(m);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions follow the order in which initData added the entries, so position 7 opens
		// MarketDynamicsActivity; the same Intent object is reused on every tap.
		mIntent = mLogoList.get(position).getmIntent();
		
		startActivity(mIntent);
	}
}
