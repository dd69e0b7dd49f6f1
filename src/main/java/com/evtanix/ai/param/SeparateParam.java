/*
 * Holds the separation flag and its type, which the token request sends as separation and
 * separationType.
 */
package com.evtanix.ai.param;

public class SeparateParam {
    private boolean separation;
    private int separationType;
    /**
     * No validation happens here, and ASRFactory does not check this object either.
     */
    public SeparateParam(boolean separation, int separationType) {
        this.separation = separation;
        this.separationType = separationType;
    }

    public boolean getSeparation() {
        return separation;
    }

    public void setSeparation(boolean separation) {
        this.separation = separation;
    }

    public int getSeparationType() {
        return separationType;
    }

    public void setSeparationType(int separationType) {
        this.separationType = separationType;
    }
}
