/*
 * Holds one friend request entry as plain fields: the friend id, account, flag, name, model and an
 * online state. Each field has a getter and a setter. It implements Serializable so instances can
 * be passed between components.
 */
package com.GalbeBex;

import java.io.Serializable;

public class sendRequestInformation implements Serializable
{
    private static final long serialVersionUID = -6919461967237580385L;

    private String strFid = "";
    private String strAccount = "";
    private int nFlag = 0;

    private String strName = "";
    private String strModel = "";
    /**
     * A new entry counts as online until setOnline(false) is called.
     */
    private boolean blOnline = true;

    public String getFid() {
        return strFid;
    }

    public void setFid(String strFid) {
        this.strFid = strFid;
    }

    public String getAccount() {
        return strAccount;
    }

    public void setAccount(String strAccount) {
        this.strAccount = strAccount;
    }

    public int getFlag() {
        return nFlag;
    }

    public void setFlag(int nFlag) {
        this.nFlag = nFlag;
    }

    public String getName() {
        return strName;
    }

    public void setName(String strName) {
        this.strName = strName;
    }

    public String getModel() {
        return strModel;
    }

    public void setModel(String strModel) {
        this.strModel = strModel;
    }

    public boolean getOnline() {
        return blOnline;
    }

    public void setOnline(boolean blOnline) {
        this.blOnline = blOnline;
    }
}
