/*
 * Shared constants for the library: integer codes reporting how list loads, online booking steps
 * and cancellations ended, activity request codes, string keys, and lookup arrays used by the data
 * classes. The codes are grouped by operation (health 1007x, news 1006x, booking steps 1009x to
 * 1012x). Every int here is distinct, so any two codes can be told apart in one switch.
 */
package com.dradetor.mobile.library.data;

public class CommandPool {
    public final static int isGetHealthList_Fail_NetworkError    = 10071;
    public final static int isGetHealthList_Fail_unknow         = 10072;
    public final static int isGetHealthList_Finish              = 10073;
    public final static int GetHealthDetailBack         = 10074;
    public final static int GetHealthNextPage_NoNewPage = 10075;

    public final static int isGetNewsList_Fail_NetworkError = 10061;
    public final static int isGetNewsList_Fail_unknow       = 10062;
    public final static int isGetNewsList_Finish            = 10063;
    public final static int GetNewsDetailBack               = 10064;
    public final static int GetNewsNextPage_NoNewPage       = 10065;

    public final static int isGetRegisterListData_No     = 10041;
    public final static int isGetRegisterListData_Finsh  = 10042;
    public final static int getClinicHourListData        = 4001;

    public final static int isGetClinicHourListDataReturn_No     = 10051;
    public final static int isGetClinicHourListDataReturn_Finsh  = 10052;

    public final static int isGetRegisterClinicList_False        = 10081;
    public final static int isGetRegisterClinicList_UnKnow       = 10082;

    public final static int isGetStartOnlineBookingStep1_Error           = 10091;
    public final static int isGetStartOnlineBookingStep1_Finish           = 10092;
    public final static int isGetStartOnlineBookingStep1_GetVideoCode    = 10093;
    public final static int isGetStartOnlineBookingStep1_Error_WrongDate = 10094;

    public final static int isGetStartOnlineBookingStep2_Error           = 10101;
    public final static int isGetStartOnlineBookingStep2_Finish          = 10102;
    public final static int isGetStartOnlineBookingStep2_Error_Timeout   = 10103;
    public final static int isGetStartOnlineBookingStep2_Error_false     = 10104;

    public final static int isGetStartOnlineBookingReader_Error          = 10111;
    public final static int isGetStartOnlineBookingReader_Finish         = 10112;
    /**
     * Within this block, 10115 is declared before 10113 and 10114, so the values are not in
     * declaration order; match them by name.
     */
    public final static int isGetStartOnlineBookingReader_step1_Error    = 10115;
    public final static int isGetStartOnLineBookingReader_NoRecorder     = 10113;
    public final static int isGetStartOnLineBookingReader_ErrorMessage   = 10114;

    public final static int isGetStartOnlineBookingCancal_Error             = 10121;
    public final static int isGetStartOnlineBookingCancal_Finish            = 10122;
    public final static int isGetStartOnlineBookingCancal_InternalError     = 10123;


    public final static int closeAndReset   = 1002;
    public final static int reloadData      = 1003;
    public final static int isGetDrugsList_Finish   = 1013;
    public final static int isGetFloorList_Finish   = 1014;
    public final static int ADisReady               = 99013;
    public final static String departSelectType = "type";
    public final static String FCMSERVER_URL = "http://push-server.example:11905/APNSupporter/GetToken";

    /**
     * ClinicItem's message builders index this array with time (0 to 2). RegisterItem keeps its
     * own copy and indexes it with time - 1.
     */
    public static final String[] timeList = {"上午","下午","晚上"};
    /**
     * Index 0 is empty, and both 1 and 8 give Sunday. A day number from 1 (Sunday) to 7
     * (Saturday), or 8, therefore maps to a name.
     */
    public static final String[] weekday = {"","星期日","星期一","星期二","星期三","星期四","星期五","星期六","星期日"};
    public static final String[] UnitName = new String[]{
            "範例醫療中心"
    };
    /**
     * Chinese numerals from one to ten, where index 0 gives one.
     */
    public final static String[] dayList = {"一","二","三","四","五","六","七","八","九","十"};
    public final static String newStringForDetail = "Target News String";
    public final static String onLineBookingParaValue = "Online booking Para Value";
    public final static String drugsResult = "new drugs list";
    public final static String remindNotificationString = "notification content";

    public final static int HospitalRegisterDrugsListActivityID = 2030;         //開啟藥單清單
    public final static int HospitalRegisterBookingClinicRegisterReaderInputerActivityID = 2014;  //開啟門診預約Register Reader 輸入
    public final static int HospitalRegisterRemindListActivityID = 2016;  //開啟提醒清單
    public final static int register       = 1001;

}
