/*
 * Holds a pair of indices, modeIdx and arrIndx, that sort by modeIdx alone.
 */
package com.welritro;

public class MemoryNumber implements Comparable<MemoryNumber> {
    private int modeIdx;
    private int arrIndx;

    public MemoryNumber(int modIndx, int arrIndx) {
        this.modeIdx = modIndx;
        this.arrIndx = arrIndx;
    }

    public void setModeIdx(int modeIdx) {
        this.modeIdx = modeIdx;
    }

    public int getModeIdx() {
        return modeIdx;
    }

    public void setArrIndx(int arrIndx) {
        this.arrIndx = arrIndx;
    }

    public int getArrIndx() {
        return arrIndx;
    }

    /**
     * Sorts in ascending modeIdx order; objects with equal modeIdx compare as equal whatever their
     * arrIndx.
     */
    @Override
    public int compareTo(MemoryNumber nMemoryNumber) {
        return this.getModeIdx() - nMemoryNumber.getModeIdx();
    }
}
