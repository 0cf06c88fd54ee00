/*
 * Portrait entry point that adds no behaviour to IwiGameActivity.
 */
package com.ralnoro.iwawa.iwawainstant.lib.ui

class IwiGamePortraitActivity : IwiGameActivity()
