package com.dortavan.drivermate.model;

/**
 * A face box reported by the camera: top-left (x1, y1) and bottom-right (x2, y2).
 */
public class Position {
    public int x1;
    public int y1;
    public int x2;
    public int y2;

    public Position(int x1, int y1, int x2, int y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }
}
