/*
 * Lists the panoramas stored on the device and lets the user rename, share, save to the system
 * gallery, delete, preview, restitch or report each one. Loading goes through BaseListFragment
 * without a network call: initNetTask calls onEnd with an empty string at once, and
 * convertToBeanList ignores its input and reads the local list from PanoUtil. Every cell button
 * sends its clicks to this fragment's onClick, which finds the bean from the adapter position
 * stored in the view's tag. A preview opens a remote page when the bean has a server id and the
 * fetch succeeds, and otherwise opens the local preview. When the local preview returns, that one
 * bean is reloaded from disk. EventBus events either redraw one row or reload the whole list.
 */
package com.milelin.qjxiuandr.frag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestHandle;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.milelin.comm.BaseListFragment;
import com.milelin.comm.BasePageAdapter;
import com.milelin.comm.DefaultAsyncStringHandler;
import com.milelin.comm.SimpleTask;
import com.milelin.comm.dialog.DialogUtil;
import com.milelin.comm.dialog.MiddleConfirmDialog;
import com.milelin.comm.utils.BitmapUtil;
import com.milelin.comm.utils.FileUtil;
import com.milelin.comm.utils.JsonUtil;
import com.milelin.comm.utils.PanoUtil;
import com.milelin.comm.utils.WsUtil;
import com.milelin.qjxiuandr.EventNotification;
import com.milelin.qjxiuandr.JumpUtil;
import com.milelin.qjxiuandr.R;
import com.milelin.qjxiuandr.beans.AppData;
import com.milelin.qjxiuandr.beans.LocalPanoBean;
import com.milelin.qjxiuandr.beans.UserPanoContent;
import com.milelin.qjxiuandr.enums.UserActionType;
import com.milelin.qjxiuandr.net.NetInterface;
import com.milelin.qjxiuandr.net.NetResult;
import com.milelin.qjxiuandr.shoot.SticherExecutor;
import com.milelin.qjxiuandr.shoot.StitchListener;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.http.Header;

public class LocalGalleryFrag extends BaseListFragment implements View.OnClickListener, StitchListener {
    /**
     * Request code for the local preview; onActivityResult matches it to reload the bean that was
     * previewed.
     */
    private static final int REQUEST_OPEN_PREVIEW = 1002;

    /**
     * responseContent is ignored, so the empty string that initNetTask passes is enough; the list
     * is read from local storage every time.
     */
    @Override
    protected List<?> convertToBeanList(String responseContent) {
        return PanoUtil.getLocalPanoList(getContext());
    }

    @Override
    protected LocalGalleryAdapter initAdapter() {
        return new LocalGalleryAdapter();
    }

    /**
     * Makes no request: it reports an immediate end with an empty response and returns null as the
     * handle.
     */
    @Override
    protected RequestHandle initNetTask(int pageIndex) {
        onEnd("");
        return null;
    }

