package com.hh.frame.common.base;

/**
 * Stand-in for the maker's framework: text alignment of the Swing wrappers.
 */
public enum AlignEnum {
    CENTER
}
