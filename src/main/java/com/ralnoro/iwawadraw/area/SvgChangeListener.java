/*
 * Callback that SvgView feeds with its shape list and current index, and signals after each
 * advance.
 */
package com.ralnoro.iwawadraw.area;

import java.util.List;

public interface SvgChangeListener {
    void setHintpenUtils(List<HintpenUtils.SvgShape> list, int i);
    void onSvgFinished();
}
