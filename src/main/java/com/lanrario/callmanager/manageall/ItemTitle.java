/*
 * Holds one registered Sim's fields for the manage list: a fixed serial, mutable opened and
 * updated values, balance-check and call activation strings, and a current-Sim flag.
 * ManageAllActivity receives these objects from the database helper and marks the current one.
 * ManageAllAdapter renders them as rows. The string constants are Bundle keys that ManageAllDialog
 * uses to copy an item into its fragment arguments.
 */
package com.lanrario.callmanager.manageall;

import java.io.Serializable;

/**
 * Item of the ManageAll list. Contains the essentials of a Sim.
 */
public class ItemTitle implements Serializable {
    /**
     * Keeping this value fixed lets serialized instances still deserialize after compatible edits
     * to the class.
     */
    private static final long serialVersionUID = 1079626856265664835L;

    // keys
    public static final String sim = "sim";
    public static final String open = "open";
    public static final String update = "update";
    public static final String bal = "bal";
    /**
     * The key's value "is" differs from its constant name; ManageAllDialog stores and reads the
     * current-Sim flag under it.
     */
    public static final String iscurrent = "is";
    public static final String act1 = "act1";
    public static final String act2 = "act2";
    public static final String deact = "deact";

    /**
     * The serial is the item's identity: the activity compares it with the stored current serial,
     * and the adapter compares it with the selected serial. It has no setter.
     */
    private final String simNo;
    private String opened;
    private String updated;
    private String checkbal;
    private String callact1;
    private String callact2;
    private String calldeact;
    /**
     * The constructor does not set this, so every new item starts as false until setAsCurrentSim
     * is called; ManageAllActivity does that in onCreate.
     */
    private boolean isCurrentSim;

    public ItemTitle(String simNo, String opened, String updated, String checkbal,
                     String callact1, String callact2, String calldeact) {
        this.simNo = simNo;
        this.opened = opened;
        this.updated = updated;
        this.checkbal = checkbal;
        this.callact1 = callact1;
        this.callact2 = callact2;
        this.calldeact = calldeact;
    }

    public String getSimNo() {
        return simNo;
    }

    public String getOpened() {
        return opened;
    }

    public String getUpdated() {
        return updated;
    }

    public boolean isCurrentSim() {
        return isCurrentSim;
    }

    public String getCheckBal() {
        return checkbal;
    }

    public String getCallAct1() {
        return callact1;
    }

    public String getCallAct2() {
        return callact2;
    }

    public String getCallDeact() {
        return calldeact;
    }

    public void setOpened(String opened) {
        this.opened = opened;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public void setAsCurrentSim(boolean isCurrentSim) {
        this.isCurrentSim = isCurrentSim;
    }

    public void setCheckBal(String checkbal) {
        this.checkbal = checkbal;
    }

    public void setCallAct1(String callact1) {
        this.callact1 = callact1;
    }

    public void setCallAct2(String callact2) {
        this.callact2 = callact2;
    }

    public void setCallDeact(String calldeact) {
        this.calldeact = calldeact;
    }
}
