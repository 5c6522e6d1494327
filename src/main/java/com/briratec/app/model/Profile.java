package com.briratec.app.model;

import java.io.Serializable;

/**
 * Body profile of a user, always kept metric: height and stride in centimetres, weight in
 * kilograms. units only says how to show them (0 metric, 1 imperial). gender is 1 for female and
 * 2 for male; birthday is "yyyy-MM-dd".
 */
public class Profile implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Stride length as a share of height, the usual walking estimate. */
    static final double STRIDE_PER_HEIGHT = 0.415;

    private String birthday;
    private int gender;
    private double height;
    private double weight;
    private double strideLength;
    private int units;

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public double getHeight() {
        return height;
    }

    /**
     * A new height also resets the stride length to the estimate for that height; a stride set
     * afterwards replaces the estimate.
     */
    public void setHeight(double height) {
        this.height = height;
        // 180 cm gives a 74.7 cm stride. Set the height before the stride, or this overwrites it.
        this.strideLength = height * STRIDE_PER_HEIGHT;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getStrideLength() {
        return strideLength;
    }

    public void setStrideLength(double strideLength) {
        // Kept until the next setHeight.
        this.strideLength = strideLength;
    }

    public int getUnits() {
        return units;
    }

    public void setUnits(int units) {
        // Anything but 0 counts as imperial in getConvertedGoalDistance, and as not metric in
        // User's SDK profile.
        this.units = units;
    }

    @Override
    public String toString() {
        return "Profile{birthday=" + birthday + ", gender=" + gender + ", height=" + height + ", weight=" + weight
                + ", stride=" + strideLength + ", units=" + units + "}";
    }
}
