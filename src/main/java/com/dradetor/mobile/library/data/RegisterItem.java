/*
 * Holds one clinic-room registration row (session time, status, number, department, room and
 * doctor) and converts it between comma text, a Parcel and a site line. toString and pares use the
 * same 11-field order, so a row survives the round trip as long as no field contains a comma; a
 * null String is written as "null" and comes back as that text. The site-line constructor sets
 * status to 2 and reads time as a session number, which getTimeString maps to a label.
 */
package com.dradetor.mobile.library.data;

import android.os.Parcel;
import android.os.Parcelable;

public class RegisterItem implements Parcelable {
    private int time,status,no,titleID,deptID,roomID;
    private String room,doctor,title,doctorIDString,deptName;

    /**
     * Returns 1 when a's roomID is below c's, and 0 otherwise. Both arguments are cast to
     * RegisterItem, so any other type throws ClassCastException.
     */
    public int compare(Object a, Object c)
    {
        RegisterItem regA = (RegisterItem)a;
        RegisterItem regC = (RegisterItem)c;
        if (regA.roomID<regC.roomID)
            return 1;
        else
            return 0;
    }
	public RegisterItem(){}

	public String toString(){
        return    time                                     +","            //診次時間
                +status                                    +","            //狀態
                +no                                        +","
                +titleID                                   +","
                +deptID                                    +","
                +roomID                                    +","
                +room                                      +","            //診間名字
                +doctor                                    +","            //醫師名字
                +title                                     +","            //醫師title
                +doctorIDString                            +","
                +deptName;
    }

	/**
	 * Needs 11 comma-separated fields; an empty last field is kept as an empty deptName.
	 */
	public RegisterItem pares(String str){
        // The -1 limit keeps trailing empty strings, so a record ending in a comma still yields
        // eleven entries. The first six fields must parse as ints.
        String[] strings = str.split(",", -1);
        time      = Integer.parseInt(strings[0]);   //診次時間
        status    = Integer.parseInt(strings[1]);
        no        = Integer.parseInt(strings[2]);
        titleID   = Integer.parseInt(strings[3]);
        deptID    = Integer.parseInt(strings[4]);   //科別代碼
        roomID    = Integer.parseInt(strings[5]);
        room      = strings[6];
        doctor    = strings[7];    //醫師名字
        title     = strings[8];           //醫師title
        doctorIDString    = strings[9];        //醫師編號
        deptName  = strings[10];
        return this;
    }

	//---------------------------------------------------------
	@Override
	public int describeContents() {
        return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // Writes six ints, then five strings. The Parcel constructor reads in this same order, so
        // the two must change together.
        dest.writeInt(time);
        dest.writeInt(status);
        dest.writeInt(no);
        dest.writeInt(titleID);
        dest.writeInt(deptID);
        dest.writeInt(roomID);
        dest.writeString(room);
        dest.writeString(doctor);
        dest.writeString(title);
        dest.writeString(doctorIDString);
        dest.writeString(deptName);
	}

	private RegisterItem(Parcel in) {
        time      = in.readInt();
        status    = in.readInt();
        no        = in.readInt();
        titleID   = in.readInt();
        deptID    = in.readInt();
        roomID    = in.readInt();
        room      = in.readString();
        doctor    = in.readString();
        title     = in.readString();
        doctorIDString    = in.readString();
        deptName  = in.readString();
	}

	public static final Creator<RegisterItem> CREATOR = new Creator<RegisterItem>() {
		public RegisterItem createFromParcel(Parcel in) {
			return new RegisterItem(in);
		}

		public RegisterItem[] newArray(int size) {
			return new RegisterItem[size];
		}
	};

	public RegisterItem(String siteStringBuilder) {
		//從網站來的原始資料parse
		//0-"診間"
		//1-"號碼"
		//2-"科別名稱"
		String[] columns = siteStringBuilder.split(",");
		no 			= Integer.parseInt(columns[1]);
        // Every row parsed from the site gets status 2.
        status      = 2;
        room = columns[0];
        roomID = Integer.parseInt(room);
        deptName 	= columns[2];
        // More than four columns marks a detailed row, which is read up to index 9, so such a line
        // needs at least ten columns. Shorter rows leave doctor, title, deptID and time at their
        // defaults.
        if(columns.length>4) {
            doctor = columns[7];
            doctorIDString = columns[8];
            title = columns[9];
            deptID = Integer.parseInt(columns[4]);
            // The site value is the session, 1 to 3, as getTimeString reads it.
            time = Integer.parseInt(columns[5]);
        }
	}

    public String getTimeString(){
        // Maps session 1, 2 and 3 to the morning, afternoon and evening labels. Any other time,
        // including the default 0, throws ArrayIndexOutOfBoundsException.
        return new String[]{"上午","下午","晚上"}[time - 1];
    }

	public String toKey() {
		// Joins the parts with no separator: deptName "A", time 2 and room "12" give "A212".
		return String.format("%s%d%s",deptName,time,room);
	}

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getNo() {
        return no;
    }

    public void setNo(int no) {
        this.no = no;
    }

    public int getTitleID() {
        return titleID;
    }

    public void setTitleID(int titleID) {
        this.titleID = titleID;
    }

    public int getDeptID() {
        return deptID;
    }

    public void setDeptID(int deptID) {
        this.deptID = deptID;
    }
    public int getRoomID() {
        return roomID;
    }

    public void setRoomID(int roomID) {
        this.roomID = roomID;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getDoctor() {
        return doctor;
    }

    public void setDoctor(String doctor) {
        this.doctor = doctor;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDoctorIDString() {
        return doctorIDString;
    }

    public void setDoctorIDString(String doctorIDString) {
        this.doctorIDString = doctorIDString;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public static Creator<RegisterItem> getCreator() {
        return CREATOR;
    }
}
