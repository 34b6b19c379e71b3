/*
 * Holds one clinic session (date, session slot, department, room and doctor) together with its
 * booking and reminder data, and converts it between text, Parcel and display forms. An item is
 * built from '#'-separated site text in one of two layouts (the two String constructors), from a
 * 21-field comma record via pares, or from a Parcel through CREATOR, and setters fill in the rest.
 * toRemindString writes exactly the 17-field layout that the two-argument constructor reads back,
 * and writeToParcel and the Parcel constructor share one field order. The message builders index
 * CommandPool.timeList with time, so they need time to be 0 to 2, and sorting goes through
 * compareTo on time and deptID.
 */
package com.dradetor.mobile.library.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class ClinicItem  implements Parcelable,Comparable<ClinicItem>{
    /**
     * In the message builders, time is used as an index into CommandPool.timeList. The other ints
     * are kept exactly as the source text or setter gives them.
     */
    private int year, month, day,        //診次年月日
                weekday, time ,status,
                clinidID,                //診次ID
                remindNo,                //提醒訊息編號
                registerNo;              //預約號碼
    /**
     * cancelKeyString is reached only through its getter and setter. No parser, string form or
     * Parcel carries it, so an item rebuilt from a Parcel has it null.
     */
    private String
                cancelKeyString,
                weekDayName,      //星期幾
                deptName,         //科別
                deptID,           //科別編號
                docName,          //醫生名字
                title,
                docID,            //醫生編號
                memo,
                roomID,           //診間編號
                roomName,    //診間名字
                urlString,   //醫生圖片網址
                remindTime,    //提醒時間 ex:20:00
                tokenString;   //唯一ID編號
    //---------------------------------------------------------
    public String toComparatorString(){
        //for sort
        return time + "-" + deptID;
    }
    /**
     * Joins 21 fields with '#', in the same field order that pares reads. A null String field is
     * written as the text "null".
     */
    public String toString(){
        return                       year+"#"
                +                    month+"#"
                +                      day+"#"
                +                  weekday+"#"
                +                     time+"#"
                +                   status+"#"
                +               registerNo+"#"
                +                 remindNo+"#"
                +              weekDayName+"#"
                +                 deptName+"#"
                +                   deptID+"#"
                +                     memo+"#"
                +                   roomID+"#"
                +                 roomName+"#"
                +                  docName+"#"
                +                    docID+"#"
                +                urlString+"#"
                +                    title+"#"
                +               remindTime+"#"
                +               tokenString+"#"
                +        clinidID;

    }

    /**
     * Fills this item in place from a comma-separated record and returns it for chaining. The
     * record needs at least 21 fields: year, month, day, weekday, time, status, registerNo and
     * remindNo, then the twelve strings, then clinidID. Fewer fields throw
     * ArrayIndexOutOfBoundsException, and a non-integer in an int slot throws
     * NumberFormatException; either leaves the item partly filled.
     */
    public ClinicItem pares(String str) {
        String[] strings = str.split(",");
        year = Integer.parseInt(strings[0]);
        month = Integer.parseInt(strings[1]);
        day = Integer.parseInt(strings[2]);
        weekday = Integer.parseInt(strings[3]);
        time = Integer.parseInt(strings[4]);

        status = Integer.parseInt(strings[5]);
        registerNo = Integer.parseInt(strings[6]);
        remindNo = Integer.parseInt(strings[7]);

        weekDayName = strings[8];
        deptName =strings[9];
        deptID =strings[10];
        memo=strings[11];
        roomID = strings[12];
        roomName = strings[13];
        docName = strings[14];
        docID = strings[15];
        urlString = strings[16];
        title = strings[17];
        remindTime = strings[18];
        tokenString = strings[19];
        clinidID = Integer.parseInt(strings[20]);
        return this;
    }

    //---------------------------------------------------------
    public int describeContents() {
        return 0;
    }

    /**
     * Writes eight ints, then twelve strings, then clinidID. The Parcel constructor must read in
     * this exact order, so a field added here must be added at the same position there.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(year);
        parcel.writeInt(month);
        parcel.writeInt(day);
        parcel.writeInt(weekday);
        parcel.writeInt(time);
        parcel.writeInt(status);
        parcel.writeInt(registerNo);
        parcel.writeInt(remindNo);
        parcel.writeString(weekDayName);
        parcel.writeString(deptName);
        parcel.writeString(deptID);
        parcel.writeString(memo);
        parcel.writeString(roomID);
        parcel.writeString(roomName);
        parcel.writeString(docName);
        parcel.writeString(docID);
        parcel.writeString(urlString);
        parcel.writeString(title);
        parcel.writeString(remindTime);
        parcel.writeString(tokenString);
        parcel.writeInt(clinidID);
    }

    /**
     * Reads fields back in the order writeToParcel wrote them. Reordering only one side would
     * shift every later value into the wrong field.
     */
    private ClinicItem(Parcel parcel) {
        year = parcel.readInt();
        month = parcel.readInt();
        day = parcel.readInt();
        weekday = parcel.readInt();
        time = parcel.readInt();
        status = parcel.readInt();
        registerNo= parcel.readInt();
        remindNo= parcel.readInt();
        weekDayName= parcel.readString();
        deptName= parcel.readString();
        deptID= parcel.readString();
        memo= parcel.readString();
        roomID= parcel.readString();
        roomName= parcel.readString();
        docName= parcel.readString();
        docID= parcel.readString();
        urlString= parcel.readString();
        title= parcel.readString();
        remindTime = parcel.readString();
        tokenString = parcel.readString();
        clinidID = parcel.readInt();
    }

    public static final Parcelable.Creator<ClinicItem> CREATOR = new Parcelable.Creator<ClinicItem>() {
        public ClinicItem createFromParcel(Parcel parcel) {
            return new ClinicItem(parcel);
        }
        public ClinicItem[] newArray(int count) {
            return new ClinicItem[count];
        }
    };

    /**
     * Parses the site layout, which needs at least 14 '#'-separated columns: date parts, weekday
     * name, department, department ID, time, status, room name, room ID, doctor, title and image
     * URL. Fields outside this layout (memo, docID, the register and remind numbers, remindTime,
     * tokenString and clinidID) stay at their defaults.
     */
    public ClinicItem(String siteHtmlBody) {
        //從網站來的原始資料parse
        String[] columns = siteHtmlBody.split("#");
        year = Integer.parseInt(columns[0]);
        month = Integer.parseInt(columns[1]);
        day = Integer.parseInt(columns[2]);
        weekday = Integer.parseInt(columns[3]);
        weekDayName = columns[4];
        // Keeps only the text before the first '(', so a department such as "Dept(A)" is stored as
        // "Dept". With no '(' the whole column is kept.
        deptName = columns[5].split("\\(")[0];
        deptID = columns[6];
        time = Integer.parseInt(columns[7]);
        this.setStatus(Integer.parseInt(columns[8]));
        this.setRoomName(columns[9]);
        roomID = columns[10];
        this.docName = columns[11];
        title = columns[12];
        urlString = columns[13];
    }
    /**
     * Reads the 17-column layout that toRemindString writes, so a saved reminder string comes back
     * as an item. The year is taken as written, and a '#' inside any text field would shift every
     * later column.
     */
    public ClinicItem(String siteHtmlBody,Boolean setRemind) {
        //從網站來的原始資料parse
        String[] columns = siteHtmlBody.split("#");
        year = Integer.parseInt(columns[0]);
        month = Integer.parseInt(columns[1]);
        day = Integer.parseInt(columns[2]);
        weekday = Integer.parseInt(columns[3]);
        weekDayName = columns[4];
        deptName = columns[5];
        deptID = columns[6];
        time = Integer.parseInt(columns[7]);
        memo = columns[8];
        roomID = columns[9];
        docName = columns[10];
        urlString = columns[11];
        registerNo = Integer.parseInt(columns[12]);
        remindNo = Integer.parseInt(columns[13]);
        remindTime = columns[14];
        tokenString = columns[15];
        clinidID = Integer.parseInt(columns[16]);
    }

    @Override
    public int compareTo(ClinicItem another) {
        // Orders items by the string time + "-" + deptID, compared as text. Time 0 with deptID
        // "12" gives "0-12", which sorts before "1-05". Within one time, deptIDs also compare as
        // text, so "0-9" sorts after "0-10".
        return this.toComparatorString().compareTo(another.toComparatorString());
    }
    /**
     * Packs the date into one int so days can be compared. month*100+day stays below 10000, so
     * year 113, month 5, day 7 gives 1130507, and later days give larger values when all items use
     * the same year form.
     */
    public int getDayIndex(){
        return year*10000+month*100+day;
    }
    public String toDayString(){
       return  this.year+"年"+this.month+"月"+this.day+"日 "+this.weekDayName;
    }
    //---------------------------------------------------------
    public String toRemindString(){
        // Builds the 17-field '#' string that the two-argument constructor reads. A year below
        // 1000 has 1911 added before it is written (100 is written as 2011); a year of 1000 or
        // more is written unchanged.
        StringBuilder sb = new StringBuilder();
        if(year<1000) {
            sb.append(year + 1911);
            sb.append("#");
        }else{
            sb.append(year);
            sb.append("#");
        }
        return sb.append(month) .append("#")
                .append(day) .append("#")
                .append(weekday) .append("#")
                .append(weekDayName).append("#")
                .append(deptName) .append("#")
                .append(deptID) .append("#")
                .append(time) .append("#")
                .append(memo) .append("#")
                .append(roomID) .append("#")
                .append(docName) .append("#")
                .append(urlString).append("#")
                .append(registerNo)    .append("#")
                .append(remindNo)    .append("#")
                .append(remindTime).append("#")
                .append(tokenString).append("#")
                .append(clinidID)
                .toString();
    }
    //---------------------------------------------------------
    public String toRemoteString(){
        // Builds a comma record that starts with the fixed field 3, followed by tokenString with
        // each ':' turned into '#', then department name, room ID, doctor name, registerNo and
        // remindNo. tokenString must be set, because replaceAll is called on it directly.
        return "3,"+(this.tokenString.replaceAll(":","#"))+","+
                deptName + "," +  roomID + "," +  docName+","
                +registerNo+","
                +remindNo;
    }
    public String toLocalRemindIDString(){
        return year+","+ month +","+ day
                +","+ time  +","+ roomID;
    }
    public int toLocalRemindID(){
        // Builds a numeric reminder ID as (month*100+day)*100+time, then shifts it left four
        // digits for the room. Month 12, day 31, time 2 and room "15" give 123102, then
        // 1231020015, which still fits in an int. A room that isNumeric rejects takes 9999 in the
        // last four digits.
        int localID = (month*100+ day)*100+ time;
        if(isNumeric(roomID))
            localID = localID*10000+Integer.parseInt(roomID);
        else
                localID = localID*10000+9999;
        return localID;
    }
    public String toAskBookingString(){
        StringBuilder sb = new StringBuilder();
        // Builds a confirmation question for booking this doctor's session on the stored date and
        // slot, followed by a note that the server may take a minute or two. time must be 0 to 2
        // for the timeList lookup.
        sb.append("請問是否要預約")
        .append(year) .append("年")
        .append(month).append("月")
        .append(day) .append("日")
        .append(CommandPool.timeList[this.time])
        .append(docName)
        .append("醫師門診")
        .append("? \n有時會因為主機回應過慢，可能需要耗時1~2分鐘，請耐心等候。");
        return sb.toString();
    }
    public String toAddRemindString(){
        StringBuilder sb = new StringBuilder();
        // Always subtracts 1911 from the year, so it expects the four-digit form; for example,
        // 2011 is shown as 100.
        sb.append(year-1911) .append("年")
          .append(month).append("月")
          .append(day) .append("日")
          .append(CommandPool.timeList[this.time])
          .append(docName)
          .append("醫師門診")
          .append("，已經加入提醒");
        return sb.toString();
    }
    public String toBookingBackString(String name){
        StringBuilder sb = new StringBuilder();
        sb.append(name + " 您好，您所預約") ;
        // A year above 1000 is shown minus 1911 and any other year is shown as is, so 2011 and 100
        // both print as 100.
        if(year>1000)
            sb.append(year-1911) .append("年") ;
        else
              sb.append(year) .append("年") ;
              // Despite the indentation, this chain runs after either branch, adding month, day,
              // slot, doctor and registerNo to the greeting.
              sb.append(month).append("月")
                .append(day) .append("日")
                .append(CommandPool.timeList[this.time])
                .append(docName)
                .append("醫師門診")
                .append("，已經預約完成，預約號碼為").append(registerNo) ;
        return sb.toString();
    }
    public String toCancelRemindString(){
        StringBuilder sb = new StringBuilder();
        // Prints the year exactly as stored, without the 1911 adjustment that the add and
        // booking-back messages apply.
        sb.append(year) .append("年")
                .append(month).append("月")
                .append(day) .append("日")
                .append(CommandPool.timeList[this.time])
                .append(docName)
                .append("醫師門診")
                .append("，已經取消提醒");
        return sb.toString();
    }
    /**
     * Empty constructor for callers that fill the item through setters or pares. All ints start at
     * 0 and all Strings at null.
     */
    public ClinicItem() {
        super();
    }

    public String toCheckString() {
        String monthstring = String.format(Locale.getDefault(),"%02d",this.month);
        String daystring = String.format(Locale.getDefault(),"%02d",this.day);
        String timestring = String.format(Locale.getDefault(),"%02d",this.time);
        // Joins the parts with no separator: month 5, day 7, time 1 and room "12" give "050701",
        // then "12", then the doctor name.
        return monthstring + daystring + timestring + this.roomID + docName;
    }

    public String toBookingCheckString() {
        // Pads the year to at least three digits and joins with slashes: year 113, month 5, day 7
        // give "113/05/07". A four-digit year prints all four digits.
        String yearstring = String.format(Locale.getDefault(),"%03d/",this.year);
        String monthstring = String.format(Locale.getDefault(),"%02d/",this.month);
        String daystring = String.format(Locale.getDefault(),"%02d",this.day);
        return yearstring + monthstring + daystring;
    }

    public static Parcelable.Creator<ClinicItem> getCreator() {
        return CREATOR;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getWeekday() {
        return weekday;
    }

    public void setWeekday(int weekday) {
        this.weekday = weekday;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getRegisterNo() {
        return registerNo;
    }

    public void setRegisterNo(int registerNo) {
        this.registerNo = registerNo;
    }

    public int getRemindNo() {
        return remindNo;
    }

    public void setRemindNo(int remindNo) {
        this.remindNo = remindNo;
    }

    public String getWeekDayName() {
        return weekDayName;
    }

    public void setWeekDayName(String weekDayName) {
        this.weekDayName = weekDayName;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getRoomID() {
        return roomID;
    }

    public void setRoomID(String roomID) {
        this.roomID = roomID;
    }

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public String getUrlString() {
        return urlString;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }
    public String getTokenString() {
        return tokenString;
    }
    public void setTokenString(String tokenString) {
        this.tokenString = tokenString;
    }

    public String getDeptID() {
        return deptID;
    }

    public void setDeptID(String deptID) {
        this.deptID = deptID;
    }
    public String getDocID() {
        return docID;
    }

    public void setDocID(String docID) {
        this.docID = docID;
    }
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns true whenever Double.parseDouble accepts the text, so signed and decimal text also
     * counts as numeric.
     */
    public static boolean isNumeric(String str) {
        try {
            @SuppressWarnings("unused")
            double d = Double.parseDouble(str);
        } catch(NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getRemindTime() {
        return remindTime;
    }

    public void setRemindTime(String remindTime) {
        this.remindTime = remindTime;
    }

    public int getRemindHour() {
        // Defaults to hour 7 unless remindTime splits on ':' into exactly two parts. "20:00" gives
        // 20, while "20" or "20:00:00" keeps 7. remindTime must be non-null.
        int returnValue = 7;
        String temp[] = remindTime.split(":");
        if(temp.length==2) {
            returnValue = Integer.parseInt(temp[0]);
        }
        return returnValue;
    }
    public int getRemindMin() {
        // Uses the same split as getRemindHour but returns the part after ':', defaulting to 0;
        // "20:30" gives 30.
        int returnValue = 0;
        String temp[] = remindTime.split(":");
        if(temp.length==2) {
            returnValue = Integer.parseInt(temp[1]);
        }
        return returnValue;
    }

    public int getClinidID() {
        return clinidID;
    }

    public void setClinidID(int clinidID) {
        this.clinidID = clinidID;
    }

    public String getCancelKeyString() {
        return cancelKeyString;
    }

    public void setCancelKeyString(String cancelKeyString) {
        this.cancelKeyString = cancelKeyString;
    }
}
