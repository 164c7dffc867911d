package com.milelin.qjxiuandr;

/**
 * Events posted on the default EventBus.
 */
public class EventNotification {

    /** The login state or the user's data changed. */
    public static class UserInfoChangeEvent {
    }

    /** Web pages should reload, e.g. after the local panos changed. */
    public static class RefreshWebViewEvent {
    }

    /** The tab bar's badges should be refreshed. */
    public static class TabbarBadgeChangeEvent {
    }
}
