/*
 * Holds the table of backslash quick commands, turns a typed command line into a QuickCmdBean, and
 * reshapes query results into a header-plus-rows list. A static block fills two parallel lists,
 * cmdlist and notelist: first the help entry, then each QuickCmdEnum constant in declaration
 * order. help() and parseCmd both read these lists, so the two lists must stay the same length and
 * in step.
 */
package com.hh.frame.dbobj2.qcmd.core;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * @desc : 简单命令工具
 */
public class QuickCmdUtil {

	/**
	 * 命令列表
	 */
	public static List<String> cmdlist = new ArrayList<String>();
	/**
	 * 命令描述列表
	 */
	public static List<String> notelist = new ArrayList<String>();

	public static String HELP_CMD = "?";

	static {
		// The help entry and its note are added together, so index i in both lists always refers
		// to the same command.
		cmdlist.add(HELP_CMD);
		notelist.add("  帮助，如果表达式[PATTERN]为空，就显示当前库当前模式下的所有，如果表达式为*，则显示所有库模式下的所有，其他的都是根据表达式匹配对应的名称");
		for (QuickCmdEnum cmd : QuickCmdEnum.values()) {
			cmdlist.add(cmd.name());
			switch (cmd) {
			case d:
				notelist.add("  [PATTERN] 对象");
				break;
			case dn:
				notelist.add(" [PATTERN] 模式");
				break;
			case db:
				notelist.add(" [PATTERN] 表空间");
				break;
			case l:
				notelist.add("  [PATTERN] 数据库");
				break;
			case du:
				notelist.add(" [PATTERN] 用户");
				break;
			case dt:
				notelist.add(" [PATTERN] 表");
				break;
			case di:
				notelist.add(" [PATTERN] 索引");
				break;
			case ds:
				notelist.add(" [PATTERN] 序列");
				break;
			case df:
				notelist.add(" [PATTERN] 函数");
				break;
			case dv:
				notelist.add(" [PATTERN] 视图");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * @Description : 帮助
	 * @return : String
	 */
	public static String help() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cmdlist.size(); i++) {
			sb.append("\\").append(cmdlist.get(i)).append(notelist.get(i)).append("\n");
		}
		return sb.toString();
	}

	/**
	 * @Description : 将对应的命令解析成QuickCmdBean
	 * @param cmd
	 * @return : QuickCmdBean
	 */
	public static QuickCmdBean parseCmd(String cmd) {
		QuickCmdBean cmdBean = new QuickCmdBean();
		if (cmd == null) {
			return cmdBean;
		}
		// 这里+ " "的目的，只要什么操作符后面有空格，就处理为这个类型，后面为空，就是任意
		cmd += " ";
		for (String str : cmdlist) {
			// A match needs the space after the name, so "\dn x" does not match "d" even though d
			// is checked first, while "\db" alone matches db with an empty pattern.
			if (cmd.startsWith("\\" + str + " ")) {
				// "\? " alone sets the pattern to "?" and leaves the command unset, while "\? aa"
				// returns an empty bean.
				if (str.equals(HELP_CMD)) {
					String pattern = cmd.replace("\\" + str + " ", "").trim();
					if (pattern.isEmpty()) {
						cmdBean.setPattern(HELP_CMD);
					}
					break;
				}
				cmd = cmd.replace("\\" + str + " ", "");
				cmdBean.setCmd(QuickCmdEnum.valueOf(str));
				// The trim drops the appended space, so "\db sdl  sdlfks" gives pattern "sdl
				// sdlfks" and "\d *pg*" gives "*pg*".
				cmdBean.setPattern(cmd.trim());
				break;
			}
		}
		return cmdBean;
	}

	public static List<List<String>> mapStrToList(List<Map<String, String>> oldRes, int maxRow) {
		List<List<String>> newList = new LinkedList<>();
		if (oldRes.size() > 0) {// 如果结果里小于1，那么直接就是空的
			// 获取标题头
			List<String> headerList = new ArrayList<String>(oldRes.get(0).keySet());
			newList.add(headerList);
			for (Map<String, String> itemData : oldRes) {
				List<String> newItemData = new LinkedList<>();
				for (String header : headerList) {
					newItemData.add(itemData.get(header));
				}
				newList.add(newItemData);
				// The header counts toward maxRow, so maxRow 3 keeps the header plus 2 rows, and a
				// maxRow below 2 never matches, which keeps all rows.
				if (newList.size() == maxRow) {
					break;
				}

			}
		}
		return newList;
	}

	public static void main(String[] args) {
		System.out.println(help());
		System.out.println(parseCmd("\\d *pg*"));
		System.out.println(parseCmd("\\?  "));
		System.out.println(parseCmd("\\? aa"));
		System.out.println(parseCmd("\\dm"));
		System.out.println(parseCmd("\\db"));
		System.out.println(parseCmd("\\db sdl  sdlfks"));

	}

}
