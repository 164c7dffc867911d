/*
 * Shows a locally stored panorama in a web view by filling two asset templates and loading the
 * result. initFragment loads the LocalPanoBean named by the intent extra. rewriteXMLFile fills an
 * XML template with the image path and field-of-view limits, and rewriteHtmlFile points an HTML
 * template at that XML file, whose path becomes the page URL. If loading the bean or either
 * rewrite returns null, the activity shows an error toast with a short code and finishes. The
 * title bar's right text starts a share upload, after which the bean is reloaded and the title
 * refreshed; localBean is the state these methods share.
 */
package com.milelin.qjxiuandr.preview;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.common.base.Strings;
import com.umeng.analytics.MobclickAgent;
import com.milelin.comm.utils.FileUtil;
import com.milelin.comm.utils.PanoUtil;
import com.milelin.comm.utils.WsUtil;
import com.milelin.comm.web.BaseWebFragment;
import com.milelin.qjxiuandr.EventNotification;
import com.milelin.qjxiuandr.R;
import com.milelin.qjxiuandr.WebActivity;
import com.milelin.qjxiuandr.beans.AppData;
import com.milelin.qjxiuandr.beans.LocalPanoBean;
import com.milelin.qjxiuandr.enums.UserActionType;
import com.milelin.qjxiuandr.net.NetInterface;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Objects;
import java.util.function.Consumer;

public class PreviewActivity extends WebActivity implements View.OnClickListener {
    /**
     * Intent extra key whose string value is the panorama directory name passed to
     * LocalPanoBean.loadLocalPanoBean.
     */
    public static final String IntentParams_PanoDirName = "IntentParams_PanoDirName";
    private static final String PREVIEW_XML_FILE_NAME = "krpreview.xml";
    private static final String PREVIEW_HTML_FILE_NAME = "krpreview-show.html";
    /**
     * Set in initFragment and replaced after a successful share; onClick and panoReport
     * dereference it without a null check.
     */
    LocalPanoBean localBean;

    @Override
    public Fragment initFragment() {
        BaseWebFragment frag = new BaseWebFragment();
        frag.setWebListener(this);
        String panoDirName = getIntent().getStringExtra(IntentParams_PanoDirName);
        localBean = LocalPanoBean.loadLocalPanoBean(this, panoDirName, false);
        if (localBean == null) {
            WsUtil.toastUser(this, getString(R.string.internal_error) + "(LB)");
            finish();
            // finish() does not end this method, so the fragment is returned without an initial
            // URL.
            return frag;
        }
        // A horizontal field of view of 360 or more counts as a complete panorama, which forces
        // hfov to 360 in the generated XML.
        File xmlFile = rewriteXMLFile(localBean, localBean.getHfov() >= 360);
        if (xmlFile == null) {
            WsUtil.toastUser(this, getString(R.string.internal_error) + "(XL)");
            finish();
            return frag;
        }
        File htmlFile = rewriteHtmlFile(xmlFile);
        if (htmlFile == null) {
            WsUtil.toastUser(this, getString(R.string.internal_error) + "(HT)");
            finish();
            return frag;
        }
        // The absolute HTML path is wrapped into the URL that the web fragment loads first.
        String url = FileUtil.fileSchemaWarp(htmlFile.getAbsolutePath());
        if (!TextUtils.isEmpty(localBean.getName()))
            titleFrag.titleTextView.setText(localBean.getName());
        else
            titleFrag.titleTextView.setText(R.string.pano_pic);

        titleFrag.setRightText(getString(R.string.share));
        titleFrag.titleRightTextView.setOnClickListener(this);

        frag.setInitLoadUrl(url);
        return frag;
    }

    @Override
    public void onGetPageTitle(WebView webView, String title) {
    }

    /**
     * Returns null only when the template cannot be read; the result of writeStringToFile is not
     * inspected, so once the template is read the output file is returned.
     */
    File rewriteHtmlFile(File xmlFile) {
        File appDir = AppData.getApplicationAssetsDir(this);
        File htmlTemplateFile = new File(appDir, "krpreview-template.html");
        String htmlTemplateContent = WsUtil.readFileToString(htmlTemplateFile);
        if (htmlTemplateContent == null) {
            return null;
        }
        // Every $xml-file$ marker becomes the absolute XML path; the dollar signs are escaped
        // because replaceAll takes a regular expression.
        String replacedHtml = htmlTemplateContent.replaceAll("\\$xml-file\\$", xmlFile.getAbsolutePath());
        File out = new File(appDir, PREVIEW_HTML_FILE_NAME);
        WsUtil.writeStringToFile(replacedHtml, out);
        return out;
    }

