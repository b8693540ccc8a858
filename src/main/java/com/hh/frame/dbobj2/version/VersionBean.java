/*
 * Holds a database's major version number and its full version text as given to the constructor;
 * bigVer is also a public field.
 */
package com.hh.frame.dbobj2.version;

/**
 * 数据库版本信息
 */
public class VersionBean {

    /**
     * 主版本号
     */
    public int bigVer;

    /**
     * 完整的版本文本
     */
    private String versionText;

    public VersionBean(int bigVer, String versionText) {
        this.bigVer = bigVer;
        this.versionText = versionText;
    }

    public int getBigVer() {
        return bigVer;
    }

    public String getVersionText() {
        return versionText;
    }
}
