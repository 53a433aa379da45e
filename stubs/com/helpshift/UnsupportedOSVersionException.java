// Stand-in for Helpshift (com.helpshift, served only as an .aar): the error of an install on an Android older than it supports.
package com.helpshift;

public class UnsupportedOSVersionException extends Exception {
}
