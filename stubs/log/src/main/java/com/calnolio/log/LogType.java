// Stand-in: part of the small replacement of the maker's com.calnolio.log module.
package com.calnolio.log;

public enum LogType { DEFECT, DEVELOPER, APPLICATION }
