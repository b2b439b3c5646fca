/*
 * Holds one scanned barcode with a numeric id and a millisecond timestamp; TetherClicker builds
 * these from device records with id -1, and equals compares id, barcode text and timestamp.
 */
package com.calrotor.reupensapp;

public class ClickerBarcode {

    private int id;
    private String barcode;
    private long timestamp;

    public ClickerBarcode() {
    }

    public ClickerBarcode(int id, String barcode, long timestamp) {
        this.id = id;
        this.barcode = barcode;
        this.timestamp = timestamp;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * A string that does not parse as a long, null included, leaves timestamp at 0, so "abc" gives
     * 0 while "1500" gives 1500.
     */
    public void setTimestamp(String timestamp) {
        try {
            this.timestamp = Long.parseLong(timestamp);
        }
        catch (Exception e) {
            this.timestamp = 0;
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getBarcode() {

        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null)
            return false;
        if (other instanceof ClickerBarcode) {
            ClickerBarcode rhs = (ClickerBarcode)other;
            if (this.getId() != rhs.getId())
                return false;
            // A null barcode on this object makes equals return false, even when the other
            // object's barcode is also null.
            if (this.getBarcode() == null || !this.getBarcode().equals(rhs.getBarcode()))
                return false;
            if (this.getTimestamp() != rhs.getTimestamp())
                return false;
        }
        return true;
    }
}
