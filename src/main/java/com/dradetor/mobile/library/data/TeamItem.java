/*
 * Holds one doctor's record as plain fields, each with a getter and a setter, except docID, which
 * can only be set and is never read here. Nothing is checked or changed on the way in or out.
 */
package com.dradetor.mobile.library.data;

/**
 * A doctor of the memo's team list. P1, P2 and P3 say which of education, speciality and
 * experience the team screen shows.
 */
public class TeamItem {
	/**
	 * Every text field is null until its setter is called.
	 */
	private String docID, pictureID, deptName, title, docName, education, experience, speciality;
	/**
	 * The three flags start false, so none of the three texts is marked to show until its flag is
	 * set.
	 */
	private boolean p1, p2, p3;

	public void setDocID(String docID) {
		this.docID = docID;
	}

	public String getPictureID() {
		return pictureID;
	}

	public void setPictureID(String pictureID) {
		this.pictureID = pictureID;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDocName() {
		return docName;
	}

	public void setDocName(String docName) {
		this.docName = docName;
	}

	public String getEducation() {
		return education;
	}

	public void setEducation(String education) {
		this.education = education;
	}

	public String getExperience() {
		return experience;
	}

	public void setExperience(String experience) {
		this.experience = experience;
	}

	public String getSpeciality() {
		return speciality;
	}

	public void setSpeciality(String speciality) {
		this.speciality = speciality;
	}

	public boolean isP1() {
		return p1;
	}

	public void setP1(boolean p1) {
		this.p1 = p1;
	}

	public boolean isP2() {
		return p2;
	}

	public void setP2(boolean p2) {
		this.p2 = p2;
	}

	public boolean isP3() {
		return p3;
	}

	public void setP3(boolean p3) {
		this.p3 = p3;
	}
}
