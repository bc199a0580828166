/*
 * Status entry with type code 3, which StatusAdapter shows with the wallet icon.
 */
package com.lanrario.callmanager.status;

public  class WalletStatusItem extends StatusItem {
    protected WalletStatusItem(String summary,  String subtitle) {
        super(summary, null, subtitle, 3);
    }
}
