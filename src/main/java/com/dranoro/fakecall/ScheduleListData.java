/*
 * Plain holder for one schedule row, set field by field through its setters. It keeps the row id,
 * name, number, time text and type ("call" for rows added from the main screen).
 */
package com.dranoro.fakecall;

/**
 * One row of the schedule table, as DBHelper.getScheduleCallList fills it.
 */
public class ScheduleListData {
	private int id;
	private String name;
	private String number;
	private String time;
	private String type;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
