/*
 * Base fragment that shows a paged vertical list of items in a RecyclerView, with pull-to-refresh
 * and a placeholder for empty or failed results. initViews wires the adapter, the paging and retry
 * listeners and the swipe layout, then posts a delayed message so the first page is requested soon
 * after the views exist. requestData cancels any pending handle and asks the subclass for a new
 * request through initNetTask, using the current item count as the offset. onEnd parses the
 * response text in a background task through convertToBeanList, and onBeanListGot appends the
 * result and decides whether paging continues; a failed parse also ends paging.
 */
package com.milelin.comm;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.milelin.comm.dialog.DialogUtil;
import com.milelin.qjxiuandr.R;

import java.util.List;

public abstract class BaseListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {


    /**
     * Milliseconds to wait after initViews before the first automatic request is sent.
     */
    private static final long FIRST_INIT_DELAY = 50;

    private static final int MSG_REQUEST_DATA = 1;

    protected RecyclerView mViewList;

    protected SwipeRefreshLayout mSwipeRefreshLayout;

    protected BasePageAdapter mAdapter;

    private View mEmptyTips;
    private TextView mEmptyTipImg;
    /**
     * Handle of the pending request; it is cancelled before a new one starts and on destroy, and
     * cleared in onBeanListGot.
     */
    private RequestHandle mConnectTask;

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the fragment.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_REQUEST_DATA) {
                mSwipeRefreshLayout.setRefreshing(true);
                // The offset is the number of items already held, e.g. 0 on first load or 15 after
                // one 15-item page.
                requestData(mAdapter.getItems() == null ? 0 : mAdapter.getItems().size(), false);
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.refresh_recycleview, container, false);
        initViews(rootView);
        return rootView;
    }


    protected void initViews(View rootView) {
        mViewList = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        mViewList.setLayoutManager(initLayoutManager());
        // The adapter must exist here, before init, before the paging listener is attached and
        // before setAdapter.
        mAdapter = initAdapter();
        mAdapter.init(mViewList);
        mViewList.setItemAnimator(new DefaultItemAnimator());

        RecyclerView.ItemDecoration newItemDecoration = getItemDecoration();
        if (newItemDecoration != null) {
            mViewList.addItemDecoration(newItemDecoration);
        }

        mEmptyTips = rootView.findViewById(R.id.empty_propt);
        mEmptyTipImg = (TextView) rootView.findViewById(R.id.empty_propt_img);
        // Tapping the placeholder retries from offset 0 and shows the refresh spinner.
        mEmptyTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                mSwipeRefreshLayout.setRefreshing(true);
                requestData(0, false);
            }
        });

        // Called by the adapter when it needs the next page; if the adapter reports no more items,
        // loading is closed without allowing a retry.
        mAdapter.setPagingableListener(new BasePageAdapter.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                if (mAdapter.hasMoreItems()) {
                    BaseListFragment.this.requestData(mAdapter.getItems() == null ? 0 : mAdapter.getItems().size(), false);
                } else {
                    mAdapter.onFinishLoading(false);
                }
            }
        });

        // The handler and click listener above read mSwipeRefreshLayout only when they fire, after
        // this assignment.
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_widget);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mSwipeRefreshLayout.setEnabled(isSwipeRefreshLayoutEnabled());

        mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_refrsh_color1,
                R.color.swipe_refrsh_color2,
                R.color.swipe_refrsh_color3,
                R.color.swipe_refrsh_color4);

        mViewList.setAdapter(mAdapter);

        // Deferred so the first request runs after onCreateView has returned the root view.
        mHandler.sendEmptyMessageDelayed(MSG_REQUEST_DATA, FIRST_INIT_DELAY);

    }

    public void showEmpty() {
        mViewList.setVisibility(View.GONE);
        // The default isDataGotSucc returns false, so the error text is shown unless a subclass
        // overrides it.
        if (isDataGotSucc()) {
            mEmptyTipImg.setText(R.string.no_data);
        } else {
            mEmptyTipImg.setText(R.string.error_unknown);
        }
        mEmptyTips.setVisibility(View.VISIBLE);
    }

    public void hideEmpty() {
        mViewList.setVisibility(View.VISIBLE);
        mEmptyTips.setVisibility(View.INVISIBLE);
    }


    /**
     * Only one request is kept at a time; a wait dialog shown here is dismissed in onBeanListGot.
     */
    protected void requestData(int start, boolean showDialog) {
        if (mConnectTask != null) {
            mConnectTask.cancel(true);
        }

        mConnectTask = initNetTask(start);
        hideEmpty();
        if (showDialog) {
            DialogUtil.getInstant(mViewList.getContext()).showWait();
        }
    }


    protected RecyclerView.LayoutManager initLayoutManager() {
        // Uses the RecyclerView's context, so mViewList must be assigned before this is called, as
        // initViews does.
        LinearLayoutManager manager = new LinearLayoutManager(mViewList.getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        return manager;
    }

    /**
     * Subclasses may return null, in which case initViews adds no decoration.
     */
    public RecyclerView.ItemDecoration getItemDecoration() {
        return new DividerItemDecoration(mViewList.getContext(), 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mConnectTask != null) {
            mConnectTask.cancel(true);
        }
    }

    @Override
    public void onRefresh() {
        reloadData();
    }

    /**
     * 下拉刷新
     */
    public void reloadData() {
        // Items are cleared first so that the offset-0 result replaces the list instead of being
        // appended to it.
        if (mAdapter != null) {
            mAdapter.clearData();
        }
        requestData(0, false);
    }

    public void reloadWithUi() {
        // Guards against reloading through a view that has no context.
        if (mViewList.getContext() != null) {
            mSwipeRefreshLayout.setRefreshing(true);
            reloadData();
        }
    }

    public void onEnd(final String endTxt) {
        // A null text is passed on as an empty string so that params[0].toString() in the task
        // does not fail.
        new GetBeanListTask().execute(endTxt == null ? "" : endTxt);
    }

    /**
     * Protected so subclasses can change how results are merged; it runs on the main thread after
     * parsing.
     */
    @SuppressWarnings("unchecked")
    protected void onBeanListGot(List list) {
        mConnectTask = null;
        DialogUtil.getInstant(mViewList.getContext()).dismissWait();
        mSwipeRefreshLayout.setRefreshing(false);

        hideEmpty();

        // When the adapter holds no list, the parsed list becomes its list, and it may be null if
        // parsing failed; a null result adds nothing to an existing list.
        List beanList = mAdapter.getItems();
        if (beanList == null) {
            beanList = list;
        } else if (list != null) {
            beanList.addAll(list);
        }
        mAdapter.setItems(beanList);

        // A null result counts like a short page and stops paging, e.g. with a page size of 15,
        // either null or 9 items closes loading, while 15 items lets it continue.
        if (list == null || list.size() < getSizeInPage()) {
            mAdapter.onFinishLoading(false);//不允许重试，一遍取完.后面不会再拉取数据
        } else {
            mAdapter.onFinishLoading(true);
        }

        // The placeholder appears only if no items are held after merging.
        checkShowEmpty(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 检查是否显示为空
     */
    protected void checkShowEmpty(BasePageAdapter items) {
        List beanList = items.getItems();
        if (beanList == null || beanList.size() == 0) {
            showEmpty();
        }
    }

    protected abstract int getSizeInPage();

    protected abstract BasePageAdapter initAdapter();

    protected abstract RequestHandle initNetTask(int start);

    protected abstract List<?> convertToBeanList(String beanData);

    /**
     * Parsing runs in doInBackground off the main thread, and the result comes back to
     * onPostExecute on the main thread.
     */
    private class GetBeanListTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return convertToBeanList(params[0].toString());
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            onBeanListGot(result == null ? null : (List<BaseBean>) result);
        }
    }

    protected boolean isDataGotSucc() {
        return false;
    }

    /**
     * 是否启用下拉刷新功能
     */
    protected abstract boolean isSwipeRefreshLayoutEnabled();
}
