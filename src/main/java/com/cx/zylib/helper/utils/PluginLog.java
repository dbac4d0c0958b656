package com.cx.zylib.helper.utils;

/**
 * The engine side's name for the same log calls as LogHelper.
 */
public class PluginLog extends LogHelper {
}
