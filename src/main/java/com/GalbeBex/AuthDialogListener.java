package com.GalbeBex;

//授权类
public class AuthDialogListener {

}
