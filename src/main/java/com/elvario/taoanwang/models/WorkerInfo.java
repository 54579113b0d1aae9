/*
 * Holds a worker's profile as mutable fields with getters and setters. It keeps identifying
 * strings, working years as text, a float score and a face-recognition result URL. No accessor
 * validates or converts what it stores.
 */
package com.elvario.taoanwang.models;

public class WorkerInfo {
	// 工人档案编号
	private String archiveNo;
	// 工人名称
	private String realName;
	// 所属公司
	private String companyName;
	// 身份证号
	private String idcardNo;
	// 工龄
	private String workingYears;
	// 评分
	private float score;

	/**
	 * The score is a float with no range check and reads 0.0 until set.
	 */
	public float getScore() {
		return score;
	}

	public void setScore(float score) {
		this.score = score;
	}

	/**
	 * These accessors sit above the field they serve, which is declared just below them.
	 */
	public String getFaceRecongizedResultUrl() {
		return faceRecongizedResultUrl;
	}

	public void setFaceRecongizedResultUrl(String faceRecongizedResultUrl) {
		this.faceRecongizedResultUrl = faceRecongizedResultUrl;
	}

	// 二次人脸识别结果
	private String faceRecongizedResultUrl;
    
	public String getArchiveNo() {
		return archiveNo;
	}
	public void setArchiveNo(String archiveNo) {
		this.archiveNo = archiveNo;
	}
	public String getRealName() {
		return realName;
	}
	public void setRealName(String realName) {
		this.realName = realName;
	}
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public String getIdcardNo() {
		return idcardNo;
	}
	public void setIdcardNo(String idcardNo) {
		this.idcardNo = idcardNo;
	}
	/**
	 * Working years is stored as a string, so any arithmetic needs the caller to parse it first.
	 */
	public String getWorkingYears() {
		return workingYears;
	}
	public void setWorkingYears(String workingYears) {
		this.workingYears = workingYears;
	}
}
