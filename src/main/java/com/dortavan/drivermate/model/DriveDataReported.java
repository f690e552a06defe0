/*
 * Holds one driving report as plain data: normal, light and heavy shares for fatigue and for
 * distraction, shares for four emotion states, a result per group and an overall result, a speed,
 * and cumulative counts and durations of fatigue and distraction. Every instance field is public
 * and also has a plain getter and setter, so callers may use either path. No method checks ranges,
 * keeps a group's shares consistent or derives any result from the shares; each value is exactly
 * what a caller last stored.
 */
package com.dortavan.drivermate.model;

public class DriveDataReported {
    public long id;
    public long identifySn;
    public long recordtime;
    /**
     * Kept as text next to the numeric createTime and recordtime; nothing here keeps them
     * consistent with each other.
     */
    public String createDate;
    public int normalFatigueRatio;     //正常状态占比
    public int lightFatigueRatio;      //轻度状态占比
    public int heavyFatigueRatio;      //重度状态占比
    public int fatigueOverallResult;
    public int normalDistractedRatio;     //正常状态占比
    public int lightDistractedRatio;      //轻度状态占比
    public int heavyDistractedRatio;      //重度状态占比
    public int distractedOverallResult;

    public int normalEmotionRatio;     //正常状态占比
    public int happyEmotionRatio;
    public int surpriseEmotionRatio;
    public int angryEmotionRatio;
    /**
     * These codes are static but not final, so assigning one changes it for every instance.
     * overallResult copies happystatus only when each object is built, so a later change does not
     * reach existing objects.
     */
    public static int happystatus=1;
    public static int badstatus=2;
    public static int worststatus=3;
    public int emotionOverallResult;
    /**
     * Starts as happystatus, while the per-group results start at 0.
     */
    public int overallResult=happystatus;

    /**
     * Stored as a double, while every other numeric field is an int or a long.
     */
    public double speedValue;
    public long totaltime;//累计时间
    /**
     * The Times fields are int counts and the Time fields are long durations; the names differ by
     * one letter, so check which one a caller fills.
     */
    public int totalFatigueTimes;//累计疲劳驾驶次数
    public int totalDistractionTimes;//累计注意力分散次数
    public long totalFatigueTime;//累计疲劳驾驶时间
    public long totalDistractionTime;//累计注意力分散时间
    public long createTime;
    public double getSpeedValue() {
        return speedValue;
    }

    public void setSpeedValue(double speedValue) {
        this.speedValue = speedValue;
    }




    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
    public long getIdentifySn() {
        return identifySn;
    }

    public void setIdentifySn(long sn) {
        this.identifySn = sn;
    }
    public long getRecordtime() {
        return recordtime;
    }

    public void setRecordtime(long recordtime) {
        this.recordtime = recordtime;
    }
    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }
    public int getNormalFatigueRatio() {
        return normalFatigueRatio;
    }

    /**
     * Stores the value as given; the light and heavy fatigue shares are not adjusted to match.
     */
    public void setNormalFatigueRatio(int normalFatigueRatio) {
        this.normalFatigueRatio = normalFatigueRatio;
    }

    public int getLightFatigueRatio() {
        return lightFatigueRatio;
    }

    public void setLightFatigueRatio(int lightFatigueRatio) {
        this.lightFatigueRatio = lightFatigueRatio;
    }

    public int getHeavyFatigueRatio() {
        return heavyFatigueRatio;
    }

    public void setHeavyFatigueRatio(int heavyFatigueRatio) {
        this.heavyFatigueRatio = heavyFatigueRatio;
    }

    public int getFatigueOverallResult() {
        return fatigueOverallResult;
    }

    /**
     * Setting a group result leaves overallResult unchanged; combining the groups is up to the
     * caller.
     */
    public void setFatigueOverallResult(int fatigueOverallResult) {
        this.fatigueOverallResult = fatigueOverallResult;
    }

    public int getNormalDistractedRatio() {
        return normalDistractedRatio;
    }

    /**
     * As with fatigue, there is no range check and the other two distraction shares are not
     * adjusted.
     */
    public void setNormalDistractedRatio(int normalDistractedRatio) {
        this.normalDistractedRatio = normalDistractedRatio;
    }

    public int getLightDistractedRatio() {
        return lightDistractedRatio;
    }

    public void setLightDistractedRatio(int lightDistractedRatio) {
        this.lightDistractedRatio = lightDistractedRatio;
    }

    public int getHeavyDistractedRatio() {
        return heavyDistractedRatio;
    }

    public void setHeavyDistractedRatio(int heavyDistractedRatio) {
        this.heavyDistractedRatio = heavyDistractedRatio;
    }

    public int getDistractedOverallResult() {
        return distractedOverallResult;
    }

    public void setDistractedOverallResult(int distractedOverallResult) {
        this.distractedOverallResult = distractedOverallResult;
    }

    public int getNormalEmotionRatio() {
        return normalEmotionRatio;
    }

    /**
     * Emotion has four shares rather than three, and none is adjusted when another is set.
     */
    public void setNormalEmotionRatio(int normalEmotionRatio) {
        this.normalEmotionRatio = normalEmotionRatio;
    }

    public int getHappyEmotionRatio() {
        return happyEmotionRatio;
    }

    public void setHappyEmotionRatio(int happyEmotionRatio) {
        this.happyEmotionRatio = happyEmotionRatio;
    }

    public int getSurpriseEmotionRatio() {
        return surpriseEmotionRatio;
    }

    public void setSurpriseEmotionRatio(int surpriseEmotionRatio) {
        this.surpriseEmotionRatio = surpriseEmotionRatio;
    }

    public int getAngryEmotionRatio() {
        return angryEmotionRatio;
    }

    public void setAngryEmotionRatio(int angryEmotionRatio) {
        this.angryEmotionRatio = angryEmotionRatio;
    }
    public int getEmotionOverallResult() {
        return emotionOverallResult;
    }

    public void setEmotionOverallResult(int emotionOverallResult) {
        this.emotionOverallResult = emotionOverallResult;
    }
    public int getOverallResult() {
        return overallResult;
    }

    /**
     * Replaces the happystatus default with any int, including values outside the three status
     * codes.
     */
    public void setOverallResult(int overallResult) {
        this.overallResult = overallResult;
    }
    public long getTotaltime() {
        return totaltime;
    }

    public void setTotaltime(long totaltime) {
        this.totaltime = totaltime;
    }
    public int getTotalFatigueTimes() {
        return totalFatigueTimes;
    }

    public void setTotalFatigueTimes(int totalFatigueTimes) {
        this.totalFatigueTimes = totalFatigueTimes;
    }

    public int getTotalDistractionTimes() {
        return totalDistractionTimes;
    }

    public void setTotalDistractionTimes(int totalDistractionTimes) {
        this.totalDistractionTimes = totalDistractionTimes;
    }
    public long getTotalFatigueTime() {
        return totalFatigueTime;
    }

    /**
     * Setting a duration does not touch the matching count in totalFatigueTimes.
     */
    public void setTotalFatigueTime(long totalFatigueTime) {
        this.totalFatigueTime = totalFatigueTime;
    }
    public long getTotalDistractionTime() {
        return totalDistractionTime;
    }

    public void setTotalDistractionTime(long totalDistractionTime) {
        this.totalDistractionTime = totalDistractionTime;
    }
    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
