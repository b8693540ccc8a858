/*
 * Produces one random Oracle SQL literal for a column definition, taking its values from
 * RandomUtil. ranData cuts a lower-case " default " clause, reads the first parenthesised text as
 * precision, and upper-cases the type. It tries exact names first, then prefix checks for
 * parameterised types. DATE and TIMESTAMP values carry Oracle's Date and Timestamp literal
 * keywords. An unmatched type gives the text null.
 */
package com.hh.frame.dbobj2.util.data;

import com.hh.frame.common.util.RandomUtil;

import org.apache.commons.lang3.StringUtils;

public class OraDataUtil {
	/**
	 * 产生随机数据
	 * 
	 * <br/>
	 * NUMBER(p,s),FLOAT,BINARY_FLOAT,BINARY_DOUBLE,INT,INTEGER,LONG
	 * DATE,TIMESTAMP,INTERVAL YEAR TO MONTH,INTERVAL DAY TO SECOND
	 * CHAR(n),VARCHAR2,NCHAR,NVARCHAR2
	 * CLOB,NCLOB
	 * LONG RAW,BLOB,RAW
	 * 
	 * @param colDefine 列定义
	 */
	public static String ranData(String colDefine) {
		// Used for NUMBER and FLOAT without a precision, and in place of "*" in NUMBER(*,s).
		int max_precision = 38;
		// OraColum adds " default <expr>": the type alone is matched below.
		colDefine = StringUtils.substringBefore(colDefine, " default ");
		String precision = StringUtils.substringBetween(colDefine, "(", ")");
		colDefine = colDefine.toUpperCase().trim();
		// Only bare names match here; anything with parentheses or qualifiers goes to the prefix
		// checks in default.
		switch (colDefine) {
		
		case "INT":
		case "INTEGER":
		case "LONG":
			return RandomUtil.getInt(1, 1_073_741_824) + "";
		case "BINARY_FLOAT":
			return RandomUtil.getDecimal(6);
		case "BINARY_DOUBLE":
			return RandomUtil.getDecimal(16);
		case "DATE":
			// Uses Oracle's DATE literal form, Date 'value'.
			return "Date '" + RandomUtil.getDate() + "'";
		case "CLOB":
		case "NCLOB":
			return "'" + RandomUtil.getEngNumStr(20) + "'";
		case "LONG RAW":
		case "BLOB":
			return "'" + RandomUtil.getBlob(20) + "'";
		default:
			// NCHAR and NVARCHAR2 are listed on their own because they do not start with CHAR.
			if (StringUtils.startsWithAny(colDefine, "VARCHAR2", "CHAR", "NCHAR", "NVARCHAR2")) {
				int len = 1;
				if (precision != null) {
					// A length qualifier is dropped, so "10 BYTE" or "10 CHAR" gives 10.
					len = Integer.valueOf(precision.split(" ")[0]);
				}
				return "'" + RandomUtil.getEngNumStr(len) + "'";
			} else if (StringUtils.startsWithAny(colDefine, "NUMBER", "DECIMAL", "NUMERIC")) {
				if (precision == null) {
					// NUMBER without a precision gets getDecimal(38); DECIMAL or NUMERIC without
					// one gets an integer.
					if (colDefine.startsWith("NUMBER")) {
						return RandomUtil.getDecimal(max_precision);
					} else {
						return RandomUtil.getInt(1, 1_073_741_824) + "";
					}
				} else {
					String[] split = precision.split(",");
					// A "*" precision takes the maximum, so "NUMBER(*,2)" gives getNumber(38, 2).
					if ("*".equals(split[0])) {
						split[0] = String.valueOf(max_precision);
					}
					if (split.length == 1) {
						int p = Integer.parseInt(split[0]);
						return RandomUtil.getNumStr(p, true);
					} else {
						int p = Integer.parseInt(split[0]);
						int s = Integer.parseInt(split[1]);
						return RandomUtil.getNumber(p, s);
					}
				}
			} else if (StringUtils.startsWithAny(colDefine, "FLOAT")) {
				if (precision == null) {
					return RandomUtil.getDecimal(max_precision);
				} else {
					// Converts binary precision to decimal digits by multiplying by log10(2):
					// "FLOAT(126)" gives (int)(37.93)+1 = 38.
					int p = (int) (Integer.parseInt(precision) * 0.30103) + 1;
					return RandomUtil.getDecimal(p);
				}
			} else if (StringUtils.startsWithAny(colDefine, "TIMESTAMP")) {
				// "WITH LOCAL TIME ZONE" does not contain "WITH TIME ZONE", so it takes the plain
				// timestamp path.
				if (colDefine.contains("WITH TIME ZONE")) {
					if (precision == null) {
						return "Timestamp '" + RandomUtil.getTimestampZone(0) + "'";
					} else {
						return "Timestamp '" + RandomUtil.getTimestampZone(Integer.parseInt(precision)) + "'";
					}
				} else {
					if (precision == null) {
						return "Timestamp '" + RandomUtil.getTimestamp(0) + "'";
					} else {
						return "Timestamp '" + RandomUtil.getTimestamp(Integer.parseInt(precision)) + "'";
					}
				}
			} else if (StringUtils.startsWithAny(colDefine, "INTERVAL")) {
				if (colDefine.contains("DAY")) {
					// "INTERVAL DAY(3) TO SECOND(2)" splits into "INTERVAL DAY(3) " and "
					// SECOND(2)", giving getInterval(1, 3, 2). The day part defaults to 2 and
					// seconds to 6.
					String[] tos = colDefine.split("TO");
					String dayPre = StringUtils.substringBetween(tos[0], "(", ")");
					String secondPre = StringUtils.substringBetween(tos[1], "(", ")");
					int second = secondPre == null ? 6 : Integer.parseInt(secondPre);
					if (dayPre == null) {
						return "'" + RandomUtil.getInterval(1, 2, second) + "'";
					} else {
						return "'" + RandomUtil.getInterval(1, Integer.parseInt(dayPre), second) + "'";
					}
				} else if (colDefine.contains("YEAR")) {
					// "INTERVAL YEAR(4) TO MONTH" gives getInterval(0, 4, 0), with 2 when there is
					// no precision; an interval with neither DAY nor YEAR falls through to null.
					return "'" + RandomUtil.getInterval(0, (precision != null) ? Integer.parseInt(precision) : 2, 0) + "'";
				}
			} else if (StringUtils.startsWithAny(colDefine, "RAW", "LONG RAW")) {
				// "RAW(16)" gets a blob whose length comes from getInt(1, 16).
				return "'" + RandomUtil.getBlob(RandomUtil.getInt(1, Integer.parseInt(precision))) + "'";
			}
		}

		// Returned unquoted, so the caller inserts an SQL NULL for any unrecognised type.
		return "null";
	}

}
