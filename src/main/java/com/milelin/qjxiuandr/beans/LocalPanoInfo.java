/*
 * Carries one panorama's metadata in a form Gson can write: name, camera and device info, field of
 * view, location, version, remote id, shot count, 0/1 flags held as Integer so that null can mean
 * unset, and two lists of per-shot orientation and gravity. getJsonString serializes the runtime
 * object, so a LocalPanoBean's own fields are included. getUploadParamMap copies only the upload
 * fields that are present into strings, and each addShootImageSensorInfo call appends one entry to
 * both per-shot lists.
 */
package com.milelin.qjxiuandr.beans;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地全景模型类（轻量化）
 * 修改类时注意同时修正 LocalPanoBean类
 *
 */
public class LocalPanoInfo implements Serializable {

    /**
     * CUR_PANO_VERSION takes this value, and createLocalPanoBean stamps it on new beans.
     */
    public static int PANO_VERSION_SENSOR_MESH = 100;

    /** 当前版本号*/
    public static int CUR_PANO_VERSION = PANO_VERSION_SENSOR_MESH;

    /**
     * Resolution codes read by LocalPanoBean's file getters: HIGH picks the _hd files and any
     * other value the normal ones.
     */
    public static int PANO_RESOLUTION_HIGH = 1;
    public static int PANO_RESOLUTION_NORMAL = 0;
    public static int OLD_PANO_RESOLUTION = 1001;


    private String name;
    private ShootCameraInfo shootCameraInfo;

    private List<CameraIdInfo> cameraIdInfoList;

    private Float hfov;
    private Float vfov;

    private Float longitude;
    private Float latitude;

    private Integer panoVersion;

    private Integer remoteId;

    /**
     * Primitive, so it reads 0 until set rather than null.
     */
    private float shootRotateStandardDegree;

    private Integer shootCount;

    /** 1 - 拼合成功，0 - 未拼合*/
    private Integer stitchSuccess;

    /** 拍摄结束时间*/
    private Long shootEndTime;

    /**是否为圆形*/
    private Integer isRound;

    private ShootDeviceInfo deviceInfo;

    /**
     * Compared with 1 by LocalPanoBean.isReported; null or any other value counts as not reported.
     */
    private Integer reported;

    /** 0 - 普通， 1-720*/
    private Integer is720Mode = 0;

    /**
     * Per-shot lists filled in step by addShootImageSensorInfo; each is created on the first add,
     * so both stay null until a shot is added.
     */
    private List<PanoPos> panoPos;
    private List<PanoPos> panoGravity;

    public LocalPanoInfo() {
        super();
    }

    public Float getVfov() {
        return vfov;
    }

    public void setVfov(Float vfov) {
        this.vfov = vfov;
    }

    public Integer getPanoVersion() {
        return panoVersion;
    }

    public void setPanoVersion(Integer panoVersion) {
        this.panoVersion = panoVersion;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    /**
     * Gson serializes the runtime class, so on a LocalPanoBean it also writes that subclass's
     * fields; a new Gson is built on each call.
     */
    public String getJsonString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * 提取上传参数
     */
    public Map<String, String> getUploadParamMap(){
        // name is put even when null; coordinates go in only as a pair, so a longitude with a null
        // latitude sends neither; values become text via String.valueOf, e.g. 30.5f becomes
        // "30.5".
        Map<String, String> map = new HashMap<>();
        map.put("name", getName());
        if(getLongitude() != null && getLatitude() != null) {
            map.put("longitude", String.valueOf(getLongitude()));
            map.put("latitude", String.valueOf(getLatitude()));
        }
        if(getHfov() != null)
            map.put("hfov", String.valueOf(getHfov()));
        if(getShootCount() != null)
            map.put("shootCount", String.valueOf(getShootCount()));
        return map;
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

    /**
     * Creates the list on first use, then appends.
     */
    private void addPanoPos(float yaw, float roll, float pitch) {
        if(panoPos == null) {
            panoPos = new ArrayList<>();
        }
        panoPos.add(PanoPos.fromXYZ(yaw, roll, pitch));
    }

    private void addPanoGravity(float owX, float owY, float owZ) {
        if(panoGravity == null) {
            panoGravity = new ArrayList<>();
        }
        panoGravity.add(PanoPos.fromXYZ(owX, owY, owZ));
    }

    public void addShootImageSensorInfo(LocalShootSensorInfo sensorInfo) {

        // A null record leaves both lists unchanged.
        if(sensorInfo == null)
            return;

        // Elements 0, 1 and 2 of the captured rotation become yaw, roll and pitch, and the
        // gravity's first three become x, y and z; either array being null or shorter than three
        // throws.
        addPanoPos(sensorInfo.getCapturedRotation()[0],sensorInfo.getCapturedRotation()[1],sensorInfo.getCapturedRotation()[2]);
        addPanoGravity(sensorInfo.getCapturedGravity()[0],sensorInfo.getCapturedGravity()[1],sensorInfo.getCapturedGravity()[2]);
    }

    public ShootCameraInfo getShootCameraInfo() {
        return shootCameraInfo;
    }

    public void setShootCameraInfo(ShootCameraInfo shootCameraInfo) {
        this.shootCameraInfo = shootCameraInfo;
    }

    public ShootDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(ShootDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public List<CameraIdInfo> getCameraIdInfoList() {
        return cameraIdInfoList;
    }

    public void setCameraIdInfoList(List<CameraIdInfo> cameraIdInfoList) {
        this.cameraIdInfoList = cameraIdInfoList;
    }

    public float getShootRotateStandardDegree() {
        return shootRotateStandardDegree;
    }

    public void setShootRotateStandardDegree(float shootRotateStandardDegree) {
        this.shootRotateStandardDegree = shootRotateStandardDegree;
    }

    public List<PanoPos> getPanoPos() {
        return panoPos;
    }

    public void setPanoPos(List<PanoPos> panoPos) {
        this.panoPos = panoPos;
    }

    public List<PanoPos> getPanoGravity() {
        return panoGravity;
    }

    public void setPanoGravity(List<PanoPos> panoGravity) {
        this.panoGravity = panoGravity;
    }

    public Integer getIs720Mode() {
        return is720Mode;
    }

    public void setIs720Mode(Integer is720Mode) {
        this.is720Mode = is720Mode;
    }
}
