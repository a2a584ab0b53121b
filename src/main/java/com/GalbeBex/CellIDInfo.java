/*
 * Plain holder for one cell tower's identifiers and radio type.
 */
package com.GalbeBex;

/**
 * 蜂窝基站
 */
public class CellIDInfo
{
    public int cellId;
    public int locationAreaCode;
    public String mobileCountryCode;
    public String mobileNetworkCode;
    public String radioType;
}
