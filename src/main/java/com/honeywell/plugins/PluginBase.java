/*
 * Declares an empty abstract base type with no members.
 */
package com.honeywell.plugins;

public abstract class PluginBase {
}
