/*
 * Carries one parsed quick command as two plain fields, the command constant and its pattern text,
 * which toString prints side by side.
 */
package com.hh.frame.dbobj2.qcmd.core;

/**
 * @desc : 解析后的快速命令，由QuickCmdUtil.parseCmd生成
 */
public class QuickCmdBean {
	/**
	 * 命令，未识别的命令和\?为null
	 */
	private QuickCmdEnum cmd;
	/**
	 * 表达式，\?时为"?"
	 */
	private String pattern;

	public QuickCmdEnum getCmd() {
		return cmd;
	}

	public void setCmd(QuickCmdEnum cmd) {
		this.cmd = cmd;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public String toString() {
		return "QuickCmdBean [cmd=" + cmd + ", pattern=" + pattern + "]";
	}

}
