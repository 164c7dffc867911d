/*
 * Getter and setter holder for one panorama entry, combining the local folder name, display
 * fields, a map position, and shooting and upload state. No method does more than read or write
 * its own field. Every field except resolutionLevel is boxed, so an unset value reads as null
 * rather than zero. Callers that unbox getShootCount, getIsRound or the other Integer getters must
 * handle that null case. resolutionLevel is a primitive int and reads 0 until it is set.
 */
package com.milelin.qjxiuandr.beans;

public class LocalWebPanoBean {
    private String panoDirName;
    private String name;
    private String imageUrl;
    /**
     * Stored as Float, which gives single precision, roughly seven significant digits, for both
     * coordinates.
     */
    private Float longitude;
    private Float latitude;
    private Float hfov;
    private Integer remoteId;
    private Integer shootCount;
    /**
     * Integer flags such as stitchSuccess, isRound, reported and is720 accept any integer value
     * and null; nothing here limits them to two states.
     */
    private Integer stitchSuccess;
    /**
     * Boxed Long, so a missing end time is null, not 0.
     */
    private Long shootEndTime;
    private Integer isRound;
    private Integer reported;
    private String panoDesc;
    private Integer is720;
    private int resolutionLevel;

    public String getPanoDirName() {
        return panoDirName;
    }

    public void setPanoDirName(String panoDirName) {
        this.panoDirName = panoDirName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Float getLongitude() {
        return longitude;
    }

    public void setLongitude(Float longitude) {
        this.longitude = longitude;
    }

    public Float getLatitude() {
        return latitude;
    }

    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    public Float getHfov() {
        return hfov;
    }

    public void setHfov(Float hfov) {
        this.hfov = hfov;
    }

    public Integer getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(Integer remoteId) {
        this.remoteId = remoteId;
    }

    public Integer getShootCount() {
        return shootCount;
    }

    public void setShootCount(Integer shootCount) {
        this.shootCount = shootCount;
    }

    public Integer getStitchSuccess() {
        return stitchSuccess;
    }

    public void setStitchSuccess(Integer stitchSuccess) {
        this.stitchSuccess = stitchSuccess;
    }

    public Long getShootEndTime() {
        return shootEndTime;
    }

    public void setShootEndTime(Long shootEndTime) {
        this.shootEndTime = shootEndTime;
    }

    public Integer getIsRound() {
        return isRound;
    }

    public void setIsRound(Integer isRound) {
        this.isRound = isRound;
    }

    public Integer getReported() {
        return reported;
    }

    public void setReported(Integer reported) {
        this.reported = reported;
    }

    public String getPanoDesc() {
        return panoDesc;
    }

    public void setPanoDesc(String panoDesc) {
        this.panoDesc = panoDesc;
    }

    public int getResolutionLevel() {
        return resolutionLevel;
    }

    public void setResolutionLevel(int resolutionLevel) {
        this.resolutionLevel = resolutionLevel;
    }

    public Integer getIs720() {
        return is720;
    }

    public void setIs720(Integer is720) {
        this.is720 = is720;
    }
}
