/*
 * Holds one result set of a quick command: a title, a description text and a grid of strings whose
 * first row is the header. getEmpty builds a result carrying only description and title, leaving
 * data as the empty list.
 */
package com.hh.frame.dbobj2.qcmd.core;

import java.util.ArrayList;
import java.util.List;

/**
 * @desc : 快速命令的一个结果集
 */
public class CmdRs {
	/**
	 * 标题
	 */
	private String title;
	/**
	 * 描述(表的索引、约束等，或者出错和不支持的说明)
	 */
	private String des;
	/**
	 * 数据，第一行为标题头，其余为值；没有数据时为空列表
	 */
	private List<List<String>> data = new ArrayList<>();

	/**
	 * @Description : 没有数据，只有描述的结果集
	 * @param des   描述
	 * @param title 标题
	 * @return : CmdRs
	 */
	public static CmdRs getEmpty(String des, String title) {
		CmdRs cmdRs = new CmdRs();
		cmdRs.setDes(des);
		cmdRs.setTitle(title);
		return cmdRs;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}

	public List<List<String>> getData() {
		return data;
	}

	/**
	 * Replaces the list outright, so passing null makes getData return null instead of an empty
	 * list.
	 */
	public void setData(List<List<String>> data) {
		this.data = data;
	}

}
