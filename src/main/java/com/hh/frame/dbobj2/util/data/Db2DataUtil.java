package com.hh.frame.dbobj2.util.data;

import com.hh.frame.common.util.RandomUtil;

import org.apache.commons.lang3.StringUtils;

public class Db2DataUtil {
	/**
	 * 产生随机数据
	 * 
	 * <br/>
	 * SMALLINT, INT,INTEGER,BIGINT
	 * DECIMAL,NUMERIC,REAL,DOUBLE,DECFLOAT
	 * CHAR(n),VARCHAR(n),GRAPHIC(n),VARGRAPHIC(n)
	 * LONG VARCHAR,LONG VARGRAPHIC,CLOB,DBCLOB
	 * DATE,TIME,TIMESTAMP
	 * XML
	 * 
	 * @param colDefine 列定义
	 */
	public static String ranData(String colDefine) {
		// Precision is cut from the original text before upper-casing, e.g. "decimal(10,2)" gives
		// "10,2".
		// Db2Colum adds " DEFAULT <expr>": the type alone is matched below.
		colDefine = StringUtils.substringBefore(colDefine, " DEFAULT ");
		String precision = StringUtils.substringBetween(colDefine, "(", ")");
		colDefine = colDefine.toUpperCase().trim();
		// LOB types carry their length and may be followed by LOGGED/COMPACT, e.g. "CLOB(1048576)
		// LOGGED", so the name before "(" is matched.
		switch (StringUtils.substringBefore(colDefine, "(")) {
		case "SMALLINT":
			return RandomUtil.getInt(1, 12) + "";
		case "INT":
			return RandomUtil.getInt(1, 28) + "";
		case "INTEGER":
			return RandomUtil.getInt(1, 28) + "";
		case "BIGINT":
			return RandomUtil.getInt(1, 60) + "";
		case "REAL":
			return RandomUtil.getDecimal(6);
		case "DOUBLE":
			return RandomUtil.getDecimal(16);
		case "DATE":
			return "'" + RandomUtil.getDate() + "'";
		case "TIME":
			return "'" + RandomUtil.getTime() + "'";
		case "LONG VARCHAR":
		case "LONG VARGRAPHIC":
		case "CLOB":
		case "DBCLOB":
			return "'" + RandomUtil.getEngNumStr(20) + "'";
		case "XML":
			return "'" + RandomUtil.getXml(1) + "'";
		default:
			// Without parentheses, five digits are generated. The "p,s" parts are parsed without
			// trimming, so "10, 2" throws NumberFormatException.
			if (StringUtils.startsWithAny(colDefine, "DECIMAL", "NUMERIC")) {
				if (precision == null) {
					return RandomUtil.getNumStr(5, true);
				} else {
					String[] split = precision.split(",");
					if (split.length == 1) {
						int p = Integer.parseInt(split[0]);
						return RandomUtil.getNumStr(p, true);
					} else {
						int p = Integer.parseInt(split[0]);
						int s = Integer.parseInt(split[1]);
						return RandomUtil.getNumber(p, s);
					}
				}
			} else if (StringUtils.startsWithAny(colDefine, "VARCHAR", "CHAR", "GRAPHIC", "VARGRAPHIC")) {
				// A character type without a length gets a single character. In a Unicode database
				// Db2Colum gives the length with its string units, e.g. "(20 OCTETS)".
				int len = 1;
				if (precision != null) {
					len = Integer.parseInt(precision.split(" ")[0]);
				}
				return "'" + RandomUtil.getEngNumStr(len) + "'";
			} else if (StringUtils.startsWithAny(colDefine, "TIMESTAMP")) {
				if (precision == null) {
					return "'" + RandomUtil.getTimestamp(0) + "'";
				} else {
					return "'" + RandomUtil.getTimestamp(Integer.parseInt(precision)) + "'";
				}
			} else if (StringUtils.startsWithAny(colDefine, "DECFLOAT")) {
				if (precision == null) {
					// DECFLOAT values are quoted, unlike DECIMAL.
					return "'" + RandomUtil.getDecimal(20) + "'";
				} else {
					return "'" + RandomUtil.getDecimal(Integer.parseInt(precision)) + "'";
				}
			}
		}

		// Unrecognised types yield the SQL literal null, so the result can always be placed into
		// an INSERT.
		return "null";
	}
}
