package com.hh.frame.dbobj2.qcmd.core;

/**
 * @desc : 简单命令枚举
 */
public enum QuickCmdEnum {
	/**
	 * Each constant's name is the exact text typed after the backslash, and declaration order sets
	 * the order of the help listing.
	 */
	d,// 对象
	dn,// 模式
	db,// 表空间
	l,// 数据库
	du,// 用户
	dt, // 表
	di,// 索引
	ds,// 序列
	df, // 函数
	dv// 视图

}
