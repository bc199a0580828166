/*
 * Status entry with type code 2, which StatusAdapter shows with a forwarded or a plain phone icon
 * according to the mutable forwarded flag.
 */
package com.lanrario.callmanager.status;

public class ForwardStatusItem extends StatusItem {
    private boolean forwarded;

    protected ForwardStatusItem(String subtitle, String summary, boolean forwarded) {
        super(subtitle, null, summary, 2);
        this.forwarded = forwarded;
    }

    public void setForwarded(boolean forwarded) {
        this.forwarded = forwarded;
    }

    public boolean isForwarded() {
        return forwarded;
    }
}
