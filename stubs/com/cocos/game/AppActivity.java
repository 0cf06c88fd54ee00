/*
 * Stand-in for the Cocos project template's AppActivity (the engine is not served here): the
 * game's activity on the engine, adding nothing to it.
 */
package com.cocos.game;

import com.cocos.lib.CocosActivity;

public class AppActivity extends CocosActivity {
}
