/*
 * Integer codes grouped by hundreds. 101 to 107 name pages such as MyPage and Help, 201 to 211
 * name requests such as GetPaymentInfo and Download, 301 and 302 name account actions, and 402
 * names Open.
 */
package com.evtetec.SPP2;

public class ParamCodeConsts {

    public final static int MyPage = 101;
    public final static int Catalog = 102;
    public final static int Reminder = 103;
    public final static int MemberShip = 104;
    public final static int BillingPaymentDownloadHistory = 105;
    public final static int Help = 106;
    public final static int Top = 107;
    public final static int GetPaymentInfo = 201;
    public final static int GetAdInfo = 202;
    public final static int GetPersonKeyInfo = 203;
    public final static int AddRegistrationID = 204;
    public final static int DeleteRegistrationID = 205;
    public final static int Download = 206;
    public final static int UserActionLog = 207;
    public final static int PushLogToSPP = 208;
    public final static int Billing = 209;
    public final static int GetVersionInfo = 210;
    public final static int GetCarrierInfo = 211;
    public final static int BoPay = 301;
    public final static int WithdrawUser = 301;
    public final static int RestoreUser = 302;
    public final static int Open = 402;
}
