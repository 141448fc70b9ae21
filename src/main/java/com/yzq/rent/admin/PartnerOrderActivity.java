/*
 * Shows partner orders as four swipeable tabs, one for each status. An IndicatorViewPager links
 * the fixed tab strip to the SViewPager. Its adapter builds one OrderListFragment per tab and
 * passes that tab's title and index as arguments, so each fragment can tell which status it shows.
 * initData is empty because every list loads inside its own fragment.
 */
package com.yzq.rent.admin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.shizhefei.view.indicator.FixedIndicatorView;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.slidebar.ColorBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;
import com.shizhefei.view.viewpager.SViewPager;
import com.yzq.rent.R;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.fragment.OrderListFragment;

public class PartnerOrderActivity extends PureActivity {
    private ImageView backView;

    private IndicatorViewPager tabIndicatorPager;
    private FixedIndicatorView fixedIndicatorView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_partner_order;
    }

    @Override
    public void initViews() {
        backView = findView(R.id.back_iv);
        SViewPager viewPagerView = (SViewPager) findViewById(R.id.tab_viewPager);
        fixedIndicatorView = (FixedIndicatorView) findViewById(R.id.tab_indicator);

        // The transition listener fades tab text between the two colours as pages are swiped.
        fixedIndicatorView.setOnTransitionListener(new OnTransitionTextListener()
                .setColor(getResources().getColor(R.color.colorBlack), getResources().getColor(R.color.colorDark)));

        // The sliding underline is 8 high and 160 wide, in the dark colour.
        ColorBar indicatorColorScrollBar = new ColorBar(getApplicationContext(), getResources().getColor(R.color.colorDark), 8);
        indicatorColorScrollBar.setWidth(160);
        fixedIndicatorView.setScrollBar(indicatorColorScrollBar);

        tabIndicatorPager = new IndicatorViewPager(fixedIndicatorView, viewPagerView);
        tabIndicatorPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        viewPagerView.setCanScroll(true);
        // With four pages, an offscreen limit of 3 keeps every tab's page alive from any position,
        // so switching tabs does not rebuild pages.
        viewPagerView.setOffscreenPageLimit(3);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PartnerOrderActivity.this.finish();
            }
        });
    }

    private class TabPagerAdapter extends IndicatorViewPager.IndicatorFragmentPagerAdapter {
        /**
         * The array order fixes each tab's index, from 0 for all orders to 3 for expired, and the
         * tab count comes from its length.
         */
        private String[] titles = new String[]{"全部", "待付款", "已付款", "已失效"};
        private LayoutInflater inflater;

        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            inflater = LayoutInflater.from(PartnerOrderActivity.this.getApplicationContext());
        }

        /** 最多有多少个切换页面 */
        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public View getViewForTab(int position, View convertView, ViewGroup container) {
            // Each tab view is inflated once and then reused when convertView is passed back; only
            // its text is set again.
            TextView textView = (TextView) convertView;
            if (convertView == null) {
                textView = (TextView) inflater.inflate(R.layout.tab_repair_content, container, false);
            }
            textView.setText(titles[position]);
            return textView;
        }

        @Override
        public Fragment getFragmentForPage(int position) {
            return createFragment(position);
        }

        /**
         * Each call returns a new fragment; the bundle gives it the title under TAB_NAME_KEY and
         * the position under INDEX_KEY.
         */
        public OrderListFragment createFragment(int position) {
            OrderListFragment fragment = new OrderListFragment();
            Bundle bundle = new Bundle();
            bundle.putString(OrderListFragment.TAB_NAME_KEY, titles[position]);
            bundle.putInt(OrderListFragment.INDEX_KEY, position);
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
