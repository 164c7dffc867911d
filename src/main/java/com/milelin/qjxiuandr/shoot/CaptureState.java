package com.milelin.qjxiuandr.shoot;

/**
 * Steps of Camera2ShootView's still capture: preview, waiting for the focus lock, waiting for the
 * exposure precapture to start and to end, and the picture taken.
 */
public enum CaptureState {
    STATE_PREVIEW,
    STATE_WAITING_LOCK,
    STATE_WAITING_PRECAPTURE,
    STATE_WAITING_NON_PRECAPTURE,
    STATE_PICTURE_TAKEN
}