    /**
     * Uses templatecube.xml when the bean has a cube output pattern, otherwise
     * templatecylinder.xml, and writes the result to krpreview.xml in the assets directory. A
     * stitched output file must exist even for cube output. Returns null for a null bean, a
     * missing stitch file or an unreadable template.
     */
    File rewriteXMLFile(LocalPanoBean bean, boolean completePano) {
        if (bean == null) {
            return null;
        }

        File stitchFile = bean.getExistPanoOutFile(true);
        if (stitchFile == null) {
            return null;
        }

        String cubeoutpattern = bean.getExistPanoCubeOutPattern(true);
        boolean iscube = !Strings.isNullOrEmpty(cubeoutpattern);

        File appDir = AppData.getApplicationAssetsDir(this);
        File cylinderXML = new File(appDir, "templatecylinder.xml");
        File templateXMLFile = iscube ? new File(appDir, "templatecube.xml") : cylinderXML;
        String xml = WsUtil.readFileToString(templateXMLFile);
        if (xml == null) return null;

        // Cube previews use the pattern string itself as the image path, cylinder previews use the
        // stitched file.
        String replacedXml = xml.replaceAll("\\$imagepath\\$", FileUtil.fileSchemaWarp(
                !iscube ? stitchFile.getAbsolutePath() : cubeoutpattern));
        Float vfov = bean.getVfov();
        float hfov = bean.getHfov().floatValue();
        // For a complete pano hfov becomes 360; vfov becomes 180 only for a 720 shoot, otherwise
        // it keeps the bean's value, which may be null.
        if (completePano) {
            hfov = 360;
            if (bean.is720ShootPano()) {
                vfov = 180f;
            }
        }
        replacedXml = replacedXml
                .replaceAll("\\$hfov\\$", "" + hfov)
                .replaceAll("\\$vfov\\$", vfov == null ? "" : "" + vfov);

        // Limits are half the field of view on each side of zero: hfov 360 gives -180 to 180, vfov
        // 90 gives -45 to 45. With a null vfov the vertical markers become empty strings, so the
        // hflook fallback for vflook is never written.
        float hflook = hfov / 2;
        float vflook = vfov == null ? hflook : vfov / 2;
        replacedXml = replacedXml
                .replaceAll("\\$hlookatmin\\$", "-" + hflook)
                .replaceAll("\\$hlookatmax\\$", "" + hflook)
                .replaceAll("\\$vlookatmin\\$", vfov == null ? "" : "-" + vflook)
                .replaceAll("\\$vlookatmax\\$", vfov == null ? "" : "" + vflook);
        File out = new File(appDir, PREVIEW_XML_FILE_NAME);
        WsUtil.writeStringToFile(replacedXml, out);
        return out;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the title bar's right text reacts; it logs the share action before uploading.
        if (Objects.equals(R.id.title_right_tv, id)) {
            onPreviewEvent(UserActionType.PREVIEW_SHARE);

            // The same callback fills both callback arguments of uploadAndShareLocalBean. It posts
            // a RefreshWebViewEvent and reloads the bean from disk so the title shows any new
            // name. If reloading fails, the old bean and title stay.
            Consumer<String> success = s -> {
                EventBus.getDefault().post(new EventNotification.RefreshWebViewEvent());
                LocalPanoBean newBean = LocalPanoBean.loadLocalPanoBean(PreviewActivity.this, localBean.getPanoDirName(), false);
                if (newBean != null) {
                    String name = Strings.isNullOrEmpty(newBean.getName()) ? getString(R.string.unknown_name) : newBean.getName();
                    titleFrag.titleTextView.setText(name);
                    localBean = newBean;
                }
                WsUtil.info("PreviewActivity changeSuccess send LocalPanoChangeEvent");
            };
            PanoUtil.uploadAndShareLocalBean(titleFrag.titleTextView, this, localBean
                    , null, success, success);
        }
    }

    /**
     * Logs the feedback action first, then toasts instead of opening the dialog when the bean is
     * already marked reported.
     */
    public void panoReport() {
        onPreviewEvent(UserActionType.PREVIEW_FEEDBACK);
        if (localBean.isReported()) {
            WsUtil.toastUser(this, R.string.have_reported);
        } else {
            PanoUtil.showFeedbackDlg(this, localBean, null);
        }
    }

    private void onPreviewEvent(UserActionType event) {
        NetInterface.userActionLog(this, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page start in onResume and the page end in onPause bracket the time MobclickAgent
        // records for this page.
        MobclickAgent.onPageStart("PreviewActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("PreviewActivity");
    }
}
