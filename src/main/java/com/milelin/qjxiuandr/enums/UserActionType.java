/*
 * Maps each user action the app reports to the string code sent for it; ProfileFrag passes a
 * constant to NetInterface.userActionLog when a profile row is tapped.
 */
package com.milelin.qjxiuandr.enums;

public enum UserActionType {
    OPEN_QJX("open-qjx"),
    START_SHOOT_QJ("start-shoot-qj"),
    RESET_SHOOT_QJ("reset-shoot-qj"),
    MANUAL_END_SHOOT_QJ("manual-end-shoot-qj"),
    AUTO_END_SHOOT_QJ("auto-end-shoot-qj"),
    PROFILE_LOGIN("qjx-profile-login"),
    PROFILE_SETTING("qjx-profile-setting"),
    PROFILE_SHARE("qjx-profile-share"),
    PROFILE_CHECK_UPDATE("qjx-profile-check-update"),
    PREVIEW_SHARE("qjx-preview-share"),
    PREVIEW_FEEDBACK("qjx-preview-feedback"),
    LOCAL_GALLERY_SAVE_PHOTO("qjx-lg-save-photo"),
    LOCAL_GALLERY_SHARE("qjx-lg-share"),
    LOCAL_GALLERY_FEEDBACK("qjx-lg-feedback"),
    LOCAL_GALLERY_DELETE("qjx-lg-delete"),
    LOCAL_GALLERY_CONFIRM_DELETE("qjx-lg-confirm-delete"),
    LOCAL_GALLERY_RETRY_STITCH("qjx-lg-re-stitch"),
    LOCAL_GALLERY_MODIFY_NAME("qjx-lg-modify-name"),
    SHOOT_CAMERA_INIT("camera-init"),
    OPEN_VIDEO_LIST("open-video-list"),
    OPEN_VIDEO_DETAIL("open-video-detail"),
    VIDEO_DETAIL_DELETE("video-detail-delete"),
    VIDEO_DETAIL_SAVE_GALLERY("video-detail-gallery"),
    VIDEO_DETAIL_SHARE("video-detail-share"),
    OPEN_VIDEO_GEN("open-video-gen"),
    VIDEO_GEN_SUCCESS("video-gen-success"),
    VIDEO_GEN_FAIL("video-gen-fail")
    ;
    /**
     * The code string for the action, fixed at construction; nothing here looks a constant up from
     * its string, so a new action only needs a new constant with its code.
     */
    private final String actionType;

    UserActionType(String actionType){
        this.actionType = actionType;
    }
    public String getActionType() {
        return actionType;
    }
}