    /**
     * Replaces the adapter's items wholesale, stops the refresh spinner and marks loading
     * finished, then lets checkShowEmpty decide whether to show the empty view.
     */
    @Override
    protected void onBeanListGot(List list) {
        this.mSwipeRefreshLayout.setRefreshing(false);
        this.hideEmpty();
        mAdapter.setItems(list);
        mAdapter.onFinishLoading(false);
        this.checkShowEmpty(this.mAdapter);

        // Every row is redrawn because the whole item list was just replaced.
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Creates one cell per LocalPanoBean. Listeners are attached once per holder rather than on
     * each bind, because the clicked position travels in each view's tag, which is set during
     * binding.
     */
    class LocalGalleryAdapter extends BasePageAdapter<LocalPanoBean> {
        @Override
        protected RecyclerView.ViewHolder initViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(LocalGalleryFrag.this.getContext()).inflate(R.layout.local_pano_cell, parent, false);
            LocalPanoViewHolder holder = new LocalPanoViewHolder(itemView,LocalGalleryFrag.this.getActivity());
            holder.panoNameView.setOnClickListener(LocalGalleryFrag.this);
            holder.shareButton.setOnClickListener(LocalGalleryFrag.this);
            holder.saveGalleryButton.setOnClickListener(LocalGalleryFrag.this);
            holder.deleteButton.setOnClickListener(LocalGalleryFrag.this);
            holder.panoImageView.setOnClickListener(LocalGalleryFrag.this);
            holder.restitchButton.setOnClickListener(LocalGalleryFrag.this);
            holder.feedbackButton.setOnClickListener(LocalGalleryFrag.this);
            return holder;
        }

        @Override
        public void doBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Holders of any other type are left as they are.
            if (holder instanceof LocalPanoViewHolder) {
                LocalPanoViewHolder viewHolder = (LocalPanoViewHolder) holder;
                LocalPanoBean bean = (LocalPanoBean) getItemByPosition(position);
                viewHolder.setByPanoBean(LocalGalleryFrag.this.getActivity(),bean, position);
            }
        }
    }

    /**
     * Keeps the cell's views, each looked up once by id, so that binding does not search the view
     * tree again.
     */
    class LocalPanoViewHolder extends RecyclerView.ViewHolder {
        public ImageView panoImageView;
        public TextView shareButton;
        public TextView deleteButton;
        public TextView panoNameView;
        public TextView saveGalleryButton;
        public TextView restitchButton;
        public TextView feedbackButton;
        public TextView detailInfoTv;
        public TextView stitchFailTv;
        public View uploadedStatusView;

        public LocalPanoViewHolder(View itemView,Activity activity) {
            super(itemView);

            this.panoImageView = (ImageView) itemView.findViewById(R.id.localpano_imageview);
            this.shareButton = (TextView) itemView.findViewById(R.id.localpano_sharebt);
            this.deleteButton = (TextView) itemView.findViewById(R.id.localpano_deletebt);
            this.panoNameView = (TextView) itemView.findViewById(R.id.localpano_localname);
            this.saveGalleryButton = (TextView) itemView.findViewById(R.id.localpano_savebt);
            this.restitchButton = (TextView) itemView.findViewById(R.id.localpano_restitch);
            this.feedbackButton = (TextView) itemView.findViewById(R.id.localpano_feedback);
            this.detailInfoTv = (TextView) itemView.findViewById(R.id.localpano_detailinfo);
            this.stitchFailTv = (TextView) itemView.findViewById(R.id.localpano_stitchfail);
            this.uploadedStatusView = itemView.findViewById(R.id.localpano_status);
        }

        public void setByPanoBean(Activity activity,LocalPanoBean bean, int position) {
            // For a null bean the method returns at once, so the cell keeps whatever it showed
            // before.
            if (bean == null) {
                return;
            }

            // A failed stitch hides save, share and the uploaded mark and shows restitch and the
            // failure text. A successful stitch does the reverse, and it shows the uploaded mark
            // only when the bean has a remote id.
            if (bean.isStitchFail()) {
                saveGalleryButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);

                restitchButton.setVisibility(View.VISIBLE);
                stitchFailTv.setVisibility(View.VISIBLE);
                this.uploadedStatusView.setVisibility(View.GONE);
            } else {
                saveGalleryButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                restitchButton.setVisibility(View.GONE);
                stitchFailTv.setVisibility(View.GONE);

                if (bean.getRemoteId()!=null) {
                    this.uploadedStatusView.setVisibility(View.VISIBLE);
                } else {
                    this.uploadedStatusView.setVisibility(View.GONE);
                }
            }

            // The label and colour show whether feedback was already sent; onClick uses the same
            // flag to block a second report.
            if (bean.isReported()) {
                this.feedbackButton.setText(R.string.feedback_reported);
                this.feedbackButton.setTextColor(getResources().getColor(R.color.feedback_reported_color));
            } else {
                this.feedbackButton.setText(R.string.feedback_report);
                this.feedbackButton.setTextColor(getResources().getColor(R.color.feedback_report_color));
            }

            // Parts are joined with a middle dot and missing ones are left out. For example, a
            // count of 8, isRound 1 and a non-empty time give three parts, A·B·C; an empty list
            // gives empty text.
            List<String> infoList = new ArrayList<>();

            // A null or zero count adds nothing.
            if (bean.getShootCount() != null && bean.getShootCount() > 0) {
                infoList.add(String.format(getContext().getString(R.string.num_pic_tpl), bean.getShootCount()));
            }

            // Objects.equals treats a null isRound as not round, where unboxing it would throw.
            if (Objects.equals(bean.getIsRound(), 1)) {
                infoList.add(getContext().getString(R.string.round_pano));
            }
            {
                // The time part is skipped when humanTimeShow returns null or an empty string.
                String humanTime =  WsUtil.humanTimeShow(getContext(), bean.getShootEndTime());
                if (!Strings.isNullOrEmpty(humanTime)) {
                    infoList.add(humanTime);
                }
            }
            detailInfoTv.setText(String.join("·", infoList));

            if (TextUtils.isEmpty(bean.getName())) {
                panoNameView.setText(R.string.unknown_name);
            } else {
                panoNameView.setText(bean.getName());
            }
            // Each clickable view carries the adapter position as its tag, and onClick casts it
            // back to int. Any view wired to this fragment in initViewHolder must therefore get a
            // tag here.
            panoNameView.setTag(position);
            shareButton.setTag(position);
            saveGalleryButton.setTag(position);
            deleteButton.setTag(position);
            this.panoImageView.setTag(position);
            restitchButton.setTag(position);
            feedbackButton.setTag(position);

            File vrPanoThumbFile = bean.getPanoThumbFile();
            // A missing thumbnail shows load_fail, scaled to fit inside the view; tapping the
            // image can regenerate the thumbnail later.
            if (vrPanoThumbFile.exists()) {
                // Picasso gets a file-scheme URL built from the absolute path.
                String thumbFileUrl = FileUtil.fileSchemaWarp(vrPanoThumbFile.getAbsolutePath());

                Picasso.get().load(thumbFileUrl).into(this.panoImageView);
                this.panoImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                this.panoImageView.setImageResource(R.drawable.load_fail);
                this.panoImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

        }

    }

    /**
     * Called from the delete confirmation dialog. It logs the confirmation and deletes the files,
     * and shows a toast if that fails. It reloads the whole list either way, so every tag gets a
     * fresh position.
     */
    void trueDeleteLocalPanoAtIndex(int index) {
        onLocalGalleryEvent(UserActionType.LOCAL_GALLERY_CONFIRM_DELETE);
        LocalPanoBean bean = (LocalPanoBean) this.mAdapter.getItemByPosition(index);
        if (!PanoUtil.deleteLocalPano(bean)) {
            WsUtil.toastUser(getContext(), R.string.delete_pano_fail);
        }

        this.reloadData();
    }

    /**
     * Sends the action to the server through NetInterface.userActionLog. Every onClick branch
     * except the image tap logs an action first.
     */
    private void onLocalGalleryEvent(final UserActionType eventId) {
        NetInterface.userActionLog(getContext(),eventId);
    }

    /**
     * Dispatches on view id. The rename, save and share branches stop with a toast when the bean's
     * stitch failed.
     */
    @Override
    public void onClick(View view) {
        int vid = view.getId();

        if (vid == R.id.localpano_localname) {
            onLocalGalleryEvent(UserActionType.LOCAL_GALLERY_MODIFY_NAME);

            // The tag is the Integer set in setByPanoBean; the cast unboxes it.
            int posIndex = (int) view.getTag();
            LocalPanoBean bean = (LocalPanoBean) this.mAdapter.getItemByPosition(posIndex);
            if (bean.isStitchFail()) {
                WsUtil.toastUser(getContext(), getContext().getString(R.string.pano_stitch_fail));
                return;
            }

            // The consumer ignores its value and only redraws the row, so the edited bean shows.
            Consumer<String> consumer = (consumeValue -> {
                mAdapter.notifyItemChanged(posIndex);
            });
            PanoUtil.showChangeNameDescDialog(getContext(), bean, consumer);

        } else if (vid == R.id.localpano_savebt) {
            onLocalGalleryEvent(UserActionType.LOCAL_GALLERY_SAVE_PHOTO);
            int posIndex = (int) view.getTag();
            LocalPanoBean bean = (LocalPanoBean) this.mAdapter.getItemByPosition(posIndex);

            if (bean.isStitchFail()) {
                WsUtil.toastUser(getContext(), getContext().getString(R.string.pano_stitch_fail));
                return;
            }

            File panoFile = bean.getPanoFile();
            // The pano is decoded scaled down within BitmapUtil.MaxLimitLoadBitmapPixels; a null
            // result means the decode failed.
            Bitmap bitmap = BitmapUtil.getResizedImageBitmapWithLimitPixelAndOptimize(panoFile, BitmapUtil.MaxLimitLoadBitmapPixels);

            if (bitmap == null) {
                WsUtil.toastUser(getContext(), R.string.load_image_fail);
                return;
            }
            // The boolean returned by saveJpgImageToGallery decides which toast is shown.
            if (WsUtil.saveJpgImageToGallery(getContext(), bitmap, bean.getName(), panoFile)) {
                WsUtil.toastUser(getContext(), R.string.save_gallery_succ);
            } else {
                WsUtil.toastUser(getContext(), R.string.save_gallery_fail);
            }

        } else if (vid == R.id.localpano_sharebt) {
            onLocalGalleryEvent(UserActionType.LOCAL_GALLERY_SHARE);
            int posIndex = (int) view.getTag();
            LocalPanoBean bean = (LocalPanoBean) this.mAdapter.getItemByPosition(posIndex);
            if (bean.isStitchFail()) {
                WsUtil.toastUser(getContext(), getContext().getString(R.string.pano_stitch_fail));
                return;
            }
            Consumer<String> consumer = (consumeValue -> {
                mAdapter.notifyItemChanged(posIndex);
            });

            // The same consumer is passed for both callbacks, so either outcome redraws the row.
            PanoUtil.shareLocalBean(getContext(), bean, consumer, consumer);

        } else if (vid == R.id.localpano_deletebt) {
            onLocalGalleryEvent(UserActionType.LOCAL_GALLERY_DELETE);
            int posIndex = (int) view.getTag();
            // posIndex is captured at tap time, and the deletion waits for the confirm button.
            new MiddleConfirmDialog(getContext(), getContext().getString(R.string.confirm_delete_local), getContext().getString(R.string.confirm),
                    v -> trueDeleteLocalPanoAtIndex(posIndex)).show();

        } else if (vid == R.id.localpano_imageview) {
            int posIndex = (int) view.getTag();
            LocalPanoBean bean = (LocalPanoBean) this.mAdapter.getItemByPosition(posIndex);
            // A failed stitch has nothing to preview, so the tap does nothing.
            if (bean.isStitchFail()) {
                return;
            }

            // A missing thumbnail is rebuilt from the full pano before the preview opens, and the
            // row is redrawn only if that worked.
            if (!bean.getPanoThumbFile().exists() && bean.getPanoFile().exists()) {
                if (bean.generatePanoThumbFile()){
                    // success
                    mAdapter.notifyItemChanged(posIndex);
                }
            }
            openBeanPreviewActivity(bean, posIndex);
        } else if (vid == R.id.localpano_restitch) {
            onLocalGalleryEvent(UserActionType.LOCAL_GALLERY_RETRY_STITCH);
            int posIndex = (int) view.getTag();
            LocalPanoBean bean = (LocalPanoBean) this.mAdapter.getItemByPosition(posIndex);
            // Restitching starts only for a failed stitch; a successful one just gets a toast.
            if (bean.isStitchFail()) {
                restitchPano(posIndex, bean);
            } else {
                WsUtil.toastUser(getContext(), R.string.pano_stitch_successed);
            }
        } else if (vid == R.id.localpano_feedback) {
            onLocalGalleryEvent(UserActionType.LOCAL_GALLERY_FEEDBACK);
            int posIndex = (int) view.getTag();
            LocalPanoBean bean = (LocalPanoBean) this.mAdapter.getItemByPosition(posIndex);
            // An already reported bean gets a toast instead of a second dialog. After a report,
            // the row is redrawn to show the reported label.
            if (bean.isReported()) {
                WsUtil.toastUser(getContext(), R.string.have_reported);
            } else {
                PanoUtil.showFeedbackDlg(getContext(), bean, (v) -> mAdapter.notifyItemChanged(posIndex));
            }
        }
    }

    /**
     * Position of the bean last sent to openBeanPreviewActivity. It is set even when a remote page
     * opens instead, and onActivityResult reloads the row at this position.
     */
    private int previewingPos;
    private void openBeanPreviewActivity(LocalPanoBean bean, int pos) {
        // open preview, check uploaded or not. if uploaded, use online mode
        this.previewingPos = pos;

        // Only a positive remote id tries the server; a null, zero or negative id goes straight to
        // the local preview.
        if (bean.getRemoteId() != null &&  bean.getRemoteId() > 0) {
            // id!=null to get content remote
            DialogUtil.getInstant(getContext()).showWait();
            // A wait dialog covers the fetch, and both callbacks dismiss it before anything else
            // opens.
            NetInterface.panoById(getContext(),bean.getRemoteId(), new DefaultAsyncStringHandler(getContext()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    DialogUtil.getInstant(LocalGalleryFrag.this.getContext()).dismissWait();
                    Type type = new TypeToken<NetResult<UserPanoContent>>(){}.getType();
                    NetResult<UserPanoContent> netResult = (NetResult<UserPanoContent>) JsonUtil.getBeanFromJson(response, type);
                    // A null result, a missing code, a non-zero code or missing data all fall back
                    // to the local preview; for example, code 1 opens the local preview.
                    if (netResult == null || netResult.getCode() == null || netResult.getCode() != 0
                            || netResult.getData() == null) {
                        // fail
                        openLocalPreview(bean);
                    } else {
                        JumpUtil.openWebActivity(LocalGalleryFrag.this.getContext(), netResult.getData().getUrl());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                    DialogUtil.getInstant(LocalGalleryFrag.this.getContext()).dismissWait();
                    openLocalPreview(bean);
                }
            });
        } else {
            openLocalPreview(bean);
        }
    }

    private void openLocalPreview(LocalPanoBean bean) {
        // The preview is started for a result, so onActivityResult can reload the bean after the
        // preview closes.
        Intent intent = JumpUtil.getOpenPreviewWebActivityIntent(getContext(), bean.getPanoDirName());
        startActivityForResult(intent, REQUEST_OPEN_PREVIEW, null);
    }

    /**
     * Each call fetches the executor and registers this fragment as its listener again;
     * onPostExecute also goes through this method.
     */
    private SticherExecutor getSticherExecutor() {
        SticherExecutor sticherExecutor = SticherExecutor.getInstance(null, null, getContext());
        sticherExecutor.setStitchListener(this);
        return sticherExecutor;
    }

    /**
     * Type 1 gives the cube placeholder path and any other type gives the pano file. For example,
     * restitchPano passes 0, so the result is written over the pano file.
     */
    public String getOutputFile(int type, LocalPanoBean bean) {
        if (type == 1) {
            String cubeTempOutputName = bean.getCubePanoFilePlaceholderPath();
            File tempFile = new File(cubeTempOutputName);
            return tempFile.getAbsolutePath();
        } else  {
            return bean.getPanoFile().getAbsolutePath();
        }
    }

    /**
     * Feeds every .jpg in the shoot directory to the stitcher in a background task and writes the
     * pano file. On success it marks the bean stitched, saves its info and opens the preview.
     */
    private void restitchPano(final int pos, final LocalPanoBean bean) {
        final SticherExecutor executor = getSticherExecutor();
        int resolutionLimit = AppData.getAppdata(getContext()).getUserSetting().getCameraResolutionLimit();
        File shootDir = bean.getShootDir();
        // File.list returns null for a missing or unreadable directory. Both that case and a
        // single image end with a toast, and nothing starts.
        String[] names = shootDir.list((File dir, String name) -> name.endsWith(".jpg"));
        if (names == null || names.length <= 1) {
            WsUtil.toastUser(getContext(), R.string.pano_image_illegal);
            return;
        }

        // Images are added in plain string order of their file names.
        final List<String> sortedNames = Arrays.stream(names).sorted().collect(Collectors.toList());

        DialogUtil.getInstant(this.getActivity()).showWait(getContext().getString(R.string.stitching));
        // A captured horizontal field of view above 380 forces round mode (1); otherwise the
        // bean's isRound is used, with null taken as 0. For example, 390 gives 1, while 200 with
        // isRound null gives 0.
        int isRound = (bean.getCapturedHfov()!=null && bean.getCapturedHfov()>380) ? 1 : (bean.getIsRound()==null ? 0 : bean.getIsRound());

        SimpleTask simpleTask = new SimpleTask() {

            @Override
            protected String doInBackground(Integer... integers) {
                int ret;

                try {
                    for(String name: sortedNames) {
                        File imageFile = new File(shootDir, name);
                        // Each image is added with the fixed values 0.6 and 0.0 and with the
                        // user's resolution limit, which was read before the task started.
                        executor.addMat(imageFile.getAbsolutePath(), 0.6F, 0.0F,resolutionLimit);
                    }

                    String outfilename = getOutputFile(0, bean);
                    // outputToFile returns a future, and get blocks the background thread until
                    // the stitch ends. Its code is passed to onPostExecute as a string, where only
                    // "0" counts as success.
                    ret = executor.outputToFile(outfilename, isRound, 0).get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    ret = -1;
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    ret = -1;
                }
                return ""+ret;
            }

            @Override
            protected void onPostExecute(String s) {
                // The executor state is reset whatever the result, before the wait dialog closes.
                SticherExecutor sticherExecutor = LocalGalleryFrag.this.getSticherExecutor();
                sticherExecutor.resetState();
                DialogUtil.getInstant(LocalGalleryFrag.this.getActivity()).dismissWait();
                // An interrupted or failed stitch (-1) leaves the bean marked failed and opens
                // nothing.
                if (!"0".equals(s)) {
                    WsUtil.toastUser(LocalGalleryFrag.this.getContext(), R.string.stitch_failed);
                    return;
                }
                // A round pano is given 360 degrees; any other takes the angle the stitcher
                // predicts.
                double hfov = (isRound == 0) ? sticherExecutor.predictNotRoundPanoAngle() : 360;

                bean.setHfov(hfov);
                bean.generatePanoThumbFile();
                bean.setStitchSuccess(1);
                bean.savePanoInfoToFile();
                bean.setStitchSuccess(1);

                // The row is redrawn, then the preview opens, which sets previewingPos to this
                // position.
                LocalGalleryFrag.this.mAdapter.notifyItemChanged(pos);
                LocalGalleryFrag.this.openBeanPreviewActivity(bean, pos);
            }

        };
        simpleTask.execute(0);
    }

    /**
     * Progress is not shown; the wait dialog keeps only the stitching text.
     */
    @Override
    public void onStitchProgress(int progress) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the local-preview request is handled. The bean is reloaded from its directory and
        // replaces the list entry in place, then that single row is redrawn.
        if (Objects.equals(requestCode, REQUEST_OPEN_PREVIEW)){
            LocalPanoBean oriBean =(LocalPanoBean) this.mAdapter.getItemByPosition(previewingPos);
            // If no bean is found at previewingPos, nothing is replaced.
            if (oriBean != null) {
                LocalPanoBean newBean = LocalPanoBean.loadLocalPanoBean(getContext(),oriBean.getPanoDirName(), true);
                mAdapter.getItems().set(previewingPos, newBean);
                mAdapter.notifyItemChanged(previewingPos);
            }
        }
    }

    /**
     * Returns 100000 as the page size; convertToBeanList loads the local list whole, not page by
     * page.
     */
    @Override
    protected int getSizeInPage() {
        return 100000;
    }

    @Override
    protected boolean isSwipeRefreshLayoutEnabled() {
        return true;
    }

    /**
     * A load from disk is always reported as successful.
     */
    @Override
    protected boolean isDataGotSucc() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts the analytics page timing, which onPause ends under the same page name.
        MobclickAgent.onPageStart("LocalGalleryFrag");

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("LocalGalleryFrag");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret=super.onCreateView(inflater,container,savedInstanceState);
        // Paired with unregister in onDestroy. A view recreated without onDestroy finds it
        // registered already.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return ret;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Delivered on the main thread, where adapter calls belong. It finds the changed pano by
     * directory name and redraws only that row; if the pano is not in the list, it reloads
     * everything.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onMessageEvent(EventNotification.LocalPanoChangeEvent changeEvent) {
        WsUtil.info("LocalGallery onMessageEvent");

        List list = mAdapter.getItems();
        for (int i = 0; i < list.size(); ++i) {
            LocalPanoBean bean = (LocalPanoBean) list.get(i);
            if (Objects.equals(changeEvent.getPanoDirName(), bean.getPanoDirName())) {
                // the item
                WsUtil.info("LocalGallery onMessageEvent pos " + i);
                mAdapter.notifyItemChanged(i);
                return;
            }
        }
        // not in the list, reload everything
        reloadData();
    }

    /**
     * Any change to user content reloads the whole list from disk.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onUserContentChangeEvent(EventNotification.UserContentChangeEvent event) {
        reloadData();
    }
}
