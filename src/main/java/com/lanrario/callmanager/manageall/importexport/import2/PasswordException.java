/*
 * Signals a failed password check, recording whether the attempted password was empty.
 */
package com.lanrario.callmanager.manageall.importexport.import2;

public class PasswordException extends Exception{
    private boolean passwordEmpty;

    public PasswordException(boolean isEmpty){
        passwordEmpty =isEmpty;
    }

}
