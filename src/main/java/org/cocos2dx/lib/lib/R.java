package org.cocos2dx.lib.lib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {

}
