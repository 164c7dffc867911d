/*
 * Turns the stored camera-resolution setting and the caller's VIP flag into a StitchConfig,
 * picking one of two fixed presets that set pixel caps for 360 and 720 stitching plus a resolution
 * tag.
 */
package com.milelin.comm.utils;

import android.content.Context;

import com.milelin.qjxiuandr.R;
import com.milelin.qjxiuandr.beans.AppData;
import com.milelin.qjxiuandr.beans.LocalPanoInfo;
import com.milelin.qjxiuandr.beans.UserSetting;
import com.milelin.qjxiuandr.shoot.StitchConfig;

import java.util.Objects;

public class ConfigUtil {

    /**
     * Caps are pixel counts, not dimensions: the high 360 cap is 1920*1080 = 2,073,600 pixels and
     * the normal 720 cap is 396*396 = 156,816.
     */
    private final static int HIGH_STITCH_360_IMAGE_MAX_PIXEL = 1920*1080;
    private final static int HIGH_STITCH_720_IMAGE_MAX_PIXEL = 1280*720;
    private final static int NORMAL_STITCH_360_IMAGE_MAX_PIXEL = 960*240;
    private final static int NORMAL_STITCH_720_IMAGE_MAX_PIXEL = 396 * 396;

    /**
     * Setting 1 gives the high preset only when defIsVip is true, otherwise it toasts the user and
     * falls back to normal; 2 always gives normal; any other value, including a null that
     * Objects.equals tolerates, follows the VIP flag.
     */
    public static StitchConfig getStitchConfigFromUserSetting(Context context, boolean defIsVip) {
        UserSetting s =  AppData.getAppdata(context).getUserSetting();
        if (Objects.equals(s.getCameraResolution(), 1)) {
            if (! defIsVip) {
                WsUtil.toastUser(context, R.string.set_resolution_not_get_vip);
                return getNormaLResolutionStitchConfig();
            } else {
                return getHighResolutionStitchConfig();
            }
        } else if (Objects.equals(s.getCameraResolution(), 2)) {
            return getNormaLResolutionStitchConfig();
        } else {
            if (defIsVip) {
                return getHighResolutionStitchConfig();
            } else {
                return getNormaLResolutionStitchConfig();
            }
        }
    }
    public  static StitchConfig getHighResolutionStitchConfig() {
        // A new instance is built on each call, so a caller can change its fields without
        // affecting other callers.
        StitchConfig r = new StitchConfig();
        r.pano360ImageMaxPixel = HIGH_STITCH_360_IMAGE_MAX_PIXEL;
        r.pano720ImageMaxPixel = HIGH_STITCH_720_IMAGE_MAX_PIXEL;
        r.resolution = LocalPanoInfo.PANO_RESOLUTION_HIGH;
        return r;
    }

    public static StitchConfig getNormaLResolutionStitchConfig() {
        StitchConfig r = new StitchConfig();
        r.pano360ImageMaxPixel = NORMAL_STITCH_360_IMAGE_MAX_PIXEL;
        r.pano720ImageMaxPixel = NORMAL_STITCH_720_IMAGE_MAX_PIXEL;
        r.resolution = LocalPanoInfo.PANO_RESOLUTION_NORMAL;
        return r;
    }

}
