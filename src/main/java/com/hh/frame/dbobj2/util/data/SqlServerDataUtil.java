package com.hh.frame.dbobj2.util.data;

import com.hh.frame.common.util.RandomUtil;

import org.apache.commons.lang3.StringUtils;

public class SqlServerDataUtil {
	/**
	 * 产生随机数据
	 *
	 * <br/>
	 * BIT,TINYINT,SMALLINT,INT,BIGINT
	 * DECIMAL(p,s),NUMERIC(p,s),MONEY,SMALLMONEY,FLOAT(n),REAL
	 * DATE,TIME,DATETIME,DATETIME2,SMALLDATETIME,DATETIMEOFFSET
	 * CHAR(n),VARCHAR(n|max),NCHAR(n),NVARCHAR(n|max),TEXT,NTEXT
	 * BINARY(n),VARBINARY(n|max),IMAGE
	 * UNIQUEIDENTIFIER,XML
	 * 计算列返回null, TIMESTAMP(ROWVERSION)返回default
	 *
	 * @param colDefine 列定义,如 SqlColum.getDefMap() 给出的 "decimal(10,2)  IDENTITY(1,1) "
	 */
	public static String ranData(String colDefine) {
		// Only char, binary, float, decimal and numeric carry a "(...)" right after the type, so
		// only they read precision; for other types the first parentheses may belong to IDENTITY or
		// a default, e.g. "int  default ((0))".
		String precision = StringUtils.substringBetween(colDefine, "(", ")");
		colDefine = colDefine.toUpperCase().trim();
		// A computed column has no type, only " as <expression>", and takes no value.
		if (colDefine.startsWith("AS ")) {
			return "null";
		}
		// A rowversion, whose type name is timestamp, refuses an explicit value but takes default.
		if (colDefine.startsWith("TIMESTAMP")) {
			return "default";
		}
		// Checks are prefix-based, so order matters: SMALLDATETIME, SMALLMONEY and SMALLINT are
		// distinct prefixes, DATETIME2/DATETIMEOFFSET/DATETIME precede DATE.
		if (colDefine.startsWith("BIT")) {
			return RandomUtil.getBit(1);
		} else if (colDefine.startsWith("TINYINT")) {
			return RandomUtil.getInt(1, 4) + "";
		} else if (colDefine.startsWith("SMALLINT")) {
			return RandomUtil.getInt(1, 12) + "";
		} else if (colDefine.startsWith("INT")) {
			return RandomUtil.getInt(1, 28) + "";
		} else if (colDefine.startsWith("BIGINT")) {
			return RandomUtil.getInt(1, 60) + "";
		} else if (StringUtils.startsWithAny(colDefine, "DECIMAL", "NUMERIC")) {
			if (precision == null) {
				// decimal without precision is decimal(18,0)
				return RandomUtil.getNumStr(18, true);
			}
			String[] split = precision.split(",");
			int p = Integer.parseInt(split[0]);
			if (split.length == 1) {
				return RandomUtil.getNumStr(p, true);
			}
			int s = Integer.parseInt(split[1]);
			return RandomUtil.getNumber(p, s);
		} else if (colDefine.startsWith("SMALLMONEY")) {
			// smallmoney reaches 214,748.3647, so at most five whole digits
			return RandomUtil.getNumber(9, 4);
		} else if (colDefine.startsWith("MONEY")) {
			// money reaches 922,337,203,685,477.5807, so at most fourteen whole digits
			return RandomUtil.getNumber(18, 4);
		} else if (colDefine.startsWith("REAL")) {
			return RandomUtil.getDecimal(6);
		} else if (colDefine.startsWith("FLOAT")) {
			// float(n) holds n mantissa bits: float(53), the default, gives 16 decimal digits and
			// float(24) gives 8.
			if (precision == null) {
				return RandomUtil.getDecimal(16);
			}
			int p = (int) (Integer.parseInt(precision) * 0.30103) + 1;
			return RandomUtil.getDecimal(p);
		} else if (colDefine.startsWith("SMALLDATETIME")) {
			return "'" + RandomUtil.getTimestamp(0) + "'";
		} else if (colDefine.startsWith("DATETIMEOFFSET")) {
			return "'" + RandomUtil.getTimestampZone(0) + "'";
		} else if (colDefine.startsWith("DATETIME2")) {
			return "'" + RandomUtil.getTimestamp(0) + "'";
		} else if (colDefine.startsWith("DATETIME")) {
			// datetime takes at most three digits of a second, so none are given
			return "'" + RandomUtil.getTimestamp(0) + "'";
		} else if (colDefine.startsWith("DATE")) {
			return "'" + RandomUtil.getDate() + "'";
		} else if (colDefine.startsWith("TIME")) {
			return "'" + RandomUtil.getTime() + "'";
		} else if (StringUtils.startsWithAny(colDefine, "NCHAR", "NVARCHAR")) {
			return "N'" + RandomUtil.getEngNumStr(getLen(precision)) + "'";
		} else if (StringUtils.startsWithAny(colDefine, "CHAR", "VARCHAR")) {
			return "'" + RandomUtil.getEngNumStr(getLen(precision)) + "'";
		} else if (colDefine.startsWith("NTEXT")) {
			return "N'" + RandomUtil.getEngNumStr(20) + "'";
		} else if (colDefine.startsWith("TEXT")) {
			return "'" + RandomUtil.getEngNumStr(20) + "'";
		} else if (StringUtils.startsWithAny(colDefine, "BINARY", "VARBINARY")) {
			// A binary literal: 0x and two hex digits per byte.
			return "0x" + RandomUtil.getBlob(getLen(precision));
		} else if (colDefine.startsWith("IMAGE")) {
			return "0x" + RandomUtil.getBlob(20);
		} else if (colDefine.startsWith("UNIQUEIDENTIFIER")) {
			return "'" + RandomUtil.getUUID() + "'";
		} else if (colDefine.startsWith("XML")) {
			return "'" + RandomUtil.getXml(1) + "'";
		}
		// Unrecognised types (sql_variant, hierarchyid, geometry, alias types, ...) yield the SQL
		// literal null.
		return "null";
	}

	/**
	 * The length of char and binary types: 1 without one, 20 for max.
	 */
	private static int getLen(String precision) {
		if (precision == null) {
			return 1;
		}
		if ("max".equalsIgnoreCase(precision)) {
			return 20;
		}
		return Integer.parseInt(precision);
	}
}
